/*
 * Shows categories as a list built from a Cursor and reports user actions through Callback.
 * backgroundRefresh asks CacheManager for the NotNullAll categories, and postRefresh puts that
 * cursor into a CategoryCursorAdapter, creating the adapter on the first load. A tap opens the
 * category unless the adapter has that row in control mode, and a long press asks to edit it
 * unless it is the default category. The menu either starts CategoryEditActivity or asks the
 * callback to add one with id -1. A delete message from the adapter loads the FilterItem and
 * deletes it through CacheManager on a parallel background task.
 */
package com.vmware.beacon.ui.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.FilterItem;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.beacon.ui.filter.swipeable.CategoryListFragment2;
import com.vmware.beacon.utility.GenAsyncTask;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.ListItemView;

public class CategoryListFragment extends ItemListFragment {
    //*
    //* Fields.
    //*

    private static Logger _Logger = Logger.getLogger(CategoryListFragment.class);
    /**
     * Never null: setCallback swaps in EmptyCallback, so every getCallback() call can be made
     * without a check.
     */
    private Callback _Callback = EmptyCallback.INSTANCE;
    /**
     * Cached copy of the "edit" argument, null until first read.
     */
    private Boolean _ImmutableEditMode;

    /**
     * Hooks the host implements; catId and categoryId are filter row ids, and -1 in onEditCategory
     * asks for a new category.
     */
    public interface Callback {
        void onLoadListFinished();
        void onCategoryOpen(long catId);
        void onEditCategory(long categoryId);
    }

    //*
    //* Arguments.
    //*

    public static CategoryListFragment newInstance(boolean edit) {
        // The object made is the CategoryListFragment2 subclass, returned under this class's type.
        CategoryListFragment instance = new CategoryListFragment2();

        Bundle args = new Bundle();
        args.putBoolean("edit", edit);

        instance.setArguments(args);
        return instance;
    }

    private void initializeArgCache() {
        // Falls back to false when the Bundle has no "edit" key.
        if (_ImmutableEditMode == null) {
            // Copy arguments to local fields.
            _ImmutableEditMode = getArguments().getBoolean("edit", false);
        }
    }

    // Get edit mode.
    public boolean isEditMode() {
        initializeArgCache();
        return _ImmutableEditMode;
    }

