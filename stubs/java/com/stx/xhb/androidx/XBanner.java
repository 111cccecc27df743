// Stand-in for XBanner (com.xhb:xbanner, not served here): a banner whose pages sit in an androidx
// ViewPager. Each page is inflated from the layout id given to setBannerData and handed to the
// loadImage adapter; taps on a page are reported to the item click listener. Auto play, loop,
// indicator, scroll and transition settings are kept as state only.
package com.stx.xhb.androidx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stx.xhb.androidx.transformers.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts one ViewPager over the whole layout; setBannerData copies the models and installs a new
 * adapter each time. Pages read the loadImage adapter only when they are built, so it must be set
 * before the pages are made, while the click listener is read at each tap.
 */
public class XBanner extends RelativeLayout {

    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(XBanner banner, Object model, View view, int position);
    }

    private final ViewPager pager;
    private final ArrayList<Object> models = new ArrayList<>();
    private int layoutResId;
    private XBannerAdapter adapter;
    private OnItemClickListener itemClickListener;
    private Transformer transformer = Transformer.Default;
    private int pageChangeDuration = 1000, autoPlayTime = 5000, slideScrollMode;
    private boolean allowUserScrollable = true, autoPlayAble = true, handLoop, pointsVisible = true, showIndicatorOnlyOne;

    public XBanner(Context context) {
        this(context, null);
    }

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPageTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public void setPageChangeDuration(int duration) {
        pageChangeDuration = duration;
    }

    public void setAutoPlayTime(int time) {
        autoPlayTime = time;
    }

    public void setSlideScrollMode(int mode) {
        slideScrollMode = mode;
    }

    public void setAllowUserScrollable(boolean allow) {
        allowUserScrollable = allow;
    }

    public void setAutoPlayAble(boolean autoPlay) {
        autoPlayAble = autoPlay;
    }

    public void setHandLoop(boolean handLoop) {
        this.handLoop = handLoop;
    }

    public void setPointsIsVisible(boolean visible) {
        pointsVisible = visible;
    }

    public void setShowIndicatorOnlyOne(boolean show) {
        showIndicatorOnlyOne = show;
    }

    public void loadImage(XBannerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /** Shows one page per model (copied), each inflated from layoutResId. */
    public void setBannerData(int layoutResId, List<?> models) {
        this.layoutResId = layoutResId;
        this.models.clear();
        if (models != null) this.models.addAll(models);
        pager.setAdapter(new Pages());
    }

    private final class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(getContext()).inflate(layoutResId, container, false);
            Object model = models.get(position);
            if (adapter != null) adapter.loadBanner(XBanner.this, model, view, position);
            view.setOnClickListener(v -> {
                if (itemClickListener != null) itemClickListener.onItemClick(XBanner.this, model, v, position);
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
