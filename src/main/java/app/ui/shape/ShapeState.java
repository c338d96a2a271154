/*
 * Holds the settings shared by drawables made from one constant state: shape model, appearance,
 * colors, tint, padding, scales, alpha, offsets, stroke and paint style. The copy constructor
 * shares the model, appearance and color-list references but gives padding its own Rect, and
 * newDrawable binds a new ShapeStateDrawable to this state.
 */
package app.ui.shape;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import appearance.AppearanceProvider;

public class ShapeState extends Drawable.ConstantState {
    public ShapeModel shape;
    public AppearanceProvider shapeAppearance;
    public float insetAmount;
    public ColorStateList fillColor = null;
    public ColorStateList strokeColor = null;
    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    public Rect padding = null;
    public float widthScale = 1.0F;
    public float heightScale = 1.0F;
    /**
     * Starts fully opaque at 255, the top of the 0 to 255 alpha range.
     */
    public int alpha = 255;
    public float offsetX = 0.0F;
    public float offsetY = 0.0F;
    public int strokeWidth = 0;
    public ColorStateList tintList = null;
    public int cornerRadius = 0;
    public Paint.Style style = Paint.Style.FILL_AND_STROKE;

    public ShapeState(ShapeModel shape) {
        this.shape = shape;
        this.shapeAppearance = null;
    }

    public ShapeState(ShapeState orig) {
        ShapeState shapeState = orig;
        this.shape = shapeState.shape;
        this.shapeAppearance = shapeState.shapeAppearance;
        this.insetAmount = shapeState.insetAmount;
        this.fillColor = shapeState.fillColor;
        this.strokeColor = shapeState.strokeColor;
        this.tintMode = shapeState.tintMode;
        this.tintList = shapeState.tintList;
        this.alpha = shapeState.alpha;
        this.widthScale = shapeState.widthScale;
        this.cornerRadius = shapeState.cornerRadius;
        this.heightScale = shapeState.heightScale;
        this.offsetX = shapeState.offsetX;
        this.offsetY = shapeState.offsetY;
        this.strokeWidth = shapeState.strokeWidth;
        this.style = shapeState.style;
        if (shapeState.padding != null) {
            // A fresh Rect keeps padding edits on the copy from changing the original's padding; a
            // null padding stays null.
            this.padding = new Rect(shapeState.padding);
        }
    }

    @Override
    public Drawable newDrawable() {
        ShapeStateDrawable drawable = new ShapeStateDrawable(this);
        // The drawable refers to this same state object, not a copy, and is marked dirty before it
        // is returned.
        drawable.dirty = true;
        return drawable;
    }

    @Override
    public final int getChangingConfigurations() {
        // Zero declares no configuration changes.
        return 0;
    }
}
