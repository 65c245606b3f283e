/*
 * Shows two performance charts for one item, on pages for CPU and memory, disk read and write, or
 * network receive and transmit. The page is chosen from the options menu and saved in a
 * preference. The background refresh fetches the current page's metrics through CacheManager.
 * updatePropertiesUI starts one PerfLoaderHelper per chart, and the two charts mirror each other's
 * marker. An auto-refresh broadcast triggers a hard refresh while the fragment is started. reset
 * destroys every helper, so a page change rebuilds loaders for the new metrics.
 */
package com.vmware.beacon.ui.perf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.model.perf.PerfMetricType;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.beacon.ui.entity.ZEntityViewRelatedFragment2;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.Util;
import com.vmware.mobile.ui.UiUtilities;

import java.util.List;

/**
 * Displays an item performance
 */
public class PerfViewFragment extends ZEntityViewRelatedFragment2 {

    private static Logger _Logger = Logger.getLogger(PerfViewFragment.class);

    /**
     * Declaration order must match menuIds and iconIds in updateMenu; Last is only a count marker
     * and has no page of its own.
     */
    private enum PerfPage {
        CPUMem,
        Disk,
        Net,

        Last,
    }

    /**
     * True at start and after a page change, so the next background refresh fetches perf data even
     * when it is not a HARD refresh.
     */
    private boolean _ForceRefresh = true;
    private PerfPage _PageType = PerfPage.CPUMem;

    /**
     * Indexed by PerfMetricType ordinal; slots are filled lazily by getPerfLoaderHelper and
     * emptied by reset.
     */
    private PerfLoaderHelper[] _PerfLoaderHelpers = new PerfLoaderHelper[PerfMetricType.Last.ordinal()];

    /**
     * Runs a HARD refresh, which makes backgroundRefresh reload the current page's metrics.
     */
    private BroadcastReceiver _AutoRefreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            _Logger.infoCat(">>>>>Received Auto Refresh");

