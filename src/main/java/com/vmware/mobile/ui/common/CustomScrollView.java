/*
 * Behaves exactly as ScrollView: it only passes both constructors through, the second one being
 * used for XML inflation.
 */
package com.vmware.mobile.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling page of the entity detail, whose position is saved and restored across refreshes.
 */
public class CustomScrollView extends ScrollView {

  public CustomScrollView(Context context) {
    super(context);
  }

  public CustomScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
