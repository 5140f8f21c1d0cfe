// Part of the stand-in for the ride service's server: one request and its answer, with the
// helpers the route classes share (parameters from the query, urlencoded, multipart or JSON
// bodies, uploaded files, the signed-in user, JSON answers).
package com.jalviren.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Exchange {
    /** An uploaded file part. */
    public static class Part {
        public final String filename, contentType;
        public final byte[] data;

        Part(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Thrown by a handler to answer at once with a status and a JSON body. */
    public static class Fail extends RuntimeException {
        final int status;
        final Object body;

        public Fail(int status, Object body) {
            super(String.valueOf(status), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static final Gson GSON = new Gson();
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public final Backend backend;
    public final HttpExchange http;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, Part> files = new HashMap<>();

    Exchange(Backend backend, HttpExchange http) throws IOException {
        this.backend = backend;
        this.http = http;
        parseForm(http.getRequestURI().getRawQuery());
        byte[] body = http.getRequestBody().readAllBytes();
        String type = header("Content-Type").toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, http.getRequestHeaders().getFirst("Content-Type"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("application/json") && body.length > 0) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        }
    }

    public String method() {
        return http.getRequestMethod();
    }

    public String path() {
        return http.getRequestURI().getPath();
    }

    /** A request header, "" when absent. */
    public String header(String name) {
        String v = http.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** A parameter from the query or the body, "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** An uploaded file part, or null. */
    public Part file(String name) {
        return files.get(name);
    }

    /** The user of the Bearer token, or null. */
    public User user() {
        String auth = header("Authorization");
        if (!auth.startsWith("Bearer ")) return null;
        String id = backend.tokens.get(auth.substring(7).trim());
        return id == null ? null : backend.users.get(id);
    }

    /** The user of the Bearer token; answers 401 when there is none. */
    public User auth() {
        User u = user();
        if (u == null) throw new Fail(401, message("Unauthenticated."));
        return u;
    }

    public static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    /** Answers with the JSON of body (a JsonElement, a map, a list or a plain object). */
    public void json(int status, Object body) throws IOException {
        String text = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
        send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String contentType, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }

    private void parseForm(String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** A small multipart/form-data parser: text parts become params, parts with a filename files. */
    private void parseMultipart(byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return;
        // ISO-8859-1 maps each byte to one char, so indexes in the text are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + m.group(1);
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) break;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(start, headersEnd);
            byte[] data = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String disposition = "", type = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) disposition = line.substring(20).trim();
                if (lower.startsWith("content-type:")) type = line.substring(13).trim();
            }
            Matcher name = NAME.matcher(disposition);
            if (name.find()) {
                Matcher filename = FILENAME.matcher(disposition);
                if (filename.find()) {
                    files.put(name.group(1), new Part(filename.group(1), type, data));
                } else {
                    params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }
}
