// Stand-in for the app's results server (www.eventboard.example, www.racedata.example), which
// can't be had here: a small HTTP server on the JDK's com.sun.net.httpserver. It computes each
// answer from the request and the tab-separated data files beside it, whose first line names the
// attributes; an empty field leaves its attribute off. The app's own code reaches it unchanged
// once the JVM's http.proxyHost and http.proxyPort point here (useAsProxy).
package resserv;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResServ {
    private static final int PAGE_SIZE = 20;
    private static final Path DATA = Paths.get("stubs", "resserv");
    private final HttpServer server;

    /** Starts the server on a free port of this machine. */
    public ResServ() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Points the JVM's HTTP connections, the app's among them, at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        String xml = null;
        switch (exchange.getRequestURI().getPath()) {
            case "/resserv/index/nyheterXML.jsp":
                xml = document("nyheter", Map.of(), "tvl", page(read("nyheter" + query.get("type")), query));
                break;
            case "/resserv/anml/anmlListXML.jsp":
                xml = document("anmalningar", Map.of(), "tvl", page(read("anml" + query.get("type")), query));
                break;
            case "/resserv/tvlinfo/searchXML.jsp":
                xml = document("tvlinfo", Map.of(), "tvl", page(search(query.get("fornamn"), query.get("efternamn")), query));
                break;
            case "/resserv/webres/ssListXML.jsp":
                xml = stageList(query.get("tvlnr"));
                break;
        }
        byte[] body = (xml == null ? "Not found" : xml).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", xml == null ? "text/plain" : "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(xml == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The rows of a data file, or null when there is no such file. */
    private static List<Map<String, String>> read(String name) throws IOException {
        Path file = DATA.resolve(name + ".tsv");
        if (!Files.exists(file)) {
            return null;
        }
        List<String> lines = Files.readAllLines(file, UTF_8);
        String[] names = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** At most PAGE_SIZE rows, from the one that the limit parameter names. */
    private static List<Map<String, String>> page(List<Map<String, String>> rows, Map<String, String> query) {
        if (rows == null) {
            return null;
        }
        int from = Math.min(Integer.parseInt(query.getOrDefault("limit", "0")), rows.size());
        return rows.subList(from, Math.min(from + PAGE_SIZE, rows.size()));
    }

    /** The competitors whose first and last names start with the given ones, case ignored. */
    private static List<Map<String, String>> search(String firstName, String lastName) throws IOException {
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> competitor : read("tvlinfo")) {
            if (startsWith(competitor.get("fornamn"), firstName) && startsWith(competitor.get("efternamn"), lastName)) {
                Map<String, String> hit = new LinkedHashMap<>();
                hit.put("regnr", competitor.get("regnr"));
                hit.put("namn", competitor.get("fornamn") + " " + competitor.get("efternamn"));
                hit.put("klubb", competitor.get("klubb"));
                hits.add(hit);
            }
        }
        return hits;
    }

    /** A competition's stage list: its row of webres as the root's attributes, an ss element a stage. */
    private static String stageList(String tvlnr) throws IOException {
        for (Map<String, String> competition : read("webres")) {
            if (competition.get("tvlnr").equals(tvlnr)) {
                List<Map<String, String>> stages = new ArrayList<>();
                for (Map<String, String> stage : read("ss")) {
                    if (stage.remove("tvlnr").equals(tvlnr)) {
                        stages.add(stage);
                    }
                }
                return document("webres", competition, "ss", stages);
            }
        }
        return null;
    }

    private static boolean startsWith(String name, String prefix) {
        return prefix == null || name.toLowerCase(Locale.ROOT).startsWith(prefix.trim().toLowerCase(Locale.ROOT));
    }

    /** A root element with the given attributes holding one child element per row; null without rows. */
    private static String document(String root, Map<String, String> attributes, String child, List<Map<String, String>> rows) {
        if (rows == null) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        startTag(xml, root, attributes).append(">\n");
        for (Map<String, String> row : rows) {
            startTag(xml, child, row).append("/>\n");
        }
        return xml.append("</").append(root).append(">\n").toString();
    }

    private static StringBuilder startTag(StringBuilder xml, String name, Map<String, String> attributes) {
        xml.append('<').append(name);
        attributes.forEach((attribute, value) -> {
            if (!value.isEmpty()) {
                xml.append(' ').append(attribute).append("=\"").append(value.replace("&", "&amp;")
                        .replace("<", "&lt;").replace("\"", "&quot;")).append('"');
            }
        });
        return xml;
    }
}
