/*
 * Builds .pkpass archives for the tests. passJson gives a pass.json whose values, such as "Org S1"
 * and "alt S1", are derived from the serial, so tests can assert on them; entries pairs it with
 * two solid PNGs. write then hashes the exact bytes of each entry with SHA-1 into manifest.json
 * and zips everything into one file. pass chains the three steps.
 */
package com.elsania.wallet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds .pkpass files for the tests: pass.json, images and the manifest of their SHA-1s. */
public final class PassFiles {
    /**
     * Only static helpers, so it is never instantiated.
     */
    private PassFiles() { }

    /** A pass.json of the given style ("boardingPass", "coupon", ...) with one field per group and a QR code. */
    public static JSONObject passJson(String style, String passType, String serial) throws Exception {
        // The same fields go in every group of every style; only the name's value depends on the
        // serial, e.g. "Test C1".
        JSONObject styleObject = new JSONObject()
                .put("headerFields", fields("gate", "Gate", "A1"))
                .put("primaryFields", fields("name", "Name", "Test " + serial))
                .put("secondaryFields", fields("level", "Level", "Gold"))
                .put("auxiliaryFields", fields("points", "Points", "120"))
                .put("backFields", fields("terms", "Terms", "See https://example.com/terms"));
        // Only boardingPass gets a transitType; the other styles share the plain fields object.
        if (style.equals("boardingPass")) {
            styleObject.put("transitType", "PKTransitTypeAir");
        }
        // The style's fields object is put under the style name as its key, e.g. "coupon".
        return new JSONObject()
                .put("formatVersion", 1)
                .put("passTypeIdentifier", passType)
                .put("serialNumber", serial)
                .put("teamIdentifier", "TEAM1")
                .put("organizationName", "Org " + serial)
                .put("description", "Pass " + serial)
                .put("logoText", "Logo " + serial)
                .put("backgroundColor", "rgb(40,90,160)")
                .put("foregroundColor", "rgb(255,255,255)")
                .put("labelColor", "#DDDDDD")
                .put("barcode", new JSONObject().put("format", "PKBarcodeFormatQR")
                        .put("message", "code-" + serial).put("messageEncoding", "iso-8859-1")
                        .put("altText", "alt " + serial))
                .put(style, styleObject);
    }

    public static JSONArray fields(String key, String label, String value) throws Exception {
        // A one-element array holding a single key/label/value field.
        return new JSONArray().put(new JSONObject().put("key", key).put("label", label).put("value", value));
    }

    /** A solid PNG image. */
    public static byte[] png(int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the image is fully opaque in the given colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PNG is encoded in memory and returned as bytes, ready to go in the zip.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The files of a pass: pass.json, icon and logo. */
    public static Map<String, byte[]> entries(JSONObject passJson) throws IOException {
        // LinkedHashMap keeps insertion order, so the zip holds pass.json, icon and logo in that
        // order; callers may add more entries to the returned map.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("pass.json", passJson.toString().getBytes("UTF-8"));
        entries.put("icon.png", png(29, 29, 0x3366CC));
        entries.put("logo.png", png(160, 50, 0xFFFFFF));
        return entries;
    }

    /** Writes the entries and their manifest.json as a .pkpass zip into dir. */
    public static File write(File dir, String name, Map<String, byte[]> entries) throws Exception {
        JSONObject manifest = new JSONObject();
        // Each hash covers exactly the bytes that are zipped, so the manifest matches the archive.
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            manifest.put(e.getKey(), hex(MessageDigest.getInstance("SHA-1").digest(e.getValue())));
        }
        // Copying first leaves the caller's map unchanged and keeps manifest.json out of its own
        // list of hashes.
        Map<String, byte[]> all = new LinkedHashMap<>(entries);
        all.put("manifest.json", manifest.toString().getBytes("UTF-8"));
        dir.mkdirs();
        File file = new File(dir, name);
        // try-with-resources closes the stream, which also writes the zip's central directory.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : all.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A .pkpass of the given style in dir, named serial.pkpass. */
    public static File pass(File dir, String style, String passType, String serial) throws Exception {
        return write(dir, serial + ".pkpass", entries(passJson(style, passType, serial)));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a Byte prints it as unsigned, so -1 becomes "ff" and 10 becomes "0a"; a
            // 20-byte SHA-1 gives 40 lowercase hex characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
