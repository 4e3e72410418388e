/*
 * Reads a pass archive (a zip holding pass.json, manifest.json, signature, PNG images and
 * per-language pass.strings files) from a file path or content URI, then serves its fields,
 * localized strings, images and barcode to callers. loadPass, loadSavedPass and parseAndSave all
 * go through readPassArchive, which fills passJson, info, localizedStrings, images, manifestBytes
 * and signatureBytes; the getters and buildBarcode only read that state, so they need a successful
 * load first. parseAndSave also copies the archive into the app's files directory under a SHA-256
 * name, stores a Pass record through Realm and posts EventBus events. verifySignature checks the
 * detached signature over the manifest and rereads the archive at archivePath, so it must follow a
 * load. The two download methods fetch into temp files on their own threads and report the path
 * through a callback.
 */
package pass;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.elsania.wallet.AppWallet;
import com.elsania.wallet.Common.Event;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Store;
import org.joda.time.base.BaseDateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import app.drive.PushManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import org.greenrobot.eventbus.EventBus;
import util.PassUtils;
import util.ResultCallback;
import config.PrefKeys;

/**
 * An instance keeps the state of the archives it has read; readPassArchive adds to images and
 * localizedStrings without clearing them first, except that a strings file in the current language
 * replaces localizedStrings.
 */
public class PassParser {

    /**
     * Static and shared by every instance: when true, the next readPassArchive streams the archive
     * without buffering it and skips every PNG entry, and that call resets it to false in its
     * finally block.
     */
    public static boolean skipImages = false;
    /**
     * loadPass sets this to its read result, while loadSavedPass sets it to true as soon as the
     * cached file exists, before reading it.
     */
    public boolean loadedFromFile;
    /**
     * The raw bytes of manifest.json, kept unparsed because verifySignature uses exactly these
     * bytes as the signed content.
     */
    private byte[] manifestBytes;
    /**
     * The raw bytes of the signature entry, a CMS structure read by verifySignature.
     */
    private byte[] signatureBytes;
    /**
     * The archive that loadPass or loadSavedPass read; verifySignature reads it again to compare
     * its files with the manifest.
     */
    private String archivePath;
    /**
     * Filled by parsePassJson; its passTypeIdentifier and serialNumber also name the cached copy
     * of the archive.
     */
    public PassData info;
    /**
     * Keys and values from the chosen pass.strings file; localize falls back to the key itself
     * when it is absent here.
     */
    public HashMap<String, String> localizedStrings;
    public HashMap<String, Bitmap> images;
    /**
     * The record built and stored by the last successful parseAndSave; null until then.
     */
    public Pass savedPass;
    public JSONObject manifestJson = null;
    public JSONObject passJson = null;
    /**
     * Set to true after each archive entry is handled, so it stays false when the second pass over
     * the zip handled no entry at all.
     */
    public boolean sawEntry = false;
    /**
     * Result of the last signer check in verifySignature, without the comparison of files against
     * the manifest.
     */
    public boolean signatureValid = false;
    /**
     * -1 not yet checked; 2 while checking, and left at 2 when no certificate matched or an
     * exception ended the check; 1 when the signature or a file digest failed; 0 when the
     * signature is valid and every file matches the manifest.
     */
    public int verifyState = -1;

    public PassParser() {
        this.info = new PassData();
        this.localizedStrings = new HashMap();
        this.images = new HashMap();
    }

