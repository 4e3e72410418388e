package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import pass.Pass;
import pass.PassParser;
import standin.server.PassKitServer;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Every pass here uses this one type, and stored() filters on it.
     */
    static final String TYPE = "pass.com.example.test";

    static File dir() {
        return AppWallet.appContext.getCacheDir();
    }

    static ShareActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, then one second of looper
        // time lets the preview load.
        intent.setClass(AppWallet.appContext, ShareActivity.class);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return share;
    }

    static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.apple.pkpass");
    }

    /** The barcode's alt text in the preview, once it shows (downloads run on a worker thread). */
    static String altText(ShareActivity share) throws InterruptedException {
        // Makes up to 100 tries, each sleeping 20 ms and then running 100 ms of looper time.
        // Returns null if the alt text view never appears.
        for (int i = 0; i < 100; i++) {
            TextView alt = share.findViewById(R.id.textAltBarcode);
            if (alt != null) {
                return alt.getText().toString();
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    static MainActivity save(ShareActivity share) {
        share.findViewById(R.id.saveButton).performClick();
        return (MainActivity) AppLauncher.follow(share, MainActivity.class);
    }

    static Pass stored(String serial) throws InterruptedException {
        // Any live thread named SET_ON_TOP is joined first, so the order codes it writes are in
        // place before the pass is read.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("SET_ON_TOP".equals(t.getName())) {
                t.join();
            }
        }
        // Both serial and type must match. Returns null when no such pass is stored.
        return Realm.getDefaultInstance().where(Pass.class)
                .equalTo("serialNumber", serial).equalTo("passTypeIdentifier", TYPE).findFirst();
    }

    static long passes() {
        return Realm.getDefaultInstance().where(Pass.class).count();
    }

    /**
     * Imports S1, then S2, then S1 again with a new organization name. Checks that the newest save
     * gets order code 0 and that S1 is replaced rather than added.
     */
    @Test
    public void viewedPassIsPreviewedSavedPutOnTopAndUpdatedInPlace() throws Exception {
        File file = PassFiles.pass(dir(), "storeCard", TYPE, "S1");
        ShareActivity share = open(view(Uri.fromFile(file)));
        assertEquals("alt S1", altText(share));
        assertEquals(View.VISIBLE, share.findViewById(R.id.logoImage).getVisibility());
        save(share);
        assertNotNull(stored("S1"));
        assertTrue(new File(PassParser.buildCachePath("S1", TYPE)).exists());

        save(open(view(Uri.fromFile(PassFiles.pass(dir(), "coupon", TYPE, "S2")))));
        // The newest save is on top with order 0, which pushes S1 to 1.
        assertEquals(0, stored("S2").getOrderCode());
        assertEquals(1, stored("S1").getOrderCode());

        JSONObject json = PassFiles.passJson("storeCard", TYPE, "S1").put("organizationName", "Org new");
        save(open(view(Uri.fromFile(PassFiles.write(dir(), "S1.pkpass", PassFiles.entries(json))))));
        // Two passes, not three, because the second S1 replaces the first.
        assertEquals(2, passes());
        assertEquals(0, stored("S1").getOrderCode());
        assertEquals(1, stored("S2").getOrderCode());
        // A new parser loads S1 from its saved files, so the new title shows that the files on
        // disk were replaced.
        PassParser reread = new PassParser();
        assertTrue(reread.loadSavedPass(TYPE, "S1"));
        assertEquals("Org new", reread.info.title);
    }

    @Test
    public void fileThatIsNoPassShowsImportAlert() throws Exception {
        // A text file named .pkpass is not a zip pass, so the import alert shows.
        File file = new File(dir(), "note.pkpass");
        Files.write(file.toPath(), "not a pass".getBytes());
        open(view(Uri.fromFile(file)));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertNotNull(alert.findViewById(R.id.importAlert));
        // The first alert is dismissed so that the next isShowing check is about the second
        // import's alert.
        alert.dismiss();
        // a zip with a manifest but no pass.json is no pass either
        open(view(Uri.fromFile(PassFiles.write(dir(), "manifest-only.pkpass", new LinkedHashMap<>()))));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.importAlert));
        // Neither rejected file was stored.
        assertEquals(0, passes());
    }

    @Test
    public void intentWithoutDataShowsErrorToastAndNoSave() {
        // An intent without a URI shows a toast whose text starts with the open-file error, and
        // may go on after it. The save button is hidden.
        ShareActivity share = open(new Intent(Intent.ACTION_VIEW));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(share.getString(R.string.strErrorInOpeningFile)));
        assertEquals(View.GONE, share.findViewById(R.id.saveButton).getVisibility());
    }

    @Test
    public void linksAreDownloadedPreviewedAndSaved() throws Exception {
        // A local PassKitServer serves three passes over HTTP, and finally stops it even when an
        // assertion fails.
        PassKitServer server = new PassKitServer().start();
        try {
            for (String serial : new String[]{"H1", "E1", "M1"}) {
                server.putPass(PassFiles.pass(new File(dir(), "served"), "eventTicket", TYPE, serial));
            }
            assertEquals("alt H1", altText(open(view(Uri.parse(server.downloadUrl(TYPE, "H1"))))));
            assertEquals("alt E1", altText(open(view(Uri.parse("elsania://import/" + server.downloadUrl(TYPE, "E1"))))));
            ShareActivity share = open(new Intent(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("elsania://import/" + server.downloadUrl(TYPE, "M1"))));
            assertEquals("alt M1", altText(share));
            save(share);
            assertNotNull(stored("M1"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void contentUrisArePreviewedAndSaved() throws Exception {
        File file = PassFiles.pass(dir(), "generic", TYPE, "C1");
        Uri uri = Uri.parse("content://mail.attachments/C1");
        // The shadow content resolver answers the content URI with a new stream over the pass file
        // on each open. FileNotFoundException is wrapped because the supplier cannot throw checked
        // exceptions.
        shadowOf(AppWallet.appContext.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        ShareActivity share = open(view(uri));
        assertEquals("alt C1", altText(share));
        save(share);
        assertNotNull(stored("C1"));
        assertTrue(new File(PassParser.buildCachePath("C1", TYPE)).exists());

        // Sharing the same URI through SEND opens a second stream and previews the pass again.
        share = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals("alt C1", altText(share));
    }

    @Test
    public void localizedStringsAndImagesAndExpiryShowInPreview() throws Exception {
        // The expiration date lies before the time the test runs, so the preview shows the expired
        // text where the barcode alt text would be.
        JSONObject json = PassFiles.passJson("eventTicket", TYPE, "L1").put("expirationDate", "2020-01-01T10:00:00+01:00");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("pass.json", json.toString().getBytes("UTF-8"));
        entries.put("en.lproj/logo.png", PassFiles.png(160, 50, 0xFFFFFF));
        // The en.lproj strings map the logo text Logo L1 to Logo local, and the logo image exists
        // only under en.lproj, so both come from the localized folder.
        entries.put("en.lproj/pass.strings", "\"Logo L1\" = \"Logo local\";\n".getBytes("UTF-8"));
        ShareActivity share = open(view(Uri.fromFile(PassFiles.write(dir(), "L1.pkpass", entries))));
        assertEquals(share.getString(R.string.strPassExpired), altText(share));
        assertEquals("Logo local", ((TextView) share.findViewById(R.id.logoTextLabel)).getText().toString());
        assertEquals(View.VISIBLE, share.findViewById(R.id.logoImage).getVisibility());
    }

    @Test
    public void launchLinkOpensMainScreenOnly() {
        ShareActivity share = open(view(Uri.parse("elsania://launch/")));
        assertTrue(share.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signatureStateFollowsTheCheck() throws Exception {
        byte[] passJson = PassFiles.passJson("generic", TYPE, "G1").toString().getBytes("UTF-8");
        // The manifest maps pass.json to the hex SHA-1 of its bytes, which matches the pass.json
        // that signedPass writes.
        byte[] manifest = new JSONObject().put("pass.json", PassFiles.hex(MessageDigest.getInstance("SHA-1").digest(passJson)))
                .toString().getBytes("UTF-8");
        PassParser good = new PassParser();
        // good is signed over the manifest itself and reads verifyState 0. bad is signed over {}
        // and reads 1, so the signature has to cover the manifest bytes.
        assertTrue(good.loadPass(signedPass(manifest, manifest).getPath()));
        good.verifySignature();
        assertEquals(0, good.verifyState);

        PassParser bad = new PassParser();
        bad.loadPass(signedPass(manifest, "{}".getBytes("UTF-8")).getPath());
        bad.verifySignature();
        assertEquals(1, bad.verifyState);
    }

    /** A .pkpass whose signature is a detached direct (no signed attributes) CMS signature of {@code signed}. */
    static File signedPass(byte[] manifest, byte[] signed) throws Exception {
        // A new RSA key pair signs a self-issued certificate with the same name as issuer and
        // subject and serial 1. It is valid from one day before now to one day after.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Pass Type ID");
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic()).build(signer);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // A direct signature has no signed attributes, so the RSA signature covers the content
        // digest alone.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setDirectSignature(true).build(signer, cert));
        generator.addCertificate(cert);
        // false leaves the content out of the CMS structure, so a verifier has to supply the
        // manifest bytes from the zip.
        byte[] signature = generator.generate(new CMSProcessableByteArray(signed), false).getEncoded();
        File file = File.createTempFile("signed", ".pkpass", dir());
        // The zip holds pass.json, manifest.json and signature in that order. Its pass.json is the
        // same G1 bytes that the caller's manifest hashes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            byte[][] contents = {PassFiles.passJson("generic", TYPE, "G1").toString().getBytes("UTF-8"), manifest, signature};
            String[] names = {"pass.json", "manifest.json", "signature"};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        return file;
    }
}
