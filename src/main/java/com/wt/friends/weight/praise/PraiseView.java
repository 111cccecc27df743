/*
 * Draws a short floating-heart animation. show clears earlier state, then schedules COUNT
 * messages, each with a random delay under 200 ms, through a handler that holds the view weakly,
 * and each message starts one ValueAnimator. Every animator moves its AnimDrawable up from the
 * bottom of the view to the top along a sine-shaped sideways swing while fading it out,
 * invalidating each frame so onDraw repaints everything in drawableList. Once the number of ended
 * animations reaches COUNT, the OnAnimEndListener fires. The width and height from
 * setPraiseViewSize drive both measuring and the motion paths.
 */
package com.wt.friends.weight.praise;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.wt.friends.R;
import com.wt.friends.app.Apps;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 高质量的点赞view
 */

public class PraiseView extends View {

    /**
     * Number of hearts launched per show; the end listener fires only after this many animations
     * have ended.
     */
    private static final int COUNT = 1;

    public static final int WAY_LEFT = 1;
    public static final int WAY_RIGHT = 2;
    public static final int WAY_CENTER = 3;

    private int[] bitmapSourceArray; //所有点赞图片的资源id数组

    private int animCount; //播放完成动画的个数
    private OnAnimEndListener animEndListener;

    private MyHandler handler;

    private int width;
    private int height;

    /**
     * Grows by one per started animation and is emptied only by reset; finished hearts stay in it,
     * fully transparent, until the next show or detach.
     */
    private List<AnimDrawable> drawableList;
    /**
     * Kept so reset can detach and stop every animator.
     */
    private List<ValueAnimator> animatorList;

    public PraiseView(Context context) {
        super(context);
        init();
    }

    public PraiseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PraiseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Only slot 0 is filled, and show always sends heartIndex 0, so every heart uses that one
        // drawable.
        bitmapSourceArray = new int[10];
        bitmapSourceArray[0] = R.drawable.pic_live_praise_icon;

        drawableList = new ArrayList<>();
        animatorList = new ArrayList<>();

