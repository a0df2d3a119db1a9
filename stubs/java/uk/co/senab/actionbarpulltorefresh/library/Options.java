/*
 * Stand-in for ActionBar-PullToRefresh 0.9.x (uk.co.senab.actionbarpulltorefresh.library.Options and its Builder),
 * which no registry serves: only create().noMinimize().build() is used. The stand-in's refreshing bar never
 * minimizes, so there is nothing to keep.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {

	public static Builder create() {
		return new Builder();
	}

	public static final class Builder {
		public Builder noMinimize() {
			return this;
		}

		public Options build() {
			return new Options();
		}
	}
}
