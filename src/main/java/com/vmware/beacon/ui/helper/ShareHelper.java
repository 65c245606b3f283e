/*
 * Builds Android ACTION_SEND intents that share an inventory entity (a VM or a host) or an alert.
 * Each message is assembled from text templates in the app assets: `$`-placeholders are filled
 * with values from the entity, from the default account, and from alerts looked up through
 * CacheManager. Both createShareIntent overloads follow the same path: gather the field values,
 * build the related-object and sibling fragments with the helper methods, and fill the body
 * template. The stored email-HTML setting then decides the output: either the page is attached as
 * a temp file and the raw HTML is sent as text, or the tables are flattened and Html.fromHtml
 * styled text is sent. Every method is static and keeps no state; each helper returns a fragment
 * that its caller pastes into a larger template.
 */
package com.vmware.beacon.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract.ZAccount;
import com.vmware.beacon.contracts.VIMClientContract.ZAlert;
import com.vmware.beacon.contracts.VIMClientContract.ZAlertArticle;
import com.vmware.beacon.contracts.VIMClientContract.ZItem;
import com.vmware.beacon.contracts.VIMClientContract.ZItemDetail;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ToolStatus;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.providers.DataFileProvider;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.FormatHelper.FormatedValue;
import com.vmware.mobile.helper.FormatHelper.UnitType;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.HtmlUtil;
import com.vmware.mobile.share.base.StringUtil;

import java.io.File;
import java.util.List;

/**
 * Utility to create EMail and post message to share entities and alerts
 * 
 */
public class ShareHelper {

