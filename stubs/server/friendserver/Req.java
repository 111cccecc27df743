package friendserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed request. Fields come from the query string and the body:
 * application/x-www-form-urlencoded, application/json (top-level members flattened to strings;
 * objects and arrays as their JSON text) or multipart/form-data (text parts as fields, parts with a
 * filename as {@link FilePart}s).
 */
public final class Req {
    /** One uploaded file of a multipart body. */
    public static final class FilePart {
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        public FilePart(String filename, String contentType, byte[] bytes) {
            this.filename = filename == null ? "" : filename;
            this.contentType = contentType == null ? "" : contentType;
            this.bytes = bytes;
        }
    }

    private final FriendServer server;
    private final String method;
    private final String path;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
    private final Map<String, List<FilePart>> files = new LinkedHashMap<String, List<FilePart>>();
    private JsonObject json;

    /** Builds a request directly (for tests or internal calls). */
    public Req(FriendServer server, String method, String path, Map<String, List<String>> headers, byte[] body) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.headers = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
        this.body = body == null ? new byte[0] : body;
    }

    static Req parse(FriendServer server, HttpExchange ex) throws IOException {
        byte[] body = Seed.readAll(ex.getRequestBody());
        Req r = new Req(server, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders(), body);
        r.parseForm(ex.getRequestURI().getRawQuery());
        r.parseBody();
        return r;
    }

    // ---- accessors --------------------------------------------------------------------------

    public FriendServer server() {
        return server;
    }

    public Store store() {
        return server.store();
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    public byte[] body() {
        return body;
    }

    /** A request header ("" when absent); names are case-insensitive. */
    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return "";
    }

    /** A field's value ("" when absent); with repeats, the first one. */
    public String str(String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** All values of a field (empty list when absent). */
    public List<String> strs(String name) {
        List<String> v = fields.get(name);
        return v == null ? Collections.<String>emptyList() : Collections.unmodifiableList(v);
    }

    /** A field as int; dflt when absent, empty or not a number ("3.0" reads as 3). */
    public int num(String name, int dflt) {
        String s = str(name).trim();
        if (s.isEmpty()) {
            return dflt;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return dflt;
            }
        }
    }

    /** True when the field is present with a non-blank value. */
    public boolean has(String name) {
        return !str(name).trim().isEmpty();
    }

    /** All fields (read-only). */
    public Map<String, List<String>> fields() {
        return Collections.unmodifiableMap(fields);
    }

    /** The JSON body as sent (null unless the body was application/json). */
    public JsonObject json() {
        return json;
    }

    /** The files sent under a multipart field (empty list when none). */
    public List<FilePart> files(String name) {
        List<FilePart> v = files.get(name);
        return v == null ? Collections.<FilePart>emptyList() : Collections.unmodifiableList(v);
    }

    /** The first file sent under a multipart field, or null. */
    public FilePart file(String name) {
        List<FilePart> v = files.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Session shortcut: see {@link Session#user}. */
    public Integer user() {
        return Session.user(this);
    }

    /** Session shortcut: see {@link Session#needUser}. */
    public int needUser() {
        return Session.needUser(this);
    }

    /** One log line's worth: fields (long values cut) and file sizes. */
    public String describe() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            for (String v : e.getValue()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                String shown = v.length() > 120 ? v.substring(0, 120) + "…(" + v.length() + ")" : v;
                sb.append(e.getKey()).append('=').append(shown);
            }
        }
        sb.append('}');
        if (!files.isEmpty()) {
            sb.append(" files{");
            first = true;
            for (Map.Entry<String, List<FilePart>> e : files.entrySet()) {
                for (FilePart f : e.getValue()) {
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    sb.append(e.getKey()).append('=').append(f.filename).append(' ').append(f.bytes.length).append('B');
                }
            }
            sb.append('}');
        }
        return sb.toString();
    }

    // ---- parsing ----------------------------------------------------------------------------

    /** Adds a field value (also used by tests and by the parsers). */
    public void add(String name, String value) {
        List<String> v = fields.get(name);
        if (v == null) {
            v = new ArrayList<String>();
            fields.put(name, v);
        }
        v.add(value == null ? "" : value);
    }

    private void addFile(String name, FilePart f) {
        List<FilePart> v = files.get(name);
        if (v == null) {
            v = new ArrayList<FilePart>();
            files.put(name, v);
        }
        v.add(f);
    }

    /** Parses the body according to Content-Type. */
    void parseBody() {
        if (body.length == 0) {
            return;
        }
        String ct = header("Content-Type");
        String lower = ct.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/form-data")) {
            String boundary = param(ct, "boundary");
            if (boundary.isEmpty()) {
                throw new IllegalArgumentException("multipart without boundary");
            }
            parseMultipart(boundary);
        } else if (lower.startsWith("application/json")) {
            parseJson(new String(body, StandardCharsets.UTF_8));
        } else if (lower.startsWith("application/x-www-form-urlencoded") || lower.isEmpty()) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1));
        }
    }

    private void parseJson(String text) {
        JsonElement e = JsonParser.parseString(text);
        if (!e.isJsonObject()) {
            return;
        }
        json = e.getAsJsonObject();
        for (Map.Entry<String, JsonElement> m : json.entrySet()) {
            JsonElement v = m.getValue();
            if (v == null || v.isJsonNull()) {
                add(m.getKey(), "");
            } else if (v.isJsonPrimitive()) {
                add(m.getKey(), v.getAsString());
            } else {
                add(m.getKey(), v.toString());
            }
        }
    }

    /** Parses a=1&b=2 (percent-encoded UTF-8, '+' as space). */
    void parseForm(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%': keep the raw text
        }
    }

    private void parseMultipart(String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("multipart boundary not found");
        }
        pos += delim.length;
        while (pos + 1 < body.length) {
            if (body[pos] == '-' && body[pos + 1] == '-') {
                break; // closing delimiter
            }
            // skip the rest of the delimiter line
            while (pos < body.length && body[pos] != '\n') {
                pos++;
            }
            pos++;
            int headEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, pos);
            int contentStart;
            if (headEnd < 0) {
                headEnd = indexOf(body, new byte[] {'\n', '\n'}, pos);
                if (headEnd < 0) {
                    throw new IllegalArgumentException("multipart part without headers end");
                }
                contentStart = headEnd + 2;
            } else {
                contentStart = headEnd + 4;
            }
            String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
            int end = indexOf(body, sep, contentStart);
            if (end < 0) {
                throw new IllegalArgumentException("multipart part not terminated");
            }
            byte[] content = Arrays.copyOfRange(body, contentStart, end);
            addPart(head, content);
            pos = end + sep.length;
        }
    }

    private void addPart(String head, byte[] content) {
        String disposition = "";
        String type = "";
        for (String line : head.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-disposition")) {
                disposition = value;
            } else if (name.equals("content-type")) {
                type = value;
            }
        }
        String name = param(disposition, "name");
        boolean isFile = hasParam(disposition, "filename");
        if (isFile) {
            addFile(name, new FilePart(param(disposition, "filename"), type, content));
        } else {
            add(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    /** A parameter of a header value like {@code form-data; name="file"; filename="a.png"} ("" when absent). */
    static String param(String header, String key) {
        for (String p : splitParams(header)) {
            int eq = p.indexOf('=');
            if (eq < 0) {
                continue;
            }
            if (p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1).replace("\\\"", "\"");
                }
                return v;
            }
        }
        return "";
    }

    private static boolean hasParam(String header, String key) {
        for (String p : splitParams(header)) {
            int eq = p.indexOf('=');
            if (eq >= 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /** Splits on ';' outside double quotes. */
    private static List<String> splitParams(String header) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '"' && (i == 0 || header.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
