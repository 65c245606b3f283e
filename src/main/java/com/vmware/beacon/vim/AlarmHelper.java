/*
 * Builds an alarm definition update request from an existing definition's XML and a JSON set of
 * email changes. changeAlarmDef parses the original and moves its name, description, enabled flag,
 * expression and group action into a request loaded from the alarmdef-cmd-req.xml asset. It then
 * rewrites or drops the email action and returns the request as a string. findActionNode finds
 * actions by their xsi:type attribute, and hasChildAction decides whether an emptied group is
 * kept.
 */
package com.vmware.beacon.vim;

import android.content.Context;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.util.XmlUtil;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlarmHelper {
	private static Logger _Logger = Logger.getLogger(AlarmHelper.class);
	
	/**
	 * The template's SendEmailAction must sit inside an action whose parent, the group, is a
	 * direct child of spec; otherwise removeChild throws a DOMException. The template group is
	 * detached first so that only one group, the original's or the template's, is appended after
	 * the four copied fields.
	 */
	public static String changeAlarmDef(Context ctx, VIMClientContract.ZAlertDef alertDef, String orgDefXml, JSONObject changes) throws Exception {
		Document doc = XmlUtil.createDocument(orgDefXml);
		Node config = doc.getElementsByTagName("val").item(0);
		Node name = XmlUtil.findFirstChildByTagName(config, "name");
		Node descr = XmlUtil.findFirstChildByTagName(config, "description");
		Node expr = XmlUtil.findFirstChildByTagName(config, "expression");
		Node enable = XmlUtil.findFirstChildByTagName(config, "enabled");
		NodeList actions = doc.getElementsByTagName("action");
		Node group = findActionNode(actions, "GroupAlarmAction");
		Node email = findActionNode(actions, "SendEmailAction");
		
		String body = AssetsHelper.getTextFromAssets("alarmdef-cmd-req.xml");
		body = body.replace("$alarmDefId", alertDef.getSyncId());
		Document newDoc = XmlUtil.createDocument(body);
		Node newConfig = newDoc.getElementsByTagName("spec").item(0);
		NodeList newActions = newDoc.getElementsByTagName("action");
		Node newEmail = findActionNode(newActions, "SendEmailAction");
		Node newAction = newEmail.getParentNode();
		Node newGroup = newAction.getParentNode();
		newConfig.removeChild(newGroup);
		if(group != null) {
			if(email != null) {
				// Reusing the original email node keeps its other settings, and the node moves
				// into newDoc along with the adopted group.
				newEmail = email;
			} else {
				_Logger.infoCat("----No Email TriggerAction, add a new");
				// The template's email action is adopted into the old document first, then carried
				// back into newDoc with the group below.
				group.appendChild(doc.adoptNode(newAction));
			}
			newGroup = newDoc.adoptNode(group);
		} else {
			_Logger.infoCat("----No GroupAction");
		}
		newConfig.appendChild(newDoc.adoptNode(name));
		newConfig.appendChild(newDoc.adoptNode(descr));
		newConfig.appendChild(newDoc.adoptNode(enable));
		newConfig.appendChild(newDoc.adoptNode(expr));
		newConfig.appendChild(newGroup);
		
		String emptyStr = new String();
		String recipients = changes.optString("toList", emptyStr);
		String content = changes.optString("body", emptyStr);
		
		// With no recipients the email action is removed, and a group left without any action
		// child is dropped entirely.
		if(StringUtil.isNull(recipients)) {
			newGroup.removeChild(newEmail.getParentNode());
			if(!hasChildAction(newGroup)) {
				newConfig.removeChild(newGroup);
			}
		} else {
			// Example: body "Disk full" becomes "\nDisk full", while an empty body stays empty.
			if(content.length() > 0 && ! content.startsWith("\n")) {
				content = "\n" + content;
			}
			Node toList = XmlUtil.findFirstChildByTagName(newEmail, "toList");
			toList.setTextContent(recipients);
			Node bodyNode = XmlUtil.findFirstChildByTagName(newEmail, "body");
			bodyNode.setTextContent(content);
		}
		return XmlUtil.documentToString(newDoc);
	}
	
	private static boolean hasChildAction(Node node) {
		boolean has = false;
		NodeList nodes = node.getChildNodes();
		for (int ichild = 0; ichild < nodes.getLength(); ichild++) {
			Node child = nodes.item(ichild);
			if(child instanceof Element) {
				if(child.getNodeName().equalsIgnoreCase("action")) {
					has = true;
					break;
				}
			}
		}
		return has;
	}
	
	/**
	 * Returns the first node whose xsi:type equals type exactly, or null; every node in the list
	 * must carry that attribute.
	 */
	private static Node findActionNode(NodeList nodes, final String type) {
		Node actionNode = null;
		for (int iact = 0; iact < nodes.getLength(); iact++) {
			Node action = nodes.item(iact);
			String actionType = action.getAttributes().getNamedItem("xsi:type").getNodeValue();
			if(actionType.equals(type)) {
				actionNode = action;
				break;
			}
		}
		return actionNode;
	}
}
