/*
 * Shows one performance metric as a filled line chart over 180 fixed slots, plotted at x from -90
 * to 89, with a movable marker for the value and time at a slot. init must run first: it builds
 * the renderer, dataset and chart view inside the given parent and installs touch handling.
 * updateSeries loads cursor rows into _Values and _Times, rebuilds the series and rescales the Y
 * axis, and reports a changed maximum to the listener. Drags and confirmed taps move the marker
 * through updateMarker. After each chart draw, a task posted to the handler puts the marker back
 * at the last touch x.
 */
package com.vmware.beacon.ui.perf;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.model.perf.PerfMetricType;
import com.vmware.beacon.model.perf.PerfUnit;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.TimeUtil;
import com.vmware.mobile.ui.UiUtilities;

import java.text.DecimalFormat;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.XYChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartController extends RelativeLayout {
  private static Logger _Logger = Logger.getLogger(ChartController.class);

  /**
   * 180 slots, one per x from _X_MIN (-90) up to _X_MAX (89).
   */
  private static int _MAX_SAMPLES = 30 * 6;
  private static int _X_MIN = -90; // IMPORTANT: _X_MIN must be a negative number
  private static int _X_MAX = +89;
  /**
   * Static, so all charts share it until reset(). On the path where the unit has no fixed maximum,
   * a new Y maximum never falls below this value.
   */
  private static long _SavedMaxYValue;

  private ChartControlListener _ChartControlListener;

  private PerfMetricType _MetricType;
  private XYMultipleSeriesRenderer _MRenderer;
  private XYMultipleSeriesDataset _Dataset;
  private XYSeries _Series;
  private GraphicalView _ChartView;
  private Handler _Handler;

  /**
   * Same order as the series points, so a point index from the chart can index these arrays
   * directly.
   */
  private double[] _Values;
  private long[]  _Times;
  private GestureDetector _GestureDetector;
  /**
   * Last marker x in pixels; -1 means no marker, which onAfterDrawTask and onScroll check.
   */
  private float _LastTouchX = -1;

  /**
   * Candidate Y label steps, in ascending order; roundStep takes the first one at or above a raw
   * step.
   */
  private long[]              _RoundSteps                 =
      { 1, 2, 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000, 100000 };

  public ChartController(Context context) {
    super(context);
  }

  public ChartController(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(Context ctx, PerfMetricType metricType, LinearLayout chartParent,
      Handler handler, ChartControlListener listener) {
    // Removes any earlier chart from the parent, so calling init again leaves only one chart
    // there.
    chartParent.removeAllViews();

    _MetricType = metricType;
    _Handler = handler;
    _ChartControlListener = listener;

    int labelSize = ctx.getResources().getDimensionPixelSize(R.dimen.chart_label_size);

    // Renderer
    _MRenderer = new XYMultipleSeriesRenderer();
    if (GlobalHelper.isOS42()) {
      _MRenderer.setApplyBackgroundColor(false);
    } else {
      _MRenderer.setApplyBackgroundColor(true);
      _MRenderer.setBackgroundColor(ctx.getResources().getColor(R.color.white));
    }

    _MRenderer.setAxisTitleTextSize(0);
    _MRenderer.setChartTitleTextSize(0);
    _MRenderer.setLabelsTextSize(labelSize * 2);
    _MRenderer.setMargins(new int[] { 0, 0, 0, 0 });
    _MRenderer.setZoomButtonsVisible(false);
    _MRenderer.setXLabels(0);
    _MRenderer.setYLabels(0);
    _MRenderer.setPointSize(1.0f);
    _MRenderer.setShowLegend(false);
    _MRenderer.setShowLabels(false);
    _MRenderer.setShowLabelsY(true);
    _MRenderer.setGridColor(ctx.getResources().getColor(R.color.chart_grid));
    _MRenderer.setLabelsColor(ctx.getResources().getColor(R.color.chart_label));
    _MRenderer.setYLabelsColor(0, ctx.getResources().getColor(R.color.chart_label));

    _MRenderer.setShowGridY(false);
    _MRenderer.setShowGrid(true);

    _MRenderer.setShowCustomTextGridX(true);
    _MRenderer.setShowCustomTextGridY(true);

    // X Label Control
    _MRenderer.setXAxisMax(_X_MAX);
    _MRenderer.setXAxisMin(_X_MIN);

    // empty labels at left quarter, center and right quarter
    String blank = new String();
    // With _X_MIN = -90 these fall at x -45, 0 and 45; a positive _X_MIN would flip the outer two.
    _MRenderer.addXTextLabel(_X_MIN / 2, blank);
    _MRenderer.addXTextLabel(0, blank);
    _MRenderer.addXTextLabel(-(_X_MIN / 2), blank);

    _MRenderer.setPanEnabled(false, false);
    _MRenderer.setZoomEnabled(false, false);

    // points style
    XYSeriesRenderer renderer = new XYSeriesRenderer();

    renderer.setPointStyle(PointStyle.POINT);
    renderer.setFillPoints(true);
    renderer.setDisplayChartValues(false);
    renderer.setColor(ctx.getResources().getColor(R.color.chart_line));
    XYSeriesRenderer.FillOutsideLine fill =
        new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
    fill.setColor(ctx.getResources().getColor(R.color.chart_fill));
    renderer.addFillOutsideLine(fill);
    _MRenderer.addSeriesRenderer(renderer);

    // Data set
    _Dataset = new XYMultipleSeriesDataset();
    _Series = new XYSeries(new String());
    _Dataset.addSeries(_Series);

    // chart
    _ChartView = ChartFactory.getLineChartView(ctx, _Dataset, _MRenderer);
    chartParent.addView(_ChartView, new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));

    _ChartView.setDrawListener(new GraphicalView.DrawListener() {

      @Override
      public void afterDraw() {
        onAfterDraw();
      }
    });

    // Sized once here; updateSeries fills every slot on each call.
    _Values = new double[_MAX_SAMPLES];
    _Times = new long[_MAX_SAMPLES];

    _GestureDetector = new GestureDetector(ctx, new MyGestureListener());

    OnTouchListener rootListener = new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        _GestureDetector.onTouchEvent(event);
        // Returning true takes every touch on this layout, so the gesture detector sees each full
        // sequence.
        return true;
      }
    };
    setOnTouchListener(rootListener);
  }

  private void onAfterDraw() {
    // Posting runs the marker update after the draw callback returns, not during it.
    _Handler.post(new Runnable() {

      @Override
      public void run() {
        onAfterDrawTask();
      }
    });
  }

  private void onAfterDrawTask() {
    View vmarker = UiUtilities.getView(this, R.id.marker);
    // Re-places a visible marker at the same touch x, because the point under that x can change
    // after new data is drawn.
    if (vmarker.getVisibility() == VISIBLE && _LastTouchX >= 0) {
      updateMarker(_LastTouchX, false);
    }
  }

  public void updateMarker(float touchX, boolean sendNotify) {
    // On devices where isOS41 is false the method does nothing, and the listener is not notified.
    if (GlobalHelper.isOS41()) {
      _LastTouchX = touchX;

      View vmarker = UiUtilities.getView(this, R.id.marker);
      TextView vvalue = (TextView) UiUtilities.getView(this, R.id.value);
      long time = 0;

      SeriesSelection seriesSelection = _ChartView.getCurrentSeriesAndPointX(touchX);
      if (seriesSelection == null) {
        vmarker.setVisibility(INVISIBLE);
        vvalue.setVisibility(INVISIBLE);
        // With no point under the touch, time stays 0, so the time label is cleared and the
        // listener gets 0.
        updateMarkerTime(0, time);
      } else {
        int pointIndex = seriesSelection.getPointIndex();
        XYChart xyChart = (XYChart) _ChartView.getChart();
        // Uses the chosen point's own screen x, so the marker snaps to that point instead of the
        // raw touch position.
        int screenPosX = (int) xyChart.toScreenPoint(new double[] { seriesSelection.getXValue(), seriesSelection.getValue() })[0];
        _Logger.infoCat(">>>>>Update marker, index=" + pointIndex + ", PosX=" + screenPosX + ", touchX=" + touchX);

        String markerValue = null;
        // Percent values are formatted as doubles; every other unit is cast to long first.
        if (_MetricType.getUnit() == PerfUnit.Percent) {
          markerValue = getContext().getString(R.string.chartTipPercentFmt, _Values[pointIndex]);
        } else {
          markerValue = getContext().getString(R.string.chartTipFmt, (long) _Values[pointIndex]);
        }

        vvalue.setText(markerValue);
        vvalue.setVisibility(VISIBLE);
        ViewHelper.center(vvalue, screenPosX);

        LayoutParams lp = (LayoutParams) vmarker.getLayoutParams();
        lp.leftMargin = screenPosX;
        vmarker.setVisibility(VISIBLE);
        vmarker.requestLayout();

        time = _Times[pointIndex];
        updateMarkerTime(screenPosX, time);
      }

      if (_ChartControlListener != null && sendNotify) {
        _ChartControlListener.onMarkerChanged(touchX, time);
      }
    }
  }

  private void updateMarkerTime(int posX, long time) {
    // Looked up from the root view, because the time label may lie outside this layout.
    TextView vmarker = (TextView) UiUtilities.getView(this.getRootView(), R.id.markerTime);
    if (time > 0) {
      String timeStr;
      timeStr = TimeUtil.format(time, "HH:mm:ss"); // always show HH:mm:ss
      vmarker.setText(timeStr);
      ViewHelper.center(vmarker, posX);
    } else {
      vmarker.setText(new String());
    }
  }

  public void repaint() {
    _ChartView.repaint();
  }

  public void updateSeries(Cursor cur, PerfMetricType mtype) {
    _Series.clear();

    // Fills from the last slot backwards: the first cursor row lands at index 179 (x = 89), the
    // next at 178, and at most 180 rows are stored.
    int index = _MAX_SAMPLES - 1;

    long timeLast = System.currentTimeMillis();
    long maxYValue = 0;

    while (cur.moveToNext() && index >= 0) {
      // Get the latest 180 values
      double value = cur.getLong(6); // field #6 for all perf metric
      
      if (mtype.getUnit() == PerfUnit.Percent) {
        // Percent values are divided by 100, so a stored 4550 becomes 45.5.
        value /= 100;
      } 

      value = Math.max(0, value);

      _Values[index] = value;
      maxYValue = Math.max(maxYValue, (long) value);

      timeLast = cur.getLong(5);
      _Times[index] = timeLast;

      index--;
    }

    // Fill left values with 0, 20 seconds apart
    while (index >= 0) {
      _Values[index] = 0;
      timeLast -= 20000L;
      _Times[index] = timeLast;

      index--;
    }

    // The series x runs from -90 to 89, so index i sits at x = i - 90.
    double time = _X_MIN;
    for (double value : _Values) {
      _Series.add(time, value);
      time += 1;
    }

    // use unit max as chart max
    long step = 0L;
    long unitMax = mtype.getUnit().getMax();
    boolean roundMax = false;
    // A unit with a fixed maximum uses it and its own step directly, with no rounding and no check
    // against the saved value.
    if (unitMax > 0) {
      maxYValue = unitMax;
      step = mtype.getUnit().getStep();
    } else {
      roundMax = true;
      if (_SavedMaxYValue > maxYValue) {
        maxYValue = _SavedMaxYValue;
        // A larger saved max (say 1000) is kept unrounded, and its step comes from it: 1000 / 4 =
        // 250.
        roundMax = false;
      }
      // Example: max 730 gives raw step 182, roundStep gives 250, and the max rounds up to (730 /
      // 250 + 1) * 250 = 750. A max of 0 gives step 1 and max 1, so the division never sees zero.
      step = maxYValue / 4;
      step = roundStep(step);

      if (roundMax) {
        maxYValue = (maxYValue / step + 1) * step;
      }
    }

    int labelSize = getContext().getResources().getDimensionPixelSize(R.dimen.chart_label_size);
    // Moves the Y labels left by one label size per digit of the step; step 250 has 3 digits,
    // giving -3 times the label size.
    int yLabelPadding = -labelSize * String.valueOf(step).length();
    _MRenderer.setYLabelsPadding(yLabelPadding);

    _MRenderer.setYAxisMax(maxYValue);
    _MRenderer.setYAxisMin(0);

    // custom y text labels
    _MRenderer.clearYTextLabels();
    DecimalFormat df = new DecimalFormat("#,###");
    // Labels lie strictly below the max, so with step 250 and max 750 only 250 and 500 get labels.
    for (long yvalue = step; yvalue < maxYValue; yvalue += step) {
      _MRenderer.addYTextLabel(yvalue, df.format(yvalue));
    }

    // The listener hears only about real changes; the new value becomes the floor for later calls
    // that have no fixed unit maximum.
    if (_SavedMaxYValue != maxYValue) {
      _SavedMaxYValue = maxYValue;
      if (_ChartControlListener != null) {
        _ChartControlListener.onMaxYChanged(_SavedMaxYValue);
      }
    }

    _Logger.infoCat(">>>>Update perf, type=" + mtype.name() + ", #values=" + cur.getCount()
        + ", max=" + maxYValue + ", step=" + step + ", ypadding=" + yLabelPadding);
  }

  private long roundStep(long step) {
    for (long s : _RoundSteps) {
      if (step <= s) {
        return s;
      }
    }

    // Steps above 100000 are capped at the largest entry rather than rounded up.
    return _RoundSteps[_RoundSteps.length - 1];
  }

  // ============
  // Marker
  // ============

  private void scheduleDismissOnScreenMarker() {
  }

  private void hideMarker() {
    ViewHelper.show(this, R.id.value, false);
    ViewHelper.show(this, R.id.marker, false);
    // Clearing _LastTouchX also stops onAfterDrawTask from putting the marker back.
    _LastTouchX = -1;
  }

  private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // A drag with no marker yet starts from the gesture's first touch point.
      if (_LastTouchX < 0) {
        _LastTouchX = e1.getX();
      }
      // distanceX is the previous x minus the current x, so the marker follows the finger: last x
      // 100 and distanceX 15 gives 85, then clamped to 0..width.
      float newX = _LastTouchX - distanceX;
      int screenW = getWidth();
      newX = Math.min(screenW, newX);
      newX = Math.max(0, newX);

      updateMarker(newX, true);
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      updateMarker(e.getX(), true);
      scheduleDismissOnScreenMarker();
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return true;
    }
  }

  public ChartControlListener getChartControlListener() {
    return _ChartControlListener;
  }

  public void setChartControlListener(ChartControlListener _ChartControlListener) {
    this._ChartControlListener = _ChartControlListener;
  }

  public static void reset() {
    // Clears the shared Y maximum, so the next updateSeries without a fixed unit maximum computes
    // the maximum only from its own data.
    _SavedMaxYValue = 0;
  }

  public static interface ChartControlListener {
    void onMaxYChanged(long maxY);

    void onMarkerChanged(float touchX, long time);
  }
}
