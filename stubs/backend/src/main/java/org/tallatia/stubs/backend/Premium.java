/*
 * Stand-in for the app maker's backend: the account and subscription API (POST /api/premium.php).
 * Handles sign-in, registration and e-mail codes (written to <state>/outbox.txt, never mailed),
 * sessions and the per-account device limit, Google sign-in with verified ID tokens, TV QR
 * sign-in, stream reports and the purchase-related actions. Licensing stays in force: nothing here
 * ever makes an account premium, activation codes are always refused and no payment is verified.
 */
package org.tallatia.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tallatia.stubs.backend.Main.Fail;

final class Premium {
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    private static final Pattern NOTE_SECRETS = Pattern.compile(
            "(?i)(https?://|www\\.|\\.m3u8|\\.mpd|\\b[a-z0-9-]+\\.(com|net|org|in|tv|io|example)\\b|token|key\\s*[:=]|"
                    + "[0-9a-f]{32}|[A-Za-z0-9_+/=-]{40,})");
    private static final Set<String> REASONS = Set.of("not_working", "buffering", "no_audio", "quality", "wrong_channel", "other");
    private static final Set<String> KINDS = Set.of("renew", "add_devices", "premium");
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_TTL = 300, RESEND_AFTER = 60, CODE_TRIES = 5, TVQR_TTL = 300;
    private static final long SESSION_TTL = 180L * 24 * 3600;
    private static final String SIGN_IN_REQUIRED = "Sign in required.";
    private static final String REVOKED = "Session expired or revoked. Sign in again.";

    private final Store store;
    private final JSONObject settings, seed;
    private final Properties google;
    private final Map<String, Deque<Long>> failedLogins = new HashMap<>();

    Premium(Store store, JSONObject seed, Properties google) {
        this.store = store;
        this.seed = seed;
        this.settings = seed.getJSONObject("settings");
        this.google = google;
    }

    /** What every action knows about the caller. */
    private final class Call {
        final JSONObject body;
        final String device, deviceName, deviceType, bearer;
        JSONObject session, account;

        Call(HttpExchange ex, JSONObject body) {
            this.body = body;
            this.device = body.optString("device");
            String name = ex.getRequestHeaders().getFirst("X-BTV-Device-Name");
            name = name == null ? "" : name.replaceAll("[^\\x20-\\x7E]", "").trim();
            this.deviceName = name.isEmpty() ? "Unknown device" : name.substring(0, Math.min(120, name.length()));
            String type = ex.getRequestHeaders().getFirst("X-BTV-Device-Type");
            this.deviceType = type != null && Set.of("tv", "tablet", "phone").contains(type) ? type : "phone";
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            this.bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        }

        String text(String key) { return body.optString(key, "").trim(); }

        /** The signed-in account, or the exact refusal texts the app compares. */
        JSONObject requireAccount() {
            if (account != null) return account;
            if (bearer.isEmpty()) throw new Fail(401, SIGN_IN_REQUIRED);
            String hash = Store.sha256(bearer);
            JSONObject s = store.find("sessions", x -> x.getString("token_hash").equals(hash));
            if (s == null) throw new Fail(401, REVOKED);
            long now = Store.now();
            if (s.getLong("last_seen") + SESSION_TTL < now) {
                store.removeIf("sessions", x -> x == s);
                store.save();
                throw new Fail(401, "Session expired. Sign in again.");
            }
            JSONObject a = store.accountById(s.getString("account"));
            if (a == null) throw new Fail(401, REVOKED);
            if (!s.getString("device").equals(device)) throw new Fail(401, "Invalid device or blocked account.");
            if (a.optBoolean("blocked")) throw new Fail(403, "Account blocked.");
            if (now - s.getLong("last_seen") >= 60) {
                s.put("last_seen", now);
                store.save();
            }
            session = s;
            account = a;
            return a;
        }
    }

