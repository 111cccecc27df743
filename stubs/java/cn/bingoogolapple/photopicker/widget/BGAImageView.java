// Stand-in for BGAPhotoPicker's BGAImageView (cn.bingoogolapple:bga-photopicker, not usable here):
// a plain ImageView, as the app only uses it as one.
package cn.bingoogolapple.photopicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BGAImageView extends ImageView {

    public BGAImageView(Context context) {
        super(context);
    }

    public BGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
