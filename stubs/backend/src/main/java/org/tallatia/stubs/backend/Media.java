/*
 * Stand-in for the app maker's backend: media generated in code, nothing stored as binary.
 * Solid-colour PNG images for logos, banners, categories and languages; live HLS playlists whose
 * 6-second segments are packed MPEG-1 Layer III audio (silent frames behind an ID3 timestamp);
 * live DASH manifests whose segments are fragmented MP4 carrying the same MP3 frames (a tiny
 * muxer below); small HTML pages for "iframe" sources; and the update file from <state>/downloads.
 */
package org.tallatia.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.tallatia.stubs.backend.Main.Fail;

final class Media {
    /** Live timeline origin shared by HLS and DASH: 2024-01-01T00:00:00Z. */
    static final long EPOCH = 1_704_067_200L;
    private static final int SEGMENT_SECONDS = 6, WINDOW = 5;
    /** MPEG-1 Layer III, no CRC, 128 kbit/s, 48 kHz, joint stereo: 1152 samples = 24 ms in 384 bytes. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x94, (byte) 0x64};
    private static final int FRAME_BYTES = 384, FRAME_SAMPLES = 1152, RATE = 48_000;
    private static final int FRAMES_PER_SEGMENT = SEGMENT_SECONDS * RATE / FRAME_SAMPLES; // 250
    private static final Pattern STREAM = Pattern.compile("/streams/(\\d+)-(\\d+)/(index\\.m3u8|seg-(\\d{1,12})\\.mp3|manifest\\.mpd|init\\.mp4|seg-(\\d{1,12})\\.m4s)");
    private static final Pattern EMBED = Pattern.compile("/embed/(\\d+)-(\\d+)\\.html");
    private static final Pattern IMAGE = Pattern.compile("/media/(logo|banner|category|language)/([a-z0-9-]{1,64})\\.png");
    private static final Pattern DOWNLOAD = Pattern.compile("/downloads/([A-Za-z0-9._-]{1,80}\\.apk)");

    private final Store store;
    private final JSONObject seed;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final byte[] frames = silentFrames();

    Media(Store store, JSONObject seed) {
        this.store = store;
        this.seed = seed;
    }

    static String slug(String name) { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); }

    static String sourceUrl(String base, int channel, int position, String type) {
        String stream = channel + "-" + position;
        return switch (type) {
            case "dash" -> base + "/streams/" + stream + "/manifest.mpd";
            case "iframe" -> base + "/embed/" + stream + ".html";
            default -> base + "/streams/" + stream + "/index.m3u8";
        };
    }

    boolean handles(String path) {
        return path.startsWith("/streams/") || path.startsWith("/embed/") || path.startsWith("/media/") || path.startsWith("/downloads/");
    }

    void serve(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if ((m = STREAM.matcher(path)).matches()) {
            JSONObject source = source(m.group(1), m.group(2));
            String type = source.getString("type");
            if (source.has("fail")) throw new Fail(source.getInt("fail"), "Stream unavailable.");
            String file = m.group(3);
            long live = (Store.now() - EPOCH) / SEGMENT_SECONDS - 1; // newest complete segment
            if (type.equals("hls") && file.equals("index.m3u8")) {
                Main.send(ex, 200, "application/vnd.apple.mpegurl", playlist(live), "no-cache");
            } else if (type.equals("hls") && m.group(4) != null) {
                Main.send(ex, 200, "audio/mpeg", mp3Segment(segment(m.group(4), live)), "max-age=60");
            } else if (type.equals("dash") && file.equals("manifest.mpd")) {
                Main.send(ex, 200, "application/dash+xml", manifest(m.group(1)), "no-cache");
            } else if (type.equals("dash") && file.equals("init.mp4")) {
                Main.send(ex, 200, "audio/mp4", initSegment(), "max-age=3600");
            } else if (type.equals("dash") && m.group(5) != null) {
                Main.send(ex, 200, "audio/mp4", mediaSegment(segment(m.group(5), live)), "max-age=60");
            } else {
                throw new Fail(404, "Not found.");
            }
        } else if ((m = EMBED.matcher(path)).matches()) {
            JSONObject source = source(m.group(1), m.group(2));
            if (!source.getString("type").equals("iframe")) throw new Fail(404, "Not found.");
            String name = channel(Integer.parseInt(m.group(1))).getString("name").replace("&", "&amp;").replace("<", "&lt;");
            String html = "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + name + "</title></head><body style=\"margin:0;height:100vh;display:flex;align-items:center;"
                    + "justify-content:center;font-family:sans-serif;color:#fff;background:" + hex(colour("logo" + m.group(1))) + "\">"
                    + "<div style=\"text-align:center\"><h1>" + name + "</h1><p>Web player (backend stand-in)</p>"
                    + "<p id=\"clock\"></p></div><script>setInterval(function(){document.getElementById('clock').textContent="
                    + "new Date().toLocaleTimeString()},1000)</script></body></html>";
            Main.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), "no-cache");
        } else if ((m = IMAGE.matcher(path)).matches()) {
            Main.send(ex, 200, "image/png", image(m.group(1), m.group(2)), "max-age=86400");
        } else if ((m = DOWNLOAD.matcher(path)).matches()) {
            Path file = store.dir.resolve("downloads").resolve(m.group(1));
            if (!Files.isRegularFile(file)) throw new Fail(404, "Not found.");
            Main.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file), "no-cache");
        } else {
            throw new Fail(404, "Not found.");
        }
    }

    private JSONObject channel(int id) {
        for (Object o : seed.getJSONArray("channels")) if (((JSONObject) o).getInt("id") == id) return (JSONObject) o;
        throw new Fail(404, "Not found.");
    }

    private JSONObject source(String channel, String position) {
        var sources = channel(Integer.parseInt(channel)).getJSONArray("sources");
        int n = Integer.parseInt(position);
        if (n < 1 || n > sources.length()) throw new Fail(404, "Not found.");
        return sources.getJSONObject(n - 1);
    }

    /** Segments are served from a minute behind the live edge up to the one being produced. */
    private static long segment(String number, long live) {
        long n = Long.parseLong(number);
        if (n > live + 1 || n < live - 60) throw new Fail(404, "Segment not available.");
        return n;
    }

