package study.bible.women.helpers;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.database.BibleDatabaseHelper;
import pub.devrel.easypermissions.PermissionRequest;
import study.bible.women.AppState;
import study.bible.women.R;
import study.bible.women.activities.VersesActivity;

/**
 * The helpers the screens share: preferences, the database's text format, messages, sharing,
 * colours, the daily verse and its alarm, dialogs, the notification toolbar and the ads settings.
 * One instance, used as AppHelper.INSTANCE.
 */
public class AppHelper {

    public static final AppHelper INSTANCE = new AppHelper();

    private static final String TAG = "AppHelper";
    private static final String PREFS_NAME = "BiblePreferences";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";
    // Request code of the overlay settings screen; the fragments' onActivityResult re-checks it.
    private static final int REQUEST_OVERLAY = 45;
    // A "Later" answer keeps the rate dialog away for one day.
    private static final long RATE_SNOOZE = AlarmManager.INTERVAL_DAY;

    // Highlight colours in the order of the colour sheet; the mark code is the position plus one.
    private static final String[] COLOR_NAMES = {"SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue",
            "SoftMarineblue", "SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown"};
    private static final int[] COLOR_RES = {R.color.softGray, R.color.softBlue, R.color.softPink,
            R.color.softSkyblue, R.color.softMarineblue, R.color.softYellow, R.color.softOrange,
            R.color.softViolet, R.color.softGreen, R.color.softBrown};

    // Share-image backgrounds: pairs of gradient colours, dark enough for light text.
    private static final int[][] BACKGROUNDS = {
            {0xFF1A2A6C, 0xFF4A69BD}, {0xFF3E1F47, 0xFF8E44AD}, {0xFF0B3D2E, 0xFF2E8B57},
            {0xFF4B1D1D, 0xFFB03A2E}, {0xFF10324A, 0xFF1F7A8C}, {0xFF2C2C54, 0xFF706FD3},
            {0xFF3D2B1F, 0xFF9C6644}, {0xFF1B1B2F, 0xFF4E4E6A}, {0xFF14213D, 0xFFB5838D},
            {0xFF283618, 0xFF606C38}};

    /**
     * Vendor screens where the user lets the app start in the background; the first one that
     * resolves on the device is the one to open.
     */
    public final List<Intent> autostartIntents = Collections.unmodifiableList(Arrays.asList(
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
                    .setData(Uri.parse("mobilemanager://function/entry/AutoStart")),
            component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            component("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity")));

    private final Random random = new Random();
    private String cipherKeyName;
    private Cipher textCipher;

    private AppHelper() {
    }

