/*
 * Mutable IconText value holding an id, a drawable resource id, a title and an optional tip;
 * createList builds a list of them from parallel arrays.
 */
package com.vmware.mobile.helper;

import java.util.ArrayList;
import java.util.List;

public class SimpleIconText implements IconText
{
	private int _Id;
	private int _DrawableId;
	private String _Title;
	/**
	 * Not set by the constructor, so it stays null until setTip is called.
	 */
	private String _Tip;
	
	public SimpleIconText(int id, int resId, String title)
	{
		_Id = id;
		_DrawableId = resId;
		_Title = title;
	}

	/**
	 * The number of items comes from titles.length; a null ids array makes each id its index, and
	 * a null resIds gives drawable 0. For example, titles {"A","B"} with ids null yield ids 0 and
	 * 1, while any non-null array shorter than titles throws ArrayIndexOutOfBoundsException.
	 */
	public static List<IconText> createList(int[] ids, int[] resIds, String[] titles)
	{
		List<IconText> list = new ArrayList<IconText>(); 
		for(int dex=0;dex<titles.length;dex++)
		{
			SimpleIconText iconText = new SimpleIconText(ids==null?dex:ids[dex], resIds==null?0:resIds[dex], titles[dex]); 
			list.add(iconText);
		}
		return list;
	}
	
	@Override
	public int getDrawableId() {
		return _DrawableId;
	}
	/**
	 * @param drawableId the drawableId to set
	 */
	public void setDrawableId(int drawableId) {
		_DrawableId = drawableId;
	}
	@Override
	public String getTitle() {
		return _Title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		_Title = title;
	}
	@Override
	public int getId() {
		return _Id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		_Id = id;
	}
	
	@Override
	public String getTip()
	{
		return _Tip;
	}
	
	public void setTip(String _Tip) {
		this._Tip = _Tip;
	}
}
