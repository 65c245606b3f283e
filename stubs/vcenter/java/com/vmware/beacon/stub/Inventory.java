/*
 * Part of the vCenter stand-in (see VCenterStub): the inventory held as a DOM tree loaded from
 * inventory.xml. Every managed object is <object type="T" id="id"> with one <prop path="p"
 * xsi:type="..."> per property path; a prop holds text, a managed object reference (type
 * attribute) or nested XML in the vim25 data shape. Values are answered by path; a path below a
 * stored prop (e.g. "info.state" under "info") is read from the nested XML. Times written as
 * "@now", "@now-2h", "@now+30m" are turned into UTC timestamps when the file is loaded.
 */
package com.vmware.beacon.stub;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Inventory {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final Pattern NOW = Pattern.compile("@now(?:([+-])(\\d+)([smhd]))?");
    private static final Pattern NUM_SUFFIX = Pattern.compile("-(\\d+)$");

    /** Subtype -> supertype, for matching PropertySpec/TraversalSpec types and view types. */
    private static final Map<String, String> SUPER = new HashMap<>();
    static {
        // The table covers only the types listed; others, such as StoragePod (a Folder in the
        // vim25 API) or VmwareDistributedVirtualSwitch (a DistributedVirtualSwitch there), have no
        // entry, so isA matches them only to their own name, to ManagedObject and to a null base.
        String[][] pairs = {
            {"ManagedEntity", "ExtensibleManagedObject"}, {"ExtensibleManagedObject", "ManagedObject"},
            {"Folder", "ManagedEntity"}, {"Datacenter", "ManagedEntity"}, {"ComputeResource", "ManagedEntity"},
            {"ClusterComputeResource", "ComputeResource"}, {"ResourcePool", "ManagedEntity"},
            {"VirtualApp", "ResourcePool"}, {"HostSystem", "ManagedEntity"}, {"VirtualMachine", "ManagedEntity"},
            {"Datastore", "ManagedEntity"}, {"Network", "ManagedEntity"}, {"DistributedVirtualPortgroup", "Network"},
            {"OpaqueNetwork", "Network"}, {"DistributedVirtualSwitch", "ManagedEntity"},
            {"Alarm", "ExtensibleManagedObject"}, {"ScheduledTask", "ExtensibleManagedObject"},
            {"Task", "ExtensibleManagedObject"}, {"VirtualMachineSnapshot", "ExtensibleManagedObject"},
            {"ContainerView", "ManagedObjectView"}, {"ListView", "ManagedObjectView"},
            {"InventoryView", "ManagedObjectView"}, {"ManagedObjectView", "View"}, {"View", "ManagedObject"},
            {"TaskHistoryCollector", "HistoryCollector"}, {"EventHistoryCollector", "HistoryCollector"},
            {"HistoryCollector", "ManagedObject"},
        };
        for (String[] p : pairs)
            SUPER.put(p[0], p[1]);
    }

    final Document doc;
    final Element root;
    final Map<String, Element> objects = new LinkedHashMap<>();
    final Element serviceContent;
    final Element events;
    final Element perfData;
    final String user;
    final String password;
    String mksHost;
    int mksPort;
    private long nextId;
    private long nextEventKey;

    private Inventory(Document doc) {
        this.doc = doc;
        this.root = doc.getDocumentElement();
        Xml.strip(root);
        resolveTimes(root, System.currentTimeMillis());
        Element account = Xml.child(root, "account");
        user = account == null ? "root" : account.getAttribute("user");
        password = account == null ? "" : account.getAttribute("password");
        serviceContent = Xml.child(root, "serviceContent");
        Element ev = Xml.child(root, "events");
        if (ev == null)
            ev = Xml.add(root, "events", null);
        events = ev;
        Element pd = Xml.child(root, "perfData");
        if (pd == null)
            pd = Xml.add(root, "perfData", null);
        perfData = pd;
        Element mks = Xml.child(root, "mks");
        mksHost = mks != null && mks.hasAttribute("host") ? mks.getAttribute("host") : "127.0.0.1";
        mksPort = mks != null && mks.hasAttribute("port") ? Integer.parseInt(mks.getAttribute("port")) : 902;
        long maxId = 0;
        for (Element o : Xml.children(root, "object")) {
            objects.put(o.getAttribute("id"), o);
            maxId = Math.max(maxId, suffix(o.getAttribute("id")));
        }
        // snapshot ids live inside the snapshot trees
        for (Element n : descendants(root, "snapshot"))
            if (n.hasAttribute("type"))
                maxId = Math.max(maxId, suffix(n.getTextContent().trim()));
        nextId = maxId + 1;
        long maxKey = 0;
        for (Element e : Xml.children(events))
            maxKey = Math.max(maxKey, parseLong(Xml.childText(e, "key"), 0));
        nextEventKey = maxKey + 1;
    }

    static Inventory load(Path file) throws Exception {
        try (InputStream is = Files.newInputStream(file)) {
            return new Inventory(Xml.parse(is));
        }
    }

    private static long suffix(String id) {
        Matcher m = NUM_SUFFIX.matcher(id);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void resolveTimes(Element e, long now) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                resolveTimes((Element) n, now);
            else if (n.getNodeType() == Node.TEXT_NODE) {
                String v = n.getNodeValue().trim();
                Matcher m = NOW.matcher(v);
                if (m.matches())
                    n.setNodeValue(iso(now + offset(m)));
            }
        }
    }

    private static long offset(Matcher m) {
        if (m.group(1) == null)
            return 0;
        long amount = Long.parseLong(m.group(2));
        long unit;
        switch (m.group(3)) {
        case "s": unit = 1000L; break;
        case "m": unit = 60_000L; break;
        case "h": unit = 3_600_000L; break;
        default: unit = 86_400_000L;
        }
        return (m.group(1).equals("-") ? -1 : 1) * amount * unit;
    }

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    static String now() {
        return iso(System.currentTimeMillis());
    }

    static long millis(String iso) {
        try {
            return Instant.parse(iso.trim()).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean isA(String type, String base) {
        if (base == null || base.equals("ManagedObject"))
            return true;
        for (String t = type; t != null; t = SUPER.get(t))
            if (t.equals(base))
                return true;
        return false;
    }

    static List<Element> descendants(Element e, String localName) {
        List<Element> list = new ArrayList<>();
        Deque<Element> stack = new ArrayDeque<>();
        stack.push(e);
        while (!stack.isEmpty()) {
            Element cur = stack.pop();
            for (Element c : Xml.children(cur)) {
                if (Xml.name(c).equals(localName))
                    list.add(c);
                stack.push(c);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ objects

    Element object(String id) {
        return id == null ? null : objects.get(id);
    }

    static String type(Element obj) {
        return obj.getAttribute("type");
    }

    static String id(Element obj) {
        return obj.getAttribute("id");
    }

    List<Element> objectsOfType(String base) {
        List<Element> list = new ArrayList<>();
        for (Element o : objects.values())
            if (isA(type(o), base))
                list.add(o);
        return list;
    }

    String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    long newEventKey() {
        return nextEventKey++;
    }

    Element newObject(String type, String id) {
        Element o = doc.createElementNS(null, "object");
        o.setAttribute("type", type);
        o.setAttribute("id", id);
        root.appendChild(o);
        objects.put(id, o);
        return o;
    }

    // ------------------------------------------------------------------ properties

    /** The stored <prop> for exactly this path, or null. */
    Element prop(Element obj, String path) {
        for (Element p : Xml.children(obj, "prop"))
            if (path.equals(p.getAttribute("path")))
                return p;
        return null;
    }

    /** Stored props of an object, in file order. */
    List<Element> props(Element obj) {
        return Xml.children(obj, "prop");
    }

    /**
     * The element holding the value of path: the stored prop, or the nested element reached from
     * the longest stored prefix (first match per step). Null when unset.
     */
    Element value(Element obj, String path) {
        Element p = prop(obj, path);
        if (p != null)
            return p;
        String prefix = path;
        int dot;
        while ((dot = prefix.lastIndexOf('.')) > 0) {
            prefix = prefix.substring(0, dot);
            Element base = prop(obj, prefix);
            if (base != null) {
                Element cur = base;
                for (String seg : path.substring(prefix.length() + 1).split("\\.")) {
                    cur = Xml.child(cur, seg);
                    if (cur == null)
                        return null;
                }
                return cur;
            }
        }
        return null;
    }

    String str(Element obj, String path) {
        Element v = value(obj, path);
        return v == null || Xml.hasElementChildren(v) ? null : v.getTextContent().trim();
    }

    long num(Element obj, String path, long def) {
        return parseLong(str(obj, path), def);
    }

    boolean bool(Element obj, String path) {
        return Boolean.parseBoolean(str(obj, path));
    }

    /** Sets a simple value; a path under a stored prefix prop is set inside its nested XML. */
    Element set(Element obj, String path, String xsiType, String text) {
        Element target = prop(obj, path);
        if (target == null) {
            target = nestedTarget(obj, path);
            if (target == null) {
                target = newProp(obj, path, xsiType);
            }
        }
        while (target.getFirstChild() != null)
            target.removeChild(target.getFirstChild());
        target.setTextContent(text);
        return target;
    }

    /** Sets the value only when the object already has it (mirrors such as summary.runtime.*). */
    void setIfPresent(Element obj, String path, String text) {
        Element v = value(obj, path);
        if (v != null)
            v.setTextContent(text);
    }

    Element setRef(Element obj, String path, String refType, String id) {
        Element p = set(obj, path, "ManagedObjectReference", id);
        p.setAttribute("type", refType);
        return p;
    }

    /** Replaces (or creates) the prop with an empty element of the given xsi:type, for nested XML. */
    Element setXml(Element obj, String path, String xsiType) {
        remove(obj, path);
        return newProp(obj, path, xsiType);
    }

    void remove(Element obj, String path) {
        Element p = prop(obj, path);
        if (p != null)
            obj.removeChild(p);
    }

    private Element newProp(Element obj, String path, String xsiType) {
        Element p = doc.createElementNS(null, "prop");
        p.setAttribute("path", path);
        if (xsiType != null)
            Xml.setXsiType(p, xsiType);
        obj.appendChild(p);
        return p;
    }

    private Element nestedTarget(Element obj, String path) {
        String prefix = path;
        int dot;
        while ((dot = prefix.lastIndexOf('.')) > 0) {
            prefix = prefix.substring(0, dot);
            Element base = prop(obj, prefix);
            if (base != null) {
                Element cur = base;
                for (String seg : path.substring(prefix.length() + 1).split("\\.")) {
                    Element next = Xml.child(cur, seg);
                    if (next == null)
                        next = Xml.add(cur, seg, null);
                    cur = next;
                }
                return cur;
            }
        }
        return null;
    }

    /** Managed object ids held by a value: one reference, or the references of an array. */
    List<String> refs(Element obj, String path) {
        return refs(value(obj, path));
    }

    static List<String> refs(Element v) {
        List<String> list = new ArrayList<>();
        if (v == null)
            return list;
        if (!Xml.hasElementChildren(v)) {
            if (v.hasAttribute("type") && !v.getTextContent().trim().isEmpty())
                list.add(v.getTextContent().trim());
            return list;
        }
        for (Element c : Xml.children(v))
            if (c.hasAttribute("type"))
                list.add(c.getTextContent().trim());
        return list;
    }

    void addRef(Element obj, String path, String type, String id) {
        Element p = prop(obj, path);
        if (p == null)
            p = newProp(obj, path, "ArrayOfManagedObjectReference");
        for (Element c : Xml.children(p))
            if (id.equals(c.getTextContent().trim()))
                return;
        Xml.addRef(p, "ManagedObjectReference", type, id);
    }

    void removeRef(Element obj, String path, String id) {
        Element p = prop(obj, path);
        if (p == null)
            return;
        for (Element c : Xml.children(p))
            if (id.equals(c.getTextContent().trim()))
                p.removeChild(c);
    }

    // ------------------------------------------------------------------ inventory tree

    /** Child entities in the inventory tree (what a recursive container view descends into). */
    List<String> childEntities(Element obj) {
        String t = type(obj);
        List<String> ids = new ArrayList<>();
        if (isA(t, "Folder"))
            ids.addAll(refs(obj, "childEntity"));
        else if (isA(t, "Datacenter")) {
            for (String p : new String[] {"vmFolder", "hostFolder", "datastoreFolder", "networkFolder"})
                ids.addAll(refs(obj, p));
        } else if (isA(t, "ComputeResource")) {
            ids.addAll(refs(obj, "host"));
            ids.addAll(refs(obj, "resourcePool"));
        } else if (isA(t, "ResourcePool")) {
            ids.addAll(refs(obj, "resourcePool"));
            ids.addAll(refs(obj, "vm"));
        }
        return ids;
    }

    /** All entities below obj (not obj itself), breadth first, without repeats. */
    List<Element> descendantEntities(Element obj, boolean recursive) {
        Set<String> seen = new LinkedHashSet<>();
        Deque<Element> queue = new ArrayDeque<>();
        queue.add(obj);
        seen.add(id(obj));
        List<Element> out = new ArrayList<>();
        while (!queue.isEmpty()) {
            Element cur = queue.poll();
            for (String cid : childEntities(cur)) {
                Element c = object(cid);
                if (c == null || !seen.add(cid))
                    continue;
                out.add(c);
                if (recursive)
                    queue.add(c);
            }
        }
        return out;
    }

    /** The nearest ancestor (by "parent", or a VM's host for hosts) of the given type. */
    Element ancestor(Element obj, String base) {
        Element cur = obj;
        for (int guard = 0; cur != null && guard < 32; guard++) {
            if (cur != obj && isA(type(cur), base))
                return cur;
            String parent = str(cur, "parent");
            // In the vim25 API a VM inside a vApp has parentVApp instead of parent; with no parent
            // here, the walk goes on through runtime.host, so such a VM's datacenter or cluster is
            // found by way of its host.
            if (parent == null && isA(type(cur), "VirtualMachine"))
                parent = str(cur, "runtime.host");
            cur = object(parent);
        }
        return null;
    }

    String name(Element obj) {
        String n = obj == null ? null : str(obj, "name");
        return n == null ? (obj == null ? "" : id(obj)) : n;
    }

    // ------------------------------------------------------------------ events

    /**
     * Appends an event about entity (its vm/host/computeResource/datacenter/ds/net arguments are
     * filled from the inventory) and returns it so callers may add type-specific fields, which go
     * before fullFormattedMessage.
     */
    Element addEvent(String eventType, Element entity, String user, long chainId, String message) {
        Element ev = doc.createElementNS(null, "Event");
        Xml.setXsiType(ev, eventType);
        long key = newEventKey();
        Xml.add(ev, "key", String.valueOf(key));
        Xml.add(ev, "chainId", String.valueOf(chainId < 0 ? key : chainId));
        Xml.add(ev, "createdTime", now());
        Xml.add(ev, "userName", user == null ? "" : user);
        if (entity != null) {
            String t = type(entity);
            Element dc = isA(t, "Datacenter") ? entity : ancestor(entity, "Datacenter");
            Element host = isA(t, "HostSystem") ? entity
                    : isA(t, "VirtualMachine") ? object(str(entity, "runtime.host")) : null;
            Element cr = isA(t, "ComputeResource") ? entity : host != null ? ancestor(host, "ComputeResource") : null;
            if (dc != null)
                entityArg(ev, "datacenter", dc);
            if (cr != null)
                entityArg(ev, "computeResource", cr);
            if (host != null)
                entityArg(ev, "host", host);
            if (isA(t, "VirtualMachine"))
                entityArg(ev, "vm", entity);
            if (isA(t, "Datastore"))
                entityArg(ev, "ds", entity);
            if (isA(t, "Network"))
                entityArg(ev, "net", entity);
        }
        Xml.add(ev, "fullFormattedMessage", message);
        events.appendChild(ev);
        return ev;
    }

    private void entityArg(Element ev, String tag, Element entity) {
        Element arg = Xml.add(ev, tag, null);
        Xml.add(arg, "name", name(entity));
        Xml.addRef(arg, tag, type(entity), id(entity));
    }

    /** Entity ids an event is about (the references inside its entity arguments). */
    static List<String> eventEntities(Element ev) {
        List<String> ids = new ArrayList<>();
        for (String tag : new String[] {"datacenter", "computeResource", "host", "vm", "ds", "net", "dvs"}) {
            Element arg = Xml.child(ev, tag);
            if (arg != null)
                ids.addAll(refs(Xml.child(arg, tag)));
        }
        // events about an alarm or other entity carry it in "entity" (AlarmEvent and others)
        Element ent = Xml.child(ev, "entity");
        if (ent != null) {
            Element inner = Xml.child(ent, "entity");
            ids.addAll(refs(inner != null ? inner : ent));
        }
        return ids;
    }

    /** Moves an element in front of its fullFormattedMessage sibling (vim25 field order). */
    static void beforeMessage(Element ev, Element field) {
        Element msg = Xml.child(ev, "fullFormattedMessage");
        if (msg != null)
            ev.insertBefore(field, msg);
    }
}
