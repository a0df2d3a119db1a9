package com.wellalor;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that leaves a drag to a zoomed TouchImageView while it can still pan that way, and
 * turns the page only once the image is at its edge (or not zoomed).
 */
public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof TouchImageView)
			return v.canScrollHorizontally(-dx);
		return super.canScroll(v, checkV, dx, x, y);
	}
}
