/*
 * Picks a grid span count that keeps column width close to the screen width split into
 * initialColumns, counted against the RecyclerView's actual width. Attaching stores a weak
 * reference to the view and computes the count at once. If the view has no width yet, a one-shot
 * layout listener computes it again after layout. Detaching clears the reference.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Holds a view only while attached; when empty, computeSpanCount just returns initialColumns.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(
			null);
	protected int spanCount;
	protected final int initialColumns;

	protected final class ColumnLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener removes itself before recomputing, so each deferred request runs
				// only once.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager())
					.setSpanCount(computeSpanCount(initialColumns));
		}
	}

	public ColumnGridLayoutManager(Context context,
			int initialColumns) {
		super(context, initialColumns);
		this.initialColumns = initialColumns;
	}

	protected final int computeSpanCount(final int initialColumns) {
		int columns = initialColumns;
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return columns;
		}
		// A width of zero means no layout yet, so a listener is queued and initialColumns is
		// returned for now.
		if (recyclerView.getWidth() == 0) {
			ViewTreeObserver viewTreeObserver = recyclerView
					.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(
					recyclerView));
		} else {
			Context context = recyclerView.getContext();
			if (DisplayUtils.isTablet(context)) {
				int listWidth = recyclerView.getWidth();
				int screenWidth = DisplayUtils.getScreenWidth(context);
				int targetWidth = screenWidth / initialColumns;
				int minDelta = Integer.MAX_VALUE;
				int prevDelta = Integer.MAX_VALUE;
				// Tries up to nine counts from initialColumns upward. Example: initialColumns 2,
				// screen 1200, list 2400 gives target 600 and deltas 600, 200, 0, then 120, so it
				// stops at 5 and keeps 4.
				for (int i = 0; i < 9; i++) {
					int c = initialColumns + i;
					int columnWidth = listWidth / c;
					int delta = Math.abs(columnWidth - targetWidth);
					if (delta < minDelta) {
						// This is getting closer to the target
						minDelta = delta;
						columns = c;
					} else if (delta > prevDelta) {
						// This has started to step away from the target
						break;
					}
					prevDelta = delta;
				}

			}
		}
		return columns;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// The reference must be set before computing, or the width check is skipped.
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		setSpanCount(computeSpanCount(initialColumns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
			RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

}