    // ---- images ----

    private byte[] image(String kind, String name) {
        boolean known = false;
        for (Object o : seed.getJSONArray("channels")) {
            JSONObject c = (JSONObject) o;
            String value = kind.equals("logo") || kind.equals("banner") ? String.valueOf(c.getInt("id")) : slug(c.getString(kind));
            known |= value.equals(name);
        }
        if (!known) throw new Fail(404, "Not found.");
        return images.computeIfAbsent(kind + "/" + name, key -> {
            int w = kind.equals("banner") ? 640 : kind.equals("logo") ? 128 : 96, h = kind.equals("banner") ? 360 : w;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = colour(kind + name).getRGB();
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    private static Color colour(String name) {
        int h = Store.sha256(name).substring(0, 6).chars().reduce(0, (a, ch) -> a * 16 + Character.digit(ch, 16));
        return Color.getHSBColor((h % 360) / 360f, 0.55f, 0.80f);
    }

    private static String hex(Color c) { return String.format("#%06x", c.getRGB() & 0xFFFFFF); }

    // ---- HLS: packed MP3 audio ----

    private static byte[] playlist(long live) {
        long first = live - WINDOW + 1;
        StringBuilder p = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (long n = first; n <= live; n++) p.append("#EXTINF:").append(SEGMENT_SECONDS).append(".000,\nseg-").append(n).append(".mp3\n");
        return p.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] silentFrames() {
        byte[] all = new byte[FRAMES_PER_SEGMENT * FRAME_BYTES]; // zero side info and main data decode to silence
        for (int i = 0; i < FRAMES_PER_SEGMENT; i++) System.arraycopy(FRAME_HEADER, 0, all, i * FRAME_BYTES, 4);
        return all;
    }

    /** ID3v2.4 PRIV "com.apple.streaming.transportStreamTimestamp" (33-bit 90 kHz start time), then the frames. */
    private byte[] mp3Segment(long n) {
        long pts = (n * SEGMENT_SECONDS * 90_000L) & 0x1_FFFF_FFFFL;
        byte[] owner = "com.apple.streaming.transportStreamTimestamp\0".getBytes(StandardCharsets.ISO_8859_1);
        int frameSize = owner.length + 8;
        Bytes tag = new Bytes().str("ID3").u8(4).u8(0).u8(0).u32(syncsafe(10 + frameSize))
                .str("PRIV").u32(syncsafe(frameSize)).u16(0).raw(owner).u64(pts);
        return tag.raw(frames).get();
    }

    private static int syncsafe(int v) { return (v & 0x7F) | ((v << 1) & 0x7F00) | ((v << 2) & 0x7F0000) | ((v << 3) & 0x7F000000); }

    // ---- DASH: fragmented MP4 with MP3 audio ----

    private static byte[] manifest(String channelId) {
        String now = Instant.ofEpochSecond(Store.now()).toString();
        String ast = Instant.ofEpochSecond(EPOCH).toString();
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"\n"
                + "     availabilityStartTime=\"" + ast + "\" publishTime=\"" + now + "\" minimumUpdatePeriod=\"PT60S\"\n"
                + "     timeShiftBufferDepth=\"PT60S\" suggestedPresentationDelay=\"PT18S\" minBufferTime=\"PT6S\">\n"
                + "  <Period id=\"0\" start=\"PT0S\">\n"
                + "    <AdaptationSet id=\"" + channelId + "\" contentType=\"audio\" mimeType=\"audio/mp4\" segmentAlignment=\"true\">\n"
                + "      <Representation id=\"audio\" codecs=\"mp4a.6B\" bandwidth=\"128000\" audioSamplingRate=\"" + RATE + "\">\n"
                + "        <AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>\n"
                + "        <SegmentTemplate timescale=\"" + RATE + "\" duration=\"" + SEGMENT_SECONDS * RATE + "\" startNumber=\"0\"\n"
                + "                         initialization=\"init.mp4\" media=\"seg-$Number$.m4s\"/>\n"
                + "      </Representation>\n    </AdaptationSet>\n  </Period>\n"
                + "  <UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"" + now + "\"/>\n"
                + "</MPD>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    private static byte[] initSegment() {
        Bytes matrix = new Bytes();
        for (int v : MATRIX) matrix.u32(v);
        byte[] mvhd = full("mvhd", 0, 0, new Bytes().u32(0).u32(0).u32(1000).u32(0).u32(0x10000).u16(0x100).zeros(10)
                .raw(matrix.get()).zeros(24).u32(2).get());
        byte[] tkhd = full("tkhd", 0, 7, new Bytes().u32(0).u32(0).u32(1).u32(0).u32(0).zeros(8).u16(0).u16(0).u16(0x100).u16(0)
                .raw(matrix.get()).u32(0).u32(0).get());
        byte[] mdhd = full("mdhd", 0, 0, new Bytes().u32(0).u32(0).u32(RATE).u32(0).u16(0x55C4).u16(0).get()); // language "und"
        byte[] hdlr = full("hdlr", 0, 0, new Bytes().u32(0).str("soun").zeros(12).str("SoundHandler\0").get());
        // ES_Descriptor > DecoderConfigDescriptor (objectTypeIndication 0x6B = MPEG-1 audio, streamType audio) + SLConfig.
        byte[] decoderConfig = new Bytes().u8(0x04).u8(13).u8(0x6B).u8(0x15).u8(0).u16(0).u32(128_000).u32(128_000).get();
        byte[] esDescriptor = new Bytes().u8(0x03).u8(3 + decoderConfig.length + 3).u16(1).u8(0).raw(decoderConfig)
                .u8(0x06).u8(1).u8(0x02).get();
        byte[] mp4a = box("mp4a", new Bytes().zeros(6).u16(1).zeros(8).u16(2).u16(16).u16(0).u16(0).u32((long) RATE << 16).get(),
                full("esds", 0, 0, esDescriptor));
        byte[] stbl = box("stbl", full("stsd", 0, 0, new Bytes().u32(1).get(), mp4a), full("stts", 0, 0, new Bytes().u32(0).get()),
                full("stsc", 0, 0, new Bytes().u32(0).get()), full("stsz", 0, 0, new Bytes().u32(0).u32(0).get()),
                full("stco", 0, 0, new Bytes().u32(0).get()));
        byte[] dinf = box("dinf", full("dref", 0, 0, new Bytes().u32(1).get(), full("url ", 0, 1)));
        byte[] minf = box("minf", full("smhd", 0, 0, new Bytes().u16(0).u16(0).get()), dinf, stbl);
        byte[] trex = full("trex", 0, 0, new Bytes().u32(1).u32(1).u32(FRAME_SAMPLES).u32(FRAME_BYTES).u32(0).get());
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)), box("mvex", trex));
        byte[] ftyp = box("ftyp", new Bytes().str("iso6").u32(0).str("iso6").str("mp41").str("dash").get());
        return new Bytes().raw(ftyp).raw(moov).get();
    }

