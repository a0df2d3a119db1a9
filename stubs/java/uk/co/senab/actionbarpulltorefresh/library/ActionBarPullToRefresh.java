/*
 * Stand-in for ActionBar-PullToRefresh 0.9.x (uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh),
 * which no registry serves: the fluent from(activity).allChildrenArePullable().listener(l).options(o).setup(layout)
 * that makes a PullToRefreshLayout's children pullable and gives it its listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static final class SetupWizard {
		private boolean allChildren;
		private OnRefreshListener listener;

		public SetupWizard allChildrenArePullable() {
			allChildren = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		/** The stand-in's refreshing bar has no styles to set. */
		public SetupWizard options(Options options) {
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(allChildren, listener);
		}
	}
}
