/*
 * Shows one item as a linear layout whose body is filled by an owner. init stores the owner and
 * item and empties the bodyContainer child, and postUIUpdate then asks the owner to fill the view
 * with that item and takes focus. postUIUpdate depends on init having run first, because it uses
 * the stored owner. The remaining fields are plain state with getters and setters and are not read
 * elsewhere in this class.
 */
package com.vmware.beacon.ui.kb;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;

public class ZKBItemView extends LinearLayout
{
    private static Logger _Logger = Logger.getLogger(ZKBItemView.class);
    private boolean _Animating;
    private Item _Item;
    private ZKBItemViewOwner _ItemOwner;
    private Item _SMItem;
    private Cursor _SourceCursor;
    private boolean _ShowImage = true;

    public ZKBItemView(Context context)
    {
        super(context);
    }

    public ZKBItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The inflated layout must contain a ViewGroup with id bodyContainer, because preUIUpdate
     * casts it and clears its children.
     */
    public void init(ZKBItemViewOwner activity, Item item)
    {
        _ItemOwner = activity;
        _Item = item;
        preUIUpdate();
    }

    public void cleanup()
    {
    }

    protected void preUIUpdate()
    {
        ViewGroup bodyContainer = (ViewGroup) findViewById(R.id.bodyContainer);
        bodyContainer.removeAllViews();
    }

    public void postUIUpdate()
    {
        _ItemOwner.postUIUpdateItem(this, _Item);
        requestFocus();
    }

    public boolean isAnimating()
    {
        return _Animating;
    }

    public void setAnimating(boolean _Animating)
    {
        this._Animating = _Animating;
    }

    public Item getItem()
    {
        return _Item;
    }

    public void setItem(Item _Item)
    {
        this._Item = _Item;
    }

    public Item getSMItem()
    {
        return _SMItem;
    }

    public void setSMItem(Item _SMItem)
    {
        this._SMItem = _SMItem;
    }

    public Cursor getSourceCursor()
    {
        return _SourceCursor;
    }

    public void setSourceCursor(Cursor _SourceCursor)
    {
        this._SourceCursor = _SourceCursor;
    }

    public boolean isShowImage()
    {
        return _ShowImage;
    }

    public void setShowImage(boolean _ShowImage)
    {
        this._ShowImage = _ShowImage;
    }

}
