package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.icu.text.RuleBasedNumberFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.elsania.wallet.AppWallet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

import app.drive.PushManager;
import pass.PassParser;

/**
 * Static helpers shared by the whole app: UI thread, preferences, logging, hashing, pass images,
 * field formatting and dates.
 */
public class PassUtils {

    private static final String TAG = "Wallet";

    /** MainActivity is resumed. */
    public static final int FLAG_FOREGROUND = 1;
    /** The barcode scanner is open over MainActivity. */
    public static final int FLAG_SCANNING = 2;
    /** A back side dialog is showing. */
    public static final int FLAG_BACK_SIDE = 16;

    /**
     * volatile lets isAnyFlagSet() read without the lock. The read-modify-write in
     * setFlags/clearFlags is synchronized so concurrent changes to different bits are not lost.
     */
    private static volatile int flags = 0;

    /**
     * Bits combine: FLAG_FOREGROUND | FLAG_SCANNING leaves flags at 3.
     */
    public static synchronized void setFlags(final int mask) {
        flags |= mask;
    }

    /**
     * Only the bits in the mask are cleared; the other flags stay set.
     */
    public static synchronized void clearFlags(final int mask) {
        flags &= ~mask;
    }

    /** True while the app is on screen in any way (resumed, scanning or showing a back side). */
    public static boolean isAnyFlagSet() {
        return flags != 0;
    }

    /**
     * Runs the task on the main thread after the delay (0 posts it to the end of the queue).
     */
    public static void postOnUi(final Runnable task, final long delayMillis) {
        Handler handler = AppWallet.mainHandler;
        // AppWallet.mainHandler may not be set yet, so a handler on the main looper is used
        // instead.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(task, delayMillis);
    }

