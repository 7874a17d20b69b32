// Stand-in for the servers the app talks to (not a rebuild of them): the cloud SOAP web services
// (ClientService.asmx, SendPushFromDevice.asmx, SaveDeviceComID.asmx, ButlerService.asmx), the
// store's LAN server (its JSON endpoints, its UDP announcement and the LAN butler endpoints) and the
// plain HTTP downloads of media, icons, templates, app files, APKs and rendered overlays.
// Answers come from stubs/server/data.json, the placeholder files in stubs/server/files and what the
// app has sent (see StubServices). Cloud: http://localhost:8088/, LAN: http://127.0.0.1:8089.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import networking.NetworkConfig;

public class StubServer {

    public static final int CLOUD_PORT = Integer.getInteger("stubserver.port", 8088);
    public static final int LAN_PORT = Integer.getInteger("stubserver.lanPort", 8089);

    /** Which asmx file answers which method (the namespace the caller uses does not matter). */
    static final Map<String, List<String>> SOAP_SERVICES = new HashMap<>();
    static {
        SOAP_SERVICES.put("ClientService.asmx", List.of("ActivateTvAdvisorLicense", "ChangeClientPassword",
                "CheckAppUpdates", "CheckPairMeBtnForRegister", "DeleteOverlayFile", "GetDevicePreferences",
                "GetDevicesWithDetails", "GetTvAdvisorLicenses", "IntervalData", "IntervalStatus", "DeviceLogIn",
                "RegisterPairMeButtons", "UpdateLastSyncedTimestamp", "UploadScreenshot", "SynchronizeData",
                "GetOverlayFile"));
        SOAP_SERVICES.put("SendPushFromDevice.asmx", List.of("SendToStoreButlers", "SendToStoreDevices",
                "SendStatusToButler", "SendStatusToAllButlers"));
        SOAP_SERVICES.put("SaveDeviceComID.asmx", List.of("SaveComID"));
        SOAP_SERVICES.put("ButlerService.asmx", List.of("CallAssistant"));
        SOAP_SERVICES.put("CommonServices.asmx", List.of("UploadFiles"));
    }

    /** LAN endpoint -> the name of the method it answers (its SOAP twin's name where it has one). */
    static final Map<String, String> LAN_ENDPOINTS = new HashMap<>();
    static {
        String[][] pairs = {
                {"ping", "ping"}, {"getServerStatus", "getServerStatus"}, {"deviceLogin", "DeviceLogIn"},
                {"getDevicesWithDetails", "GetDevicesWithDetails"}, {"synchronizeData", "SynchronizeData"},
                {"intervalStatus", "IntervalStatus"}, {"intervalData", "IntervalData"},
                {"changeClientPassword", "ChangeClientPassword"}, {"checkUpdates", "CheckAppUpdates"},
                {"getDevicePreferences", "GetDevicePreferences"},
                {"updateLastSyncedTimestamp", "UpdateLastSyncedTimestamp"}, {"getHtmlOverlay", "GetOverlayFile"},
                {"deleteOverlays", "DeleteOverlayFile"}, {"getMediaState", "getMediaState"},
                {"getVersionState", "getVersionState"}, {"sendStatus", "sendStatus"},
                {"requestAllPmBos", "requestAllPmBos"}};
        for (String[] p : pairs) LAN_ENDPOINTS.put(p[0], p[1]);
    }

    /** One call the app made. */
    public static final class Call {
        /** "cloud" (SOAP), "lan" (LAN JSON endpoint) or "get" (download). */
        public final String channel;
        /** SOAP method, LAN endpoint under its SOAP twin's name (e.g. "IntervalStatus"), or the GET path. */
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String reply;

        Call(String channel, String method, String path, Map<String, String> params, String reply) {
            this.channel = channel;
            this.method = method;
            this.path = path;
            this.params = params;
            this.reply = reply;
        }

        /** The "data" parameter parsed as JSON (an empty object if there is none). */
        public JsonObject data() {
            return StubServices.json(params.get("data"));
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + params;
        }
    }