    JSONObject handle(HttpExchange ex, JSONObject body) {
        Call c = new Call(ex, body);
        String action = c.text("action");
        if (!c.device.matches("[A-Za-z0-9-]{8,64}")) throw new Fail(400, "Invalid device id. Restart the app and try again.");
        return switch (action) {
            case "social_status" -> new JSONObject().put("enabled", settings.getJSONObject("social_status").optBoolean("enabled"));
            case "email_auth_status" -> emailAuthStatus();
            case "activation_status" -> new JSONObject().put("enabled", true)
                    .put("message", settings.optString("activation_message", "Enter your activation code."));
            case "support_contact" -> new JSONObject(seed.getJSONObject("support").toString());
            case "login" -> login(c);
            case "registration_start" -> registrationStart(c);
            case "registration_resend" -> registrationResend(c);
            case "registration_finish" -> registrationFinish(c);
            case "email_code_start" -> emailCodeStart(c);
            case "email_code_finish" -> emailCodeFinish(c);
            case "account" -> { JSONObject s = snapshot(c.requireAccount()); yield new JSONObject(s.toString()).put("account", s); }
            case "google_login" -> googleLogin(c);
            case "google_link" -> googleLink(c);
            case "google_unlink" -> googleUnlink(c);
            case "claim_manual_activation" -> throw new Fail(400, "Activation code not recognised. Check the code and try again.");
            case "redeem_activation" -> { c.requireAccount(); throw new Fail(400, "Activation code not recognised. Check the code and try again."); }
            case "devices" -> devices(c);
            case "device_remove" -> deviceRemove(c);
            case "sign_out" -> { c.requireAccount(); endSession(c.session); yield message("Signed out."); }
            case "delete_account" -> deleteAccount(c);
            case "tvqr_start" -> tvqrStart(c);
            case "tvqr_poll" -> tvqrPoll(c);
            case "tvqr_cancel" -> tvqrCancel(c);
            case "tvqr_approve" -> tvqrApprove(c);
            case "stream_report" -> streamReport(c);
            case "auto_stream_report" -> autoStreamReport(c);
            case "purchase_intent" -> purchaseIntent(c);
            case "international_checkout_start" -> checkoutStart(c);
            case "payment_check" -> new JSONObject().put("verified", false)
                    .put("message", "No captured payment yet. Complete the payment, then check again.")
                    .put("account", snapshot(c.requireAccount()));
            case "payment_history" -> new JSONObject().put("payments", c.requireAccount().optJSONArray("payments", new JSONArray()));
            case "membership_keep", "membership_cancel" -> membership(c, action.equals("membership_cancel"));
            default -> throw new Fail(400, "Unknown request. Update the app and try again.");
        };
    }

    private static JSONObject message(String text) { return new JSONObject().put("message", text); }

    private JSONObject emailAuthStatus() {
        JSONObject f = settings.getJSONObject("email_auth_status"), out = new JSONObject();
        for (String key : new String[]{"otp", "reset", "verify", "registration_required", "registration_ready"}) out.put(key, f.optBoolean(key));
        return out;
    }

    private boolean flag(String key) { return settings.getJSONObject("email_auth_status").optBoolean(key); }

    // ---- accounts and sessions ----

    JSONObject snapshot(JSONObject a) {
        long now = Store.now(), paidUntil = a.optLong("paid_until");
        boolean active = paidUntil > now, lifetime = false;
        int used = sessionsOf(a.getString("id"), null);
        return new JSONObject()
                .put("email", a.getString("email")).put("active", active)
                .put("email_verified", a.optBoolean("email_verified"))
                .put("google_linked", !a.optString("google_sub").isEmpty() || !a.optString("google_email").isEmpty())
                .put("lifetime", lifetime).put("device_limit", a.optInt("device_limit", 1))
                .put("device_purchase_version", 1).put("expires_at", Math.max(0, paidUntil))
                .put("cancellation", new JSONObject().put("eligible", active && !lifetime).put("ending", active && a.optBoolean("cancel_ending")))
                .put("devices_used", used);
    }

    /** Number of sessions of the account, not counting the given device (null: count all). */
    private int sessionsOf(String accountId, String exceptDevice) {
        int n = 0;
        for (Object o : store.list("sessions")) {
            JSONObject s = (JSONObject) o;
            if (s.getString("account").equals(accountId) && !s.getString("device").equals(exceptDevice)) n++;
        }
        return n;
    }

