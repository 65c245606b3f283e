/*
 * Reads the server's inventory XML with the DOM parser and offers lookups over it: objects by type
 * or id, an object's property elements, and the text of a tag inside one. vmAlarms and task build
 * on these to give the alarm rows and tasks a test expects. Each instance parses the file anew and
 * keeps its own document.
 */
package com.vmware.beacon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** The vCenter stand-in's inventory file (stubs/vcenter/inventory.xml), read for what the app should show of it. */
final class InventoryFile {
	private final Document _Doc;

	InventoryFile() throws Exception {
		_Doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/vcenter/inventory.xml"));
	}

	/** The managed objects of a type, in the file's order. */
	List<Element> objects(String type) {
		List<Element> found = new ArrayList<Element>();
		NodeList objects = _Doc.getElementsByTagName("object");
		for (int i = 0; i < objects.getLength(); i++) {
			Element object = (Element) objects.item(i);
			if (type.equals(object.getAttribute("type"))) {
				found.add(object);
			}
		}
		return found;
	}

	/**
	 * First object in file order with the id, or null.
	 */
	Element object(String id) {
		NodeList objects = _Doc.getElementsByTagName("object");
		for (int i = 0; i < objects.getLength(); i++) {
			if (id.equals(((Element) objects.item(i)).getAttribute("id"))) {
				return (Element) objects.item(i);
			}
		}
		return null;
	}

	/** The alarms triggered on VMs: the alarm's name, the VM's name and the alarm's description for each. */
	List<String[]> vmAlarms() {
		List<String[]> alarms = new ArrayList<String[]>();
		for (Element vm : objects("VirtualMachine")) {
			Element states = prop(vm, "triggeredAlarmState");
			// A VM without triggered alarm states adds no rows; each alarm id listed adds one row,
			// read from that alarm object's info property.
			NodeList ids = states == null ? null : states.getElementsByTagName("alarm");
			for (int i = 0; ids != null && i < ids.getLength(); i++) {
				Element info = prop(object(ids.item(i).getTextContent()), "info");
				alarms.add(new String[] { text(info, "name"), prop(vm, "name").getTextContent(), text(info, "description") });
			}
		}
		return alarms;
	}

	/** The first task in a state (running, success, error). */
	Element task(String state) {
		for (Element task : objects("Task")) {
			// Tasks are checked in file order, so the earliest task in the state wins; null when
			// none is.
			if (state.equals(text(prop(task, "info"), "state"))) {
				return task;
			}
		}
		return null;
	}

	/** A stored property of an object (its element, which holds text or nested XML), or null. */
	static Element prop(Element object, String path) {
		// getElementsByTagName searches all descendants, so a nested prop with the path also
		// matches; the first in document order is returned.
		NodeList props = object.getElementsByTagName("prop");
		for (int i = 0; i < props.getLength(); i++) {
			if (path.equals(((Element) props.item(i)).getAttribute("path"))) {
				return (Element) props.item(i);
			}
		}
		return null;
	}

	/** The text of the first element of a tag inside an element ("" when there is none). */
	static String text(Element element, String tag) {
		NodeList found = element.getElementsByTagName(tag);
		return found.getLength() == 0 ? "" : found.item(0).getTextContent();
	}
}
