// Replacement for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings of a whole chart: background, margins, axis ranges, grid, text labels and one
 * XYSeriesRenderer per series. An axis bound left unset (NaN) is taken from the data.
 * Only text labels added with addXTextLabel/addYTextLabel are drawn; no labels are computed.
 * Zoom and pan are not offered by this replacement, so their switches are only kept.
 */
public class XYMultipleSeriesRenderer {
    private boolean mApplyBackgroundColor;
    private int mBackgroundColor = Color.BLACK;
    private float mAxisTitleTextSize;
    private float mChartTitleTextSize;
    private float mLabelsTextSize = 10;
    private int[] mMargins = new int[] { 20, 30, 10, 20 };
    private boolean mZoomButtonsVisible;
    private boolean mPanEnabledX, mPanEnabledY;
    private boolean mZoomEnabledX, mZoomEnabledY;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private float mPointSize = 3;
    private boolean mShowLegend = true;
    private boolean mShowLabels = true;
    private boolean mShowLabelsY = true;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private int mLabelsColor = Color.LTGRAY;
    private final Map<Integer, Integer> mYLabelsColors = new TreeMap<Integer, Integer>();
    private boolean mShowGridX;
    private boolean mShowGridY;
    private boolean mShowCustomTextGridX;
    private boolean mShowCustomTextGridY;
    private double mXAxisMin = Double.NaN, mXAxisMax = Double.NaN;
    private double mYAxisMin = Double.NaN, mYAxisMax = Double.NaN;
    private float mYLabelsPadding;
    private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> mYTextLabels = new TreeMap<Double, String>();
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    /**
     * Only stored: no getter exists for it, so nothing outside this class can read it, whereas in
     * achartengine it sets the text size of the axis titles.
     */
    public void setAxisTitleTextSize(float size) {
        mAxisTitleTextSize = size;
    }

    /**
     * Kept the same way, without a getter; achartengine uses it for the chart title's text size.
     */
    public void setChartTitleTextSize(float size) {
        mChartTitleTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    /** Top, left, bottom, right, in pixels. */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        mPanEnabledX = enabledX;
        mPanEnabledY = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        mZoomEnabledX = enabledX;
        mZoomEnabledY = enabledY;
    }

    public void setXLabels(int count) {
        mXLabels = count;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    /**
     * Also only stored with no getter, while achartengine uses it to decide whether the legend is
     * drawn.
     */
    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    /** Shows or hides every axis label, X and Y. */
    public void setShowLabels(boolean show) {
        mShowLabels = show;
        mShowLabelsY = show;
    }

    /** Shows or hides the Y labels alone. */
    public void setShowLabelsY(boolean show) {
        mShowLabelsY = show;
    }

    public boolean isShowLabelsX() {
        return mShowLabels;
    }

    public boolean isShowLabelsY() {
        return mShowLabelsY;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        Integer color = mYLabelsColors.get(scale);
        return color == null ? mLabelsColor : color;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColors.put(scale, color);
    }

    /** Grid lines across both axes. */
    public void setShowGrid(boolean show) {
        mShowGridX = show;
        mShowGridY = show;
    }

    public void setShowGridY(boolean show) {
        mShowGridY = show;
    }

    public boolean isShowGridX() {
        return mShowGridX;
    }

    public boolean isShowGridY() {
        return mShowGridY;
    }

    /** Vertical grid lines at the X text labels. */
    public void setShowCustomTextGridX(boolean show) {
        mShowCustomTextGridX = show;
    }

    /** Horizontal grid lines at the Y text labels. */
    public void setShowCustomTextGridY(boolean show) {
        mShowCustomTextGridY = show;
    }

    public boolean isShowCustomTextGridX() {
        return mShowCustomTextGridX;
    }

    public boolean isShowCustomTextGridY() {
        return mShowCustomTextGridY;
    }

    public double getXAxisMin() {
        return mXAxisMin;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public double getXAxisMax() {
        return mXAxisMax;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    /**
     * Distance between the left edge of the plot and the right end of the Y labels; a negative
     * value puts the labels inside the plot.
     */
    public float getYLabelsPadding() {
        return mYLabelsPadding;
    }

    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    public synchronized void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new TreeMap<Double, String>(mXTextLabels);
    }

    public synchronized void addYTextLabel(double y, String text) {
        mYTextLabels.put(y, text);
    }

    public synchronized void clearYTextLabels() {
        mYTextLabels.clear();
    }

    public synchronized Map<Double, String> getYTextLabels() {
        return new TreeMap<Double, String>(mYTextLabels);
    }
}
