// Stand-in for OkGo (com.lzy.okgo, not served here): a POST request. The body is a JSON string
// (upJson), multipart/form-data (isMultipart(true) or any file parameter; files under their key
// with a content type from the file extension), or else application/x-www-form-urlencoded.
package com.lzy.okgo.request;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends BaseRequest<T, PostRequest<T>> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String json;
    private boolean multipart;

    public PostRequest(String url) {
        super(url);
    }

    /** Sends json as the request body (application/json); text params then go to the query string. */
    public PostRequest<T> upJson(String json) {
        this.json = json;
        return this;
    }

    /** Forces a multipart/form-data body even without file parameters. */
    public PostRequest<T> isMultipart(boolean isMultipart) {
        this.multipart = isMultipart;
        return this;
    }

    @Override
    public okhttp3.Request buildRequest() {
        okhttp3.Request.Builder b = new okhttp3.Request.Builder();
        if (json != null) {
            b.url(urlWithQueryParams());
            return b.post(RequestBody.create(json, JSON)).build();
        }
        b.url(parseUrl());
        if (multipart || params.hasFiles()) {
            MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
            int parts = 0;
            for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
                for (String v : e.getValue()) {
                    mb.addFormDataPart(e.getKey(), v);
                    parts++;
                }
            }
            for (Map.Entry<String, List<File>> e : params.fileParamsMap.entrySet()) {
                for (File f : e.getValue()) {
                    mb.addFormDataPart(e.getKey(), f.getName(),
                            RequestBody.create(f, MediaType.parse(contentTypeOf(f.getName()))));
                    parts++;
                }
            }
            if (parts > 0) {
                return b.post(mb.build()).build();
            }
            // A multipart body needs at least one part; an empty one is sent as an empty form.
        }
        FormBody.Builder fb = new FormBody.Builder();
        for (Map.Entry<String, List<String>> e : params.urlParamsMap.entrySet()) {
            for (String v : e.getValue()) {
                fb.add(e.getKey(), v);
            }
        }
        return b.post(fb.build()).build();
    }

    /** Content type from the file name's extension; application/octet-stream when unknown. */
    static String contentTypeOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "bmp":
                return "image/bmp";
            case "heic":
                return "image/heic";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "mov":
                return "video/quicktime";
            case "avi":
                return "video/x-msvideo";
            case "mkv":
                return "video/x-matroska";
            case "webm":
                return "video/webm";
            case "mp3":
                return "audio/mpeg";
            case "aac":
                return "audio/aac";
            case "amr":
                return "audio/amr";
            case "wav":
                return "audio/wav";
            case "m4a":
                return "audio/mp4";
            case "txt":
                return "text/plain";
            case "json":
                return "application/json";
            case "pdf":
                return "application/pdf";
            case "zip":
                return "application/zip";
            default:
                return "application/octet-stream";
        }
    }
}
