package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.ContactDao;
import com.velrania.mobinetwork2.exception.InvalidContactException;
import com.velrania.mobinetwork2.scanner.BarcodeScannerActivity;
import com.velrania.mobinetwork2.settings.Settings;

import java.time.Duration;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ScanFragmentTest extends AppTestBase {

    static final String BADGE = "BEGIN:VCARD\nVERSION:3.0\nFN:Ada Lovelace\nORG:Analytical Engines\nEMAIL;TYPE=work:ada@analytical.example\nUID:G-1001\nEND:VCARD";
    static final byte[] KEY = "0123456789abcdef".getBytes();
    static final byte[] IV = "fedcba9876543210".getBytes();

    MainActivity main;

    @Before
    public void startWithAuthor() {
        app.getSharedPreferences("MobiNetworkPreferences", 0).edit().putString("author", "Sam").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main = startMain();
    }

    /**
     * Scans through the "scan" button and BarcodeScannerActivity, hands its result back to
     * MainActivity, and returns the profile opened for it, if any.
     */
    static Intent singleScan(MainActivity main, String content) {
        main.findViewById(R.id.scanButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, request.intent).setup().get();
        scanner.handleResult(new Result(content, null, null, BarcodeFormat.QR_CODE));
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    static String cipher(String plain, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return "E:" + Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes()));
    }

    Contact stored(String uid) {
        return (Contact) dao.findOne("Contact", ContactDao.Properties.Uid.eq(uid));
    }

    @Test
    public void singleScanStoresTheContactAndOpensItsProfileOnce() {
        Intent profile = singleScan(main, BADGE);

        assertEquals(ContactActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("G-1001", profile.getStringExtra("uid"));
        Contact contact = stored("G-1001");
        assertEquals("Ada Lovelace", contact.getIdentity());
        assertEquals("ada@analytical.example", contact.getEmail());
        assertEquals("Sam", contact.getAuthor());
        assertNull(contact.getSyncedDate());

        singleScan(main, BADGE.replace("Ada Lovelace", "Ada L."));
        assertEquals(1, dao.countEntitites("Contact"));
        assertEquals("Ada Lovelace", stored("G-1001").getIdentity());
    }

    @Test
    public void continuousScanStoresEachBroadcastWithoutOpeningAProfile() throws Exception {
        main.findViewById(R.id.continuousScanButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<BarcodeScannerActivity> scanning = Robolectric.buildActivity(BarcodeScannerActivity.class, started).setup();
        BarcodeScannerActivity scanner = scanning.get();

        scanner.handleResult(new Result(BADGE, null, null, BarcodeFormat.QR_CODE));
        scanner.handleResult(new Result(BADGE.replace("G-1001", "G-1002"), null, null, BarcodeFormat.QR_CODE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, dao.countEntitites("Contact"));
        assertEquals("Contact scanned", lastToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Left before the camera's restart delay: the camera stays closed and no receiver is left
        scanning.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(field(field(scanner, "mScannerView"), "mCameraHandlerThread"));
        scanning.stop().destroy();
        assertEquals(0, receivers(ScanFragment.StopScannerNotification));
    }

    @Test
    public void scannerStartsTheCameraOnceItsPermissionIsGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.scanButton).performClick();
        ActivityController<BarcodeScannerActivity> scanning = Robolectric.buildActivity(BarcodeScannerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        BarcodeScannerActivity scanner = scanning.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);

        // The permission dialog pauses the scanner
        scanning.pause();
        assertFalse(scanner.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        scanning.resume();
        assertNotNull(field(field(scanner, "mScannerView"), "mCameraHandlerThread"));
    }

    @Test
    public void cipheredBadgeIsReadWithTheStoredKeyOnly() throws Exception {
        String badge = cipher(BADGE, KEY);

        singleScan(main, badge);
        assertEquals("Unable to decipher the QR code", lastToast());

        Settings.setQrCodeCipheringKey(app, Base64.getEncoder().encodeToString("another key 0123".getBytes()));
        Settings.setQrCodeCipheringIv(app, Base64.getEncoder().encodeToString(IV));
        singleScan(main, badge);
        assertEquals("Unable to decipher the QR code", lastToast());
        assertEquals(0, dao.countEntitites("Contact"));

        Settings.setQrCodeCipheringKey(app, Base64.getEncoder().encodeToString(KEY));
        assertEquals("G-1001", singleScan(main, badge).getStringExtra("uid"));
        assertEquals("Analytical Engines", stored("G-1001").getEntreprise());
    }

    @Test
    public void badgeThatIsNoVCardOrHasNoUidIsRefused() {
        assertNull(singleScan(main, "hello"));
        assertEquals("Invalid code", lastToast());
        assertNull(singleScan(main, BADGE.replace("UID:G-1001\n", "")));
        assertEquals("Invalid code", lastToast());
        assertEquals(0, dao.countEntitites("Contact"));
    }

    @Test
    public void vCardRules() throws Exception {
        Contact contact = new Contact();
        contact.setupWithData("BEGIN:VCARD\r\nN:Lovelace;Ada\r\nFN;CHARSET=UTF-8:Ada Lovelace\r\nORG:Analytical Engines\r\n"
                + "TEL;TYPE=cell:+44 1\r\nEMAIL:ada@analytical.example\r\nADR;TYPE=work:;;12 Square;London;;W1;UK\r\nUID:G-1\r\nEND:VCARD");
        assertEquals("Ada Lovelace", contact.getIdentity());
        assertEquals("Analytical Engines", contact.getEntreprise());
        assertEquals("+44 1", contact.getPhoneNumber());
        assertEquals("ada@analytical.example", contact.getEmail());
        assertEquals("12 Square, London, W1, UK", contact.getAddress());
        assertEquals("G-1", contact.getUid());
        assertEquals(false, contact.getBeingEdited());

        Contact partial = new Contact();
        partial.setupWithData("BEGIN:VCARD\nUID:G-2\nEND:VCARD");
        assertNull(partial.getIdentity());
        assertNull(partial.getAddress());

        for (String invalid : new String[]{"FN:No begin\nUID:G-3", "BEGIN:VCARD\nFN:No uid\nEND:VCARD"}) {
            try {
                new Contact().setupWithData(invalid);
                fail(invalid);
            } catch (InvalidContactException expected) {
            }
        }
    }
}
