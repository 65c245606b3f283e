/*
 * Static helpers for entity screens: one sizes and colours a usage bar inside a container view,
 * and the others look up a category's icon through the client contract or the cache.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.AlertBarLevel;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.UiUtilities;

public class ZEntityUtil {
	private static Logger _Logger = Logger.getLogger(ZEntityUtil.class);

	public static void drawUsageBar(
			View vcontainer,
			long value,
			long total,
			int barId,
			int totalId,
			int totalWidth,
			boolean powerOn,
			boolean hideBar) {
		// Both views are looked up by id inside the container, so they must exist in it.
		View vtotal = UiUtilities.getView(vcontainer, totalId);
		View vbar = UiUtilities.getView(vcontainer, barId);
		if (hideBar) {
			// INVISIBLE rather than GONE keeps the bar's space in the layout.
			vtotal.setVisibility(View.INVISIBLE);
			vbar.setVisibility(View.INVISIBLE);
		} else {
			vtotal.setVisibility(View.VISIBLE);
			vbar.setVisibility(View.VISIBLE);
			if (totalWidth > 0)
				vtotal.getLayoutParams().width = totalWidth;
			else
				totalWidth = vtotal.getWidth();
			double percent = FormatHelper.toPercent(value, total);

			// The fraction is capped at 1.0 so the bar never outgrows its track; only values above
			// 1.0 are capped.
			if (percent > 1.0)
				percent = 1.0;

			int width = (int) Math.round(totalWidth * percent);
			// A running entity always shows some bar: with total width 200 and fraction 0.005,
			// round gives 1, raised to 3.
			if (width < 3 && powerOn)
				width = 3;

			vbar.getLayoutParams().width = width;
			int drawableId;

			if (!powerOn) {
				drawableId = R.drawable.usage_bar_grey;
			} else {
				// The level uses the whole-number percent, truncated: a fraction of 0.257 is
				// looked up as 25.
				drawableId = AlertBarLevel.getDrawableId((int) (100 * percent));
			}
			vbar.setBackgroundResource(drawableId);
			vtotal.requestLayout();
			vbar.requestLayout();

		}
	}

	public static String getCategoryIcon(Context ctx, VIMClientContract.ZItem item) {
		String icon = null;
		long catId = item.getCategoryId();
		icon = getCategoryIcon(ctx, catId);

		return icon;
	}

	public static String getCategoryIcon(Context ctx, long catId) {
		String icon = null;

		// Returns null when no filter exists for the id or the filter has no icon.
		VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, catId);

		if (filter != null)
			icon = filter.getIcon();

		return icon;
	}

	public static String getCategoryIcon(Context ctx, String cat) {
		String icon = null;

		// Empty or null category names, as judged by StringUtil.isNull, skip the lookup and return
		// null.
		if (!StringUtil.isNull(cat)) {
			VIMClientContract.ZFilter filter = CacheManager.getInstance().findCategoryFilter(ctx, cat);
			if (filter != null)
				icon = filter.getIcon();
		}
		return icon;
	}

}
