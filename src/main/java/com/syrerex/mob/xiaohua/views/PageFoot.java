/*
 * A bottom indicator bar for a ViewPager that builds one equally weighted, inflated item per
 * adapter page and paints the selected item's background with colorId while the others stay
 * transparent. setViewPager must be called first, because it installs the adapter, registers this
 * view as the pager's page-change listener and builds the items. Clicking an item moves the pager,
 * and the pager's onPageSelected callback then recolors the items. Selecting index 1 or 2 also
 * asks the adapter to refresh or show extra views.
 */
package com.syrerex.mob.xiaohua.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrerex.mob.xiaohua.R;
import com.syrerex.mob.xiaohua.adapters.ViewPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * viewPager 底部 indicator
 */
public class PageFoot extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Item views in page order, so a page position indexes its item directly.
     */
    private List<View> vList = new ArrayList<>();
    private ViewPager viewPager;
    private ViewPageAdapter viewPagerAdapter;
    /**
     * Last selected page, reset to 0 whenever the items are rebuilt.
     */
    private int currentPostion = 0;

    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Cached adapter count. At 0 or 1 no items are built and selectPostion does nothing, so vList
     * is never read while it is empty.
     */
    private int viewCount;
    /**
     * The item last painted with colorId, kept so setSelectColorId can repaint it.
     */
    private View currentView;
    private int colorId = R.color.colorCenter;  // 选中 Item 的背景颜色

    public PageFoot(Context context) {
        super(context);

    }

    public PageFoot(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(attrs);
    }

    @SuppressLint("NewApi")
    public PageFoot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttr(attrs);
    }

    private void initAttr(AttributeSet attrs) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
        // The previous item is cleared only when the page changes. For example, moving from 0 to 2
        // clears item 0, calls showDynamicView, then paints item 2. Reselecting the same page only
        // repaints it.
        if (currentPostion != position) {
            selectPostion(currentPostion, false);
            if (position == 2) //第 3 页显示动图 view
                viewPagerAdapter.showDynamicView();
        }
        selectPostion(position, true);
        currentPostion = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * 绑定 ViewPager; 这个方法必须调用;
     *
     * @param viewPager
     */
    public void setViewPager(ViewPager viewPager, ViewPageAdapter viewPagerAdapter) {
        this.viewPager = viewPager;
        this.viewPagerAdapter = viewPagerAdapter;
        viewPager.setAdapter(viewPagerAdapter);
        // This replaces whatever listener was previously set on the pager.
        viewPager.setOnPageChangeListener(this);
        showIndicator();
    }

    public boolean onClickBackBtn() {
        boolean result = false;
        // Back is consumed only on the first page when the adapter reports a back button. A false
        // result means nothing was handled.
        if (currentPostion == 0 && viewPagerAdapter.isShowBackBtn()) {
            viewPagerAdapter.onClickBackBtn();
            result = true;
        }
        return result;
    }

    /**
     * 显示指示器
     */
    private void showIndicator() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        viewCount = viewPagerAdapter.getCount();

        if (viewCount > 1) {
            vList.clear();
            removeAllViews();

            for (int i = 0; i < viewCount; i++) {
                // Inflated without a parent, since the layout params are given at addView.
                View v = mInflater.inflate(R.layout.view_page_foot, null);
                // A final copy is captured so each item's click moves the pager to its own page.
                final int postion = i;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCurrentPostion(postion);
                    }
                });
                ImageView v1 = (ImageView) v.findViewById(R.id.imgView);
                v1.setImageResource(viewPagerAdapter.getFootImageId(i));

                // Zero width with weight 1 splits the row equally between all items.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;
                addView(v, params);
                vList.add(v);

                if (i == 0) {
                    currentPostion = i;
                    selectView(v, true);
                } else {
                    selectView(v, false);
                }
            }
        }

    }

    public void setCurrentPostion(int postion) {
        if (viewPager == null || viewPagerAdapter == null) {
            throw new IllegalStateException("ViewPager or ViewPageAdapter is null");
        } else {
            viewPager.setCurrentItem(postion);
        }
    }

    private void selectPostion(int position, boolean select) {
        if (viewCount > 1) {
            // This runs on both deselect and select of index 1, but clearing the flag limits the
            // refresh to once per time the adapter sets it.
            if (position == 1) { //第 2 页有 那么需要刷新
                if (viewPagerAdapter.isRefFootTwoView()) {
                    viewPagerAdapter.updateFavView();
                    viewPagerAdapter.setRefFootTwoView(false);
                }
            }
            View v = vList.get(position);
            selectView(v, select);
        }
    }

    /**
     * 设置底部选中颜色；当只有一个 pageView 设置无效
     *
     * @param colorId
     */
    public void setSelectColorId(int colorId) {
        this.colorId = colorId;
        // Only the selected item is repainted. With one page or none, currentView stays null and
        // only the stored color changes.
        if (currentView != null) {
            currentView.setBackgroundColor(getContext().getResources().getColor(colorId));
        }
    }

    /**
     * Selecting records v as currentView, while deselecting leaves currentView pointing at
     * whatever it held.
     */
    private void selectView(View v, boolean select) {
        if (select) {
            v.setBackgroundColor(getContext().getResources().getColor(colorId));
            currentView = v;
        } else {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        }
    }
}
