/*
 * Runs the app's Google Drive backup, restore and backup deletion end to end under Robolectric.
 * Passes enter through ShareActivity, and a drawer item or a dialog button starts the work. The
 * sign-in activity that the manager starts for a result is built, and its result is handed back to
 * MainActivity. The main looper is then stepped until a progress dialog has closed or a condition
 * holds. Outcomes are read from the Realm database, from the signed-in account's folder of JSON
 * metadata and .bin content files in app-private storage, and from dialogs, toasts and
 * preferences. DriveBackupManager keeps one static instance, so it is cleared before each test.
 */
package com.elsania.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.LocalSignInActivity;
import com.google.android.material.navigation.NavigationView;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.drive.DriveBackupManager;
import config.PrefKeys;
import io.realm.Realm;
import pass.Pass;
import pass.PassParser;
import store.LocalPassStore;
import util.PassUtils;

/** Google Drive backup from the navigation drawer, and a pass's backup deleted with it. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    /**
     * Pass type identifiers. A backup is named type + "_" + serial + ".pkpass", so COUPON with
     * serial C1 is stored as pass.com.example.coupon_C1.pkpass.
     */
    private static final String COUPON = "pass.com.example.coupon";
    private static final String STORE = "pass.com.example.store";

    @Before
    public void freshManager() throws Exception {
        // One manager lives for the whole process; each test has a new application and Drive folder.
        java.lang.reflect.Field f = DriveBackupManager.class.getDeclaredField("instance");
        // The field is written by reflection, so setAccessible lets the write through whatever its
        // access modifier. The null receiver in set works because the field is static, and writing
        // null drops the earlier test's manager.
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Saves two passes and backs both up, then deletes both while keeping their backups. Restores
     * them through the drawer's download item and checks the stack, then deletes one pass from
     * another thread.
     */
    @Test
    public void backsUpDeletesAndRestoresTwoPasses() throws Exception {
        save(PassFiles.pass(in(), "coupon", COUPON, "C1"));
        MainActivity main = save(PassFiles.pass(in(), "storeCard", STORE, "S1"));

        backUp(main);
        // keySet is compared with a Set, so the order backups() returns does not matter, but a
        // missing or extra name fails.
        assertEquals(Set.of(COUPON + "_C1.pkpass", STORE + "_S1.pkpass"), backups().keySet());

        // Both passes deleted; the backups stay when the second question is answered "Cancel".
        delete(main, "C1", COUPON, false);
        delete(main, "S1", STORE, false);
        assertEquals(0, passCount());
        assertEquals(2, backups().size());

        drawerItem(main, R.id.downloadFromGoogleDrive);
        signIn(main);
        // Waiting for progressDone as well as the closed restore dialog lets the stack reload that
        // follows the closing finish before passes and cards are counted.
        waitFor(() -> closedDialogs(main.getString(R.string.strRestoreProcess)) == 1 && progressDone());
        assertEquals(2, passCount());
        // The stack is reloaded: a card for each restored pass.
        assertEquals(2, ((ViewGroup) main.passStack.getChildAt(0)).getChildCount());

        // A pass deleted on another thread: until the main thread gets to that commit, its stack
        // still reads (and lays out) the version that holds the pass; then the pass goes.
        Thread worker = new Thread(() -> {
            // Realm instances are tied to the thread that opened them, so the worker opens its
            // own, and try-with-resources closes it before the thread ends.
            try (Realm realm = Realm.getDefaultInstance()) {
                LocalPassStore.getInstance().deletePass(realm.where(Pass.class).equalTo("serialNumber", "C1").findFirst());
            }
        });
        worker.start();
        // join makes sure the delete has committed before the main thread's stack is refreshed.
        worker.join();
        main.passStack.refresh();
        // idle runs the main looper so the refresh and the other thread's commit reach the stack
        // before its child count is read.
        idle();
        assertEquals(1, ((ViewGroup) main.passStack.getChildAt(0)).getChildCount());
    }

    /**
     * With the second answer Yes, the G1 backup file leaves the Drive folder after another
     * sign-in, while the coupon's backup and pass stay.
     */
    @Test
    public void deletingABackedUpPassWithSecondYesDeletesItsBackup() throws Exception {
        save(PassFiles.pass(in(), "coupon", COUPON, "C1"));
        MainActivity main = save(PassFiles.pass(in(), "generic", STORE, "G1"));
        backUp(main);

        delete(main, "G1", STORE, true);
        // Deleting the backup starts the sign-in activity again, so it has to be answered before
        // the file can go.
        signIn(main);
        waitFor(() -> backups().size() == 1);
        assertEquals(Set.of(COUPON + "_C1.pkpass"), backups().keySet());
        assertEquals(1, passCount());
    }

    /**
     * Saving a first pass shows a prompt to back up to Drive. Yes leads to a sign-in and one
     * upload, and the next launch leaves PROMPT_COUNT at 9 without showing a new prompt.
     */
    @Test
    public void firstLaunchWithAPassAsksToBackUpThenCountsLaunchesDown() throws Exception {
        MainActivity main = save(PassFiles.pass(in(), "coupon", COUPON, "C1"));
        // The prompt is the latest dialog as soon as save returns, so it is read without waiting.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.strPromptSaveGoogelDrive),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signIn(main);
        waitFor(() -> backups().size() == 1);

        // The next launch only counts down.
        AppLauncher.startMain();
        // getInt returns 0 when the key is absent, so 9 shows the launch wrote a value.
        // dialogsWith still finds only the first prompt among all dialogs shown in this test.
        assertEquals(9, PassUtils.getPrefs().getInt(PrefKeys.PROMPT_COUNT, 0));
        assertEquals(1, dialogsWith(main.getString(R.string.strPromptSaveGoogelDrive)).size());
    }

    /**
     * A pass with the same type and serial is reimported from a file named C1b.pkpass and backed
     * up again. One file named after type and serial remains, and its bytes match the newer cached
     * pass.
     */
    @Test
    public void backingUpAgainUpdatesAPassFileInsteadOfAddingOne() throws Exception {
        MainActivity main = save(PassFiles.pass(in(), "coupon", COUPON, "C1"));
        backUp(main);
        // A newer version of the same pass is imported and backed up again.
        JSONObject newer = PassFiles.passJson("coupon", COUPON, "C1").put("description", "Newer");
        main = save(PassFiles.write(in(), "C1b.pkpass", PassFiles.entries(newer)));
        backUp(main);

        Map<String, File> backups = backups();
        // backups() asserts that no name appears twice, so this also checks that no second file
        // with the same name was added.
        assertEquals(Set.of(COUPON + "_C1.pkpass"), backups.keySet());
        // The backup's content file must equal the local copy at buildCachePath, which after the
        // second save holds the newer version.
        assertArrayEquals(Files.readAllBytes(new File(PassParser.buildCachePath("C1", COUPON)).toPath()),
                Files.readAllBytes(backups.get(COUPON + "_C1.pkpass").toPath()));
    }

    /**
     * Deleting the cached pass file before the upload makes the upload fail. Nothing reaches
     * Drive, and the pass's backed-up flag stays unset.
     */
    @Test
    public void aPassWhoseUploadFailsIsNotMarkedBackedUp() throws Exception {
        MainActivity main = save(PassFiles.pass(in(), "coupon", COUPON, "C1"));
        new File(PassParser.buildCachePath("C1", COUPON)).delete();
        backUp(main);
        assertEquals(0, backups().size());
        // The flag's key is the SHA-256 hex of "BACKUP_" + serial + type, here of
        // BACKUP_C1pass.com.example.coupon. Reading false with default false means the flag is
        // absent or false.
        assertFalse(PassUtils.getPrefs().getBoolean(PassUtils.sha256Hex("BACKUP_C1" + COUPON), false));
    }

    /**
     * After the stored sign-in email changes, the next backup goes to a folder named after that
     * account, so the first account's folder still holds only C1.
     */
    @Test
    public void aSignInWithAnotherAccountBacksUpToThatAccountsDrive() throws Exception {
        MainActivity main = save(PassFiles.pass(in(), "coupon", COUPON, "C1"));
        backUp(main);
        // commit writes the preference synchronously, so the new email is in place before the next
        // backup starts.
        AppWallet.appContext.getSharedPreferences(GoogleSignIn.PREFS, Context.MODE_PRIVATE).edit()
                .putString(GoogleSignIn.KEY_EMAIL, "other@localhost").commit();
        backUp(save(PassFiles.pass(in(), "storeCard", STORE, "S1")));
        assertEquals(Set.of(COUPON + "_C1.pkpass"), backups().keySet());
        // The other account's folder sits beside the first one in the same private directory.
        assertTrue(new File(AppWallet.appContext.getDir("drive-standin", Context.MODE_PRIVATE), "other@localhost").isDirectory());
    }

    /**
     * With no passes, upload ends in the cards-not-found toast and download in the
     * no-passes-in-Drive toast. Neither progress dialog is ever shown.
     */
    @Test
    public void emptyWalletAndEmptyDriveEndWithAToastAndNoProgress() {
        MainActivity main = AppLauncher.startMain();
        drawerItem(main, R.id.uploadToGoogleDrive);
        signIn(main);
        // Each toast is checked as the latest one, so the download's toast is awaited only after
        // the upload's toast has shown.
        waitFor(() -> main.getString(R.string.strCardsNotFound).equals(ShadowToast.getTextOfLatestToast()));

        drawerItem(main, R.id.downloadFromGoogleDrive);
        signIn(main);
        waitFor(() -> main.getString(R.string.strNoPassesInDrive).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, dialogsWith(main.getString(R.string.strBackuping)).size()
                + dialogsWith(main.getString(R.string.strRestoreProcess)).size());
    }

    // ---- the app's own paths

    /** Opens a .pkpass in ShareActivity (VIEW), saves it and returns the main screen it opens. */
    private static MainActivity save(File file) {
        // The explicit class and the pkpass MIME type route this VIEW intent for a file URI to
        // ShareActivity.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.apple.pkpass")
                .setClass(AppWallet.appContext, ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, view).setup().get();
        // One second of looper time lets the preview load before the save button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        share.findViewById(R.id.saveButton).performClick();
        return (MainActivity) AppLauncher.follow(share, MainActivity.class);
    }

    /** The drawer's "upload", signed in, until its progress dialog has closed. */
    private static void backUp(MainActivity main) {
        String text = main.getString(R.string.strBackuping);
        // Closed dialogs are counted before starting, so a progress dialog closed by an earlier
        // backup cannot end the wait. After one earlier backup, closed is 1 and the wait needs 2.
        long closed = closedDialogs(text);
        drawerItem(main, R.id.uploadToGoogleDrive);
        signIn(main);
        waitFor(() -> closedDialogs(text) > closed && progressDone());
    }

    /** The manager drops its progress dialog and reloads the stack 50 ms after the dialog closed. */
    private static boolean progressDone() {
        // A ReflectiveOperationException becomes an AssertionError because the BooleanSupplier
        // passed to waitFor cannot throw checked exceptions.
        try {
            java.lang.reflect.Field instance = DriveBackupManager.class.getDeclaredField("instance");
            java.lang.reflect.Field dialog = DriveBackupManager.class.getDeclaredField("progressDialog");
            instance.setAccessible(true);
            dialog.setAccessible(true);
            // instance is static, so get(null) returns the current manager, and progressDialog is
            // read off that object.
            return dialog.get(instance.get(null)) == null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void drawerItem(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The menu item is handed straight to the activity's listener, so the drawer never has to
        // be opened.
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    /** Runs the sign-in screen the manager started (request code 1) and hands its result back. */
    private static void signIn(MainActivity main) {
        ShadowActivity shadow = shadowOf(main);
        // Each polling round takes the next intent started for a result. An intent with another
        // request code is consumed and passed over until request code 1 appears.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Activities started without a result (the main screens opened by saving) are passed over.
        waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null && started[0].requestCode == 1);
        // The sign-in activity is only created. The result code and intent it set are read from
        // its shadow and delivered to MainActivity as the answer to the intent it started.
        Activity signIn = Robolectric.buildActivity(LocalSignInActivity.class, started[0].intent).create().get();
        shadow.receiveResult(started[0].intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Remaining started intents are cleared so a later signIn only sees activities started
        // after this one.
        shadow.clearNextStartedActivities();
    }

    /** Opens the pass's back side, presses Delete, "Delete", then answers the backup question. */
    private static void delete(MainActivity main, String serial, String type, boolean deleteBackup) {
        // Opens the pass on the stack, then one second of looper time lets the opening settle
        // before the menu item is clicked.
        main.passStack.openPassAnimated(serial, type, false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(main).clickMenuItem(R.id.actionOpenBackSide);
        // The drawer shows it through the activity it was built for, so it is found among the dialogs.
        waitFor(() -> backSideDialog() != null);
        Dialog backSide = backSideDialog();
        backSide.findViewById(R.id.deletePassButton).performClick();
        // The first positive button confirms the delete. The second dialog asks whether the Drive
        // backup goes too, and deleteBackup picks Yes or No.
        button(DialogInterface.BUTTON_POSITIVE);
        button(deleteBackup ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        // idle lets the delete and anything it posts finish on the main looper.
        idle();
    }

    /**
     * Returns the first shown dialog that is still open and holds a delete button, or null while
     * none does.
     */
    private static Dialog backSideDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.deletePassButton) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static void button(int which) {
        // Idles first so the dialog that the previous click opened is shown and is the latest one.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    // ---- what the app stored

    private static long passCount() {
        // Counts Pass rows in the calling thread's default Realm.
        return Realm.getDefaultInstance().where(Pass.class).count();
    }

    /** The .pkpass files in the local Drive (name to content file); a name is never there twice. */
    private static Map<String, File> backups() {
        // A TreeMap keeps names sorted. Each .json file is metadata for one Drive file, and that
        // file's content is the .bin file named by its id.
        Map<String, File> files = new TreeMap<>();
        File dir = new File(AppWallet.appContext.getDir("drive-standin", Context.MODE_PRIVATE), "user@localhost");
        // listFiles returns null when the account folder does not exist yet, and that is read as
        // an empty Drive.
        File[] metas = dir.listFiles((d, n) -> n.endsWith(".json"));
        for (File m : metas == null ? new File[0] : metas) {
            try {
                JSONObject o = new JSONObject(new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8));
                // Only metadata with the pkpass MIME type counts, so other kinds of files in the
                // folder are left out.
                if ("application/vnd.apple.pkpass".equals(o.getString("mimeType"))) {
                    // Map.put returns the earlier value for the key, so a second file with the
                    // same name fails the assertion.
                    assertNull("two files " + o.getString("name"),
                            files.put(o.getString("name"), new File(dir, o.getString("id") + ".bin")));
                }
            } catch (NoSuchFileException e) {
                // deleted by the app since the listing
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return files;
    }

    /** Dialogs shown with this text that are closed now. */
    private static long closedDialogs(String text) {
        // Robolectric keeps every dialog that was shown, open or not. Those holding the text and
        // no longer showing are counted.
        return dialogsWith(text).stream().filter(d -> !d.isShowing()).count();
    }

    private static List<Dialog> dialogsWith(String text) {
        // Each dialog's whole window view tree is searched, so text in the title, the message or a
        // custom layout all match.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> hasText(d.getWindow().getDecorView(), text)).collect(Collectors.toList());
    }

    private static boolean hasText(View view, String text) {
        // Search is depth-first. A TextView with exactly this text matches, otherwise every child
        // of a ViewGroup is searched, and any other view gives false.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static File in() {
        // Pass files for import are written under the cache directory's in folder.
        return new File(AppWallet.appContext.getCacheDir(), "in");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs up to 200 rounds. Each round advances the main looper by 100 ms, then sleeps 20 ms of
     * real time so other threads can progress. After 20 s of looper time and about 4 s of sleep,
     * it fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
