/*
 * Static helpers shared by the screens: dialogs and toasts, location and permission requests, the
 * network check, text, date and currency formatting, distance, and AES encryption of text. Dates
 * are written and read with Locale.US and DATE_TIME_PATTERN, so formatDateTime's text parses back
 * with parseDate. The dialog helpers build and show an AlertDialog at once, so they need an
 * Activity that is still running. The class holds only constants and static methods and cannot be
 * made.
 */
package it.veltalix.charlieqr.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.location.LocationTracker;

/**
 * Funzioni di utilità: dialoghi, formati, rete, permessi e cifratura delle password salvate.
 */
public final class Utils {

    // Formato delle date usate come chiave degli ordini salvati (scritto e riletto uguale).
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Its 16 ASCII characters give 16 bytes, which is an AES-128 key. The same key is used both
     * ways, so changing it stops earlier encrypted text from decrypting correctly.
     */
    private static final byte[] DEFAULT_KEY = "cHaRlIeQr-k3y#16".getBytes(StandardCharsets.UTF_8);
    /**
     * ECB with PKCS5 padding needs no IV. The output is the input rounded up to the next 16-byte
     * block: 5 bytes give 16, and 16 bytes give 32.
     */
    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    /**
     * Public so a screen's permission result can be matched against it.
     */
    public static final int REQ_LOCATION = 1001;
    private static final int REQ_STORAGE = 1002;

    private Utils() {
    }

    /**
     * The OK button has no listener, so it only closes the dialog.
     */
    public static void showAlert(String title, String msg, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(activity.getString(R.string.dialog_ok), null)
                .show();
    }

