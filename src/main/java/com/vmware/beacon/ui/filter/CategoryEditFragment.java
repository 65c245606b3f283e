/*
 * Lets the user create a new category or rename an existing one. newInstance stores the row id,
 * where -1 means a new item. onActivityCreated starts a SMART refresh: backgroundRefresh loads the
 * FilterItem from CacheManager or makes a blank one, and postRefresh puts its category into the
 * name field and calls onOk. The save button and the Done menu item both call startSave(true),
 * which copies the field into _FilterItem, validates it and passes it to the base class's save,
 * where backgroundSave stores it through CacheManager. canSave and validateFields check the typed
 * name against existing categories and enable the save button only when it is free or already
 * belongs to this item.
 */
package com.vmware.beacon.ui.filter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.FilterItem;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ValidationHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.EditFragment;
import com.vmware.mobile.ui.ItemListAdapter;
import com.vmware.mobile.ui.UiUtilities;

import java.util.ArrayList;
import java.util.List;

public class CategoryEditFragment extends EditFragment implements AdapterView.OnItemClickListener {
    //*
    //* Fields.
    //*

    private static Logger _Logger = Logger.getLogger(CategoryEditFragment.class);
    /**
     * Cached copy of the "_id" argument, null until initializeArgCache first reads it; -1 selects
     * add mode in isEditMode and a blank item in backgroundRefresh.
     */
    private Long _ImmutableFilterId;
    /**
     * Item being edited, null until backgroundRefresh has run; canSave and postUIUpdate both guard
     * against that null.
     */
    private FilterItem _FilterItem;

    //*
    //* Arguments.
    //*

    public static CategoryEditFragment newInstance(long itemId) {
        CategoryEditFragment instance = new CategoryEditFragment();

        Bundle args = new Bundle();
        // The id goes into the arguments Bundle rather than a field, so the platform restores it
        // when it recreates the fragment.
        args.putLong("_id", itemId);

        instance.setArguments(args);
        return instance;
    }

    private void initializeArgCache() {
        // Reads the Bundle once; getArguments() must be non-null, which holds for instances made
        // by newInstance.
        if (_ImmutableFilterId == null) {
            // Copy arguments to local fields.
            _ImmutableFilterId = getArguments().getLong("_id");
        }
    }

    // Get item id.
    public long getItemId() {
        initializeArgCache();
        return _ImmutableFilterId;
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

        // Starts the load; backgroundRefresh fills _FilterItem and postRefresh then updates the
        // view.
        startRefresh(checkRefresh());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        ViewHelper.setOnClickListener(view, R.id.buttonSave, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true makes the base class leave the screen once the save has gone through; the
                // Done menu item passes the same value.
                startSave(true);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //*
    //* Options menu.
    //*

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Called only when the menu item is clicked.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menuDone:
                startSave(true);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    //*
    //* Data.
    //*

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleItemClick(view, position);
    }

    // Valid when the name is set and does not belong to another category.
    @Override
    protected boolean canSave() {
        View vcontainer = getContentView();
        // Before the view exists or before the load has finished, the form counts as not savable.
        if (vcontainer == null || _FilterItem == null) {
            return false;
        }

        boolean valid = false;

        final AutoCompleteTextView vcat = (AutoCompleteTextView) UiUtilities.getView(vcontainer, R.id.categoryName);
        String cat = vcat.getText().toString();
        if (!StringUtil.isNull(cat)) {
            // Finds an existing category with the typed name, or -1 if none. Example: editing row
            // 7 named "Work" returns 7, equal to the item's row id, so the name is valid; in a new
            // item, "Work" returns 7, which differs from the item's row id, so the tips view is
            // shown and save stays off.
            long catId = CacheManager.getInstance().findCategoryId(getActivity(), cat);
            if (catId == -1 || catId == _FilterItem.getRowId()) {
                ViewHelper.gone(vcontainer, R.id.tips, true);
                valid = true;
            }
            else {
                ViewHelper.gone(vcontainer, R.id.tips, false);
                // Closes the autocomplete suggestion list while the name clashes.
                vcat.dismissDropDown();
            }
        }

        return valid;
    }

    // Refresh the menu and enable the save button according to the valid status.
    @Override
    protected void validateFields() {
        // Rebuilds the options menu so its items follow the current validity; the save button
        // state comes from a fresh canSave() call.
        getActivity().invalidateOptionsMenu();

        ViewHelper.enable(getContentView(), R.id.buttonSave, canSave());
    }

    // Use the dark-theme inflater.
    @Override
    protected LayoutInflater getCustomInflater(LayoutInflater inflater) {
        return getDarkThemeInflater(inflater);
    }

    //*
    //* Handlers.
    //*

    private void handleItemClick(View view, int position) {
        // Marks the tapped icon as selected in the grid adapter, redraws the grid and flags the
        // form as needing a save.
        _Logger.infoCat("Icon clicked, pos=" + position);

        getItemListAdapter().setSelectedItemPosition(position);
        getItemListAdapter().notifyDataSetChanged();

        setNeedSaving(true);
        getActivity().invalidateOptionsMenu();
    }

    //*
    //* Refresh.
    //*

    @Override
    protected int getLayoutId() {
        return R.layout.category_edit;
    }

    @Override
    protected int getMenuId() {
        return R.menu.category_edit_menu;
    }

    @Override
    protected DBHelper.RefreshType checkRefresh() {
        return DBHelper.RefreshType.SMART;
    }

    @Override
    protected void postRefresh(Object dataSet) {
        // Fills the name field from the loaded item, then onOk tells the base class the load is
        // done.
        postUIUpdate();

        // Done here.
        onOk();
    }

    @Override
    protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
        Context ctx = getActivity();

        // -1 starts a blank FilterItem; any other id loads the stored item from the cache.
        long filterId = getItemId();
        if (filterId != -1) {
            _FilterItem = CacheManager.getInstance().getFilterItem(ctx, filterId);
        }
        else {
            _FilterItem = new FilterItem();
        }

        // The result stays in _FilterItem, so null is returned and postRefresh ignores its
        // dataSet.
        return null;
    }

