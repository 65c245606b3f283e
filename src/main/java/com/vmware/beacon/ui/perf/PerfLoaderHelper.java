/*
 * Binds one performance metric of one item to a chart. startPerfLoading takes the ChartController
 * from a view container, then starts or reuses a cursor loader on the ZHistData content URI. The
 * loader registers under the hosting fragment's LoaderManager with id 200 plus the metric ordinal.
 * When a load finishes, the shared callback pushes the cursor into the chart, repaints it and
 * notifies the optional LoaderHelperCallback. cleanup destroys the loader and drops both
 * references, so the next startPerfLoading builds them again from scratch.
 */
package com.vmware.beacon.ui.perf;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.perf.PerfMetricType;
import com.vmware.beacon.ui.control.ThrottlingCursorLoader;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

public class PerfLoaderHelper {
    static private Logger _Logger = Logger.getLogger(PerfLoaderHelper.class);

    /**
     * Told which metric finished, after the chart has already received the new series and been
     * repainted.
     */
    public static interface LoaderHelperCallback {
        public void onLoadFinished(PerfMetricType metricType);
    }

    /**
     * Loads the stored history samples for one item and metric; the item id and metric are fixed
     * at construction and used in every query.
     */
    public static class PerfCursorLoader extends ThrottlingCursorLoader {
        protected final Context _Context;

        private long _ItemId;
        private PerfMetricType _MetricType;

        public PerfCursorLoader(Context context, long itemId, PerfMetricType mtype) {
            super(context, VIMClientContract.ZHistData.CONTENT_URI);
            _ItemId = itemId;
            _MetricType = mtype;
            _Context = context;
        }

        protected Cursor wrapCursor(Cursor cursor) {
            return null;
        }

        private Cursor loadExtras(Cursor baseCursor) {
            Cursor rtn = null;
            return rtn;
        }

        @Override
        public Cursor loadInBackground() {
            String where;
            Cursor cursor = null;

            try {
                // A null projection returns every column; the query parameters are set on each
                // load so the superclass query always uses them.
                setProjection(null);

                where = "itemId=? AND mtype=?";
                // mtype is compared with the enum ordinal, so stored rows depend on the
                // PerfMetricType declaration order; the newest samples come first.
                setSelection(where);
                setSelectionArgs(new String[] { String.valueOf(_ItemId), String.valueOf(_MetricType.ordinal()) });
                setSortOrder("sampleTime DESC ");

                cursor = super.loadInBackground();

            } catch (Exception ex) {
                // On any failure the error is logged and null is returned, and onLoadFinished then
                // passes that null cursor to updateSeries.
                _Logger.error("Unable to load Tasks", ex);
            }

            return cursor;
        }
    }

    public static Loader<Cursor> createLoader(Context context, long itemId, PerfMetricType mtype) {
        _Logger.infoCat(">>>>>createLoader, mtype=" + mtype.name());

        return new PerfCursorLoader(context, itemId, mtype);
    }

    /**
     * One callback instance serves this helper's single loader, so it ignores the loader id and
     * bundle and builds the loader from the fragment, the item and this helper's metric.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> _LoaderCallback =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                    return createLoader(_Frag.getActivity(), _Frag.getItemId(), _MetricType);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> cursorLoader) {
                }

                @Override
                public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
                    // The controller is null after cleanup, so a load that completes then does not
                    // touch a chart.
                    if(_ChartController != null) {
                        _ChartController.updateSeries(cursor, _MetricType);
                        _ChartController.repaint();
                    }
                    // Once a load has completed, refreshPerfLoader is allowed to force a reload.
                    _IsFirstLoad = false;

                    if(_Callback != null)
                        _Callback.onLoadFinished(_MetricType);
                }
            };

    private PerfCursorLoader _PerfLoader;
    private ChartController _ChartController;
    private PerfMetricType _MetricType;
    private LoaderHelperCallback _Callback;
    private boolean _IsFirstLoad;
    private ZEntityViewFragment _Frag;
    /**
     * Base loader id; adding the metric ordinal gives each metric its own loader in the fragment,
     * e.g. ordinal 3 uses id 203.
     */
    private static final int _LOADER_ID_PERF = 200;

    public PerfLoaderHelper(ZEntityViewFragment frag, PerfMetricType mtype, LoaderHelperCallback callback) {
        _Frag = frag;
        _Callback = callback;
        _MetricType = mtype;
    }

    /**
     * The first call looks up the chart views and initialises the controller, with the listener
     * receiving marker and max-Y events. Later calls keep that controller and only ask the
     * existing loader to reload.
     */
    public void startPerfLoading(View vcontainer, ChartController.ChartControlListener listener) {
        if (_ChartController == null) {
            _ChartController = (ChartController) UiUtilities.getView(vcontainer, R.id.chartControl);
            LinearLayout vchart = (LinearLayout) UiUtilities.getView(vcontainer, R.id.chart);
            _ChartController.init(_Frag.getActivity(), _MetricType, vchart, _Frag.getHandler(), listener);
        }

        if (_PerfLoader == null) {
            LoaderManager lm = _Frag.getLoaderManager();
            // initLoader returns a loader already registered under this id or one built by
            // onCreateLoader; createLoader always builds a PerfCursorLoader, which the cast
            // expects.
            _PerfLoader = (PerfCursorLoader) lm.initLoader(_LOADER_ID_PERF + _MetricType.ordinal(), null, _LoaderCallback);
        } else {
            refreshPerfLoader(false);
        }
    }

    /**
     * Uses the same id as startPerfLoading. Nulling both fields makes the next startPerfLoading
     * rebuild the chart and the loader.
     */
    public void cleanup() {
        LoaderManager lm = _Frag.getLoaderManager();
        lm.destroyLoader(_LOADER_ID_PERF + _MetricType.ordinal());
        _ChartController = null;
        _PerfLoader = null;
    }

    /**
     * Needs the controller set by startPerfLoading and not yet cleared by cleanup; otherwise this
     * throws a NullPointerException.
     */
    public void updateChartMarker(float posX) {
        _ChartController.updateMarker(posX, false);
    }

    /**
     * onContentChanged makes the loader query again and deliver a fresh cursor to onLoadFinished;
     * the reset argument is not read.
     */
    public void refreshPerfLoader(boolean reset) {
        if ( !_IsFirstLoad ) {

            if(_PerfLoader != null)
                _PerfLoader.onContentChanged();

        } else {
            _Logger.warn("Skip refresh, not first loaded yet");
        }
    }
}
