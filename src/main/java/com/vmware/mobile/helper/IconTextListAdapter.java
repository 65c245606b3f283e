/*
 * Displays IconText items in a list: each row shows the title, shows the tip only when it is
 * non-empty, and shows the icon only when the drawable id is positive.
 */
package com.vmware.mobile.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.vmware.beacon.R;
import com.vmware.mobile.share.base.StringUtil;

import java.util.List;

public class IconTextListAdapter extends ArrayAdapter<IconText> {

	private List<IconText> _ItemList;
	private LayoutInflater _Inflator;
	
	public IconTextListAdapter(Context context, int textViewResourceId, List<IconText> objects) {
		super(context, textViewResourceId, objects);
		_ItemList = objects;
		_Inflator = LayoutInflater.from(context);
	}
	
	public List<IconText> getList() {
		return _ItemList;
	}
	
	public String getItemTitle(int pos) {
		IconText item = getItem(pos);
		return item.getTitle();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
	    if (item == null) {
	    	item = _Inflator.inflate(getItemLayoutId(), null);
	    }
	    IconText ci = (IconText)getItem(position);
		ViewHelper.setTextToView(item, R.id.name, ci.getTitle());
	     
		String text = ci.getTip();
		ViewHelper.setTextToView(item, R.id.tip, text);
		ViewHelper.gone(item, R.id.tip, StringUtil.isNull(text));
		
		int drawable = ci.getDrawableId();
		ImageView imageView = (ImageView) item.findViewById(R.id.image);
	    if(drawable > 0) {
			imageView.setImageResource(ci.getDrawableId());
			imageView.setVisibility(View.VISIBLE);
	    }else {
	    	imageView.setVisibility(View.GONE);
	    }
	    
		item.setTag(ci);
		return item;
	}
	
	protected int getItemLayoutId() {
		return R.layout.icon_text_list_item;
	}

	public boolean areAllItemsSelectable() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// True for every position inside the list.
		return position < getCount();
	}
	
	public boolean isSelectable(int position) {
		return position < getCount();
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when items are inserted or removed.
		return position;
	}

}
