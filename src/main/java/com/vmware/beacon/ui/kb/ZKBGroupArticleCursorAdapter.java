/*
 * Wraps the article cursor adapter so that a header row for each alert definition appears before
 * that group's articles. Group sizes and alert-definition ids come from two arrays in the cursor's
 * extras. getRealPosition turns a list position into either a header or a cursor position, and
 * getView, getItem, getItemViewType and isEnabled all go through it. A header has no item, so
 * getItemId gives -1, and it has view type 0 and cannot be selected. Without the count array,
 * positions map one-to-one onto the cursor.
 */
package com.vmware.beacon.ui.kb;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ZAlertLevel;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;

public class ZKBGroupArticleCursorAdapter extends ZKBArticleCursorAdapter
{
    private static final Logger _Logger = Logger.getLogger(ZKBGroupArticleCursorAdapter.class);

    public ZKBGroupArticleCursorAdapter(Context context, int itemLayout, Handler handler)
    {
        super(context, itemLayout, handler);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Header rows are inflated fresh each time instead of reusing convertView. A non-custom
        // alert definition supplies its name and an alert icon, while a custom one gets the
        // noAlertDef string and no icon.
        ItemPos itemPos = getRealPosition(position);
        View v;

        if (itemPos._CursorPos < 0) {
            // Group header
            Context context = getContext();
            v = getInflater().inflate(R.layout.kb_header_item, parent, false);
            VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(context, itemPos._AlertDefId);
            String title;
            if (!CacheManager.getInstance().isCustomAlertDef(context, alertDef)) {
                title = alertDef.getName();
                int level = getAlertLevel(alertDef);
                if (level >= 0) {
                    int imageId = IconHelper.getAlertIcon(level);
                    ViewHelper.setIconToImageView(v, R.id.alertIcon, imageId);
                }
            } else {
                title = context.getString(R.string.noAlertDef);
            }
            ViewHelper.setTextToView(v, R.id.title, context.getString(R.string.alertKBFmt, title, itemPos._GroupCount));
            ViewHelper.setTextToView(v, R.id.count, context.getString(R.string.KBCountFmt, itemPos._GroupCount));
        } else {
            v = super.getView(itemPos._CursorPos, convertView, parent);

            // Hide divider on the first article right after a group header
            int lastIPos = getRealPosition(position - 1)._CursorPos;
            ViewHelper.gone(v, R.id.itemDivider, lastIPos < 0);
        }

        return v;
    }

    @Override
    public int getCount()
    {
        // Headers are added only when the cursor has rows; with 5 rows and counts [2,3] this gives
        // 7.
        int count = super.getCount();
        if (count > 0) {
            count += getGroupCount();
        }

        return count;
    }

    @Override
    public Object getItem(int position)
    {
        ItemPos itemPos = getRealPosition(position);
        return itemPos._CursorPos < 0 ? null : super.getItem(itemPos._CursorPos);
    }

    @Override
    public long getItemId(int position)
    {
        long id = -1;

        try {
            // A header yields a null item, so its id stays -1; a cursor that has moved out of sync
            // is logged and also gives -1.
            Object item = getItem(position);

            if (item != null) {
                Cursor cursor = (Cursor) item;
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            _Logger.warn("getItemId() failed, Something is out of sync: " + e.getMessage());
        }
        return id;
    }

    @Override
    public int getItemViewType(int position)
    {
        int iPos = getRealPosition(position)._CursorPos;
        return iPos < 0 ? 0 : super.getItemViewType(position);

    }

    @Override
    public boolean isEnabled(int position)
    {
        int iPos = getRealPosition(position)._CursorPos;
        return iPos >= 0;
    }

    /**
     * Rows show their own alert only when the extras carry no group count array.
     */
    @Override
    protected boolean shouldShowAlert()
    {
        return !hasGroup();
    }

    private int getAlertLevel(VIMClientContract.ZAlertDef alertDef)
    {
        // TODO: get alert level of this alert def
        return ZAlertLevel.Red.ordinal();
    }

    /**
     * Requires a non-null cursor; returns null when the cursor has no extras or lacks the key.
     */
    private int[] getGroupCountArray()
    {
        int[] groupCountArray = null;

        Cursor cursor = getCursor();
        Bundle extras = cursor.getExtras();
        if (extras != null) {
            groupCountArray = extras.getIntArray("alert_article_index_counts");
        }
        return groupCountArray;
    }

    private long[] getAlertDefIdArray()
    {
        long[] groupIdArray = null;

        Cursor cursor = getCursor();
        Bundle extras = cursor.getExtras();
        if (extras != null) {
            groupIdArray = extras.getLongArray("alert_article_index_alertdef_ids");
        }
        return groupIdArray;
    }

    private int getGroupCount()
    {
        int count = 0;
        int[] groupCountArray = getGroupCountArray();
        if (groupCountArray != null) {
            count = groupCountArray.length;
        }
        return count;
    }

    /**
     * An empty count array still counts as having groups here, whereas getRealPosition treats it
     * as no grouping.
     */
    private boolean hasGroup()
    {
        int[] groupCountArray = getGroupCountArray();
        return (groupCountArray != null);
    }

    /**
     * Each header passed takes its group size plus one off pos and one off the cursor position.
     * With counts [2,3]: position 0 is header 0, positions 1 and 2 are cursor rows 0 and 1,
     * position 3 is header 1, and position 4 goes to 4-3=1, then 1-4=-3, which stops the loop at
     * cursor row 4-2=2.
     */
    private ItemPos getRealPosition(int pos)
    {
        ItemPos itemPos = new ItemPos();
        int[] groupCountArray = getGroupCountArray();
        long[] groupIdArray = getAlertDefIdArray();
        if (groupCountArray != null && groupCountArray.length > 0) {
            // Has group header
            itemPos._GroupPos = 0;
            itemPos._CursorPos = pos;
            for (int i = 0; i < groupCountArray.length; i++) {
                int count = groupCountArray[i];
                if (pos == 0) {
                    // header
                    itemPos._GroupCount = count;
                    itemPos._GroupPos = i;
                    itemPos._AlertDefId = groupIdArray[i];
                    itemPos._CursorPos = -1;
                    break;
                } else {
                    pos -= count + 1;
                    itemPos._CursorPos--;
                    if (pos >= 0) {
                        // 0 means header of the next group
                        continue;
                    } else {
                        break;
                    }
                }
            }
        } else {
            // No group
            itemPos._CursorPos = pos;
        }

        return itemPos;
    }

    // Cursor position
    private static class ItemPos
    {
        private long _AlertDefId;
        private int _GroupCount;
        private int _GroupPos = -1;
        private int _CursorPos = -1;
    }
}
