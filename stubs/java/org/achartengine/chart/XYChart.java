// Replacement for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Draws the series of a dataset as lines on a Canvas, with the fills, grid lines and text labels
 * the renderer asks for, and maps values to screen points using the area of the last draw.
 */
public class XYChart {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Rect mPlot = new Rect();
    private double mMinX, mMaxX, mMinY, mMaxY;

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * Draws the chart in the given area of the canvas.
     */
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }

        int[] margins = mRenderer.getMargins();
        mPlot.set(x + margins[1], y + margins[0], x + width - margins[3], y + height - margins[2]);
        if (mPlot.width() <= 0 || mPlot.height() <= 0) {
            return;
        }
        computeRanges();

        drawGrid(canvas, paint);
        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            drawSeries(canvas, paint, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i));
        }
        // No axis lines, legend or numeric axis labels are drawn, which achartengine's XYChart
        // adds by default; only the renderer's text labels appear.
        drawLabels(canvas, paint);
    }

    /**
     * Maps a point {x, y} in values to {x, y} in pixels of the area last drawn.
     */
    public double[] toScreenPoint(double[] realPoint) {
        double spanX = mMaxX - mMinX;
        double spanY = mMaxY - mMinY;
        double sx = mPlot.left + (spanX == 0 ? 0 : (realPoint[0] - mMinX) * mPlot.width() / spanX);
        double sy = mPlot.bottom - (spanY == 0 ? 0 : (realPoint[1] - mMinY) * mPlot.height() / spanY);
        return new double[] { sx, sy };
    }

    /**
     * The point whose screen x is nearest to screenX, over every series; null before the first
     * draw or when there are no points.
     */
    public SeriesSelection getSeriesAndPointForScreenX(float screenX) {
        if (mPlot.isEmpty()) {
            return null;
        }
        SeriesSelection best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            int n = series.getItemCount();
            for (int i = 0; i < n; i++) {
                double vx = series.getX(i);
                double vy = series.getY(i);
                double distance = Math.abs(toScreenPoint(new double[] { vx, vy })[0] - screenX);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new SeriesSelection(s, i, vx, vy);
                }
            }
        }
        return best;
    }

    private void computeRanges() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            int n = series.getItemCount();
            for (int i = 0; i < n; i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        }
        mMinX = Double.isNaN(mRenderer.getXAxisMin()) ? minX : mRenderer.getXAxisMin();
        mMaxX = Double.isNaN(mRenderer.getXAxisMax()) ? maxX : mRenderer.getXAxisMax();
        mMinY = Double.isNaN(mRenderer.getYAxisMin()) ? minY : mRenderer.getYAxisMin();
        mMaxY = Double.isNaN(mRenderer.getYAxisMax()) ? maxY : mRenderer.getYAxisMax();
    }

    private void drawGrid(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(mRenderer.getGridColor());
        if (mRenderer.isShowGridX() && mRenderer.isShowCustomTextGridX()) {
            for (Double vx : mRenderer.getXTextLabels().keySet()) {
                float sx = (float) toScreenPoint(new double[] { vx, mMinY })[0];
                canvas.drawLine(sx, mPlot.top, sx, mPlot.bottom, paint);
            }
        }
        if (mRenderer.isShowGridY() && mRenderer.isShowCustomTextGridY()) {
            for (Double vy : mRenderer.getYTextLabels().keySet()) {
                float sy = (float) toScreenPoint(new double[] { mMinX, vy })[1];
                canvas.drawLine(mPlot.left, sy, mPlot.right, sy, paint);
            }
        }
    }

    private void drawSeries(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer renderer) {
        int n = series.getItemCount();
        if (n == 0) {
            return;
        }
        Path line = new Path();
        float firstX = 0, lastX = 0;
        for (int i = 0; i < n; i++) {
            double[] p = toScreenPoint(new double[] { series.getX(i), series.getY(i) });
            if (i == 0) {
                line.moveTo((float) p[0], (float) p[1]);
                firstX = (float) p[0];
            } else {
                line.lineTo((float) p[0], (float) p[1]);
            }
            lastX = (float) p[0];
        }

        for (XYSeriesRenderer.FillOutsideLine fill : renderer.getFillOutsideLines()) {
            // BOUNDS_ALL: the area between the line and the bottom of the plot
            Path area = new Path(line);
            // The fill's type is never read, so every fill gets this area; achartengine shapes the
            // area by the type, for example above or below the line.
            area.lineTo(lastX, mPlot.bottom);
            area.lineTo(firstX, mPlot.bottom);
            area.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill.getColor());
            canvas.drawPath(area, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        // A fixed width, unlike achartengine, which strokes with the series renderer's line width.
        paint.setStrokeWidth(2);
        paint.setColor(renderer.getColor());
        canvas.drawPath(line, paint);

        boolean points = renderer.getPointStyle() == PointStyle.POINT;
        if (points || renderer.isDisplayChartValues()) {
            paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            // The chart's labels text size is used for values too; achartengine takes the series
            // renderer's chart values text size.
            paint.setTextSize(mRenderer.getLabelsTextSize());
            for (int i = 0; i < n; i++) {
                double vy = series.getY(i);
                double[] p = toScreenPoint(new double[] { series.getX(i), vy });
                if (points) {
                    canvas.drawCircle((float) p[0], (float) p[1], mRenderer.getPointSize(), paint);
                }
                if (renderer.isDisplayChartValues()) {
                    canvas.drawText(String.valueOf(vy), (float) p[0], (float) p[1] - mRenderer.getPointSize() - 2, paint);
                }
            }
        }
    }

    private void drawLabels(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mRenderer.getLabelsTextSize());
        if (mRenderer.isShowLabelsX()) {
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
                float sx = (float) toScreenPoint(new double[] { label.getKey(), mMinY })[0];
                canvas.drawText(label.getValue(), sx, mPlot.bottom + paint.getTextSize(), paint);
            }
        }
        if (mRenderer.isShowLabelsY()) {
            paint.setColor(mRenderer.getYLabelsColor(0));
            paint.setTextAlign(Paint.Align.RIGHT);
            for (Map.Entry<Double, String> label : mRenderer.getYTextLabels().entrySet()) {
                String text = label.getValue();
                float sy = (float) toScreenPoint(new double[] { mMinX, label.getKey() })[1];
                // right end of the label at the padding, never cut at the left edge of the view
                float right = Math.max(mPlot.left - mRenderer.getYLabelsPadding(), mPlot.left + paint.measureText(text) + 2);
                canvas.drawText(text, right, sy + paint.getTextSize() / 3, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