        handler = new MyHandler(this);
    }

    /**
     * 开始动画
     */
    private void startAnim(int heartIndex, int way) {
        // heartIndex must point at a filled slot. The bitmap is scaled into a 22.5 dp square on
        // the bottom edge, centred for WAY_CENTER and otherwise starting at the horizontal middle.
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), bitmapSourceArray[heartIndex]);
        int bH = bitmap.getHeight();
        int bW = bitmap.getWidth();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        AnimDrawable animDrawable;
        if (way == WAY_CENTER) {
            animDrawable = new AnimDrawable(bitmap, new Rect(0, 0, bW, bH), new Rect((width - Apps.dp2px(22.5f)) / 2, height - Apps.dp2px(22.5f), (width + Apps.dp2px(22.5f)) / 2, height), paint);
        } else {
            animDrawable = new AnimDrawable(bitmap, new Rect(0, 0, bW, bH), new Rect(width / 2, (int) (height - Apps.dp2px(22.5f)), width / 2 + Apps.dp2px(22.5f), height), paint);
        }
        drawableList.add(animDrawable);

        final AnimDrawable finalDrawable = animDrawable;

        int horizontalOffset = width / 2;

        int startTop = 0;
        int endTop = (int) (height - Apps.dp2px(22.5f)); //结束位置是到顶

        int trackRange = endTop - startTop; //纵向移动范围

        float cursor = 360f;

        // cursor is the final angle in degrees: 360 gives a full left-then-right wave back to the
        // start, 180 a single arc out and back. horizontalOffset is the swing amplitude, sized so
        // each path just touches a view edge at its widest point.
        if (way == WAY_CENTER) {
            horizontalOffset = (int) (width - Apps.dp2px(22.5f)) / 2; //水平方向移动范围
        } else if (way == WAY_LEFT) {
            horizontalOffset = width / 2;
            cursor = 180f;
        } else if (way == WAY_RIGHT) {
            horizontalOffset = width / 2 - Apps.dp2px(22.5f);
            cursor = 180f;
        }

        //处理向量
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(cursor);
        // ofFloat with a single value animates from 0 to that value, here over one second.
        animatorList.add(valueAnimator);
        valueAnimator.setDuration(1000);
        final float finalCursor = cursor;
        final int finalHorizontalOffset = horizontalOffset;
        valueAnimator.addUpdateListener(animation -> {
            //获取当前的区间值，这个值是不停的改变的
            float cursor1 = (float) animation.getAnimatedValue();
            // The upward shift grows linearly with cursor1 / finalCursor. For example, if 22.5 dp
            // is 60 px and height is 600, the top starts at 540, is at 540 - 270 = 270 halfway,
            // and reaches 0 at the end.
            finalDrawable.dstRect.top = finalDrawable.originTop - (int) (trackRange / finalCursor * cursor1);
            finalDrawable.dstRect.bottom = finalDrawable.originBottom - (int) (trackRange / finalCursor * cursor1);

            // WAY_RIGHT swings right, so its right edge reaches width at the peak. The other ways
            // swing left: WAY_LEFT's left edge reaches 0 at 90 degrees, and WAY_CENTER moves left
            // for the first 180 degrees and right for the second, touching both edges.
            if (way == WAY_RIGHT) {
                finalDrawable.dstRect.left = finalDrawable.originLeft + (int) (finalHorizontalOffset * Math.sin(Math.toRadians(cursor1)));
                finalDrawable.dstRect.right = finalDrawable.originRight + (int) (finalHorizontalOffset * Math.sin(Math.toRadians(cursor1)));
            } else {
                finalDrawable.dstRect.left = finalDrawable.originLeft - (int) (finalHorizontalOffset * Math.sin(Math.toRadians(cursor1)));
                finalDrawable.dstRect.right = finalDrawable.originRight - (int) (finalHorizontalOffset * Math.sin(Math.toRadians(cursor1)));
            }

            // Fades linearly from 255 to 0 as cursor1 reaches finalCursor.
            finalDrawable.paint.setAlpha(255 - (int) (255 * cursor1 / finalCursor));

            invalidate(); //刷新ui

        });
        //添加listener
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The callback runs only once COUNT animations have ended; with COUNT of 1, the
                // first end fires it.
                animCount++;

                //判断动画是否执行完
                if (animCount < COUNT) {
                    return;
                }
                //所有动画完成后回调
                if (animEndListener != null) {
                    animEndListener.onAnimEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Cancellations count toward COUNT too; cancellations made by reset never reach
                // here, because reset removes the listeners first.
                animCount++;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueAnimator.start();
    }

    public void setPraiseViewSize(int measuredWidth, int measuredHeight) {
        width = measuredWidth;
        height = measuredHeight;
    }

    /**
     * Swaps in the stored size but keeps the parent's modes, so under EXACTLY or AT_MOST the
     * default measuring gives exactly width by height, or 0 by 0 before setPraiseViewSize.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = width;
        int heightSize = height;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawableList == null || drawableList.size() <= 0) {
            return;
        }
        for (int i = 0; i < drawableList.size(); i++) {
            AnimDrawable drawable = drawableList.get(i);
            // Each heart is scaled from srcRest into its moving dstRect with its own paint, so its
            // alpha applies only to that heart.
            if (drawable == null || drawable.bitmap == null || drawable.srcRest == null || drawable.dstRect == null) {
                continue;
            }
            canvas.drawBitmap(drawable.bitmap, drawable.srcRest, drawable.dstRect, drawable.paint);
        }
    }

    public void show() {
        reset();
        Random random = new Random();

        // Runs from the view's message queue after reset. Each heart gets a delay of 0 to 199 ms
        // and a way from 1 to 3: WAY_LEFT, WAY_RIGHT or WAY_CENTER.
        post(() -> {
            for (int i = 0; i < COUNT; i++) {
                int delayMillis = random.nextInt(200);
                int k = 0;
                int way = random.nextInt(3) + 1;
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("heartIndex", k);
                bundle.putInt("way", way);
                message.setData(bundle);
                handler.sendMessageDelayed(message, delayMillis);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animators when the view leaves the window, as happens when PraiseLayout
        // removes itself.
        reset();
    }

    private void reset() {
        animCount = 0;

        if (animatorList != null && animatorList.size() > 0) {
            for (ValueAnimator animator : animatorList) {
                // Listeners go before cancel, so cancelling neither counts the animation nor calls
                // the end listener.
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
                animator.cancel();
            }
            animatorList.clear();
        }

        if (drawableList != null && drawableList.size() > 0) {
            drawableList.clear();
        }
    }

    public void setOnAnimEndListener(OnAnimEndListener animEndListener) {
        this.animEndListener = animEndListener;
    }

    private static class MyHandler extends Handler {

        /**
         * A delayed message can outlive the view without keeping it alive; once the view is
         * collected, handleMessage does nothing.
         */
        private WeakReference<PraiseView> holder;

        public MyHandler(PraiseView praiseView) {
            holder = new WeakReference<>(praiseView);
        }

        @Override
        public void handleMessage(Message msg) {
            if (holder.get() != null) {
                int heartIndex = msg.getData().getInt("heartIndex");
                int way = msg.getData().getInt("way");
                holder.get().startAnim(heartIndex, way);
            }
        }
    }

    public interface OnAnimEndListener {
        void onAnimEnd();
    }

    /**
     * Holds one heart's bitmap and source rect, the destination rect moved each frame, and the
     * starting edges that the frame offsets are measured from.
     */
    private class AnimDrawable {
        Bitmap bitmap;
        Rect srcRest;
        Rect dstRect;
        int originLeft;
        int originRight;
        int originTop;
        int originBottom;
        Paint paint;

        public AnimDrawable(Bitmap bitmap, Rect srcRest, Rect dstRect, Paint paint) {

            this.bitmap = bitmap;
            this.srcRest = srcRest;
            this.dstRect = dstRect;
            this.originLeft = dstRect.left;
            this.originRight = dstRect.right;
            this.originTop = dstRect.top;
            this.originBottom = dstRect.bottom;
            this.paint = paint;
        }
    }
}
