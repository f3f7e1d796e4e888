/*
 * Stand-in for the race timing server that the app's remote config URLs name (it can't be had
 * here): a small HTTP server on this machine with its data in data.xml beside this file.
 *   GET /events                                 the event list
 *   GET /tracker?prefix=A&tracker=123456&token= tracker auth: the tracker's Record, or <Error>
 *   GET /results?eventid=101&entryid=1001       one entry's result (empty <Results/> when none)
 *   GET /upload?...                             a location upload (gps=…) or a distance upload
 *                                               (sessionid=…): required parameters and checksum
 *                                               are checked; accepted ones are recorded and
 *                                               answered with OK, others get 400 ERROR.
 * Settings (system properties): racetiming.port (8089), racetiming.data (this folder's
 * data.xml), racetiming.log (target/uploads.log).
 * Start: java -cp target/classes racetiming.RaceTimingServer
 */
package racetiming;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class RaceTimingServer {
    /** The checksum salt the app uses (RaceConfig, AssistanceFragment). */
    static final String CHECKSUM_SALT = "CHECKSUM_SALT_PLACEHOLDER";
    /** The word the app looks for in a reply (RC_UPLOAD_RESPONCE). */
    static final String UPLOAD_REPLY = "OK";

    private static final String[] LOCATION_PARAMS = {"trackerid", "eventid", "entryid", "gps", "accuracy", "altitude",
            "bearing", "speed", "heartrate", "epoch", "trackertime", "battery", "beaconid", "checksum"};
    private static final String[] DISTANCE_PARAMS = {"trackerid", "eventid", "entryid", "sessionid", "distance",
            "racetime", "checksum"};

    private final Document mData;
    private final File mLog;
    private final List<Map<String, String>> mUploads = Collections.synchronizedList(new ArrayList<>());
    private HttpServer mServer;

    public RaceTimingServer(File data, File log) throws Exception {
        mData = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
        mLog = log;
    }

    public static RaceTimingServer fromSettings() throws Exception {
        return new RaceTimingServer(new File(System.getProperty("racetiming.data", "stubs/src/racetiming/data.xml")),
                new File(System.getProperty("racetiming.log", "target/uploads.log")));
    }

    public static void main(String[] args) throws Exception {
        RaceTimingServer server = fromSettings();
        server.start(Integer.getInteger("racetiming.port", 8089));
        System.out.println("Race timing server stand-in on http://localhost:" + server.getPort());
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The accepted uploads, oldest first, each as its query parameters. */
    public List<Map<String, String>> getUploads() {
        synchronized (mUploads) {
            return new ArrayList<>(mUploads);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            switch (path) {
                case "/events":
                    body = xml(section("Events"));
                    break;
                case "/tracker":
                    body = trackerAuth(query);
                    break;
                case "/results":
                    body = results(query);
                    break;
                case "/upload":
                    body = upload(query);
                    break;
                default:
                    status = 404;
                    body = "ERROR: unknown path";
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "ERROR: " + e.getMessage();
        } catch (Exception e) {
            status = 500;
            body = "ERROR: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String trackerAuth(Map<String, String> query) throws Exception {
        String id = require(query, "prefix") + require(query, "tracker");
        for (Element record : children(section("Trackers"), "Record")) {
            if (text(record, "TrackerId").equalsIgnoreCase(id)) {
                return "<TrackerAuth>" + xml(record) + "</TrackerAuth>";
            }
        }
        return "<TrackerAuth><Error>Tracker ID not registered</Error></TrackerAuth>";
    }

    private String results(Map<String, String> query) throws Exception {
        String eventId = require(query, "eventid");
        String entryId = require(query, "entryid");
        for (Element result : children(section("Results"), "Result")) {
            if (result.getAttribute("EventId").equals(eventId) && result.getAttribute("EntryID").equals(entryId)) {
                StringBuilder body = new StringBuilder("<Results>");
                for (Node child = result.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        body.append(xml((Element) child));
                    }
                }
                return body.append("</Results>").toString();
            }
        }
        return "<Results/>";
    }

    private String upload(Map<String, String> query) throws IOException {
        boolean distance = query.containsKey("sessionid");
        for (String name : distance ? DISTANCE_PARAMS : LOCATION_PARAMS) {
            require(query, name);
        }
        String data = distance ? query.get("distance") + "," + query.get("racetime") : query.get("gps");
        String expected = md5(CHECKSUM_SALT + query.get("trackerid") + md5(data));
        if (!expected.equals(query.get("checksum"))) {
            throw new IllegalArgumentException("checksum does not agree");
        }
        mUploads.add(query);
        String line = (distance ? "distance " : "location ") + query;
        System.out.println("RaceTimingServer upload: " + line);
        File dir = mLog.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileWriter writer = new FileWriter(mLog, true)) {
            writer.write(line + "\n");
        }
        return UPLOAD_REPLY;
    }

    private static String require(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private Element section(String name) {
        return children(mData.getDocumentElement(), name).get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getParentNode() == parent) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static String xml(Element element) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }

    static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