    /** The default SharedPreferences of the application. */
    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppWallet.appContext);
    }

    public static String getString(final int resId) {
        return AppWallet.appContext.getString(resId);
    }

    public static int dpToPxInt(final Context context, final float dp) {
        final Context ctx = context != null ? context : AppWallet.appContext;
        // Rounded to the nearest pixel, e.g. 24 dp at density 2.75 gives 66 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** Logs an error with its stack trace; a null error logs only that one was reported. */
    public static void logError(final Throwable error) {
        if (error == null) {
            Log.e(TAG, "Error reported");
            return;
        }
        // valueOf because an exception's message may be null.
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void logEvent(final String tag, final String message) {
        Log.d(tag == null ? TAG : tag, String.valueOf(message));
    }

    /** Lower-case hex SHA-256 of the string's UTF-8 bytes. */
    public static String sha256Hex(final String text) {
        try {
            // String.valueOf makes a null argument hash the four letters "null" instead of
            // throwing.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            for (final byte b : digest) {
                // Two hex digits per byte, high nibble first. The & 0xF removes the sign extension
                // of negative bytes, so (byte) 0xF3 gives "f3" and 0x0A gives "0a".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception ex) {
            // SHA-256 is always present
            throw new IllegalStateException(ex);
        }
    }

    /** Pings the relay server; the answer comes back as a PING push (see PingTimer). */
    public static void pingServer() {
        PushManager.getInstance().sendPing();
    }

    /**
     * The address the connectivity check asks: the setting "connectivity_url", else the relay
     * server's base URL (setting "relay_url", as ApiClient reads it); null when neither is set.
     */
    public static String connectivityCheckUrl() {
        final SharedPreferences prefs = getPrefs();
        // "relay_url" is read only when "connectivity_url" is not set.
        return prefs.getString("connectivity_url", prefs.getString("relay_url", null));
    }

    /**
     * True when the permission is in the request result and was granted there (a scan may start).
     */
    public static boolean isPermissionGranted(final String[] permissions, final int[] grantResults, final String permission) {
        if (permissions == null || grantResults == null) {
            return false;
        }
        // Scans only as far as the shorter array; the first entry naming the permission decides.
        // The permission argument must not be null.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(final String packageName) {
        try {
            AppWallet.appContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Setting with the address of the store's app pages; "?id=" and the package name follow. The
     * default is the store's public app-details page.
     */
    public static final String PREF_STORE_URL = "store_url";

    /**
     * Used for both the connect and the read timeout, 15 s each.
     */
    private static final int STORE_TIMEOUT = 15 * 1000;

    /**
     * Reads the app's store page, takes the cover's address from its og:image meta tag, and
     * hands on the decoded cover; null when any of it fails (the row then shows its help icon).
     */
    public static void loadPlayStoreCover(final String packageName, final ResultCallback<Bitmap> callback) {
        // Runs both downloads on the calling thread, which therefore must not be the main thread.
        // The callback is always called exactly once, with null after any failure.
        Bitmap cover = null;
        try {
            final String page = new String(download(getPrefs().getString(PREF_STORE_URL, "https://play.google.com/store/apps/details")
                    + "?id=" + Uri.encode(packageName)), StandardCharsets.UTF_8);
            // [^>]* on both sides lets og:image sit anywhere among the tag's attributes. content=
            // is then searched only inside that tag, and inside "" when there is no such tag,
            // which finds nothing.
            final Matcher tag = Pattern.compile("<meta[^>]*property=\"og:image\"[^>]*>").matcher(page);
            final Matcher content = Pattern.compile("content=\"([^\"]+)\"").matcher(tag.find() ? tag.group() : "");
            if (content.find()) {
                // The address comes from an HTML attribute, so "&amp;" is turned back into "&"
                // before it is requested.
                final byte[] image = download(content.group(1).replace("&amp;", "&"));
                // decodeByteArray gives null for bytes it cannot decode, and null then reaches the
                // callback.
                cover = BitmapFactory.decodeByteArray(image, 0, image.length);
            } else {
                logEvent(TAG, "No store cover for " + packageName);
            }
        } catch (Exception ex) {
            logError(ex);
        }
        callback.onResult(cover);
    }

    /** The body of a GET that answers 200; any other answer is an IOException. */
    private static byte[] download(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(STORE_TIMEOUT);
            connection.setReadTimeout(STORE_TIMEOUT);
            // Any status other than 200, even another 2xx, is turned into an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, out);
            }
            return out.toByteArray();
        } finally {
            // Runs after the body has been read in full or the error thrown.
            connection.disconnect();
        }
    }

    // ---- dialogs

    public static ProgressDialog showProgressDialog(final Context context, final String message) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Neither back nor a touch outside closes it; the caller must dismiss the returned dialog.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** A question with two buttons; the listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static AlertDialog showAlertDialog(final Context context, final String message, final String positive, final String negative, final DialogInterface.OnClickListener listener) {
        // One listener serves both buttons; the which argument tells them apart.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }

    // ---- files

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        // Neither stream is closed here; the caller owns both.
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * A path the pass parser can read: the path of a file:// uri, a copy in the cache for a
     * content:// uri, and the uri itself for any other scheme (e.g. an elsania://import/ link).
     */
    public static String getFilePathFromUri(final Uri uri) {
        if (uri == null) {
            return null;
        }
        final String scheme = uri.getScheme();
        // A uri without a scheme is taken as a plain path.
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if (!"content".equals(scheme)) {
            // Other schemes are handed on as the uri text for the parser to resolve.
            return uri.toString();
        }
        // A time-stamped name gives each import its own file. On success the copy stays in the
        // cache for the caller.
        final File file = new File(AppWallet.appContext.getCacheDir(), "import_" + System.currentTimeMillis() + ".pkpass");
        try (InputStream in = AppWallet.appContext.getContentResolver().openInputStream(uri)) {
            // A null stream returns before FileOutputStream runs, so no empty file is left.
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return file.getAbsolutePath();
        } catch (IOException ex) {
            logError(ex);
            // Removes a partly written copy.
            file.delete();
            return null;
        }
    }

    /**
     * Copies a stored pass to cache/share/{name}.pkpass (under the FileProvider's cache path) and
     * hands the copy on.
     */
    public static void copyPassFile(final File source, final String name, final Context context, final ResultCallback<File> callback) throws IOException {
        final Context ctx = context != null ? context : AppWallet.appContext;
        final File dir = new File(ctx.getCacheDir(), "share");
        // An existing directory is reused; mkdirs() failing is an error only when the directory is
        // still missing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Every character outside [A-Za-z0-9._-] becomes '_', e.g. "Boarding Pass/1" gives
        // "Boarding_Pass_1.pkpass". A copy with the same name overwrites the earlier one.
        final File target = new File(dir, (name == null ? "pass" : name.replaceAll("[^A-Za-z0-9._-]", "_")) + ".pkpass");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        // Called after both streams are closed, so the file is complete.
        callback.onResult(target);
    }

    // ---- bitmaps

    /**
     * Decodes the current image entry of a pass; "@2x"/"@3x" images are scaled from their
     * density to the screen's, so a pass image has the same size in dp on every screen.
     */
    public static Bitmap decodePassImage(final InputStream in, final String name) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            final byte[] bytes = out.toByteArray();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Images with @3x are taken as 480 dpi, @2x as 320 and others as 160. A 300 px @2x
            // image decodes to 450 px on a 480 dpi screen. name must not be null, and the stream
            // is not closed here.
            options.inDensity = name.endsWith("@3x.png") ? DisplayMetrics.DENSITY_XXHIGH
                    : name.endsWith("@2x.png") ? DisplayMetrics.DENSITY_XHIGH : DisplayMetrics.DENSITY_MEDIUM;
            options.inTargetDensity = AppWallet.appContext.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception ex) {
            logError(ex);
            return null;
        }
    }

    /** Crops the white border around the drawn part (a barcode); an all-white bitmap is kept. */
    public static Bitmap cropWhitespace(final Bitmap src) {
        if (src == null) {
            return null;
        }
        final int w = src.getWidth();
        final int h = src.getHeight();
        // Holds every pixel at once, 4 bytes each.
        final int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is ignored: transparent white counts as white, but fully transparent black
                // (0x00000000) counts as drawn.
                if ((px[y * w + x] & 0xFFFFFF) != 0xFFFFFF) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // right is still -1 only when no pixel differed from white.
        if (right < 0) {
            return src;
        }
        // Bounds are inclusive, so pixels drawn in columns 10 to 89 give a width of 80.
        return Bitmap.createBitmap(src, left, top, right - left + 1, bottom - top + 1);
    }

    /** The opaque mean colour of every step-th pixel in both directions. */
    public static int averageColor(final Bitmap src, final int step) {
        // A step below 1 is taken as 1. With step 4 a 100×100 bitmap is sampled 25 × 25 = 625
        // times. Alpha is ignored.
        final int s = Math.max(1, step);
        final int w = src.getWidth();
        final int[] row = new int[w];
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < src.getHeight(); y += s) {
            src.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x += s) {
                r += Color.red(row[x]);
                g += Color.green(row[x]);
                b += Color.blue(row[x]);
                n++;
            }
        }
        // Only for a bitmap with no width or height.
        if (n == 0) {
            return Color.BLACK;
        }
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /** Three box blurs of the radius in each direction (close to a gaussian blur). */
    public static Bitmap blurBitmap(final Bitmap src, final int radius) {
        // With radius below 1 the same bitmap is returned, not a copy.
        if (src == null || radius < 1) {
            return src;
        }
        final int w = src.getWidth();
        final int h = src.getHeight();
        final int[] px = new int[w * h];
        final int[] tmp = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        // Each round blurs rows px→tmp and then columns tmp→px, so after three rounds the result
        // is in px.
        for (int i = 0; i < 3; i++) {
            boxBlur(px, tmp, w, h, radius, true);
            boxBlur(tmp, px, w, h, radius, false);
        }
        final Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** One sliding-window pass along rows (horizontal) or columns; edges repeat the last pixel. */
    private static void boxBlur(final int[] in, final int[] out, final int w, final int h, final int r, final boolean horizontal) {
        final int lines = horizontal ? h : w;
        final int len = horizontal ? w : h;
        final int step = horizontal ? 1 : w;
        // The window covers 2r+1 pixels, e.g. 5 for r = 2.
        final int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            final int start = horizontal ? l * w : l;
            int a = 0, rr = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                // The first window clamps to the edge, so the first pixel counts r+1 times.
                final int p = in[start + Math.min(Math.max(i, 0), len - 1) * step];
                a += p >>> 24;
                rr += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                // Integer division truncates each channel. >>> keeps alpha unsigned, and a channel
                // sum reaches at most 255 × div.
                out[start + i * step] = ((a / div) << 24) | ((rr / div) << 16) | ((g / div) << 8) | (b / div);
                // Moving to i+1 drops the pixel at i-r and adds the one at i+r+1, both clamped to
                // the line.
                final int pOut = in[start + Math.max(i - r, 0) * step];
                final int pIn = in[start + Math.min(i + r + 1, len - 1) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                rr += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    public static Bitmap scaleBitmap(final Bitmap src, final int width, final int height) {
        if (src == null) {
            return null;
        }
        // true turns on bilinear filtering.
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /** A picture of the view as drawn now; null while it has no size. */
    public static Bitmap captureViewBitmap(final View view) {
        // Before layout a view has no size, and createBitmap rejects 0.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The drawable drawn in one colour at the size in dp. */
    public static Bitmap getTintedIcon(final int resId, final int color, final int widthDp, final int heightDp) {
        final Drawable drawable = ContextCompat.getDrawable(AppWallet.appContext, resId);
        if (drawable == null) {
            return null;
        }
        // Kept at 1 px or more because createBitmap rejects a 0 size.
        final int w = Math.max(1, dpToPxInt(AppWallet.appContext, widthDp));
        final int h = Math.max(1, dpToPxInt(AppWallet.appContext, heightDp));
        final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // mutate() keeps the colour filter off other users of the same drawable resource.
        final Drawable icon = drawable.mutate();
        icon.setBounds(0, 0, w, h);
        // SRC_IN keeps the icon's alpha shape and paints it in the single colour.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    // ---- dates

    /** A PassKit ISO-8601 date: date only, or date and time with or without seconds and zone. */
    public static Date parseDate(final String value) {
        final DateTime dateTime = parseDateTime(value);
        return dateTime == null ? null : dateTime.toDate();
    }

    /** Keeps the zone written in the value (for ignoresTimeZone); no zone means the device's. */
    private static DateTime parseDateTime(final String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // withOffsetParsed keeps the offset written in the value instead of converting to the
            // default zone.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed()
                    .parseDateTime(value.trim().replaceFirst("^(\\d{4}-\\d{2}-\\d{2}) ", "$1T"));
        } catch (Exception ex) {
            // Unparseable input gives null, and the field then shows its text.
            return null;
        }
    }

    /** RFC 1123 date in GMT (If-Modified-Since); null for null. */
    public static String formatHttpDate(final Date date) {
        if (date == null) {
            return null;
        }
        // Locale.US keeps day and month names in English as HTTP requires. A new format per call
        // because SimpleDateFormat is not thread-safe.
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** Date and time in the device's zone and language; empty for null. */
    public static String formatLocalDateTime(final Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    /** How far the date is from now, with its time, e.g. "in 2 hours, 10:00"; empty for null. */
    public static String formatRelativeDate(final Date date) {
        if (date == null) {
            return "";
        }
        try {
            return android.text.format.DateUtils.getRelativeDateTimeString(AppWallet.appContext, date.getTime(),
                    android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.WEEK_IN_MILLIS, 0).toString();
        } catch (Exception ex) {
            return formatLocalDateTime(date);
        }
    }

    // ---- pass fields

    private static int styleOf(final String style) {
        switch (style) {
            case "PKDateStyleShort": return DateFormat.SHORT;
            case "PKDateStyleMedium": return DateFormat.MEDIUM;
            case "PKDateStyleLong": return DateFormat.LONG;
            case "PKDateStyleFull": return DateFormat.FULL;
            // optString gives "" for a missing key, which also lands here.
            default: return -1; // PKDateStyleNone or no key
        }
    }

    private static String formatPassDate(final DateTime dateTime, final JSONObject field) {
        final int dateStyle = styleOf(field.optString("dateStyle"));
        final int timeStyle = styleOf(field.optString("timeStyle"));
        // With neither style the caller shows the value's text instead.
        if (dateStyle < 0 && timeStyle < 0) {
            return null;
        }
        final Date date = dateTime.toDate();
        if (field.optBoolean("isRelative")) {
            try {
                final String relative = android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                        dateStyle >= 0 && timeStyle < 0 ? android.text.format.DateUtils.DAY_IN_MILLIS : android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
                // An empty relative text falls through to the absolute format.
                if (!relative.isEmpty()) {
                    return relative;
                }
            } catch (Exception ex) {
                logError(ex);
            }
        }
        final DateFormat format = dateStyle < 0 ? DateFormat.getTimeInstance(timeStyle, Locale.getDefault())
                : timeStyle < 0 ? DateFormat.getDateInstance(dateStyle, Locale.getDefault())
                : DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault());
        // ignoresTimeZone shows the time in the zone written in the value; otherwise the device's
        // zone is used.
        format.setTimeZone(field.optBoolean("ignoresTimeZone") ? dateTime.getZone().toTimeZone() : TimeZone.getDefault());
        return format.format(date);
    }

    private static String formatPassNumber(final double number, final JSONObject field) {
        final Locale locale = Locale.getDefault();
        try {
            final String currencyCode = field.optString("currencyCode", "");
            if (!currencyCode.isEmpty()) {
                final NumberFormat format = NumberFormat.getCurrencyInstance(locale);
                // An unknown code throws, so the method returns null and the raw text is shown.
                final Currency currency = Currency.getInstance(currencyCode);
                format.setCurrency(currency);
                // Digits follow the currency, e.g. 2 for EUR and 0 for JPY.
                format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
                format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
                return format.format(number);
            }
            switch (field.optString("numberStyle")) {
                case "PKNumberStylePercent":
                    // Takes the value as a fraction: 0.25 gives "25%".
                    return NumberFormat.getPercentInstance(locale).format(number);
                case "PKNumberStyleScientific":
                    // Gives up to three decimals, e.g. 1500 gives "1.5E3".
                    return new DecimalFormat("0.###E0", DecimalFormatSymbols.getInstance(locale)).format(number);
                case "PKNumberStyleSpellOut":
                    return new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT).format(number);
                // Also used for an unknown or missing numberStyle.
                default: // PKNumberStyleDecimal
                    return NumberFormat.getNumberInstance(locale).format(number);
            }
        } catch (Exception ex) {
            logError(ex);
            return null;
        }
    }

    /**
     * The text of a field's value as PassKit shows it: dates by dateStyle/timeStyle (isRelative,
     * ignoresTimeZone), numbers by currencyCode or numberStyle, other text localized. Never null.
     */
    public static String formatFieldValue(final PassParser parser, final JSONObject field) {
        // A field without a value shows as empty text.
        if (field == null || !field.has("value")) {
            return "";
        }
        final Object value = field.opt("value");
        final String text = String.valueOf(value);
        String formatted = null;
        // Date keys win over number keys when both are present.
        if (field.has("dateStyle") || field.has("timeStyle")) {
            final DateTime dateTime = parseDateTime(text);
            if (dateTime != null) {
                formatted = formatPassDate(dateTime, field);
            }
        } else if (field.has("currencyCode") || field.has("numberStyle")) {
            Double number = null;
            if (value instanceof Number) {
                number = ((Number) value).doubleValue();
            } else {
                try {
                    // A value that does not parse leaves number null, and the text is shown.
                    number = Double.parseDouble(text.trim());
                } catch (NumberFormatException ignore) {
                }
            }
            if (number != null) {
                formatted = formatPassNumber(number, field);
            }
        }
        if (formatted != null) {
            return formatted;
        }
        // Without a parser the raw text is shown unlocalized.
        return parser != null ? parser.localize(text) : text;
    }
}
