/*
 * Stand-in plumbing, not a server: makes https URLs of the routing, place-search, GraphHopper and
 * Google Drive hosts that the app calls answer in-process, from the stand-ins beside this file. Any
 * other host goes on to the JDK's own https handler. Compiled with the tests, never into the app.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

public final class Servers {
    private Servers() {}

    /** One request as the app sent it. */
    public static final class Request {
        public final String method;
        public final URL url;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, URL url, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) return entry.getValue().get(0);
            }
            return null;
        }

        public String query(String name) throws Exception {
            if (url.getQuery() == null) return null;
            for (String pair : url.getQuery().split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).equals(name)) return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
            return null;
        }

        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** A status and a body. */
    public static final class Response {
        final int code;
        final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    public interface Server { Response answer(Request request) throws Exception; }

    private static final Map<String, Server> HOSTS = new ConcurrentHashMap<>();
    static {
        HOSTS.put("routing.example", request -> request.url.getPath().equals("/scenic")
                ? PlaceSearch.scenic(request) : Valhalla.answer(request));
        HOSTS.put("valhalla1.openstreetmap.de", Valhalla::answer);
        HOSTS.put("photon.komoot.io", PlaceSearch::photon);
        // No GraphHopper key exists here: like the real service with a key it does not know.
        HOSTS.put("graphhopper.com", request -> new Response(401, "{\"message\":\"Cannot find the key\"}"));
        HOSTS.put("www.googleapis.com", Drive::answer);
    }

    /**
     * Puts a test's own answer for a host in place of its stand-in (the real server answering
     * otherwise), and gives back the one it replaces, to be put back after the test.
     */
    public static Server replace(String host, Server server) {
        return HOSTS.put(host, server);
    }

    /**
     * Installs the URL handler once per JVM. Robolectric loads classes again in each sandbox, so the
     * guard is a system property rather than a static field.
     */
    public static void install() throws Exception {
        synchronized (System.class) {
            if (System.getProperty("stubs.servers.installed") != null) return;
            // A URL made before the factory keeps the JDK's https handler; URLs made against it
            // as context inherit that handler.
            URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    Server server = HOSTS.get(url.getHost());
                    return server != null ? new Connection(url, server) : new URL(jdkHttps, url.toString()).openConnection();
                }
            });
            System.setProperty("stubs.servers.installed", "true");
        }
    }

    /** Keeps the method, headers and body written, and answers from the host's stand-in. */
    private static final class Connection extends HttpURLConnection {
        private final Server server;
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private Response response;

        Connection(URL url, Server server) {
            super(url);
            this.server = server;
        }

        // The JDK's refuses PATCH, which Android's accepts.
        @Override public void setRequestMethod(String method) { this.method = method; }

        /**
         * Hands out the buffer whatever doOutput is set to; the JDK's throws ProtocolException
         * unless doOutput is true.
         */
        @Override public OutputStream getOutputStream() { return written; }

        @Override public void connect() {}

        @Override public int getResponseCode() throws IOException {
            if (response == null) {
                try {
                    response = server.answer(new Request(method, url, getRequestProperties(), written.toByteArray()));
                } catch (Exception e) {
                    response = new Response(400, "{\"error\":\"" + e + "\"}");
                }
                connected = true;
            }
            return response.code;
        }

        @Override public InputStream getInputStream() throws IOException {
            // Always a plain IOException from 400 up, where the JDK's throws FileNotFoundException
            // for 404 and 410.
            if (getResponseCode() >= 400) throw new IOException("Server returned HTTP response code: " + response.code + " for URL: " + url);
            return new ByteArrayInputStream(response.body.getBytes(StandardCharsets.UTF_8));
        }

        @Override public InputStream getErrorStream() {
            return response == null || response.code < 400 ? null : new ByteArrayInputStream(response.body.getBytes(StandardCharsets.UTF_8));
        }

        @Override public void disconnect() {}

        @Override public boolean usingProxy() { return false; }
    }
}
