/*
 * Stands in for the TPF login and auth service: the channel-auth host (loginHost) and the
 * official account host (loginOfficialHost), both served here. It keeps the accounts registered
 * with it, the verification codes it issued and the tokens it gave out. Official paths check the
 * sign TPFLogin makes with the area key (upper-case MD5 hex) and answer
 * {"meta":{"errorCode":n},"data":{...}}; channel auth checks the sign made with the app key
 * (lower-case MD5 hex) and answers {"meta":{"errCode":n},"data":{...}}. Codes are sent to no
 * phone: a test reads them with code(purpose, phone).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LoginServer extends StubHttpServer {

    private static final int OK = 0;
    private static final int BAD_REQUEST = 1001;
    private static final int BAD_SIGN = 1002;
    private static final int NO_ACCOUNT = 2001;
    private static final int WRONG_PASSWORD = 2002;
    private static final int ACCOUNT_TAKEN = 2003;
    private static final int WRONG_CODE = 2004;
    private static final int BAD_TOKEN = 2005;

    /** Account types as the login request and the register answer name them. */
    private static final int TYPE_GUEST = 0;
    private static final int TYPE_PHONE = 1;
    private static final int TYPE_CHANNEL = 2;

    /** checkType of a login whose "password" is a login code sent to the account's phone. */
    private static final int CHECK_CODE = 1;

    private static final String[] CODE_PURPOSES = {"login", "register", "bind", "change", "forget_pass"};

    private static class Account {
        String id;
        String name;
        String password;
        String phone;
        /** The device id a guest account was made on. */
        String device;
        int type;
        /** Official login token (official login) and user token (channel auth). */
        String tokenL;
        String token;
        /** Age of the real-name record; -1 when there is none. */
        int age = -1;
    }

    private final Map<String, String> areaKeys = new HashMap<>();
    private final Map<String, String> appKeys = new HashMap<>();
    private final Map<String, Account> byId = new HashMap<>();
    /** By account name; game-center users by "channel:" + their uid. */
    private final Map<String, Account> byName = new HashMap<>();
    /** purpose + ":" + phone -> the code last issued. */
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 100001;

    /** Accepts official requests of this area, signed with its key. */
    public synchronized void addArea(String areaId, String areaKey) {
        areaKeys.put(areaId, areaKey);
    }

    /** Accepts channel auth of this app, signed with its key. */
    public synchronized void addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    /** Adds a phone account (age >= 0: with a real-name record of that age); returns its user id. */
    public synchronized String addAccount(String name, String password, String phone, int age) {
        Account a = newAccount(name, TYPE_PHONE);
        a.password = password;
        a.phone = phone;
        a.age = age;
        return a.id;
    }

    /** The code last issued for the purpose ("login", "register", "bind", "change", "forget_pass") and phone, or null. */
    public synchronized String code(String purpose, String phone) {
        return codes.get(purpose + ":" + phone);
    }

    @Override
    protected void routes() {
        handle("/", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) {
                String path = exchange.getRequestURI().getPath();
                synchronized (LoginServer.this) {
                    try {
                        if (path.equals("/auth/channelAuth")) {
                            return channelAuth(exchange, new JSONObject(utf8(body)));
                        }
                        if (path.startsWith("/official/auxiliary/fetch_phone/")) {
                            return fetchCode(path.substring(path.lastIndexOf('/') + 1),
                                    form(exchange.getRequestURI().getRawQuery()));
                        }
                        JSONObject req = new JSONObject(utf8(body));
                        String areaKey = areaKeys.get(str(req, "areaId"));
                        if (areaKey == null) {
                            return official(BAD_REQUEST, null);
                        }
                        switch (path) {
                            case "/official/register/phone":
                                return registerPhone(req, areaKey);
                            case "/official/register/tourist":
                                return registerGuest(req, areaKey);
                            case "/official/authentication/login":
                                return login(req, areaKey);
                            case "/official/additional/forget_pass":
                                return forgetPassword(req, areaKey);
                            case "/official/additional/binding/tourist/phone":
                                return bindPhone(req, areaKey);
                            case "/official/additional/real_name/query":
                                return realName(req, areaKey);
                            default:
                                return new Reply(404, null);
                        }
                    } catch (JSONException e) {
                        // an empty or unparsable body (e.g. the register types that send none)
                        return path.startsWith("/auth/") ? auth(BAD_REQUEST, null) : official(BAD_REQUEST, null);
                    }
                }
            }
        });
    }

    /** GET ?areaId&phone&sign, sign over "areaId=..phone=.." + area key. */
    private Reply fetchCode(String purpose, Map<String, String> q) {
        String areaKey = areaKeys.get(q.get("areaId"));
        String phone = q.get("phone");
        if (areaKey == null || phone == null || phone.isEmpty() || !Arrays.asList(CODE_PURPOSES).contains(purpose)) {
            return official(BAD_REQUEST, null);
        }
        if (!md5("areaId=" + q.get("areaId") + "phone=" + phone + areaKey).equals(q.get("sign"))) {
            return official(BAD_SIGN, null);
        }
        codes.put(purpose + ":" + phone, String.valueOf(100000 + random.nextInt(900000)));
        return official(OK, new JSONObject());
    }

    private Reply registerPhone(JSONObject req, String areaKey) throws JSONException {
        String phone = str(req, "phoneNum");
        if (!md5("areaId=" + str(req, "areaId") + "sphoneNum=" + phone + areaKey).equals(str(req, "sign"))) {
            return official(BAD_SIGN, null);
        }
        if (phone == null || !takeCode("register", phone, str(req, "msgCode"))) {
            return official(WRONG_CODE, null);
        }
        if (byName.containsKey(phone)) {
            return official(ACCOUNT_TAKEN, null);
        }
        Account a = newAccount(phone, TYPE_PHONE);
        a.phone = phone;
        a.password = str(req, "password");
        return official(OK, new JSONObject().put("account", a.name).put("id", a.id));
    }

    private Reply registerGuest(JSONObject req, String areaKey) throws JSONException {
        String name = str(req, "account");
        if (!md5("areaId=" + str(req, "areaId") + "saccount=" + name + areaKey).equals(str(req, "sign"))) {
            return official(BAD_SIGN, null);
        }
        if (name == null || byName.containsKey(name)) {
            return official(ACCOUNT_TAKEN, null);
        }
        Account a = newAccount(name, TYPE_GUEST);
        a.device = str(req, "phone");
        return official(OK, new JSONObject().put("account", a.name).put("id", a.id));
    }

    /**
     * A guest logs in from the device it was made on; others with their password or, with
     * checkType 1, with a login code sent to their phone. Answers a new official token.
     */
    private Reply login(JSONObject req, String areaKey) throws JSONException {
        String name = str(req, "account");
        String password = str(req, "password");
        if (!md5("areaId=" + str(req, "areaId") + "account=" + name + "password=" + password + areaKey)
                .equals(str(req, "sign"))) {
            return official(BAD_SIGN, null);
        }
        Account a = byName.get(name);
        if (a == null || a.type == TYPE_CHANNEL) {
            return official(NO_ACCOUNT, null);
        }
        boolean ok;
        if (a.type == TYPE_GUEST) {
            ok = a.device != null && a.device.equals(str(req, "imei"));
        } else if (req.optInt("checkType") == CHECK_CODE) {
            ok = takeCode("login", a.phone, password);
        } else {
            ok = a.password != null && a.password.equals(password);
        }
        if (!ok) {
            return official(WRONG_PASSWORD, null);
        }
        a.tokenL = newToken();
        return official(OK, new JSONObject().put("id", a.id).put("account", a.name)
                .put("accountType", a.type).put("tokenL", a.tokenL));
    }

    /** "account" is the account name or the user id; the code goes to the account's phone. */
    private Reply forgetPassword(JSONObject req, String areaKey) throws JSONException {
        String name = str(req, "account");
        String password = str(req, "newPassword");
        if (!md5("areaId=" + str(req, "areaId") + "account=" + name + "newPassword=" + password + areaKey)
                .equals(str(req, "sign"))) {
            return official(BAD_SIGN, null);
        }
        Account a = byName.containsKey(name) ? byName.get(name) : byId.get(name);
        String phone = str(req, "phone");
        if (a == null || a.phone == null || !a.phone.equals(phone)) {
            return official(NO_ACCOUNT, null);
        }
        if (password == null || password.isEmpty()) {
            return official(BAD_REQUEST, null);
        }
        if (!takeCode("forget_pass", phone, str(req, "msgCode"))) {
            return official(WRONG_CODE, null);
        }
        a.password = password;
        return official(OK, new JSONObject());
    }

    /** Binds a phone to a guest account, which is then a phone account. */
    private Reply bindPhone(JSONObject req, String areaKey) throws JSONException {
        String tokenL = str(req, "tokenL");
        if (!md5("areaId=" + str(req, "areaId") + "tokenL=" + tokenL + areaKey).equals(str(req, "sign"))) {
            return official(BAD_SIGN, null);
        }
        Account a = byId.get(str(req, "id"));
        if (a == null || a.tokenL == null || !a.tokenL.equals(tokenL)) {
            return official(BAD_TOKEN, null);
        }
        String phone = str(req, "phone");
        if (a.type != TYPE_GUEST || phone == null || byName.containsKey(phone)) {
            return official(ACCOUNT_TAKEN, null);
        }
        if (!takeCode("bind", phone, str(req, "msgCode"))) {
            return official(WRONG_CODE, null);
        }
        a.phone = phone;
        a.type = TYPE_PHONE;
        byName.put(phone, a);
        return official(OK, new JSONObject());
    }

    /** Real name of a user with the token channel auth gave; without a record, the age sent is answered. */
    private Reply realName(JSONObject req, String areaKey) throws JSONException {
        String userId = str(req, "userId");
        String token = str(req, "token");
        if (!md5("areaId=" + str(req, "areaId") + "userId=" + userId + "token=" + token + areaKey)
                .equals(str(req, "sign"))) {
            return official(BAD_SIGN, null);
        }
        Account a = byId.get(userId);
        if (a == null || a.token == null || !a.token.equals(token)) {
            return official(BAD_TOKEN, null);
        }
        boolean known = a.age >= 0;
        return official(OK, new JSONObject().put("realName", known ? 1 : 0)
                .put("age", known ? String.valueOf(a.age) : str(req, "age")));
    }

    /**
     * Headers appId and channelId; body {extension, sign, clientVersion}. The extension is an
     * official login answer (id, tokenL) or a game-center sign-in (SdkLoginDetail with token and
     * ssoid; the session can't be checked against the game center here, only that there is one).
     * Answers the user id, a new token and the extension with the user's age added.
     */
    private Reply channelAuth(HttpExchange exchange, JSONObject req) throws JSONException {
        String appId = exchange.getRequestHeaders().getFirst("appId");
        String channelId = exchange.getRequestHeaders().getFirst("channelId");
        String appKey = appKeys.get(appId);
        String extension = str(req, "extension");
        if (appKey == null || extension == null) {
            return auth(BAD_REQUEST, null);
        }
        String sign = md5("appId=" + appId + "channelId=" + channelId + extension + appKey).toLowerCase();
        if (!sign.equals(str(req, "sign"))) {
            return auth(BAD_SIGN, null);
        }
        JSONObject ext = new JSONObject(extension);
        Account a;
        if (ext.has("tokenL")) {
            a = byId.get(str(ext, "id"));
            if (a == null || a.tokenL == null || !a.tokenL.equals(str(ext, "tokenL"))) {
                return auth(BAD_TOKEN, null);
            }
        } else if (ext.has("SdkLoginDetail")) {
            JSONObject detail = new JSONObject(ext.getString("SdkLoginDetail"));
            String uid = str(detail, "ssoid");
            if (uid == null || uid.isEmpty() || str(detail, "token") == null || str(detail, "token").isEmpty()) {
                return auth(BAD_TOKEN, null);
            }
            a = byName.get("channel:" + uid);
            if (a == null) {
                a = newAccount("channel:" + uid, TYPE_CHANNEL);
            }
        } else {
            return auth(BAD_REQUEST, null);
        }
        a.token = newToken();
        ext.put("age", String.valueOf(a.age));
        return auth(OK, new JSONObject().put("extension", ext.toString()).put("id", a.id)
                .put("channelId", channelId).put("token", a.token));
    }

    private Account newAccount(String name, int type) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = name;
        a.type = type;
        byId.put(a.id, a);
        byName.put(name, a);
        return a;
    }

    /** True when the code is the one issued for the purpose and phone; a code is good once. */
    private boolean takeCode(String purpose, String phone, String code) {
        String key = purpose + ":" + phone;
        if (code == null || !code.equals(codes.get(key))) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    private String newToken() {
        return new BigInteger(128, random).toString(16);
    }

    private static Reply official(int errorCode, JSONObject data) {
        return reply("errorCode", errorCode, data);
    }

    private static Reply auth(int errCode, JSONObject data) {
        return reply("errCode", errCode, data);
    }

    private static Reply reply(String codeKey, int code, JSONObject data) {
        try {
            JSONObject out = new JSONObject().put("meta", new JSONObject().put(codeKey, code));
            return Reply.json(out.put("data", data == null ? JSONObject.NULL : data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value as the SDK concatenated it: a key the SDK left out (a null value) is null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static String utf8(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

}