    //*
    //* Data.
    //*

    private List<AnyItem> reload() {
        // Builds one icon item per name in the entityIconList array; each name also serves as the
        // drawable name passed to ViewHelper.getDrawable.
        List<AnyItem> list = new ArrayList<AnyItem>();

        String[] names = getResources().getStringArray(R.array.entityIconList);
        final Context ctx = getActivity();

        for (String name : names) {
            FilterIconListAdapter.FilterIconItem item = new FilterIconListAdapter.FilterIconItem();
            item.setName(name);
            item.setDrawable(ViewHelper.getDrawable(ctx, name));

            list.add(item);
        }

        return list;
    }

    private void updateItemFromUI(boolean needValidate) throws Exception {
        // Stamps the item with the current time in milliseconds each time it is copied from the
        // form.
        _FilterItem.setTimeSync(System.currentTimeMillis());

        // Name, category.
        String cat = ViewHelper.getTextFromView(getContentView(), R.id.categoryName, null);
        // The single text field supplies both the name and the category; a missing value comes
        // back as null, the default passed in.
        _FilterItem.setName(cat);
        _FilterItem.setCategory(cat);

        // Category filter attributes.
        _FilterItem.setFilterType(4);
        // Fixed attribute values that every category saved here receives, whatever was stored
        // before.
        _FilterItem.setFlags(1);
        _FilterItem.setCategoryType(VIMClientContract.CategoryType.None.ordinal());
        _FilterItem.setSortOrder(3);

        // Validate.
        if (needValidate) {
            // Only the name is checked: an empty name throws a ValidationException carrying the
            // noCategoryName text, which startSave catches.
            validateName(_FilterItem.getName());
        }
    }

    private void validateName(String name) throws Exception {
        if (StringUtil.isNull(name)) {
            throw new ValidationHelper.ValidationException(getString(R.string.noCategoryName));
        }
    }

    private void validateIcon(String icon) throws Exception {
        if (StringUtil.isNull(icon)) {
            throw new ValidationHelper.ValidationException(getString(R.string.noCategoryIcon));
        }
    }

    @Override
    protected void startSave(boolean exitAfterSave) {
        try {
            // The keyboard is hidden and the typed name is recorded for autocomplete before the
            // item is built; any exception from these steps, such as a failed validation, skips
            // the save and goes to setLastErrorMessage and onFailed.
            ViewHelper.hideSoftKeyboard(getActivity(), getContentView(), R.id.categoryName);

            updateAutoComplete(R.id.categoryName);
            updateItemFromUI(true);
            startSave(_FilterItem, exitAfterSave);
        }
        catch (Exception ex) {
            setLastErrorMessage(ex.getMessage());
            onFailed(ex);
        }
    }

    //*
    //* Post.
    //*

    private void postUIUpdate() {
        View itemView = getContentView();

        // Shows the item's category, or null while no item is loaded, and then attaches the
        // autocomplete list to the field.
        ViewHelper.setTextToView(itemView, R.id.categoryName, _FilterItem != null ? _FilterItem.getCategory() : null);

        setupAutoComplete(R.id.categoryName);
    }

    //*
    //* Save.
    //*

    @Override
    protected Object backgroundSave(Object dataObj) throws Exception {
        // Stores the item through CacheManager and returns the same object as the save result.
        CacheManager.getInstance().saveItem(getActivity(), (AnyItem) dataObj);
        return dataObj;
    }

    //*
    //* Helpers.
    //*

    @Override
    public String getTitle() {
        // The title follows the id: -1 gives "add", any other id gives "edit".
        return getString(isEditMode() ? R.string.editCategory : R.string.addCategory);
    }

    private boolean isEditMode() {
        return (getItemId() != -1);
    }

    //*
    //* Properties.
    //*

    public GridView getGridView() {
        return (GridView) UiUtilities.getView(getContentView(), R.id.itemList);
    }

    public ItemListAdapter getItemListAdapter() {
        GridView vgrid = getGridView();
        // Returns whatever adapter setAdapter put on the grid, cast to ItemListAdapter.
        return (ItemListAdapter) vgrid.getAdapter();
    }

    public void setAdapter(ItemListAdapter adapter) {
        GridView vgrid = getGridView();
        vgrid.setAdapter(adapter);
    }
}