    /**
     * Reads the rest of the current zip entry in 1024-byte chunks; ZipInputStream.read returns -1
     * at the end of the entry, not of the archive. A read error is swallowed and the bytes read so
     * far are returned, so a truncated entry yields partial content instead of an exception.
     */
    private ByteArrayOutputStream readEntry(final ZipInputStream zipIS) {
        final byte[] array = new byte[1024];
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            while (true) {
                final int read = zipIS.read(array, 0, 1024);
                if (read < 0) {
                    break;
                }
                byteArrayOutputStream.write(array, 0, read);
            }
            byteArrayOutputStream.flush();
        } catch (Exception ex) {
        }
        return byteArrayOutputStream;
    }

    /**
     * True only for QR and Aztec; the switch numbers here are local to this method and differ from
     * those in buildBarcode, and any unknown format maps to -1 and gives false.
     */
    private boolean isQrOrAztecFormat(final String format) {
        int n;
        switch (format) {
            case "PKBarcodeFormatQR":
                n = 0;
                break;
            case "PKBarcodeFormatCode128":
                n = 3;
                break;
            case "PKBarcodeFormatAztec":
                n = 1;
                break;
            case "PKBarcodeFormatPDF417":
                n = 2;
                break;
            default:
                n = -1;
                break;
        }
        return n == 0 || n == 1;
    }

    /**
     * Copies the archive at path, a file path or content URI, to buildCachePath for the pass read
     * last, so info.serialNumber and info.passTypeIdentifier must already be filled. Returns the
     * copy, or null when an IOException or NullPointerException is thrown.
     */
    private File copyToFilesDir(final String path) {
        try {
            InputStream stream;
            if (!path.startsWith("content:/")) {
                stream = new FileInputStream(path);
            } else {
                stream = AppWallet.appContext.getContentResolver().openInputStream(Uri.parse(path));
            }
            final File file = new File(buildCachePath(this.info.serialNumber, this.info.passTypeIdentifier), "");
            // An earlier copy is removed so the new archive replaces it; if that delete fails, the
            // existing file is returned without copying.
            if (file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                final FileOutputStream fileOutputStream = new FileOutputStream(file);
                final byte[] array = new byte[1024];
                while (true) {
                    final int read = stream.read(array);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(array, 0, read);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                stream.close();
                return file;
            }
            return file;
        } catch (IOException | NullPointerException ex) {
            PassUtils.logError(ex);
            return null;
        }
    }

    /**
     * The file name is the SHA-256 hex of passTypeIdentifier followed by serialNumber, inside the
     * app files directory; the parameters come serial number first while the hash input puts the
     * type first. For type pass.a and serial 1 the hash input is pass.a1; parseAndSave stores the
     * same hash in the Pass record.
     */
    public static String buildCachePath(final String serialNumber, final String passTypeIdentifier) {
        final StringBuilder sb = new StringBuilder();
        sb.append(filesDir());
        sb.append(File.separator);
        sb.append(PassUtils.sha256Hex(passTypeIdentifier + serialNumber));
        return sb.toString();
    }

    private static String filesDir() {
        return AppWallet.appContext.getFilesDir().getAbsolutePath();
    }

    private String resolveImageName(final String name) {
        if (this.images.containsKey(name + "@3x.png")) {
            return name + "@3x.png";
        }
        if (this.images.containsKey(name + "@2x.png")) {
            return name + "@2x.png";
        }
        if (this.images.containsKey(name + ".png")) {
            return name + ".png";
        }
        return name;
    }

    /**
     * Parses a pass.strings file of entries such as "key" = "value"; into localizedStrings, adding
     * new keys and overwriting existing ones.
     */
    private void parseStrings(final InputStream inputStream) {
        final byte[] array = new byte[1024];
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            while (true) {
                final int read = inputStream.read(array, 0, 1024);
                if (read < 0) {
                    break;
                }
                byteArrayOutputStream.write(array, 0, read);
            }
            byteArrayOutputStream.flush();
        } catch (Exception ex) {
        }
        String text;
        try {
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // A file shorter than two bytes cannot be checked for a byte order mark and is
            // ignored.
            if (byteArray.length < 2) {
                return;
            }
            // Pick the charset from the byte order mark
            if (byteArray[0] == -1 && byteArray[1] == -2) {
                // As signed bytes, 0xFF 0xFE reads as -1, -2 and marks UTF-16 little-endian, while
                // 0xFE 0xFF marks big-endian; without either mark the text is decoded as UTF-8.
                text = byteArrayOutputStream.toString("UTF-16LE");
            } else if (byteArray[0] == -2 && byteArray[1] == -1) {
                text = byteArrayOutputStream.toString("UTF-16BE");
            } else {
                text = byteArrayOutputStream.toString("UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
            // These charsets are always present in Java, and a null text makes the method return
            // below.
            text = null;
        }
        if (text == null || "".equals(text)) {
            return;
        }
        // Escaped quotes are swapped for the placeholder >>+<< so they do not split a value, then
        // the text is cut at each closing quote and semicolon followed by CR LF, CR, LF or the end
        // of input. Example: "a" = "x\"y";\n"b" = "z"; gives the pieces "a" = "x>>+<<y and "b" =
        // "z.
        final Iterator iterator = new ArrayList(Arrays.asList(text.replace("\\\"", ">>+<<").split("(\";\r\n|\";\r|\";\n|\";$)"))).iterator();
        while (iterator.hasNext()) {
            // Splitting a piece on quotes gives four parts for a well-formed entry: "a" = "x>>+<<y
            // becomes ["", "a", " = ", "x>>+<<y"], with the key in part 1 and the value in part 3,
            // its placeholder turned back into a quote. Text before the first quote lands in part
            // 0 and is ignored; pieces with any other number of quotes are dropped.
            final ArrayList list = new ArrayList(Arrays.asList(((String) iterator.next()).split("\"")));
            if (list.size() == 4 && ((String) list.get(2)).trim().equals("=")) {
                this.localizedStrings.put((String) list.get(1), ((String) list.get(3)).replace(">>+<<", "\""));
            }
        }
    }

    /**
     * Copies known top-level keys of passJson into info, with null for absent keys; title is also
     * taken from organizationName.
     */
    private void parsePassJson() {
        if (this.passJson == null) {
            return;
        }
        try {
            this.info.description = this.passJson.has("description") ? this.passJson.getString("description") : null;
            this.info.version = this.passJson.has("formatVersion") ? this.passJson.getInt("formatVersion") : null;
            this.info.organizationName = this.passJson.has("organizationName") ? this.passJson.getString("organizationName") : null;
            this.info.title = this.passJson.has("organizationName") ? this.passJson.getString("organizationName") : null;
            this.info.passTypeIdentifier = this.passJson.has("passTypeIdentifier") ? this.passJson.getString("passTypeIdentifier") : null;
            this.info.serialNumber = this.passJson.has("serialNumber") ? this.passJson.getString("serialNumber") : null;
            this.info.teamIdentifier = this.passJson.has("teamIdentifier") ? this.passJson.getString("teamIdentifier") : null;
            this.info.webServiceUrl = this.passJson.has("webServiceURL") ? this.passJson.getString("webServiceURL") : null;
            this.info.authToken = this.passJson.has("authenticationToken") ? this.passJson.getString("authenticationToken") : null;
            this.info.sharingProhibited = this.passJson.has("sharingProhibited") ? this.passJson.getBoolean("sharingProhibited") : null;
            // When more than one style key is present the last check wins, so storeCard beats
            // generic, which beats eventTicket, coupon and boardingPass.
            if (this.passJson.has("boardingPass")) {
                this.info.passStyle = "boardingPass";
            }
            if (this.passJson.has("coupon")) {
                this.info.passStyle = "coupon";
            }
            if (this.passJson.has("eventTicket")) {
                this.info.passStyle = "eventTicket";
            }
            if (this.passJson.has("generic")) {
                this.info.passStyle = "generic";
            }
            if (this.passJson.has("storeCard")) {
                this.info.passStyle = "storeCard";
            }
            if (this.passJson.has("expirationDate")) {
                try {
                    // Parsed as an ISO 8601 date-time with Joda-Time; a parse failure is logged
                    // and leaves expirationDate unchanged without stopping the remaining fields.
                    final BaseDateTime dateTime = org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseDateTime(this.passJson.getString("expirationDate"));
                    this.info.expirationDate = new Date(dateTime.getMillis());
                } catch (Exception ex) {
                    PassUtils.logError(ex);
                }
            }
            if (this.passJson.has("relevantDate")) {
                this.info.relevantDate = this.passJson.getString("relevantDate");
            }
            if (this.passJson.has("beacons")) {
                this.info.beacons = this.passJson.getString("beacons");
            }
            this.info.voidedFlag = this.passJson.has("voided") ? this.passJson.getBoolean("voided") : null;
        } catch (Exception ex2) {
            PassUtils.logError(ex2);
        }
    }

    /**
     * Returns true only when a pass.json entry was parsed. Normal mode buffers the whole stream in
     * memory because the zip is scanned twice, first to choose images and then to read contents;
     * with skipImages set it streams once and skips every PNG entry. Each call resets skipImages
     * and closes the input stream it was given.
     */
    private boolean readPassArchive(final InputStream inputStream) {
        Map<String, String> map = new HashMap<>();
        ZipInputStream zipInputStream = null;
        try {
            if (PassParser.skipImages) {
                zipInputStream = new ZipInputStream(inputStream);
            } else {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] byteArray;
                try {
                    final byte[] array = new byte[1024];
                    while (true) {
                        final int read = inputStream.read(array);
                        if (read == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(array, 0, read);
                    }
                    byteArray = byteArrayOutputStream.toByteArray();
                } catch (Exception ex) {
                    PassUtils.logError(ex);
                    // Returning here still runs both finally blocks, so skipImages is reset as
                    // well.
                    return false;
                } finally {
                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                }
                // First pass: collect the names of all images in the archive
                zipInputStream = new ZipInputStream(new ByteArrayInputStream(byteArray));
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                while (nextEntry != null) {
                    final String name = nextEntry.getName();
                    // Only the names matter; the map serves as a set and its values stay empty.
                    if (name.endsWith(".png")) {
                        map.put(name, "");
                        final StringBuilder sb = new StringBuilder();
                        sb.append("Saved name ");
                        sb.append(name);
                        Log.d("PKPASS", sb.toString());
                    }
                    nextEntry = zipInputStream.getNextEntry();
                }
                zipInputStream.close();
                // Keep only the highest resolution of each image
                final Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    final String key = iterator.next().getKey();
                    String baseName;
                    if (!key.endsWith("@2x.png") && !key.endsWith("@3x.png")) {
                        baseName = key.substring(0, key.length() - 4);
                    } else {
                        baseName = key.substring(0, key.length() - 7);
                    }
                    final String name2x = baseName + "@2x.png";
                    final String name3x = baseName + "@3x.png";
                    final boolean equals = key.equals(baseName + ".png");
                    if (equals && (map.containsKey(name3x) || map.containsKey(name2x))) {
                        iterator.remove();
                        continue;
                    }
                    if (key.equals(name2x) && map.containsKey(name3x)) {
                        iterator.remove();
                    }
                }
                // Pick one file per known image, preferring the current language, then no language, then English
                final HashMap<String, String> hashMap = new HashMap<String, String>();
                for (String imageName : PrefKeys.imageNames) {
                    if (map.containsKey(AppWallet.languageCode + ".lproj/" + imageName + "@3x.png")) {
                        hashMap.put(AppWallet.languageCode + ".lproj/" + imageName + "@3x.png", "");
                    } else if (map.containsKey(AppWallet.languageCode + ".lproj/" + imageName + "@2x.png")) {
                        hashMap.put(AppWallet.languageCode + ".lproj/" + imageName + "@2x.png", "");
                    } else if (map.containsKey(AppWallet.languageCode + ".lproj/" + imageName + ".png")) {
                        hashMap.put(AppWallet.languageCode + ".lproj/" + imageName + ".png", "");
                    } else if (map.containsKey(imageName + "@3x.png")) {
                        hashMap.put(imageName + "@3x.png", "");
                    } else if (map.containsKey(imageName + "@2x.png")) {
                        hashMap.put(imageName + "@2x.png", "");
                    } else if (map.containsKey(imageName + ".png")) {
                        hashMap.put(imageName + ".png", "");
                    } else if (map.containsKey("en.lproj/" + imageName + "@3x.png")) {
                        hashMap.put("en.lproj/" + imageName + "@3x.png", "");
                    } else if (map.containsKey("en.lproj/" + imageName + "@2x.png")) {
                        hashMap.put("en.lproj/" + imageName + "@2x.png", "");
                    } else if (map.containsKey("en.lproj/" + imageName + ".png")) {
                        hashMap.put("en.lproj/" + imageName + ".png", "");
                    }
                }
                // From here map lists exactly the image entries that will be decoded, and the zip
                // is reopened over the same buffered bytes for the second pass.
                map = new HashMap<>(hashMap);
                zipInputStream = new ZipInputStream(new ByteArrayInputStream(byteArray));
            }
            // Second pass: read the pass contents
            ZipEntry nextEntry2 = zipInputStream.getNextEntry();
            // missingJson stays true unless a pass.json entry parses; localeFound records that
            // strings in the current language were read, so a later en.lproj file does not
            // override them.
            boolean missingJson = true;
            boolean localeFound = false;
            while (nextEntry2 != null) {
                final String entryName = nextEntry2.getName();
                switch (entryName) {
                    case "pass.json": {
                        // pass.json is tried as UTF-8 first and, if that text is not valid JSON,
                        // as UTF-16, where Java picks the byte order from a byte order mark.
                        final ByteArrayOutputStream readEntry = this.readEntry(zipInputStream);
                        boolean parsed = false;
                        try {
                            this.passJson = new JSONObject(readEntry.toString("UTF-8"));
                            parsed = true;
                        } catch (Exception ex) {
                        }
                        if (parsed) {
                            this.parsePassJson();
                        } else {
                            try {
                                this.passJson = new JSONObject(readEntry.toString("UTF-16"));
                                parsed = true;
                            } catch (Exception ex) {
                            }
                            if (parsed) {
                                this.parsePassJson();
                            }
                        }
                        // When the archive has several pass.json entries, the last one decides the
                        // result.
                        missingJson = !parsed;
                        break;
                    }
                    case "manifest.json": {
                        final byte[] array3 = new byte[8192];
                        final ByteArrayOutputStream byteArrayOutputStream4 = new ByteArrayOutputStream();
                        while (true) {
                            final int read3 = zipInputStream.read(array3);
                            if (read3 == -1) {
                                break;
                            }
                            byteArrayOutputStream4.write(array3, 0, read3);
                        }
                        this.manifestBytes = byteArrayOutputStream4.toByteArray();
                        // A manifest that is not valid JSON throws here, which ends the read and
                        // makes the method return false.
                        this.manifestJson = new JSONObject(new String(this.manifestBytes, StandardCharsets.UTF_8));
                        break;
                    }
                    case "signature": {
                        final byte[] array2 = new byte[8192];
                        final ByteArrayOutputStream byteArrayOutputStream3 = new ByteArrayOutputStream();
                        while (true) {
                            final int read2 = zipInputStream.read(array2);
                            if (read2 == -1) {
                                break;
                            }
                            byteArrayOutputStream3.write(array2, 0, read2);
                        }
                        this.signatureBytes = byteArrayOutputStream3.toByteArray();
                        break;
                    }
                    default: {
                        // In skipImages mode every PNG is skipped; otherwise a PNG is decoded only
                        // when the first pass chose it, and skipped when it did not.
                        if (nextEntry2.getName().endsWith(".png")) {
                            if (PassParser.skipImages) {
                                this.skipEntry(nextEntry2, zipInputStream);
                            } else {
                                final String imageName = nextEntry2.getName();
                                if (map.containsKey(imageName)) {
                                    this.images.remove(imageName);
                                    final Bitmap decodePassImage = PassUtils.decodePassImage(zipInputStream, imageName);
                                    if (decodePassImage != null) {
                                        this.images.put(imageName.replaceAll(AppWallet.languageCode + ".lproj/", "").replaceAll("en" + ".lproj/", ""), decodePassImage);
                                        Log.d("PKPass", "Loaded Bitmap " + imageName);
                                    } else {
                                        Log.d("PKPass", "Failed to decode " + imageName);
                                    }
                                } else {
                                    this.skipEntry(nextEntry2, zipInputStream);
                                }
                            }
                        }
                        if (nextEntry2.getName().endsWith(".lproj/" + "pass.strings")) {
                            // The locale is the text before the first dot, so
                            // fr.lproj/pass.strings gives fr.
                            final String locale = nextEntry2.getName().substring(0, nextEntry2.getName().indexOf("."));
                            // Example with language code fr: if en.lproj comes first its strings
                            // are parsed, then fr.lproj replaces the whole map; if fr.lproj comes
                            // first, localeFound blocks the English file. With language code en
                            // the first branch handles it and the second is skipped.
                            if (AppWallet.languageCode.equals(locale)) {
                                this.localizedStrings = new HashMap();
                                this.parseStrings(zipInputStream);
                                localeFound = true;
                            }
                            if (!localeFound && "en".equals(locale)) {
                                this.parseStrings(zipInputStream);
                            }
                        }
                        break;
                    }
                }
                nextEntry2 = zipInputStream.getNextEntry();
                this.sawEntry = true;
            }
            return !missingJson;
        } catch (Exception ex) {
            PassUtils.logError(ex);
            return false;
        } finally {
            // Resetting here makes skipImages apply to a single read, whatever its outcome.
            PassParser.skipImages = false;
            try {
                inputStream.close();
                zipInputStream.close();
            } catch (Exception ex) {
                PassUtils.logError(ex);
            }
        }
    }

    /**
     * Skips the rest of an entry without decoding it. With a known size it skips that many bytes;
     * when the header gives -1, as for entries whose size follows the data, it skips in 16-byte
     * steps until skip returns 0 at the entry's end, so the later skip(n) finds nothing left.
     * closeEntry then leaves the stream ready for getNextEntry.
     */
    private void skipEntry(final ZipEntry zipEntry, final ZipInputStream zipInputStream) throws IOException {
        final long size = zipEntry.getSize();
        long i = 0L;
        long n;
        if ((n = size) == -1L) {
            while (true) {
                final long skip = zipInputStream.skip(16L);
                if (skip == 0L) {
                    break;
                }
                i += skip;
            }
            n = i;
        }
        zipInputStream.skip(n);
        zipInputStream.closeEntry();
        final StringBuilder sb = new StringBuilder();
        sb.append("Skipped ");
        sb.append(zipEntry.getName());
        Log.d("PKPass", sb.toString());
    }

    /**
     * Returns the highest-resolution background image loaded, or null when none was stored; the
     * catch turns any other failure into null as well.
     */
    public Bitmap getBackground() {
        try {
            return this.images.get(this.resolveImageName("background"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a barcode bitmap from the first entry of "barcodes", falling back to the single
     * "barcode" object. Returns an empty BarcodeInfo when passJson has neither key, when the
     * message is empty, or on any failure such as an unknown format; passJson must be non-null
     * because the first check runs outside the try.
     */
    public BarcodeInfo buildBarcode() {
        final BarcodeInfo barcodeInfo = new BarcodeInfo();
        if (!this.passJson.has("barcode") && !this.passJson.has("barcodes")) {
            return barcodeInfo;
        }
        JSONObject object = null;
        try {
            // A malformed or empty "barcodes" array leaves object null, so the "barcode" key is
            // tried next.
            if (this.passJson.has("barcodes")) {
                final JSONArray jsonArray = this.passJson.getJSONArray("barcodes");
                if (jsonArray.length() > 0) {
                    object = jsonArray.getJSONObject(0);
                }
            }
        } catch (Exception ex) {
        }
        try {
            if (object == null) {
                object = this.passJson.getJSONObject("barcode");
            }
            if (object.has("message") && !object.getString("message").equals("")) {
                // messageEncoding is handed to ZXing as the character set, with UTF-8 when the key
                // is absent.
                String encoding = "UTF-8";
                if (object.has("messageEncoding")) {
                    encoding = object.getString("messageEncoding");
                }
                final String format = object.getString("format");
                int formatIndex;
                switch (format) {
                    case "PKBarcodeFormatQR":
                        formatIndex = 0;
                        break;
                    case "PKBarcodeFormatCode128":
                        formatIndex = 3;
                        break;
                    case "PKBarcodeFormatAztec":
                        formatIndex = 2;
                        break;
                    case "PKBarcodeFormatPDF417":
                        formatIndex = 1;
                        break;
                    default:
                        formatIndex = -1;
                        break;
                }
                final Writer writer;
                final BarcodeFormat barcodeFormat;
                // Requested sizes before cropping: 150 by 150 for QR and Aztec, 300 by 150 for
                // PDF417 and 250 by 100 for Code 128.
                final int width;
                final int height;
                if (formatIndex == 0) {
                    writer = new com.google.zxing.qrcode.QRCodeWriter();
                    barcodeFormat = BarcodeFormat.QR_CODE;
                    barcodeInfo.format = "PKBarcodeFormatQR";
                    width = 150;
                    height = 150;
                } else if (formatIndex == 1) {
                    writer = new com.google.zxing.pdf417.PDF417Writer();
                    barcodeFormat = BarcodeFormat.PDF_417;
                    barcodeInfo.format = "PKBarcodeFormatPDF417";
                    width = 300;
                    height = 150;
                } else if (formatIndex == 2) {
                    writer = new com.google.zxing.aztec.AztecWriter();
                    barcodeFormat = BarcodeFormat.AZTEC;
                    barcodeInfo.format = "PKBarcodeFormatAztec";
                    width = 150;
                    height = 150;
                } else if (formatIndex == 3) {
                    writer = new com.google.zxing.oned.Code128Writer();
                    barcodeFormat = BarcodeFormat.CODE_128;
                    barcodeInfo.format = "PKBarcodeFormatCode128";
                    width = 250;
                    height = 100;
                } else {
                    throw new Exception("Unsupported barcode format");
                }
                final EnumMap<EncodeHintType, Object> enumMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                enumMap.put(EncodeHintType.CHARACTER_SET, encoding);
                enumMap.put(EncodeHintType.MARGIN, 2);
                final BitMatrix matrix = writer.encode(object.getString("message"), barcodeFormat, width, height, enumMap);
                final int matrixWidth = matrix.getWidth();
                final int matrixHeight = matrix.getHeight();
                // RGB_565 has no alpha, which suffices for pure black and white; each set module
                // becomes opaque black (0xFF000000) and every other pixel white (0xFFFFFFFF).
                final Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.RGB_565);
                for (int y = 0; y < matrixHeight; ++y) {
                    for (int x = 0; x < matrixWidth; ++x) {
                        if (matrix.get(x, y)) {
                            bitmap.setPixel(x, y, -16777216);
                        } else {
                            bitmap.setPixel(x, y, -1);
                        }
                    }
                }
                if (object.has("altText")) {
                    barcodeInfo.altText = object.getString("altText").trim();
                }
                // altText and bitmap are set only when a non-empty message was encoded; the bitmap
                // goes through PassUtils.cropWhitespace first.
                barcodeInfo.bitmap = PassUtils.cropWhitespace(bitmap);
            }
            return barcodeInfo;
        } catch (Exception ex2) {
            PassUtils.logError(ex2);
            // A fresh object is returned so a format set before the failure is not reported.
            return new BarcodeInfo();
        }
    }

    public Bitmap getFooter() {
        try {
            return this.images.get(this.resolveImageName("footer"));
        } catch (Exception ex) {
            return null;
        }
    }

    public Bitmap getIcon() {
        try {
            return this.images.get(this.resolveImageName("icon"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the localized value for key, or key itself when the chosen strings file has none, so
     * text that is not a key passes through unchanged.
     */
    public String localize(final String key) {
        if (this.localizedStrings.containsKey(key)) {
            return this.localizedStrings.get(key);
        }
        return key;
    }

    public Bitmap getLogo() {
        try {
            return this.images.get(this.resolveImageName("logo"));
        } catch (Exception ex) {
            return null;
        }
    }

    public Bitmap getStrip() {
        try {
            return this.images.get(this.resolveImageName("strip"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the style section of pass.json named by info.passStyle, such as the "eventTicket"
     * object; null when no style was found or the section is not an object.
     */
    public JSONObject getStyleObject() {
        try {
            return this.passJson.getJSONObject(this.info.passStyle);
        } catch (Exception ex) {
            return null;
        }
    }

    public Bitmap getThumbnail() {
        try {
            return this.images.get(this.resolveImageName("thumbnail"));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Example: an expiration date still ahead with voided true gives true; a past expiration date
     * gives true whatever voided says; no date and no voided key give false.
     */
    public boolean isExpired() {
        final Date expirationDate = this.info.expirationDate;
        boolean expired = expirationDate != null && expirationDate.before(new Date());
        if (!expired) {
            final Boolean voidedFlag = this.info.voidedFlag;
            if (voidedFlag != null) {
                expired = voidedFlag;
            }
        }
        return expired;
    }

    /**
     * The first "barcodes" entry decides whenever it has a format, even an unknown one; only when
     * that array is missing, empty or its first entry lacks a format is the "barcode" object
     * checked.
     */
    public boolean hasSquareBarcode() {
        String format;
        try {
            final JSONArray jsonArray = this.passJson.getJSONArray("barcodes");
            if (jsonArray.length() > 0) {
                format = jsonArray.getJSONObject(0).getString("format");
            } else {
                format = "";
            }
        } catch (Exception ex) {
            format = "";
        }
        if (!format.equals("")) {
            return this.isQrOrAztecFormat(format);
        }
        String legacyFormat = "";
        try {
            legacyFormat = this.passJson.getJSONObject("barcode").getString("format");
        } catch (Exception ex2) {}
        return !legacyFormat.equals("") && this.isQrOrAztecFormat(legacyFormat);
    }

    /**
     * Loads the copy that parseAndSave stored for this pass, if present; archivePath is set so
     * verifySignature can reread the same file. Returns false when no copy exists or the read
     * fails.
     */
    public boolean loadSavedPass(final String passTypeIdentifier, final String serialNumber) {
        final String cachePath = buildCachePath(serialNumber, passTypeIdentifier);
        if (new File(cachePath).exists()) {
            this.loadedFromFile = true;
            this.archivePath = cachePath;
            try (FileInputStream fileInputStream = new FileInputStream(cachePath)) {
                return this.readPassArchive(fileInputStream);
            } catch (FileNotFoundException ex) {
                PassUtils.logError(ex);
                return false;
            } catch (IOException ex2) {
                ex2.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Accepts a plain file path or a content URI, and loadedFromFile takes the read result; any
     * exception, such as a missing file, gives false. readPassArchive closes the stream it is
     * given.
     */
    public boolean loadPass(final String path) {
        this.archivePath = path;
        try {
            if (!path.startsWith("content:/")) {
                return this.loadedFromFile = this.readPassArchive(new FileInputStream(path));
            }
            return this.loadedFromFile = this.readPassArchive(AppWallet.appContext.getContentResolver().openInputStream(Uri.parse(path)));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the archive, copies it into the files directory, and inserts or updates the matching
     * Pass record in the default Realm inside one transaction. markUpdated stamps the record with
     * the current UTC time; register also deletes any stored PassTypeRecord for this pass type and
     * registers the pass with PushManager after the commit. Nothing is stored when the read or the
     * copy fails.
     */
    public void parseAndSave(final String path, final boolean markUpdated, final boolean register) {
        final Realm realm = Realm.getDefaultInstance();
        Log.d("PKPass", "ParsePassAndSave called");
        boolean deleteSource = false;
        try {
            final InputStream inputStream;
            if (!path.startsWith("content:/")) {
                inputStream = new FileInputStream(path);
                // Only plain file paths are deleted in the finally block, whether or not the save
                // succeeded; content URIs are left alone.
                deleteSource = true;
            } else {
                inputStream = AppWallet.appContext.getContentResolver().openInputStream(Uri.parse(path));
            }
            if (this.readPassArchive(inputStream)) {
                inputStream.close();
                // copyToFilesDir opens path again, so the source must still exist at this point.
                if (this.copyToFilesDir(path) != null) {
                    final Pass pass = realm.where(Pass.class).equalTo("serialNumber", this.info.serialNumber).equalTo("passTypeIdentifier", this.info.passTypeIdentifier).findFirst();
                    final boolean isNew = pass == null;
                    // An existing record's geofence setting and order code carry over; a new
                    // record starts with geofence enabled and order code 0.
                    boolean geoFenceEnabled = true;
                    if (pass != null) {
                        geoFenceEnabled = pass.isGeoFenceEnabled();
                    }
                    final RealmObject passTypeRecord = realm.where(PassTypeRecord.class).equalTo("passTypeIdentifier", this.info.passTypeIdentifier).findFirst();
                    realm.beginTransaction();
                    Date time;
                    if (markUpdated) {
                        time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
                    } else {
                        time = null;
                    }
                    String locations = null;
                    try {
                        // locations are stored as the JSON text of the array; a bad value leaves
                        // them null without failing the save.
                        locations = this.passJson.has("locations") ? this.passJson.getJSONArray("locations").toString() : null;
                    } catch (Exception ex) {
                    }
                    if (isNew) {
                        // The record's hash matches the cached file name from buildCachePath, and
                        // the manifest hash is taken over manifestJson.toString(), the
                        // re-serialised JSON rather than the raw manifest bytes; a pass without
                        // manifest.json fails here and the transaction is cancelled.
                        this.savedPass = new Pass(this.info.serialNumber, System.currentTimeMillis(), this.info.passTypeIdentifier, PassUtils.sha256Hex(this.info.passTypeIdentifier + this.info.serialNumber), this.info.passStyle, this.info.webServiceUrl, this.info.authToken, 1, time, 0, PassUtils.sha256Hex(this.manifestJson.toString()), locations, geoFenceEnabled, this.info.relevantDate, this.info.beacons, this.info.sharingProhibited);
                    } else {
                        this.savedPass = new Pass(this.info.serialNumber, System.currentTimeMillis(), this.info.passTypeIdentifier, PassUtils.sha256Hex(this.info.passTypeIdentifier + this.info.serialNumber), this.info.passStyle, this.info.webServiceUrl, this.info.authToken, 1, time, pass.getOrderCode(), PassUtils.sha256Hex(this.manifestJson.toString()), locations, geoFenceEnabled, this.info.relevantDate, this.info.beacons, this.info.sharingProhibited);
                    }
                    realm.insertOrUpdate(this.savedPass);
                    if (passTypeRecord != null && register) {
                        passTypeRecord.deleteFromRealm();
                    }
                    realm.commitTransaction();
                    if (register) {
                        PushManager.getInstance().registerPass(this.savedPass);
                    }
                    // Events are posted only after the commit; UPDATE_PASS_DRAWER is sticky, so a
                    // subscriber that registers later still receives the last one.
                    EventBus.getDefault().post(new Event("PASS_IS_SAVED", this));
                    EventBus.getDefault().postSticky(new Event("UPDATE_PASS_DRAWER", new StringPair(this.info.passTypeIdentifier, this.info.serialNumber)));
                    EventBus.getDefault().post(new Event("CARD_REFRESH_COMPLETE", null));
                }
            }
        } catch (Exception ex2) {
            // Any failure, from JSON, Realm or the copy, rolls back an open transaction before the
            // Realm is closed.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            PassUtils.logError(ex2);
        } finally {
            realm.close();
            // A pass read from a plain file path is a temporary copy
            if (deleteSource) {
                final File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Downloads a pass on a new thread and calls resultCallback on that thread with the temp file
     * path, or with null for any status other than 200, such as 304 after an If-Modified-Since
     * request, or for any error. The callback runs exactly once from the finally block; the temp
     * file is not deleted here, while parseAndSave deletes plain paths it is given.
     */
    public void downloadPass(final String url, final String authToken, final String ifModifiedSince, final ResultCallback<String> resultCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] buffer = new byte[4096];
                String result = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("User-Agent", PrefKeys.passUserAgent);
                    connection.setRequestProperty("Authorization", "ElsaNiaPass " + authToken);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    if (ifModifiedSince != null) {
                        connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
                    }
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        final File temp = File.createTempFile("tmppass", "");
                        final FileOutputStream fos = new FileOutputStream(temp);
                        final InputStream is = connection.getInputStream();
                        while (true) {
                            final int bytesRead = is.read(buffer);
                            if (bytesRead == -1) {
                                break;
                            }
                            fos.write(buffer, 0, bytesRead);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        result = temp.getAbsolutePath();
                    }
                } catch (MalformedURLException e) {
                    // An invalid address yields no file
                } catch (IOException e) {
                    if (connection != null) {
                        try {
                            // Drain the error stream so the connection can be released
                            final InputStream errorStream = connection.getErrorStream();
                            // getErrorStream returns null when there is no error body, and the
                            // read then throws NullPointerException, which is ignored.
                            try {
                                while (errorStream.read(buffer) != -1) {}
                                errorStream.close();
                            } catch (NullPointerException ignored) {}
                        } catch (IOException e2) {
                            PassUtils.logError(e);
                        }
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (resultCallback != null) {
                        resultCallback.onResult(result);
                    }
                }
            }
        }).start();
    }

    /**
     * Works like downloadPass, but sends no Authorization header, asks for the app language
     * through Accept-Language, for example fr;q=0.9, and writes to a tmpurl temp file.
     */
    public void downloadFile(final String url, final ResultCallback<String> resultCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] buffer = new byte[4096];
                String result = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent", PrefKeys.fileUserAgent);
                    connection.setRequestProperty("Accept-Language", AppWallet.languageCode + ";q=" + "0.9");
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        final File temp = File.createTempFile("tmpurl", "");
                        final FileOutputStream fos = new FileOutputStream(temp);
                        final InputStream is = connection.getInputStream();
                        while (true) {
                            final int bytesRead = is.read(buffer);
                            if (bytesRead == -1) {
                                break;
                            }
                            fos.write(buffer, 0, bytesRead);
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        result = temp.getAbsolutePath();
                    }
                } catch (MalformedURLException e) {
                    // An invalid address yields no file
                } catch (IOException e) {
                    try {
                        if (connection != null) {
                            try {
                                // Drain the error stream so the connection can be released
                                final InputStream errorStream = connection.getErrorStream();
                                while (errorStream.read(buffer) != -1) {}
                                errorStream.close();
                            } catch (NullPointerException ignored) {}
                        }
                        // An exception without a message makes requireNonNull throw, and the outer
                        // catch then logs the original exception instead.
                        final String message = e.getMessage();
                        Objects.requireNonNull(message);
                        Log.d("PKPASS", message);
                    } catch (Exception e2) {
                        PassUtils.logError(e);
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (resultCallback != null) {
                        resultCallback.onResult(result);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs once per instance: any state other than -1 returns at once, and 2 is set first so a
     * repeated call after a failed check does nothing. Needs manifestBytes, signatureBytes,
     * manifestJson and archivePath from an earlier load.
     */
    public void verifySignature() {
        if (this.verifyState != -1) {
            return;
        }
        this.verifyState = 2;
        try {
            // addProvider does nothing when a provider with the same name is already installed, so
            // repeated calls across instances add it once.
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
            // The signature is detached: the manifest bytes are supplied as the signed content,
            // and the CMS structure supplies the signer infos and certificates.
            final org.bouncycastle.cms.CMSSignedData signedData = new org.bouncycastle.cms.CMSSignedData(new org.bouncycastle.cms.CMSProcessableByteArray(this.manifestBytes), this.signatureBytes);
            final Store<X509CertificateHolder> certificates = signedData.getCertificates();
            final org.bouncycastle.cms.SignerInformationStore signers = signedData.getSignerInfos();
            // Certificates are looked up by the outer signer's identifier, and the single
            // iterator2 is used up by the first signer of the inner loop, so each matching
            // certificate is checked once and verifyState keeps the result of the last check. With
            // one signer and one certificate that is a single verification.
            for (final org.bouncycastle.cms.SignerInformation signer : signers.getSigners()) {
                final Iterator<org.bouncycastle.cms.SignerInformation> iterator = signers.getSigners().iterator();
                final Iterator iterator2 = certificates.getMatches(signer.getSID()).iterator();
                while (iterator.hasNext()) {
                    final org.bouncycastle.cms.SignerInformation signerInformation = iterator.next();
                    while (iterator2.hasNext()) {
                        final X509CertificateHolder certificateHolder = (X509CertificateHolder) iterator2.next();
                        final int sdkInt = Build.VERSION.SDK_INT;
                        Certificate certificate;
                        // From API level P the default provider is used; below it the "BC"
                        // provider is named explicitly, for the certificate and for the verifier
                        // alike.
                        if (sdkInt >= Build.VERSION_CODES.P) {
                            certificate = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(certificateHolder);
                        } else {
                            certificate = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateHolder);
                        }
                        try {
                            if (sdkInt >= Build.VERSION_CODES.P) {
                                this.signatureValid = signerInformation.verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().build(certificate.getPublicKey()));
                            } else {
                                this.signatureValid = signerInformation.verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certificate.getPublicKey()));
                            }
                            // The archive is compared with the manifest only after the signature
                            // verified, since && short-circuits; either failure gives 1.
                            this.verifyState = this.signatureValid && this.archiveMatchesManifest() ? 0 : 1;
                        }
                        catch (CMSException ex) {
                            // A CMSException from verify counts as invalid; other exceptions reach
                            // the outer catch and leave verifyState at 2.
                            this.verifyState = 1;
                        }
                    }
                }
            }
        } catch (Exception ex2) {
            PassUtils.logError(ex2);
        }
    }

    /**
     * True when each file of the archive, but the manifest and the signature, has the SHA-1 that
     * the manifest lists for it, and the manifest lists no file that the archive lacks.
     */
    private boolean archiveMatchesManifest() throws IOException, NoSuchAlgorithmException {
        // Names are removed from this list as archive files are checked, so any left at the end
        // are files the manifest lists but the archive lacks.
        final ArrayList<String> listed = new ArrayList<>();
        for (final Iterator<String> names = this.manifestJson.keys(); names.hasNext(); ) {
            listed.add(names.next());
        }
        // The archive is reopened from archivePath as a content URI or a file path, the same way
        // it was loaded.
        try (ZipInputStream zipInputStream = new ZipInputStream(this.archivePath.startsWith("content:/")
                ? AppWallet.appContext.getContentResolver().openInputStream(Uri.parse(this.archivePath))
                : new FileInputStream(this.archivePath))) {
            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                final String name = entry.getName();
                if (entry.isDirectory() || name.equals("manifest.json") || name.equals("signature")) {
                    continue;
                }
                final byte[] digest = MessageDigest.getInstance("SHA-1").digest(this.readEntry(zipInputStream).toByteArray());
                // A name seen twice fails because the second remove finds nothing. The digest is
                // printed as 40 hex digits with zero padding, since BigInteger drops leading zero
                // bytes, so a digest starting with byte 0x0a prints as 0a and matches the
                // manifest's hex in either letter case.
                if (!listed.remove(name) || !String.format("%040x", new BigInteger(1, digest)).equalsIgnoreCase(this.manifestJson.optString(name))) {
                    return false;
                }
            }
        }
        return listed.isEmpty();
    }
}
