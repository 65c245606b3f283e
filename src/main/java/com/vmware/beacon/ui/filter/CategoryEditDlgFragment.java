/*
 * Adds or renames a category in a dialog, using the id passed in its arguments; -1 means a new
 * category. When the activity is created, the dialog window is sized and placed, then a refresh
 * loads the item on a worker thread; postRefresh fills the name field and title and then calls
 * onOk. The Save button runs startSave: it hides the keyboard, records the auto-complete entry,
 * copies the name into the item, validates it and hands the item to the base class, which calls
 * backgroundSave and then postSave, which dismisses the dialog. While typing, canSave blocks a
 * name that already belongs to a different category and shows the tips view instead.
 */
package com.vmware.beacon.ui.filter;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.FilterItem;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ValidationHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.EditDlgFragment;
import com.vmware.mobile.ui.UiUtilities;

/**
 * Show in dialog for easier category name change
 */
public class CategoryEditDlgFragment extends EditDlgFragment {
	private static Logger _Logger = Logger.getLogger(CategoryEditDlgFragment.class);

    /**
     * The tag lets showDialog find an earlier instance and replace it instead of stacking a second
     * dialog.
     */
    private static final String _FRAGMENT_TAG = "CategoryEditFragment";
    private static int DIALOG_TOP_MARGIN = 8;

    private FilterItem _FilterItem;
	/**
	 * Cached from the arguments on first use, so each later read skips the Bundle.
	 */
	private Long _ImmutableFilterId;
	/**
	 * -1 for both coordinates means no explicit position, so the window keeps its default
	 * placement.
	 */
	private int _XPos = -1;
	private int _YPos = -1;
	private int _MinTop;

    //----------------------------------------------------------------------------------------------------------------------- 
	// new instance / showDialog() static
    //----------------------------------------------------------------------------------------------------------------------- 
	public static CategoryEditDlgFragment newInstance(long itemId) {
		// Only the id goes into the arguments, so it survives a fragment re-creation; the position
		// set by setDialogParams is a plain field and does not.
		CategoryEditDlgFragment instance = new CategoryEditDlgFragment();
		
        Bundle args = new Bundle();
        args.putLong(BaseColumns._ID, itemId);
        instance.setArguments(args);
        
        return instance;
	}

    //----------------------------------------------------------------------------------------------------------------------- 
	// arguments
    //----------------------------------------------------------------------------------------------------------------------- 
	private void initializeArgCache() {
        if (_ImmutableFilterId == null)
        	_ImmutableFilterId = getArguments().getLong(BaseColumns._ID);
	}
	
	public long getItemId() {
        initializeArgCache();
        return _ImmutableFilterId;
	}

