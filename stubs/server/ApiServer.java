/*
 * Stand-in for the app's API server, which is not part of the sources. It answers the signed calls
 * that ApiClient makes (form POSTs, and multipart with an upload) on localhost, at the port that the
 * manifest's base_url names. Run it by hand with `java stubs/server/ApiServer.java [upload folder]`;
 * the tests and the launcher start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ApiServer {
    public static final int PORT = 18765;
    /** A request whose ts is further than this from the server's clock is refused, in seconds. */
    static final long MAX_CLOCK_SKEW = 300;

    private final HttpServer server;
    private final File messagesFile;
    private final File uploadDir;

    /**
     * @param messagesFile JSON array of check-in messages (message_id, text, ok_text, ok_url,
     *                     image_url) answered to app.instachat.checkin
     * @param uploadDir    where app.instachat.registersend stores each upload and its fields
     */
    public ApiServer(int port, File messagesFile, File uploadDir) throws IOException {
        this.messagesFile = messagesFile;
        this.uploadDir = uploadDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        File uploads = new File(args.length > 0 ? args[0] : "target/uploads");
        new ApiServer(PORT, new File("stubs/server/messages.json"), uploads).start();
        System.out.println("API server stand-in on http://localhost:" + PORT + "/api, uploads in " + uploads);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> fields = new TreeMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Upload upload = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            upload = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        byte[] answer = answer(fields, upload).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String answer(Map<String, String> fields, Upload upload) throws IOException {
        if (!signature(fields).equals(fields.get("sig"))) {
            return error("error.auth");
        }
        long now = System.currentTimeMillis() / 1000;
        long ts;
        try {
            ts = Long.parseLong(fields.get("ts"));
        } catch (NumberFormatException e) {
            ts = Long.MIN_VALUE / 2;
        }
        if (Math.abs(now - ts) > MAX_CLOCK_SKEW) {
            return "{\"error\":1,\"error_code\":\"error.timestamp\",\"server_timestamp\":" + now + "}";
        }
        String method = fields.get("method");
        if ("app.instachat.checkin".equals(method)) {
            String messages = new String(Files.readAllBytes(messagesFile.toPath()), StandardCharsets.UTF_8);
            return "{\"error\":0,\"message\":" + messages.trim() + "}";
        }
        if ("app.instachat.registersend".equals(method)) {
            uploadDir.mkdirs();
            String name = upload != null ? new File(upload.filename).getName() : "registersend";
            if (upload != null) {
                try (OutputStream out = new FileOutputStream(new File(uploadDir, name))) {
                    out.write(upload.content);
                }
            }
            Properties stored = new Properties();
            stored.putAll(fields);
            try (OutputStream out = new FileOutputStream(new File(uploadDir, name + ".properties"))) {
                stored.store(out, method);
            }
            return "{\"error\":0}";
        }
        return error("error.method");
    }

    private static String error(String code) {
        return "{\"error\":1,\"error_code\":\"" + code + "\"}";
    }

    /** As the client signs: md5 hex of the sorted, URL-encoded query of every field but sig. */
    static String signature(Map<String, String> fields) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            if (field.getKey().equals("sig")) {
                continue;
            }
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(query.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static class Upload {
        String filename;
        byte[] content;
    }

    /**
     * Text parts become fields, read as UTF-8; the part with a filename is the upload. Bytes are
     * read as ISO-8859-1 so that the upload's bytes come back unchanged.
     */
    private static Upload parseMultipart(byte[] body, String boundary, Map<String, String> fields) {
        Upload upload = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename != null) {
                upload = new Upload();
                upload.filename = filename;
                upload.content = content.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return upload;
    }

    private static String attribute(String headers, String key) {
        int start = headers.indexOf(" " + key + "=\"");
        if (start < 0) {
            start = headers.indexOf(";" + key + "=\"");
        }
        if (start < 0) {
            return null;
        }
        start += key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
