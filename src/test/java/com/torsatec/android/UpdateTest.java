/*
 * Checks the update path against the local backend: Updater.check turns the latest.json built for
 * the APK named by backend.data's update_apk into a manifest, Updater.download fetches that APK
 * into the cache and verifies hash and signers, and the settings screen joins both with the
 * install-permission prompt. Tests rewrite update_apk, and the @After method restores it.
 * packages() must run before any download, because the signer check asks Robolectric's package
 * manager.
 */
package com.torsatec.android;

import static com.torsatec.android.AccountTest.EMAIL;
import static com.torsatec.android.AccountTest.PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class UpdateTest extends Harness {
    /**
     * The file a successful download must leave; the content URI asserted at the end maps to this
     * path under the cache directory.
     */
    final File target = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "updates/TorsaTec.apk");

    /**
     * backend.data is one shared object, and the check test switches update_apk to 0.3.7 and to
     * the beta name, so each test resets it to 0.3.8.
     */
    @After public void latest() throws Exception { backend.data.put("update_apk", "PaloyanVPN-0.3.8.apk"); }

    /**
     * Wraps one signature, given as hex, in a SigningInfo through its Robolectric shadow, so a
     * test can make signers match or differ.
     */
    static SigningInfo signers(String signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(signature)});
        return info;
    }

    /** Tells the host's package manager the installed signers and what the downloaded archive holds. */
    void packages(String installed, String archive) throws Exception {
        ShadowPackageManager manager = shadowOf(app.getPackageManager());
        manager.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signers(installed);
        PackageInfo update = new PackageInfo();
        update.packageName = app.getPackageName();
        // 18 matches the version_code the manifest reports for 0.3.8.
        update.setLongVersionCode(18);
        update.signingInfo = signers(archive);
        // Registered under target's absolute path, so this info is found only for a download saved
        // at that exact file.
        manager.setPackageArchiveInfo(target.getAbsolutePath(), update);
    }

    @Test public void checkFindsOnlyANewerVersionWithAValidPath() throws Exception {
        JSONObject manifest = Updater.check(app.api);
        assertEquals(18, manifest.getInt("version_code"));
        assertEquals("/downloads/android/PaloyanVPN-0.3.8.apk", manifest.getString("path"));
        backend.data.put("update_apk", "PaloyanVPN-0.3.7.apk");
        // 0.3.7 is the installed version shown in settings, so an equal version gives no update.
        assertNull(Updater.check(app.api));
        // The beta file has the same bytes as the 0.3.8 APK, so the refusal below can only come
        // from its name and path.
        Files.copy(new File("target/stub-apks/PaloyanVPN-0.3.8.apk").toPath(), new File("target/stub-apks/TorsaTec-beta.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        backend.data.put("update_apk", "TorsaTec-beta.apk");
        try { Updater.check(app.api); fail(); } catch (IOException refused) { assertEquals("Некорректный манифест Android-обновления", refused.getMessage()); }
    }

    @Test public void downloadKeepsOnlyAnApkThatPassesEveryCheck() throws Exception {
        JSONObject manifest = Updater.check(app.api);
        packages("0a0b", "0a0b");
        assertEquals(target, Updater.download(app, app.api, manifest));
        assertTrue(target.isFile());
        String sha = manifest.getString("sha256");
        // Changes only the first hex digit, e.g. "ab12…" becomes "0b12…", keeping the length so
        // only the value mismatches.
        manifest.put("sha256", (sha.charAt(0) == '0' ? "1" : "0") + sha.substring(1));
        try { Updater.download(app, app.api, manifest); fail(); } catch (IOException refused) { assertEquals("Контрольная сумма APK не совпадает", refused.getMessage()); }
        // A rejected download must be deleted, not left for installing.
        assertFalse(target.exists());
        manifest.put("sha256", sha);
        // The hash is valid again, so only the signers differ: installed 0a0b against archive
        // 0c0d.
        packages("0a0b", "0c0d");
        try { Updater.download(app, app.api, manifest); fail(); } catch (IOException refused) { assertEquals("Подпись обновления не совпадает с установленным приложением", refused.getMessage()); }
        assertFalse(target.exists());
    }

    @Test public void settingsShowGatewayAndVersionsAndInstallAsksForPermissionFirst() throws Exception {
        MainActivity activity = signIn(EMAIL, PASSWORD);
        click(activity, "Настройки");
        assertEquals("Шлюз: " + backend.base, find(activity, "Шлюз:").getText().toString());
        assertEquals("Xray: stand-in", find(activity, "Xray:").getText().toString());
        assertEquals("Версия приложения: 0.3.7", find(activity, "Версия приложения:").getText().toString());
        packages("0a0b", "0a0b");
        click(activity, "Проверить обновления");
        // Without permission to request installs, the first tap must show the permission dialog
        // rather than download.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Разрешить обновления", shadowOf(dialog).getTitle().toString());
        // With the permission granted, the second tap downloads and opens the installer with
        // ACTION_VIEW.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(activity, "Проверить обновления");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.torsatec.android.updates/updates/TorsaTec.apk", install.getData().toString());
        assertEquals("Обновление скачано", message(activity));
    }
}
