/*
 * Shows one entity item for editing and writes the user's changes back through CacheManager. The
 * item id comes in through the fragment arguments. backgroundRefresh loads the category list into
 * the dropdown adapter and fetches the full item, and postRefresh then copies the nickname and
 * category into the views. Picking a category in the dropdown popup only changes the shown
 * category and marks the form as needing a save. startSave reads the nickname and category title
 * back from the views, maps the title to a category id, and passes the item to the base class
 * save, which hands it to backgroundSave.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.filter.CategoryCursorAdapter;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.EditFragment;

public class ZEntityEditFragment extends EditFragment {
	private static Logger _Logger = Logger.getLogger(ZEntityEditFragment.class);
	private ZEntityItem _Item;
	/**
	 * Cached copy of the "_id" argument; it stays null until getItemId first reads it.
	 */
	private Long _ImmutableItemId;
	private CategoryCursorAdapter _CategorySelectorAdapter;
	private CategoryDropdownPopup _CategoryDropdownPopup;
	private View _SpinnerCategory;

	public ZEntityEditFragment() {//need a default constructor for fragment manager
		super();
	}
	public static ZEntityEditFragment newInstance(long itemId) {
		ZEntityEditFragment fm = new ZEntityEditFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("_id", itemId);
		fm.setArguments(arguments);
		return fm;
	}
	private void initializeArgCache() {
		// Needs the arguments Bundle to have been set, as newInstance does; after the first read,
		// the cached value is returned.
		if (_ImmutableItemId==null){
			_ImmutableItemId = getArguments().getLong("_id");
		}
	}
	public long getItemId(){
		initializeArgCache();
		return _ImmutableItemId;
	}
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The popup and its adapter must exist before the refresh starts, because
		// backgroundRefresh calls loadCategoryList, which swaps the cursor on
		// _CategorySelectorAdapter.
		setupCategoryListPopup();
		startRefresh(checkRefresh());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onDestroy() {
		if (_CategorySelectorAdapter!=null){
			// Replaces the adapter's category cursor with none when the fragment is destroyed.
			_CategorySelectorAdapter.changeCursor(null);
		}
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    switch (item.getItemId()) {
	    case R.id.menuDone:
	    	startSave(true);
	    	break;
	    default:
	    	handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}

	@Override
	protected void startSave(boolean exitAfterSave) {
		Context ctx=getActivity();
		ViewHelper.hideSoftKeyboard(ctx, getContentView(), R.id.nickname);
		updateAutoComplete(R.id.nickname);
		View itemView = getContentView();
		_Item.setNickName(ViewHelper.getTextFromView(itemView, R.id.nickname, null));
		// -1 means no category; it stays -1 when the category view shows the noCategory string,
		// compared case-insensitively.
		long catId=-1;
		String cat = ViewHelper.getTextFromView(itemView, R.id.category, null);
		if (!cat.equalsIgnoreCase(getString(R.string.noCategory))){
			// Any other shown title is turned back into an id by looking up the category by name.
			catId=CacheManager.getInstance().findCategoryId(ctx, cat);
		}
		_Item.setCategoryId(catId);
		startSave(_Item, exitAfterSave);
	}
	@Override
	protected Object backgroundSave(Object dataObj) throws Exception {
		CacheManager.getInstance().saveItem(getActivity(), (AnyItem)dataObj);
		return dataObj;
	}
	@Override
	protected void postRefresh(Object dataSet) {
		// _Item must be assigned before postUIUpdate and getTitle read it.
		_Item = (ZEntityItem)dataSet;
		postUIUpdate();
		onOk();
		// Lets the callback redraw the action bar now that getTitle can return the item's name.
		getCallback().onLoadItemFinished();//refresh action bar
	}
	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
		loadCategoryList();
		Context ctx=getActivity();
		ZEntityItem it = (ZEntityItem)CacheManager.getInstance().getFullItem(ctx, getItemId());
		return it;
	}
	private void postUIUpdate(){
		Context ctx = getActivity();
		View itemView = getContentView();
		ViewHelper.setTextToView(itemView, R.id.nickname, _Item.getNickName());
		// The loaded item carries a category id, while a dropdown pick carries a name; both
		// overloads end in the ZFilter overload.
		postUIUpateCategory(_Item.getCategoryId());
		postUIUpdateProperties(itemView);
		setupAutoComplete();
		// Filling the views from the loaded item does not count as a user change.
		setNeedSaving(false);
	}
	private void postUIUpateCategory(String cat){//category name
		VIMClientContract.ZFilter catFilter=null;
		if (!StringUtil.isNull(cat)){
			catFilter= CacheManager.getInstance().findCategoryFilter(getActivity(), cat);
		}
		postUIUpateCategory(catFilter);
	}
	private void postUIUpateCategory(long catId){//category id
		VIMClientContract.ZFilter catFilter= VIMClientContract.ZFilter.restoreZFilterWithId(getActivity(), catId);
		postUIUpateCategory(catFilter);
	}
	private void postUIUpateCategory(VIMClientContract.ZFilter catFilter){//shows title and icon of the category
		View vcontainer=getContentView();		
		ViewHelper.setTextToView(vcontainer, R.id.category, getDisplayCategory(catFilter));
		IconHelper.setCategoryIcon(getActivity(), vcontainer, catFilter, true);
	}
	private void postUIUpdateProperties(View itemView){
	}

	protected void setupAutoComplete(){
		super.setupAutoComplete(R.id.nickname);
	}
	@Override
	public String getTitle(){
		// Before the first refresh completes, _Item is null, so the title falls back to the
		// vmTitle string.
		return _Item!=null? _Item.getName():getString(R.string.vmTitle);
	}
	@Override
	protected int getLayoutId(){
		return R.layout.entity_edit;
	}
	@Override
	protected int getMenuId(){
		return R.menu.entity_edit_menu;
	}
	private String getDisplayCategory(VIMClientContract.ZFilter filter){
		return IconHelper.getCategoryTitle(getActivity(), filter);
	}
	private void setupCategoryListPopup() {
		Context ctx = getThemeContext();
		_SpinnerCategory = getContentView().findViewById(R.id.category);
		// The adapter starts with no cursor; loadCategoryList supplies one during refresh.
		_CategorySelectorAdapter = new CategoryCursorAdapter(ctx, R.layout.category_list_simple_item, null, false, null);
		_CategoryDropdownPopup = new CategoryDropdownPopup(ctx);
		_CategoryDropdownPopup.setAdapter(_CategorySelectorAdapter);
		_SpinnerCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until a category cursor with rows is loaded, tapping the category view does
				// nothing.
				if (_CategorySelectorAdapter.getCount() > 0) {
					_CategoryDropdownPopup.show();
				}
			}
		});
	}
	private void onCategorySpinnerItemClicked(int position) {
		if (_CategorySelectorAdapter != null) {
			String category = _CategorySelectorAdapter.getCategory(position);
			_Logger.infoCat("Category selected=" + category);
			// show new category name in UI
			postUIUpateCategory(category);
			// Only the shown title changes here; startSave turns it into a category id.
			setNeedSaving(true);
		}
	}
	private class CategoryDropdownPopup extends ListPopupWindow {
		public CategoryDropdownPopup(Context context) {
			super(context);

			// _SpinnerCategory must already be set, which setupCategoryListPopup does before
			// constructing the popup.
			setAnchorView(_SpinnerCategory);
			setModal(true);
			setPromptPosition(POSITION_PROMPT_ABOVE);
			setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onCategorySpinnerItemClicked(position);
					dismiss();
				}
			});
		}

		@Override
		public void show() {
			// Width comes from a dimension resource each time the popup is shown, and the popup
			// does not need the soft keyboard.
			setWidth(getActivity().getResources().getDimensionPixelSize(R.dimen.category_list_popup_width));
			setInputMethodMode(INPUT_METHOD_NOT_NEEDED);

			super.show();
			// The list view is only available after super.show(), so single-choice mode has to be
			// set after it.
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}
	private void loadCategoryList() throws Exception{
		Cursor cur = CacheManager.getInstance().queryCategoryFilters(getActivity(), VIMClientContract.CategoryType.NotNullAll, -1);
		_CategorySelectorAdapter.changeCursor(cur);
	}
}
