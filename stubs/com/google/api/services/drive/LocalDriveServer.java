// Stand-in for the Google Drive server: a small local HTTP server on the loopback address and an
// ephemeral (or given) port that serves the Drive v3 calls the app's real Drive client makes
// (folder find / create, batch create, list with q and paging, resumable and gzip uploads, update,
// trash, media download, about.storageQuota). Files are kept on disk in the given folder (content
// under blobs/, metadata in index.json); md5Checksum is the lowercase hex MD5 of the content. Every
// request (in a batch, every inner request) must carry a bearer token. The app reaches it when the
// system property (or Settings.Global string) "drive.rootUrl" holds rootUrl(). Start it from a test
// with LocalDriveServer.start(dir), or from the command line: LocalDriveServer <dir> [port].
package com.google.api.services.drive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {
    public static final String ROOT_URL_SETTING = "drive.rootUrl";
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /** One Drive file; a folder has no content. */
    public static class Entry {
        public String id, name, mimeType, md5Checksum;
        public List<String> parents = new ArrayList<>();
        public boolean trashed;
        public long modifiedTime, size;
    }

    private static class Upload {
        Entry target;
        boolean isNew;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static class Response {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }
    }

    private final File dir;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    /** An account with unlimited storage: about gives no limit, as Drive does for one. */
    public volatile boolean unlimited;
    private long lastModified;

    private LocalDriveServer(File dir, int port) throws IOException {
        this.dir = dir;
        new File(dir, "blobs").mkdirs();
        File index = new File(dir, "index.json");
        if (index.exists()) {
            List<Entry> list = gson.fromJson(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8), new TypeToken<List<Entry>>() {
            }.getType());
            for (Entry e : list) {
                entries.put(e.id, e);
                lastModified = Math.max(lastModified, e.modifiedTime);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::exchange);
        server.start();
    }

    public static LocalDriveServer start(File dir) throws IOException {
        return new LocalDriveServer(dir, 0);
    }

    public static void main(String[] args) throws IOException {
        LocalDriveServer s = new LocalDriveServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(ROOT_URL_SETTING + "=" + s.rootUrl());
    }

    public String rootUrl() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The untrashed files named so, oldest first. */
    public synchronized List<Entry> find(String name) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (!e.trashed && e.name.equals(name)) {
                found.add(e);
            }
        }
        return found;
    }

    public File content(Entry entry) {
        return new File(new File(dir, "blobs"), entry.id);
    }

    /***************************************************************************
     * HTTP
     ***************************************************************************/

    private void exchange(HttpExchange ex) throws IOException {
        Response r;
        try {
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            r = dispatch(ex.getRequestMethod(), ex.getRequestURI(), headers, body);
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().putAll(toLists(r.headers));
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private static Map<String, List<String>> toLists(Map<String, String> headers) {
        Map<String, List<String>> m = new HashMap<>();
        headers.forEach((k, v) -> m.put(k, List.of(v)));
        return m;
    }

    private synchronized Response dispatch(String method, URI uri, Map<String, String> headers, byte[] body) throws IOException {
        if (headers.containsKey("x-http-method-override")) {
            method = headers.get("x-http-method-override");
        }
        if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        // media downloads may come as /download/drive/v3/files/{id}?alt=media
        String path = uri.getRawPath().replaceFirst("^/download/drive/", "/drive/");
        Map<String, String> query = query(uri.getRawQuery());
        // a batch carries the token in each of its requests
        if (path.equals("/batch/drive/v3") && method.equals("POST")) {
            return batch(headers.get("content-type"), body);
        }
        String auth = headers.get("authorization");
        // Any bearer value is let through without being checked, whereas Drive rejects tokens it
        // cannot verify.
        if (auth == null || !auth.startsWith("Bearer ")) {
            return error(401, "Login Required");
        }
        if (path.equals("/drive/v3/about") && method.equals("GET")) {
            return about();
        }
        // Only metadata-only creation is served here; Drive's simple and multipart uploads on the
        // upload path fall through to 404, since only resumable uploads are handled.
        if (path.equals("/drive/v3/files")) {
            if (method.equals("GET")) {
                return list(query);
            }
            if (method.equals("POST")) {
                Entry e = new Entry();
                e.id = UUID.randomUUID().toString().replace("-", "");
                applyMetadata(e, body);
                touch(e);
                entries.put(e.id, e);
                save();
                return json(200, file(e));
            }
        }
        if (path.startsWith("/drive/v3/files/")) {
            Entry e = entries.get(path.substring("/drive/v3/files/".length()));
            if (e == null) {
                return error(404, "File not found");
            }
            if (method.equals("GET") && "media".equals(query.get("alt"))) {
                return new Response(200, e.mimeType, Files.readAllBytes(content(e).toPath()));
            }
            // The addParents and removeParents parameters are ignored; a parents array in the body
            // replaces the list instead.
            if (method.equals("PATCH")) {
                applyMetadata(e, body);
                touch(e);
                save();
                return json(200, file(e));
            }
        }
        if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
            if (query.containsKey("upload_id")) {
                return uploadChunk(query.get("upload_id"), headers.get("content-range"), body);
            }
            Upload u = new Upload();
            if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
                u.target = new Entry();
                u.target.id = UUID.randomUUID().toString().replace("-", "");
                u.isNew = true;
            } else if (method.equals("PATCH")) {
                u.target = entries.get(path.substring("/upload/drive/v3/files/".length()));
                if (u.target == null) {
                    return error(404, "File not found");
                }
            } else {
                return error(400, "Unsupported upload");
            }
            applyMetadata(u.target, body);
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, u);
            Response r = new Response(200, null, new byte[0]);
            r.headers.put("Location", rootUrl() + path.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
            return r;
        }
        // Any other call, such as DELETE or copy, ends here with 404, although Drive serves them.
        return error(404, "Not found: " + method + " " + path);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                q.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /***************************************************************************
     * Files
     ***************************************************************************/

    private void applyMetadata(Entry e, byte[] body) {
        if (body.length == 0) {
            return;
        }
        JsonObject m = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (m.has("name")) {
            e.name = m.get("name").getAsString();
        }
        if (m.has("mimeType")) {
            e.mimeType = m.get("mimeType").getAsString();
        }
        if (m.has("trashed")) {
            e.trashed = m.get("trashed").getAsBoolean();
        }
        if (m.has("parents")) {
            e.parents.clear();
            for (JsonElement p : m.getAsJsonArray("parents")) {
                e.parents.add(p.getAsString());
            }
        }
        if (e.parents.isEmpty()) {
            e.parents.add("root");
        }
    }

    private void touch(Entry e) {
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        e.modifiedTime = lastModified;
    }

    /**
     * The fields parameter is never read: every response carries just these properties, so size,
     * parents and modifiedTime never reach the client, unlike Drive, which returns what fields
     * names.
     */
    private JsonObject file(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("mimeType", e.mimeType);
        if (e.md5Checksum != null) {
            o.addProperty("md5Checksum", e.md5Checksum);
        }
        return o;
    }

    private Response uploadChunk(String uploadId, String contentRange, byte[] body) throws IOException {
        Upload u = uploads.get(uploadId);
        if (u == null) {
            return error(404, "Upload session not found");
        }
        u.data.write(body);
        // "bytes 0-99/100", "bytes 0-99/*" (more to come) or "bytes */0" (empty content)
        String total = contentRange == null ? "*" : contentRange.substring(contentRange.lastIndexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > u.data.size()) {
            Response r = new Response(308, null, new byte[0]);
            if (u.data.size() > 0) {
                r.headers.put("Range", "bytes=0-" + (u.data.size() - 1));
            }
            return r;
        }
        uploads.remove(uploadId);
        byte[] bytes = u.data.toByteArray();
        Entry e = u.target;
        Files.write(content(e).toPath(), bytes);
        e.size = bytes.length;
        e.md5Checksum = md5(bytes);
        touch(e);
        if (u.isNew) {
            entries.put(e.id, e);
        }
        save();
        return json(200, file(e));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void save() throws IOException {
        Files.write(new File(dir, "index.json").toPath(), gson.toJson(new ArrayList<>(entries.values())).getBytes(StandardCharsets.UTF_8));
    }

    /***************************************************************************
     * List with q, orderBy and paging
     ***************************************************************************/

    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    /**
     * Only these four clauses joined by and are understood; a query with or, not, contains or any
     * other term matches no entry, so the list is empty where Drive would apply or reject it.
     */
    private static final Pattern CLAUSE = Pattern.compile("\\s*(?:trashed\\s*=\\s*(true|false)|mimeType\\s*=\\s*" + QUOTED
            + "|" + QUOTED + "\\s+in\\s+parents|name\\s*=\\s*" + QUOTED + ")\\s*(?:and|$)");

    private Response list(Map<String, String> query) {
        List<Entry> hits = new ArrayList<>();
        String q = query.getOrDefault("q", "");
        for (Entry e : entries.values()) {
            if (matches(e, q)) {
                hits.add(e);
            }
        }
        Comparator<Entry> order = null;
        for (String key : query.getOrDefault("orderBy", "").split(",")) {
            // Only name and modifiedTime are sorted, always ascending; a key with desc, or any
            // other key, is skipped, and with no usable key the entries keep insertion order.
            Comparator<Entry> c = key.trim().equals("name") ? Comparator.comparing((Entry e) -> e.name)
                    : key.trim().equals("modifiedTime") ? Comparator.comparingLong((Entry e) -> e.modifiedTime) : null;
            if (c != null) {
                order = order == null ? c : order.thenComparing(c);
            }
        }
        if (order != null) {
            hits.sort(order);
        }
        // The page token is the plain index of the first hit, for example 100 after a first page
        // of 100; Drive's tokens are opaque.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        // pageSize is not bounded here; Drive accepts only 1 to 1000.
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        JsonArray files = new JsonArray();
        for (int i = from; i < Math.min(hits.size(), from + size); i++) {
            files.add(file(hits.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#fileList");
        if (from + size < hits.size()) {
            o.addProperty("nextPageToken", String.valueOf(from + size));
        }
        o.add("files", files);
        return json(200, o);
    }

    private static boolean matches(Entry e, String q) {
        Matcher m = CLAUSE.matcher(q);
        int pos = 0;
        while (pos < q.length() && m.find(pos) && m.start() == pos) {
            if (m.group(1) != null && e.trashed != Boolean.parseBoolean(m.group(1))) {
                return false;
            }
            if (m.group(2) != null && !unescape(m.group(2)).equals(e.mimeType)) {
                return false;
            }
            if (m.group(3) != null && !e.parents.contains(unescape(m.group(3)))) {
                return false;
            }
            if (m.group(4) != null && !unescape(m.group(4)).equals(e.name)) {
                return false;
            }
            pos = m.end();
        }
        return pos >= q.length();
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    /***************************************************************************
     * About and batch
     ***************************************************************************/

    /** The limit is what is stored plus the free space of the disk the files are kept on (none when unlimited). */
    private Response about() {
        long usage = 0;
        for (Entry e : entries.values()) {
            usage += e.size;
        }
        JsonObject quota = new JsonObject();
        if (!unlimited) {
            quota.addProperty("limit", String.valueOf(usage + dir.getUsableSpace()));
        }
        quota.addProperty("usage", String.valueOf(usage));
        JsonObject o = new JsonObject();
        o.add("storageQuota", quota);
        return json(200, o);
    }

    /** multipart/mixed of application/http requests; answered in order in one multipart/mixed. */
    private Response batch(String contentType, byte[] body) throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int mimeEnd = part.indexOf("\r\n\r\n");
            if (mimeEnd < 0 || part.startsWith("--")) {
                continue;
            }
            String http = part.substring(mimeEnd + 4);
            int headEnd = http.indexOf("\r\n\r\n");
            String[] lines = http.substring(0, headEnd).split("\r\n");
            String[] requestLine = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT), lines[i].substring(c + 1).trim());
            }
            String partBody = http.substring(headEnd + 4).replaceAll("\r\n$", "");
            Response r = dispatch(requestLine[0], URI.create(requestLine[1]), headers, partBody.getBytes(StandardCharsets.ISO_8859_1));
            String rBody = new String(r.body, StandardCharsets.ISO_8859_1);
            // Content-IDs are numbered from 1 in part order instead of echoing each request's
            // Content-ID, and any status other than 200 is labelled Error.
            out.append("--").append(boundary).append("\r\nContent-Type: application/http\r\nContent-ID: response-").append(++n)
                    .append("\r\n\r\nHTTP/1.1 ").append(r.status).append(r.status == 200 ? " OK" : " Error")
                    .append("\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: ").append(r.body.length)
                    .append("\r\n\r\n").append(rBody).append("\r\n");
        }
        out.append("--").append(boundary).append("--\r\n");
        return new Response(200, "multipart/mixed; boundary=" + boundary, out.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Response json(int status, JsonObject o) {
        return new Response(status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response error(int status, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", status);
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        return json(status, o);
    }
}
