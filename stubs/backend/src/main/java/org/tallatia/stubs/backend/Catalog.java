/*
 * Stand-in for the app maker's backend: the catalog side. Enrols an installation's EC P-256 key
 * (POST /api/catalog-token.php) and hands out short-lived catalog tokens, verifies the signed
 * headers of GET /api/channels.php?catalog=4 (token, time window, one-time nonce, ECDSA
 * signature), and builds the channel list from the seed with absolute URLs pointing back at this
 * server. Premium channels keep their streams only for a paid account. Also answers the app-links
 * and release requests; the release file is generated into <state>/downloads/ and hashed from
 * disk on every request.
 */
package org.tallatia.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tallatia.stubs.backend.Main.Fail;

final class Catalog {
    private static final long TOKEN_TTL = 900, CLOCK_WINDOW = 120;
    private static final String AUTH_FAILED = "Channel API authorization failed.";

    private final Store store;
    private final JSONObject seed, settings;
    private final ECParameterSpec p256;
    private final Map<String, Deque<Long>> enrolments = new HashMap<>();

    Catalog(Store store, JSONObject seed) throws Exception {
        this.store = store;
        this.seed = seed;
        this.settings = seed.getJSONObject("settings");
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        this.p256 = params.getParameterSpec(ECParameterSpec.class);
        writeReleaseFile();
    }

    // ---- enrolment ----

    JSONObject enrol(JSONObject body) {
        String publicKey = body.optString("public_key"), nonce = body.optString("nonce"), signature = body.optString("signature");
        Fail failed = new Fail(400, "Catalog authorization failed");
        if (!nonce.matches("[0-9a-f]{32}") || publicKey.isEmpty() || publicKey.length() > 512) throw failed;
        PublicKey key = parseKey(publicKey);
        if (key == null) throw failed;
        String fingerprint = Store.sha256(key.getEncoded());
        if (blocked(publicKey, fingerprint)) throw new Fail(403, "This installation is blocked");
        long now = Store.now();
        Deque<Long> times = enrolments.computeIfAbsent(fingerprint, k -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() < now - 600) times.pollFirst();
        if (times.size() >= 20) throw new Fail(429, "Too many requests. Try again shortly.");
        times.addLast(now);
        if (!verify(key, "BHOOM-ENROLL-V1\n" + publicKey + "\n" + nonce, signature)) throw failed;
        String token = Store.randomHex(32);
        store.list("catalog_tokens").put(new JSONObject()
                .put("token_hash", Store.sha256(token))
                .put("public_key", Base64.getEncoder().encodeToString(key.getEncoded())).put("expires", now + TOKEN_TTL)
                .put("nonces", new JSONArray()));
        store.save();
        return new JSONObject().put("token", token).put("server_time", now).put("expires_in", TOKEN_TTL);
    }

    private PublicKey parseKey(String base64) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
            ECParameterSpec spec = ((ECPublicKey) key).getParams();
            boolean isP256 = spec.getOrder().equals(p256.getOrder()) && spec.getCurve().equals(p256.getCurve())
                    && spec.getGenerator().equals(p256.getGenerator());
            return isP256 ? key : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean blocked(String publicKey, String fingerprint) {
        for (Object o : settings.optJSONArray("blocked_catalog_keys", new JSONArray())) {
            if (o.toString().equals(publicKey) || o.toString().equalsIgnoreCase(fingerprint)) return true;
        }
        return false;
    }

    private static boolean verify(PublicKey key, String message, String signatureBase64) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(message.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the channel list ----

    JSONObject channels(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        if (!"catalog=4".equals(query)) throw new Fail(400, "Unsupported catalog version. Update the app.");
        var h = ex.getRequestHeaders();
        String token = h.getFirst("X-Bhoom-Token"), time = h.getFirst("X-Bhoom-Time"),
                nonce = h.getFirst("X-Bhoom-Nonce"), signature = h.getFirst("X-Bhoom-Signature");
        int present = (token != null ? 1 : 0) + (time != null ? 1 : 0) + (nonce != null ? 1 : 0) + (signature != null ? 1 : 0);
        if (present == 0 && settings.optBoolean("require_signed_catalog")) throw new Fail(401, "Channel API authorization required.");
        if (present > 0) checkSignedRequest(ex.getRequestURI().getRawPath() + "?" + query, token, time, nonce, signature);
        return build(Main.baseUrl(ex), paidAccount(h.getFirst("Authorization")));
    }

    private void checkSignedRequest(String pathAndQuery, String token, String time, String nonce, String signature) {
        if (token == null || time == null || nonce == null || signature == null) throw new Fail(401, AUTH_FAILED);
        long now = Store.now();
        String hash = Store.sha256(token);
        JSONObject session = store.find("catalog_tokens", t -> t.getString("token_hash").equals(hash));
        if (session == null || session.getLong("expires") < now) throw new Fail(401, "Channel API authorization expired. Sign the request with a new token.");
        long at;
        try { at = Long.parseLong(time); } catch (NumberFormatException e) { throw new Fail(401, AUTH_FAILED); }
        if (Math.abs(at - now) > CLOCK_WINDOW || !nonce.matches("[0-9a-f]{32}")) throw new Fail(401, AUTH_FAILED);
        JSONArray nonces = session.getJSONArray("nonces");
        for (Object used : nonces) if (used.toString().equals(nonce)) throw new Fail(401, AUTH_FAILED);
        PublicKey key = parseKey(session.getString("public_key"));
        if (key == null) throw new Fail(401, AUTH_FAILED);
        if (blocked(session.getString("public_key"), Store.sha256(key.getEncoded()))) throw new Fail(403, "This installation is blocked");
        String message = "BHOOM-CATALOG-V1\nGET\n" + pathAndQuery + "\n" + token + "\n" + time + "\n" + nonce;
        if (!verify(key, message, signature)) throw new Fail(401, AUTH_FAILED);
        nonces.put(nonce);
        if (nonces.length() > 5000) nonces.remove(0);
        store.save();
    }

    /** True when the bearer token belongs to a live session of a paid, unblocked account. */
    private boolean paidAccount(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) return false;
        String hash = Store.sha256(authorization.substring(7).trim());
        JSONObject session = store.find("sessions", s -> s.getString("token_hash").equals(hash));
        JSONObject account = session == null ? null : store.accountById(session.getString("account"));
        return account != null && !account.optBoolean("blocked") && account.optLong("paid_until") > Store.now();
    }

