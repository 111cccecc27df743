package friendserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

/**
 * Common endpoints that need no session: file upload (UPLOAD_FILE_URL) and the agreement / help
 * texts (AUTH_INFO_URL).
 */
public final class CommonApi implements Area {
    public static final String UPLOAD = "/api/Common/upload";
    public static final String AUTH_INFO = "/api/Account/auth_info";

    @Override
    public void register(final FriendServer s) {
        s.route(UPLOAD, r -> upload(s, r));
        s.route(AUTH_INFO, CommonApi::authInfo);
    }

    /**
     * UPLOAD_FILE_URL: multipart field {@code file}. Success is code 1 (the only code the client's
     * upload path accepts) with data {url (stored form), fullurl (absolute)}.
     */
    static JsonObject upload(FriendServer s, Req r) throws IOException {
        Req.FilePart f = r.file("file");
        if (f == null) {
            return Api.fail("请选择要上传的文件");
        }
        if (f.bytes.length == 0) {
            return Api.fail("上传的文件为空");
        }
        String ext = extension(f.filename, f.contentType);
        String name = UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
        Files.write(s.uploadDir().resolve(name), f.bytes);
        String url = FriendServer.UPLOADS + name;
        return Api.ok(Api.UPLOAD_OK, "上传成功", Api.obj("url", url, "fullurl", s.abs(url)));
    }

    /** The file's extension (lower case, letters/digits only), else one guessed from its type. */
    static String extension(String filename, String contentType) {
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            String ext = filename.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (ext.matches("[a-z0-9]{1,10}")) {
                return ext;
            }
        }
        String t = contentType.toLowerCase(Locale.ROOT);
        if (t.startsWith("image/jpeg")) {
            return "jpg";
        }
        if (t.startsWith("image/png")) {
            return "png";
        }
        if (t.startsWith("image/gif")) {
            return "gif";
        }
        if (t.startsWith("video/mp4")) {
            return "mp4";
        }
        return "";
    }

    /**
     * AUTH_INFO_URL: {@code type} 1 用户协议, 2 隐私政策, 3 "没有收到验证码" help. data {content: HTML
     * fragment} from seed/auth_info_TYPE.html.
     */
    static JsonObject authInfo(Req r) {
        int type = r.num("type", 0);
        if (type < 1 || type > 3) {
            return Api.fail("类型错误");
        }
        return Api.ok("请求成功", Api.obj("content", Seed.text("auth_info_" + type + ".html")));
    }
}
