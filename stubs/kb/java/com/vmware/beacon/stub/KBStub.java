/*
 * Replacement for the KB article search server, for running the app and its tests on this machine.
 * It searches the article files of a folder (stubs/kb/articles/<id>.txt: "title:", "modified:"
 * (yyyy-MM-dd) and "ratings:" lines, a blank line, then the text) for every word of the query q,
 * in title or text, ignoring case, and answers in the search appliance's XML that KBParser reads
 * (GSP/RES/R with U, T, S and MT N="id" / "ratings" / "modified"; no RES when nothing matches),
 * best matches first, at most num results. It serves each article as a plain HTML page at
 * /kb?externalId=<id> (the U of its result). Plain HTTP on a loopback port given at start.
 *
 * Run alone:  java -cp <classes> com.vmware.beacon.stub.KBStub [port] [articles folder]
 *             then set the app's preferences kb.search.address to http://127.0.0.1:<port>/gsa/search
 *             and kb.article.host to 127.0.0.1
 * From tests: KBStub kb = KBStub.start(0, "stubs/kb/articles"); kb.getPort(); kb.stop();
 */
package com.vmware.beacon.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class KBStub {
    private static final int SNIPPET = 200;

    private static final class Article {
        String id;
        String title;
        String modified;
        String ratings;
        String text;
    }

    private final HttpServer server;
    private final List<Article> articles;

    private KBStub(HttpServer server, List<Article> articles) {
        this.server = server;
        this.articles = articles;
    }

    /** Starts the replacement on 127.0.0.1:port (0 = any free port) over the article files of a folder. */
    public static KBStub start(int port, String folder) throws IOException {
        List<Article> articles = new ArrayList<Article>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(folder), "*.txt")) {
            for (Path file : files) {
                articles.add(read(file));
            }
        }
        articles.sort((a, b) -> a.id.compareTo(b.id));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        KBStub stub = new KBStub(server, articles);
        server.createContext("/gsa/search", stub::search);
        server.createContext("/kb", stub::article);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Article read(Path file) throws IOException {
        Article art = new Article();
        String name = file.getFileName().toString();
        art.id = name.substring(0, name.length() - ".txt".length());
        String[] parts = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).split("\\r?\\n\\r?\\n", 2);
        for (String line : parts[0].split("\\r?\\n")) {
            int colon = line.indexOf(':');
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (key.equals("title")) {
                art.title = value;
            } else if (key.equals("modified")) {
                art.modified = value;
            } else if (key.equals("ratings")) {
                art.ratings = value;
            }
        }
        art.text = parts.length > 1 ? parts[1].trim() : "";
        return art;
    }

    private void search(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex.getRequestURI());
        String q = params.getOrDefault("q", "");
        // Only q and num are read; a start parameter for later result pages is ignored, so every
        // answer begins at the first match, unlike the search appliance, which pages through
        // results with start.
        int num = Integer.parseInt(params.getOrDefault("num", "10"));
        List<Article> hits = find(q, num);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GSP VER=\"3.2\">\n");
        sb.append("<Q>").append(esc(q)).append("</Q>\n");
        if (!hits.isEmpty()) {
            // M is set to the number of results sent, which num has already capped, whereas the
            // search appliance puts its estimate of all matches there.
            sb.append("<RES SN=\"1\" EN=\"").append(hits.size()).append("\">\n<M>").append(hits.size()).append("</M>\n");
            int n = 0;
            for (Article art : hits) {
                // The snippet is simply the start of the article's text with whitespace squeezed
                // to single spaces; the search appliance shows passages around the query words
                // instead.
                String snippet = art.text.replaceAll("\\s+", " ");
                if (snippet.length() > SNIPPET) {
                    snippet = snippet.substring(0, SNIPPET) + " ...";
                }
                sb.append("<R N=\"").append(++n).append("\">")
                    .append("<U>").append(esc(base + "/kb?externalId=" + art.id)).append("</U>")
                    .append("<T>").append(esc(art.title)).append("</T>")
                    .append("<S>").append(esc(snippet)).append("</S>")
                    .append("<MT N=\"id\" V=\"").append(esc(art.id)).append("\"/>")
                    .append("<MT N=\"ratings\" V=\"").append(esc(art.ratings)).append("\"/>")
                    .append("<MT N=\"modified\" V=\"").append(esc(art.modified)).append("\"/>")
                    .append("</R>\n");
            }
            sb.append("</RES>\n");
        }
        sb.append("</GSP>\n");
        send(ex, 200, "text/xml; charset=UTF-8", sb.toString());
    }

    private void article(HttpExchange ex) throws IOException {
        String id = params(ex.getRequestURI()).get("externalId");
        for (Article art : articles) {
            if (art.id.equals(id)) {
                StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(art.title))
                    .append("</title></head><body><h1>").append(esc(art.title)).append("</h1>");
                for (String para : art.text.split("\\r?\\n\\r?\\n")) {
                    sb.append("<p>").append(esc(para)).append("</p>");
                }
                send(ex, 200, "text/html; charset=UTF-8", sb.append("</body></html>").toString());
                return;
            }
        }
        send(ex, 404, "text/plain", "No article " + id);
    }

    /** Titles of the articles a query finds, best first. */
    public List<String> titles(String q) {
        List<String> titles = new ArrayList<String>();
        for (Article art : find(q, Integer.MAX_VALUE)) {
            titles.add(art.title);
        }
        return titles;
    }

    /** The articles with every word of q in their title or text, those with more matches (in the title most) first. */
    private List<Article> find(String q, int num) {
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Article> hits = new ArrayList<Article>();
        Map<Article, Integer> scores = new HashMap<Article, Integer>();
        for (Article art : articles) {
            String title = art.title.toLowerCase(Locale.ROOT);
            String all = title + "\n" + art.text.toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) {
                // count finds plain substrings, so a word such as log also counts inside login or
                // catalog; the search appliance matches indexed words.
                int n = count(all, word) + 2 * count(title, word);
                if (word.isEmpty() || n == 0) {
                    score = 0;
                    break;
                }
                score += n;
            }
            if (score > 0) {
                hits.add(art);
                scores.put(art, score);
            }
        }
        hits.sort((a, b) -> scores.get(b) - scores.get(a));
        return hits.size() > num ? hits.subList(0, num) : hits;
    }

    private static int count(String text, String word) {
        int n = 0;
        for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + word.length())) {
            n++;
        }
        return n;
    }

    private static Map<String, String> params(URI uri) {
        Map<String, String> params = new HashMap<String, String>();
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        KBStub stub = start(port, args.length > 1 ? args[1] : "stubs/kb/articles");
        System.out.println("KB search on http://127.0.0.1:" + stub.getPort() + "/gsa/search, " + stub.articles.size() + " articles");
    }
}
