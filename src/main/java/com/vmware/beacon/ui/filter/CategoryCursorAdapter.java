/*
 * Adapts a category cursor to list rows and can put one command header row in front of the cursor
 * rows. The header exists only when an edit listener is passed in, and every position-based method
 * then shifts the cursor index down by one. Each category row shows its title and item count. A
 * user category can slide in an OK/Cancel confirm pane, and OK sends a delete message with the row
 * id to the adapter's handler. The open/closed state of each pane is kept per row id in a map, so
 * a rebuilt row view comes back in the same state.
 */
package com.vmware.beacon.ui.filter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.ui.BaseCursorAdapter;
import com.vmware.beacon.ui.control.ViewSlider;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.ListItemView;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows are inflated anew for each getView call, so every row's look comes from the cursor and from
 * the control-mode map.
 */
public class CategoryCursorAdapter extends BaseCursorAdapter {
	private static Logger _Logger = Logger.getLogger(CategoryCursorAdapter.class);
    public static final int _MSG_CATEGORY_DELETE = 10001;

	private static final int _VIEW_TYPE_CAT = 0;
	private static final int _VIEW_TYPE_HEADER = 1;
	private static final int _VIEW_TYPE_LAST = 2;
	
	private boolean _EditMode;
    private View.OnClickListener _OnEditListener;
    /**
     * Rows with no entry here count as closed, so the map only has to hold rows that have been
     * slid at least once.
     */
    private Map<Long, Boolean> _ControlModeMap;
	
	public CategoryCursorAdapter(final Context context, int textViewResourceId, Handler handler, boolean editMode, View.OnClickListener onEditListener) {
        super(context, textViewResourceId, handler);
        _EditMode = editMode;
        _OnEditListener = onEditListener;
        _ControlModeMap = new HashMap<Long, Boolean>();
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // With a header, position 0 is the command row and its Edit button gets the listener
        // passed to the constructor; any other position reads its cursor row through the shifted
        // getItem.
        if (hasHeader() && position == 0) {
        	view = getInflater().inflate(R.layout.category_list_header_cmd, parent, false);
        	ViewHelper.setOnClickListener(view, R.id.buttonEdit, _OnEditListener);
        }
        else {
	        view = getInflater().inflate(getListItemLayoutId(), parent, false);
	        bindCatView(view, getContext(), (Cursor)getItem(position));        	
        }

        return view;
    }
    
    private void bindCatView(View view, Context ctx, Cursor cur) {
        final ListItemView itemView = (ListItemView)view;
		// Columns are read by fixed index: 0 is the row id, 9 the category type and 10 the
		// category name, so the cursor projection must keep this order.
		final long id = cur.getLong(0); //id column
        itemView.setItemId(id);
        
        final String cat = cur.getString(10); //category column
        final int catType = cur.getInt(9); //category type column
        
        final String catTitle = IconHelper.getCategoryTitle(ctx, cat, catType);
        ViewHelper.setTextToView(itemView, R.id.categoryName, catTitle);

        // Only user categories get a working delete button; it slides the confirm pane in rather
        // than deleting at once.
        boolean userCat = CacheManager.getInstance().isUserCategory(id, cat);
        
		//delete button. is not visible in 'commands' mode
        if (userCat) {
        	ViewHelper.setOnClickListener(itemView, R.id.buttonDelete, new View.OnClickListener() {
        		@Override
		        public void onClick(View v) {
		        	slideItemView(itemView, true);
		        }
		    });
        	ViewHelper.gone(itemView, R.id.buttonDelete, !_EditMode); //hide in view-only mode
        }
        else
        	ViewHelper.show(itemView, R.id.buttonDelete, false); //system category, cannot be removed

        int itemCount = getItemCount(id, cat, catType);
        // A count of zero passes null, which leaves the count text empty instead of showing "0".
        ViewHelper.setTextToView(itemView, R.id.itemCount, itemCount == 0 ? null : String.valueOf(itemCount));

        //fit control container into view and set its width
        View controlContainer = UiUtilities.getViewSafe(itemView, R.id.controlContainer);
        if (controlContainer != null) {
        	
        	//for user categories prepare controls
	        if (_EditMode && userCat)
	        	initControlContainer(itemView, controlContainer, cat, id);
	        
        	final int width = GlobalHelper.getDisplayWidth();
        	boolean isControl = isControlMode(id);
        	// The pane sits at offset 0 when the row is in control mode, otherwise at minus the
        	// display width, e.g. -1080 on a 1080-pixel-wide display.
        	new ViewSlider(controlContainer).setPaneLayout(width, isControl ? 0 : -width);
        }
    }

	@Override
	public int getCount() {
		// Example: 5 cursor rows with a header give a count of 6.
		return hasHeader() ? super.getCount() + 1 : super.getCount();
	}

	@Override
	public long getItemId(int pos) {
		// The header row, and any lookup that throws, reports id -1.
		long itemId = -1;
		
        try {
	        if (hasHeader()) {
	        	if (pos != 0)
	        		itemId = super.getItemId(pos-1);
	        	//for 0 item id stays -1
	        }
	        else
	        	itemId = super.getItemId(pos);
        }
        catch (Exception ex) {
        	//ignore exception but issue warning: Something is out of sync.
        	_Logger.warn("getItemId() failed, Something is out of sync: " + ex.getMessage());
        }
        
        return itemId;
	}