    /** styp + moof (mfhd, traf: tfhd with default size/duration, tfdt, trun with data offset) + mdat. */
    private byte[] mediaSegment(long n) {
        byte[] styp = box("styp", new Bytes().str("msdh").u32(0).str("msdh").get());
        byte[] moof = moof(n, 0);
        moof = moof(n, moof.length + 8);
        return new Bytes().raw(styp).raw(moof).raw(box("mdat", frames)).get();
    }

    private static byte[] moof(long n, int dataOffset) {
        byte[] tfhd = full("tfhd", 0, 0x020018, new Bytes().u32(1).u32(FRAME_SAMPLES).u32(FRAME_BYTES).get());
        byte[] tfdt = full("tfdt", 1, 0, new Bytes().u64(n * FRAMES_PER_SEGMENT * FRAME_SAMPLES).get());
        byte[] trun = full("trun", 0, 0x000001, new Bytes().u32(FRAMES_PER_SEGMENT).u32(dataOffset).get());
        return box("moof", full("mfhd", 0, 0, new Bytes().u32(n + 1).get()), box("traf", tfhd, tfdt, trun));
    }

    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) size += p.length;
        Bytes b = new Bytes().u32(size).str(type);
        for (byte[] p : parts) b.raw(p);
        return b.get();
    }

    private static byte[] full(String type, int version, int flags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = new Bytes().u32(((long) version << 24) | flags).get();
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    /** Big-endian byte writer. */
    private static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bytes u8(int v) { out.write(v); return this; }
        Bytes u16(int v) { return u8(v >>> 8 & 0xFF).u8(v & 0xFF); }
        Bytes u32(long v) { return u16((int) (v >>> 16) & 0xFFFF).u16((int) v & 0xFFFF); }
        Bytes u64(long v) { return u32(v >>> 32).u32(v & 0xFFFFFFFFL); }
        Bytes zeros(int n) { out.writeBytes(new byte[n]); return this; }
        Bytes str(String s) { out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1)); return this; }
        Bytes raw(byte[] b) { out.writeBytes(b); return this; }
        byte[] get() { return out.toByteArray(); }
    }
}
