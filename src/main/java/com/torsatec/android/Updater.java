/*
 * Self-update flow: check fetches a small JSON manifest, download fetches and verifies the APK it
 * names, and install hands that file to the system installer. The manifest from check is meant to
 * be passed to download, which rechecks its path and relies on its sha256 and version_code.
 * download always writes one fixed file in the cache's updates folder and deletes it on any
 * failure. A returned File has therefore passed the size, hash, package, version and signer
 * checks.
 */
package com.torsatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Updater {
    /**
     * Returns null for a 404 or a version_code not above this build's VERSION_CODE, and returns
     * the manifest otherwise. Any other status throws, as do malformed JSON and absent keys,
     * because getLong and getString throw JSONException.
     */
    static JSONObject check(ApiClient api) throws Exception {
        HttpsURLConnection connection = api.downloadConnection("/downloads/android/latest.json");
        try {
            int code = connection.getResponseCode();
            if (code == 404) return null;
            if (code != 200) throw new IOException("Канал обновлений временно недоступен");
            try (InputStream input = connection.getInputStream()) {
                JSONObject manifest = new JSONObject(ApiClient.readLimited(input, 32768));
                if (manifest.getLong("version_code") <= BuildConfig.VERSION_CODE) return null;
                // sha256 must be exactly 64 hex digits in either case; download later compares it
                // case-insensitively with lowercase hex.
                if (!validPath(manifest.getString("path")) || !manifest.getString("sha256").matches("[a-fA-F0-9]{64}"))
                    throw new IOException("Некорректный манифест Android-обновления");
                return manifest;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The whole path must match: a file name ending in three dot-separated numbers and .apk,
     * directly under /downloads/android/. Extra segments or a query string fail.
     */
    static boolean validPath(String path) {
        return path.matches("/downloads/android/PaloyanVPN-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk");
    }

    /**
     * The path is checked again because download accepts any manifest, not only one returned by
     * check.
     */
    static File download(Context context, ApiClient api, JSONObject manifest) throws Exception {
        String path = manifest.getString("path");
        if (!validPath(path)) throw new IOException("Некорректный адрес APK");
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Не удалось создать папку обновления");
        // Every download overwrites this same file.
        File target = new File(directory, "TorsaTec.apk");
        HttpsURLConnection connection = api.downloadConnection(path);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Не удалось скачать обновление");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Hashes while writing and aborts once more than 160 MiB (167,772,160 bytes)
                    // has been read. The check runs before the chunk that crosses the limit is
                    // written.
                    total += read; if (total > 160L * 1024 * 1024) throw new IOException("Слишком большой APK");
                    digest.update(buffer, 0, read); output.write(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder(64);
            // Masking with 255 turns a negative byte such as -1 into 255, so it prints as "ff" and
            // not as a sign-extended value.
            for (byte item : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 255));
            if (!hex.toString().equalsIgnoreCase(manifest.getString("sha256"))) throw new IOException("Контрольная сумма APK не совпадает");
            // After the hash matches, the archive is parsed. Its package must equal this app's,
            // and its version code must equal the manifest's and be strictly higher than the
            // installed one.
            PackageManager packageManager = context.getPackageManager();
            PackageInfo currentInfo = packageManager.getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                target.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)
                    || archiveInfo.getLongVersionCode() != manifest.getLong("version_code")
                    || archiveInfo.getLongVersionCode() <= currentInfo.getLongVersionCode())
                throw new IOException("APK не соответствует приложению или версии");
            // Signer arrays are compared in order, element by element. A null signingInfo on
            // either side is rejected.
            if (archiveInfo.signingInfo == null || currentInfo.signingInfo == null
                    || !Arrays.equals(archiveInfo.signingInfo.getApkContentsSigners(),
                    currentInfo.signingInfo.getApkContentsSigners()))
                throw new IOException("Подпись обновления не совпадает с установленным приложением");
        } catch (Throwable error) {
            // Drop a partial or rejected APK
            connection.disconnect();
            // The output stream is already closed by try-with-resources here. The original error
            // is rethrown unchanged after cleanup.
            if (target.exists()) target.delete();
            throw error;
        }
        // Disconnects here on success because the catch has already done so on failure.
        connection.disconnect();
        return target;
    }

    static void install(Activity activity, File apk) {
        // Without install permission, the dialog's button opens this package's unknown-sources
        // setting and the method returns, so the user must call install again later.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setTitle("Разрешить обновления").setMessage("Разрешите установку обновлений от TorsaTec в настройках Android, затем снова откройте «Обновления».")
                .setPositiveButton("Настройки", (dialog, id) -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())))).setNegativeButton("Позже", null).show();
            return;
        }
        // The authority must match a FileProvider declared as package name plus ".updates" that
        // covers the cache updates folder. The read grant lets the installer open the content URI.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