	@Override
	public Object getItem(int pos) {
		// With a header, position 0 yields null and position 3 yields cursor row 2; without one,
		// positions map straight through.
		return hasHeader() ? pos == 0 ? null : super.getItem(pos-1) : super.getItem(pos);
	}
	
	@Override
	public boolean isEnabled(int pos) {
		Cursor cur = (Cursor)getItem(pos);
		// Only the header row has no cursor, so it is the one row that cannot be selected.
		return cur != null ? true : false;
	}

	@Override
	public int getViewTypeCount() {
		// The header layout is a separate view type only while a header exists; otherwise every
		// row shares one type.
		return hasHeader() ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 && hasHeader() ? _VIEW_TYPE_HEADER : _VIEW_TYPE_CAT;
	}
	
	//----------------------------------------------------------------------------------------------------------------------- 
    // Property Control Mode for list item
    //----------------------------------------------------------------------------------------------------------------------- 
	public boolean isControlMode(long itemId) {
		Boolean control = _ControlModeMap.get(itemId);
		return control != null && control;
	}
	
	private void setControlMode(long itemId, boolean control) {
		_ControlModeMap.put(itemId, control);
	}


	//----------------------------------------------------------------------------------------------------------------------- 
    // category
    //----------------------------------------------------------------------------------------------------------------------- 
	
	/**
	 * return category by index
	 * @param pos 0-based
	 */
	public String getCategory(int pos) {
		Cursor cur = (Cursor)getItem(pos);
		// Reads the same column 10 as bindCatView, and returns null for the header position.
		return cur != null ? cur.getString(10) : null;
	}
	
	public int getItemCount(long catId, String cat, int catType) {
		return CacheManager.getInstance().getCategoryItemCount(getContext(), catId, cat, catType);
	}
	
	//----------------------------------------------------------------------------------------------------------------------- 
    // close in case of controlled mode
    //----------------------------------------------------------------------------------------------------------------------- 
	private boolean hasHeader() {
		// The edit listener doubles as the header switch: a null listener means no header row and
		// no index shift.
		return _OnEditListener != null;
	}
	
	/**
	 * Opening a pane first closes every other visible row that is in control mode, so at most one
	 * row shows its confirm pane at a time; only attached children of the list parent are checked.
	 */
	private void slideItemView(ListItemView itemView, boolean cmdMode) {
		try {
			ViewGroup parent = (ViewGroup)itemView.getParent();
			if (parent != null) {
				//if swipe, then close all other item views first
				if (cmdMode) {
					for (int idx = 0, count = parent.getChildCount(); idx < count; idx++) {
						View child = parent.getChildAt(idx);
						if (child instanceof ListItemView) {
							long itemId = ((ListItemView)child).getItemId();
							if (isControlMode(itemId))
								slide((ListItemView)child, false);
						}
					}
				}
				
				//slide the one -- now as we checked above there will be no other item view in CmdMode
				if (cmdMode != isControlMode(itemView.getItemId()))
					slide(itemView, cmdMode);
			}
		}
		catch (Exception ex) {
			// A failed slide is only logged, so an error here never reaches the click handler.
			_Logger.error("Unable to slide", ex);
		}
	}
		
	/**
	 * Uses the row's own width, unlike bindCatView, which uses the display width; the mode is
	 * stored right after the slide starts so later rebinds place the pane to match.
	 */
	private void slide(final ListItemView itemView, final boolean cmdMode) {
		View cmdContainer = UiUtilities.getView(itemView, R.id.controlContainer);
		ViewSlider slider = new ViewSlider(cmdContainer);
		int width = itemView.getWidth();
		slider.slide(cmdMode ? 0 : -width, null);
		setControlMode(itemView.getItemId(), cmdMode);
	}

	//----------------------------------------------------------------------------------------------------------------------- 
    // ini controls -- OK/Cancel
    //----------------------------------------------------------------------------------------------------------------------- 
	private void initControlContainer(final ListItemView itemView, View container, final String cat, final long id) {
        //ok
        ViewHelper.setOnClickListener(container, R.id.buttonOK, new View.OnClickListener() {
        	@Override
	        public void onClick(View v) {
        		// The message carries the category id as a Long in obj with what set to
        		// _MSG_CATEGORY_DELETE; the handler that receives it does the actual delete.
        		Handler handler = getHandler();
        		handler.sendMessage(Message.obtain(getHandler(), _MSG_CATEGORY_DELETE, new Long(id)));
		    }
		});

        //cancel
        ViewHelper.setOnClickListener(container, R.id.buttonCancel, new View.OnClickListener() {
        	@Override
	        public void onClick(View v) {
	        	slideItemView(itemView, false);
		    }
		});

        // The confirm title is formatted with the category name, so the prompt names the category
        // being removed.
        ViewHelper.setTextToView(container, R.id.confirmTitle, getContext().getString(R.string.removeCategoryConfirmFmt, cat));
    }
}
