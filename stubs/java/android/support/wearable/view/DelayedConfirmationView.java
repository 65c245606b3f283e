// Stand-in for the Android Wear support library's DelayedConfirmationView (not served): a countdown
// drawn as a ring filling up around its image. When the time set runs out the listener hears
// onTimerFinished; a tap on the view is onTimerSelected.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView {

	public interface DelayedConfirmationListener {
		void onTimerSelected(View view);

		void onTimerFinished(View view);
	}

	private DelayedConfirmationListener mListener;
	private long mTotalTimeMs;
	private long mStartTime = -1;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRingBounds = new RectF();

	private final Runnable mFinish = new Runnable() {
		@Override
		public void run() {
			mStartTime = -1;
			invalidate();
			if (mListener != null) {
				mListener.onTimerFinished(DelayedConfirmationView.this);
			}
		}
	};

	public DelayedConfirmationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		// The ring is a fixed white 4dp arc drawn here; the library's view, a CircledImageView,
		// takes its circle colours, radius and border width from layout attributes and setters.
		mRingPaint.setColor(0xFFFFFFFF);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onTimerSelected(DelayedConfirmationView.this);
				}
			}
		});
	}

	public void setTotalTimeMs(long totalTimeMs) {
		mTotalTimeMs = totalTimeMs;
	}

	public void setListener(DelayedConfirmationListener listener) {
		mListener = listener;
	}

	/** Starts the countdown again from zero. */
	public void start() {
		mHandler.removeCallbacks(mFinish);
		mStartTime = SystemClock.uptimeMillis();
		mHandler.postDelayed(mFinish, mTotalTimeMs);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mStartTime >= 0 && mTotalTimeMs > 0) {
			float done = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) mTotalTimeMs);
			float inset = mRingPaint.getStrokeWidth() / 2;
			mRingBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
			canvas.drawArc(mRingBounds, -90, 360 * done, false, mRingPaint);
			postInvalidateOnAnimation();
		}
	}
}