    /** Creates a session for the device, replacing that device's old session; refuses past the device limit. */
    private String newSession(JSONObject account, String device, String name, String type) {
        if (account.optBoolean("blocked")) throw new Fail(403, "Account blocked.");
        String id = account.getString("id");
        if (sessionsOf(id, device) >= account.optInt("device_limit", 1)) {
            throw new Fail(403, "Device limit reached. Sign out another device first.");
        }
        store.removeIf("sessions", s -> s.getString("device").equals(device));
        String token = Store.randomHex(32);
        long now = Store.now();
        store.list("sessions").put(new JSONObject()
                .put("id", Store.randomHex(6)).put("token_hash", Store.sha256(token)).put("account", id)
                .put("device", device).put("device_name", name).put("device_type", type).put("created", now)
                .put("last_seen", now));
        store.save();
        return token;
    }

    private JSONObject tokenReply(Call c, JSONObject account) {
        String token = newSession(account, c.device, c.deviceName, c.deviceType);
        return new JSONObject().put("token", token).put("account", snapshot(account));
    }

    private void endSession(JSONObject session) {
        store.removeIf("sessions", s -> s.getString("id").equals(session.getString("id")));
        store.save();
    }

    private static String checkEmail(String email) {
        if (email.length() > 254 || !EMAIL.matcher(email).matches()) throw new Fail(400, "Enter a valid email address.");
        return email.toLowerCase(Locale.ROOT);
    }

    private static String checkPassword(String password) {
        int bytes = password.getBytes(StandardCharsets.UTF_8).length;
        if (bytes < 8 || bytes > 72) throw new Fail(400, "Password must be 8 to 72 bytes long.");
        return password;
    }

    private JSONObject login(Call c) {
        String email = c.text("email").toLowerCase(Locale.ROOT), password = c.body.optString("password");
        long now = Store.now();
        Deque<Long> failures = failedLogins.computeIfAbsent(email, k -> new ArrayDeque<>());
        while (!failures.isEmpty() && failures.peekFirst() < now - 900) failures.pollFirst();
        if (failures.size() >= 10) throw new Fail(429, "Too many requests. Wait 15 minutes, then try again or reset your password.");
        JSONObject a = store.accountByEmail(email);
        if (!Store.checkPassword(password, a == null ? null : a.getString("password_hash"))) {
            failures.addLast(now);
            throw new Fail(401, "Incorrect email or password.");
        }
        failedLogins.remove(email);
        return tokenReply(c, a);
    }

    // ---- one-time codes (outbox, never mailed) ----

    private String issueCode(String email, String purpose) {
        String code = String.format("%06d", Store.RANDOM.nextInt(1_000_000));
        store.appendLine("outbox.txt", Instant.now().truncatedTo(ChronoUnit.SECONDS)
                + "\t" + email + "\t" + purpose + "\t" + code);
        return code;
    }

    private static String codeHash(String purpose, String email, String code) { return Store.sha256(purpose + "|" + email + "|" + code); }

    private static void waitBeforeResend(JSONObject pending) {
        long wait = pending == null ? 0 : pending.getLong("sent") + RESEND_AFTER - Store.now();
        if (wait > 0) throw new Fail(429, "Please wait " + wait + " seconds before requesting another code.");
    }