    /**
     * duration: Toast.LENGTH_SHORT/LENGTH_LONG (0/1) or milliseconds (3500 and more = long).
     */
    public static void showToast(String msg, Activity activity, int duration) {
        int length;
        // The values 0 and 1 are taken as Toast constants. Any other number is read as
        // milliseconds: 2000 gives short, and 5000 gives long.
        if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) {
            length = duration;
        } else {
            length = duration >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        }
        Toast.makeText(activity, msg, length).show();
    }

    /**
     * Yes and No share one listener, which tells them apart by its which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE).
     */
    public static void showConfirmDialog(String title, String msg, Activity activity,
                                         DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(activity.getString(R.string.btn_yes), listener)
                .setNegativeButton(activity.getString(R.string.btn_no), listener)
                .show();
    }

    /**
     * Not cancelable, so back or a tap outside cannot close it. The user can close it only with
     * OK, which calls the listener.
     */
    public static void showNeutralDialog(String title, String msg, Activity activity,
                                         DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNeutralButton(activity.getString(R.string.dialog_ok), listener)
                .show();
    }

    /**
     * A null label leaves that button out.
     */
    public static void showCustomDialog(String title, String msg, String positive, String negative,
                                        String neutral, Activity activity,
                                        DialogInterface.OnClickListener listener) {
        // All buttons share one listener, which tells them apart by which. With all three labels
        // null the dialog has no buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg);
        if (positive != null) {
            builder.setPositiveButton(positive, listener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, listener);
        }
        builder.show();
    }

    /**
     * The positive button opens the settings screen named by settingsAction.
     */
    public static void showLocationSettingsDialog(final Activity activity, String title, String msg,
                                                  final String settingsAction) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(activity.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The action string becomes an Intent action. For example,
                        // Settings.ACTION_LOCATION_SOURCE_SETTINGS opens the location settings.
                        // The cancel button just closes the dialog.
                        activity.startActivity(new Intent(settingsAction));
                    }
                })
                .setNegativeButton(activity.getString(R.string.msg_dialog_btn_cancel), null)
                .show();
    }

    /**
     * Creates the LocationTracker if needed, points it at this screen and starts its updates; with prompt, asks to turn
     * the GPS on when it is off.
     */
    public static void checkLocationSettings(Activity activity, boolean prompt) {
        LocationTracker tracker = LocationTracker.create(activity);
        // Updates start before the GPS check, whether or not the prompt is then shown.
        tracker.startUpdates();
        // Without prompt, a disabled GPS is not reported.
        if (prompt && !tracker.isGpsEnabled()) {
            showLocationSettingsDialog(activity,
                    activity.getString(R.string.msg_dialog_gps_title),
                    activity.getString(R.string.msg_dialog_gps_body),
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        }
    }

    public static void requestLocationPermission(Activity activity) {
        requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, REQ_LOCATION);
    }

    public static void requestStoragePermission(Activity activity) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQ_STORAGE);
    }

    private static void requestPermission(Activity activity, String permission, int requestCode) {
        // Before API 23 permissions are granted at install, so nothing is asked; a permission
        // already granted is not asked again either. The user's answer comes back to the
        // activity's onRequestPermissionsResult with requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no network, which reads as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * For example 12.5 gives "€ 12,50".
     */
    public static String formatCurrency(double value) {
        // Locale.ITALY puts a comma before the decimals, and %.2f rounds half up. For example,
        // 3.457 gives "€ 3,46" and -2 gives "€ -2,00".
        return "\u20ac " + String.format(Locale.ITALY, "%.2f", value);
    }

    /**
     * The text that parseDate(text, "yyyy-MM-dd HH:mm:ss.SSS") reads back.
     */
    public static String formatDateTime(Date date) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe.
        // Locale.US keeps the digits ASCII, and the device's default time zone is used both here
        // and in parseDate.
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            // null becomes a ParseException, so callers catch a single exception type.
            // OrderDateComparator relies on this.
            throw new ParseException("null date", 0);
        }
        // SimpleDateFormat is lenient by default, so an out-of-range field rolls over instead of
        // failing, and text after the pattern is ignored.
        return new SimpleDateFormat(pattern, Locale.US).parse(text);
    }

    public static String formatDate(Date date, String pattern) {
        // Uses the default locale, unlike formatDateTime, so month and day names follow the device
        // language and may not parse back with parseDate.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The versionName of the installed app, e.g. "1.0b1"; "" if it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // A manifest without versionName gives null, which is also mapped to "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Great-circle distance (haversine) in metres.
     */
    public static int distanceInMeters(double lat1, double lon1, double lat2, double lon2) {
        // Uses a sphere of radius 6,371,000 m. For example, 0.001 degree of latitude gives about
        // 111 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Rounded to whole metres. An int easily holds the largest possible result, about 20,015
        // km.
        return (int) Math.round(6371000d * c);
    }

    /**
     * AES with the fixed default key; the result is Base64 text.
     */
    public static String encryptWithDefaultKey(String text) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DEFAULT_KEY, "AES"));
            byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            // Any failure, including a null text that throws NullPointerException, becomes the
            // unchecked IllegalStateException.
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Reverses encryptWithDefaultKey: it trims, decodes the Base64, then decrypts. Bad Base64 or a
     * padding error, as from another key, ends in IllegalStateException.
     */
    public static String decryptWithDefaultKey(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DEFAULT_KEY, "AES"));
            byte[] out = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    /**
     * Removes "|", "#", CR and LF (they break the stored order rows) and trims; null gives "".
     */
    public static String stripSeparators(String text) {
        if (text == null) {
            return "";
        }
        // For example, " a|b#c\n " gives "abc".
        return text.replace("|", "").replace("#", "")
                .replace("\r", "").replace("\n", "").trim();
    }

    /**
     * Accepts only whole numbers in int range with an optional sign. "-12" is true, while "1.5", "
     * 7" and "3000000000" are false. null is false too, because parseInt throws
     * NumberFormatException for it.
     */
    public static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * "it", "it_IT", "it-IT" give "it-IT"; "en..." gives "en-US"; another "xx" gives "xx-XX";
     * null or empty gives "it-IT".
     */
    public static String getLanguageTag(String lang) {
        if (lang == null || lang.trim().isEmpty()) {
            return "it-IT";
        }
        // Only the part before the first - or _ counts, lower-cased, so "EN_gb" gives "en". "-x"
        // leaves "", which falls back to it-IT.
        String code = lang.trim().split("[-_]")[0].toLowerCase(Locale.ROOT);
        if (code.isEmpty() || code.equals("it")) {
            return "it-IT";
        }
        if (code.equals("en")) {
            return "en-US";
        }
        // For example, "fr" gives "fr-FR" and "de_AT" gives "de-DE".
        return code + "-" + code.toUpperCase(Locale.ROOT);
    }
}
