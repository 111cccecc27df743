// Stand-in for OkGo (com.lzy.okgo, not served here): request parameters. String values are kept
// in a LinkedHashMap of lists (what Gson sees when the app logs the params); files live in a
// transient map so Gson never reflects into java.io.File.
package com.lzy.okgo.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class HttpParams {

    /** Text parameters, in insertion order; put() replaces earlier values of the same key. */
    public LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<>();

    /** File parameters; transient so Gson (used by the app for logging) skips them. */
    public transient LinkedHashMap<String, List<File>> fileParamsMap = new LinkedHashMap<>();

    public HttpParams() {
    }

    /** Sets key to value (null is sent as an empty string). */
    public void put(String key, String value) {
        if (key == null) return;
        List<String> values = new ArrayList<>();
        values.add(value == null ? "" : value);
        urlParamsMap.put(key, values);
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    /** Adds files under key (sent as multipart parts with that field name). */
    public void putFileParams(String key, List<File> files) {
        if (key == null || files == null || files.isEmpty()) return;
        List<File> list = fileParamsMap.get(key);
        if (list == null) {
            list = new ArrayList<>();
            fileParamsMap.put(key, list);
        }
        for (File f : files) {
            if (f != null) list.add(f);
        }
    }

    // ---- used by the request classes of this stand-in ----

    /** True when at least one file parameter is present. */
    public boolean hasFiles() {
        if (fileParamsMap == null) return false;
        for (List<File> l : fileParamsMap.values()) {
            if (l != null && !l.isEmpty()) return true;
        }
        return false;
    }

    /** Copies every parameter of other into this one (text values replace, files are added). */
    public void putAll(HttpParams other) {
        if (other == null) return;
        if (other.urlParamsMap != null) {
            for (java.util.Map.Entry<String, List<String>> e : other.urlParamsMap.entrySet()) {
                urlParamsMap.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        if (other.fileParamsMap != null) {
            for (java.util.Map.Entry<String, List<File>> e : other.fileParamsMap.entrySet()) {
                putFileParams(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return "HttpParams" + urlParamsMap + (hasFiles() ? " files=" + fileParamsMap : "");
    }
}