    private static StubServer instance;

    final File dir;
    final File filesDir;
    final StubServices services = new StubServices(this);
    final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private HttpServer cloud;
    private HttpServer lan;
    private volatile boolean announceServer;
    private volatile boolean announceButler;
    private Thread announcer;

    private StubServer(File dir) {
        this.dir = dir;
        this.filesDir = new File(dir, "files");
    }

    // ------------------------------------------------------------------ start / stop

    /** Key of the JVM-wide slot holding the stopper of the server that has the ports. */
    private static final String ACTIVE = "stubserver.active";

    /**
     * Starts the stand-in with data.json loaded, once per JVM: later calls return the running one.
     * A test sandbox with its own copy of these classes takes the ports over from the other copy.
     */
    public static synchronized StubServer start() {
        Object active = System.getProperties().get(ACTIVE);
        if (instance != null && active == instance.stopper) return instance;
        if (active instanceof Runnable) ((Runnable) active).run();
        if (instance == null) {
            instance = new StubServer(findDir());
            instance.reset();
        }
        instance.listen();
        System.getProperties().put(ACTIVE, instance.stopper);
        return instance;
    }

    /** Stops the running stand-in, if any. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.stopper.run();
            System.getProperties().remove(ACTIVE, instance.stopper);
            instance = null;
        }
    }

    private final Runnable stopper = () -> {
        stopAnnouncing();
        if (cloud != null) cloud.stop(0);
        if (lan != null) lan.stop(0);
        cloud = null;
        lan = null;
    };

    /**
     * Command line: starts it and runs until killed. -Dstubserver.announce=true also announces the
     * LAN server, -Dstubserver.butler=true the LAN butler (system properties, since -Dexec.args
     * would also replace the arguments of the build's own exec step).
     */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        if (Boolean.getBoolean("stubserver.announce")) s.startAnnouncing();
        if (Boolean.getBoolean("stubserver.butler")) s.startAnnouncingButler();
        Thread.currentThread().join();
    }

    private static File findDir() {
        String prop = System.getProperty("stubserver.dir");
        if (prop != null) return new File(prop);
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File candidate = new File(d, "stubs/server");
            if (new File(candidate, "data.json").isFile()) return candidate;
        }
        throw new IllegalStateException("stubs/server/data.json not found above " + System.getProperty("user.dir"));
    }

    private void listen() {
        cloud = bind(CLOUD_PORT);
        cloud.createContext("/", ex -> serve(ex, false));
        cloud.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
        cloud.start();
        lan = bind(LAN_PORT);
        lan.createContext("/", ex -> serve(ex, true));
        lan.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
        lan.start();
        log("listening: cloud " + cloudBase() + ", LAN " + lanBase() + ", data " + new File(dir, "data.json"));
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    /** Waits (up to stubserver.bindWaitMs, default 2 min) while another run holds the port. */
    private static HttpServer bind(int port) {
        long deadline = System.currentTimeMillis() + Long.getLong("stubserver.bindWaitMs", 120000L);
        boolean told = false;
        while (true) {
            try {
                // Loopback only: unlike the store's LAN server, nothing off this machine reaches
                // it.
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw new IllegalStateException("port " + port + " stays in use", e);
                if (!told) log("port " + port + " in use, waiting");
                told = true;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ------------------------------------------------------------------ data: load and change

    /** Reloads data.json and forgets what the app sent, the added files and the announcing. */
    public synchronized void reset() {
        stopAnnouncing();
        calls.clear();
        services.load(new File(dir, "data.json"));
    }

    /** The whole live data (as loaded from data.json); call contentChanged after editing a device's content. */
    public JsonObject data() {
        return services.data;
    }

    /** The live entry of a device in data.json ({device, branch, changed, status, operations, content}). */
    public JsonObject device(String deviceId) {
        return services.device(deviceId);
    }

    /** A device's live content (the DeviceData shape, files named by "file" keys). */
    public JsonObject content(String deviceId) {
        return device(deviceId).getAsJsonObject("content");
    }

    /**
     * Adds a media item to the device's content (campaign null) or to a campaign, or replaces the
     * one with the same _Name; file is relative to stubs/server/files (or added with putFile).
     */
    public JsonObject putMedia(String deviceId, String campaign, String name, String type, String file) {
        return services.putMedia(deviceId, campaign, name, type, file);
    }

    /** Removes a media item by _Name; false if there was none. */
    public boolean removeMedia(String deviceId, String campaign, String name) {
        return services.removeMedia(deviceId, campaign, name);
    }

    /** Adds a file (kept in memory until reset) that downloads and data entries can name. */
    public void putFile(String relativePath, byte[] bytes) {
        services.putFile(relativePath, bytes);
    }

    /** Queues a butler operation for the device (delivered once, by IntervalStatus or /requestAllPmBos). */
    public void addOperation(String deviceId, String operation) {
        services.addOperation(deviceId, operation);
    }

    /** A user's password as stored (encrypted). */
    public String storedPassword(String userName) {
        return services.user(userName).get("_Password").getAsString();
    }

    // ------------------------------------------------------------------ what the app sent

    /** Every call so far, oldest first. */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The "data" of every call to a method (SOAP name; LAN endpoints count under their SOAP twin's name). */
    public List<JsonObject> requests(String method) {
        List<JsonObject> out = new ArrayList<>();
        for (Call c : calls()) if (c.method.equalsIgnoreCase(method)) out.add(c.data());
        return out;
    }

    /** The "data" of the latest call to a method, or null. */
    public JsonObject lastRequest(String method) {
        List<JsonObject> all = requests(method);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Waits until the app has called a method at least count times; returns the latest such call or null. */
    public Call await(String method, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Call last = null;
            int n = 0;
            for (Call c : calls()) {
                if (c.method.equalsIgnoreCase(method)) {
                    n++;
                    last = c;
                }
            }
            if (n >= count) return last;
            if (System.currentTimeMillis() > deadline) return null;
            Thread.sleep(50);
        }
    }

    /** The paths the app asked to download (GET, e.g. "/My Library/photo1.png"), oldest first. */
    public List<String> downloads() {
        List<String> out = new ArrayList<>();
        for (Call c : calls()) if (c.channel.equals("get")) out.add(c.path);
        return out;
    }

    /** The IntervalData uploads kept for a device. */
    public List<JsonObject> intervalData(String deviceId) {
        return services.record(deviceId).intervalData;
    }

    /** The last sync timestamp a device confirmed (UpdateLastSyncedTimestamp), or null. */
    public String lastSynced(String deviceId) {
        return services.record(deviceId).lastSynced;
    }

    // ------------------------------------------------------------------ LAN announcing (UdpDiscovery)

    /** Announces the LAN server ("@PmServerAddress_" datagrams to 127.0.0.1:udpPort) until stopped. */
    public synchronized void startAnnouncing() {
        announceServer = true;
        startAnnouncer();
    }

    /** Also announces the LAN butler ("@PmButlerAddress" datagrams) at the LAN server's address. */
    public synchronized void startAnnouncingButler() {
        announceButler = true;
        startAnnouncer();
    }

    /** Stops both announcements (the app drops the LAN server when its /ping fails or it restarts discovery). */
    public synchronized void stopAnnouncing() {
        announceServer = false;
        announceButler = false;
        if (announcer != null) announcer.interrupt();
        announcer = null;
    }

    private void startAnnouncer() {
        if (announcer != null) return;
        announcer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                if (announceServer) sendUdp("@PmServerAddress_" + lanBase());
                if (announceButler) sendUdp("@PmButlerAddress" + lanBase());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "stub-server-announcer");
        announcer.setDaemon(true);
        announcer.start();
    }

    private static void sendUdp(String message) {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] b = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), NetworkConfig.udpPort));
        } catch (IOException e) {
            log("udp send failed: " + e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    static String cloudBase() {
        return "http://localhost:" + CLOUD_PORT + "/";
    }

    static String lanBase() {
        return "http://127.0.0.1:" + LAN_PORT;
    }

    private void serve(HttpExchange ex, boolean isLan) {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String method = ex.getRequestMethod();
            if (!isLan && method.equals("POST") && name.endsWith(".asmx")) {
                soap(ex, name);
            } else if (isLan && LAN_ENDPOINTS.containsKey(name) && path.equals("/" + name)) {
                lanEndpoint(ex, LAN_ENDPOINTS.get(name));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                download(ex, isLan);
            } else {
                record(isLan ? "lan" : "cloud", path, path, new HashMap<>(), null);
                send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            log("error: " + t);
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex, String service) throws Exception {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        Element soapBody = firstChild(doc.getDocumentElement(), "Body");
        Element call = soapBody == null ? null : firstChild(soapBody, null);
        if (call == null) {
            fault(ex, "soap:Client", "no method in the SOAP body");
            return;
        }
        String method = call.getLocalName();
        String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) params.put(n.getLocalName(), n.getTextContent());
        }
        List<String> methods = SOAP_SERVICES.get(service);
        // Picked by the body's element name; an asmx service routes by the SOAPAction header by
        // default, which is only quoted in the fault here.
        String result = methods != null && methods.contains(method) ? services.call(method, params, false) : null;
        record("cloud", method, ex.getRequestURI().getPath(), params, result);
        if (result == null) {
            fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: "
                    + ex.getRequestHeaders().getFirst("SOAPAction"));
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + escape(ns) + "\"><" + method + "Result>" + escape(result)
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void fault(HttpExchange ex, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + escape(message) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        send(ex, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void lanEndpoint(HttpExchange ex, String method) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        String result = services.call(method, params, true);
        record("lan", method, ex.getRequestURI().getPath(), params, result);
        if (result == null) {
            send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/plain; charset=utf-8", result.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Plain download, resuming from "Range: bytes=N-" when N lies inside the file. */
    private void download(HttpExchange ex, boolean isLan) throws IOException {
        String path = StubServices.relativePath(ex.getRequestURI().getPath());
        byte[] bytes = services.readFile(path);
        if (bytes == null) {
            record("get", "GET", "/" + path, new HashMap<>(), null);
            send(ex, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            long start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start > 0 && start < bytes.length) from = (int) start;
        }
        record("get", "GET", "/" + path, new HashMap<>(), (isLan ? "LAN " : "cloud ") + (bytes.length - from) + " bytes");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        byte[] part = from == 0 ? bytes : Arrays.copyOfRange(bytes, from, bytes.length);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(part.length));
            ex.sendResponseHeaders(from > 0 ? 206 : 200, -1);
            return;
        }
        send(ex, from > 0 ? 206 : 200, contentType(path), part);
    }

    private void record(String channel, String method, String path, Map<String, String> params, String reply) {
        calls.add(new Call(channel, method, path, params, reply));
        String id = "";
        JsonObject d = StubServices.json(params.get("data"));
        for (String key : new String[]{"DeviceID", "_deviceID", "UserName", "BranchID"}) {
            String v = d.has(key) && d.get(key).isJsonPrimitive() ? d.get(key).getAsString()
                    : params.get(key);
            if (v != null) {
                id = " " + key + "=" + v;
                break;
            }
        }
        String answer = reply == null ? "not found" : reply.length() > 80 ? reply.length() + " chars" : "\"" + reply + "\"";
        String what = channel.equals("cloud") ? path.substring(path.lastIndexOf('/') + 1) + " " + method : path;
        log(String.format("%-5s %s%s -> %s", channel, what, id, answer));
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }

    // ------------------------------------------------------------------ small helpers

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String encodePath(String relativePath) {
        StringBuilder sb = new StringBuilder();
        for (String seg : relativePath.split("/")) {
            if (sb.length() > 0) sb.append('/');
            sb.append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html; charset=utf-8";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".zip")) return "application/zip";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

}