	/**
	 * Creates Intent to share VM or Host entity
	 * 
	 * @param ctx
	 *            Context
	 * @param item
	 *            ZEntityItem to share
	 * @param alerts
	 *            List of entity alerts to share
	 * @param title
	 *            Action bar title, put as Email subject
	 * @throws Exception
	 */
	public static Intent createShareIntent(Context ctx, ZEntityItem item,
			List<ZAlert> alerts, String title) throws Exception {
		Intent msg = new Intent(android.content.Intent.ACTION_SEND);

		// The default account is dereferenced without a check below, so one must be configured;
		// its server address and UUID feed both links.
		ZAccount account = CacheManager.getInstance()
				.getDefaultAccount(ctx);
		// Read once per call; it decides three things: whether HTML comment markers are emitted,
		// whether a file is attached, and whether the body is raw HTML or converted styled text.
		boolean useHtml = SettingsHelper.isEmailHtml();

		String blank = new String();
		String articles = blank;
		String alertsInfo = blank;
		// The alert block is built only for a non-empty list; otherwise $alertsInfo becomes empty.
		// Each alert fills the per-alert template with its name and level colour, one per line.
		// The outer template then gets the count (for example "2" for two alerts) and the joined
		// lines.
		if (alerts != null && alerts.size() > 0) {
			alertsInfo = AssetsHelper.getTextFromAssets(ctx, "vm-alerts.txt");
			String template = AssetsHelper.getTextFromAssets(ctx,
					"related-object-alert.txt");
			StringBuffer buf = new StringBuffer();
			for (ZAlert alert : alerts) {
				String alertColor = IconHelper.getAlertTitleColor(ctx,
						alert.getAlertLevel());
				String alertInfo = template
						.replace("$alertName", alert.getName())
						.replace("$alertColor", alertColor);
				buf.append(alertInfo);
				buf.append('\n');
			}
			alertsInfo = alertsInfo
					.replace("$alertCount", String.valueOf(alerts.size()))
					.replace("$alerts", buf.toString());
		}

		// In HTML mode, template text placed between $commentLeft and $commentRight becomes an
		// HTML comment and stays hidden. In plain mode the markers turn into empty strings, so
		// that text stays visible.
		String commentLeft = useHtml ? "<!-- " : blank;
		String commentRight = useHtml ? " -->" : blank;

		// VM details
		String body = AssetsHelper.getTextFromAssets(ctx, "vm-share-fancy.txt");

		String vcenterHost = account.getServerAddress();
		// String.replace throws on a null replacement, so a missing server UUID is turned into an
		// empty string first; the server address gets no such guard.
		String vcenterUUID = checkString(account.getServerUUID(), blank);
		// The type's display name plus a trailing colon, used as the label in front of the entity
		// name.
		String vmLabel = item.getMOType().getDisplayName(ctx, false) + ":";
		String vmName = item.getName();

		// Both links take the vCenter host, its UUID and the entity's sync id; the web link also
		// takes the managed-object type's system name.
		String vmLink = AssetsHelper.getTextFromAssets(ctx, "vm-link.txt");
		vmLink = vmLink.replace("$vcenterHost", vcenterHost)
				.replace("$vcenterId", vcenterUUID)
				.replace("$vmId", item.getSyncId());

		String vmWebLink = AssetsHelper
				.getTextFromAssets(ctx, "vm-web-link.txt");
		vmWebLink = vmWebLink.replace("$vcenterHost", vcenterHost)
				.replace("$vcenterId", vcenterUUID)
				.replace("$moType", item.getMOType().getSystemName())
				.replace("$vmId", item.getSyncId());

		// Empty for a disconnected entity, so the resources section disappears from the body.
		String vmResources = createResources(ctx, item);

		String relatedObjects;
		String vmState;
		String vmDetails;
		// Hosts report state through the connection icon (power, connection, maintenance) and VMs
		// through the power icon (power, connection, alarm level). Either way, the icon's message
		// id is resolved to a localized string.
		if (item.isHost()) {
			relatedObjects = createHostRelatedObjects(ctx, vcenterHost, item);
			vmState = ctx.getString(IconHelper.getConnectionIcon(
					item.getPowerState(), item.getConnectionState(),
					item.getMaintenanceState()).getMessageId());
			vmDetails = createHostDetails(ctx, item);
		} else {
			relatedObjects = createVMRelatedObjects(ctx, vcenterHost, item);
			vmState = ctx.getString(IconHelper.getPowerIcon(item.getPowerState(),
					item.getConnectionState(), item.getAlarmLevel())
					.getMessageId());
			vmDetails = createVMDetails(ctx, item);
		}
		
		String siblingObjects = createSiblingObjects(ctx, item);

		// Plain text values (name, state) are HTML-encoded; the fragments built above are already
		// markup and are inserted as they are. In this overload $articles is always empty.
		body = body.replace("$vmLabel", vmLabel).replace("$vmName",
				htmlEncode(vmName));
		body = body.replace("$vmState", htmlEncode(vmState))
				.replace("$alertsInfo", alertsInfo).replace("$vmLink", vmLink)
				.replace("$vmWebLink", vmWebLink)
				.replace("$vmResources", vmResources)
				.replace("$vmDetails", vmDetails)
				.replace("$relatedObjects", relatedObjects)
				.replace("$siblingObjects", siblingObjects)
				.replace("$articles", articles)
				.replace("$commentLeft", commentLeft)
				.replace("$commentRight", commentRight);

		// The full page is written to a temp file and shared as EXTRA_STREAM through a
		// DataFileProvider URI; the same body is also sent as EXTRA_TEXT below.
		boolean useAttachment = useHtml;
		if (useAttachment) {
			File tmpFile = GlobalHelper.createTempFile("entity", ".html");
			FileUtil.writeTextFile(
					tmpFile.getAbsolutePath(),
					"<html>\n<body>\n" + body + "\n</body>\n</html>");

			msg.putExtra(Intent.EXTRA_STREAM,
					DataFileProvider.buildDataFileUri(tmpFile));
			msg.setType("text/plain");
		}

		// In plain mode, fixHtmlBody first rewrites tables, rows and cells into paragraphs and
		// spans, ending each row with a line break, before Html.fromHtml turns the markup into
		// styled text.
		if (useHtml) {
			msg.putExtra(Intent.EXTRA_TEXT, body);
		} else {
			String fixedBody = fixHtmlBody(body);
			msg.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(fixedBody));
		}
		// Set last, so it replaces the type set in the attachment branch; every intent from this
		// method ends up with text/html.
		msg.setType("text/html");
		// The subject is the alertShareFmt resource formatted with the caller's title.
		String subject = ctx.getString(R.string.alertShareFmt, title);
		msg.putExtra(Intent.EXTRA_SUBJECT, subject);

