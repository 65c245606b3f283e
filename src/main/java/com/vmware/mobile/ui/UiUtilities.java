/*
 * Static helpers in three groups. View lookup either throws or returns null on a missing id; a
 * size test picks the two-pane layout; and a fragment's appearance or removal is reported to a
 * hosting activity that implements FragmentInstallable. The private constructor keeps the class
 * from being instantiated.
 */
package com.vmware.mobile.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/**
 * View lookup and fragment bookkeeping shared by the screens.
 */
public class UiUtilities
{
    private UiUtilities()
    {
    }

    /**
     * Finds a view that must be there; a missing id is a programming error and throws.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int viewId)
    {
        // The cast is unchecked: asking for the wrong view type fails with a ClassCastException at
        // the caller's assignment, not inside this method.
        return (T) checkView(parent.findViewById(viewId), viewId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity parent, int viewId)
    {
        return (T) checkView(parent.findViewById(viewId), viewId);
    }

    /**
     * Finds a view that may be absent from the layout (or a parent that is not there): null then.
     */
    public static View getViewSafe(View parent, int viewId)
    {
        // Never throws, but returns null both for a null parent and for an id not found under it.
        return (parent == null) ? null : parent.findViewById(viewId);
    }

    private static View checkView(View view, int viewId)
    {
        if (view == null) {
            // The id is printed in hex, e.g. 0x7f0a0012, the form resource ids take in generated R
            // classes.
            throw new IllegalArgumentException("View not found: 0x" + Integer.toHexString(viewId));
        }
        return view;
    }

    /**
     * The tablet UI (menu, list and detail panes side by side) is used on large screens.
     */
    public static boolean useTwoPane(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        // The mask keeps only the size bits of screenLayout: large (3) and xlarge (4) give two
        // panes, normal (2) and small (1) do not.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Tells the hosting activity, when it keeps track of its fragments, that this one is in place.
     */
    public static void installFragment(Fragment fragment)
    {
        Activity activity = fragment.getActivity();
        // A fragment not attached to an activity (getActivity null) or an activity without the
        // interface is skipped, since instanceof is false for both.
        if (activity instanceof FragmentInstallable) {
            ((FragmentInstallable) activity).onInstallFragment(fragment);
        }
    }

    /**
     * Counterpart of installFragment, called when the fragment's view goes away.
     */
    public static void uninstallFragment(Fragment fragment)
    {
        Activity activity = fragment.getActivity();
        if (activity instanceof FragmentInstallable) {
            ((FragmentInstallable) activity).onUninstallFragment(fragment);
        }
    }
}
