// Stand-in for YC VideoPlayer (cn.yc:VideoPlayer, not served here): the base of a player's
// controller, a FrameLayout laid over the player by VideoPlayer.setController.
package com.yc.video.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseVideoController extends FrameLayout {

    public BaseVideoController(Context context) {
        super(context);
    }

    public BaseVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