		return msg;
	}
	
	/**
	 * Fills the resources template with "used / total unit" strings for CPU, memory and storage.
	 * CPU figures are multiplied by 1,000,000 before formatting as Hz, and memory and disk figures
	 * by 1024*1024 before formatting as bytes. Each unit label is picked by the ordinal of the
	 * unit that formatTwoValues returns for the total, so the unit enum's order must match the
	 * order of the label arrays (largest to smallest).
	 */
	private static String createResources(Context ctx,ZEntityItem item){
    	if (!item.isConnected()) {
    		return new String();
    	}
    	String resources = AssetsHelper.getTextFromAssets(ctx, "vm-resources.txt");
		String[] byteUnits = new String[] { ctx.getString(R.string.TB),
				ctx.getString(R.string.GB), ctx.getString(R.string.MB),
				ctx.getString(R.string.KB), };

		String[] hzUnits = new String[] { ctx.getString(R.string.THZ),
				ctx.getString(R.string.GHZ), ctx.getString(R.string.MHZ),
				ctx.getString(R.string.KHZ), };
				
		// Yields strings such as "1.5 / 2.4 <unit>": the used value, the total, then the unit
		// label taken from the total.
		String format = "%s / %s %s";
		ZItemDetail usages = item.getDetail();
		// CPU
		FormatedValue[] values = FormatHelper.formatTwoValues(
				usages.getCPUUsage() * 1000000L, usages.getCPUSize() * 1000000L,
				UnitType.HZ);
		String cpu = String.format(format,
				FormatHelper.formatValue(values[0]._Value, 10L),
				FormatHelper.formatValue(values[1]._Value, 10L),
				hzUnits[values[1]._Unit.ordinal()]);
		
		resources = resources.replace("$cpuUsage", cpu);
		

		// Memory
		values = FormatHelper.formatTwoValues(usages.getMemoryUsage()
				* (1024L * 1024), usages.getMemorySize() * (1024L * 1024),
				UnitType.BYTE);
		String memory = String.format(format,
				FormatHelper.formatValue(values[0]._Value),
				FormatHelper.formatValue(values[1]._Value),
				byteUnits[values[1]._Unit.ordinal()]);
		resources = resources.replace("$memoryUsage", memory);

		// Storage
		values = FormatHelper.formatTwoValues(
				usages.getDiskUsage() * (1024L * 1024), usages.getDiskSize()
						* (1024L * 1024), UnitType.BYTE);
		// A detail flag or an entity flag is enough to count as thin. A VM that is not thin shows
		// the thickProvisioned label in place of the used figure; hosts always show usage.
		boolean thin = usages.isThinProvisioned() || item.isThinProvisoned();
		boolean noShowStorage = item.isVM() && !thin;
		String storage;
		if (noShowStorage) {
			storage = String.format(format,
					ctx.getString(R.string.thickProvisioned),
					FormatHelper.formatValue(values[1]._Value),
					byteUnits[values[1]._Unit.ordinal()]);
		} else {
			storage = String.format(format,
					FormatHelper.formatValue(values[0]._Value),
					FormatHelper.formatValue(values[1]._Value),
					byteUnits[values[1]._Unit.ordinal()]);
		}
		
		resources = resources.replace("$storageUsage", storage);
		return resources;
    }
	/**
	 * Adds one property line for each of IP address, DNS name, guest OS and tools status, skipping
	 * values that StringUtil.isNull reports. strIds and values are parallel arrays, so both must
	 * keep the same length and order.
	 */
	private static String createVMDetails(Context ctx, ZEntityItem item) {
		String details = AssetsHelper.getTextFromAssets(ctx, "vm-details.txt");
		String propertyTempl = AssetsHelper.getTextFromAssets(ctx,
				"vm-details-property.txt");

		StringBuffer properties = new StringBuffer();
		int strIds[] = { R.string.ipAddressLabel, R.string.dnsLabel,
				R.string.guestLabel, R.string.toolLabel };

		String values[] = { item.getIPAddress(), item.getDNSName(),
				item.getOSType(),
				ToolStatus.getToolStatusTitle(ctx, item.getToolStatus(), false) };

		for (int index = 0; index < values.length; index++) {
			String value = values[index];
			if (!StringUtil.isNull(value)) {
				String name = ctx.getString(strIds[index]);
				properties.append(propertyTempl.replace("$name", name).replace(
						"$value", value));
			}
		}
		return details.replace("$properties", properties.toString());
	}

	/**
	 * Null model and processor names become empty strings; core and NIC counts are inserted as
	 * numbers, and uptime is formatted by DurationHelper.
	 */
	private static String createHostDetails(Context ctx, ZEntityItem item) {
		String blank = new String();
		String details = AssetsHelper.getTextFromAssets(ctx, "host-details.txt");

		return details
				.replace("$model", checkString(item.getModel(), blank))
				.replace("$processor",
						checkString(item.getProcessor(), blank))
				.replace("$coreCount", String.valueOf(item.getCoreCount()))
				.replace("$nicCount", String.valueOf(item.getNICCount()))
				.replace("$uptime",
						DurationHelper
								.formatLongDuration(ctx, item.getUptime()));

	}

	/**
	 * Creates Intent to share alert
	 * 
	 * @param ctx
	 *            Context
	 * @param alert
	 *            Alert to share
	 * @param articles
	 *            List of articles related to alerts
	 * @param title
	 *            Action bar title, put as Email subject
	 * @throws Exception
	 */
	public static Intent createShareIntent(Context ctx, ZAlert alert,
			String articles, String title) throws Exception {
		// Same flow as the entity overload, but driven by an alert. The articles argument is
		// inserted without a null check, so it must not be null.
		Intent msg = new Intent(android.content.Intent.ACTION_SEND);

		ZAccount account = CacheManager.getInstance()
				.getDefaultAccount(ctx);
		boolean useHtml = SettingsHelper.isEmailHtml();

		String blank = new String();
		ZEntityItem item = null;
		String alertLabel = blank;
		String alertName = blank;
		String alertInfo = blank;
		String alertLink = blank;
		String alertTime = blank;
		String alertLevel = blank;
		// Stays "red" unless the alert has a sync id, in which case the colour comes from the
		// alert level.
		String alertColor = "red";
		boolean realAlert = false;
		// A null alert leaves every alert field blank and, with no entity found, selects the
		// article template.
		if (alert != null) {
			alertLabel = "Alert:";
			alertName = alert.getName();
			alertInfo = alert.getInfo();

			String syncId = alert.getSyncId();
			// Only an alert with a sync id counts as real and gets a link, a start time, a level
			// title and a level colour.
			if (!StringUtil.isNull(syncId)) {
				realAlert = true;
				alertLink = AssetsHelper.getTextFromAssets(ctx, "alert-link.txt");
				alertLink = alertLink.replace("$alertId", syncId);

				alertTime = FormatHelper.formatFullTime(ctx,
						alert.getStartTimeUTC(), true);

				alertLevel = IconHelper.getAlertLevelTitle(ctx,
						alert.getAlertLevel());
				alertColor = IconHelper.getAlertTitleColor(ctx,
						alert.getAlertLevel());
			}

			long vmId = alert.getItemId();
			// A negative item id means no entity; otherwise the full cached item is fetched and
			// cast to ZEntityItem.
			if (vmId >= 0) {
				item = (ZEntityItem) CacheManager
						.getInstance().getFullItem(ctx, vmId);
			}

		}
		// VM details
		String vmLabel = blank;
		String vmName = blank;
		String vmLink = blank;
		String vmWebLink = blank;
		String relatedObjects = blank;
		String siblingObjects = blank;

		String commentLeft = useHtml ? "<!-- " : blank;
		String commentRight = useHtml ? " -->" : blank;

		String body;
		// Three cases: with an entity, the VM fields and related objects are filled in; with a
		// real alert but no entity, the same template is used with the VM placeholders left blank;
		// otherwise the article template is used.
		if (item != null) {
			body = AssetsHelper.getTextFromAssets(ctx,
					"alert-vm-share-fancy.txt");

			String vcenterHost = account.getServerAddress();
			String vcenterUUID = checkString(account.getServerUUID(), blank);
			vmLabel = item.getMOType().getDisplayName(ctx, false) + ":";
			vmName = item.getName();
			vmLink = AssetsHelper.getTextFromAssets(ctx, "vm-link.txt");
			vmLink = vmLink.replace("$vcenterHost", vcenterHost)
					.replace("$vcenterId", vcenterUUID)
					.replace("$vmId", item.getSyncId());

			vmWebLink = AssetsHelper.getTextFromAssets(ctx, "vm-web-link.txt");
			vmWebLink = vmWebLink.replace("$vcenterHost", vcenterHost)
					.replace("$vcenterId", vcenterUUID)
					.replace("$moType", item.getMOType().getSystemName())
					.replace("$vmId", item.getSyncId());

			if (item.isHost()) {
				relatedObjects = createHostRelatedObjects(ctx,
						vcenterHost, item);
			} else {
				relatedObjects = createVMRelatedObjects(ctx,
						vcenterHost, item);
			}
			siblingObjects = createSiblingObjects(ctx, item);
		} else if(realAlert){
			body = AssetsHelper
					.getTextFromAssets(ctx, "alert-vm-share-fancy.txt");
		} else{
			body = AssetsHelper.getTextFromAssets(ctx, "article-share-fancy.txt");
		}

		// Alert name and info are HTML-encoded; the link, time, level and colour are inserted as
		// they are.
		body = body.replace("$alertLabel", alertLabel)
				.replace("$alertName", htmlEncode(alertName))
				.replace("$alertInfo", htmlEncode(alertInfo))
				.replace("$alertLink", alertLink).replace("$alertTime", alertTime)
				.replace("$alertLevel", alertLevel)
				.replace("$alertColor", alertColor);
		body = body.replace("$vmLabel", vmLabel)
				.replace("$vmName", htmlEncode(vmName))
				.replace("$vmLink", vmLink).replace("$vmWebLink", vmWebLink)
				.replace("$relatedObjects", relatedObjects)
				.replace("$siblingObjects", siblingObjects)
				.replace("$articles", articles)
				.replace("$commentLeft", commentLeft)
				.replace("$commentRight", commentRight);

		boolean useAttachment = useHtml;
		if (useAttachment) {
			File tmpFile = GlobalHelper.createTempFile("alert", ".html");
			FileUtil.writeTextFile(
					tmpFile.getAbsolutePath(),
					"<html>\n<body>\n" + body + "\n</body>\n</html>");

			msg.putExtra(Intent.EXTRA_STREAM,
					DataFileProvider.buildDataFileUri(tmpFile));
			msg.setType("text/plain");
		}

		if (useHtml) {
			msg.putExtra(Intent.EXTRA_TEXT, body);
		} else {
			String fixedBody = fixHtmlBody(body);
			msg.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(fixedBody));
		}
		msg.setType("text/html");
		String subject = ctx.getString(R.string.alertShareFmt, title);
		msg.putExtra(Intent.EXTRA_SUBJECT, subject);

		return msg;
	}

	/**
	 * Creates html to show resources related to entity
	 * 
	 * @param ctx
	 *            Context
	 * @param vcenterHost
	 *            Host name
	 * @param vm
	 *            ItemEntity
	 * @return HTML string with related entities and alerts
	 */
	public static String createVMRelatedObjects(Context ctx,
			String vcenterHost, ZEntityItem vm) {
		String blank = new String();
		String cluster = blank;
		String clusterAlerts = blank;
		String resPool = blank;
		String resPoolAlerts = blank;

		String relatedObjects = AssetsHelper.getTextFromAssets(ctx,
				"related-objects.txt");
		String moTempl = AssetsHelper.getTextFromAssets(ctx,
				"related-object-mo-single.txt");
		String mosTempl = AssetsHelper.getTextFromAssets(ctx,
				"related-object-mo.txt");
		String moAlertTempl = AssetsHelper.getTextFromAssets(ctx,
				"related-object-alert.txt");

		// The host name is made non-null here, so the equals calls below cannot throw even when
		// the cluster or pool name is null.
		String hostName = checkString(vm.getHostName(), blank);
		String clusterName = vm.getClusterName();
		String resPoolName = vm.getResourcePoolName();

		// Cluster
		if (!hostName.equals(clusterName) && !StringUtil.isNull(clusterName)) {
			cluster = moTempl.replace("$moLabel", ctx.getString(R.string.clusterLabel)).
					replace("$moName", clusterName);
			clusterAlerts = createShareMOAlerts(ctx, vm.getClusterMO()
					.getRowId(), moAlertTempl, MOType.CR);
		}

		// Resource pool
		if (!hostName.equals(resPoolName) && !StringUtil.isNull(resPoolName)) {
			resPool = moTempl.replace("$moLabel", ctx.getString(R.string.resourcePoolLabel)).
					replace("$moName", resPoolName);
			resPoolAlerts = createShareMOAlerts(ctx, vm.getResourcePoolMO()
					.getRowId(), moAlertTempl, MOType.RP);
		}
		return relatedObjects
				.replace("$vcenterHost", vcenterHost)
				.replace("$clusterMO", cluster)
				.replace("$clusterAlerts", clusterAlerts)
				.replace("$hostName", hostName)
				.replace("$hostAlerts", createShareMOAlerts(ctx, vm.getHostMO()
						.getItemId(), moAlertTempl, MOType.HS))
				.replace("$resourcePoolMO", resPool)
				.replace("$resourcePoolAlerts", resPoolAlerts)
				.replace("$storeCount",
						String.valueOf(vm.getStorageMOs().size()))
				.replace("$relatedStores",
						createRelatedMOs(ctx, vm.getStorageMOs(), mosTempl, moAlertTempl))
				.replace("$networkCount",
						String.valueOf(vm.getNetworkMOs().size()))
				.replace("$relatedNetworks",
						createRelatedMOs(ctx, vm.getNetworkMOs(), mosTempl, moAlertTempl));
	}

	/**
	 * Host version of the related-objects block: the host's VMs, its cluster, datastores and
	 * networks. hostName is not null-guarded, so the host must have a name or equals throws.
	 */
	public static String createHostRelatedObjects(Context ctx,
			String vcenterHost, ZEntityItem hs) {
		String blank = new String();
		String relatedObjects = AssetsHelper.getTextFromAssets(ctx,
				"related-objects-host.txt");
		String moTempl = AssetsHelper.getTextFromAssets(ctx,
				"related-object-mo-single.txt");
		String mosTempl = AssetsHelper.getTextFromAssets(ctx,
				"related-object-mo.txt");
		String moAlertTempl = AssetsHelper.getTextFromAssets(ctx,
				"related-object-alert.txt");

		String hostVMs = blank;
		StringBuffer relatedVMs = new StringBuffer();
		List<ZItem> vms = hs.getHostVMs();
		// The VM section appears only when the host has VMs; each VM line is followed by the
		// alerts queried for it as MOType.VM.
		if (vms.size() > 0) {
			hostVMs = AssetsHelper.getTextFromAssets(ctx,
					"related-object-host-vms.txt");
			for (ZItem vm : vms) {
				relatedVMs.append(mosTempl.replace("$moName",
						vm.getDisplayName()));
				relatedVMs.append(createShareMOAlerts(ctx, vm.getRowId(),
						moAlertTempl, MOType.VM));
			}
			hostVMs = hostVMs
					.replace("$vmCount", String.valueOf(vms.size()))
					.replace("$relatedVMs", relatedVMs.toString());
		}

		String hostName = hs.getName();
		String cluster = blank;
		String clusterAlerts = blank;
		String clusterName = hs.getClusterName();
		if (!hostName.equals(clusterName) && !StringUtil.isNull(clusterName)) {
			cluster = moTempl.replace("$moLabel",
					ctx.getString(R.string.clusterLabel)).replace("$moName",
					clusterName);
			clusterAlerts = createShareMOAlerts(ctx, hs.getClusterMO()
					.getRowId(), moAlertTempl, MOType.CR);
		}

		return relatedObjects
				.replace("$vcenterHost", vcenterHost)
				.replace("$clusterMO", cluster)
				.replace("$clusterAlerts", clusterAlerts)
				.replace("$hostVMs", hostVMs)
				.replace("$storeCount",
						String.valueOf(hs.getStorageMOs().size()))
				.replace("$relatedStores",
						createRelatedMOs(ctx, hs.getStorageMOs(), mosTempl, moAlertTempl))
				.replace("$networkCount",
						String.valueOf(hs.getNetworkMOs().size()))
				.replace("$relatedNetworks",
						createRelatedMOs(ctx, hs.getNetworkMOs(), mosTempl, moAlertTempl));
	}
	
	/**
	 * Lists the entity's siblings from the cache, each followed by its alerts, under a label
	 * chosen by whether the item is a host. No siblings gives an empty string, which removes the
	 * whole section.
	 */
	public static String createSiblingObjects(Context ctx, ZEntityItem item){
		String siblingObjects = AssetsHelper.getTextFromAssets(ctx,
				"sibling-objects.txt");
		String moTempl = AssetsHelper.getTextFromAssets(ctx,
				"related-object-mo.txt");
		String moAlertTempl = AssetsHelper.getTextFromAssets(ctx,
				"related-object-alert.txt");
		List<ZItem> siblings = CacheManager.getInstance()
				.getEntitySiblings(ctx, item, false);
		if (siblings.size() == 0) {
			siblingObjects = new String();
		} else {
			StringBuffer siblingMOs = new StringBuffer();
			for (ZItem mo : siblings) {
				siblingMOs.append(moTempl.replace("$moName",
						mo.getDisplayName()));
				siblingMOs.append(createShareMOAlerts(ctx, mo.getRowId(),
						moAlertTempl, mo.getMOType()));
			}
			siblingObjects = siblingObjects
					.replace(
							"$siblingName",
							ctx.getString(item.isHost() ? R.string.siblingHostLabel
									: R.string.siblingLabel))
					.replace("$siblingCount",
							String.valueOf(siblings.size()))
					.replace("$slibingMOs", siblingMOs.toString());
		}
		return  siblingObjects;
	}

	/**
	 * Emits one line per MO using its full name, each followed by its alerts queried as MOType.MO;
	 * an empty list gives an empty string.
	 */
	public static String createRelatedMOs(Context ctx,
			List<ZItemDetail> mos, String moTempl, String moAlertTempl) {
		StringBuffer relatedMOs = new StringBuffer();
		for (ZItemDetail mo : mos) {
			relatedMOs.append(moTempl.replace("$moName", mo.getFullName()));
			relatedMOs.append(createShareMOAlerts(ctx, mo.getRowId(),
					moAlertTempl, MOType.MO));
		}
		return relatedMOs.toString();
	}

	/**
	 * Only opening tags followed by a space (that is, tags with attributes) are rewritten, so a
	 * bare "<table>" stays as it is; closing tags are always replaced, and each row ends with a
	 * line break.
	 */
	private static String fixHtmlBody(String body) {
		return body.replace("<table ", "<p ").replace("</table>", "</p>")
				.replace("<tr ", "<p ").replace("</tr>", "</p><br/>")
				.replace("<td ", "<span ").replace("</td>", "</span>");
	}

	/**
	 * Queries the cache for alerts on one managed object and renders each with its name and level
	 * colour, one per line; no alerts gives an empty string.
	 */
	private static String createShareMOAlerts(Context ctx, long moId,
			String template, MOType moType) {
		StringBuffer buf = new StringBuffer();
		List<ZAlert> alerts = CacheManager
				.getInstance().queryMOAlerts(ctx, moId, moType);
		for (ZAlert alert : alerts) {
			String alertColor = IconHelper.getAlertTitleColor(ctx,
					alert.getAlertLevel());
			String alertInfo = template.replace("$alertName", alert.getName())
					.replace("$alertColor", alertColor);
			buf.append(alertInfo);
			buf.append('\n');
		}
		return buf.toString();
	}

	/**
	 * Concatenates the alert lines of every MO in the list, each looked up by row id with the same
	 * type.
	 */
	private static String createShareMOAlerts(Context ctx,
			List<ZItemDetail> mos, String template, MOType moType) {
		StringBuffer buf = new StringBuffer();
		for (ZItemDetail mo : mos) {
			buf.append(createShareMOAlerts(ctx, mo.getRowId(),
					template, moType));
		}
		return buf.toString();
	}
	
	/**
	 * Fills an article template. For web articles the source is the host part of the content URI;
	 * for others it is the kbase label. A non-empty quote is wrapped in double quotes and a null
	 * info becomes empty. Name, quote and info are HTML-encoded, while the content URI and source
	 * are inserted as they are, so the content URI must be non-null.
	 */
	public static String createShareArticle(Context ctx, String template, ZAlertArticle art) {
		String quote = art.getQuote();
		String info = art.getInfo();
		String source;
		if (art.isWebArticle()) {
			Uri href = Uri.parse(art.getContentUri());
			source = href.getHost();
		} else {
			source = ctx.getString(R.string.kbase);
		}
		if (StringUtil.isNull(quote)) {
			quote = new String();
		} else {
			quote = "\"" + quote + "\"";
		}
		if (info == null) {
			info = new String();
		}
		String articleBody = template
				.replace("$contentUri", art.getContentUri())
				.replace("$source", source)
				.replace("$article", htmlEncode(art.getName()))
				.replace("$quote", htmlEncode(quote))
				.replace("$info", htmlEncode(info));

		return articleBody;
	}

	/**
	 * Maps null to an empty string so callers can pass the result straight to String.replace
	 * without a null check.
	 */
	private static String htmlEncode(String str) {
		return str != null ? HtmlUtil.escapeCharacterToDisplay(str)
				: new String();
	}

	/**
	 * Returns def only when str is null; empty strings pass through unchanged.
	 */
	private static String checkString(String str, String def) {
		return str != null ? str : def;
	}

}
