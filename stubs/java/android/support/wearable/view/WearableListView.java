// Stand-in for the Android Wear support library's WearableListView (not served): a vertical
// RecyclerView whose rows report taps to a ClickListener; a tap above the first row is a tap on the
// top empty region.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class WearableListView extends RecyclerView {

	public interface ClickListener {
		void onClick(ViewHolder viewHolder);

		void onTopEmptyRegionClick();
	}

	public static abstract class Adapter extends RecyclerView.Adapter<ViewHolder> {
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	private ClickListener mClickListener;
	private final GestureDetector mTapDetector;

	public WearableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A plain LinearLayoutManager: rows here neither snap to the centre nor change as they
		// near it, both of which the library's list does.
		setLayoutManager(new LinearLayoutManager(context));

		addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mClickListener != null) {
							mClickListener.onClick((ViewHolder) getChildViewHolder(v));
						}
					}
				});
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
				view.setOnClickListener(null);
			}
		});

		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				View first = getChildCount() > 0 ? getChildAt(0) : null;
				boolean aboveFirst = (first == null) || (e.getY() < first.getTop());
				if (aboveFirst && mClickListener != null) {
					mClickListener.onTopEmptyRegionClick();
					return true;
				}
				return false;
			}
		});
	}

	public void setClickListener(ClickListener listener) {
		mClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Taps on rows are taken by the rows themselves; what reaches the list is a tap between them
		// or above them.
		mTapDetector.onTouchEvent(e);
		return super.onTouchEvent(e);
	}
}
