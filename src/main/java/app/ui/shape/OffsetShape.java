/*
 * Wraps a Shape and adds a fixed offset to the value it measures for a bounds rectangle, never
 * returning less than zero; equality and hashing depend on the inner shape and the offset
 * together.
 */
package app.ui.shape;

import android.graphics.RectF;

import java.util.Arrays;

public final class OffsetShape implements Shape {
    public final float offset;
    public final Shape inner;

    public OffsetShape(float offset, Shape inner) {
        float totalOffset = offset;
        Shape shape = inner;
        // Collapse nested offsets into a single wrapper
        while (shape instanceof OffsetShape) {
            totalOffset += ((OffsetShape) shape).offset;
            shape = ((OffsetShape) shape).inner;
        }
        this.inner = shape;
        this.offset = totalOffset;
    }

    @Override
    public final float measure(RectF bounds) {
        // An inner measure of 4 with offset -6 gives max(0, -2) = 0.
        return Math.max(0.0f, this.inner.measure(bounds) + this.offset);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OffsetShape)) {
            return false;
        }
        OffsetShape shape = (OffsetShape) obj;
        if (!this.inner.equals(shape.inner) || this.offset != shape.offset) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.inner, Float.valueOf(this.offset)});
    }
}
