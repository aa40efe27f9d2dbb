// Replacement for Google Drive, a server that can't be had here: a small HTTP server on 127.0.0.1 that keeps
// files (content, md5, revisions, modified times, parents, trash) and a change list in memory, and answers the
// Drive v3 requests that FileSyncAdapter makes through the real Drive client library: file lists by query,
// metadata, resumable uploads, ranged downloads, change tokens and change lists. Point the app at it with the
// system property FileSyncAdapter.DRIVE_ROOT_URL_PROPERTY = getRootUrl().
package drive;

import com.google.api.client.util.DateTime;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer implements Closeable {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Used for every list, and any pageSize in the request is ignored, unlike Drive, which honours
     * it.
     */
    private static final int PAGE_SIZE = 100;
    private static final Pattern PARENT = Pattern.compile("'(.*)' in parents");
    private static final Pattern FIELD = Pattern.compile("(name|mimeType)\\s*(!=|=)\\s*'(.*)'");
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");

    private static class RemoteFile {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        boolean trashed;
        long modifiedTime;
        String revision;
        byte[] content = new byte[0];
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, RemoteFile> files = new LinkedHashMap<>();
    /** The id of the file that each change touched; a page token is an index into it. */
    private final List<String> changes = new ArrayList<>();
    /** Resumable uploads in progress, by upload id: the file's metadata and the bytes received. */
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploadBytes = new HashMap<>();
    private int lastId;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);
            boolean upload = path.startsWith("/upload/");
            String rest = path.substring(path.indexOf("/drive/v3/") + "/drive/v3/".length());

            if (rest.equals("changes/startPageToken")) {
                respond(exchange, 200, "{\"startPageToken\":\"" + changes.size() + "\"}");
            } else if (rest.equals("changes")) {
                listChanges(exchange, Integer.parseInt(query.get("pageToken")));
            } else if (rest.equals("files") && method.equals("GET")) {
                listFiles(exchange, query);
            } else if (query.containsKey("upload_id")) {
                receiveUpload(exchange, query.get("upload_id"), body);
            } else if (upload) {
                // The start of a resumable upload: the metadata now, the content at the Location.
                String uploadId = "u" + (++lastId);
                // Any upload request without an upload_id is taken as the start of a resumable
                // upload, whatever uploadType says, unlike Drive, which also takes media and
                // multipart uploads in a single request.
                JsonObject metadata = body.length == 0 ? new JsonObject() : parse(body);
                if (rest.startsWith("files/")) {
                    metadata.addProperty("id", rest.substring("files/".length()));
                }
                uploads.put(uploadId, metadata);
                uploadBytes.put(uploadId, new ByteArrayOutputStream());
                exchange.getResponseHeaders().set("Location",
                        getRootUrl() + path.substring(1) + "?uploadType=resumable&upload_id=" + uploadId);
                respond(exchange, 200, "{}");
            } else if (rest.equals("files") && method.equals("POST")) {
                respond(exchange, 200, toJson(save(parse(body), null)));
            } else if (rest.startsWith("files/")) {
                RemoteFile file = files.get(rest.substring("files/".length()));
                if (file == null) {
                    respond(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                } else if (method.equals("PATCH")) {
                    JsonObject metadata = parse(body);
                    metadata.addProperty("id", file.id);
                    respond(exchange, 200, toJson(save(metadata, null)));
                } else if ("media".equals(query.get("alt"))) {
                    download(exchange, file);
                } else {
                    // Any other method, DELETE included, returns the metadata and leaves the file
                    // in place, unlike Drive, which deletes the file on DELETE.
                    respond(exchange, 200, toJson(file));
                }
            } else {
                respond(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            }
        } catch (RuntimeException err) {
            err.printStackTrace();
            respond(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Bad request\"}}");
        }
    }

    /**
     * Creates a file (metadata without an id) or updates one; content, when given, makes a new revision.
     * Either way the file's change is recorded.
     */
    private RemoteFile save(JsonObject metadata, byte[] content) {
        RemoteFile file;
        if (metadata.has("id")) {
            file = files.get(metadata.get("id").getAsString());
        } else {
            file = new RemoteFile();
            file.id = "f" + (++lastId);
            file.mimeType = "application/octet-stream";
            // A new file keeps the alias "root" as its parent id, while Drive reports the real id
            // of the root folder.
            file.parents.add("root");
            file.modifiedTime = System.currentTimeMillis();
            file.revision = "r" + lastId;
            files.put(file.id, file);
        }
        if (metadata.has("name")) {
            file.name = metadata.get("name").getAsString();
        }
        if (metadata.has("mimeType")) {
            file.mimeType = metadata.get("mimeType").getAsString();
        }
        if (metadata.has("parents")) {
            file.parents.clear();
            metadata.getAsJsonArray("parents").forEach(parent -> file.parents.add(parent.getAsString()));
        }
        if (metadata.has("trashed")) {
            file.trashed = metadata.get("trashed").getAsBoolean();
        }
        if (metadata.has("modifiedTime")) {
            file.modifiedTime = DateTime.parseRfc3339(metadata.get("modifiedTime").getAsString()).getValue();
        }
        // New content changes the revision but not modifiedTime unless the metadata sets it,
        // unlike Drive, which moves modifiedTime to the time of the change.
        if (content != null) {
            file.content = content;
            file.revision = "r" + (++lastId);
        }
        changes.add(file.id);
        return file;
    }

    private void receiveUpload(HttpExchange exchange, String uploadId, byte[] body) throws IOException {
        ByteArrayOutputStream received = uploadBytes.get(uploadId);
        received.write(body);
        // Content-Range: "bytes first-last/total", or "bytes */total" for an empty or final chunk.
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(received.size()) : range.substring(range.indexOf('/') + 1);
        if (!total.equals("*") && Long.parseLong(total) == received.size()) {
            RemoteFile file = save(uploads.remove(uploadId), uploadBytes.remove(uploadId).toByteArray());
            respond(exchange, 200, toJson(file));
        } else {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            respond(exchange, 308, "");
        }
    }

    private void download(HttpExchange exchange, RemoteFile file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int length = file.content.length;
        if (range == null) {
            sendBytes(exchange, 200, file.content, 0, length);
            return;
        }
        // "bytes=first-last" or "bytes=first-"
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int first = Integer.parseInt(bounds[0]);
        int last = bounds[1].isEmpty() ? length - 1 : (int) Math.min(Long.parseLong(bounds[1]), length - 1);
        if (first >= length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            respond(exchange, 416, "{\"error\":{\"code\":416,\"message\":\"Requested range not satisfiable\"}}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        sendBytes(exchange, 206, file.content, first, last + 1 - first);
    }

    private void listFiles(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<RemoteFile> found = new ArrayList<>();
        for (RemoteFile file : files.values()) {
            if (matches(file, query.getOrDefault("q", ""))) {
                found.add(file);
            }
        }
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(found.size(), from + PAGE_SIZE);
        var json = new StringBuilder("{\"files\":[");
        for (int i = from; i < to; ++i) {
            json.append(i > from ? "," : "").append(toJson(found.get(i)));
        }
        json.append("]");
        if (to < found.size()) {
            json.append(",\"nextPageToken\":\"").append(to).append("\"");
        }
        respond(exchange, 200, json.append("}").toString());
    }

    /**
     * The clauses joined by "and": 'id' in parents, name or mimeType = or != 'value', trashed = true or false.
     */
    private static boolean matches(RemoteFile file, String q) {
        for (String clause : q.split("\\s+and\\s+")) {
            clause = clause.trim();
            Matcher m;
            if (clause.isEmpty()) {
                continue;
            } else if ((m = PARENT.matcher(clause)).matches()) {
                if (!file.parents.contains(m.group(1))) {
                    return false;
                }
            } else if ((m = FIELD.matcher(clause)).matches()) {
                String value = m.group(1).equals("name") ? file.name : file.mimeType;
                if (value.equals(m.group(3)) != m.group(2).equals("=")) {
                    return false;
                }
            } else if ((m = TRASHED.matcher(clause)).matches()) {
                if (file.trashed != Boolean.parseBoolean(m.group(1))) {
                    return false;
                }
            } else {
                // Drive accepts more operators, such as contains, but here any other clause fails,
                // and handle turns that into a 400 answer.
                throw new IllegalArgumentException("Unsupported query: " + clause);
            }
        }
        return true;
    }

    /**
     * The files changed since the token, each once with its current state, oldest first.
     */
    private void listChanges(HttpExchange exchange, int pageToken) throws IOException {
        int to = Math.min(changes.size(), pageToken + PAGE_SIZE);
        var ids = new LinkedHashSet<String>();
        for (int i = pageToken; i < to; ++i) {
            ids.remove(changes.get(i));
            ids.add(changes.get(i));
        }
        var json = new StringBuilder("{\"changes\":[");
        String separator = "";
        for (String id : ids) {
            json.append(separator).append("{\"changeType\":\"file\",\"removed\":false,\"fileId\":\"").append(id)
                    .append("\",\"file\":").append(toJson(files.get(id))).append("}");
            separator = ",";
        }
        json.append(to < changes.size() ? "],\"nextPageToken\":\"" : "],\"newStartPageToken\":\"");
        respond(exchange, 200, json.append(to).append("\"}").toString());
    }

    /**
     * Every file is always written with the same full set of properties: the fields parameter is
     * ignored, unlike Drive, which returns only the fields requested.
     */
    private String toJson(RemoteFile file) {
        var json = new JsonObject();
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        json.add("parents", gson.toJsonTree(file.parents));
        json.addProperty("trashed", file.trashed);
        json.addProperty("modifiedTime", new DateTime(false, file.modifiedTime, 0).toStringRfc3339());
        if (!FOLDER.equals(file.mimeType)) {
            json.addProperty("headRevisionId", file.revision);
            json.addProperty("md5Checksum", md5(file.content));
            json.addProperty("size", String.valueOf(file.content.length));
        }
        return json.toString();
    }

    private static String md5(byte[] content) {
        try {
            var hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException err) {
            throw new IllegalStateException(err);
        }
    }

    private JsonObject parse(byte[] body) {
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int at = pair.indexOf('=');
                query.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8),
                        at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        sendBytes(exchange, status, bytes, 0, bytes.length);
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] bytes, int offset, int length)
            throws IOException {
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes, offset, length);
        }
    }
}
