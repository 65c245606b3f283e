/*
 * Part of the vCenter stand-in (see VCenterStub): answers the vim25 SOAP methods by name from the
 * Inventory and changes it when a command runs. Commands create Task objects (property "info",
 * a TaskInfo) that end in state success or error, and log events; after a command changed states the
 * alarms made of state expressions are evaluated, triggering or clearing their alarm states.
 */
package com.vmware.beacon.stub;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class VimService {

    /** One SOAP answer: HTTP status, body and an optional Set-Cookie value. */
    static final class Reply {
        final int status;
        final String body;
        final String setCookie;

        Reply(int status, String body, String setCookie) {
            this.status = status;
            this.body = body;
            this.setCookie = setCookie;
        }
    }

    static final class Session {
        final String key;
        final String user;
        final String loginTime;

        Session(String key, String user) {
            this.key = key;
            this.user = user;
            this.loginTime = Inventory.now();
        }
    }

    /** A ContainerView: its "view" property is computed from the inventory on every read. */
    private static final class View {
        String container;
        List<String> types = new ArrayList<>();
        boolean recursive;
    }

    /** A Task/EventHistoryCollector with the filter it was created with. */
    private static final class Collector {
        boolean tasks;
        String entity;
        String recursion = "all";
        String timeType = "queuedTime";
        long begin = Long.MIN_VALUE;
        long end = Long.MAX_VALUE;
        Set<String> eventTypes = new LinkedHashSet<>();
        int pageSize = 10;
    }

    private interface Action {
        /** Applies the command; returns the task result element (detached) or null. */
        Element run() throws VimFault;
    }

    private static final String[] TASK_INFO_ORDER = {"key", "task", "description", "name", "descriptionId", "entity",
        "entityName", "locked", "state", "cancelled", "cancelable", "error", "result", "progress", "reason",
        "queueTime", "startTime", "completeTime", "eventChainId"};

    private final Inventory inv;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, Collector> collectors = new HashMap<>();
    final Map<String, String> mksTickets = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> savedGuest = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "vcenter-stub-tasks");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();

    volatile long taskDelayMs;
    volatile boolean requireSession = true;
    volatile String mksThumbprint;

    VimService(Inventory inv) {
        this.inv = inv;
    }

    Inventory inventory() {
        return inv;
    }

    void shutdown() {
        timer.shutdownNow();
    }

    boolean checkBasicAuth(String user, String password) {
        return inv.user.equalsIgnoreCase(user) && inv.password.equals(password);
    }

    // ====================================================================== dispatch

    Reply handle(byte[] request, String cookieSession) {
        String method = "Unknown";
        try {
            Document d = Xml.parse(new ByteArrayInputStream(request));
            Element body = Xml.child(d.getDocumentElement(), "Body");
            List<Element> calls = Xml.children(body);
            if (calls.isEmpty())
                throw new VimFault("InvalidRequest", "No method in the SOAP body");
            Element call = calls.get(0);
            method = Xml.name(call);
            Session session = cookieSession == null ? null : sessions.get(cookieSession);
            if (method.equals("Login"))
                return login(call);
            if (requireSession && session == null && !method.equals("RetrieveServiceContent")
                    && !method.equals("CurrentTime"))
                throw new VimFault("NotAuthenticated", "The session is not authenticated.", 500,
                        "<object type=\"SessionManager\">SessionManager</object><privilegeId>System.View</privilegeId>");
            // With requireSession off, a call without a valid session cookie runs as the
            // configured user. vCenter instead answers NotAuthenticated for session-less calls to
            // methods that need a login.
            if (session == null)
                session = new Session("anonymous", inv.user);
            String content;
            synchronized (inv) {
                content = dispatch(method, call, session);
            }
            return new Reply(200, Soap.response(method, content), null);
        } catch (VimFault f) {
            return new Reply(f.httpStatus, f.toSoap(), null);
        } catch (Exception e) {
            VimFault f = new VimFault("SystemError", "A general system error occurred: " + e, 500,
                    "<reason>" + Xml.escape(String.valueOf(e)) + "</reason>");
            return new Reply(500, f.toSoap(), null);
        }
    }

    private String dispatch(String method, Element call, Session s) throws Exception {
        switch (method) {
        case "RetrieveServiceContent":
            return "<returnval>" + content(inv.serviceContent) + "</returnval>";
        case "CurrentTime":
            return "<returnval>" + Inventory.now() + "</returnval>";
        case "Logout":
            sessions.remove(s.key);
            return "";
        case "CreateContainerView":
            return createContainerView(call, s);
        // An unknown view id is ignored here. vCenter answers ManagedObjectNotFound for a call on
        // an object that does not exist.
        case "DestroyView":
            views.remove(thisId(call));
            return "";
        case "RetrieveProperties":
            return retrieveProperties(call, false);
        case "RetrievePropertiesEx":
            return retrieveProperties(call, true);
        case "PowerOnVM_Task":
        case "PowerOffVM_Task":
        case "SuspendVM_Task":
        case "ResetVM_Task":
        case "ShutdownGuest":
        case "RebootGuest":
            return vmPower(method, call, s);
        case "EnterMaintenanceMode_Task":
        case "ExitMaintenanceMode_Task":
        case "ReconnectHost_Task":
        case "DisconnectHost_Task":
        case "RebootHost_Task":
        case "ShutdownHost_Task":
            return hostCommand(method, call, s);
        case "CreateSnapshot_Task":
            return createSnapshot(call, s);
        case "RevertToSnapshot_Task":
        case "RemoveSnapshot_Task":
            return snapshotCommand(method, call, s);
        case "ReconfigVM_Task":
            return reconfigVM(call, s);
        case "AcknowledgeAlarm":
        case "SetAlarmStatus":
            return alarmCommand(method, call, s);
        case "ReconfigureAlarm":
            return reconfigureAlarm(call, s);
        case "CancelTask":
            return cancelTask(call, s);
        case "CreateCollectorForTasks":
        case "CreateCollectorForEvents":
            return createCollector(method, call, s);
        case "SetCollectorPageSize":
            collector(thisId(call)).pageSize = (int) Inventory.parseLong(Xml.childText(call, "maxCount"), 10);
            return "";
        case "DestroyCollector":
            collector(thisId(call));
            collectors.remove(thisId(call));
            return "";
        // These calls only check that the collector exists. In vCenter they move the collector's
        // read position, but here the only way to read a collector is its latestPage, which has no
        // position.
        case "ResetCollector":
        case "RewindCollector":
            collector(thisId(call));
            return "";
        case "QueryConfigTarget":
            return queryConfigTarget(call);
        case "QueryConfigOption":
            return queryConfigOption(call);
        case "AcquireMksTicket":
            return acquireMksTicket(call);
        case "QueryAvailablePerfMetric":
            return queryAvailablePerfMetric(call);
        case "QueryPerf":
            return queryPerf(call);
        case "QueryPerfCounter":
            return queryPerfCounter(call);
        // Every id gets currentSupported true and a 20 s refresh rate, and an unknown id is not
        // rejected. vCenter reports current statistics only for hosts and virtual machines, and
        // gives refresh rate -1 for entities such as clusters and datastores.
        case "QueryPerfProviderSummary":
            return "<returnval><entity type=\"" + typeOf(refText(call, "entity")) + "\">" + refText(call, "entity")
                    + "</entity><currentSupported>true</currentSupported><summarySupported>true</summarySupported>"
                    + "<refreshRate>20</refreshRate></returnval>";
        case "RefreshHealthStatusSystem":
            return refreshHealthStatus(call, s);
        // Every vim25 method not listed above answers MethodNotFound here, while vCenter
        // implements it. This includes ReadNextTasks, ReadNextEvents, ContinueRetrievePropertiesEx
        // and CloneVM_Task.
        default:
            throw new VimFault("MethodNotFound", "The method " + method + " is not implemented by this stand-in", 500,
                    "<receiver type=\"ManagedObject\">" + Xml.escape(String.valueOf(thisId(call))) + "</receiver><method>"
                            + Xml.escape(method) + "</method>");
        }
    }

    // ====================================================================== sessions

    private Reply login(Element call) {
        String user = Xml.childText(call, "userName");
        Element pw = Xml.child(call, "password");
        if (user == null || pw == null || !checkBasicAuth(user, pw.getTextContent())) {
            VimFault f = new VimFault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.",
                    401, "");
            return new Reply(401, f.toSoap(), null);
        }
        String key = UUID.randomUUID().toString();
        Session s = new Session(key, user);
        sessions.put(key, s);
        // The Login locale argument is not read, and locale, ipAddress, userAgent and callCount
        // are fixed values. vCenter reports the requested locale and the client's own address and
        // agent.
        String content = "<returnval><key>" + key + "</key><userName>" + Xml.escape(user) + "</userName><fullName>"
                + Xml.escape(user) + "</fullName><loginTime>" + s.loginTime + "</loginTime><lastActiveTime>"
                + s.loginTime + "</lastActiveTime><locale>en</locale><messageLocale>en</messageLocale>"
                + "<extensionSession>false</extensionSession><ipAddress>127.0.0.1</ipAddress><userAgent>client</userAgent>"
                + "<callCount>0</callCount></returnval>";
        return new Reply(200, Soap.response("Login", content), "vmware_soap_session=" + key + "; Path=/; HttpOnly");
    }

    // ====================================================================== object lookup

    private static String thisId(Element call) {
        return Xml.childText(call, "_this");
    }

    private static String refText(Element call, String field) {
        return Xml.childText(call, field);
    }

    private Collector collector(String id) throws VimFault {
        Collector c = collectors.get(id);
        if (c == null)
            throw VimFault.notFound("HistoryCollector", id);
        return c;
    }

    /** The type of any object the stand-in knows, or null. */
    private String typeOf(String id) {
        if (id == null)
            return null;
        Element o = inv.object(id);
        if (o != null)
            return Inventory.type(o);
        if (views.containsKey(id))
            return "ContainerView";
        Collector c = collectors.get(id);
        if (c != null)
            return c.tasks ? "TaskHistoryCollector" : "EventHistoryCollector";
        if (findSnapshotNode(id) != null)
            return "VirtualMachineSnapshot";
        if (hostOfHealthSystem(id) != null)
            return "HostHealthStatusSystem";
        if (computeResourceOfBrowser(id) != null)
            return "EnvironmentBrowser";
        for (Element ref : Xml.children(inv.serviceContent))
            if (ref.hasAttribute("type") && id.equals(Xml.text(ref)))
                return ref.getAttribute("type");
        return null;
    }

    private String requireType(String id, String expected) throws VimFault {
        String t = typeOf(id);
        if (t == null)
            throw VimFault.notFound(expected, String.valueOf(id));
        return t;
    }

    private Element entity(String id, String expected) throws VimFault {
        Element o = inv.object(id);
        if (o == null || !Inventory.isA(Inventory.type(o), expected))
            throw VimFault.notFound(expected, String.valueOf(id));
        return o;
    }

    private Element hostOfHealthSystem(String id) {
        for (Element h : inv.objectsOfType("HostSystem"))
            if (id.equals(inv.str(h, "configManager.healthStatusSystem")))
                return h;
        return null;
    }

    private Element computeResourceOfBrowser(String id) {
        for (Element c : inv.objectsOfType("ComputeResource"))
            if (id.equals(inv.str(c, "environmentBrowser")))
                return c;
        for (Element h : inv.objectsOfType("HostSystem"))
            if (id.equals(inv.str(h, "environmentBrowser")))
                return h;
        return null;
    }

    /** Value of a property path for any object: stored, or computed for views, collectors, aggregates. */
    private Element valueOf(String id, String path) throws VimFault {
        Element o = inv.object(id);
        if (o != null) {
            if (path.equals("triggeredAlarmState") && !inv.childEntities(o).isEmpty())
                return aggregatedAlarmStates(o);
            return inv.value(o, path);
        }
        View v = views.get(id);
        if (v != null) {
            if (path.equals("view")) {
                Element val = detached("ArrayOfManagedObjectReference");
                for (Element e : viewContents(v))
                    Xml.addRef(val, "ManagedObjectReference", Inventory.type(e), Inventory.id(e));
                return val;
            }
            if (path.equals("container")) {
                Element val = detached("ManagedObjectReference");
                val.setAttribute("type", typeOf(v.container));
                val.setTextContent(v.container);
                return val;
            }
            return null;
        }
        Collector c = collectors.get(id);
        if (c != null)
            return path.equals("latestPage") ? latestPage(c) : null;
        Element snap = findSnapshotNode(id);
        if (snap != null) {
            if (path.equals("vm"))
                return Xml.child(snap, "vm");
            if (path.equals("childSnapshot")) {
                Element val = detached("ArrayOfManagedObjectReference");
                for (Element ch : Xml.children(snap, "childSnapshotList"))
                    Xml.addRef(val, "ManagedObjectReference", "VirtualMachineSnapshot", Xml.childText(ch, "snapshot"));
                return val;
            }
            return null;
        }
        Element host = hostOfHealthSystem(id);
        if (host != null && path.startsWith("runtime"))
            return inv.value(host, "runtime.healthSystemRuntime" + path.substring("runtime".length()));
        return null;
    }

    private Element detached(String xsiType) {
        Element e = inv.doc.createElementNS(null, "val");
        if (xsiType != null)
            Xml.setXsiType(e, xsiType);
        return e;
    }

    private List<Element> viewContents(View v) {
        List<Element> out = new ArrayList<>();
        Element container = inv.object(v.container);
        if (container == null)
            return out;
        for (Element e : inv.descendantEntities(container, v.recursive))
            for (String t : v.types)
                if (Inventory.isA(Inventory.type(e), t)) {
                    out.add(e);
                    break;
                }
        return out;
    }

    private Element aggregatedAlarmStates(Element o) {
        Element val = detached("ArrayOfAlarmState");
        List<Element> all = new ArrayList<>();
        all.add(o);
        all.addAll(inv.descendantEntities(o, true));
        for (Element e : all) {
            Element own = inv.prop(e, "triggeredAlarmState");
            if (own != null)
                for (Element st : Xml.children(own))
                    val.appendChild(st.cloneNode(true));
        }
        return val;
    }

    // ====================================================================== views and properties

    private String createContainerView(Element call, Session s) throws VimFault {
        String container = Xml.childText(call, "container");
        if (inv.object(container) == null)
            throw VimFault.notFound("ManagedEntity", String.valueOf(container));
        View v = new View();
        v.container = container;
        for (Element t : Xml.children(call, "type"))
            v.types.add(Xml.text(t));
        if (v.types.isEmpty())
            v.types.add("ManagedEntity");
        v.recursive = Xml.childBool(call, "recursive", false);
        String id = "session[" + s.key + "]" + UUID.randomUUID();
        views.put(id, v);
        return "<returnval type=\"ContainerView\">" + Xml.escape(id) + "</returnval>";
    }

    private String retrieveProperties(Element call, boolean ex) throws VimFault {
        // object id -> requested paths (null = all), in the order objects were reached
        Map<String, LinkedHashSet<String>> wanted = new LinkedHashMap<>();
        Set<String> wantAll = new LinkedHashSet<>();
        for (Element spec : Xml.children(call, "specSet")) {
            Map<String, Element> named = new HashMap<>();
            for (Element sel : Inventory.descendants(spec, "selectSet"))
                if (Xml.child(sel, "path") != null && Xml.childText(sel, "name") != null)
                    named.put(Xml.childText(sel, "name"), sel);
            List<Element> propSpecs = Xml.children(spec, "propSet");
            List<String> reached = new ArrayList<>();
            for (Element os : Xml.children(spec, "objectSet")) {
                String id = Xml.childText(os, "obj");
                Element objEl = Xml.child(os, "obj");
                String t = typeOf(id);
                if (t == null)
                    throw VimFault.notFound(objEl == null ? "ManagedObject" : objEl.getAttribute("type"),
                            String.valueOf(id));
                collect(id, Xml.childBool(os, "skip", false), Xml.children(os, "selectSet"), named, reached,
                        new LinkedHashSet<>());
            }
            for (String id : reached) {
                String t = typeOf(id);
                for (Element ps : propSpecs) {
                    if (!Inventory.isA(t, Xml.childText(ps, "type")))
                        continue;
                    LinkedHashSet<String> paths = wanted.computeIfAbsent(id, k -> new LinkedHashSet<>());
                    if (Xml.childBool(ps, "all", false))
                        wantAll.add(id);
                    for (Element p : Xml.children(ps, "pathSet"))
                        paths.add(Xml.text(p));
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        // The options argument (maxObjects) is never read and no token is written, so
        // RetrievePropertiesEx always returns every object in one result. vCenter can split the
        // result and expects ContinueRetrievePropertiesEx for the rest.
        if (ex && !wanted.isEmpty())
            sb.append("<returnval>");
        for (Map.Entry<String, LinkedHashSet<String>> w : wanted.entrySet()) {
            String id = w.getKey();
            sb.append(ex ? "<objects>" : "<returnval>");
            sb.append("<obj type=\"").append(typeOf(id)).append("\">").append(Xml.escape(id)).append("</obj>");
            List<String> paths = new ArrayList<>(w.getValue());
            if (wantAll.contains(id) && inv.object(id) != null)
                for (Element p : inv.props(inv.object(id)))
                    if (!paths.contains(p.getAttribute("path")))
                        paths.add(p.getAttribute("path"));
            for (String path : paths) {
                Element v = valueOf(id, path);
                // A path with no value is silently left out, whether it is unset or not a property
                // at all. vCenter raises InvalidProperty for a path the type does not define.
                if (v == null)
                    continue;
                sb.append("<propSet><name>").append(Xml.escape(path)).append("</name>");
                writeVal(sb, v);
                sb.append("</propSet>");
            }
            sb.append(ex ? "</objects>" : "</returnval>");
        }
        if (ex && !wanted.isEmpty())
            sb.append("</returnval>");
        return sb.toString();
    }

    /** Walks the selectSet specs from id; adds reached objects (unless skipped) to out. */
    private void collect(String id, boolean skip, List<Element> selects, Map<String, Element> named, List<String> out,
            Set<String> visited) throws VimFault {
        if (!skip && !out.contains(id))
            out.add(id);
        String type = typeOf(id);
        for (Element sel : selects) {
            Element spec = sel;
            if (Xml.child(sel, "path") == null) {
                spec = named.get(Xml.childText(sel, "name"));
                if (spec == null)
                    continue;
            }
            if (!Inventory.isA(type, Xml.childText(spec, "type")))
                continue;
            String path = Xml.childText(spec, "path");
            List<String> targets = Inventory.refs(valueOf(id, path));
            for (String target : targets) {
                String key = System.identityHashCode(spec) + "|" + target;
                if (!visited.add(key) || typeOf(target) == null)
                    continue;
                collect(target, Xml.childBool(spec, "skip", false), Xml.children(spec, "selectSet"), named, out,
                        visited);
            }
        }
    }

    /** <val xsi:type=".." [type=".."]>content</val> for a stored prop or a nested element. */
    private static void writeVal(StringBuilder sb, Element v) {
        String xsi = v.getAttributeNS(Xml.XSI, "type");
        boolean complex = Xml.hasElementChildren(v);
        if (xsi.isEmpty() && !complex)
            xsi = v.hasAttribute("type") ? "ManagedObjectReference" : "xsd:string";
        sb.append("<val");
        if (v.hasAttribute("type"))
            sb.append(" type=\"").append(Xml.escape(v.getAttribute("type"))).append('"');
        if (!xsi.isEmpty())
            sb.append(" xsi:type=\"").append(Xml.escape(xsi)).append('"');
        sb.append('>');
        Xml.writeContent(sb, v);
        sb.append("</val>");
    }

    private static String content(Element e) {
        StringBuilder sb = new StringBuilder();
        Xml.writeContent(sb, e);
        return sb.toString();
    }

    // ====================================================================== tasks

    private String taskReturn(Element task) {
        return "<returnval type=\"Task\">" + Inventory.id(task) + "</returnval>";
    }

    /**
     * Creates a queued Task for entity, logs its TaskEvent, and runs action now (delay 0) or after
     * the delay (taskDelayMs unless given). The action's fault ends the task in state error.
     */
    private Element startTask(String method, String descriptionId, Element entity, Session s, boolean cancelable,
            Action action) {
        return startTask(method, descriptionId, entity, s, cancelable, taskDelayMs, action);
    }

    private Element startTask(String method, String descriptionId, Element entity, Session s, boolean cancelable,
            long delay, Action action) {
        String id = inv.newId("task");
        Element task = inv.newObject("Task", id);
        Element info = inv.setXml(task, "info", "TaskInfo");
        long chain = inv.newEventKey();
        setInfo(info, "key", id);
        Xml.addRef(info, "task", "Task", id);
        setInfo(info, "name", method);
        setInfo(info, "descriptionId", descriptionId);
        if (entity != null) {
            Element ent = setInfo(info, "entity", Inventory.id(entity));
            ent.setAttribute("type", Inventory.type(entity));
            setInfo(info, "entityName", inv.name(entity));
        }
        setInfo(info, "state", "queued");
        setInfo(info, "cancelled", "false");
        setInfo(info, "cancelable", String.valueOf(cancelable));
        Element reason = setInfo(info, "reason", null);
        Xml.setXsiType(reason, "TaskReasonUser");
        Xml.add(reason, "userName", s.user);
        setInfo(info, "queueTime", Inventory.now());
        setInfo(info, "eventChainId", String.valueOf(chain));
        // the TaskEvent that opens the chain carries a copy of the info
        Element ev = inv.addEvent("TaskEvent", entity, s.user, chain, "Task: " + descriptionId);
        Element evInfo = (Element) info.cloneNode(true);
        inv.doc.renameNode(evInfo, null, "info");
        evInfo.removeAttribute("path");
        Inventory.beforeMessage(ev, evInfo);
        Xml.child(ev, "key").setTextContent(String.valueOf(chain));
        Element tm = inv.object(managerId("taskManager", "TaskManager"));
        if (tm != null)
            inv.addRef(tm, "recentTask", "Task", id);
        setInfo(info, "state", "running");
        setInfo(info, "progress", "0");
        setInfo(info, "startTime", Inventory.now());
        if (delay <= 0)
            finishTask(task, action, s);
        else
            timer.schedule(() -> {
                synchronized (inv) {
                    finishTask(task, action, s);
                }
            }, delay, TimeUnit.MILLISECONDS);
        return task;
    }

    private void finishTask(Element task, Action action, Session s) {
        Element info = inv.prop(task, "info");
        if (!"running".equals(Xml.childText(info, "state")))
            return; // cancelled meanwhile
        try {
            Element result = action.run();
            if (result != null) {
                Element r = setInfo(info, "result", null);
                for (Node n = result.getFirstChild(); n != null; n = result.getFirstChild())
                    r.appendChild(n);
                if (result.hasAttribute("type"))
                    r.setAttribute("type", result.getAttribute("type"));
                if (!result.getAttributeNS(Xml.XSI, "type").isEmpty())
                    Xml.setXsiType(r, result.getAttributeNS(Xml.XSI, "type"));
            }
            setInfo(info, "state", "success");
            // Alarms are evaluated only at this point, after a task succeeds. A failed or
            // cancelled task triggers no evaluation, and neither does the delayed guest power-off
            // that follows ShutdownGuest. vCenter evaluates alarms on every state change.
            evaluateStateAlarms();
        } catch (VimFault f) {
            setInfo(info, "state", "error");
            Element err = setInfo(info, "error", null);
            Element fault = Xml.add(err, "fault", null);
            Xml.setXsiType(fault, f.type);
            Xml.add(err, "localizedMessage", f.getMessage());
        }
        setInfo(info, "progress", "100");
        setInfo(info, "cancelable", "false");
        setInfo(info, "completeTime", Inventory.now());
    }

    /** Sets a TaskInfo field, inserting a missing one at its place in the vim25 field order. */
    private static Element setInfo(Element info, String field, String text) {
        Element e = Xml.child(info, field);
        if (e == null) {
            e = info.getOwnerDocument().createElementNS(null, field);
            int idx = indexOf(field);
            Element before = null;
            for (Element c : Xml.children(info))
                if (indexOf(Xml.name(c)) > idx) {
                    before = c;
                    break;
                }
            info.insertBefore(e, before);
        }
        if (text != null)
            e.setTextContent(text);
        return e;
    }

    private static int indexOf(String field) {
        for (int i = 0; i < TASK_INFO_ORDER.length; i++)
            if (TASK_INFO_ORDER[i].equals(field))
                return i;
        return TASK_INFO_ORDER.length;
    }

    private String managerId(String field, String def) {
        String v = Xml.childText(inv.serviceContent, field);
        return v == null ? def : v;
    }

    private String cancelTask(Element call, Session s) throws VimFault {
        String id = thisId(call);
        Element task = inv.object(id);
        if (task == null || !"Task".equals(Inventory.type(task)))
            throw VimFault.notFound("Task", String.valueOf(id));
        Element info = inv.prop(task, "info");
        String state = Xml.childText(info, "state");
        if (!("running".equals(state) || "queued".equals(state)))
            throw VimFault.invalidState("The operation is not allowed in the current state.");
        if (!"true".equals(Xml.childText(info, "cancelable")))
            throw new VimFault("NotSupported", "The operation is not supported on the object.");
        setInfo(info, "cancelled", "true");
        setInfo(info, "cancelable", "false");
        setInfo(info, "state", "error");
        Element err = setInfo(info, "error", null);
        Xml.setXsiType(Xml.add(err, "fault", null), "RequestCanceled");
        Xml.add(err, "localizedMessage", "The task was canceled by a user.");
        setInfo(info, "completeTime", Inventory.now());
        Element entity = inv.object(Xml.childText(info, "entity"));
        inv.addEvent("TaskEvent", entity, s.user, Inventory.parseLong(Xml.childText(info, "eventChainId"), -1),
                "Task: " + Xml.childText(info, "descriptionId") + " canceled by " + s.user);
        return "";
    }

    // ====================================================================== virtual machines

    private static final Set<String> TOOLS_RUNNING = new LinkedHashSet<>(List.of("toolsOk", "toolsOld"));

    private String vmPower(String method, Element call, Session s) throws VimFault {
        Element vm = entity(thisId(call), "VirtualMachine");
        String label = inv.name(vm);
        switch (method) {
        case "PowerOnVM_Task":
            // The optional host argument of PowerOnVM_Task is not read, so the VM always starts on
            // its current runtime.host. vCenter can start it on the given host.
            return taskReturn(startTask(method, "VirtualMachine.powerOn", vm, s, false, () -> {
                requireVmState(vm, "poweredOff", "suspended");
                requireHostUsable(vm);
                if (inv.bool(vm, "config.template"))
                    throw new VimFault("NotSupported", "The operation is not supported on a template.");
                setPower(vm, "poweredOn");
                event("VmPoweredOnEvent", vm, s, label + " on " + hostName(vm) + " is powered on");
                return null;
            }));
        case "PowerOffVM_Task":
            return taskReturn(startTask(method, "VirtualMachine.powerOff", vm, s, false, () -> {
                requireVmState(vm, "poweredOn", "suspended");
                setPower(vm, "poweredOff");
                event("VmPoweredOffEvent", vm, s, label + " on " + hostName(vm) + " is powered off");
                return null;
            }));
        case "SuspendVM_Task":
            return taskReturn(startTask(method, "VirtualMachine.suspend", vm, s, false, () -> {
                requireVmState(vm, "poweredOn");
                setPower(vm, "suspended");
                event("VmSuspendedEvent", vm, s, label + " on " + hostName(vm) + " is suspended");
                return null;
            }));
        case "ResetVM_Task":
            return taskReturn(startTask(method, "VirtualMachine.reset", vm, s, false, () -> {
                requireVmState(vm, "poweredOn");
                inv.set(vm, "runtime.bootTime", "xsd:dateTime", Inventory.now());
                event("VmResettingEvent", vm, s, label + " on " + hostName(vm) + " is reset");
                return null;
            }));
        case "ShutdownGuest":
        case "RebootGuest":
        default: {
            // guest operations fail at once, before any task, when the guest cannot take them
            if (!"poweredOn".equals(inv.str(vm, "runtime.powerState")))
                throw new VimFault("InvalidPowerState", "The attempted operation cannot be performed in the current state ("
                        + powerLabel(inv.str(vm, "runtime.powerState")) + ").", 500,
                        "<requestedState>poweredOn</requestedState><existingState>" + inv.str(vm, "runtime.powerState")
                                + "</existingState>");
            if (!TOOLS_RUNNING.contains(inv.str(vm, "guest.toolsStatus")))
                throw new VimFault("ToolsUnavailable",
                        "Cannot complete operation because the guest tools are not running in this virtual machine.");
            boolean shutdown = method.equals("ShutdownGuest");
            // the task only asks the guest and ends at once
            startTask(method, shutdown ? "VirtualMachine.shutdownGuest" : "VirtualMachine.rebootGuest", vm, s, false, 0,
                    () -> {
                        if (shutdown) {
                            event("VmGuestShutdownEvent", vm, s, "Guest OS shut down for " + label + " on " + hostName(vm));
                            // the guest powers off taskDelayMs later
                            Runnable off = () -> {
                                setPower(vm, "poweredOff");
                                event("VmPoweredOffEvent", vm, s, label + " on " + hostName(vm) + " is powered off");
                            };
                            if (taskDelayMs <= 0)
                                off.run();
                            else
                                timer.schedule(() -> {
                                    synchronized (inv) {
                                        off.run();
                                    }
                                }, taskDelayMs, TimeUnit.MILLISECONDS);
                        } else {
                            inv.set(vm, "runtime.bootTime", "xsd:dateTime", Inventory.now());
                            event("VmGuestRebootEvent", vm, s, "Guest OS reboot for " + label + " on " + hostName(vm));
                        }
                        return null;
                    });
            return "";
        }
        }
    }

    private static String powerLabel(String state) {
        if ("poweredOn".equals(state))
            return "Powered on";
        if ("suspended".equals(state))
            return "Suspended";
        return "Powered off";
    }

    private void requireVmState(Element vm, String... allowed) throws VimFault {
        String ps = inv.str(vm, "runtime.powerState");
        if (!"connected".equals(inv.str(vm, "runtime.connectionState")))
            throw invalidConnection(vm);
        for (String a : allowed)
            if (a.equals(ps))
                return;
        throw new VimFault("InvalidPowerState", "The attempted operation cannot be performed in the current state ("
                + powerLabel(ps) + ").", 500, "<requestedState>" + allowed[0] + "</requestedState><existingState>" + ps
                        + "</existingState>");
    }

    private VimFault invalidConnection(Element vm) {
        return VimFault.invalidState("The operation is not allowed in the current connection state of the virtual machine.");
    }

    private void requireHostUsable(Element vm) throws VimFault {
        if (!"connected".equals(inv.str(vm, "runtime.connectionState")))
            throw invalidConnection(vm);
        Element host = inv.object(inv.str(vm, "runtime.host"));
        if (host == null)
            return;
        if (!"connected".equals(inv.str(host, "runtime.connectionState")))
            throw new VimFault("HostNotConnected", "Unable to communicate with the remote host, since it is disconnected.");
        if (inv.bool(host, "runtime.inMaintenanceMode"))
            throw VimFault.invalidState("The operation is not allowed in the current state of the host.");
    }

    private String hostName(Element vm) {
        Element host = inv.object(inv.str(vm, "runtime.host"));
        return host == null ? "" : inv.name(host);
    }

    private Element event(String type, Element entity, Session s, String message) {
        return inv.addEvent(type, entity, s.user, -1, message);
    }

    /**
     * Sets the power state and what follows from it: guest tools and address, quick stats, boot
     * time. The running-guest values are kept aside while the VM is off and restored at power on.
     */
    private void setPower(Element vm, String state) {
        String id = Inventory.id(vm);
        String old = inv.str(vm, "runtime.powerState");
        inv.set(vm, "runtime.powerState", "VirtualMachinePowerState", state);
        inv.setIfPresent(vm, "summary.runtime.powerState", state);
        Map<String, String> saved = savedGuest.computeIfAbsent(id, k -> new HashMap<>());
        String tools = inv.str(vm, "guest.toolsStatus");
        boolean toolsInstalled = tools != null && !"toolsNotInstalled".equals(tools);
        if ("poweredOn".equals(state)) {
            if (!"poweredOn".equals(old))
                inv.set(vm, "runtime.bootTime", "xsd:dateTime", Inventory.now());
            if (toolsInstalled) {
                inv.set(vm, "guest.toolsStatus", "VirtualMachineToolsStatus", saved.getOrDefault("tools", "toolsOk"));
                inv.setIfPresent(vm, "guest.toolsRunningStatus", "guestToolsRunning");
                String ip = saved.get("ip");
                // With no saved address, the guest address is made up from the id's hash: the
                // third octet is in 10..209 and the fourth in 20..219. vCenter reports whatever
                // address the guest tools send.
                if (ip == null)
                    ip = "10.0." + (Math.abs(id.hashCode()) % 200 + 10) + "." + (Math.abs(id.hashCode() / 7) % 200 + 20);
                inv.set(vm, "guest.ipAddress", "xsd:string", ip);
                inv.set(vm, "guest.guestState", "xsd:string", "running");
            }
            // Quick stats are fixed fractions of the maxima rather than measured usage. CPU is 12
            // % of maxCpuUsage, so 2000 MHz gives 240. Guest memory is 22 % of memoryMB, so 1024
            // MB gives 225.
            long maxCpu = inv.num(vm, "summary.runtime.maxCpuUsage", 2000);
            long mem = inv.num(vm, "config.hardware.memoryMB", 1024);
            inv.set(vm, "summary.quickStats.overallCpuUsage", "xsd:int",
                    saved.getOrDefault("cpu", String.valueOf(Math.max(1, maxCpu * 12 / 100))));
            inv.set(vm, "summary.quickStats.guestMemoryUsage", "xsd:int",
                    saved.getOrDefault("mem", String.valueOf(Math.max(1, mem * 22 / 100))));
            inv.setIfPresent(vm, "summary.quickStats.hostMemoryUsage", String.valueOf(mem));
        } else {
            if ("poweredOn".equals(old)) {
                if (inv.str(vm, "guest.ipAddress") != null)
                    saved.put("ip", inv.str(vm, "guest.ipAddress"));
                if (TOOLS_RUNNING.contains(tools))
                    saved.put("tools", tools);
                saved.put("cpu", String.valueOf(inv.num(vm, "summary.quickStats.overallCpuUsage", 0)));
                saved.put("mem", String.valueOf(inv.num(vm, "summary.quickStats.guestMemoryUsage", 0)));
            }
            if (toolsInstalled)
                inv.set(vm, "guest.toolsStatus", "VirtualMachineToolsStatus", "toolsNotRunning");
            inv.setIfPresent(vm, "guest.toolsRunningStatus", "guestToolsNotRunning");
            inv.remove(vm, "guest.ipAddress");
            inv.set(vm, "guest.guestState", "xsd:string", "notRunning");
            inv.set(vm, "summary.quickStats.overallCpuUsage", "xsd:int", "0");
            inv.set(vm, "summary.quickStats.guestMemoryUsage", "xsd:int", "0");
            inv.setIfPresent(vm, "summary.quickStats.hostMemoryUsage", "0");
            if ("poweredOff".equals(state))
                inv.remove(vm, "runtime.bootTime");
        }
    }

    private String reconfigVM(Element call, Session s) throws VimFault {
        Element vm = entity(thisId(call), "VirtualMachine");
        Element spec = Xml.child(call, "spec");
        if (spec == null)
            throw VimFault.invalidArgument("spec");
        // Only numCPUs, memoryMB, name and annotation are applied. Any other spec field, such as
        // deviceChange, is ignored and the task still succeeds.
        String numCPUs = Xml.childText(spec, "numCPUs");
        String memoryMB = Xml.childText(spec, "memoryMB");
        String newName = Xml.childText(spec, "name");
        String annotation = Xml.childText(spec, "annotation");
        return taskReturn(startTask("ReconfigVM_Task", "VirtualMachine.reconfigure", vm, s, false, () -> {
            if (!"connected".equals(inv.str(vm, "runtime.connectionState")))
                throw invalidConnection(vm);
            Element host = inv.object(inv.str(vm, "runtime.host"));
            boolean on = "poweredOn".equals(inv.str(vm, "runtime.powerState"));
            if (numCPUs != null) {
                long n = Inventory.parseLong(numCPUs, -1);
                long max = host == null ? 64 : inv.num(host, "summary.hardware.numCpuThreads", 64);
                if (n < 1 || n > max)
                    throw VimFault.invalidArgument("spec.numCPUs");
                // CPU and memory changes on a powered-on VM are always refused here. vCenter
                // allows them when CPU or memory hot add is enabled for the VM.
                if (on && n != inv.num(vm, "config.hardware.numCPU", n))
                    throw new VimFault("InvalidPowerState",
                            "The attempted operation cannot be performed in the current state (Powered on).");
            }
            if (memoryMB != null) {
                long m = Inventory.parseLong(memoryMB, -1);
                long max = host == null ? 1 << 20 : inv.num(host, "summary.hardware.memorySize", 1L << 40) / (1024 * 1024);
                if (m < 4 || m % 4 != 0 || m > max)
                    throw VimFault.invalidArgument("spec.memoryMB");
                if (on && m != inv.num(vm, "config.hardware.memoryMB", m))
                    throw new VimFault("InvalidPowerState",
                            "The attempted operation cannot be performed in the current state (Powered on).");
            }
            if (numCPUs != null) {
                inv.set(vm, "config.hardware.numCPU", "xsd:int", numCPUs);
                inv.setIfPresent(vm, "summary.config.numCpu", numCPUs);
                if (host != null)
                    inv.setIfPresent(vm, "summary.runtime.maxCpuUsage",
                            String.valueOf(Inventory.parseLong(numCPUs, 1) * inv.num(host, "summary.hardware.cpuMhz", 2000)));
            }
            if (memoryMB != null) {
                inv.set(vm, "config.hardware.memoryMB", "xsd:int", memoryMB);
                inv.setIfPresent(vm, "summary.config.memorySizeMB", memoryMB);
            }
            if (newName != null && !newName.isEmpty()) {
                inv.set(vm, "name", "xsd:string", newName);
                inv.setIfPresent(vm, "summary.config.name", newName);
            }
            // Only summary.config.annotation is written. In vCenter the same text also appears as
            // config.annotation.
            if (annotation != null)
                inv.set(vm, "summary.config.annotation", "xsd:string", annotation);
            event("VmReconfiguredEvent", vm, s, "Reconfigured " + inv.name(vm) + " on " + hostName(vm));
            return null;
        }));
    }

    private String acquireMksTicket(Element call) throws VimFault {
        Element vm = entity(thisId(call), "VirtualMachine");
        if (!"poweredOn".equals(inv.str(vm, "runtime.powerState")))
            throw VimFault.invalidState("The operation is not allowed in the current state.");
        Element host = inv.object(inv.str(vm, "runtime.host"));
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder ticket = new StringBuilder();
        for (byte x : b)
            ticket.append(String.format("%02x", x));
        mksTickets.put(ticket.toString(), Inventory.id(vm));
        String cfg = inv.str(vm, "config.files.vmPathName");
        if (cfg == null)
            cfg = "[datastore1] " + inv.name(vm) + "/" + inv.name(vm) + ".vmx";
        String thumb = mksThumbprint != null ? mksThumbprint
                : host == null ? null : inv.str(host, "summary.config.sslThumbprint");
        return "<returnval><ticket>" + ticket + "</ticket><cfgFile>" + Xml.escape(cfg) + "</cfgFile><host>"
                + Xml.escape(inv.mksHost) + "</host><port>" + inv.mksPort + "</port>"
                + (thumb == null ? "" : "<sslThumbprint>" + Xml.escape(thumb) + "</sslThumbprint>") + "</returnval>";
    }

    // ====================================================================== snapshots

    private Element snapshotInfo(Element vm) {
        return inv.prop(vm, "snapshot");
    }

    /** The tree node (rootSnapshotList/childSnapshotList element) of a snapshot id, or null. */
    private Element findSnapshotNode(String snapId) {
        for (Element vm : inv.objectsOfType("VirtualMachine")) {
            Element info = snapshotInfo(vm);
            if (info == null)
                continue;
            for (Element s : Inventory.descendants(info, "snapshot"))
                if (snapId.equals(Xml.text(s)))
                    return (Element) s.getParentNode();
        }
        return null;
    }

    private Element vmOfSnapshotNode(Element node) {
        return inv.object(Xml.childText(node, "vm"));
    }

    private String createSnapshot(Element call, Session s) throws VimFault {
        Element vm = entity(thisId(call), "VirtualMachine");
        String name = Xml.childText(call, "name");
        String description = Xml.childText(call, "description");
        boolean memory = Xml.childBool(call, "memory", false);
        boolean quiesce = Xml.childBool(call, "quiesce", false);
        if (name == null || name.isEmpty())
            throw VimFault.invalidArgument("name");
        return taskReturn(startTask("CreateSnapshot_Task", "VirtualMachine.createSnapshot", vm, s, false, () -> {
            if (inv.bool(vm, "config.template"))
                throw new VimFault("NotSupported", "The operation is not supported on a template.");
            if (!"connected".equals(inv.str(vm, "runtime.connectionState")))
                throw invalidConnection(vm);
            String power = inv.str(vm, "runtime.powerState");
            String state = "poweredOn".equals(power) && !memory ? "poweredOff" : power;
            Element info = snapshotInfo(vm);
            if (info == null) {
                info = inv.setXml(vm, "snapshot", "VirtualMachineSnapshotInfo");
            }
            String snapId = inv.newId("snapshot");
            Element current = Xml.child(info, "currentSnapshot");
            Element parentNode = current == null ? null : findSnapshotNode(Xml.text(current));
            long number = 1;
            for (Element idEl : Inventory.descendants(info, "id"))
                number = Math.max(number, Inventory.parseLong(Xml.text(idEl), 0) + 1);
            Element node = inv.doc.createElementNS(null, parentNode == null ? "rootSnapshotList" : "childSnapshotList");
            Xml.addRef(node, "snapshot", "VirtualMachineSnapshot", snapId);
            Xml.addRef(node, "vm", "VirtualMachine", Inventory.id(vm));
            Xml.add(node, "name", name);
            Xml.add(node, "description", description == null ? "" : description);
            Xml.add(node, "id", String.valueOf(number));
            Xml.add(node, "createTime", Inventory.now());
            Xml.add(node, "state", state);
            Xml.add(node, "quiesced", String.valueOf(quiesce && "poweredOn".equals(power)));
            (parentNode == null ? info : parentNode).appendChild(node);
            if (current == null) {
                current = inv.doc.createElementNS(null, "currentSnapshot");
                current.setAttribute("type", "VirtualMachineSnapshot");
                info.insertBefore(current, info.getFirstChild());
            }
            current.setTextContent(snapId);
            addSnapshotLayout(vm, snapId, parentNode == null ? null : Xml.childText(parentNode, "snapshot"),
                    memory && "poweredOn".equals(power), number);
            Element result = detached("ManagedObjectReference");
            result.setAttribute("type", "VirtualMachineSnapshot");
            result.setTextContent(snapId);
            return result;
        }));
    }

    private String snapshotCommand(String method, Element call, Session s) throws VimFault {
        String snapId = thisId(call);
        Element node = findSnapshotNode(snapId);
        if (node == null)
            throw VimFault.notFound("VirtualMachineSnapshot", String.valueOf(snapId));
        Element vm = vmOfSnapshotNode(node);
        if (method.equals("RevertToSnapshot_Task")) {
            boolean suppressPowerOn = Xml.childBool(call, "suppressPowerOn", false);
            return taskReturn(startTask(method, "vm.Snapshot.revert", vm, s, false, () -> {
                Element n = findSnapshotNode(snapId);
                if (n == null)
                    throw VimFault.notFound("VirtualMachineSnapshot", snapId);
                if (!"connected".equals(inv.str(vm, "runtime.connectionState")))
                    throw invalidConnection(vm);
                Xml.child(snapshotInfo(vm), "currentSnapshot").setTextContent(snapId);
                String state = Xml.childText(n, "state");
                if ("poweredOn".equals(state) && suppressPowerOn)
                    state = "suspended";
                if (!state.equals(inv.str(vm, "runtime.powerState")))
                    setPower(vm, state);
                event("VmRevertedToSnapshot", vm, s, inv.name(vm) + " has been reverted to the state of snapshot "
                        + Xml.childText(n, "name"));
                return null;
            }));
        }
        boolean removeChildren = Xml.childBool(call, "removeChildren", false);
        return taskReturn(startTask(method, "vm.Snapshot.remove", vm, s, false, () -> {
            Element n = findSnapshotNode(snapId);
            if (n == null)
                throw VimFault.notFound("VirtualMachineSnapshot", snapId);
            removeSnapshot(vm, n, removeChildren);
            return null;
        }));
    }

    private void removeSnapshot(Element vm, Element node, boolean removeChildren) {
        Element info = snapshotInfo(vm);
        Element parent = (Element) node.getParentNode();
        boolean atRoot = parent == info;
        List<String> removed = new ArrayList<>();
        if (removeChildren) {
            for (Element sn : Inventory.descendants(node, "snapshot"))
                removed.add(Xml.text(sn));
        } else {
            removed.add(Xml.childText(node, "snapshot"));
            for (Element child : Xml.children(node, "childSnapshotList")) {
                Element moved = atRoot ? (Element) inv.doc.renameNode(child, null, "rootSnapshotList") : child;
                parent.insertBefore(moved, node);
            }
        }
        Element current = Xml.child(info, "currentSnapshot");
        if (current != null && removed.contains(Xml.text(current))) {
            if (atRoot)
                info.removeChild(current);
            else
                current.setTextContent(Xml.childText(parent, "snapshot"));
        }
        parent.removeChild(node);
        removeSnapshotLayouts(vm, removed);
        if (Xml.children(info, "rootSnapshotList").isEmpty())
            inv.remove(vm, "snapshot");
    }

    /** Adds the files and the layoutEx.snapshot entry of a new snapshot. */
    private void addSnapshotLayout(Element vm, String snapId, String parentSnapId, boolean withMemory, long number) {
        Element files = inv.prop(vm, "layoutEx.file");
        if (files == null)
            files = inv.setXml(vm, "layoutEx.file", "ArrayOfVirtualMachineFileLayoutExFileInfo");
        Element layouts = inv.prop(vm, "layoutEx.snapshot");
        if (layouts == null)
            layouts = inv.setXml(vm, "layoutEx.snapshot", "ArrayOfVirtualMachineFileLayoutExSnapshotLayout");
        long key = 0;
        for (Element k : Xml.children(files))
            key = Math.max(key, Inventory.parseLong(Xml.childText(k, "key"), 0) + 1);
        String vmx = inv.str(vm, "config.files.vmPathName");
        String dir = vmx != null && vmx.contains("/") ? vmx.substring(0, vmx.lastIndexOf('/') + 1)
                : "[datastore1] " + inv.name(vm) + "/";
        String base = inv.name(vm);
        long memBytes = inv.num(vm, "config.hardware.memoryMB", 1024) * 1024 * 1024;
        // The delta disk size is made up from a hash of the snapshot id and VM name, giving 16 to
        // 527 MiB. In vCenter it reflects the data written since the snapshot.
        long deltaBytes = 16L * 1024 * 1024 + (Math.abs((snapId + base).hashCode()) % 512) * 1024L * 1024;
        String seq = String.format("%06d", number);
        long dataKey = key++;
        addFile(files, dataKey, dir + base + "-Snapshot" + number + ".vmsn", "snapshotData",
                withMemory ? memBytes + 32 * 1024 : 32 * 1024);
        long descKey = key++;
        addFile(files, descKey, dir + base + "-" + seq + ".vmdk", "diskDescriptor", 412);
        long extentKey = key;
        addFile(files, extentKey, dir + base + "-" + seq + "-delta.vmdk", "diskExtent", deltaBytes);
        Element layout = Xml.add(layouts, "VirtualMachineFileLayoutExSnapshotLayout", null);
        Xml.addRef(layout, "key", "VirtualMachineSnapshot", snapId);
        Xml.add(layout, "dataKey", String.valueOf(dataKey));
        Element disk = Xml.add(layout, "disk", null);
        // Only one disk, with key 2000, is laid out. vCenter lists a chain for every virtual disk
        // of the VM.
        Xml.add(disk, "key", "2000");
        // the chain at this snapshot: the parent's chain plus this snapshot's delta
        Element parentLayout = snapshotLayout(vm, parentSnapId);
        if (parentLayout != null)
            for (Element chain : Inventory.descendants(parentLayout, "chain"))
                disk.appendChild(chain.cloneNode(true));
        else {
            Element baseDisk = Xml.add(disk, "chain", null);
            for (Element f : Xml.children(files))
                if (("diskDescriptor".equals(Xml.childText(f, "type")) || "diskExtent".equals(Xml.childText(f, "type")))
                        && !isSnapshotFile(f))
                    Xml.add(baseDisk, "fileKey", Xml.childText(f, "key"));
        }
        Element chain = Xml.add(disk, "chain", null);
        Xml.add(chain, "fileKey", String.valueOf(descKey));
        Xml.add(chain, "fileKey", String.valueOf(extentKey));
    }

    private static void addFile(Element files, long key, String name, String type, long size) {
        Element f = Xml.add(files, "VirtualMachineFileLayoutExFileInfo", null);
        Xml.add(f, "key", String.valueOf(key));
        Xml.add(f, "name", name);
        Xml.add(f, "type", type);
        Xml.add(f, "size", String.valueOf(size));
        Xml.add(f, "uniqueSize", String.valueOf(size));
        Xml.add(f, "accessible", "true");
    }

    private static boolean isSnapshotFile(Element f) {
        return "snapshotData".equals(Xml.childText(f, "type"))
                || String.valueOf(Xml.childText(f, "name")).matches(".*-\\d{6}(-delta)?\\.vmdk");
    }

    private Element snapshotLayout(Element vm, String snapId) {
        Element layouts = inv.prop(vm, "layoutEx.snapshot");
        if (layouts == null || snapId == null)
            return null;
        for (Element l : Xml.children(layouts))
            if (snapId.equals(Xml.childText(l, "key")))
                return l;
        return null;
    }

    private void removeSnapshotLayouts(Element vm, List<String> snapIds) {
        Element layouts = inv.prop(vm, "layoutEx.snapshot");
        Element files = inv.prop(vm, "layoutEx.file");
        if (layouts == null)
            return;
        Set<String> dropKeys = new LinkedHashSet<>();
        for (String id : snapIds) {
            Element l = snapshotLayout(vm, id);
            if (l == null)
                continue;
            dropKeys.add(Xml.childText(l, "dataKey"));
            for (Element fk : Inventory.descendants(l, "fileKey"))
                dropKeys.add(Xml.text(fk));
            layouts.removeChild(l);
        }
        // files still referenced by another snapshot (or the base disk) stay
        for (Element fk : Inventory.descendants(layouts, "fileKey"))
            dropKeys.remove(Xml.text(fk));
        // base disk files never go, only snapshot data and delta disks
        if (files != null)
            for (Element f : Xml.children(files))
                if (dropKeys.contains(Xml.childText(f, "key")) && isSnapshotFile(f))
                    files.removeChild(f);
        if (Xml.children(layouts).isEmpty())
            inv.remove(vm, "layoutEx.snapshot");
    }

    // ====================================================================== hosts

    private String hostCommand(String method, Element call, Session s) throws VimFault {
        Element host = entity(thisId(call), "HostSystem");
        boolean force = Xml.childBool(call, "force", false);
        String hname = inv.name(host);
        switch (method) {
        case "EnterMaintenanceMode_Task":
            return taskReturn(startTask(method, "HostSystem.enterMaintenanceMode", host, s, true, () -> {
                requireConnected(host);
                if (inv.bool(host, "runtime.inMaintenanceMode"))
                    throw VimFault.invalidState("The operation is not allowed in the current state.");
                // Powered-on VMs move at once to the first usable other host of the parent,
                // whatever its DRS settings, and the timeout and evacuatePoweredOffVms arguments
                // are not read. vCenter moves VMs itself only in a fully automated DRS cluster;
                // otherwise it waits until they are moved or powered off.
                for (String vmId : inv.refs(host, "vm")) {
                    Element vm = inv.object(vmId);
                    if (vm == null || !"poweredOn".equals(inv.str(vm, "runtime.powerState")))
                        continue;
                    Element target = migrationTarget(host);
                    if (target == null)
                        throw VimFault.invalidState(
                                "The host cannot enter maintenance mode: powered-on virtual machines cannot be moved off it.");
                    migrate(vm, host, target, s);
                }
                setHostFlag(host, "runtime.inMaintenanceMode", "true");
                event("EnteredMaintenanceModeEvent", host, s, "Host " + hname + " has entered maintenance mode");
                return null;
            }));
        case "ExitMaintenanceMode_Task":
            return taskReturn(startTask(method, "HostSystem.exitMaintenanceMode", host, s, true, () -> {
                requireConnected(host);
                if (!inv.bool(host, "runtime.inMaintenanceMode"))
                    throw VimFault.invalidState("The operation is not allowed in the current state.");
                setHostFlag(host, "runtime.inMaintenanceMode", "false");
                event("ExitMaintenanceModeEvent", host, s, "Host " + hname + " has exited maintenance mode");
                return null;
            }));
        case "DisconnectHost_Task":
            return taskReturn(startTask(method, "HostSystem.disconnect", host, s, false, () -> {
                if (!"connected".equals(inv.str(host, "runtime.connectionState")))
                    throw VimFault.invalidState("The operation is not allowed in the current connection state of the host.");
                setHostConnection(host, "disconnected");
                event("HostDisconnectedEvent", host, s, "Disconnected from " + hname + ". Reason: The user requested it");
                return null;
            }));
        case "ReconnectHost_Task":
            return taskReturn(startTask(method, "HostSystem.reconnect", host, s, false, () -> {
                if (!"poweredOn".equals(inv.str(host, "runtime.powerState")))
                    throw new VimFault("HostConnectFault", "Cannot contact the specified host (" + hname
                            + "). The host may not be available on the network.");
                setHostConnection(host, "connected");
                event("HostConnectedEvent", host, s, "Connected to " + hname);
                return null;
            }));
        case "RebootHost_Task":
        case "ShutdownHost_Task":
        default: {
            boolean reboot = method.equals("RebootHost_Task");
            return taskReturn(startTask(method, reboot ? "HostSystem.reboot" : "HostSystem.shutdown", host, s, false, () -> {
                requireConnected(host);
                if (!force && !inv.bool(host, "runtime.inMaintenanceMode"))
                    throw VimFault.invalidState("The operation is not allowed in the current state: the host is not in maintenance mode.");
                for (String vmId : inv.refs(host, "vm")) {
                    Element vm = inv.object(vmId);
                    if (vm != null && !"poweredOff".equals(inv.str(vm, "runtime.powerState"))) {
                        setPower(vm, "poweredOff");
                        event("VmPoweredOffEvent", vm, s, inv.name(vm) + " on " + hname + " is powered off");
                    }
                }
                inv.set(host, "summary.quickStats.uptime", "xsd:int", "0");
                inv.set(host, "runtime.bootTime", "xsd:dateTime", Inventory.now());
                // A rebooted host keeps its connection and power state here, so it is never seen
                // as notResponding while it restarts, as it is in vCenter.
                if (reboot) {
                    event("HostShutdownEvent", host, s, "Shut down of " + hname + ": rebooted by " + s.user);
                } else {
                    inv.set(host, "runtime.powerState", "HostSystemPowerState", "poweredOff");
                    inv.setIfPresent(host, "summary.runtime.powerState", "poweredOff");
                    setHostConnection(host, "notResponding");
                    inv.set(host, "summary.quickStats.overallCpuUsage", "xsd:int", "0");
                    inv.set(host, "summary.quickStats.overallMemoryUsage", "xsd:int", "0");
                    event("HostShutdownEvent", host, s, "Shut down of " + hname + ": requested by " + s.user);
                }
                return null;
            }));
        }
        }
    }

    private void requireConnected(Element host) throws VimFault {
        if (!"connected".equals(inv.str(host, "runtime.connectionState")))
            throw new VimFault("HostNotConnected", "Unable to communicate with the remote host, since it is disconnected.");
    }

    private void setHostFlag(Element host, String path, String value) {
        inv.set(host, path, "xsd:boolean", value);
        inv.setIfPresent(host, "summary." + path, value);
    }

    private void setHostConnection(Element host, String state) {
        inv.set(host, "runtime.connectionState", "HostSystemConnectionState", state);
        inv.setIfPresent(host, "summary.runtime.connectionState", state);
        boolean connected = "connected".equals(state);
        inv.set(host, "overallStatus", "ManagedEntityStatus", connected ? alarmStatus(host) : "gray");
        for (String vmId : inv.refs(host, "vm")) {
            Element vm = inv.object(vmId);
            if (vm == null)
                continue;
            inv.set(vm, "runtime.connectionState", "VirtualMachineConnectionState", connected ? "connected" : "disconnected");
            inv.setIfPresent(vm, "summary.runtime.connectionState", connected ? "connected" : "disconnected");
            inv.set(vm, "overallStatus", "ManagedEntityStatus", connected ? alarmStatus(vm) : "gray");
        }
    }

    private Element migrationTarget(Element host) {
        Element cluster = inv.object(inv.str(host, "parent"));
        if (cluster == null)
            return null;
        for (String hid : inv.refs(cluster, "host")) {
            Element h = inv.object(hid);
            if (h != null && h != host && "connected".equals(inv.str(h, "runtime.connectionState"))
                    && "poweredOn".equals(inv.str(h, "runtime.powerState")) && !inv.bool(h, "runtime.inMaintenanceMode"))
                return h;
        }
        return null;
    }

    private void migrate(Element vm, Element from, Element to, Session s) {
        inv.setRef(vm, "runtime.host", "HostSystem", Inventory.id(to));
        inv.removeRef(from, "vm", Inventory.id(vm));
        inv.addRef(to, "vm", "VirtualMachine", Inventory.id(vm));
        event("DrsVmMigratedEvent", vm, s, "Migrated " + inv.name(vm) + " from " + inv.name(from) + " to " + inv.name(to));
    }

    private String refreshHealthStatus(Element call, Session s) throws VimFault {
        String id = thisId(call);
        Element host = hostOfHealthSystem(id);
        if (host == null)
            throw VimFault.notFound("HostHealthStatusSystem", String.valueOf(id));
        startTask("RefreshHealthStatusSystem", "host.HealthStatusSystem.refresh", host, s, false, () -> {
            // Only the timestamps of the stored readings change; sensor values stay as they were
            // stored.
            Element rt = inv.value(host, "runtime.healthSystemRuntime");
            if (rt != null)
                for (Element ts : Inventory.descendants(rt, "timeStamp"))
                    ts.setTextContent(Inventory.now());
            return null;
        });
        return "";
    }

    // ====================================================================== alarms

    /** The worst overallStatus of the entity's own triggered alarms, green when none. */
    private String alarmStatus(Element entity) {
        String worst = "green";
        Element states = inv.prop(entity, "triggeredAlarmState");
        if (states != null)
            for (Element st : Xml.children(states)) {
                String s = Xml.childText(st, "overallStatus");
                if (rank(s) > rank(worst))
                    worst = s;
            }
        return worst;
    }

    private static int rank(String status) {
        if ("red".equals(status))
            return 3;
        if ("yellow".equals(status))
            return 2;
        if ("green".equals(status))
            return 1;
        return 0;
    }

    private Element alarmState(Element entity, String alarmId) {
        Element states = inv.prop(entity, "triggeredAlarmState");
        if (states != null)
            for (Element st : Xml.children(states))
                if (alarmId.equals(Xml.childText(st, "alarm")))
                    return st;
        return null;
    }

    private String alarmCommand(String method, Element call, Session s) throws VimFault {
        String alarmId = Xml.childText(call, "alarm");
        Element alarm = entity(alarmId, "Alarm");
        String entityId = Xml.childText(call, "entity");
        Element entity = inv.object(entityId);
        if (entity == null)
            throw VimFault.notFound(Xml.child(call, "entity") == null ? "ManagedEntity"
                    : Xml.child(call, "entity").getAttribute("type"), String.valueOf(entityId));
        String alarmName = inv.str(alarm, "info.name");
        if (method.equals("AcknowledgeAlarm")) {
            startTask(method, "alarm.AlarmManager.acknowledgeAlarm", entity, s, false, () -> {
                Element st = alarmState(entity, alarmId);
                if (st == null)
                    return null;
                Xml.setChildText(st, "acknowledged", "true");
                Xml.setChildText(st, "acknowledgedByUser", s.user);
                Xml.setChildText(st, "acknowledgedTime", Inventory.now());
                Element ev = event("AlarmAcknowledgedEvent", entity, s,
                        "Acknowledged alarm '" + alarmName + "' on " + inv.name(entity));
                alarmEventArgs(ev, alarm, entity);
                return null;
            });
            return "";
        }
        Element statusEl = Xml.child(call, "status");
        String status = statusEl == null ? "green" : Xml.text(statusEl);
        if (rank(status) == 0 && !"gray".equals(status))
            throw VimFault.invalidArgument("status");
        startTask(method, "alarm.AlarmManager.setAlarmStatus", entity, s, false, () -> {
            Element st = alarmState(entity, alarmId);
            String from = st == null ? "green" : Xml.childText(st, "overallStatus");
            if (st != null) {
                if ("green".equals(status))
                    st.getParentNode().removeChild(st);
                else {
                    Xml.setChildText(st, "overallStatus", status);
                    Xml.setChildText(st, "time", Inventory.now());
                }
            }
            if ("connected".equals(inv.str(entity, "runtime.connectionState")) || inv.str(entity, "runtime.connectionState") == null)
                inv.set(entity, "overallStatus", "ManagedEntityStatus", alarmStatus(entity));
            Element ev = event("AlarmStatusChangedEvent", entity, s, "Alarm '" + alarmName + "' on " + inv.name(entity)
                    + " changed from " + capital(from) + " to " + capital(status));
            alarmEventArgs(ev, alarm, entity);
            Inventory.beforeMessage(ev, Xml.add(ev, "from", from));
            Inventory.beforeMessage(ev, Xml.add(ev, "to", status));
            return null;
        });
        return "";
    }

    /**
     * After a command changed states: each enabled alarm whose expression is made of
     * StateAlarmExpressions only is evaluated on the entities it covers (its entity and all below
     * it). Red or yellow adds or updates the entity's triggeredAlarmState, green clears it; each
     * change is logged as an AlarmStatusChangedEvent.
     */
    private void evaluateStateAlarms() {
        for (Element alarm : inv.objectsOfType("Alarm")) {
            Element info = inv.prop(alarm, "info");
            Element expr = Xml.child(info, "expression");
            Element scope = inv.object(Xml.childText(info, "entity"));
            // Only alarms made entirely of state expressions are evaluated, so metric and event
            // alarms never trigger here. No alarm action (email, SNMP trap, script) is ever run.
            if (expr == null || scope == null || !"true".equals(Xml.childText(info, "enabled")) || !isStateExpression(expr))
                continue;
            List<Element> covered = inv.descendantEntities(scope, true);
            covered.add(0, scope);
            String alarmId = Inventory.id(alarm);
            for (Element entity : covered) {
                String status = stateStatus(expr, entity);
                Element st = alarmState(entity, alarmId);
                String from = st == null ? "green" : Xml.childText(st, "overallStatus");
                if (status == null || status.equals(from))
                    continue;
                if ("green".equals(status)) {
                    st.getParentNode().removeChild(st);
                } else if (st == null) {
                    Element states = inv.prop(entity, "triggeredAlarmState");
                    if (states == null)
                        states = inv.setXml(entity, "triggeredAlarmState", "ArrayOfAlarmState");
                    st = Xml.add(states, "AlarmState", null);
                    Xml.add(st, "key", alarmId + "." + Inventory.id(entity));
                    Xml.addRef(st, "entity", Inventory.type(entity), Inventory.id(entity));
                    Xml.addRef(st, "alarm", "Alarm", alarmId);
                    Xml.add(st, "overallStatus", status);
                    Xml.add(st, "time", Inventory.now());
                    Xml.add(st, "acknowledged", "false");
                } else {
                    Xml.setChildText(st, "overallStatus", status);
                    Xml.setChildText(st, "time", Inventory.now());
                }
                if ("connected".equals(inv.str(entity, "runtime.connectionState")))
                    inv.set(entity, "overallStatus", "ManagedEntityStatus", alarmStatus(entity));
                Element ev = inv.addEvent("AlarmStatusChangedEvent", entity, "", -1, "Alarm '" + Xml.childText(info, "name")
                        + "' on " + inv.name(entity) + " changed from " + capital(from) + " to " + capital(status));
                alarmEventArgs(ev, alarm, entity);
                Inventory.beforeMessage(ev, Xml.add(ev, "from", from));
                Inventory.beforeMessage(ev, Xml.add(ev, "to", status));
            }
        }
    }

    private static boolean isStateExpression(Element expr) {
        String type = Xml.xsiType(expr);
        if ("StateAlarmExpression".equals(type))
            return true;
        if (!"OrAlarmExpression".equals(type) && !"AndAlarmExpression".equals(type))
            return false;
        for (Element c : Xml.children(expr, "expression"))
            if (!isStateExpression(c))
                return false;
        return true;
    }

    /** red, yellow or green for the entity; null when the expression is about another type. */
    private String stateStatus(Element expr, Element entity) {
        String type = Xml.xsiType(expr);
        if ("StateAlarmExpression".equals(type)) {
            if (!Inventory.isA(Inventory.type(entity), Xml.childText(expr, "type")))
                return null;
            String value = inv.str(entity, Xml.childText(expr, "statePath"));
            boolean equal = "isEqual".equals(Xml.childText(expr, "operator"));
            for (String status : new String[] {"red", "yellow"}) {
                String limit = Xml.childText(expr, status);
                if (limit != null && !limit.isEmpty() && limit.equals(value) == equal)
                    return status;
            }
            return "green";
        }
        // Or: the worst of its parts; And: the mildest, so all parts must hold
        boolean and = "AndAlarmExpression".equals(type);
        String result = null;
        for (Element c : Xml.children(expr, "expression")) {
            String part = stateStatus(c, entity);
            if (part == null)
                return null;
            if (result == null || (and ? rank(part) < rank(result) : rank(part) > rank(result)))
                result = part;
        }
        return result;
    }

    private static String capital(String s) {
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private void alarmEventArgs(Element ev, Element alarm, Element entity) {
        Element a = Xml.add(ev, "alarm", null);
        Xml.add(a, "name", inv.str(alarm, "info.name"));
        Xml.addRef(a, "alarm", "Alarm", Inventory.id(alarm));
        Inventory.beforeMessage(ev, a);
        for (String tag : new String[] {"source", "entity"}) {
            Element e = Xml.add(ev, tag, null);
            Xml.add(e, "name", inv.name(entity));
            Xml.addRef(e, "entity", Inventory.type(entity), Inventory.id(entity));
            Inventory.beforeMessage(ev, e);
        }
    }

    private String reconfigureAlarm(Element call, Session s) throws VimFault {
        Element alarm = entity(thisId(call), "Alarm");
        Element spec = Xml.child(call, "spec");
        if (spec == null || Xml.childText(spec, "name") == null || Xml.child(spec, "expression") == null)
            throw VimFault.invalidArgument("spec");
        Element imported = (Element) inv.doc.importNode(spec, true);
        Element entity = inv.object(inv.str(alarm, "info.entity"));
        startTask("ReconfigureAlarm", "alarm.Alarm.reconfigure", entity, s, false, () -> {
            Element info = inv.prop(alarm, "info");
            Map<String, Element> keep = new LinkedHashMap<>();
            for (String f : new String[] {"key", "alarm", "entity", "creationEventId"})
                if (Xml.child(info, f) != null)
                    keep.put(f, Xml.child(info, f));
            while (info.getFirstChild() != null)
                info.removeChild(info.getFirstChild());
            for (Element c : Xml.children(imported))
                info.appendChild(plain(c));
            for (Element k : keep.values())
                info.appendChild(k);
            Xml.add(info, "lastModifiedTime", Inventory.now());
            Xml.add(info, "lastModifiedUser", s.user);
            Element ev = event("AlarmReconfiguredEvent", entity, s, "Reconfigured alarm '" + Xml.childText(info, "name")
                    + "' on " + (entity == null ? "" : inv.name(entity)));
            Element a = Xml.add(ev, "alarm", null);
            Xml.add(a, "name", Xml.childText(info, "name"));
            Xml.addRef(a, "alarm", "Alarm", Inventory.id(alarm));
            Inventory.beforeMessage(ev, a);
            return null;
        });
        return "";
    }

    /** A copy of a request element without namespaces, keeping xsi:type and other attributes. */
    private Element plain(Element src) {
        Element e = inv.doc.createElementNS(null, Xml.name(src));
        for (int i = 0; i < src.getAttributes().getLength(); i++) {
            org.w3c.dom.Attr a = (org.w3c.dom.Attr) src.getAttributes().item(i);
            if (Xml.XMLNS.equals(a.getNamespaceURI()))
                continue;
            if (Xml.XSI.equals(a.getNamespaceURI())) {
                String v = a.getValue();
                Xml.setXsiType(e, v.contains(":") ? v.substring(v.indexOf(':') + 1) : v);
            } else
                e.setAttribute(Xml.name(a), a.getValue());
        }
        for (Node n = src.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                e.appendChild(plain((Element) n));
            else if (n.getNodeType() == Node.TEXT_NODE && !(Xml.hasElementChildren(src) && n.getNodeValue().trim().isEmpty()))
                e.appendChild(inv.doc.createTextNode(n.getNodeValue()));
        }
        return e;
    }

    // ====================================================================== collectors

    private String createCollector(String method, Element call, Session s) throws VimFault {
        boolean tasks = method.equals("CreateCollectorForTasks");
        requireType(thisId(call), tasks ? "TaskManager" : "EventManager");
        Element filter = Xml.child(call, "filter");
        Collector c = new Collector();
        c.tasks = tasks;
        Element byEntity = Xml.child(filter, "entity");
        if (byEntity != null) {
            c.entity = Xml.childText(byEntity, "entity");
            if (Xml.childText(byEntity, "recursion") != null)
                c.recursion = Xml.childText(byEntity, "recursion");
            if (c.entity != null && inv.object(c.entity) == null)
                throw VimFault.notFound("ManagedEntity", c.entity);
        }
        Element time = Xml.child(filter, "time");
        if (time != null) {
            if (Xml.childText(time, "timeType") != null)
                c.timeType = Xml.childText(time, "timeType");
            if (Xml.childText(time, "beginTime") != null)
                c.begin = Inventory.millis(Xml.childText(time, "beginTime"));
            if (Xml.childText(time, "endTime") != null)
                c.end = Inventory.millis(Xml.childText(time, "endTime"));
        } else if (!tasks)
            c.timeType = "createdTime";
        // Of the filter, only entity, time and (for events) type are read. Fields such as
        // userName, state, category, eventTypeId or chainId do not narrow the results as they do
        // in vCenter.
        if (!tasks)
            for (Element t : Xml.children(filter, "type"))
                c.eventTypes.add(Xml.text(t));
        String id = "session[" + s.key + "]" + UUID.randomUUID();
        collectors.put(id, c);
        return "<returnval type=\"" + (tasks ? "TaskHistoryCollector" : "EventHistoryCollector") + "\">" + Xml.escape(id)
                + "</returnval>";
    }

    private boolean entityMatches(Collector c, List<String> ids) {
        if (c.entity == null)
            return true;
        if (ids.contains(c.entity))
            return true;
        if ("self".equals(c.recursion))
            return false;
        Element root = inv.object(c.entity);
        boolean all = "all".equals(c.recursion);
        for (Element d : inv.descendantEntities(root, all))
            if (ids.contains(Inventory.id(d)))
                return true;
        return false;
    }

    private Element latestPage(Collector c) {
        TreeMap<String, Element> sorted = new TreeMap<>(Collections.reverseOrder());
        if (c.tasks) {
            Element val = detached("ArrayOfTaskInfo");
            for (Element task : inv.objectsOfType("Task")) {
                Element info = inv.prop(task, "info");
                if (info == null || !entityMatches(c, List.of(String.valueOf(Xml.childText(info, "entity")))))
                    continue;
                String field = "startedTime".equals(c.timeType) ? "startTime"
                        : "completedTime".equals(c.timeType) ? "completeTime" : "queueTime";
                String t = Xml.childText(info, field);
                long ms = t == null ? 0 : Inventory.millis(t);
                if (t == null || ms < c.begin || ms > c.end)
                    continue;
                sorted.put(String.format("%020d|%s", ms, Inventory.id(task)), info);
            }
            int n = 0;
            for (Element info : sorted.values()) {
                if (n++ >= c.pageSize)
                    break;
                Element ti = inv.doc.createElementNS(null, "TaskInfo");
                for (Node ch = info.getFirstChild(); ch != null; ch = ch.getNextSibling())
                    ti.appendChild(ch.cloneNode(true));
                val.appendChild(ti);
            }
            return val;
        }
        Element val = detached("ArrayOfEvent");
        for (Element ev : Xml.children(inv.events)) {
            if (!c.eventTypes.isEmpty() && !c.eventTypes.contains(Xml.xsiType(ev)))
                continue;
            if (!entityMatches(c, Inventory.eventEntities(ev)))
                continue;
            long ms = Inventory.millis(Xml.childText(ev, "createdTime"));
            if (ms < c.begin || ms > c.end)
                continue;
            sorted.put(String.format("%020d|%020d", ms, Inventory.parseLong(Xml.childText(ev, "key"), 0)), ev);
        }
        int n = 0;
        for (Element ev : sorted.values()) {
            if (n++ >= c.pageSize)
                break;
            val.appendChild(ev.cloneNode(true));
        }
        return val;
    }

    // ====================================================================== environment browser

    private List<Element> browserHosts(String browserId) throws VimFault {
        Element cr = computeResourceOfBrowser(browserId);
        if (cr == null)
            throw VimFault.notFound("EnvironmentBrowser", String.valueOf(browserId));
        List<Element> hosts = new ArrayList<>();
        if (Inventory.isA(Inventory.type(cr), "HostSystem"))
            hosts.add(cr);
        else
            for (String h : inv.refs(cr, "host"))
                if (inv.object(h) != null)
                    hosts.add(inv.object(h));
        return hosts;
    }

    private String queryConfigTarget(Element call) throws VimFault {
        String id = thisId(call);
        List<Element> hosts = browserHosts(id);
        String only = Xml.childText(call, "host");
        long cpus = 0, cores = 0, mem = Long.MAX_VALUE;
        Set<String> datastores = new LinkedHashSet<>();
        Set<String> networks = new LinkedHashSet<>();
        for (Element h : hosts) {
            if (only != null && !only.equals(Inventory.id(h)))
                continue;
            if (!"connected".equals(inv.str(h, "runtime.connectionState")))
                continue;
            cpus = Math.max(cpus, inv.num(h, "summary.hardware.numCpuThreads", 1));
            cores = Math.max(cores, inv.num(h, "summary.hardware.numCpuCores", 1));
            mem = Math.min(mem, inv.num(h, "summary.hardware.memorySize", 0) / (1024 * 1024));
            datastores.addAll(inv.refs(h, "datastore"));
            networks.addAll(inv.refs(h, "network"));
        }
        if (mem == Long.MAX_VALUE)
            mem = 0;
        // numNumaNodes, smcPresent, accessible, multipleHostAccess and maxFileSize are fixed
        // values here rather than taken from the hosts and datastores.
        StringBuilder sb = new StringBuilder("<returnval><numCpus>").append(cpus).append("</numCpus><numCpuCores>")
                .append(cores).append("</numCpuCores><numNumaNodes>1</numNumaNodes><smcPresent>false</smcPresent>");
        for (String dsId : datastores) {
            Element ds = inv.object(dsId);
            if (ds == null)
                continue;
            sb.append("<datastore><name>").append(Xml.escape(inv.name(ds))).append("</name><datastore><datastore type=\"Datastore\">")
                    .append(dsId).append("</datastore><name>").append(Xml.escape(inv.name(ds))).append("</name><url>")
                    .append(Xml.escape(String.valueOf(inv.str(ds, "info.url")))).append("</url><capacity>")
                    .append(inv.num(ds, "summary.capacity", 0)).append("</capacity><freeSpace>")
                    .append(inv.num(ds, "summary.freeSpace", 0)).append("</freeSpace><accessible>true</accessible>")
                    .append("<multipleHostAccess>true</multipleHostAccess><type>")
                    .append(Xml.escape(String.valueOf(inv.str(ds, "summary.type")))).append("</type></datastore>")
                    .append("<maxFileSize>68719476736</maxFileSize></datastore>");
        }
        for (String nId : networks) {
            Element nw = inv.object(nId);
            if (nw == null)
                continue;
            sb.append("<network><name>").append(Xml.escape(inv.name(nw))).append("</name><network><network type=\"Network\">")
                    .append(nId).append("</network><name>").append(Xml.escape(inv.name(nw)))
                    .append("</name><accessible>true</accessible></network></network>");
        }
        sb.append("<maxMemMBOptimalPerf>").append(mem).append("</maxMemMBOptimalPerf><supportedMaxMemMB>").append(mem)
                .append("</supportedMaxMemMB></returnval>");
        return sb.toString();
    }

    private String queryConfigOption(Element call) throws VimFault {
        List<Element> hosts = browserHosts(thisId(call));
        long maxMem = 0, maxCpu = 1;
        for (Element h : hosts) {
            maxMem = Math.max(maxMem, inv.num(h, "summary.hardware.memorySize", 0) / (1024 * 1024));
            maxCpu = Math.max(maxCpu, inv.num(h, "summary.hardware.numCpuThreads", 1));
        }
        // The key and host arguments are not read, and the guest list holds only the guest ids of
        // existing VMs. vCenter answers the option set of the requested hardware version with its
        // full list of supported guests.
        String version = "vmx-11";
        Map<String, String> guests = new TreeMap<>();
        for (Element vm : inv.objectsOfType("VirtualMachine")) {
            String v = inv.str(vm, "config.version");
            if (v != null && v.compareTo(version) > 0)
                version = v;
            String gid = inv.str(vm, "summary.config.guestId");
            if (gid != null)
                guests.put(gid, String.valueOf(inv.str(vm, "summary.config.guestFullName")));
        }
        StringBuilder sb = new StringBuilder("<returnval><version>").append(version).append("</version><description>")
                .append("Hardware version ").append(version.replace("vmx-", "")).append("</description>");
        for (Map.Entry<String, String> g : guests.entrySet()) {
            boolean windows = g.getKey().startsWith("win");
            sb.append("<guestOSDescriptor><id>").append(Xml.escape(g.getKey())).append("</id><family>")
                    .append(windows ? "windowsGuest" : "linuxGuest").append("</family><fullName>")
                    .append(Xml.escape(g.getValue())).append("</fullName><supportedMaxCPUs>").append(Math.min(128, maxCpu))
                    .append("</supportedMaxCPUs><numSupportedPhysicalSockets>").append(Math.min(128, maxCpu))
                    .append("</numSupportedPhysicalSockets><numSupportedCoresPerSocket>").append(Math.min(128, maxCpu))
                    .append("</numSupportedCoresPerSocket><supportedMinMemMB>").append(windows ? 512 : 32)
                    .append("</supportedMinMemMB><supportedMaxMemMB>").append(Math.min(maxMem, 4194304))
                    .append("</supportedMaxMemMB><recommendedMemMB>").append(windows ? 4096 : 1024)
                    .append("</recommendedMemMB></guestOSDescriptor>");
        }
        sb.append("<hardwareOptions><hwVersion>").append(version.replace("vmx-", "")).append("</hwVersion>");
        for (long n = 1; n <= maxCpu; n++)
            sb.append("<numCPU>").append(n).append("</numCPU>");
        sb.append("<numCoresPerSocket><min>1</min><max>").append(maxCpu).append("</max><defaultValue>1</defaultValue>")
                .append("</numCoresPerSocket><numCpuReadonly>false</numCpuReadonly><memoryMB><min>4</min><max>")
                .append(maxMem).append("</max><defaultValue>1024</defaultValue></memoryMB>")
                .append("<numPCIControllers><min>1</min><max>1</max><defaultValue>1</defaultValue></numPCIControllers>")
                .append("</hardwareOptions></returnval>");
        return sb.toString();
    }

    // ====================================================================== performance

    private List<Element> perfSeries(String entityId) {
        List<Element> list = new ArrayList<>();
        for (Element s : Xml.children(inv.perfData, "series"))
            if (entityId.equals(s.getAttribute("entity")))
                list.add(s);
        return list;
    }

    private String queryAvailablePerfMetric(Element call) throws VimFault {
        requireType(thisId(call), "PerformanceManager");
        String entityId = Xml.childText(call, "entity");
        if (inv.object(entityId) == null)
            throw VimFault.notFound("ManagedEntity", String.valueOf(entityId));
        // Only the entity is read; beginTime, endTime and intervalId do not filter the metrics as
        // they do in vCenter.
        StringBuilder sb = new StringBuilder();
        for (Element s : perfSeries(entityId))
            sb.append("<returnval><counterId>").append(s.getAttribute("counter")).append("</counterId><instance>")
                    .append(Xml.escape(s.getAttribute("instance"))).append("</instance></returnval>");
        return sb.toString();
    }

    private String queryPerfCounter(Element call) throws VimFault {
        Element pm = inv.object(requirePerfManager(call));
        Set<String> keys = new LinkedHashSet<>();
        for (Element k : Xml.children(call, "counterId"))
            keys.add(Xml.text(k));
        StringBuilder sb = new StringBuilder();
        Element counters = pm == null ? null : inv.prop(pm, "perfCounter");
        if (counters != null)
            for (Element c : Xml.children(counters))
                if (keys.contains(Xml.childText(c, "key"))) {
                    sb.append("<returnval>");
                    Xml.writeContent(sb, c);
                    sb.append("</returnval>");
                }
        return sb.toString();
    }

    private String requirePerfManager(Element call) throws VimFault {
        String id = thisId(call);
        requireType(id, "PerformanceManager");
        return id;
    }

    /**
     * Realtime samples (20 s apart, ending now) of the requested counters. Sample i takes the
     * series value at (sample time / 20 s) modulo the series length, so a given time always has
     * the same value. Entities that are not powered on have no realtime samples.
     */
    private String queryPerf(Element call) throws VimFault {
        requirePerfManager(call);
        StringBuilder sb = new StringBuilder();
        long interval = 20_000;
        long last = System.currentTimeMillis() / interval * interval;
        for (Element spec : Xml.children(call, "querySpec")) {
            String entityId = Xml.childText(spec, "entity");
            Element entity = inv.object(entityId);
            if (entity == null)
                throw VimFault.notFound("ManagedEntity", String.valueOf(entityId));
            sb.append("<returnval xsi:type=\"PerfEntityMetric\"><entity type=\"").append(Inventory.type(entity))
                    .append("\">").append(entityId).append("</entity>");
            boolean live = "poweredOn".equals(inv.str(entity, "runtime.powerState"))
                    && !"notResponding".equals(inv.str(entity, "runtime.connectionState"))
                    && !"disconnected".equals(inv.str(entity, "runtime.connectionState"));
            // intervalId and format are not read, so every answer holds 20 s realtime samples in
            // the normal form. vCenter also serves historical intervals and the CSV format.
            int max = (int) Inventory.parseLong(Xml.childText(spec, "maxSample"), 180);
            if (max <= 0)
                max = 180;
            long start = Xml.childText(spec, "startTime") == null ? Long.MIN_VALUE
                    : Inventory.millis(Xml.childText(spec, "startTime"));
            long end = Xml.childText(spec, "endTime") == null ? last : Math.min(last, Inventory.millis(Xml.childText(spec, "endTime")));
            List<Long> times = new ArrayList<>();
            for (long t = end / interval * interval; times.size() < max && t > start; t -= interval)
                times.add(0, t);
            List<Element> series = new ArrayList<>();
            List<Element> metricIds = Xml.children(spec, "metricId");
            for (Element s : perfSeries(entityId)) {
                boolean wanted = metricIds.isEmpty();
                for (Element m : metricIds)
                    if (s.getAttribute("counter").equals(Xml.childText(m, "counterId"))
                            && (Xml.childText(m, "instance") == null || Xml.childText(m, "instance").equals("*")
                                    || Xml.childText(m, "instance").equals(s.getAttribute("instance"))))
                        wanted = true;
                if (wanted)
                    series.add(s);
            }
            if (live && !times.isEmpty() && !series.isEmpty()) {
                for (long t : times)
                    sb.append("<sampleInfo><timestamp>").append(Inventory.iso(t)).append("</timestamp><interval>20</interval></sampleInfo>");
                for (Element s : series) {
                    String[] values = s.getTextContent().trim().split("\\s+");
                    sb.append("<value xsi:type=\"PerfMetricIntSeries\"><id><counterId>").append(s.getAttribute("counter"))
                            .append("</counterId><instance>").append(Xml.escape(s.getAttribute("instance")))
                            .append("</instance></id>");
                    for (long t : times)
                        sb.append("<value>").append(values[(int) ((t / interval) % values.length)]).append("</value>");
                    sb.append("</value>");
                }
            }
            sb.append("</returnval>");
        }
        return sb.toString();
    }
}
