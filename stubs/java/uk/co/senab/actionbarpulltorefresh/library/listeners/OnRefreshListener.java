/*
 * Stand-in for ActionBar-PullToRefresh 0.9.x (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener),
 * which no registry serves: the callback a pull down on a list at its top calls.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/** Called when a refresh is started by a pull on view. */
	void onRefreshStarted(View view);
}
