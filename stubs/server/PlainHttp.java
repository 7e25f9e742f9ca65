/*
 * Part of the management server stand-in (see MgmtStandIn): a plain HTTP/1.1 server on 127.0.0.1 with
 * one request per connection, and a small JSON reply writer (org.json is not on the plain JVM test class
 * path).
 *
 * It reads the request line itself rather than through com.sun.net.httpserver, because the client sends
 * many query values unencoded (names, job titles, device names, passwords): the JDK server cuts the URL
 * at the first raw space and answers 400 to a raw '%', '|', '{' or '"'. Here the target is everything
 * between the method and the trailing "HTTP/1.x", and query values are decoded leniently.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PlainHttp {

    interface Handler {
        Response handle(Request request);
    }

    /** One parsed request. Query values keep their first occurrence. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers;
        final byte[] body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The query value, or "" when it is absent. */
        String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        boolean has(String name) {
            return query.containsKey(name);
        }

        String header(String name) {
            String v = headers.get(name.toLowerCase(Locale.ROOT));
            return v == null ? "" : v;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A reply: always HTTP 200, either bytes or a run of zero bytes of a given length. */
    static final class Response {
        final String contentType;
        final byte[] body;
        final long zeros;
        final String summary;

        private Response(String contentType, byte[] body, long zeros, String summary) {
            this.contentType = contentType;
            this.body = body;
            this.zeros = zeros;
            this.summary = summary;
        }

        static Response json(Json json) {
            return new Response("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), 0,
                    json.summary());
        }

        static Response bytes(String contentType, byte[] body) {
            return new Response(contentType, body, 0, body.length + " bytes");
        }

        static Response zeros(long length) {
            return new Response("application/octet-stream", null, length, length + " bytes");
        }

        long length() {
            return body != null ? body.length : zeros;
        }
    }

    /** A flat JSON object writer; values are strings, numbers, booleans or nested Json objects. */
    static final class Json {
        private final StringBuilder sb = new StringBuilder("{");
        private String status = "";
        private String message = "";

        Json put(String key, Object value) {
            if (sb.length() > 1)
                sb.append(',');
            quote(key);
            sb.append(':');
            if (value instanceof Json)
                sb.append(value.toString());
            else if (value instanceof Number || value instanceof Boolean)
                sb.append(value);
            else
                quote(String.valueOf(value));
            if (key.equals("status"))
                status = String.valueOf(value);
            else if (key.equals("message"))
                message = String.valueOf(value);
            return this;
        }

        private void quote(String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20)
                            sb.append(String.format("\\u%04x", (int) c));
                        else
                            sb.append(c);
                }
            }
            sb.append('"');
        }

        String summary() {
            return status + " " + message;
        }

        @Override
        public String toString() {
            return sb + "}";
        }
    }

    private final String logPrefix;
    private final Handler handler;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket server;
    private ExecutorService pool;

    PlainHttp(String logPrefix, Handler handler) {
        this.logPrefix = logPrefix;
        this.handler = handler;
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    synchronized int start(int port) throws IOException {
        if (server != null)
            throw new IllegalStateException("already started");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mgmt-stand-in");
            t.setDaemon(true);
            return t;
        });
        final ServerSocket listening = server;
        final ExecutorService workers = pool;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    final Socket s = listening.accept();
                    workers.execute(() -> serve(s));
                } catch (Exception e) {
                    // closed by stop(), or the pool is shut down
                }
            }
        }, "mgmt-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    synchronized void stop() {
        if (server == null)
            return;
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
        pool.shutdownNow();
        server = null;
    }

    private void serve(Socket socket) {
        open.add(socket);
        try {
            socket.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty())
                return;
            int sp1 = line.indexOf(' ');
            int sp2 = line.lastIndexOf(' ');
            if (sp1 < 0)
                return;
            String method = line.substring(0, sp1);
            String target = (sp2 > sp1 && line.startsWith("HTTP/", sp2 + 1)) ? line.substring(sp1 + 1, sp2)
                    : line.substring(sp1 + 1);

            Map<String, String> headers = new LinkedHashMap<>();
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int colon = h.indexOf(':');
                if (colon > 0)
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            byte[] body = readBody(in, headers);

            int qm = target.indexOf('?');
            String path = qm < 0 ? target : target.substring(0, qm);
            Map<String, String> query = parseQuery(qm < 0 ? "" : target.substring(qm + 1));
            Request request = new Request(method, path, query, headers, body);

            Response response;
            try {
                response = handler.handle(request);
            } catch (RuntimeException e) {
                response = Response.json(new Json().put("status", 0).put("message", "Internal error"));
                e.printStackTrace();
            }
            System.out.println(logPrefix + " " + method + " " + path + " -> " + response.summary);

            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + response.contentType + "\r\nContent-Length: "
                    + response.length() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (response.body != null) {
                out.write(response.body);
            } else {
                byte[] block = new byte[64 * 1024];
                for (long left = response.zeros; left > 0; left -= block.length)
                    out.write(block, 0, (int) Math.min(block.length, left));
            }
            out.flush();
            socket.shutdownOutput();
        } catch (IOException e) {
            // the client went away or the stand-in stopped
        } finally {
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataInputStream data = new DataInputStream(in);
        String te = headers.get("transfer-encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            while (true) {
                String size = readLine(in);
                if (size == null)
                    break;
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers are not used
                    }
                    break;
                }
                byte[] chunk = new byte[n];
                data.readFully(chunk);
                out.write(chunk);
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            byte[] all = new byte[Integer.parseInt(headers.get("content-length").trim())];
            data.readFully(all);
            out.write(all);
        }
        return out.toByteArray();
    }

    /** Reads one line as UTF-8 without its CR LF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (line.size() > 256 * 1024)
                throw new IOException("line too long");
            line.write(c);
        }
        if (c == -1 && line.size() == 0)
            return null;
        byte[] b = line.toByteArray();
        int len = (b.length > 0 && b[b.length - 1] == '\r') ? b.length - 1 : b.length;
        return new String(b, 0, len, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!query.containsKey(key))
                query.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    /**
     * Lenient form decoding for values that may or may not be encoded: '+' is a space, a valid %XX is a
     * byte of UTF-8, anything else (a lone '%', raw spaces or non-ASCII text) stays as it is.
     */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp) - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}
