// Stand-in for the Android Wear support library's WatchViewStub (not served). The real view inflates a
// round or a square layout once it knows the screen shape; this one is a plain frame whose content is
// written inside it in the layout, and it reports that content as inflated.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}

	private OnLayoutInflatedListener mListener;
	private boolean mInflated;

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mInflated = true;
		if (mListener != null) {
			mListener.onLayoutInflated(this);
		}
	}

	/** Called at once when the content is already there. */
	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		mListener = listener;
		if (mInflated && listener != null) {
			listener.onLayoutInflated(this);
		}
	}
}
