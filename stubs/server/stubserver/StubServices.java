// Stand-in for the server-side work behind the cloud web services and the store's LAN server: each
// method the app calls, answered from stubs/server/data.json (users with encrypted passwords,
// branches, devices and their content) and from what the app has sent. Not a rebuild of the real
// servers: only what the app's handlers read, in the reply shapes they parse.
package stubserver;

import application.helpers.EncryptionUtility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class StubServices {

    /** What a device has sent and the server keeps. */
    static final class Record {
        final List<JsonObject> intervalData = new ArrayList<>();
        volatile String lastSynced;
        volatile byte[] screenshot;
    }

    private static final String TIMEOUT = "?timeout=30000";

    private final StubServer server;
    JsonObject data = new JsonObject();
    private final Map<String, byte[]> addedFiles = new HashMap<>();
    private final Map<String, Record> records = new HashMap<>();
    private final Set<String> lanClients = new HashSet<>();
    private long loadTime;

    StubServices(StubServer server) {
        this.server = server;
    }

    synchronized void load(File dataFile) {
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8")).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
        addedFiles.clear();
        records.clear();
        lanClients.clear();
        loadTime = System.currentTimeMillis();
    }

    /** Returns the reply text for a method, or null when there is no such method. */
    synchronized String call(String method, Map<String, String> p, boolean lan) {
        JsonObject d = json(p.get("data"));
        if (lan && d.has("DeviceID")) lanClients.add(str(d, "DeviceID"));
        switch (method) {
            // log-in, devices, preferences, password
            case "DeviceLogIn": return deviceLogIn(d);
            case "GetDevicesWithDetails": return getDevicesWithDetails(d);
            case "GetDevicePreferences": return getDevicePreferences(d);
            case "ChangeClientPassword": return changeClientPassword(d);
            // interval status and data
            case "IntervalStatus": return intervalStatus(d);
            case "IntervalData": return intervalData(d);
            case "UploadScreenshot": return uploadScreenshot(d);
            // sync
            case "SynchronizeData": return synchronizeData(d);
            case "UpdateLastSyncedTimestamp": return updateLastSynced(d);
            case "GetOverlayFile": return getOverlayFile(d, lan);
            case "DeleteOverlayFile": return deleteOverlayFile(d);
            // update
            case "CheckAppUpdates": return checkAppUpdates(d);
            // licences and buttons
            case "GetTvAdvisorLicenses": return getTvAdvisorLicenses(d);
            case "ActivateTvAdvisorLicense": return "false"; // a licence stand-in refuses every activation
            case "CheckPairMeBtnForRegister": return checkPairMeBtn(d);
            case "RegisterPairMeButtons": return registerPairMeButtons(d);
            // pushes and butlers
            case "SaveComID": return saveComId(p);
            case "CallAssistant": return pushedTo(branch(p.get("BranchID")) != null);
            case "SendToStoreButlers": return pushedTo(branch(p.get("BranchID")) != null);
            case "SendToStoreDevices": return sendToStoreDevices(p);
            case "SendStatusToButler": return pushedTo(true);
            case "SendStatusToAllButlers": return pushedTo(branch(p.get("BranchID")) != null);
            case "UploadFiles": return uploadFiles(d);
            // LAN server only
            case "ping": return "IamAlive";
            case "getServerStatus": return getServerStatus();
            case "getMediaState": return getMediaState(p);
            case "getVersionState": return getVersionState(p);
            case "sendStatus": return sendStatus(p);
            case "requestAllPmBos": return requestAllPmBos(d);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ methods

    private String deviceLogIn(JsonObject d) {
        JsonObject user = user(str(d, "UserName"));
        if (user == null || !passwordMatches(user, str(d, "Password"))) return "";
        return user.toString();
    }

    private String getDevicesWithDetails(JsonObject d) {
        String branchId = str(d, "BranchID");
        JsonArray devices = new JsonArray();
        for (JsonElement e : array(data, "devices")) {
            JsonObject dev = e.getAsJsonObject();
            if (str(dev, "branch").equals(branchId)) devices.add(dev.get("device").deepCopy());
        }
        JsonObject branch = branch(branchId);
        JsonObject r = new JsonObject();
        r.add("_PairedDevices", branch != null && branch.has("pairedDevices") ? branch.get("pairedDevices").deepCopy() : new JsonArray());
        r.add("_Devices", devices);
        return r.toString();
    }

    private String getDevicePreferences(JsonObject d) {
        JsonObject company = find("companies", "_CompanyID", str(d, "CompanyID"));
        if (company == null || !company.has("devicePrefs")) return "";
        JsonObject prefs = company.getAsJsonObject("devicePrefs").deepCopy();
        prefs.addProperty("_CompanyID", str(company, "_CompanyID"));
        return prefs.toString();
    }

    private String changeClientPassword(JsonObject d) {
        JsonObject user = user(str(d, "UserName"));
        String newPassword = str(d, "NewPassword");
        if (user == null || newPassword.isEmpty() || !passwordMatches(user, str(d, "OldPassword"))) return "false";
        String stored = isEncrypted(newPassword) ? newPassword : encrypt(newPassword);
        user.addProperty("_Password", stored);
        return stored;
    }

    private String intervalStatus(JsonObject d) {
        JsonObject dev = device(str(d, "DeviceID"));
        if (dev == null) return "";
        JsonObject r = new JsonObject();
        JsonObject device = dev.getAsJsonObject("device");
        r.addProperty("_Spot", str(device, "_SpotName"));
        r.addProperty("_Position", str(device, "_PositionNo"));
        JsonObject status = dev.has("status") ? dev.getAsJsonObject("status") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : status.entrySet()) {
            // settings written as JSON objects in data.json travel as JSON text, as IntervalStatusResponse holds them
            r.add(e.getKey(), e.getKey().endsWith("Json") && e.getValue().isJsonObject()
                    ? new JsonPrimitive(e.getValue().toString()) : e.getValue().deepCopy());
        }
        long changed = changed(dev);
        r.addProperty("_HasToSync", changed > toLong(str(d, "LastSyncedTimestamp")));
        r.addProperty("_LastChangeTimestampToSync", String.valueOf(changed));
        r.addProperty("ServerTime", String.valueOf(System.currentTimeMillis()));
        r.add("_MediaPaths", mediaPaths(dev));
        r.add("_ButlerOperations", takeOperations(dev));
        JsonObject branch = branch(str(dev, "branch"));
        if (branch != null && branch.has("appUpdate")) {
            r.addProperty("_AppLastVersion", branch.getAsJsonObject("appUpdate").get("_AppCode").getAsInt());
        }
        for (JsonElement e : array(data, "users")) {
            if (str(e.getAsJsonObject(), "_BranchID").equals(str(dev, "branch"))) {
                r.addProperty("_Password", str(e.getAsJsonObject(), "_Password"));
                break;
            }
        }
        JsonElement hours = branch == null ? null : branch.get("storeHours");
        boolean hasHours = hours != null && hours.isJsonObject();
        r.addProperty("_HasStoreHours", hasHours);
        if (hasHours && !str(hours.getAsJsonObject(), "_Version").equals(str(d, "StoreHoursVersion"))) {
            r.addProperty("_MyStoreHours", hours.toString());
        }
        return r.toString();
    }

    private static final String[][] INTERVAL_PAYLOADS = {
            {"DeviceStateLogsJson", "_DeviceStateLogUpdated"}, {"CrashReportJson", "_CrashReportsUpdated"},
            {"CountMeExtDevJson", "_CountMeExtDevUpdated"}, {"CountMeJson", "_CountMeUpdated"},
            {"TryMeSessionsJson", "_TryMeSessionsUpdated"}, {"ProofOfPlayJson", "_ProofOfPlaysUpdated"},
            {"QuestResultsJson", "_QuestResultsUpdated"}};

    private String intervalData(JsonObject d) {
        if (device(str(d, "DeviceID")) == null) return "";
        record(str(d, "DeviceID")).intervalData.add(d);
        JsonObject r = new JsonObject();
        for (String[] pair : INTERVAL_PAYLOADS) {
            // a payload is confirmed when it came and could be kept (read as JSON)
            boolean kept;
            try {
                JsonElement e = d.has(pair[0]) && !d.get(pair[0]).isJsonNull()
                        ? JsonParser.parseString(d.get(pair[0]).getAsString()) : null;
                kept = e != null && (e.isJsonObject() || e.isJsonArray());
            } catch (RuntimeException ex) {
                kept = false;
            }
            r.addProperty(pair[1], kept);
        }
        return r.toString();
    }

    private String uploadScreenshot(JsonObject d) {
        if (device(str(d, "DeviceID")) == null || !d.has("File")) return "false";
        record(str(d, "DeviceID")).screenshot = Base64.getMimeDecoder().decode(str(d.getAsJsonObject("File"), "Base64ByteArray"));
        return "true";
    }

    private String synchronizeData(JsonObject d) {
        JsonObject dev = device(str(d, "DeviceID"));
        if (dev == null || !str(dev, "branch").equals(str(d, "BranchID"))) return "";
        return deviceData(dev).toString();
    }

    private String updateLastSynced(JsonObject d) {
        if (device(str(d, "DeviceID")) == null) return "false";
        record(str(d, "DeviceID")).lastSynced = str(d, "Timestamp");
        return "true";
    }

    /** "Renders" each HTML overlay as a plain placeholder PNG of the asked size. */
    private String getOverlayFile(JsonObject d, boolean lan) {
        JsonArray paths = new JsonArray();
        for (JsonElement e : array(d, "overlays")) {
            JsonObject o = e.getAsJsonObject();
            String name = str(o, "ContentName");
            String rel = renderedPath(str(d, "DeviceID"), name);
            putFile(rel, placeholderPng((int) toLong(str(o, "Width")), (int) toLong(str(o, "Height")), name));
            JsonObject out = new JsonObject();
            out.addProperty("ContentName", name);
            // the LAN server answers a path under its root, the cloud a full URL
            out.addProperty("Path", lan ? rel : StubServer.cloudBase() + StubServer.encodePath(rel));
            out.addProperty("Width", str(o, "Width"));
            out.addProperty("Height", str(o, "Height"));
            paths.add(out);
        }
        JsonObject r = new JsonObject();
        r.add("overlayPaths", paths);
        r.addProperty("success", true);
        return r.toString();
    }

    private String deleteOverlayFile(JsonObject d) {
        for (JsonElement e : array(d, "ContentNames")) addedFiles.remove(renderedPath(str(d, "DeviceID"), e.getAsString()));
        return "true";
    }

    private static String renderedPath(String deviceId, String contentName) {
        return "RenderedOverlays/" + deviceId + "/" + contentName + "/overlay.png";
    }

    private String checkAppUpdates(JsonObject d) {
        JsonObject branch = branch(str(d, "BranchID"));
        JsonObject r = new JsonObject();
        JsonObject u = branch == null ? null : branch.getAsJsonObject("appUpdate");
        if (u == null) {
            r.addProperty("_HasUpdates", false);
            return r.toString();
        }
        int code = u.get("_AppCode").getAsInt();
        r.addProperty("_AppCode", code);
        r.addProperty("_AppLastVersion", str(u, "_AppLastVersion"));
        r.addProperty("_HasUpdates", code > toLong(str(d, "VersionCode")));
        r.addProperty("_UpdatePath", StubServer.cloudBase() + StubServer.encodePath("Versions/Android/" + str(u, "_LibraryPath")));
        r.addProperty("_LibraryPath", str(u, "_LibraryPath"));
        return r.toString();
    }

    /** The licence stand-in offers no licence: right credentials get an empty list. */
    private String getTvAdvisorLicenses(JsonObject d) {
        JsonObject user = user(str(d, "UserName"));
        JsonObject r = new JsonObject();
        r.addProperty("Result", user != null && passwordMatches(user, str(d, "Password")) ? "OK" : "WRONG_CREDENTIALS");
        r.add("LicenseList", new JsonArray());
        return r.toString();
    }

    /** A button licence check: the stand-in answers 0, "not licensed", for every button. */
    private String checkPairMeBtn(JsonObject d) {
        JsonObject r = new JsonObject();
        r.addProperty("Result", 0);
        r.addProperty("ButtonID", str(d, "ButtonID"));
        return r.toString();
    }

    private String registerPairMeButtons(JsonObject d) {
        JsonObject r = new JsonObject();
        if (device(str(d, "DeviceID")) == null) {
            r.addProperty("Result", "FAILED");
        } else {
            r.addProperty("Result", "OK");
        }
        return r.toString();
    }

    private String saveComId(Map<String, String> p) {
        JsonObject user = user(p.get("UserName"));
        return user == null || !passwordMatches(user, p.get("Password")) || device(p.get("DeviceID")) == null ? "false" : "true";
    }

    /** Butlers, assistants and devices are other machines: a push to a known branch is taken. */
    private static String pushedTo(boolean known) {
        return known ? "true" : "false";
    }

    /** A message to the other devices of the store reaches them as a butler operation. */
    private String sendToStoreDevices(Map<String, String> p) {
        if (branch(p.get("BranchID")) == null) return "false";
        for (JsonElement e : array(data, "devices")) {
            JsonObject dev = e.getAsJsonObject();
            String id = str(dev.getAsJsonObject("device"), "_ID");
            if (str(dev, "branch").equals(p.get("BranchID")) && !id.equals(p.get("DeviceID"))) addOperation(id, p.get("message"));
        }
        return pushedTo(true);
    }

    private String uploadFiles(JsonObject d) {
        JsonObject r = new JsonObject();
        JsonObject file = d.has("File") && d.get("File").isJsonObject() ? d.getAsJsonObject("File") : null;
        boolean ok = file != null && !str(file, "Name").isEmpty();
        if (ok) {
            putFile("Uploads/" + str(d, "FolderName") + "/" + str(file, "Name"),
                    Base64.getMimeDecoder().decode(str(file, "Base64ByteArray")));
        }
        r.addProperty("Succedded", ok);
        return r.toString();
    }

    private String getServerStatus() {
        JsonObject r = new JsonObject();
        r.addProperty("ip", StubServer.lanBase());
        r.addProperty("numOfConnectedClients", lanClients.size());
        return r.toString();
    }

    /** The LAN server holds the same files as the cloud. */
    private String getMediaState(Map<String, String> p) {
        String state = "FILES_EXIST";
        JsonElement paths = JsonParser.parseString(p.getOrDefault("_MediaPathsJson", "[]"));
        if (paths.isJsonArray()) {
            for (JsonElement e : paths.getAsJsonArray()) {
                if (e.isJsonNull() || readFile(relativePath(e.getAsString())) == null) state = "RETRY_2_TIMES";
            }
        }
        return "\"" + state + "\"";
    }

    private String getVersionState(Map<String, String> p) {
        JsonObject update = json(p.get("_CheckUpdateResponse"));
        String state = readFile("Versions/Android/" + str(update, "_LibraryPath")) != null ? "FILES_EXIST" : "RETRY_2_TIMES";
        return "\"" + state + "\"";
    }

    private String sendStatus(Map<String, String> p) {
        String msg = p.getOrDefault("data", "");
        if (!msg.startsWith("@Status")) return "false";
        JsonObject status = json(msg.substring("@Status".length()));
        return device(str(status, "_DeviceID")) == null ? "false" : "true";
    }

    private String requestAllPmBos(JsonObject d) {
        JsonObject dev = device(str(d, "_deviceID"));
        if (dev == null || !"GetOperations".equals(str(d, "_Message"))) return "";
        JsonObject r = new JsonObject();
        r.add("_MyOperations", takeOperations(dev));
        r.addProperty("_deviceID", str(d, "_deviceID"));
        r.addProperty("_branchID", str(dev, "branch"));
        r.addProperty("_butlerID", "LanButler");
        return r.toString();
    }

    // ------------------------------------------------------------------ device content

    /** The device's content as DeviceData: every entry naming a "file" gets its URL and hash. */
    JsonObject deviceData(JsonObject dev) {
        JsonObject c = dev.has("content") ? dev.getAsJsonObject("content").deepCopy() : new JsonObject();
        if (!c.has("_Content")) c.add("_Content", new JsonObject());
        if (!c.getAsJsonObject("_Content").has("_Media")) c.getAsJsonObject("_Content").add("_Media", new JsonArray());
        if (!c.has("_ButtonIcons")) c.add("_ButtonIcons", new JsonArray());
        if (!c.has("_DefaultContent")) c.add("_DefaultContent", JsonParser.parseString("{\"_TemplateFiles\":[]}"));
        if (!c.has("_Overlays")) c.add("_Overlays", new JsonArray());
        fill(c);
        return c;
    }

    private void fill(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) fill(x);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("file")) {
                String file = o.remove("file").getAsString();
                String url = StubServer.cloudBase() + StubServer.encodePath(file);
                String name = file.substring(file.lastIndexOf('/') + 1);
                if (o.has("ContentName")) { // overlay
                    o.addProperty("Path", url + TIMEOUT);
                    o.addProperty("Hash", hash(file));
                } else if (o.has("isFile") || o.has("_LocalPath")) { // app file
                    o.addProperty("_Value", url);
                    o.addProperty("_Hash", hash(file));
                    if (!o.has("_LocalPath")) o.addProperty("_LocalPath", file);
                    if (!o.has("_Name")) o.addProperty("_Name", name);
                } else { // media, icon, template, quest style file
                    o.addProperty("_Path", url + TIMEOUT);
                    o.addProperty("_Hash", hash(file));
                    if (!o.has("_Name")) o.addProperty("_Name", name);
                }
            }
            for (Map.Entry<String, JsonElement> x : o.entrySet()) fill(x.getValue());
        }
    }

    /** The files a device's content names (what a LAN server must hold for it). */
    private JsonArray mediaPaths(JsonObject dev) {
        JsonArray out = new JsonArray();
        collectFiles(dev.get("content"), out);
        return out;
    }

    private void collectFiles(JsonElement e, JsonArray out) {
        if (e == null) return;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) collectFiles(x, out);
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                if (x.getKey().equals("file")) out.add(x.getValue().getAsString());
                else collectFiles(x.getValue(), out);
            }
        }
    }

    synchronized JsonObject putMedia(String deviceId, String campaign, String name, String type, String file) {
        JsonArray media = mediaList(deviceId, campaign);
        JsonObject m = new JsonObject();
        m.addProperty("_No", String.valueOf(media.size() + 1));
        m.addProperty("_Name", name);
        m.addProperty("_Type", type);
        m.addProperty("file", file);
        boolean replaced = false;
        for (int i = 0; i < media.size(); i++) {
            JsonObject old = media.get(i).getAsJsonObject();
            if (str(old, "_Name").equals(name)) {
                if (old.has("_No")) m.add("_No", old.get("_No"));
                media.set(i, m);
                replaced = true;
            }
        }
        if (!replaced) media.add(m);
        contentChanged(deviceId);
        return m;
    }

    synchronized boolean removeMedia(String deviceId, String campaign, String name) {
        JsonArray media = mediaList(deviceId, campaign);
        for (int i = 0; i < media.size(); i++) {
            if (str(media.get(i).getAsJsonObject(), "_Name").equals(name)) {
                media.remove(i);
                contentChanged(deviceId);
                return true;
            }
        }
        return false;
    }

    private JsonArray mediaList(String deviceId, String campaign) {
        JsonObject content = device(deviceId).getAsJsonObject("content");
        JsonObject holder = null;
        if (campaign == null) {
            holder = content.getAsJsonObject("_Content");
        } else {
            for (JsonElement e : array(content, "_Campaigns")) {
                if (str(e.getAsJsonObject(), "_Name").equals(campaign)) holder = e.getAsJsonObject();
            }
        }
        if (holder == null) throw new IllegalArgumentException("no content " + campaign + " on " + deviceId);
        if (!holder.has("_Media")) holder.add("_Media", new JsonArray());
        return holder.getAsJsonArray("_Media");
    }

    synchronized void contentChanged(String deviceId) {
        JsonObject dev = device(deviceId);
        dev.addProperty("changed", String.valueOf(Math.max(System.currentTimeMillis(), changed(dev) + 1)));
    }

    private long changed(JsonObject dev) {
        return dev.has("changed") ? toLong(str(dev, "changed")) : loadTime;
    }

    // ------------------------------------------------------------------ operations, users, updates

    synchronized void addOperation(String deviceId, String operation) {
        JsonObject dev = device(deviceId);
        if (!dev.has("operations")) dev.add("operations", new JsonArray());
        JsonObject op = new JsonObject();
        op.addProperty("_Operation", operation);
        op.addProperty("_Timestamp", String.valueOf(System.currentTimeMillis()));
        dev.getAsJsonArray("operations").add(op);
    }

    /** Hands out the device's pending operations once. */
    private JsonArray takeOperations(JsonObject dev) {
        JsonArray ops = dev.has("operations") ? dev.getAsJsonArray("operations") : new JsonArray();
        dev.add("operations", new JsonArray());
        return ops;
    }

    /** The right password, as the app has it stored (encrypted) or as typed. */
    private static boolean passwordMatches(JsonObject user, String given) {
        String stored = str(user, "_Password");
        return given != null && !given.isEmpty() && (given.equals(stored) || given.equals(decrypt(stored)));
    }

    static String encrypt(String plain) {
        try {
            return EncryptionUtility.encrypt(plain, EncryptionUtility.key);
        } catch (Exception e) {
            throw new IllegalStateException("EncryptionUtility.encrypt failed", e);
        }
    }

    static String decrypt(String stored) {
        try {
            return EncryptionUtility.decrypt(stored, EncryptionUtility.key);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isEncrypted(String s) {
        String plain = decrypt(s);
        return plain != null && s.equals(encrypt(plain));
    }

    // ------------------------------------------------------------------ files

    synchronized void putFile(String relativePath, byte[] bytes) {
        addedFiles.put(relativePath(relativePath), bytes);
    }

    /** A file the servers hold: one added in memory, else one under stubs/server/files; null if none. */
    synchronized byte[] readFile(String relativePath) {
        if (relativePath.isEmpty() || relativePath.contains("..")) return null;
        byte[] added = addedFiles.get(relativePath);
        if (added != null) return added;
        File f = new File(server.filesDir, relativePath);
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** A URL or path to a path under the servers' root: no scheme, host, query or leading slash. */
    static String relativePath(String urlOrPath) {
        String p = urlOrPath.replace('\\', '/');
        if (p.startsWith("http://") || p.startsWith("https://")) {
            try {
                p = new URI(p.replace(" ", "%20")).getPath();
            } catch (Exception e) {
                p = p.substring(p.indexOf('/', p.indexOf("//") + 2));
            }
        } else if (p.contains("%")) {
            try {
                p = new URI("x:/" + p.replace(" ", "%20")).getPath();
            } catch (Exception ignored) {
            }
        }
        if (p.contains("?")) p = p.substring(0, p.indexOf('?'));
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    private String hash(String relativePath) {
        byte[] bytes = readFile(relativePath(relativePath));
        if (bytes == null) return "";
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-colour PNG standing for a rendered overlay. */
    private static byte[] placeholderPng(int width, int height, String seed) {
        BufferedImage img = new BufferedImage(Math.max(1, Math.min(width, 2000)), Math.max(1, Math.min(height, 2000)),
                BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ lookups

    synchronized JsonObject device(String id) {
        for (JsonElement e : array(data, "devices")) {
            JsonObject dev = e.getAsJsonObject();
            if (str(dev.getAsJsonObject("device"), "_ID").equals(id)) return dev;
        }
        return null;
    }

    synchronized JsonObject user(String userName) {
        return find("users", "_UserName", userName);
    }

    private JsonObject branch(String id) {
        return find("branches", "_ID", id);
    }

    private JsonObject find(String list, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : array(data, list)) {
            if (value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    synchronized Record record(String deviceId) {
        return records.computeIfAbsent(deviceId, k -> new Record());
    }

    static JsonObject json(String s) {
        try {
            JsonElement e = s == null || s.isEmpty() ? null : JsonParser.parseString(s);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
