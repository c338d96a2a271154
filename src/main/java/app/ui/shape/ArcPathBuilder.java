/*
 * Resets the shape path with start value radius × interpolation, then draws a line to (radius ×
 * interpolation, 0), since sin 90° is 1 and sin 0° is 0; radius 10 at 0.5 gives (5, 0).
 */
package app.ui.shape;

public final class ArcPathBuilder extends com.sun.jna.n_2 {
    @Override
    public final void H(ShapePath shapePath, float interpolation, float radius) {
        shapePath.reset(radius * interpolation, 180.0f, 90.0f);
        double sin = Math.sin(Math.toRadians(90.0f));
        shapePath.lineTo((float) ((sin * radius) * interpolation), (float) ((Math.sin(Math.toRadians(0.0f)) * radius) * interpolation));
    }

    public ArcPathBuilder() {
        super(0);
    }
}
