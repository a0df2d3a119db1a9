/*
 * Stand-in for ActionBar-PullToRefresh 0.9.x (uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock
 * .PullToRefreshLayout), which no registry serves. A layout whose pullable children (its direct children when
 * set up with allChildrenArePullable()) start a refresh when pulled down by a quarter of the layout's height
 * while already at their top: the listener's onRefreshStarted(child) is called and an indeterminate bar shows
 * at the top until setRefreshComplete().
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	private final List<View> pullable = new ArrayList<View>();
	private OnRefreshListener listener;
	private ProgressBar refreshBar;
	private boolean refreshing;
	private View pulled;
	private float downY;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Called by ActionBarPullToRefresh.SetupWizard.setup(). */
	public void setup(boolean allChildrenArePullable, OnRefreshListener listener) {
		this.listener = listener;
		pullable.clear();
		if (allChildrenArePullable)
			for (int i = 0; i < getChildCount(); i++)
				pullable.add(getChildAt(i));
		refreshBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		refreshBar.setIndeterminate(true);
		refreshBar.setVisibility(View.GONE);
		addView(refreshBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (refreshBar != null && !refreshing) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pulled = null;
				Rect r = new Rect();
				for (View v : pullable) {
					v.getHitRect(r);
					if (v.getVisibility() == View.VISIBLE && r.contains((int) ev.getX(), (int) ev.getY())
							&& !v.canScrollVertically(-1)) {
						pulled = v;
						downY = ev.getY();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (pulled != null && ev.getY() - downY > getHeight() / 4f && !pulled.canScrollVertically(-1)) {
					refreshing = true;
					refreshBar.setVisibility(View.VISIBLE);
					if (listener != null)
						listener.onRefreshStarted(pulled);
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Ends the refreshing state a pull started. */
	public void setRefreshComplete() {
		if (refreshBar == null)
			throw new IllegalStateException("You must setup this PullToRefreshLayout before calling any methods");
		refreshing = false;
		pulled = null;
		refreshBar.setVisibility(View.GONE);
	}
}
