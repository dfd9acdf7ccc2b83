// Stand-in for the storage cloud the profile's avatar is uploaded to (the app's client is the storage's real SDK):
// its form upload, checking the upload tokens that the backend's qiniutoken signs; /files/<key> serves what it keeps.
package stubserver;

/*
 * POST /qiniuup   multipart/form-data, parts token, key, file (the SDK's form upload, host = the setting qiniuUpHost):
 *                 keeps the file under key, 200 {hash, key} with an X-Reqid header. Refused as the storage refuses:
 *                 a token not signed with its key 401 {error:"bad token"}, past its deadline 401 {error:"expired token"},
 *                 a key outside the token's scope 403 {error:"key doesn't match with scope"}.
 * Token (token(key, seconds)): accessKey:sign:policy, policy = URL-safe Base64 of {scope:"avatar:<key>", deadline:
 * <unix seconds>}, sign = URL-safe Base64 of the policy's HMAC-SHA1 under the secret key.
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StorageApi implements BackendServer.Area {
    static final String ACCESS_KEY = "camp-avatar";
    static String secretKey; // the storage's
    static String signingKey; // the backend's copy, which qiniutoken signs with

    @Override
    public void seed() {
        secretKey = signingKey = BackendServer.random(20);
    }

    /** Test hook: the storage's secret key is replaced, so tokens the backend signs with its old copy are refused. */
    public static void revokeKey() {
        synchronized (BackendServer.LOCK) {
            secretKey = BackendServer.random(20);
        }
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        if (!head.equals("qiniuup")) {
            return null;
        }
        BackendServer.want(ex.getRequestMethod(), "POST");
        Map<String, String> parts = BackendServer.parts(ex);
        String[] token = String.valueOf(parts.get("token")).split(":");
        if (token.length != 3 || !token[1].equals(sign(secretKey, token[2]))) {
            throw refuse(401, "bad token");
        }
        JSONObject policy = JSON.parseObject(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8));
        if (policy.getLongValue("deadline") < System.currentTimeMillis() / 1000) {
            throw refuse(401, "expired token");
        }
        String key = parts.get("key");
        if (key == null || !policy.getString("scope").equals("avatar:" + key) || !parts.containsKey("file")) {
            throw refuse(403, "key doesn't match with scope");
        }
        byte[] file = parts.get("file").getBytes(StandardCharsets.ISO_8859_1);
        BackendServer.files.put(key, file);
        try {
            String hash = Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(file));
            return BackendServer.json(200, new JSONObject(true).fluentPut("hash", hash).fluentPut("key", key))
                    .header("X-Reqid", BackendServer.random(8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An upload token for key, valid for the given seconds, signed with the backend's copy of the key. */
    static String token(String key, long seconds) {
        JSONObject policy = new JSONObject(true).fluentPut("scope", "avatar:" + key)
                .fluentPut("deadline", System.currentTimeMillis() / 1000 + seconds);
        String encoded = Base64.getUrlEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(signingKey, encoded) + ":" + encoded;
    }

    private static String sign(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BackendServer.Fail refuse(int status, String error) {
        return new BackendServer.Fail(status, new JSONObject().fluentPut("error", error));
    }
}