    //----------------------------------------------------------------------------------------------------------------------- 
	// Fragment lifecycle
    //----------------------------------------------------------------------------------------------------------------------- 

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }
	    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState); 
    	
    	// The window is set up before loading starts, so the dialog already has its final size
    	// when the fields fill in.
    	applyDialogParams();
        startRefresh(checkRefresh());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = super.onCreateView(inflater, container, savedInstanceState);
    	
		// The button saves with exitAfterSave true, so a successful save closes the dialog.
		ViewHelper.setOnClickListener(view, R.id.buttonSave, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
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
    
    //----------------------------------------------------------------------------------------------------------------------- 
    // fragment specific
    //----------------------------------------------------------------------------------------------------------------------- 
    @Override
	protected boolean canSave() {
    	
    	// Saving stays blocked until both the view and the loaded item exist, so the check is
    	// false before backgroundRefresh finishes.
    	boolean saveAllowed = false;
        View vcontainer = getContentView();
        
		if (vcontainer != null && _FilterItem != null) {
	        AutoCompleteTextView vcat = (AutoCompleteTextView)UiUtilities.getView(vcontainer, R.id.categoryName);
	        String cat = vcat.getText().toString();
	        if (!StringUtil.isNull(cat)) {
	        	
	        	long catId = CacheManager.getInstance().findCategoryId(getActivity(), cat);
	        	// Allowed when no category has this name (-1) or the match is the item itself.
	        	// Example: while editing row 7 "Lab", typing "Lab" finds 7 and passes; typing the
	        	// name of row 3 shows the tips and blocks saving.
	        	if (catId == -1L || catId == _FilterItem.getRowId()) {
	        		ViewHelper.show(vcontainer, R.id.tips, false);
					saveAllowed = true;
				}
	        	else {
	        		ViewHelper.show(vcontainer, R.id.tips, true);
	        		vcat.dismissDropDown(); //if dropped down
	        	}

	        }
		}
		
    	return saveAllowed;
	}
    
    @Override
    protected void validateFields() {
        // The options menu is rebuilt and the Save button is enabled from canSave each time fields
        // are checked.
        getActivity().invalidateOptionsMenu();
        ViewHelper.enable(getContentView(), R.id.buttonSave, canSave());
    }
    
    @Override
	protected LayoutInflater getCustomInflater(LayoutInflater inflater) {
    	return super.getCustomInflater(inflater);
    }
    
    @Override
	protected int getLayoutId() {
    	return R.layout.category_edit;
    }
    
    @Override
	protected int getMenuId() {
        return 0;
    }
    
    @Override
    protected DBHelper.RefreshType checkRefresh() {
    	return DBHelper.RefreshType.SMART;
    }
    
    //----------------------------------------------------------------------------------------------------------------------- 
    // background/UI refresh
    //----------------------------------------------------------------------------------------------------------------------- 
    
    @Override
	protected void postRefresh(Object dataSet) {
    	postUIUpdate();
    	
    	// onOk runs after the fields are filled, once the item is loaded.
    	onOk();
    }
	
    //load the item on worker thread
	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
		Context ctx = getActivity();
		
        long filterId = getItemId();
        // Any id other than -1 is loaded from the cache; -1 starts a new empty item, which makes
        // isEditMode false and picks the Add title.
        if (filterId != -1L)
            _FilterItem = CacheManager.getInstance().getFilterItem(ctx, filterId);
        else
        	_FilterItem = new FilterItem();
		return null;
	}

    private void updateItemFromUI(boolean needValidate) throws Exception {

        // The same text becomes both name and category, and the remaining fields get fixed values
        // whether the item is new or edited.
        _FilterItem.setTimeSync(System.currentTimeMillis());

        String cat = ViewHelper.getTextFromView(getContentView(), R.id.categoryName, null);
        _FilterItem.setName(cat);
        _FilterItem.setCategory(cat);
        _FilterItem.setFilterType(4);
        _FilterItem.setFlags(1);
        _FilterItem.setCategoryType(VIMClientContract.CategoryType.None.ordinal());
        _FilterItem.setSortOrder(3);

        // Validation runs after the fields are written, so an empty name is already set on the
        // item when the exception is thrown.
        if (needValidate)
            validateName(_FilterItem.getName());
    }

    private void validateName(String name) throws Exception {
        // An empty name throws a ValidationException with the no-name message; startSave catches
        // it, stores that message and calls onFailed.
        if (StringUtil.isNull(name))
            throw new ValidationHelper.ValidationException(getString(R.string.noCategoryName));
    }

    @Override
    protected void postSave(Object dataObj, boolean exitAfterSave) {
		// Only a save that asked to exit closes the dialog; otherwise it stays open.
		if (exitAfterSave)
			dismiss();
    }

    @Override
    protected void startSave(boolean exitAfterSave) {
		try {
            // Any exception in these steps, validation included, is turned into the last error
            // message plus onFailed instead of reaching the click handler.
            ViewHelper.hideSoftKeyboard(getActivity(), getContentView(), R.id.categoryName);
            updateAutoComplete(R.id.categoryName);
            updateItemFromUI(true);

            startSave(_FilterItem, exitAfterSave);

        } catch (Exception ex) {
			setLastErrorMessage(ex.getMessage());
			onFailed();
		}
	}
    
	private void postUIUpdate() {
		View itemView = getContentView();
		EditText vcat = (EditText)UiUtilities.getView(itemView, R.id.categoryName);
        // A null item leaves the name field empty; auto-complete is set up after the text is in
        // place.
        ViewHelper.setTextToView(vcat, _FilterItem != null ? _FilterItem.getCategory() : null, 0);
        setupAutoComplete(R.id.categoryName);

        Dialog dlg = getDialog();
		dlg.setTitle(getTitle());
        ViewHelper.setIconToImageView(dlg.getWindow().getDecorView(), android.R.id.home, R.drawable.ic_action_edit);

        // Asks the window to show the soft keyboard so typing can start as soon as the dialog
        // opens.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		ViewHelper.showSoftKeyboard(getActivity(), vcat);
    }
	
    @Override
	protected Object backgroundSave(Object dataObj) throws Exception {
    	CacheManager.getInstance().saveItem(getActivity(), (AnyItem)dataObj);
    	return dataObj;
    }
	
    @Override
    public String getTitle() {
    	return getString(isEditMode() ? R.string.editCategory : R.string.addCategory);
    }

    private boolean isEditMode() {
    	return getItemId() != -1L;
    }
    
	public void setDialogParams(int x, int y, int minTop) {
		_XPos = x;
		_YPos = y;
		_MinTop = minTop;
		
		// Only records the values; they take effect when applyDialogParams runs in
		// onActivityCreated.
		_Logger.infoCat("---Place Dlg at x=" + x + ", y=" + y + ", minTop=" + minTop);
	}
	
	private void applyDialogParams() {
	    Dialog dialog = getDialog();
        // Touching outside cancels the dialog, and the dim flag must be set for dimAmount to take
        // effect.
        dialog.setCanceledOnTouchOutside(true);    //close on click beyond dialog
        
        Window window = dialog.getWindow();
        int width, height;
        
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //allows setting dimAmount

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.4f;

		int maxWidth = GlobalHelper.getDisplayWidth() - 20;
		// Width is the dimension resource capped at display width minus 20, e.g. a 1200-pixel
		// resource on a 1080-pixel display gives 1060.
		width = Math.min(getResources().getDimensionPixelSize(R.dimen.category_edit_dlg_width), maxWidth);
		height = getResources().getDimensionPixelSize(R.dimen.category_edit_dlg_height);
		
        // Either coordinate set switches to absolute top-left placement. With showDialog's values
        // on that display, x = 540 - 530 = 10 and y = 0 - 530 = -530, which is below a minTop of
        // 168, so y becomes 168 + 8 = 176.
        if (_XPos != -1 || _YPos != -1) {
        	params.x = _XPos - width/2;
        	params.y = _YPos - width/2;
        	if (params.y < _MinTop) //keep below minTop
        		params.y = _MinTop + DIALOG_TOP_MARGIN;
        	
            params.gravity = Gravity.LEFT | Gravity.TOP;
        }

        params.width = width;
        params.height = height;

        window.setAttributes(params);
	}
	
	public static void showDialog(Activity ctx, long itemId) {
		CategoryEditDlgFragment fragment = CategoryEditDlgFragment.newInstance(itemId);
		// Centers horizontally and keeps the dialog under the action bar by passing its height as
		// minTop.
		fragment.setDialogParams(GlobalHelper.getDisplayWidth()/2, 0, ctx.getActionBar().getHeight());

		FragmentManager fm = ctx.getFragmentManager();		
        FragmentTransaction ft = fm.beginTransaction();
		
        // Replace previous instance of that 
        Fragment fOld = fm.findFragmentByTag(_FRAGMENT_TAG);
        // A dialog fragment added without a container has id 0, so it cannot be replaced by id and
        // the new one is added instead.
        if (fOld != null && fOld.isAdded()) {
        	int oldId = fOld.getId();
        	if (oldId != 0)
                ft.replace(oldId, fragment, _FRAGMENT_TAG);
        	else
                ft.add(fragment, _FRAGMENT_TAG);
        }
        else
	        ft.add(fragment, _FRAGMENT_TAG);
	    
	    ft.commit();
	}
}
