package friendserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Accounts: SMS codes, login and registration, one-tap and WeChat login, the user's profile, settings
 * and the app version; also the WeChat sign-in service stand-in (/sns/...).
 *
 * <p>Profile keys (Store.User.profile): nickname, head_icon (stored form), sex (1|2), birthday
 * (yyyy-MM-dd), introduce, hobby, age_group (account_types.json type 1 id), province_id / city_id /
 * area_id (regions.json ids), number (public 老友号), unionid, wx_openid, wx_headimg,
 * is_prohibit_adding (1 = refuses friend requests), is_see (1 = strangers may open the homepage; mirrored
 * into is_look), name, id_number (real name), score (Shared.score), is_live / is_prohibit (live
 * permission, default 1), create_time.
 */
public final class UserApi implements Area {
    static final String MOBILE = "1[3-9]\\d{9}";
    private static final long TTL = 5 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Per-store SMS state: the last code per mobile with its expiry, and mobiles proven lately. */
    private static final class Codes {
        final Map<String, String> code = new HashMap<String, String>();
        final Map<String, Long> until = new HashMap<String, Long>();
        final Map<String, Integer> misses = new HashMap<String, Integer>(); // wrong tries of the current code
        final Map<String, Long> verified = new HashMap<String, Long>();
        final Map<String, String> wxTokens = new HashMap<String, String>(); // access_token → WeChat account
    }

