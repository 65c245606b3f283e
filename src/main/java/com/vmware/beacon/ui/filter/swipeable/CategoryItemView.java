/*
 * Row content for the category list: inflates the category item layout into a ListItemView and
 * adds it as the only child this class adds to the conversation item. Alpha changes go to that
 * inner view rather than to this container.
 */
package com.vmware.beacon.ui.filter.swipeable;

import android.content.Context;
import android.view.LayoutInflater;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.common.ListItemView;
import com.vmware.mobile.ui.kk.ConversationItemView;

public class CategoryItemView extends ConversationItemView
{
    private static Logger _Logger = Logger.getLogger(CategoryItemView.class);

    private ListItemView _ItemView;

    public CategoryItemView( Context context, LayoutInflater inflater )
    {
        super(context, null);

        // Inflated with attachToRoot false so it can be given a background before addView attaches
        // it.
        _ItemView = (ListItemView)inflater.inflate(R.layout.category_list_simple_item2, this, false);
        _ItemView.setBackgroundResource(R.drawable.conversation_read_selector);
        addView(_ItemView);
    }

    public ListItemView getListItemView()
    {
        return _ItemView;
    }

    @Override
    public void reset()
    {
        // Opacity is restored to full before the base reset, so a row faded during a swipe comes
        // back opaque.
        _ItemView.setAlpha((float) 1.0);
        super.reset();
    }

    @Override
    public void setAlpha( float alpha )
    {
        // super.setAlpha is not called, so the container keeps its own alpha and only the inner
        // view fades.
        _ItemView.setAlpha(alpha);
    }


}
