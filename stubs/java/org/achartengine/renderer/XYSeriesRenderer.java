// Replacement for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * How one series is drawn: line colour, point marks, values next to the points and fills.
 */
public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private PointStyle mPointStyle;
    private boolean mFillPoints;
    private boolean mDisplayChartValues;
    private final List<FillOutsideLine> mFills = new ArrayList<FillOutsideLine>();

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        mFills.add(fill);
    }

    public List<FillOutsideLine> getFillOutsideLines() {
        return mFills;
    }

    /**
     * An area filled between the series line and an edge of the plot.
     */
    public static class FillOutsideLine {
        /**
         * Only BOUNDS_ALL exists here; achartengine's FillOutsideLine.Type also offers
         * BOUNDS_BELOW, BOUNDS_ABOVE, BELOW and ABOVE, so code naming those will not compile
         * against this class.
         */
        public enum Type {
            /** Between the line and the bottom of the plot, over the whole series. */
            BOUNDS_ALL
        }

        private final Type mType;
        private int mColor = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            mType = type;
        }

        public Type getType() {
            return mType;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }
    }
}