    /** Checks a code against a pending entry: wrong tries are counted and burn it; success removes it. */
    private void consumeCode(String list, JSONObject pending, String purpose, String email, String code) {
        if (!code.matches("\\d{6}")) throw new Fail(400, "Enter the 6-digit code from the email.");
        if (pending == null || pending.getLong("expires") < Store.now()) {
            throw new Fail(400, "Code expired or already used. Request a new code.");
        }
        byte[] want = pending.getString("code_hash").getBytes(StandardCharsets.US_ASCII);
        byte[] got = codeHash(purpose, email, code).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(want, got)) {
            int tries = pending.optInt("tries") + 1;
            if (tries >= CODE_TRIES) {
                store.removeIf(list, x -> x == pending);
                store.save();
                throw new Fail(400, "Too many wrong codes. Request a new code.");
            }
            pending.put("tries", tries);
            store.save();
            int left = CODE_TRIES - tries;
            throw new Fail(400, "Incorrect code. " + left + (left == 1 ? " try left." : " tries left."));
        }
        store.removeIf(list, x -> x == pending);
    }

    private JSONObject registrationStart(Call c) {
        if (!flag("registration_ready")) throw new Fail(403, "Registration is closed right now. Try again later.");
        String email = checkEmail(c.text("email"));
        String password = checkPassword(c.body.optString("password"));
        if (store.accountByEmail(email) != null) throw new Fail(409, "An account with this email already exists. Sign in instead.");
        int limit = settings.optInt("device_limit", 2);
        if (!flag("registration_required")) {
            JSONObject a = Store.newAccount(email, Store.hashPassword(password), limit);
            store.list("accounts").put(a);
            return tokenReply(c, a);
        }
        JSONObject old = store.find("registrations", r -> r.getString("email").equals(email));
        waitBeforeResend(old);
        store.removeIf("registrations", r -> r.getString("email").equals(email));
        return sendRegistrationCode(email, Store.hashPassword(password));
    }

    private JSONObject sendRegistrationCode(String email, String passwordHash) {
        String challenge = Store.randomHex(24);
        String code = issueCode(email, "registration");
        long now = Store.now();
        store.list("registrations").put(new JSONObject()
                .put("challenge_hash", Store.sha256(challenge)).put("email", email).put("password_hash", passwordHash)
                .put("code_hash", codeHash("registration", email, code)).put("sent", now).put("expires", now + CODE_TTL)
                .put("tries", 0));
        store.save();
        return new JSONObject().put("challenge", challenge).put("resend_after", RESEND_AFTER).put("expires_in", CODE_TTL)
                .put("message", "We sent a 6-digit code to " + email + ". Check your inbox and spam folder.");
    }

    private JSONObject pendingRegistration(Call c, String email) {
        String hash = Store.sha256(c.text("challenge"));
        JSONObject r = store.find("registrations", x -> x.getString("challenge_hash").equals(hash) && x.getString("email").equals(email));
        if (r == null || r.getLong("expires") < Store.now()) throw new Fail(400, "This sign-up has expired. Start again.");
        return r;
    }

    private JSONObject registrationResend(Call c) {
        String email = checkEmail(c.text("email"));
        JSONObject r = pendingRegistration(c, email);
        waitBeforeResend(r);
        store.removeIf("registrations", x -> x == r);
        return sendRegistrationCode(email, r.getString("password_hash"));
    }

    private JSONObject registrationFinish(Call c) {
        String email = checkEmail(c.text("email"));
        JSONObject r = pendingRegistration(c, email);
        consumeCode("registrations", r, "registration", email, c.text("code"));
        if (store.accountByEmail(email) != null) {
            store.save();
            throw new Fail(409, "An account with this email already exists. Sign in instead.");
        }
        JSONObject a = Store.newAccount(email, r.getString("password_hash"), settings.optInt("device_limit", 2)).put("email_verified", true);
        store.list("accounts").put(a);
        return tokenReply(c, a);
    }

    private JSONObject emailCodeStart(Call c) {
        String purpose = c.text("purpose");
        String email = checkEmail(c.text("email"));
        checkCodePurpose(purpose);
        JSONObject a = store.accountByEmail(email);
        if (purpose.equals("verify")) {
            JSONObject me = c.requireAccount();
            if (a != me) throw new Fail(400, "Enter the email address of the signed-in account.");
            if (me.optBoolean("email_verified")) throw new Fail(400, "Email already verified.");
        }
        String sent = "If an account exists for " + email + ", we sent it a 6-digit code. Check your inbox and spam folder.";
        JSONObject reply = new JSONObject().put("resend_after", RESEND_AFTER).put("expires_in", CODE_TTL).put("message", sent);
        if (a == null || a.optBoolean("blocked")) return reply; // nothing is sent; the reply does not reveal it
        JSONObject old = store.find("codes", x -> x.getString("email").equals(email) && x.getString("purpose").equals(purpose));
        waitBeforeResend(old);
        store.removeIf("codes", x -> x == old);
        String code = issueCode(email, purpose);
        long now = Store.now();
        store.list("codes").put(new JSONObject().put("email", email).put("purpose", purpose)
                .put("code_hash", codeHash(purpose, email, code)).put("sent", now).put("expires", now + CODE_TTL).put("tries", 0));
        store.save();
        return reply;
    }

    private void checkCodePurpose(String purpose) {
        switch (purpose) {
            case "login" -> { if (!flag("otp")) throw new Fail(403, "Email code sign-in is turned off."); }
            case "reset" -> { if (!flag("reset")) throw new Fail(403, "Password reset by email is turned off."); }
            case "verify" -> { if (!flag("verify")) throw new Fail(403, "Email verification is turned off."); }
            default -> throw new Fail(400, "Unknown code purpose.");
        }
    }

    private JSONObject emailCodeFinish(Call c) {
        String purpose = c.text("purpose");
        String email = checkEmail(c.text("email"));
        checkCodePurpose(purpose);
        String newPassword = c.body.optString("new_password");
        if (purpose.equals("reset")) checkPassword(newPassword);
        JSONObject me = purpose.equals("verify") ? c.requireAccount() : null;
        JSONObject pending = store.find("codes", x -> x.getString("email").equals(email) && x.getString("purpose").equals(purpose));
        consumeCode("codes", pending, purpose, email, c.text("code"));
        JSONObject a = store.accountByEmail(email);
        if (a == null || (me != null && a != me)) {
            store.save();
            throw new Fail(400, "Code expired or already used. Request a new code.");
        }
        a.put("email_verified", true);
        switch (purpose) {
            case "login" -> { return tokenReply(c, a); }
            case "reset" -> {
                a.put("password_hash", Store.hashPassword(newPassword));
                String keep = c.bearer.isEmpty() ? "" : Store.sha256(c.bearer);
                int ended = store.removeIf("sessions", s -> s.getString("account").equals(a.getString("id"))
                        && !s.getString("token_hash").equals(keep));
                store.save();
                return message("Password reset. Signed out of " + ended + " other device(s). Sign in with your new password.");
            }
            default -> {
                store.save();
                return message("Email verified.").put("account", snapshot(a));
            }
        }
    }

    // ---- Google sign-in (ID tokens from the sign-in stand-in, verified here) ----

    private JSONObject verifyGoogle(String jwt) {
        String secret = google.getProperty("secret", "");
        if (secret.isEmpty()) throw new Fail(503, "Google sign-in is not available right now.");
        if (!settings.getJSONObject("social_status").optBoolean("enabled")) throw new Fail(403, "Google sign-in is turned off.");
        Fail bad = new Fail(401, "Google sign-in could not be verified. Try again.");
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3) throw bad;
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            JSONObject header = new JSONObject(new String(b64.decode(parts[0]), StandardCharsets.UTF_8));
            if (!"HS256".equals(header.optString("alg"))) throw bad;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] want = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(want, b64.decode(parts[2]))) throw bad;
            JSONObject claims = new JSONObject(new String(b64.decode(parts[1]), StandardCharsets.UTF_8));
            long now = Store.now();
            boolean valid = claims.optString("iss").equals("https://securetoken.google.com/stand-in")
                    && claims.optString("aud").equals("stand-in")
                    && claims.optLong("exp") > now && claims.optLong("iat") <= now + 300
                    && !claims.optString("sub").isEmpty() && !claims.optString("email").isEmpty();
            if (!valid) throw bad;
            return claims;
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw bad;
        }
    }

    private static boolean linkedTo(JSONObject account, JSONObject claims) {
        String sub = account.optString("google_sub");
        if (!sub.isEmpty()) return sub.equals(claims.getString("sub"));
        String email = account.optString("google_email");
        return !email.isEmpty() && email.equalsIgnoreCase(claims.getString("email")) && claims.optBoolean("email_verified");
    }

    private JSONObject googleLogin(Call c) {
        JSONObject claims = verifyGoogle(c.body.optString("firebase_token"));
        JSONObject a = store.find("accounts", x -> linkedTo(x, claims));
        if (a == null) {
            throw new Fail(404, "No linked account found. Sign in with your email and password, then link Google from your account page.");
        }
        a.put("google_sub", claims.getString("sub")).put("google_email", claims.getString("email").toLowerCase(Locale.ROOT));
        return tokenReply(c, a);
    }

    private JSONObject googleLink(Call c) {
        JSONObject me = c.requireAccount();
        JSONObject claims = verifyGoogle(c.body.optString("firebase_token"));
        if (!c.text("email").equalsIgnoreCase(me.getString("email")) || !Store.checkPassword(c.body.optString("password"), me.getString("password_hash"))) {
            throw new Fail(401, "Incorrect email or password.");
        }
        if (!claims.optBoolean("email_verified")) throw new Fail(400, "This Google account's email is not verified.");
        JSONObject other = store.find("accounts", x -> x != me && linkedTo(x, claims));
        if (other != null) throw new Fail(409, "This Google account is already linked to another account.");
        if (!me.optString("google_sub").isEmpty() && !linkedTo(me, claims)) {
            throw new Fail(409, "A different Google account is already linked. Unlink it first.");
        }
        me.put("google_sub", claims.getString("sub")).put("google_email", claims.getString("email").toLowerCase(Locale.ROOT));
        return tokenReply(c, me).put("message", "Google account linked.");
    }

    private JSONObject googleUnlink(Call c) {
        JSONObject me = c.requireAccount();
        if (!Store.checkPassword(c.body.optString("password"), me.getString("password_hash"))) throw new Fail(401, "Incorrect password.");
        if (me.optString("google_sub").isEmpty() && me.optString("google_email").isEmpty()) throw new Fail(400, "No Google account is linked.");
        me.put("google_sub", "").put("google_email", "");
        store.save();
        return message("Google account unlinked.").put("account", snapshot(me));
    }

    // ---- devices and account removal ----

    private JSONObject devices(Call c) {
        JSONObject me = c.requireAccount();
        JSONArray list = new JSONArray();
        for (Object o : store.list("sessions")) {
            JSONObject s = (JSONObject) o;
            if (!s.getString("account").equals(me.getString("id"))) continue;
            list.put(new JSONObject().put("id", s.getString("id")).put("name", s.getString("device_name"))
                    .put("type", s.getString("device_type")).put("current", s == c.session)
                    .put("last_seen", s.getLong("last_seen")).put("created", s.getLong("created")));
        }
        return new JSONObject().put("devices", list).put("device_limit", me.optInt("device_limit", 1));
    }

    private JSONObject deviceRemove(Call c) {
        JSONObject me = c.requireAccount();
        String id = c.text("device_id");
        JSONObject s = store.find("sessions", x -> x.getString("id").equals(id) && x.getString("account").equals(me.getString("id")));
        if (s == null) throw new Fail(404, "Device not found. Refresh the list.");
        endSession(s);
        boolean current = s == c.session;
        return new JSONObject().put("removed", true).put("current", current)
                .put("message", current ? "This device was signed out." : "Device removed.");
    }

    private JSONObject deleteAccount(Call c) {
        JSONObject me = c.requireAccount();
        switch (c.text("method")) {
            case "password" -> {
                if (!Store.checkPassword(c.body.optString("password"), me.getString("password_hash"))) throw new Fail(401, "Incorrect password.");
            }
            case "google" -> {
                JSONObject claims = verifyGoogle(c.body.optString("firebase_token"));
                if (!linkedTo(me, claims)) throw new Fail(401, "This Google account is not linked to your account.");
            }
            default -> throw new Fail(400, "Confirm with your password or Google account.");
        }
        String id = me.getString("id");
        store.removeIf("sessions", s -> s.getString("account").equals(id));
        store.removeIf("codes", x -> x.getString("email").equals(me.getString("email")));
        store.removeIf("accounts", a -> a == me);
        store.save();
        return new JSONObject().put("deleted", true).put("message", "Account deleted.");
    }

    // ---- TV QR sign-in ----

    private JSONObject tvqrStart(Call c) {
        store.removeIf("tvqr", t -> t.getString("device").equals(c.device));
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) code.append(CODE_ALPHABET.charAt(Store.RANDOM.nextInt(CODE_ALPHABET.length())));
        String secret = Store.randomHex(32);
        store.list("tvqr").put(new JSONObject().put("secret_hash", Store.sha256(secret)).put("code", code.toString())
                .put("device", c.device).put("device_name", c.deviceName).put("device_type", c.deviceType)
                .put("expires", Store.now() + TVQR_TTL).put("status", "pending"));
        store.save();
        return new JSONObject().put("secret", secret).put("code", code.toString()).put("expires_in", TVQR_TTL)
                .put("url", "https://app.tvlink.example/tv-login.php?code=" + code);
    }

    private JSONObject tvqrEntry(Call c) {
        String hash = Store.sha256(c.text("secret"));
        return store.find("tvqr", t -> t.getString("secret_hash").equals(hash) && t.getString("device").equals(c.device));
    }

    private JSONObject tvqrPoll(Call c) {
        JSONObject t = tvqrEntry(c);
        String status = t == null || t.getLong("expires") < Store.now() ? "expired" : t.getString("status");
        JSONObject reply = new JSONObject().put("status", status);
        if (status.equals("approved")) reply.put("token", t.getString("token")); // handed out once
        if (t != null && !status.equals("pending")) {
            store.removeIf("tvqr", x -> x == t);
            store.save();
        }
        return reply;
    }

    private JSONObject tvqrCancel(Call c) {
        JSONObject t = tvqrEntry(c);
        if (t != null) { store.removeIf("tvqr", x -> x == t); store.save(); }
        return new JSONObject().put("cancelled", t != null);
    }

    private JSONObject tvqrApprove(Call c) {
        JSONObject me = c.requireAccount();
        String code = c.text("code").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        JSONObject t = store.find("tvqr", x -> x.getString("code").equals(code) && x.getString("status").equals("pending")
                && x.getLong("expires") >= Store.now());
        if (code.length() != 10 || t == null) throw new Fail(404, "TV code not found or expired. Generate a new code on your TV.");
        try {
            String token = newSession(me, t.getString("device"), t.getString("device_name"), t.getString("device_type"));
            t.put("status", "approved").put("token", token).put("account", me.getString("id"));
        } catch (Fail f) {
            if (f.status != 403 || !f.getMessage().startsWith("Device limit")) throw f;
            t.put("status", "device_limit");
            store.save();
            throw new Fail(403, "Device limit reached. Sign out another device first, then generate a new code on your TV.");
        }
        store.save();
        return message("TV login approved. Return to your TV.");
    }

    // ---- stream reports ----

    private JSONObject channel(int id) {
        for (Object o : seed.getJSONArray("channels")) if (((JSONObject) o).getInt("id") == id) return (JSONObject) o;
        return null;
    }

    /** This device's reports in a .jsonl file since the given time. */
    private List<JSONObject> recentReports(String file, String device, long since) {
        Path path = store.dir.resolve(file);
        if (!Files.exists(path)) return List.of();
        try (var lines = Files.lines(path)) {
            return lines.map(JSONObject::new).filter(r -> r.optString("device").equals(device) && r.optLong("time") >= since).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JSONObject report(Call c, String... keys) {
        JSONObject r = new JSONObject().put("time", Store.now()).put("device", c.device)
                .put("device_name", c.deviceName).put("device_type", c.deviceType);
        if (!c.bearer.isEmpty()) {
            try { r.put("account", c.requireAccount().getString("email")); } catch (Fail ignored) { r.put("account", ""); }
        }
        for (String k : keys) {
            Object v = c.body.opt(k);
            r.put(k, v instanceof Number ? v : String.valueOf(v == null ? "" : v).trim());
        }
        return r;
    }

    private JSONObject streamReport(Call c) {
        int channelId = c.body.optInt("channel_id");
        JSONObject ch = channel(channelId);
        if (ch == null) throw new Fail(400, "This channel is no longer available.");
        JSONArray sources = ch.getJSONArray("sources");
        int position = c.body.optInt("server_position");
        if (position < 1 || position > sources.length()
                || !sources.getJSONObject(position - 1).getString("name").equals(c.text("server_name"))
                || !sources.getJSONObject(position - 1).getString("type").equalsIgnoreCase(c.text("stream_type"))) {
            throw new Fail(409, "This server has changed. Reopen the channel and try again.");
        }
        String reason = c.text("reason");
        if (!REASONS.contains(reason)) throw new Fail(400, "Choose what is wrong with the stream.");
        String note = c.text("note");
        if (note.length() > 200) throw new Fail(400, "Keep the note under 200 characters.");
        if (NOTE_SECRETS.matcher(note).find()) throw new Fail(400, "Do not include links, stream addresses, keys or tokens in the note.");
        long now = Store.now();
        boolean duplicate = recentReports("reports.jsonl", c.device, now - 1800).stream().anyMatch(r -> r.optInt("channel_id") == channelId
                && r.optString("server_name").equals(c.text("server_name")) && r.optString("reason").equals(reason));
        if (duplicate) return new JSONObject().put("reported", true).put("duplicate", true);
        if (recentReports("reports.jsonl", c.device, now - 600).size() >= 5) throw new Fail(429, "Too many requests. Try again in a few minutes.");
        store.appendLine("reports.jsonl", report(c, "channel_id", "server_name", "server_position", "stream_type",
                "reason", "note", "error_code", "app_version").toString());
        return new JSONObject().put("reported", true).put("duplicate", false);
    }

    private JSONObject autoStreamReport(Call c) {
        if (!c.text("event").matches("[a-z_]{1,32}") || c.body.optInt("channel_id") <= 0) throw new Fail(400, "Invalid report.");
        if (recentReports("auto-reports.jsonl", c.device, Store.now() - 600).size() >= 60) throw new Fail(429, "Too many requests. Try again later.");
        store.appendLine("auto-reports.jsonl", report(c, "event", "channel_id", "server_name", "server_position", "stream_type",
                "error_code", "app_version", "observed_server", "observed_position", "observed_type").toString());
        return new JSONObject().put("reported", true);
    }

    // ---- purchases: recorded, never granted ----

    private String kind(Call c) {
        String kind = c.text("kind");
        if (!KINDS.contains(kind)) throw new Fail(400, "Choose a plan first.");
        return kind;
    }

    private JSONObject purchaseIntent(Call c) {
        JSONObject me = c.requireAccount();
        String kind = kind(c);
        store.list("intents").put(new JSONObject().put("account", me.getString("id")).put("kind", kind).put("time", Store.now()));
        store.save();
        return new JSONObject().put("account", snapshot(me)).put("pricing", new JSONObject(settings.getJSONObject("pricing").toString()))
                .put("message", "Request noted. Complete the payment to continue; your membership changes only after the payment is confirmed.");
    }

    private JSONObject checkoutStart(Call c) {
        JSONObject me = c.requireAccount();
        String kind = kind(c);
        int months = c.body.optInt("months", -1), devices = c.body.optInt("devices", 0);
        long amount = c.body.optLong("amount", -1);
        if (months < 0 || months > 36 || devices < 1 || devices > 10 || amount < 0) throw new Fail(400, "Check the plan details and try again.");
        String session = Store.randomHex(16);
        store.list("checkouts").put(new JSONObject().put("session", session).put("account", me.getString("id")).put("kind", kind)
                .put("months", months).put("devices", devices).put("amount", amount).put("created", Store.now()).put("status", "open"));
        store.save();
        return new JSONObject().put("url", "https://app.premium-host.example/premium-checkout.php?session=" + session)
                .put("message", "Complete the payment in your browser, then return and check again.");
    }

    private JSONObject membership(Call c, boolean cancel) {
        JSONObject me = c.requireAccount();
        if (!snapshot(me).getJSONObject("cancellation").getBoolean("eligible")) throw new Fail(400, "There is no active membership to change.");
        String text;
        if (cancel) {
            String reason = c.text("reason");
            if (reason.length() > 500) throw new Fail(400, "Keep the reason under 500 characters.");
            me.put("cancel_ending", true).put("cancel_reason", reason);
            String until = LocalDate.ofInstant(Instant.ofEpochSecond(me.optLong("paid_until")), ZoneOffset.UTC).toString();
            text = "Cancellation recorded. Premium stays active until " + until + " and will not renew.";
        } else {
            me.put("cancel_ending", false);
            text = "Membership continuation recorded.";
        }
        store.save();
        return new JSONObject().put("account", snapshot(me)).put("message", text);
    }
}
