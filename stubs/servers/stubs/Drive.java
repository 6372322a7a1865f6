/*
 * Stand-in for Google Drive's REST API (www.googleapis.com), files kept in memory: the list query,
 * multipart create and update, and download. It takes only the Bearer tokens that the sign-in
 * stand-in (stubs/android, AuthorizationClient) handed out.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Drive {
    private Drive() {}

    /** id → {name, parents, content} */
    private static final Map<String, JSONObject> FILES = new LinkedHashMap<>();

    /** Empties the Drive, as a new account's would be. */
    public static synchronized void clear() { FILES.clear(); }

    static synchronized Servers.Response answer(Servers.Request request) throws Exception {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || System.getProperty("stubs.gms.token." + authorization.substring(7)) == null) {
            return error(401, "Invalid Credentials");
        }
        String path = request.url.getPath();
        // Only listing, multipart create and update, and alt=media download are served; a metadata
        // GET on a file id, a delete or any other call gets 404 here, where Google Drive serves
        // them.
        if (request.method.equals("GET") && path.equals("/drive/v3/files")) return list(request);
        if (request.method.equals("POST") && path.equals("/upload/drive/v3/files")) return write(null, request);
        if (path.startsWith("/upload/drive/v3/files/") && request.method.equals("PATCH")) {
            return write(path.substring("/upload/drive/v3/files/".length()), request);
        }
        if (path.startsWith("/drive/v3/files/") && request.method.equals("GET") && "media".equals(request.query("alt"))) {
            JSONObject file = FILES.get(path.substring("/drive/v3/files/".length()));
            return file == null ? error(404, "File not found") : new Servers.Response(200, file.getString("content"));
        }
        return error(404, "Not Found");
    }

    /** Reads name='…', '…' in parents and trashed=false from q; nothing here is ever trashed. */
    private static Servers.Response list(Servers.Request request) throws Exception {
        String q = request.query("q") == null ? "" : request.query("q");
        Matcher name = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(q);
        Matcher parent = Pattern.compile("'([^']*)'\\s+in\\s+parents").matcher(q);
        String wantedName = name.find() ? name.group(1) : null;
        String wantedParent = parent.find() ? parent.group(1) : null;
        boolean onlyTrashed = q.matches(".*trashed\\s*=\\s*true.*");
        int pageSize = request.query("pageSize") == null ? 100 : Integer.parseInt(request.query("pageSize"));
        JSONArray files = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : FILES.entrySet()) {
            JSONObject file = entry.getValue();
            if (onlyTrashed || files.length() >= pageSize) break;
            // Name, parent and trashed are applied together whatever joins them in q, and other
            // terms are ignored, where Drive evaluates its whole query language.
            if (wantedName != null && !wantedName.equals(file.getString("name"))) continue;
            if (wantedParent != null && !file.getJSONArray("parents").toString().contains("\"" + wantedParent + "\"")) continue;
            // Each entry holds only the id; Drive's default listing also gives name, mimeType and
            // kind.
            files.put(new JSONObject().put("id", entry.getKey()));
        }
        return new Servers.Response(200, new JSONObject().put("files", files).toString());
    }

    /** multipart/related: the metadata part, then the content part. */
    private static Servers.Response write(String id, Servers.Request request) throws Exception {
        if (id != null && !FILES.containsKey(id)) return error(404, "File not found: " + id);
        String type = request.header("Content-Type");
        if (type == null || !type.startsWith("multipart/related; boundary=")) return error(400, "Expected multipart/related");
        String boundary = "--" + type.substring("multipart/related; boundary=".length());
        String[] parts = request.text().split(Pattern.quote(boundary));
        if (parts.length < 3) return error(400, "Expected a metadata part and a media part");
        JSONObject metadata = new JSONObject(body(parts[1]));
        JSONObject file = id == null ? new JSONObject().put("parents", metadata.optJSONArray("parents") == null
                ? new JSONArray().put("root") : metadata.getJSONArray("parents")) : FILES.get(id);
        file.put("name", metadata.optString("name", file.optString("name", "Untitled")));
        file.put("content", body(parts[2]));
        String fileId = id == null ? UUID.randomUUID().toString().replace("-", "") : id;
        FILES.put(fileId, file);
        return new Servers.Response(200, new JSONObject().put("id", fileId).toString());
    }

    /** A part's body: after its headers' blank line, less the line break before the next boundary. */
    private static String body(String part) {
        int start = part.indexOf("\r\n\r\n");
        String body = start < 0 ? part : part.substring(start + 4);
        return body.endsWith("\r\n") ? body.substring(0, body.length() - 2) : body;
    }

    private static Servers.Response error(int code, String message) throws Exception {
        return new Servers.Response(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString());
    }
}
