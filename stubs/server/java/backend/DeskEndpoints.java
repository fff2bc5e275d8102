package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import backend.BackendServer.ApiError;
import backend.BackendServer.Req;

import static backend.Store.bool;
import static backend.Store.str;

/**
 * The help-desk portal's endpoints (desk_portal_url, path prefix /portal/), called by the portal
 * SDK stand-in (stubs/java/com/zoho/desk/asap). The credentials log-in answer carries
 * "zoho_asap_jwt", a JWT (HS256, signed with a key made when the server starts) naming the user;
 * the portal's sign-in checks it and hands out a portal access token, with which tickets are
 * created. Tickets are kept in the desk_tickets table.
 */
class DeskEndpoints {
    private final Store store;
    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    /** portal access token -> user id */
    private final Map<String, Integer> sessions = new HashMap<>();

    DeskEndpoints(Store store) {
        this.store = store;
        random.nextBytes(key);
    }

    // --- the JWT of the log-in answer ---

    /**
     * Adds "zoho_asap_jwt" to a credentials log-in answer {"token"}: a JWT for the token's user,
     * valid as long as the token (settings.token_hours).
     */
    JsonElement withJwt(JsonElement login) {
        JsonObject answer = login.getAsJsonObject();
        JsonObject user = store.userForAuthorization("Bearer " + str(answer, "token"));
        long now = System.currentTimeMillis() / 1000;
        long hours = store.settings().has("token_hours") ? store.settings().get("token_hours").getAsLong() : 12;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user.get("id").getAsInt());
        claims.addProperty("email", str(user, "email"));
        claims.addProperty("name", str(user, "first_name") + " " + str(user, "last_name"));
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + hours * 3600);
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64(claims.toString());
        answer.addProperty("zoho_asap_jwt", unsigned + "." + sign(unsigned));
        return answer;
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String unsigned) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The claims of a JWT that this server signed, not expired, of an active user; 401 otherwise.
     */
    private JsonObject verify(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.", -1);
        if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII))) {
            throw new ApiError(401, "invalid JWT");
        }
        JsonObject claims;
        try {
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(401, "invalid JWT");
        }
        if (claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) throw new ApiError(401, "expired JWT");
        JsonObject user = store.find("users", "id", claims.get("sub").getAsInt());
        if (user == null || !bool(user, "active")) throw new ApiError(401, "the JWT's user is not active");
        return claims;
    }

    // --- portal ---

    /**
     * {"jwt"} -> {"access_token"}: signs the JWT's user in to the portal.
     */
    JsonElement signIn(Req r) {
        JsonObject claims = verify(r.str("jwt"));
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, claims.get("sub").getAsInt());
        JsonObject data = new JsonObject();
        data.addProperty("access_token", token);
        return data;
    }

    /**
     * The active user of the call's portal access token ("Authorization: Bearer ..."); 401
     * otherwise.
     */
    JsonObject portalUser(Req r) {
        String header = r.request.getHeader("Authorization");
        Integer userId = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring("Bearer ".length()).trim());
        JsonObject user = userId == null ? null : store.find("users", "id", userId);
        if (user == null || !bool(user, "active")) throw new ApiError(401, "not signed in to the portal");
        return user;
    }

    /**
     * With "Authorization: Bearer &lt;access_token&gt;" of an active user: {"subject",
     * "description", "departmentId", "priority"?, ...} -> the stored ticket, status "Open", in the
     * language of the Accept-Language header.
     */
    JsonElement createTicket(Req r) {
        JsonObject user = portalUser(r);
        int userId = user.get("id").getAsInt();
        for (String field : new String[]{"subject", "description"}) {
            if (r.str(field) == null || r.str(field).trim().isEmpty()) throw new ApiError(400, "missing field " + field);
        }
        try {
            r.body.get("departmentId").getAsLong();
        } catch (RuntimeException e) {
            throw new ApiError(400, "departmentId must be a number");
        }
        JsonObject ticket = r.body.deepCopy();
        ticket.addProperty("id", store.nextId("desk_tickets"));
        ticket.addProperty("user_id", userId);
        ticket.addProperty("email", str(user, "email"));
        ticket.addProperty("status", "Open");
        ticket.addProperty("language", r.request.getHeader("Accept-Language"));
        ticket.addProperty("created_on", Store.now());
        store.add("desk_tickets", ticket);
        return ticket.deepCopy();
    }
}
