// Stand-in for ShapeBlurView (com.github.centerzx:ShapeBlurView, not served here): a plain View;
// refreshView keeps the blur settings (no blur is drawn).
package net.center.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps the last builder given to refreshView and requests a redraw, but draws nothing from it.
 */
public class ShapeBlurView extends View {

    private BlurBuilder blur;

    public ShapeBlurView(Context context) {
        super(context);
    }

    public ShapeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static BlurBuilder build(Context context) {
        return new BlurBuilder();
    }

    public void refreshView(BlurBuilder builder) {
        blur = builder;
        invalidate();
    }

    public static class BlurBuilder {
        float blurRadius;
        int blurMode;

        public BlurBuilder setBlurRadius(float radius) {
            blurRadius = radius;
            return this;
        }

        public BlurBuilder setBlurMode(int mode) {
            blurMode = mode;
            return this;
        }
    }
}
