/*
 * Part of the vCenter stand-in (see VCenterStub): the web client's sign-on and quick search.
 * GET /vsphere-client/logon redirects to the single sign-on page (/websso/...passwordEntry);
 * the same page with passwordSupplied and Basic credentials answers an XHTML form whose
 * SAMLResponse input holds a token; POST /vsphere-client/saml/websso/sso with that token signs
 * the JSESSIONID session in and answers a session key; GET
 * /vsphere-client/search/quicksearch/?query=q answers a JSON array of result groups
 * [{label, results:[{id:"urn:vmomi:<type>:<moid>:<instanceUuid>", type, name}]}] of the
 * inventory objects whose name contains q.
 */
package com.vmware.beacon.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

/**
 * Sign-on state lives in two maps that the handlers must meet in order. The logon handler creates
 * a session with an empty user. The SSO page stores each issued token in tokens. The POST handler
 * removes that token, so it works only once, and binds its user to the session. Quick search needs
 * a non-empty user. Search matches case-insensitive substrings over the inventory, which is locked
 * while the JSON is built.
 */
final class WebClientSearch {
    private static final String[][] GROUPS = {
        {"VirtualMachine", "Virtual Machines"}, {"HostSystem", "Hosts"}, {"ClusterComputeResource", "Clusters"},
        {"Datastore", "Datastores"}, {"Network", "Networks"},
    };

    private final VimService service;
    private final Inventory inv;
    /** JSESSIONID -> signed-in user (null value = not signed in yet). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** SAML token -> user. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    WebClientSearch(VimService service) {
        this.service = service;
        this.inv = service.inventory();
    }

    void handleClient(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String jsession = cookie(ex, "JSESSIONID");
        if (path.endsWith("/logon")) {
            if (jsession == null || !sessions.containsKey(jsession)) {
                jsession = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                sessions.put(jsession, "");
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + jsession + "; Path=/vsphere-client; HttpOnly");
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            ex.getResponseHeaders().add("Location", "https://" + host + "/websso/SAML2/SSO/vsphere.local?SAMLRequest="
                    + UUID.randomUUID() + "&passwordEntry=1");
            send(ex, 302, "text/plain", "");
        } else if (path.endsWith("/saml/websso/sso") && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String token = formValue(form, "SAMLResponse");
            String user = token == null ? null : tokens.remove(token);
            if (user == null) {
                send(ex, 401, "text/plain", "Invalid SAML token");
                return;
            }
            if (jsession == null) {
                jsession = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + jsession + "; Path=/vsphere-client; HttpOnly");
            }
            sessions.put(jsession, user);
            send(ex, 200, "text/plain", UUID.randomUUID().toString());
        } else if (path.contains("/search/quicksearch")) {
            String user = jsession == null ? null : sessions.get(jsession);
            if (user == null || user.isEmpty()) {
                send(ex, 401, "text/plain", "Not signed in");
                return;
            }
            String q = query(ex.getRequestURI().getRawQuery(), "query");
            send(ex, 200, "application/json", search(q == null ? "" : q));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    void handleSso(HttpExchange ex) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null && rawQuery.contains("passwordSupplied")) {
            String user = basicUser(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null)
                user = basicUser(ex.getRequestHeaders().getFirst("CastleAuthorization"));
            if (user == null) {
                send(ex, 401, "text/plain", "Invalid credentials");
                return;
            }
            // The token is only Base64 of a minimal unsigned Assertion element with a random id. A
            // real SAML 2.0 response carries a signed assertion, but here the POST handler just
            // looks the token up in tokens.
            String token = Base64.getEncoder().encodeToString(("<Assertion subject=\"" + user + "\" id=\""
                    + UUID.randomUUID() + "\"/>").getBytes(StandardCharsets.UTF_8));
            tokens.put(token, user);
            String host = ex.getRequestHeaders().getFirst("Host");
            // the first input carries the token as its value and as an attribute of that name
            send(ex, 200, "text/html", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html><head><title>Sign on</title></head>"
                    + "<body><form method=\"post\" action=\"https://" + Xml.escape(String.valueOf(host))
                    + "/vsphere-client/saml/websso/sso\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + token
                    + "\" SAMLResponse=\"" + token + "\"/><input type=\"submit\" value=\"Continue\"/></form></body></html>");
        } else {
            send(ex, 200, "text/html", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html><head><title>Sign on</title></head>"
                    + "<body><form method=\"post\"><input type=\"text\" name=\"username\"/>"
                    + "<input type=\"password\" name=\"password\"/></form></body></html>");
        }
    }

    private String search(String q) {
        String needle = q.toLowerCase();
        String uuid;
        StringBuilder sb = new StringBuilder("[");
        synchronized (inv) {
            uuid = Xml.childText(Xml.child(inv.serviceContent, "about"), "instanceUuid");
            boolean firstGroup = true;
            for (String[] g : GROUPS) {
                if (!firstGroup)
                    sb.append(',');
                firstGroup = false;
                sb.append("{\"label\":\"").append(g[1]).append("\",\"results\":[");
                boolean first = true;
                List<Element> list = inv.objectsOfType(g[0]);
                for (Element o : list) {
                    String name = inv.name(o);
                    if (!name.toLowerCase().contains(needle))
                        continue;
                    if (!first)
                        sb.append(',');
                    first = false;
                    sb.append("{\"id\":\"urn:vmomi:").append(Inventory.type(o)).append(':').append(json(Inventory.id(o)))
                            .append(':').append(json(uuid)).append("\",\"type\":\"").append(Inventory.type(o))
                            .append("\",\"name\":\"").append(json(name)).append("\"}");
                }
                sb.append("]}");
            }
        }
        return sb.append(']').toString();
    }

    private String basicUser(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = up.indexOf(':');
        if (colon <= 0 || !service.checkBasicAuth(up.substring(0, colon), up.substring(colon + 1)))
            return null;
        return up.substring(0, colon);
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private static String formValue(String form, String name) {
        return query(form, name);
    }

    static String query(String raw, String name) {
        if (raw == null)
            return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(name))
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null)
            return null;
        for (String h : headers)
            for (String part : h.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) {
                    String v = p.substring(name.length() + 1).trim();
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                }
            }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
