// Replacement for achartengine (not served by any registry): only the members this app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.model.SeriesSelection;

/**
 * The view that shows a chart. It draws the chart over its whole area and tells the draw
 * listener after each draw.
 */
public class GraphicalView extends View {
    private final XYChart mChart;
    private final Paint mPaint = new Paint();
    private DrawListener mDrawListener;

    public interface DrawListener {
        void afterDraw();
    }

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        mChart = chart;
    }

    public XYChart getChart() {
        return mChart;
    }

    public void setDrawListener(DrawListener listener) {
        mDrawListener = listener;
    }

    /**
     * The point nearest to the given x of this view, or null when nothing was drawn yet.
     */
    public SeriesSelection getCurrentSeriesAndPointX(float x) {
        return mChart.getSeriesAndPointForScreenX(x);
    }

    /** Draws the chart again with the current data; may be called from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
        if (mDrawListener != null) {
            mDrawListener.afterDraw();
        }
    }
}
