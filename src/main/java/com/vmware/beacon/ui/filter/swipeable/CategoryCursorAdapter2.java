/*
 * Adapts a cursor of category rows to a swipeable list, where each row becomes a
 * SwipeableCategoryItemView wrapping a CategoryItemView that shows the category title and item
 * count. Both binding paths, bindItemView and createItemView, fetch the row through getItem and
 * fill it through bindCatView. They then bind the swipe wrapper with the row id from column 0 and
 * the user-category flag reported by CacheManager. A committed swipe delete is not acted on here:
 * the row id is handed as a message to the Handler given at construction.
 */
package com.vmware.beacon.ui.filter.swipeable;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.common.ListItemView;
import com.vmware.mobile.ui.kk.AnimatedAdapter;
import com.vmware.mobile.ui.kk.ControllableActivity;
import com.vmware.mobile.ui.kk.LeaveBehindItem;
import com.vmware.mobile.ui.kk.SwipeableConversationItemView;
import com.vmware.mobile.ui.kk.SwipeableListView;

// View and Controller Cursor Adapter for a category list
public class CategoryCursorAdapter2 extends AnimatedAdapter
{
    private  static Logger _Logger = Logger.getLogger(CategoryCursorAdapter2.class);

    /**
     * Receives the delete message posted by commitDelete; a null handler here would fail there
     * with a NullPointerException.
     */
    private Handler _Handler;
    private LayoutInflater _Inflater;

    public CategoryCursorAdapter2( Context context, SwipeableListView vlist, Handler handler )
    {
        // The cursor starts out null and the ControllableActivity is an inline stub whose sync and
        // animation-end callbacks do nothing, so those notifications from AnimatedAdapter are
        // dropped.
        super(context, null, new ControllableActivity()
        {
            @Override
            public void onStartSync() {
            }

            @Override
            public void onStopSync() {
            }

            @Override
            public void onAnimationEnd(AnimatedAdapter a) {
            }

        }, vlist );
        _Handler = handler;
        _Inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView( int pos, View view, ViewGroup parent )
    {
        View retview = super.getView(pos, view, parent);
        return retview;
    }

    /**
     * @see android.widget.CursorAdapter#newView(android.content.Context,
     *      android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent )
    {
        // The context argument is ignored; the view is built with the adapter's own context and
        // the inflater captured in the constructor.
        Context ctx = getContext();
        return new SwipeableCategoryItemView(ctx, getInflater());
    }

    @Override
    protected void bindItemView( SwipeableConversationItemView baseview, int position )
    {
        Context ctx = getContext();
        CategoryItemView catview = (CategoryItemView) baseview.getSwipeableItemView();
        // The cursor returned by getItem is positioned on this row, so the column reads below and
        // in bindCatView see this row's values.
        Cursor cur = (Cursor)getItem(position);
        boolean isUser = bindCatView(catview.getListItemView(), ctx, cur);
        baseview.bind(this, position, cur.getLong(0), isUser );
    }

    @Override
    public View createItemView( SwipeableConversationItemView baseview, Context context, LeaveBehindItem.Conversation item )
    {
        Context ctx = getContext();
        int position = item.position;
        SwipeableConversationItemView view = baseview;
        // A null baseview means there is nothing to reuse, so a fresh swipeable row is built
        // before binding.
        if( view == null )
            view = new SwipeableCategoryItemView(ctx, getInflater());
        CategoryItemView catview = (CategoryItemView) view.getSwipeableItemView();
        Cursor cur = (Cursor)getItem(position);
        boolean isUser = bindCatView(catview.getListItemView(), ctx, cur);
        view.bind(this, position, cur.getLong(0), isUser );
        return view;
    }

    /**
     * Reads column 0 as the id, 10 as the category name and 9 as the category type, so the query
     * behind the cursor must keep that column order. A null name becomes the "all" or "no
     * category" string via IconHelper, and an item count of zero passes null to ViewHelper rather
     * than the text "0". Returns the user-category flag used to bind the swipe wrapper.
     */
    private boolean bindCatView( ListItemView catview, Context ctx, Cursor cur )
    {
        long id = cur.getLong(0);
        catview.setItemId(id);
        String cat = cur.getString(10);
        int catType = cur.getInt(9);
        String catTitle = IconHelper.getCategoryTitle(ctx, cat, catType);
        ViewHelper.setTextToView(catview, R.id.categoryName, catTitle);
        boolean userCat = CacheManager.getInstance().isUserCategory(id, cat);
        int itemCount = getItemCount(id, cat, catType);
        ViewHelper.setTextToView(catview, R.id.itemCount, (itemCount == 0) ? null : String.valueOf(itemCount));

        return userCat;
    }

    @Override
    protected void commitDelete( long id )
    {
        _Logger.infoCat(">>>>Commit delete, id=" + id);
        Handler handler = getHandler();
        // Message what code 10001 carries the id boxed as a Long, and Message.obtain targets the
        // message at this handler.
        handler.sendMessage(Message.obtain(handler, 10001, new Long(id)));
    }

    /**
     * @see android.widget.CursorAdapter#getCount()
     */
    @Override
    public int getCount()
    {
        return super.getCount();
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId( int pos )
    {
        long itemId;
        try
        {
            // If the cursor and the list disagree, for example a row removed while the list still
            // shows it, super may throw; -1 is returned instead of propagating.
            itemId = super.getItemId(pos);
        }
        catch( Exception ex )
        {
            _Logger.warn("getItemId() failed, Something is out of sync: " + ex.getMessage());
            itemId = -1;
        }
        return itemId;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem( int pos )
    {
        return super.getItem(pos);
    }

    @Override
    public boolean isEnabled( int pos )
    {
        // A row counts as enabled only when getItem yields a cursor for it.
        Cursor cur = (Cursor)getItem(pos);
        boolean enabled = (cur != null);
        return enabled;
    }

    public String getCategory( int pos )
    {
        Cursor cur = (Cursor)getItem(pos);
        // Returns the column-10 category name, or null when there is no cursor for the position.
        String cat = (cur != null) ? cur.getString(10) : null;
        return cat;
    }

    public int getItemCount( long catId, String cat, int catType )
    {
        return CacheManager.getInstance().getCategoryItemCount(getContext(), catId, cat, catType);
    }

    private LayoutInflater getInflater()
    {
        return _Inflater;
    }

    private Handler getHandler()
    {
        return _Handler;
    }
}
