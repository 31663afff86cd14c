/*
 * Stand-in for the app maker's backend: the state on disk. Everything mutable (accounts,
 * sessions, pending codes and registrations, TV sign-ins, catalog tokens, checkouts) lives in
 * <state>/state.json. The file is re-read whenever it changed on disk since this process last
 * wrote it (a tester may edit it, e.g. to mark an account paid), and rewritten atomically after
 * every change. Also holds the small crypto helpers (random ids, SHA-256, PBKDF2 passwords).
 */
package org.tallatia.stubs.backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.Predicate;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] LISTS = {"accounts", "sessions", "codes", "registrations", "tvqr", "catalog_tokens", "checkouts", "intents"};
    private static final int PBKDF2_ROUNDS = 60_000;

    final Path dir;
    private final Path file;
    private JSONObject data;
    private FileTime writtenTime;
    private long writtenSize = -1;

    Store(Path dir, JSONObject seed) throws IOException {
        this.dir = dir;
        this.file = dir.resolve("state.json");
        Files.createDirectories(dir);
        if (Files.exists(file)) {
            refresh();
        } else {
            data = new JSONObject();
            for (String list : LISTS) data.put(list, new JSONArray());
            int limit = seed.getJSONObject("settings").optInt("device_limit", 2);
            for (Object o : seed.optJSONArray("accounts", new JSONArray())) {
                JSONObject s = (JSONObject) o;
                JSONObject account = newAccount(s.getString("email"), hashPassword(s.getString("password")), limit)
                        .put("email_verified", s.optBoolean("email_verified")).put("blocked", s.optBoolean("blocked"))
                        .put("google_email", s.optString("google_email").toLowerCase(Locale.ROOT));
                list("accounts").put(account);
            }
            save();
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static JSONObject newAccount(String email, String passwordHash, int deviceLimit) {
        return new JSONObject()
                .put("id", randomHex(8)).put("email", email.toLowerCase(Locale.ROOT)).put("password_hash", passwordHash)
                .put("email_verified", false).put("google_sub", "").put("google_email", "").put("blocked", false)
                .put("device_limit", deviceLimit).put("paid_until", 0).put("cancel_ending", false).put("created", now())
                .put("payments", new JSONArray());
    }

    /** Re-reads state.json if someone else changed it since our last write. */
    void refresh() {
        try {
            FileTime time = Files.getLastModifiedTime(file);
            long size = Files.size(file);
            if (data != null && time.equals(writtenTime) && size == writtenSize) return;
            JSONObject read = new JSONObject(Files.readString(file));
            for (String list : LISTS) if (!read.has(list)) read.put(list, new JSONArray());
            data = read;
            writtenTime = time;
            writtenSize = size;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            // A half-edited or broken file: keep serving the last good state.
            if (data == null) throw e;
            System.err.println("state.json unreadable, keeping the previous state: " + e.getMessage());
        }
    }

    /** Drops expired entries and writes the whole state atomically. */
    void save() {
        long now = now();
        removeIf("codes", c -> c.getLong("expires") < now);
        removeIf("registrations", r -> r.getLong("expires") < now);
        removeIf("tvqr", t -> t.getLong("expires") < now - 60);
        removeIf("catalog_tokens", t -> t.getLong("expires") < now);
        try {
            Path tmp = dir.resolve("state.json.tmp");
            Files.writeString(tmp, data.toString(2) + "\n");
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            writtenTime = Files.getLastModifiedTime(file);
            writtenSize = Files.size(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    JSONArray list(String name) { return data.getJSONArray(name); }

    JSONObject find(String list, Predicate<JSONObject> test) {
        for (Object o : list(list)) if (test.test((JSONObject) o)) return (JSONObject) o;
        return null;
    }

    int removeIf(String list, Predicate<JSONObject> test) {
        JSONArray array = list(list);
        int removed = 0;
        for (int i = array.length() - 1; i >= 0; i--) {
            if (test.test(array.getJSONObject(i))) { array.remove(i); removed++; }
        }
        return removed;
    }

    JSONObject accountByEmail(String email) {
        return find("accounts", a -> a.getString("email").equalsIgnoreCase(email));
    }

    JSONObject accountById(String id) {
        return find("accounts", a -> a.getString("id").equals(id));
    }

    void appendLine(String fileName, String line) {
        try {
            Files.writeString(dir.resolve(fileName), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- crypto helpers ----

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String sha256(String text) { return sha256(text.getBytes(StandardCharsets.UTF_8)); }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "pbkdf2-sha256$rounds$salt$hash" with a random 16-byte salt. */
    static String hashPassword(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return "pbkdf2-sha256$" + PBKDF2_ROUNDS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, PBKDF2_ROUNDS));
    }

    static boolean checkPassword(String password, String stored) {
        String[] p = stored == null ? new String[0] : stored.split("\\$");
        if (p.length != 4 || !p[0].equals("pbkdf2-sha256")) {
            pbkdf2(password, new byte[16], PBKDF2_ROUNDS); // same cost whether or not the account exists
            return false;
        }
        byte[] expected = Base64.getDecoder().decode(p[3]);
        byte[] actual = pbkdf2(password, Base64.getDecoder().decode(p[2]), Integer.parseInt(p[1]));
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] pbkdf2(String password, byte[] salt, int rounds) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, rounds, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