    private static Intent component(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    // ---------------------------------------------------------------- preferences and state

    /**
     * The app's own preferences file, the one BibleDatabaseHelper and the screens share. Null when
     * there is no context yet.
     */
    public SharedPreferences getPreferences(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Start-up work of the home screen: marks the app as running and its home screen as alive,
     * and reads the ads settings.
     */
    public void initialize(Context context) {
        setAppRunning(context, true);
        getPreferences(context).edit().putBoolean("isActive", true).apply();
        initAds(context);
    }

    /**
     * Brings back what must keep running outside the screens: the notification toolbar, when it
     * is switched on.
     */
    public void initializeServices(Context context) {
        if (isToolbarEnabled(context) && !isToolbarUnsupported(context)) {
            startToolbar(context);
        }
    }

    /**
     * Resets the per-session counters when the home screen starts: the back presses counted
     * toward the exit dialog and the empty blessing results.
     */
    public void applyState(AppState state) {
        if (state == null) {
            return;
        }
        AppState.backCount = 0;
        AppState.exitFlag = false;
        AppState.blessingRetries = 0;
    }

    /**
     * False once the user has chosen to leave the app from an exit dialog; true again on the next
     * start of the home screen.
     */
    public void setAppRunning(Context context, boolean running) {
        if (context != null) {
            getPreferences(context).edit().putBoolean("appRunning", running).apply();
        }
    }

    /**
     * Stores whether the home screen is alive (pref "isActive"); initialize sets it when the home
     * screen starts.
     */
    public void setActive(boolean active, Activity activity) {
        if (activity != null) {
            getPreferences(activity).edit().putBoolean("isActive", active).apply();
        }
    }

    /**
     * True when a screen comes back although the user has left the app from the exit dialog.
     */
    public boolean shouldFinish(Activity activity) {
        return activity != null && !getPreferences(activity).getBoolean("appRunning", true);
    }

    /**
     * Call mode: the share screen was opened over a phone call. Leaving it clears the mode.
     */
    public void setCallMode(Context context, boolean callMode) {
        if (context != null) {
            getPreferences(context).edit().putBoolean("callMode", callMode).apply();
        }
    }

    // ---------------------------------------------------------------- text

    /**
     * Reads the database's text format: AES (ECB, PKCS5 padding) with the first 16 bytes of the
     * SHA-256 of the key, and the cipher text in Base64. Text that is not in this format comes
     * back unchanged.
     */
    public synchronized String decrypt(String text, String key) {
        if (text == null) {
            return null;
        }
        if (key == null) {
            key = "DEFAULT";
        }
        try {
            if (textCipher == null || !key.equals(cipherKeyName)) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
                textCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                textCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
                cipherKeyName = key;
            }
            byte[] plain = textCipher.doFinal(Base64.decode(text, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "decrypt: " + e);
            return text;
        } catch (Exception e) {
            // Not Base64, wrong length or wrong key: the text is taken as plain.
            textCipher = null;
            return text;
        }
    }

    /**
     * Turns a stored note date ("yyyy-MM-dd HH:mm:ss") into the device's medium date and short
     * time, e.g. "Mar 5, 2024, 7:30 PM". Anything else is returned as it is.
     */
    public String formatDate(String date) {
        if (date == null) {
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
            if (parsed == null) {
                return date;
            }
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The text shared for a verse: "Book chapter:verse text". "Other" and "WA" add the store link
     * (WhatsApp also gets the reference in bold); "FB" carries the link separately, so the text
     * goes alone.
     */
    public String buildShareText(Context context, String channel, String bookName, String chapter,
                                 String verseNumber, String verseText) {
        String reference = bookName + " " + chapter + ":" + verseNumber;
        String text = plainText(verseText);
        String link = STORE_URL + context.getPackageName();
        if ("WA".equals(channel)) {
            return "*" + reference + "* " + text + "\n\n" + link;
        } else if ("Other".equals(channel)) {
            return reference + " " + text + "\n\n" + link;
        }
        return reference + " " + text;
    }

    private String plainText(String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf('<') < 0 && text.indexOf('&') < 0) {
            return text.trim();
        }
        return Html.fromHtml(text).toString().trim();
    }

    /**
     * The language of a locale code such as "en_US", "pt-BR" or "es", in the device's language.
     */
    public String getLanguageName(String locale) {
        if (locale == null || locale.trim().isEmpty()) {
            return "";
        }
        String[] parts = locale.trim().split("[_-]");
        Locale loc = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        String name = loc.getDisplayName();
        return name.isEmpty() ? locale : name;
    }

    /**
     * Text size for the share image: the base size for short verses, then 1sp less for every 40
     * characters past 80, down to 60% of the base.
     */
    public float adjustTextSize(int baseSize, String text) {
        int length = text == null ? 0 : text.length();
        float size = baseSize - Math.max(0, length - 80) / 40f;
        return Math.max(size, baseSize * 0.6f);
    }

    // ---------------------------------------------------------------- messages and dialogs

    /**
     * A message at the bottom of the screen: a Snackbar on the given root, or a Toast when there
     * is none. length is "LONG" or "SHORT"; kind (0 copy, 1 favourite, 2 notes, 3 mark,
     * 4 offline) is logged with it.
     */
    public void showMessage(Context context, ViewGroup root, String text, String length, int kind) {
        boolean longMessage = "LONG".equals(length);
        Log.d(TAG, "message " + kind + ": " + text);
        if (root != null) {
            try {
                Snackbar.make(root, text, longMessage ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
                return;
            } catch (RuntimeException e) {
                // The root is in no suitable window or theme; a Toast still reaches the user.
                Log.w(TAG, "Snackbar not shown: " + e.getMessage());
            }
        }
        if (context != null) {
            Toast.makeText(context, text, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True while the user has neither rated nor declined and has not asked for "later" in the last
     * day, and the store can be reached.
     */
    public boolean canShowRateDialog(Context context) {
        return context != null && rateDialogAllowed(context) && isNetworkAvailable(context);
    }

    private boolean rateDialogAllowed(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs.getInt("rateMeNow", 0) != 0) {
            return false;
        }
        return System.currentTimeMillis() - prefs.getLong("rateMeLater", 0) >= RATE_SNOOZE;
    }

    /**
     * Asks the user to rate the app. "Rate now" opens the store, "No, thanks" ends the asking
     * (both set rateMeNow), "Later" or closing it waits a day. Returns the shown dialog, or null when nothing was
     * shown.
     */
    public Dialog showRateDialog(Context context, Activity activity) {
        if (activity == null || activity.isFinishing() || !rateDialogAllowed(activity)) {
            return null;
        }
        final Context appContext = activity.getApplicationContext();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setCancelable(true)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Analytics.INSTANCE.logEvent(appContext, "Rate dialog", "Click", "Rate");
                        rateApp(appContext);
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Analytics.INSTANCE.logEvent(appContext, "Rate dialog", "Click", "Later");
                        getPreferences(appContext).edit().putLong("rateMeLater", System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Analytics.INSTANCE.logEvent(appContext, "Rate dialog", "Click", "Never");
                        getPreferences(appContext).edit().putInt("rateMeNow", 1).apply();
                    }
                })
                .create();
        // Closing the dialog without an answer counts as "Later".
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                getPreferences(appContext).edit().putLong("rateMeLater", System.currentTimeMillis()).apply();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Opens the app's page in the store app, or on the web when no store app is there, and stops
     * the rate dialog from asking again.
     */
    public void rateApp(Context context) {
        if (context == null) {
            return;
        }
        getPreferences(context).edit().putInt("rateMeNow", 1).apply();
        String packageName = context.getPackageName();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            openUrl(context, STORE_URL + packageName);
        }
    }

    /**
     * Offers the notification toolbar (source names who asks, e.g. "tool"). "Show toolbar" turns it
     * on, "No, thanks" stops the offer (both set rateMeTool), "Later" leaves it for another run.
     * Null when the toolbar is already on or cannot work on this device.
     */
    public Dialog showToolDialog(Context context, final String source) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()
                || isToolbarEnabled(context) || isToolbarUnsupported(context)) {
            return null;
        }
        final Context appContext = context.getApplicationContext();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.tool_title)
                .setMessage(R.string.tool_message)
                .setCancelable(true)
                .setPositiveButton(R.string.tool_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Analytics.INSTANCE.logEvent(appContext, "Tool dialog", source, "Enable");
                        getPreferences(appContext).edit().putInt("rateMeTool", 1).putInt("toolbar_mode", 1).apply();
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("pref_toolbar", true).apply();
                        startToolbar(appContext);
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Analytics.INSTANCE.logEvent(appContext, "Tool dialog", source, "Never");
                        getPreferences(appContext).edit().putInt("rateMeTool", 1).apply();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Switches the view off for the given time, so a fast second tap does nothing.
     */
    public void disableTemporarily(final View view, int millis) {
        if (view == null) {
            return;
        }
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }

    // ---------------------------------------------------------------- links and sections

    /**
     * "str" (store) and "vid" (video) sections are shown only when their flag resource is "1".
     */
    public boolean isSectionEnabled(Context context, String key) {
        if (context == null) {
            return false;
        }
        if ("str".equals(key)) {
            return "1".equals(context.getString(R.string.section_store_enabled));
        } else if ("vid".equals(key)) {
            return "1".equals(context.getString(R.string.section_video_enabled));
        }
        return false;
    }

    /**
     * Opens a section's page: the app's web address (zsacrifiTaber) + key + "/" + package + ".html".
     */
    public void openSection(Context context, String key) {
        if (context == null || !isSectionEnabled(context, key)) {
            return;
        }
        openUrl(context, context.getString(R.string.zsacrifiTaber) + key + "/" + context.getPackageName() + ".html");
    }

    /**
     * Opens the address in the app that handles it, usually the browser or the store.
     */
    public void openUrl(Context context, String url) {
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app opens " + url);
        }
    }

    /**
     * Opens a chapter at a verse. from 1 (the share screen) shows the verse as the featured one,
     * as the daily verse does; 0 (the lists) only points at it. A missing chapter count is read
     * from the database.
     */
    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse,
                            int chapterCount, int from) {
        if (context == null) {
            return;
        }
        if (chapterCount <= 0 && AppState.databaseReady) {
            chapterCount = BibleDatabaseHelper.getInstance(context.getApplicationContext()).getChapterCount(bookId);
        }
        Intent intent = chapterIntent(context, bookId, chapter, verse, chapterCount, bookName, from == 1 ? 1 : 0);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the database like the helper's own lazy opens: kept open for the following calls. A
     * failed open gives its count back, so a later call tries again. True when it is open.
     */
    public boolean openDatabase(BibleDatabaseHelper database) {
        synchronized (database) {
            if (!database.isOpen()) {
                database.openDatabase();
                if (!database.isOpen()) {
                    database.closeDatabase();
                }
            }
            return database.isOpen();
        }
    }

    /** Closes the dialog if it shows; the window of the screen that opened it may already be gone. */
    public void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignore) {
                // The window of the calling screen is already gone.
            }
        }
    }

    /** The intent VersesActivity reads: a chapter, the verse to show (0: none) and Daily (1: the daily verse). */
    public Intent chapterIntent(Context context, int bookId, int chapter, int verse, int chapterCount,
                                String bookName, int daily) {
        Intent intent = new Intent(context, VersesActivity.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", daily);
        return intent;
    }

    // ---------------------------------------------------------------- installed apps and network

    public boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsappAvailable(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isFacebookAvailable(Context context) {
        return isPackageInstalled(context, "com.facebook.katana")
                || isPackageInstalled(context, "com.facebook.orca")
                || isPackageInstalled(context, "com.facebook.android")
                || isPackageInstalled(context, "com.facebook.lite");
    }

    public boolean isInstagramAvailable(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------- colours and views

    /**
     * The colour of a highlight name ("SoftGray" ... "SoftBrown"); an unknown name or "" gives the
     * plain row background.
     */
    public int getColorValue(Context context, String colorName) {
        int code = getColorId(colorName);
        if (code == 0) {
            return ContextCompat.getColor(context, R.color.qcoverBiznd);
        }
        return ContextCompat.getColor(context, COLOR_RES[code - 1]);
    }

    /**
     * The highlight name of a stored mark code (1 to 10), or "" for no mark.
     */
    public String getMarkColorId(int mark) {
        if (mark >= 1 && mark <= COLOR_NAMES.length) {
            return COLOR_NAMES[mark - 1];
        }
        return "";
    }

    /**
     * The mark code stored for a highlight name: 1 "SoftGray" to 10 "SoftBrown", 0 when unknown.
     */
    public int getColorId(String colorName) {
        if (colorName != null) {
            for (int i = 0; i < COLOR_NAMES.length; i++) {
                if (COLOR_NAMES[i].equalsIgnoreCase(colorName)) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Fades the view's background from one colour to the other. daily 1 means the row was shown in
     * the daily verse's inverted colours; its texts then get the normal text colour back.
     */
    public void animateHighlight(Context context, final View view, int fromColor, int toColor, int duration, int daily) {
        if (view == null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
        if (daily == 1 && context != null && view instanceof ViewGroup) {
            int background = ContextCompat.getColor(context, R.color.qcoverBiznd);
            int textColor = ContextCompat.getColor(context, R.color.dpvmsOblati);
            restoreTextColor((ViewGroup) view, background, textColor);
        }
    }

    private void restoreTextColor(ViewGroup group, int invertedColor, int textColor) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                restoreTextColor((ViewGroup) child, invertedColor, textColor);
            } else if (child instanceof TextView && ((TextView) child).getCurrentTextColor() == invertedColor) {
                ((TextView) child).setTextColor(textColor);
            }
        }
    }

    /**
     * The row view shown for a list position, or null when that row is off screen.
     */
    public View getViewAt(int position, ListView listView) {
        if (listView == null) {
            return null;
        }
        int index = position - listView.getFirstVisiblePosition();
        if (index < 0 || index >= listView.getChildCount()) {
            return null;
        }
        return listView.getChildAt(index);
    }

    /**
     * Smooth scrollbar for long chapters; the scrollbar fades out after the given milliseconds.
     */
    public void enableSmoothScroll(ListView listView, int fadeMillis) {
        if (listView == null) {
            return;
        }
        listView.setSmoothScrollbarEnabled(true);
        listView.setScrollBarFadeDuration(fadeMillis);
    }

    public int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Height of the action bar in pixels, 56dp when the theme does not say.
     */
    public int getTabsHeight(Context context) {
        TypedValue value = new TypedValue();
        Resources.Theme theme = context.getTheme();
        if (theme != null && (theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)
                || theme.resolveAttribute(android.R.attr.actionBarSize, value, true))) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return dpToPx(context, 56);
    }

    /**
     * Colours the status bar with the theme's dark primary colour, where the system allows it.
     */
    public void applyWindowStyle(Context context, Window window) {
        if (context == null || window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(value.data);
        }
    }

    /**
     * Applies the text size setting to the context's resources (1.0 normal, 1.2 larger ...).
     */
    public void applyFontScale(Context context, Configuration configuration, float scale) {
        if (context == null || configuration == null || configuration.fontScale == scale) {
            return;
        }
        Configuration updated = new Configuration(configuration);
        updated.fontScale = scale;
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        metrics.scaledDensity = scale * metrics.density;
        resources.updateConfiguration(updated, metrics);
    }

    // ---------------------------------------------------------------- share image

    /**
     * A random background for the share image, never the one shown last.
     */
    public int getImageBackground(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int last = prefs == null ? -1 : prefs.getInt("lastBackground", -1);
        int index = random.nextInt(BACKGROUNDS.length);
        if (index == last) {
            index = (index + 1) % BACKGROUNDS.length;
        }
        if (prefs != null) {
            prefs.edit().putInt("lastBackground", index).apply();
        }
        return index;
    }

    /**
     * The background for an index from getImageBackground: a diagonal gradient.
     */
    public Drawable getBackgroundDrawable(Context context, int index) {
        int[] colors = BACKGROUNDS[Math.abs(index) % BACKGROUNDS.length];
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
    }

    /**
     * Draws the view, as laid out on screen, into a bitmap on white. Null while it has no size.
     */
    public Bitmap getBitmapFromView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the image as fileName.jpg into the app's own pictures folder (subfolder folder, "" for
     * none), or its cache when there is no external storage, with the reference and text as the
     * image description. These folders need no storage permission, so requestPermission asks for
     * nothing here. replace false keeps an existing file and adds a number. Returns a content Uri
     * when a FileProvider "<package>.fileprovider" covers the folder, a file Uri otherwise, and
     * null when nothing could be written.
     */
    public Uri saveShareImage(Context context, Bitmap bitmap, boolean requestPermission, String reference,
                              String text, String fileName, String folder, boolean replace) {
        if (context == null || bitmap == null) {
            return null;
        }
        File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            base = new File(context.getCacheDir(), "shared");
        }
        File dir = folder == null || folder.isEmpty() ? base : new File(base, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create " + dir);
            return null;
        }
        String name = (fileName == null || fileName.isEmpty()) ? "verse" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(dir, name + ".jpg");
        for (int i = 1; !replace && file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file + ": " + e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, plainText(reference + " " + text));
            exif.saveAttributes();
        } catch (Exception e) {
            // The description is a nicety; the image itself is written.
            Log.d(TAG, "No image description: " + e);
        }
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (RuntimeException e) {
            return Uri.fromFile(file);
        }
    }

    // ---------------------------------------------------------------- daily verse and alarm

    /**
     * "8:00", the reminder time until the user picks one.
     */
    public String getDefaultTime() {
        return "8:00";
    }

    /**
     * Schedules (period "day" or "week") or cancels ("never") the broadcast action to AlarmReceiver
     * at time "H:M", and stores the time under prefKey in the default preferences. requestCode
     * tells alarms apart; daily goes to the receiver as extra "Daily".
     */
    public void setAlarm(int requestCode, String time, Context context, String period, String action,
                         int daily, String prefKey) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0].trim());
        int minute = Integer.parseInt(parts[1].trim());
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(prefKey, time).apply();

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("Daily", daily);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager == null) {
            return;
        }
        long interval;
        if ("day".equals(period)) {
            interval = AlarmManager.INTERVAL_DAY;
        } else if ("week".equals(period)) {
            interval = AlarmManager.INTERVAL_DAY * 7;
        } else {
            alarmManager.cancel(pendingIntent);
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already past today starts tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    /**
     * The verse of the day, the same all day: picked once a day from the blessings and kept in the
     * preferences. Entries: 0 chapter count, 1 text, 2 book id, 3 book name, 4 verse, 5 chapter,
     * 6 day (yyyyMMdd), 7 background. Empty when no verse can be read.
     */
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> verse = new ArrayList<>();
        if (context == null) {
            return verse;
        }
        SharedPreferences prefs = getPreferences(context);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(prefs.getString("dailyVerseDay", ""))) {
            verse = fromJson(prefs.getString("dailyVerse", null));
            if (verse.size() >= 8) {
                return verse;
            }
            verse.clear();
        }
        if (!AppState.databaseReady) {
            return verse;
        }
        BibleDatabaseHelper database = BibleDatabaseHelper.getInstance(context.getApplicationContext());
        ArrayList<String> blessing;
        int chapterCount;
        synchronized (database) {
            if (!openDatabase(database)) {
                return verse;
            }
            // Blessing layout: 0 verse, 1 book id, 2 chapter, 3 book name, 4 text.
            blessing = database.getBlessing();
            if (blessing.size() < 5) {
                return verse;
            }
            chapterCount = database.getChapterCount(Integer.parseInt(blessing.get(1)));
        }
        verse.add(String.valueOf(chapterCount));
        verse.add(blessing.get(4));
        verse.add(blessing.get(1));
        verse.add(blessing.get(3));
        verse.add(blessing.get(0));
        verse.add(blessing.get(2));
        verse.add(today);
        verse.add(String.valueOf(getImageBackground(context)));
        prefs.edit().putString("dailyVerseDay", today).putString("dailyVerse", new JSONArray(verse).toString()).apply();
        return verse;
    }

    private ArrayList<String> fromJson(String json) {
        ArrayList<String> list = new ArrayList<>();
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    // ---------------------------------------------------------------- permissions

    /**
     * True when the app may draw over other apps. Otherwise opens the system screen for it
     * (the fragment's onActivityResult sees the answer) and returns false.
     */
    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (context == null) {
            return false;
        }
        if (Settings.canDrawOverlays(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        try {
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivityForResult(intent, REQUEST_OVERLAY);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No overlay settings screen");
        }
        return false;
    }

    /**
     * The EasyPermissions request for one permission, with the app's rationale and dialog style.
     */
    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setRationale(context.getString(R.string.permission_rationale))
                .setPositiveButtonText(android.R.string.ok)
                .setNegativeButtonText(android.R.string.cancel)
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    // ---------------------------------------------------------------- notification toolbar

    /**
     * The toolbar needs notifications; it cannot work while the user has switched them off.
     */
    public boolean isToolbarUnsupported(Context context) {
        return context == null || !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * The "pref_toolbar" switch of the settings.
     */
    public boolean isToolbarEnabled(Context context) {
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void startToolbar(Context context) {
        if (context == null) {
            return;
        }
        try {
            ContextCompat.startForegroundService(context, new Intent(context, ToolbarService.class));
        } catch (RuntimeException e) {
            // The system refuses services started from the background; the next start of the
            // home screen tries again.
            Log.w(TAG, "Toolbar not started: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- ads and analytics

    /**
     * Reads which ad networks the fallback chain may use (prefs "admobEnabled", "facebookEnabled",
     * both on by default) and the last known location, when the user has allowed it.
     */
    public void initAds(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = getPreferences(context);
        AppState.admobEnabled = prefs.getBoolean("admobEnabled", true);
        AppState.facebookEnabled = prefs.getBoolean("facebookEnabled", true);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                Location location = locationManager == null ? null
                        : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    AppState.lastLocation = location;
                }
            } catch (RuntimeException e) {
                Log.d(TAG, "No location: " + e.getMessage());
            }
        }
    }

    /**
     * Makes sure the Facebook SDK, which counts the app's events, is started.
     */
    public void initAnalytics(Context context) {
        if (context == null || FacebookSdk.isInitialized()) {
            return;
        }
        try {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        } catch (RuntimeException e) {
            Log.w(TAG, "Facebook SDK not initialized: " + e.getMessage());
        }
    }

    /**
     * Where the ad chain starts (pref "adPlacement"): 0 none, 1 Facebook, 2 AdMob native, 3 web
     * banner, 4 AdMob banner. Facebook by default.
     */
    public int getAdPlacement(Context context) {
        return getPreferences(context).getInt("adPlacement", 1);
    }

    /**
     * 1 when the AdMob step loads a native ad, anything else for a banner (pref "adNativeType").
     */
    public int getNativeAdType(Context context) {
        return getPreferences(context).getInt("adNativeType", 1);
    }

    /**
     * A standard-height banner as wide as the screen, in dp.
     */
    public AdSize getAdSize(Context context, Activity activity) {
        DisplayMetrics metrics = (activity != null ? activity : context).getResources().getDisplayMetrics();
        int widthDp = Math.round(metrics.widthPixels / metrics.density);
        return new AdSize(widthDp, 50);
    }

    /**
     * Fills a native ad view from the ad: its first text is the headline, the second the body
     * (only with showBody), its first button the call to action.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView, boolean showBody) {
        if (nativeAd == null || adView == null) {
            return;
        }
        List<TextView> texts = new ArrayList<>();
        collectTexts(adView, texts);
        Button action = null;
        TextView headline = null;
        TextView body = null;
        for (TextView view : texts) {
            if (view instanceof Button) {
                if (action == null) {
                    action = (Button) view;
                }
            } else if (headline == null) {
                headline = view;
            } else if (body == null) {
                body = view;
            }
        }
        if (headline != null && nativeAd.getHeadline() != null) {
            headline.setText(nativeAd.getHeadline());
            adView.setHeadlineView(headline);
        }
        if (body != null) {
            if (showBody && nativeAd.getBody() != null) {
                body.setText(nativeAd.getBody());
                body.setVisibility(View.VISIBLE);
                adView.setBodyView(body);
            } else {
                body.setVisibility(View.GONE);
            }
        }
        if (action != null) {
            if (nativeAd.getCallToAction() != null) {
                action.setText(nativeAd.getCallToAction());
                action.setVisibility(View.VISIBLE);
                adView.setCallToActionView(action);
            } else {
                action.setVisibility(View.GONE);
            }
        }
        adView.setNativeAd(nativeAd);
    }

    private void collectTexts(ViewGroup group, List<TextView> texts) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add((TextView) child);
            } else if (child instanceof ViewGroup) {
                collectTexts((ViewGroup) child, texts);
            }
        }
    }
}
