/*
 * Re-spaces the login screen after every size change: the credential box gets a bottom margin of a
 * quarter of the new height, and the scroll view drops its bottom margin when the height is below
 * the login_min_height dimension.
 */
package com.vmware.beacon.ui.login;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

public class LoginLayout extends RelativeLayout
{
   private static Logger _Logger = Logger.getLogger(LoginLayout.class);
   
   public LoginLayout(Context context)
   {
      super(context);
   }
   
   public LoginLayout(Context context, AttributeSet attributeSet)
   {
      super(context, attributeSet);
   }
   
   @Override
   protected void onSizeChanged(final int width, final int height, int oldw, int oldh)
   {
      // The layout params change is posted to run after the current layout pass, since calling
      // requestLayout from inside onSizeChanged happens mid-layout.
      getHandler().post(new Runnable()
      {
         @Override
         public void run()
         {
            // Any failure here, such as a missing view or a LayoutParams of another type, is
            // swallowed so resizing can never crash the screen.
            try {
               // center the credential box
               LinearLayout credential = (LinearLayout)UiUtilities.getView(LoginLayout.this, R.id.credentialContainer);
               LayoutParams credentialParams = (LayoutParams)credential.getLayoutParams();
               // The margin lifts the box above the bottom; a height of 800 px gives a bottom
               // margin of 200 px.
               credentialParams.bottomMargin = height / 4;
               credential.requestLayout();
               
               // adjust title box
               Resources res = getContext().getResources();
               int minHeight = res.getDimensionPixelSize(R.dimen.login_min_height);
               // Heights under the dimension (for example, landscape on a phone) count as short,
               // which sets the scroll view's bottom margin to 0 instead of
               // login_title_bottom_margin.
               boolean shortOrientation = height < minHeight;
               View scrollView = UiUtilities.getView(LoginLayout.this, R.id.scroll);
               // disable bottom margin when in short orientation
               int titleBottomMargin = res.getDimensionPixelSize(R.dimen.login_title_bottom_margin);
               LayoutParams scrollParams = (LayoutParams)scrollView.getLayoutParams();
               scrollParams.bottomMargin = shortOrientation ? 0 : titleBottomMargin;
               scrollView.requestLayout();
            }
            catch (Exception ex) {
               //ignore
            }
         }
      });
   }
   
}