    @Override
    public void register(FriendServer s) {
        s.route("/api/Account/yzm", UserApi::sendCode);
        s.route("/api/Account/verification_code", r -> {
            useCode(r.store(), r.str("mobile").trim(), r.str("yzm"));
            verify(r.store(), r.str("mobile").trim());
            return Api.ok("验证成功", new JsonObject());
        });
        s.route("/api/Account/mobile_login", UserApi::login);
        s.route("/api/Account/get_mobile", UserApi::oneTapMobile);
        s.route("/api/Account/wx_login", UserApi::wxLogin);
        s.route("/api/Account/three_mobile", UserApi::bind);
        s.route("/api/Account/three_unbound", UserApi::unbind);
        s.route("/api/Account/get_type", r -> {
            JsonElement t = Seed.json("account_types.json").getAsJsonObject().get(r.str("type").trim());
            return t == null ? Api.fail("类型错误") : Api.ok(t);
        });
        s.route("/api/member/index", r -> Api.ok(Api.obj("service_phone", app().get("service_phone").getAsString(),
                "userinfo", userinfo(s, r.store().user(r.needUser())))));
        s.route("/api/member/edit_user", r -> edit(s, r));
        s.route("/api/Address/all_zone_list", r -> Api.ok(zones(Seed.json("regions.json").getAsJsonArray(), "中国", 1)));
        s.route("/api/common/get_appip", r -> version(s, r));
        s.route("/sns/oauth2/access_token", UserApi::wxToken);
        s.route("/sns/userinfo", UserApi::wxUser);
        // the update check's package is served from the upload directory
        String apk = app().getAsJsonObject("android").get("apk").getAsString();
        try (InputStream in = FriendServer.class.getResourceAsStream("seed/" + apk)) {
            if (in != null) {
                Files.write(s.uploadDir().resolve(apk), Seed.readAll(in));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject app() {
        return Seed.json("user_app.json").getAsJsonObject();
    }

    // ---- SMS codes ----------------------------------------------------------------------------

    private static Codes codes(Store st) {
        return st.area("user.codes", Codes::new);
    }

    /** The unexpired code last sent to mobile, or null (for tests). */
    public static String lastCode(Store st, String mobile) {
        synchronized (st) {
            Long until = codes(st).until.get(mobile);
            return until == null || until < System.currentTimeMillis() ? null : codes(st).code.get(mobile);
        }
    }

    /** CODE_SEND_URL: type 1 login / current number, 2 a new number (must be free), 3 bind to WeChat. */
    static JsonObject sendCode(Req r) {
        String mobile = r.str("mobile").trim();
        int type = r.num("type", 0);
        if (!mobile.matches(MOBILE)) {
            return Api.fail("请输入正确的手机号");
        }
        if (type < 1 || type > 3) {
            return Api.fail("验证码类型错误");
        }
        Store st = r.store();
        if (type == 2 && st.userByMobile(mobile) != null) {
            return Api.fail("该手机号已被注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (st) {
            codes(st).code.put(mobile, code);
            codes(st).until.put(mobile, System.currentTimeMillis() + TTL);
            codes(st).misses.remove(mobile);
        }
        System.out.println("SMS to " + mobile + ": " + code);
        return Api.ok("验证码已发送", new JsonObject());
    }

    /** Checks and uses up the code sent to mobile; throws the message the app toasts. */
    static void useCode(Store st, String mobile, String yzm) {
        synchronized (st) {
            Codes c = codes(st);
            if (!c.code.containsKey(mobile)) {
                throw ApiException.fail("请先获取验证码");
            }
            if (c.until.get(mobile) < System.currentTimeMillis()) {
                throw ApiException.fail("验证码已过期，请重新获取");
            }
            if (!c.code.get(mobile).equals(yzm.trim())) {
                int n = c.misses.merge(mobile, 1, Integer::sum);
                if (n >= 5) {
                    c.code.remove(mobile);
                }
                throw ApiException.fail(n >= 5 ? "验证码错误次数过多，请重新获取" : "验证码错误");
            }
            c.code.remove(mobile);
            c.misses.remove(mobile);
        }
    }

    /** Marks mobile as proven (code, one-tap) for the next few minutes. */
    static void verify(Store st, String mobile) {
        synchronized (st) {
            codes(st).verified.put(mobile, System.currentTimeMillis() + TTL);
        }
    }

    static boolean verified(Store st, String mobile) {
        synchronized (st) {
            Long t = codes(st).verified.get(mobile);
            return t != null && t >= System.currentTimeMillis();
        }
    }

    // ---- login and registration ---------------------------------------------------------------

    private static JsonObject session(Store st, Store.User u, String msg) {
        synchronized (st) {
            codes(st).verified.remove(u.mobile);
        }
        return Api.ok(msg, Api.obj("uid", u.id, "token", st.login(u.id)));
    }

    private static JsonObject unregistered() {
        return Api.ok(202, "该手机号尚未注册，请完善注册信息", new JsonObject());
    }

    /** USER_LOGIN_URL: type 1 code login, type 2 one-tap login, mark 1 registration; 202 = not registered. */
    static JsonObject login(Req r) {
        Store st = r.store();
        String mobile = r.str("mobile").trim();
        if (!mobile.matches(MOBILE)) {
            return Api.fail("请输入正确的手机号");
        }
        if (r.num("mark", 0) == 1) {
            return register(r, st, mobile);
        }
        int type = r.num("type", 0);
        if (type == 1) {
            useCode(st, mobile, r.str("yzm"));
            verify(st, mobile);
        } else if (type != 2) {
            return Api.fail("登录类型错误");
        } else if (!verified(st, mobile)) {
            return Api.fail("本机号码校验已失效，请重新登录");
        }
        Store.User u = st.userByMobile(mobile);
        return u == null ? unregistered() : session(st, u, "登录成功");
    }

    private static JsonObject register(Req r, Store st, String mobile) {
        String nickname = r.str("nickname").trim(), birthday = r.str("birthday").trim();
        String unionid = r.str("unionid").trim(), openid = r.str("wx_openid").trim();
        int sex = r.num("sex", 0);
        if (nickname.isEmpty()) {
            return Api.fail("请输入您的昵称");
        }
        if (age(birthday) < 0) {
            return Api.fail("请选择正确的出生日期");
        }
        if (sex != 1 && sex != 2) {
            return Api.fail("请选择您的性别");
        }
        synchronized (st) {
            if (!verified(st, mobile)) {
                return Api.fail("验证已失效，请重新获取验证码");
            }
            if (st.userByMobile(mobile) != null) {
                return Api.fail("该手机号已注册，请直接登录");
            }
            if (byWx(st, unionid, openid) != null) {
                return Api.fail("该微信已绑定其他账号");
            }
            Store.User u = st.addUser(mobile);
            JsonObject p = u.profile;
            String headimg = r.str("wx_headimg").trim();
            p.addProperty("nickname", nickname);
            p.addProperty("head_icon", headimg);
            p.addProperty("sex", sex);
            p.addProperty("birthday", birthday);
            p.addProperty("number", String.valueOf(80000000 + u.id));
            p.addProperty("unionid", unionid);
            p.addProperty("wx_openid", openid);
            p.addProperty("wx_headimg", headimg);
            p.addProperty("is_see", 1);
            p.addProperty("is_look", 1);
            p.addProperty("is_prohibit_adding", 0);
            p.addProperty("create_time", Shared.now());
            return session(st, u, "注册成功");
        }
    }

    /** USER_LOGIN_GET_MOBILE_URL: the one-tap stand-in maps any token to -Dfriends.onetap.mobile. */
    static JsonObject oneTapMobile(Req r) {
        if (r.str("mobile_token").trim().isEmpty()) {
            return Api.fail("获取本机号码失败，请使用其他方式登录");
        }
        String mobile = System.getProperty("friends.onetap.mobile", "13800138000");
        verify(r.store(), mobile);
        return Api.ok("获取成功", new JsonPrimitive(mobile));
    }

    /** The account holding this WeChat identity, or null. */
    static Store.User byWx(Store st, String unionid, String openid) {
        for (Store.User u : st.users()) {
            if (!unionid.isEmpty() && unionid.equals(u.get("unionid")) || !openid.isEmpty() && openid.equals(u.get("wx_openid"))) {
                return u;
            }
        }
        return null;
    }

    /** USER_LOGIN_WX_URL: 200 login; 203 no account for this WeChat; with a verified mobile binds it, 202 = not registered. */
    static JsonObject wxLogin(Req r) {
        Store st = r.store();
        String unionid = r.str("unionid").trim(), openid = r.str("wx_openid").trim(), mobile = r.str("mobile").trim();
        if (unionid.isEmpty() && openid.isEmpty()) {
            return Api.fail("微信授权失败，请重试");
        }
        synchronized (st) {
            Store.User u = byWx(st, unionid, openid);
            if (mobile.isEmpty()) {
                return u == null ? Api.ok(203, "请绑定手机号", new JsonObject()) : session(st, u, "登录成功");
            }
            if (!verified(st, mobile)) {
                return Api.fail("验证已失效，请重新获取验证码");
            }
            if (u != null) {
                return u.mobile.equals(mobile) ? session(st, u, "登录成功") : Api.fail("该微信已绑定其他手机号");
            }
            Store.User m = st.userByMobile(mobile);
            if (m == null) {
                return unregistered();
            }
            if (!m.get("unionid").isEmpty() || !m.get("wx_openid").isEmpty()) {
                return Api.fail("该手机号已绑定其他微信");
            }
            m.profile.addProperty("unionid", unionid);
            m.profile.addProperty("wx_openid", openid);
            m.profile.addProperty("wx_headimg", r.str("wx_headimg").trim());
            return session(st, m, "登录成功");
        }
    }

    /** USER_BIND_WX_URL: type 1 moves the account to a verified new mobile, type 2 binds a WeChat unionid. */
    static JsonObject bind(Req r) {
        int uid = r.needUser();
        Store st = r.store();
        synchronized (st) {
            Store.User u = st.user(uid);
            if (r.num("type", 0) == 1) {
                String mobile = r.str("mobile").trim();
                if (!mobile.matches(MOBILE)) {
                    return Api.fail("请输入正确的手机号");
                }
                if (mobile.equals(u.mobile)) {
                    return Api.fail("新手机号不能与当前手机号相同");
                }
                if (!u.mobile.isEmpty() && !verified(st, u.mobile)) {
                    return Api.fail("请先验证原手机号");
                }
                if (!verified(st, mobile)) {
                    return Api.fail("请先验证新手机号");
                }
                if (st.userByMobile(mobile) != null) {
                    return Api.fail("该手机号已被其他账号使用");
                }
                codes(st).verified.remove(u.mobile);
                codes(st).verified.remove(mobile);
                u.mobile = mobile;
                return Api.ok("手机号更换成功", new JsonObject());
            }
            if (r.num("type", 0) != 2) {
                return Api.fail("绑定类型错误");
            }
            String unionid = r.str("unionid").trim();
            if (unionid.isEmpty()) {
                return Api.fail("微信授权失败，请重试");
            }
            Store.User other = byWx(st, unionid, "");
            if (other != null && other.id != uid) {
                return Api.fail("该微信已绑定其他账号");
            }
            u.profile.addProperty("unionid", unionid);
            return Api.ok("绑定成功", new JsonObject());
        }
    }

    /** USER_UNBIND_WX_URL (type 2): clears the WeChat ids. */
    static JsonObject unbind(Req r) {
        int uid = r.needUser();
        Store st = r.store();
        synchronized (st) {
            Store.User u = st.user(uid);
            if (u.get("unionid").isEmpty() && u.get("wx_openid").isEmpty()) {
                return Api.fail("尚未绑定微信");
            }
            u.profile.addProperty("unionid", "");
            u.profile.addProperty("wx_openid", "");
            return Api.ok("解绑成功", new JsonObject());
        }
    }

    // ---- profile ------------------------------------------------------------------------------

    /** A profile int with a default for users made before the key existed. */
    static int flag(Store.User u, String key, int dflt) {
        return u.profile.has(key) ? Table.i(u.profile, key) : dflt;
    }

    /** Whole years since yyyy-MM-dd; -1 when not a past date. */
    static int age(String birthday) {
        try {
            LocalDate b = LocalDate.parse(birthday);
            return b.isAfter(LocalDate.now()) ? -1 : Period.between(b, LocalDate.now()).getYears();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    /** The name of an account_types.json entry ("" when none). */
    static String typeName(int type, int id) {
        for (JsonElement e : Seed.json("account_types.json").getAsJsonObject().getAsJsonArray(String.valueOf(type))) {
            if (Table.i(e.getAsJsonObject(), "id") == id) {
                return Table.s(e.getAsJsonObject(), "name");
            }
        }
        return "";
    }

    /** What anyone may see of a user (FRIENDS_DETAIL_URL userInfo; the base of USER_INDEX_URL userinfo). */
    static JsonObject profile(FriendServer s, Store.User u) {
        Store st = s.store();
        int prov = Table.i(u.profile, "province_id"), city = Table.i(u.profile, "city_id"), area = Table.i(u.profile, "area_id");
        int group = Table.i(u.profile, "age_group");
        String pn = Shared.regionName(prov), cn = Shared.regionName(city), an = Shared.regionName(area);
        return Api.obj("id", u.id, "uid", u.id, "nickname", u.get("nickname"), "head_icon", s.abs(u.get("head_icon")),
                "wx_headimg", s.abs(u.get("wx_headimg")), "sex", Table.i(u.profile, "sex"), "birthday", u.get("birthday"),
                "year", Math.max(0, age(u.get("birthday"))), "introduce", u.get("introduce"), "hobby", u.get("hobby"),
                "fans", Shared.fansCount(st, u.id), "follow", Shared.followCount(st, u.id), "number", number(u),
                "age_group", group, "age_group_title", typeName(1, group), "age_group_name", typeName(1, group),
                "province_id", prov, "city_id", city, "area_id", area,
                "province_name", pn, "city_name", cn, "area_name", an, "address", pn + (cn.equals(pn) ? "" : cn) + an,
                "is_prohibit_adding", flag(u, "is_prohibit_adding", 0), "is_see", flag(u, "is_see", 1),
                "is_look", flag(u, "is_look", 1));
    }

    static String number(Store.User u) {
        return u.get("number").isEmpty() ? String.valueOf(80000000 + u.id) : u.get("number");
    }

    /** USER_INDEX_URL userinfo: the profile plus the owner's private fields. */
    static JsonObject userinfo(FriendServer s, Store.User u) {
        JsonObject o = profile(s, u);
        for (String k : new String[] {"unionid", "wx_openid", "name", "id_number", "create_time"}) {
            o.addProperty(k, u.get(k));
        }
        o.addProperty("mobile", u.mobile);
        o.addProperty("score", Shared.score(s.store(), u.id));
        o.addProperty("is_live", flag(u, "is_live", 1));
        o.addProperty("is_prohibit", flag(u, "is_prohibit", 1));
        return o;
    }

    /** USER_EDIT_URL: updates the fields sent (privacy flags, real name, the profile screen's fields). */
    static JsonObject edit(FriendServer s, Req r) {
        int uid = r.needUser();
        JsonObject ch = new JsonObject();
        for (String k : new String[] {"is_prohibit_adding", "is_see"}) {
            if (r.has(k)) {
                int v = r.num(k, -1);
                if (v != 0 && v != 1) {
                    return Api.fail("参数错误");
                }
                ch.addProperty(k, v);
            }
        }
        if (ch.has("is_see")) {
            ch.add("is_look", ch.get("is_see"));
        }
        if (r.has("name") || r.has("id_number")) {
            if (r.str("name").trim().isEmpty()) {
                return Api.fail("请输入真实姓名");
            }
            if (!r.str("id_number").trim().matches("\\d{17}[\\dXx]")) {
                return Api.fail("请输入正确的身份证号码");
            }
            ch.addProperty("name", r.str("name").trim());
            ch.addProperty("id_number", r.str("id_number").trim().toUpperCase());
        }
        if (r.has("province_id")) { // a new place: all three levels (a level not sent = none)
            for (String k : new String[] {"province_id", "city_id", "area_id"}) {
                int id = Math.max(0, r.num(k, 0));
                if (id > 0 && Shared.regionName(id).isEmpty()) {
                    return Api.fail("所选地区不存在");
                }
                ch.addProperty(k, id);
            }
        }
        if (r.has("age_group")) {
            int g = r.num("age_group", 0);
            if (g != 0 && typeName(1, g).isEmpty()) {
                return Api.fail("年龄段不存在");
            }
            ch.addProperty("age_group", g);
        }
        int sex = r.num("sex", 0);
        if (sex == 1 || sex == 2) {
            ch.addProperty("sex", sex);
        }
        if (r.fields().containsKey("nickname")) {
            if (r.str("nickname").trim().isEmpty()) {
                return Api.fail("昵称不能为空");
            }
            ch.addProperty("nickname", r.str("nickname").trim());
        }
        for (String k : new String[] {"introduce", "hobby"}) {
            if (r.fields().containsKey(k)) {
                ch.addProperty(k, r.str(k).trim());
            }
        }
        if (r.has("head_icon")) {
            ch.addProperty("head_icon", s.stored(r.str("head_icon")));
        }
        Store st = r.store();
        synchronized (st) {
            JsonObject p = st.user(uid).profile;
            for (Map.Entry<String, JsonElement> e : ch.entrySet()) {
                p.add(e.getKey(), e.getValue());
            }
        }
        return Api.ok("保存成功", new JsonObject());
    }

    /** regions.json ("children" or two_list/three_list levels) as ZONE_LIST_URL's PCACodePO tree. */
    static JsonArray zones(JsonArray level, String parent, int depth) {
        JsonArray out = new JsonArray();
        for (JsonElement e : level) {
            JsonObject o = e.getAsJsonObject();
            String merge = parent + "," + Table.s(o, "name");
            JsonObject z = Api.obj("id", Table.i(o, "id"), "shortname", Table.s(o, "shortname"), "name", Table.s(o, "name"),
                    "mergename", merge);
            if (depth < 3) {
                JsonArray kids = new JsonArray();
                for (String k : new String[] {"children", "two_list", "three_list"}) {
                    if (o.has(k)) {
                        kids = o.getAsJsonArray(k);
                    }
                }
                z.add(depth == 1 ? "two_list" : "three_list", zones(kids, merge, depth + 1));
            }
            out.add(z);
        }
        return out;
    }

    /** UPDATE_URL (platform 1 = Android): the seed's version record and the package's URL. */
    static JsonObject version(FriendServer s, Req r) {
        if (r.num("platform", 1) != 1) {
            return Api.fail("暂无该平台的版本信息");
        }
        JsonObject v = app().getAsJsonObject("android");
        v.addProperty("download_url", s.abs(FriendServer.UPLOADS + v.remove("apk").getAsString()));
        return Api.ok(v);
    }

    // ---- WeChat sign-in service stand-in (WechatHelper: {friends.wechat.api}/sns/...) ----------

    private static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GET /sns/oauth2/access_token?appid&secret&code&grant_type: a code is "ACCOUNT.NONCE" (as the
     * WeChat app's stand-in, com.tencent.mm.WeChatApp, makes them); the same WeChat account is always
     * the same user.
     */
    static JsonObject wxToken(Req r) {
        // The request's appid and secret are never read, and the same code can be exchanged any
        // number of times, whereas the real WeChat endpoint rejects a wrong appid/secret pair and
        // accepts each code only once, shortly after it is issued.
        String code = r.str("code").trim();
        if (code.isEmpty() || !"authorization_code".equals(r.str("grant_type"))) {
            return Api.obj("errcode", 40029, "errmsg", "invalid code");
        }
        code = code.contains(".") ? code.substring(0, code.indexOf('.')) : code;
        String token = hash("token:" + code + ":" + RANDOM.nextLong());
        Store st = r.store();
        synchronized (st) {
            codes(st).wxTokens.put(token, code);
        }
        // expires_in reports 7200 seconds, but the token kept in wxTokens never lapses here (only
        // Store.reset clears it), while a real WeChat access token stops working after that time.
        // The openid depends only on the account part of the code before the first '.', so it is
        // the same under every appid, unlike WeChat, where one user has a different openid for
        // each app.
        return Api.obj("access_token", token, "expires_in", 7200, "refresh_token", hash("refresh:" + token),
                "openid", "o" + hash("openid:" + code).substring(0, 27), "scope", "snsapi_userinfo",
                "unionid", "u" + hash("unionid:" + code).substring(0, 27));
    }

    /** GET /sns/userinfo?access_token&openid */
    static JsonObject wxUser(Req r) {
        Store st = r.store();
        String code;
        synchronized (st) {
            code = codes(st).wxTokens.get(r.str("access_token"));
        }
        String openid = code == null ? "" : "o" + hash("openid:" + code).substring(0, 27);
        if (code == null || !openid.equals(r.str("openid"))) {
            return Api.obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest");
        }
        String h = hash("unionid:" + code);
        return Api.obj("openid", openid, "nickname", "微信用户" + h.substring(0, 4), "sex", 1 + (h.charAt(0) % 2),
                "province", "", "city", "", "country", "CN", "headimgurl", "", "privilege", new JsonArray(),
                "unionid", "u" + h.substring(0, 27));
    }
}