            startRefresh(DBHelper.RefreshType.HARD);
        }
    };

    /**
     * Creates and initializes PerfViewFragment instance.
     * @param itemId      Item identifier
     * @return New instance of PerfViewFragment.
     */
    static public PerfViewFragment newInstance(long itemId) {
        PerfViewFragment instance = new PerfViewFragment();

        Bundle args = new Bundle();
        // The item id is stored under "_id" in the fragment arguments.
        args.putLong("_id", itemId);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ChartController.reset();

        // The saved page is read here, before any view or refresh, so getMetrics and
        // updatePropertiesUI see the page the user last chose.
        initPerfPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Do Refresh
        DBHelper.RefreshType rtype = checkRefresh();
        // checkRefresh picks the refresh type for the first load once the activity exists.
        startRefresh(rtype);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onDestroy() {
        // Helpers are cleaned up before super.onDestroy, so their loaders are destroyed through
        // the fragment's LoaderManager first.
        reset();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The receiver is active only between onStart and onStop; only senders holding the app
     * broadcast permission can trigger it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Register broadcast receiver
        getActivity().registerReceiver(_AutoRefreshReceiver, new IntentFilter("com.vmware.beacon.AUOT_REFRESH"),
                "com.vmware.beacon.permission.APP_BROADCAST", null);
    }

    @Override
    public void onStop() {
        try {
            // Any exception is swallowed, for example Android's IllegalArgumentException when the
            // receiver is not registered.
            getActivity().unregisterReceiver(_AutoRefreshReceiver);
        } catch(Exception ex) {
        }

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rtn = true;

        // Each page item switches the page; every other item goes to the superclass, whose result
        // is returned.
        switch (item.getItemId()) {

            case R.id.menuCPUMemPerf: {
                startChangePage(PerfPage.CPUMem);
                break;
            }

            case R.id.menuDiskPerf: {
                startChangePage(PerfPage.Disk);
                break;
            }

            case R.id.menuNetPerf: {
                startChangePage(PerfPage.Net);
                break;
            }

            default: {
                rtn = super.onOptionsItemSelected(item);
            }
        }

        return rtn;
    }

    private void initPerfPage() {
        Activity ctx = getActivity();
        String pageTypeName = null;

        try {
            // A failing preference read leaves the name null, and EnumHelper is then called with
            // CPUMem as the fallback.
            pageTypeName = ViewHelper.getPreference(ctx, getPerfPageKey(), PerfPage.CPUMem.name());
        } catch (Exception ex) {
            // ignore
        }

        _PageType = EnumHelper.valueOf(PerfPage.class, pageTypeName, PerfPage.CPUMem);
    }

    private String getPerfPageKey() {
        // Uses the runtime class name, so a subclass stores its page under its own key.
        return getClass().getName() + ".viewType";
    }

    private void startChangePage(PerfPage pageType) {
        // Existing loaders are destroyed first because each page charts different metrics; the new
        // page's helpers are created when the UI is rebuilt.
        reset();

        _PageType = pageType;
        _ForceRefresh = true;
        updateMenu();

        ViewHelper.updatePreference(getActivity(), getPerfPageKey(), _PageType.name());

        // Update UI only
        refreshView();
    }

    private void updateMenu() {

        int[] menuIds = new int[] {
                R.id.menuCPUMemPerf,
                R.id.menuDiskPerf,
                R.id.menuNetPerf
        };

        int[] iconIds = {
                R.drawable.ic_menu_cpu,
                R.drawable.ic_menu_disk,
                R.drawable.ic_menu_net
        };

        Menu menu = getMenu();

        // The loop index is both the enum ordinal and the array index, so the current page's item
        // is disabled and the others are enabled.
        for(int ipage = PerfPage.CPUMem.ordinal(); ipage < PerfPage.Last.ordinal(); ipage++) {
            MenuItem mitem = menu.findItem(menuIds[ipage]);

            if(_PageType.ordinal() == ipage) {
                mitem.setEnabled(false);

            } else {
                mitem.setEnabled(true);
            }
        }

        MenuItem mperf = menu.findItem(R.id.menuPerfPage);
        // The page menu shows the icon of the current page.
        mperf.setIcon(iconIds[_PageType.ordinal()]);
    }

    /**
     * Reloads the entity itself, then asks CacheManager to clean the current page's perf data,
     * then resets the chart controller.
     */
    public void hardRefresh() throws Exception {

        long itemId = getItemId();

        // Get Item
        RefreshManager.getInstance(getActivity()).refreshZEntity(-1, itemId, LoadType.VM);

        // Clean Last
        CacheManager.getInstance().loadItemPerf(getActivity(), -1, itemId, getMetrics(), LoadType.PerfClean);

        ChartController.reset();
    }

    @Override
    protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
        Object rtn = super.backgroundRefresh(type);

        // Refresh
        if( type == DBHelper.RefreshType.HARD || _ForceRefresh) {

            // Fetches data only for the two metrics of the current page, as listed by getMetrics.
            CacheManager.getInstance().loadItemPerf(getActivity(), -1, getItemId(), getMetrics(), LoadType.Perf);
            _ForceRefresh = false;
        }

        return rtn;
    }

    @Override
    protected Item getFullItem(long itemId) throws Exception {
        // Loads the item with LoadType.ResourcesNoCache and casts it to ZEntityItem.
        return (ZEntityItem)CacheManager.getInstance().getFullItem(getActivity(), itemId, LoadType.ResourcesNoCache, false);
    }

    @Override
    protected void updatePropertiesUI(Context ctx, LayoutInflater inflater, ViewGroup dontuse, List<ZEntityViewFragment.PropertyItem> props,
            int layoutId, int secLayoutId) {

        // The property parameters are not used; the header is hidden and only the current page's
        // two charts are set up.
        ViewHelper.gone(getContentView(), R.id.headerContainer, true);

        // Page
        if (_PageType == PerfPage.CPUMem) {
            // CPU goes in chart1Container and memory in chart2Container.
            setupCPUUI();
            setupMemoryUI();

        } else if (_PageType == PerfPage.Disk) {
            setupDiskUI(PerfMetricType.DiskKiloBytesPerSecondRead);
            setupDiskUI(PerfMetricType.DiskKiloBytesPerSecondWrite);

        } else if (_PageType == PerfPage.Net) {
            setupNetUI(PerfMetricType.NetNumberpacketsRx);
            setupNetUI(PerfMetricType.NetNumberpacketsTx);
        }
    }

    /**
     * Must list the same metrics that updatePropertiesUI charts for each page; any other page,
     * including CPUMem, gets CPU and memory.
     */
    private List<PerfMetricType> getMetrics() {
        List<PerfMetricType> rtns;
        PerfMetricType[] types;

        if ( _PageType == PerfPage.Disk ) {
            types = new PerfMetricType[] { PerfMetricType.DiskKiloBytesPerSecondRead, PerfMetricType.DiskKiloBytesPerSecondWrite };

        } else if ( _PageType == PerfPage.Net ) {
            types = new PerfMetricType[] { PerfMetricType.NetNumberpacketsRx, PerfMetricType.NetNumberpacketsTx };

        } else {
            types = new PerfMetricType[] { PerfMetricType.CPUPercentUsage, PerfMetricType.MemPercentUsage };
        }

        // Converts the two-element array to the list passed to CacheManager.
        rtns = Util.arrayToList(types);
        return rtns;
    }

    @Override
    public String getTitle() {
        ZEntityItem item = getEntityItem();
        return ( item == null ? getString(R.string.performanceTitle) : item.getDisplayName() );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.perf;
    }

    @Override
    protected int getMenuId() {
        return R.menu.perf_menu;
    }

    /**
     * Helpers are created with no callback, so charts are updated only through PerfLoaderHelper's
     * own onLoadFinished.
     */
    private PerfLoaderHelper getPerfLoaderHelper(PerfMetricType type) {
        int index = type.ordinal();
        if (_PerfLoaderHelpers[index] == null) {
            _PerfLoaderHelpers[index] = new PerfLoaderHelper(this, type, null);
        }

        return _PerfLoaderHelpers[index];
    }

    private void reset() {
        // Calls cleanup on each existing helper and empties its slot, so getPerfLoaderHelper
        // creates new ones afterwards.
        for(int index = 0; index < _PerfLoaderHelpers.length; index++) {
            if(_PerfLoaderHelpers[index] != null) {
                _PerfLoaderHelpers[index].cleanup();
                _PerfLoaderHelpers[index] = null;
            }
        }

        ChartController.reset();
    }

    private void setupCPUUI() {
        View vcontainer = UiUtilities.getView(getContentView(), R.id.chart1Container);

        ZEntityItem item = getEntityItem();
        // The CPU count selects the plural form and also fills the format, e.g. 2 gives the plural
        // text for two CPUs.
        int current = item.getCPUCount();

        ViewHelper.setTextToView(vcontainer,  R.id.paramLabel, getString(R.string.perfCPULabel));
        ViewHelper.setTextToView(vcontainer, R.id.sizeLabel, getResources().getQuantityString(R.plurals.cpuFmt, current, current));

        // Load Perf
        View vchart = UiUtilities.getView(vcontainer, R.id.chartContainer);
        // Moving the marker on the CPU chart moves it on the memory chart; max-Y changes are
        // ignored on this page.
        getPerfLoaderHelper(PerfMetricType.CPUPercentUsage).startPerfLoading(vchart, new ChartController.ChartControlListener() {
            @Override
            public void onMarkerChanged(float posX, long time) {
                getPerfLoaderHelper(PerfMetricType.MemPercentUsage).updateChartMarker(posX);
            }

            @Override
            public void onMaxYChanged(long maxValue) {
                // Handle by others
            }
        });
    }

    private void setupMemoryUI() {
        View vcontainer = UiUtilities.getView(getContentView(), R.id.chart2Container);

        ZEntityItem item = getEntityItem();

        // Size
        long current = item.getDetail().getMemorySize();

        ViewHelper.setTextToView(vcontainer, R.id.paramLabel, getString(R.string.perfMemoryLabel));
        // getQuantityString takes an int count, so the long memory size is cast for both the
        // plural choice and the formatted value.
        ViewHelper.setTextToView(vcontainer, R.id.sizeLabel, getResources().getQuantityString(R.plurals.memoryFmt, (int)current, (int)current));

        // Load Perf
        View vchart = UiUtilities.getView(vcontainer, R.id.chartContainer);
        // Mirrors marker moves to the CPU chart, the counterpart of the listener in setupCPUUI.
        getPerfLoaderHelper(PerfMetricType.MemPercentUsage).startPerfLoading(vchart, new ChartController.ChartControlListener() {
            @Override
            public void onMarkerChanged(float posX, long time) {
                getPerfLoaderHelper(PerfMetricType.CPUPercentUsage).updateChartMarker(posX);
            }

            @Override
            public void onMaxYChanged(long maxValue) {
                // Handle by others
            }
        });
    }

    private void setupDiskUI(PerfMetricType metricType) {
        // Read goes in the first chart container and write in the second; the size label is
        // cleared because disk charts show no size.
        final boolean read = (metricType == PerfMetricType.DiskKiloBytesPerSecondRead);

        View vparent = getContentView();
        View vcontainer = UiUtilities.getView(vparent, (read ? R.id.chart1Container : R.id.chart2Container));
        ViewHelper.setTextToView(vcontainer, R.id.paramLabel, getString(read ? R.string.perfDiskReadLabel : R.string.perfDiskWriteLabel));
        ViewHelper.setTextToView(vcontainer, R.id.sizeLabel, null);

        // Load Perf
        View vchart = UiUtilities.getView(vcontainer, R.id.chartContainer);
        getPerfLoaderHelper(metricType).startPerfLoading(vchart, new ChartController.ChartControlListener() {
            @Override
            public void onMarkerChanged(float posX, long time) {
                // Moving the marker on one disk chart moves it on the other.
                getPerfLoaderHelper(read ? PerfMetricType.DiskKiloBytesPerSecondWrite : PerfMetricType.DiskKiloBytesPerSecondRead).updateChartMarker(posX);
            }

            @Override
            public void onMaxYChanged(long maxValue) {
                // When this chart's maximum Y changes, the other disk chart's loader is asked to
                // reload; PerfLoaderHelper skips the reload while its _IsFirstLoad flag is set.
                getPerfLoaderHelper(read ? PerfMetricType.DiskKiloBytesPerSecondWrite : PerfMetricType.DiskKiloBytesPerSecondRead).refreshPerfLoader(false);
            }
        });
    }

    private void setupNetUI(PerfMetricType metricType) {
        // Receive goes in chart1Container and transmit in chart2Container, as on the disk page.
        final boolean read = (metricType == PerfMetricType.NetNumberpacketsRx);

        View vparent = getContentView();
        View vcontainer = UiUtilities.getView(vparent, (read ? R.id.chart1Container : R.id.chart2Container));
        ViewHelper.setTextToView(vcontainer, R.id.paramLabel, getString(read ? R.string.perfNetRxLabel : R.string.perfNetTxLabel));
        ViewHelper.setTextToView(vcontainer, R.id.sizeLabel, null);

        // Load Perf
        View vchart = UiUtilities.getView(vcontainer, R.id.chartContainer);
        getPerfLoaderHelper(metricType).startPerfLoading(vchart, new ChartController.ChartControlListener() {
            @Override
            public void onMarkerChanged(float posX, long time) {
                // Moving the marker on one network chart moves it on the other.
                getPerfLoaderHelper(read ? PerfMetricType.NetNumberpacketsTx : PerfMetricType.NetNumberpacketsRx).updateChartMarker(posX);
            }

            @Override
            public void onMaxYChanged(long maxValue) {
                // A max-Y change on one network chart makes the other chart reload through
                // refreshPerfLoader.
                getPerfLoaderHelper(read ? PerfMetricType.NetNumberpacketsTx : PerfMetricType.NetNumberpacketsRx).refreshPerfLoader(false);
            }
        });
    }
}
