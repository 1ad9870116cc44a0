/*
 * A ViewPager that turns off overscroll effects and scrollbars, stops ancestor views from
 * intercepting its touch gestures, and can be filled either with plain Views or with Fragments.
 * initViewData and initFragmentData store the given list and install a matching adapter that reads
 * its pages from that stored list. The fragment path needs the view's context to be a
 * FragmentActivity, because it uses that activity's support FragmentManager.
 */
package com.dorlatix.packetloss.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class DZViewPager extends ViewPager {

    private List<View> views;
    private List<Fragment> fragments;
    public DZViewPager(Context context) {
        super(context);
    	this.init();
    }

    private void init() {
    	//取消OverScroll
    	this.setOverScrollMode(OVER_SCROLL_NEVER);

    	this.setVerticalScrollBarEnabled(false);
    	this.setHorizontalScrollBarEnabled(false);
    }

    public DZViewPager(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.init();
    }

    public void initViewData(List<View> views) {
        this.views = views;
        this.initViewAdapter();
    }

    /**
     * Runs for every touch event that reaches the pager, so enclosing scrolling views stop
     * intercepting for the rest of the gesture before the pager handles it.
     */
    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	// 禁止父容器拦截触摸事件
    	this.requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

    public void initFragmentData(List<Fragment> fragments) {
        this.fragments = fragments;
        this.initFragmentAdapter();
    }

    private void initFragmentAdapter() {
    	// An empty list sets no adapter; the FragmentManager is the hosting FragmentActivity's, so
    	// the list must be non-null.
    	if(this.fragments.size() >= 1) {
            // The cast throws ClassCastException unless getContext() is a FragmentActivity.
            this.setAdapter(new FragmentPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return DZViewPager.this.fragments.get(position);
                }

                @Override
                public int getCount() {
                    return (DZViewPager.this.fragments==null) ? 0 : DZViewPager.this.fragments.size();
                }
            });
        }
    }

    private void initViewAdapter() {
        this.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return (view == object);
            }

            @Override
            public int getCount() {
                return (DZViewPager.this.views==null) ? 0 : DZViewPager.this.views.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(DZViewPager.this.views.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page view itself is returned as the key object, which isViewFromObject
                // matches by identity, and destroyItem removes the view stored at the same
                // position.
                View v = DZViewPager.this.views.get(position);
                container.addView(v);
                return v;
            }
        });
    }
}