    //*
    //* Lifecycle.
    //*

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    /*
     * Callback to signify that the activity has finished calling its own onCreate() method.
     * At this point, we can safely do things like click listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Long click opens the editor.
        ListView vlist = (ListView) UiUtilities.getView(view, R.id.itemList);
        // Returning true marks the long press as consumed, so the list does not go on to its own
        // long-press handling, such as opening a context menu.
        vlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openEditor(view);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //*
    //* Options menu.
    //*

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menuEdit:
                // Edit opens a separate activity; Add goes through the callback with -1.
                Intent intent = new Intent(getActivity(), CategoryEditActivity.class);
                getActivity().startActivity(intent);
                break;

            case R.id.menuAdd:
                getCallback().onEditCategory(-1);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    //*
    //* Context menu.
    //*

    @Override
    protected void prepareContextMenu(ContextMenu menu, View view, long id) {
        if (view instanceof ListItemView) {
            // Restores the category stored under the row's id to put its name in the menu header.
            long catId = ((ListItemView) view).getItemId();
            VIMClientContract.ZFilter cat = VIMClientContract.ZFilter.restoreZFilterWithId(CategoryListFragment.this.getActivity(), catId);
            menu.setHeaderTitle(cat.getCategory());
        }
    }

    //*
    //* Activity result.
    //*

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //*
    //* Delete.
    //*

    private void startDelete(final FilterItem filter)
    {
        // Start new thread.
        GenAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                // A failed delete is only logged, and nothing else in this method updates the
                // list.
                try {
                    CacheManager.getInstance().deleteItem(getActivity(), filter);
                }
                catch (Exception ex) {
                    _Logger.error("Unable to delete category", ex);
                }
            }
        }
        );
    }

    //*
    //* Handlers.
    //*

    @Override
    protected boolean onHandlerMessage(Message msg) {
        // msg.obj must hold the category id as a Long; a bad object or a failed lookup is caught,
        // logged, and the method returns false, as it does for every other message code.
        try {
            // Delete request for the category id in msg.obj.
            if (msg.what == CategoryCursorAdapter._MSG_CATEGORY_DELETE) {
                _Logger.infoCat("----Received MSG, catId=" + msg.obj);
                Context ctx = getActivity();
                long filterId = (long)((Long) msg.obj).longValue();
                // The full FilterItem is loaded by id on the calling thread, and only the delete
                // itself runs in the background.
                FilterItem filter = FilterItem.restoreFilterItemWithId(ctx, filterId);
                startDelete(filter);
                return true;
            }
        }
        catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }

        return false;
    }

    @Override
    protected void onDataChanged() {
        // Rebuilds the options menu whenever the data changes.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    protected void postUIUpdate() {
        super.postUIUpdate();
    }

    //*
    //* Refresh.
    //*

    @Override
    protected void postRefresh(Object dataSet) {
        // A non-null cursor goes into the adapter through changeCursor, which also closes the
        // previous cursor; a null cursor removes the adapter from the list. The callback and then
        // the base class are told in both cases.
        Cursor cur = (Cursor) dataSet;
        if (cur != null) {
            _Logger.infoCat("Category count=" + cur.getCount());

            CursorAdapter a = (CursorAdapter) getCursorAdapter();
            if (a == null) {
                a = createAdapter();
                setAdapter(a);
            }

            getCursorAdapter().changeCursor(cur);
        }
        else {
            // Just clear the adapter and that it.
            getListView().setAdapter(null);
            setAdapter(null);
        }

        getCallback().onLoadListFinished();

        super.postRefresh(dataSet);
    }

    //*
    //* Data.
    //*

    protected CursorAdapter createAdapter() {
        // The adapter is built on the themed context with the simple row layout and the handler
        // from createCursorHandler.
        return new CategoryCursorAdapter(getThemeContext(), R.layout.category_list_simple_item, createCursorHandler(), true, null);
    }

    @Override
    protected DBHelper.RefreshType checkRefresh() {
        return DBHelper.RefreshType.SMART;
    }

    @Override
    protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
        _Logger.infoCat("Refreshing category, type=" + type);

        Activity ctx = getActivity();
        // The resulting cursor becomes the dataSet that postRefresh receives.
        return CacheManager.getInstance().queryCategoryFilters(ctx, VIMClientContract.CategoryType.NotNullAll, -1);
    }

    //*
    //* Layout.
    //*

    @Override
    protected int getLayoutId() {
        return R.layout.category_list;
    }

    @Override
    protected int getMenuId() {
        return R.menu.category_list_edit_menu;
    }

    @Override
    protected int getContextMenuId(ContextMenu.ContextMenuInfo menuInfo) {
        // 0 gives no context menu resource; prepareContextMenu sets only the header title.
        return 0;
    }

    //*
    //* Callback.
    //*

    // Set callback.
    public void setCallback(Callback callback) {
        // A null callback is swapped for EmptyCallback, which keeps _Callback non-null.
        _Callback = (callback != null ? callback : EmptyCallback.INSTANCE);
    }

    //*
    //* Actions.
    //*

    @Override
    public void handleItemClick(View view, int position) {
        CategoryCursorAdapter a = (CategoryCursorAdapter) getCursorAdapter();
        // Maps the tapped position to its row id; rows the adapter reports in control mode do not
        // open.
        long id = a.getId(position);
        if (!a.isControlMode(id)) {
            _Logger.infoCat("Category clicked, id=" + id);
            getCallback().onCategoryOpen(id);
        }
    }

    protected void openEditor(View view) {
        if (view instanceof ListItemView) {
            long catId = ((ListItemView) view).getItemId();
            // Long presses on the default category are ignored, so it cannot be edited from here.
            long dfltCatId = CacheManager.getInstance().getDefaultCategoryId();
            // The default category is not editable.
            if (catId != dfltCatId) {
                getCallback().onEditCategory(catId);
            }
        }
    }

    // Get item title.
    @Override
    public String getTitle() {
        // The title depends on the "edit" argument.
        return getString(isEditMode() ? R.string.editCategories : R.string.pickCategory);
    }

    //*
    //* Callback empty implementation.
    //*

    // Empty callback.
    private static final class EmptyCallback implements Callback {
        /**
         * Shared stateless instance used whenever no real callback is set.
         */
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onCategoryOpen(long catId) {
        }

        @Override
        public void onLoadListFinished() {
        }

        @Override
        public void onEditCategory(long categoryId) {
        }
    }

    //*
    //* Properties.
    //*

    // Getters.
    public Callback getCallback() {
        return _Callback;
    }
}
