// Replacement for achartengine (not served by any registry): only the members this app calls.
package org.achartengine.chart;

/**
 * How the points of a series are marked. POINT draws a dot of the renderer's point size.
 */
public enum PointStyle {
    /**
     * achartengine also offers X, CIRCLE, TRIANGLE, SQUARE and DIAMOND.
     */
    POINT
}
