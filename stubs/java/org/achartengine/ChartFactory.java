// Replacement for achartengine (not served by any registry): only the members this app calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds chart views.
 */
public class ChartFactory {
    private ChartFactory() {
    }

    /**
     * A view drawing every series of the dataset as a line, with the series renderer of the same
     * index.
     */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        // Skips achartengine's check that series counts match, which throws
        // IllegalArgumentException.
        return new GraphicalView(context, new XYChart(dataset, renderer));
    }
}
