/*
 * Robolectric UI tests of the pass stack on a fixed 360×640 dp xhdpi screen: how each style is
 * drawn, long-press drag reordering and its stored order, the style filter, tap to expand and
 * collapse, redrawing after a re-import, and the pager for grouped passes. Each test imports
 * passes through PassParser before starting MainActivity, so the activity loads them at start.
 * Cards are found through DrawerCache by pass key. Order on screen is read from each card's
 * y-position tag, not from child order. Touches go through the window's decor view, so they take
 * the same route as real input.
 */
package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elsania.wallet.Views.PassDrawer;
import com.elsania.wallet.Views.PassStack.PassStack;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.drive.DrawerCache;
import io.realm.Realm;
import pass.Pass;
import pass.PassParser;

/**
 * Fixing size and density keeps pixel offsets stable: xhdpi is 2 px per dp, so the screen is
 * 720×1280 px and a 320 px move is 160 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PassStackTest {

    /** A pass.json of the style with the barcode format, a currency and a date field. */
    private static JSONObject json(String style, String type, String serial, String format) throws Exception {
        // Starts from the PassFiles pass and replaces only the barcode format.
        JSONObject json = PassFiles.passJson(style, type, serial);
        json.getJSONObject("barcode").put("format", format);
        // The tests expect these two fields to show as "€12.50" and "Mar 1, 2026".
        json.getJSONObject(style).getJSONArray("auxiliaryFields")
                .put(new JSONObject().put("key", "sum").put("label", "Sum").put("value", 12.5).put("currencyCode", "EUR"))
                .put(new JSONObject().put("key", "day").put("label", "Day").put("value", "2026-03-01T12:00:00Z").put("dateStyle", "PKDateStyleMedium"));
        return json;
    }

    /** Saves the pass (with an extra image, or none) as an import does. */
    private static void importPass(JSONObject json, String image) throws Exception {
        Map<String, byte[]> entries = PassFiles.entries(json);
        if (image != null) {
            // The image name becomes the entry name, e.g. "strip" gives strip.png, a 90×90 solid
            // image.
            entries.put(image + ".png", PassFiles.png(90, 90, 0xAA3311));
        }
        // Every import reuses the name p.pkpass, so write overwrites any earlier file.
        File file = PassFiles.write(new File(AppWallet.appContext.getCacheDir(), "in"), "p.pkpass", entries);
        new PassParser().parseAndSave(file.getPath(), false, false);
    }

    private static void importPass(String style, String type, String serial) throws Exception {
        importPass(json(style, type, serial, "PKBarcodeFormatQR"), null);
    }

    private static PassDrawer drawer(String type, String serial) {
        // passKey takes the serial first, then the type.
        return DrawerCache.getInstance().getDrawer(DrawerCache.passKey(serial, type));
    }

    private static void texts(View v, List<String> out) {
        // Collects every TextView's text depth-first in child order; other leaf views are skipped.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static TextView label(View v, String text) {
        // Case-insensitive, so "LEVEL" finds the label whether or not it is drawn in upper case;
        // the first match depth-first wins, or null if none.
        if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = label(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> shownSerials(PassStack stack) {
        // The cards are the children of the stack's first child.
        ViewGroup container = (ViewGroup) stack.getChildAt(0);
        List<PassDrawer> drawers = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            drawers.add((PassDrawer) container.getChildAt(i));
        }
        // Sorting by the stored y position gives the order on screen, which can differ from child
        // order after a drag.
        drawers.sort((a, b) -> Integer.compare((Integer) a.getTag(R.id.passstack_y_position), (Integer) b.getTag(R.id.passstack_y_position)));
        List<String> serials = new ArrayList<>();
        for (PassDrawer d : drawers) {
            serials.add(d.serialNumber);
        }
        return serials;
    }

    private static void idle(long ms) {
        // Advances the looper clock, running animations and delayed posts due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sends a touch to the window at the middle of the view's top, moved down by dy. */
    private static void touch(MainActivity main, View v, int action, int dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // x is the view's horizontal middle and y is 20 px below its top, plus dy, so a drag keeps
        // the same x.
        MotionEvent ev = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + 20 + dy, 0);
        main.getWindow().getDecorView().dispatchTouchEvent(ev);
        // The event is recycled right after dispatch, as MotionEvent.obtain expects.
        ev.recycle();
    }

    @Test
    public void everyStyleIsDrawnWithItsFieldsAndBarcode() throws Exception {
        // Columns: style, serial, barcode format, extra image name, and the id name of the view
        // that should show that image.
        String[][] passes = {
                {"boardingPass", "B1", "PKBarcodeFormatQR", "footer", "footerFieldsContainer"},
                {"coupon", "C1", "PKBarcodeFormatPDF417", "strip", "stripImageView"},
                {"eventTicket", "E1", "PKBarcodeFormatAztec", "background", "passBackground"},
                {"eventTicket", "E2", "PKBarcodeFormatCode128", "strip", "stripImageView"},
                {"generic", "G1", "PKBarcodeFormatQR", "thumbnail", "thumbnailImageView"},
                {"storeCard", "S1", "PKBarcodeFormatPDF417", "strip", "stripImageView"}};
        for (String[] p : passes) {
            JSONObject json = json(p[0], "pass.test." + p[1], p[1], p[2]);
            // With no colours given, G1's light #F0F0F0 background is expected to make its labels
            // black.
            if (p[1].equals("G1")) { // no label or text colour: both follow the background's luma
                json.put("backgroundColor", "#F0F0F0");
                json.remove("labelColor");
                json.remove("foregroundColor");
            } else if (p[1].equals("E2")) {
                // E2 expired in 2020, so its barcode is faded and the expired text replaces its
                // alt text.
                json.put("expirationDate", "2020-01-01T00:00:00Z");
            }
            importPass(json, p[3]);
        }
        MainActivity main = AppLauncher.startMain();
        PassStack stack = main.findViewById(R.id.passStack);
        // With passes present the stack has no background; the empty-filter test shows the
        // no_cards one.
        assertNull(stack.getBackground());
        // One card per imported pass: six.
        assertEquals(6, ((ViewGroup) stack.getChildAt(0)).getChildCount());
        for (String[] p : passes) {
            PassDrawer drawer = drawer("pass.test." + p[1], p[1]);
            View view = drawer.getView();
            // Resolves the view id by its name in the table.
            View image = view.findViewById(main.getResources().getIdentifier(p[4], "id", main.getPackageName()));
            // Where the named view is a container, its first child is the ImageView checked.
            if (image instanceof ViewGroup) {
                image = ((ViewGroup) image).getChildAt(0);
            }
            assertNotNull(p[1] + " " + p[4], ((ImageView) image).getDrawable());
            List<String> shown = new ArrayList<>();
            texts(view, shown);
            String alt = p[1].equals("E2") ? main.getString(R.string.strPassExpired) : "alt " + p[1];
            // Every card shows the value of each group, the two added fields and the barcode text.
            for (String text : new String[]{"A1", "Test " + p[1], "Gold", "120", "€12.50", "Mar 1, 2026", alt}) {
                assertTrue(p[1] + " shows " + text + " in " + shown, shown.contains(text));
            }
            TextView level = label(view, "LEVEL");
            // 0xFFDDDDDD is labelColor #DDDDDD with full alpha.
            assertEquals(p[1], p[1].equals("G1") ? Color.BLACK : 0xFFDDDDDD, level.getCurrentTextColor());
            ViewGroup barcode = view.findViewById(R.id.barcodeContainer);
            // Only the expired pass has its barcode faded to 0.1.
            assertEquals(p[1].equals("E2") ? 0.1f : 1f, barcode.getChildAt(0).getAlpha(), 0.01f);
            Bitmap code = ((BitmapDrawable) ((ImageView) barcode.getChildAt(0)).getDrawable()).getBitmap();
            // QR and Aztec draw square bitmaps; PDF417 and Code128 draw non-square ones.
            boolean square = p[2].endsWith("QR") || p[2].endsWith("Aztec");
            assertEquals(p[1] + " barcode shape", square, code.getWidth() == code.getHeight());
        }
    }

    @Test
    public void longPressDragReordersAndKeepsTheOrder() throws Exception {
        importPass("coupon", "pass.test.C", "C1");
        importPass("generic", "pass.test.G", "G1");
        importPass("storeCard", "pass.test.S", "S1");
        MainActivity main = AppLauncher.startMain();
        PassStack stack = main.findViewById(R.id.passStack);
        assertEquals(List.of("C1", "G1", "S1"), shownSerials(stack));

        PassDrawer c1 = drawer("pass.test.C", "C1");
        touch(main, c1, MotionEvent.ACTION_DOWN, 0);
        // Waits 700 ms of real time with the finger down before moving.
        Thread.sleep(700);
        // A 2 px move after the hold starts the drag, and the FAB is disabled while it lasts.
        touch(main, c1, MotionEvent.ACTION_MOVE, 2);
        idle(600);
        assertFalse(main.getFab().isEnabled());
        // 320 px down carries C1 past both cards below it.
        touch(main, c1, MotionEvent.ACTION_MOVE, 320);
        idle(600);
        touch(main, c1, MotionEvent.ACTION_UP, 320);
        idle(1000);

        assertEquals(List.of("G1", "S1", "C1"), shownSerials(stack));
        // 2 is C1's zero-based place at the bottom of the three.
        assertEquals(2, Pass.findBySerialAndPassType("pass.test.C", "C1").getOrderCode());
        assertTrue(main.getFab().isEnabled());
        // A new start reads the stored order.
        main.finish();
        // A new activity, so this order can only come from what was stored.
        assertEquals(List.of("G1", "S1", "C1"), shownSerials(AppLauncher.startMain().findViewById(R.id.passStack)));
    }

    @Test
    public void styleFilterShowsOnlyThatStyle() throws Exception {
        importPass("coupon", "pass.test.C", "C1");
        importPass("eventTicket", "pass.test.E", "E1");
        importPass("storeCard", "pass.test.S", "S1");
        MainActivity main = AppLauncher.startMain();
        PassStack stack = main.findViewById(R.id.passStack);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Selecting the event-ticket item leaves only E1 in the stack.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.eventTicketMenu));
        idle(500);
        assertEquals(List.of("E1"), shownSerials(stack));
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.boardingPassMenu));
        idle(500);
        // No boarding passes: the stack is empty and shows the no_cards drawable.
        assertEquals(List.of(), shownSerials(stack));
        assertEquals(R.drawable.no_cards, shadowOf(stack.getBackground()).getCreatedFromResId());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.allCardsMenu));
        idle(500);
        // The all-cards item brings back every pass in its first order.
        assertEquals(List.of("C1", "E1", "S1"), shownSerials(stack));
    }

    @Test
    public void tapExpandsAndTapAgainCollapses() throws Exception {
        importPass("coupon", "pass.test.C", "C1");
        importPass("storeCard", "pass.test.S", "S1");
        MainActivity main = AppLauncher.startMain();
        PassStack stack = main.findViewById(R.id.passStack);
        PassDrawer s1 = drawer("pass.test.S", "S1");
        // S1's resting position, taken before any tap.
        float restingY = s1.getY();
        touch(main, s1, MotionEvent.ACTION_DOWN, 0);
        // Down and up with no wait and no move count as a tap, not a long press.
        touch(main, s1, MotionEvent.ACTION_UP, 0);
        idle(1000);
        assertTrue(stack.isExpanded());
        // The expanded card moves to the top of the stack.
        assertEquals(0f, s1.getY(), 0.5f);
        // C1 moves down, below where S1 rested.
        assertTrue(drawer("pass.test.C", "C1").getY() > restingY);
        touch(main, s1, MotionEvent.ACTION_DOWN, 0);
        touch(main, s1, MotionEvent.ACTION_UP, 0);
        idle(1000);
        assertFalse(stack.isExpanded());
        assertEquals(restingY, s1.getY(), 0.5f);

        // The barcode grows on a tap; the back key collapses an expanded card.
        stack.onPassSelected("S1", "pass.test.S", false);
        idle(1000);
        View barcode = s1.getView().findViewById(R.id.barcodeContainer);
        // The barcode's width is read from its layout params before the click.
        int width = barcode.getLayoutParams().width;
        barcode.performClick();
        assertTrue(barcode.getLayoutParams().width > width);
        // Back collapses the expanded card and S1 returns to rest.
        main.onBackPressed();
        idle(1000);
        assertFalse(stack.isExpanded());
        assertEquals(restingY, s1.getY(), 0.5f);
    }

    @Test
    public void savedNewVersionRedrawsItsCard() throws Exception {
        importPass("coupon", "pass.test.C", "C1");
        MainActivity main = AppLauncher.startMain();
        JSONObject json = json("coupon", "pass.test.C", "C1", "PKBarcodeFormatQR");
        // Same type and serial as the first import, only the level changed to Platinum.
        json.getJSONObject("coupon").put("secondaryFields", PassFiles.fields("level", "Level", "Platinum"));
        importPass(json, null);
        idle(500);
        List<String> shown = new ArrayList<>();
        texts(drawer("pass.test.C", "C1").getView(), shown);
        // The open card is redrawn with the new value, and the old one is gone.
        assertTrue(shown.toString(), shown.contains("Platinum"));
        assertFalse(shown.contains("Gold"));
    }

    @Test
    public void tapOnGroupedCardOpensThePager() throws Exception {
        // Two passes of the same type form one group, so a tap opens the pager instead of
        // expanding a card.
        importPass("generic", "pass.test.G", "G1");
        importPass("generic", "pass.test.G", "G2");
        MainActivity main = AppLauncher.startMain();
        PassStack stack = main.findViewById(R.id.passStack);
        PassDrawer g2 = drawer("pass.test.G", "G2");
        touch(main, g2, MotionEvent.ACTION_DOWN, 0);
        touch(main, g2, MotionEvent.ACTION_UP, 0);
        idle(1000);
        assertNotNull(AppWallet.groupPagerDialog);
        // The pager dialog is kept in a static field on AppWallet, and its view is the ViewPager.
        ViewPager pager = (ViewPager) AppWallet.groupPagerDialog.getView();
        assertEquals(2, pager.getAdapter().getCount());
        // The first page's card, three levels down from the pager's first child.
        PassDrawer page = (PassDrawer) ((ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The pager opens at the tapped pass, G2.
        assertEquals("G2", page.serialNumber);
        page.performClick();
        idle(1000);
        // Tapping the page closes the pager, then expands the stack with G2 at the top.
        assertNull(AppWallet.groupPagerDialog);
        assertTrue(stack.isExpanded());
        assertEquals(0f, g2.getY(), 0.5f);
    }
}