    private JSONObject build(String base, boolean paid) {
        JSONArray channels = new JSONArray();
        List<JSONObject> slides = new ArrayList<>();
        int premiumCount = 0;
        for (Object o : seed.getJSONArray("channels")) {
            JSONObject c = (JSONObject) o;
            int id = c.getInt("id");
            boolean premium = c.optBoolean("premium"), locked = premium && !paid;
            if (premium) premiumCount++;
            JSONArray sources = new JSONArray();
            JSONArray seeded = c.getJSONArray("sources");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject s = seeded.getJSONObject(i);
                sources.put(new JSONObject()
                        .put("name", s.getString("name")).put("url", Media.sourceUrl(base, id, i + 1, s.getString("type")))
                        .put("type", s.getString("type")).put("drmLicense", "")
                        .put("headers", s.optJSONObject("headers", new JSONObject())).put("drmScheme", "clearkey")
                        .put("clearKeyPair", "").put("licenseHeaders", new JSONObject()));
            }
            boolean slider = c.optBoolean("homeSlider");
            JSONObject out = new JSONObject()
                    .put("id", id).put("name", c.getString("name")).put("logo", base + "/media/logo/" + id + ".png")
                    .put("url", locked ? "" : sources.getJSONObject(0).getString("url"))
                    .put("type", seeded.getJSONObject(0).getString("type")).put("category", c.getString("category"))
                    .put("language", c.getString("language")).put("featured", c.optBoolean("featured"))
                    .put("drmLicense", "").put("banner", slider ? base + "/media/banner/" + id + ".png" : "")
                    .put("description", c.optString("description")).put("homeSlider", slider)
                    .put("sliderOrder", c.optInt("sliderOrder")).put("autoFailover", c.optBoolean("autoFailover", true))
                    .put("categoryLogo", base + "/media/category/" + Media.slug(c.getString("category")) + ".png")
                    .put("languageLogo", base + "/media/language/" + Media.slug(c.getString("language")) + ".png")
                    .put("premium", premium).put("sources", locked ? new JSONArray() : sources);
            channels.put(out);
            if (slider) slides.add(out);
        }
        slides.sort((a, b) -> Integer.compare(a.getInt("sliderOrder"), b.getInt("sliderOrder")));
        JSONArray homeSlides = new JSONArray();
        for (JSONObject s : slides) homeSlides.put(s.getInt("id"));
        return new JSONObject().put("premiumCount", premiumCount).put("homeSlides", homeSlides).put("channels", channels);
    }

    // ---- share links and releases ----

    JSONObject appLinks() { return new JSONObject(seed.getJSONObject("app_links").toString()); }

    private Path releaseFile() {
        return store.dir.resolve("downloads").resolve("bhoom-" + seed.getJSONObject("release").getLong("code") + ".apk");
    }

    /**
     * A small zip standing in for the update package, written once together with its published
     * SHA-256 (<file>.sha256), so a file changed on disk later no longer matches the release record.
     */
    private void writeReleaseFile() throws IOException {
        Path file = releaseFile();
        if (Files.exists(file)) return;
        Files.createDirectories(file.getParent());
        JSONObject r = seed.getJSONObject("release");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Update package written by the backend stand-in.\nversion " + r.getString("name")
                    + " (" + r.getLong("code") + ")\n" + Store.randomHex(16) + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Files.write(file, bytes.toByteArray());
        Files.writeString(hashFile(file), Store.sha256(bytes.toByteArray()));
    }

    private static Path hashFile(Path file) { return file.resolveSibling(file.getFileName() + ".sha256"); }

    JSONObject release(String base) {
        JSONObject r = seed.getJSONObject("release");
        Path file = releaseFile();
        String hash;
        try {
            hash = Files.readString(hashFile(file)).trim();
        } catch (IOException e) {
            throw new Fail(503, "The update file is not available right now.");
        }
        return new JSONObject()
                .put("code", r.getLong("code")).put("name", r.getString("name")).put("minimum", r.getLong("minimum"))
                .put("url", base + "/downloads/" + file.getFileName()).put("hash", hash)
                .put("notes", r.optString("notes"));
    }

}
