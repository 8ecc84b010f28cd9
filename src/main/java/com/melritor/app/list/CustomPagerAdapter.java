/*
 * Feeds a ViewPager from views that are built in advance and added in page order. The pager
 * attaches a page by adding the stored view to its container and uses the view itself as the
 * page's key. Detaching a page removes the view from the container but keeps it in the list, so
 * the same view is attached again when the user pages back.
 */
package com.melritor.app.list;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over a list of ready-made page views.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views = new ArrayList<View>();

    public void addView(View view) {
        // The page count comes straight from this list, so pages are meant to be added before the
        // pager first asks for them.
        views.add(view);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Attaching the stored instance rather than a copy is what makes isViewFromObject's
        // identity check match.
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the list and only leaves the container.
        container.removeView((View) object);
    }
}
