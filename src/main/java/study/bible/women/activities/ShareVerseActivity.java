/*
 * Shows one Bible verse over a background image as a shareable card, fills an ad container with
 * one of several ad kinds, and shares the rendered card as a JPEG through the system chooser.
 * onCreate takes the verse from intent extras, saved state or the database's getBlessing list. It
 * then posts a runnable that measures the ad container and uses the height to pick both the verse
 * text size and the native ad layouts. The loaders for Facebook native, AdMob native and AdMob
 * banner ads fall back to one another when they fail, and they share the adAttempts counter; once
 * it passes 6, the web banner loads instead. Share clicks render the root layout into a bitmap,
 * the permission callbacks repeat the share chosen by request code, and the lifecycle methods
 * pause, resume and destroy whichever ad views were created.
 */
package study.bible.women.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import study.bible.women.AppState;
import study.bible.women.BaseActivity;
import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.util.CustomTextView;

/**
 * Fields used here but not declared here, such as context, prefs, database, appHelper and
 * analytics, are inherited from BaseActivity. The EasyPermissions callbacks let a storage
 * permission result resume a pending share.
 */
public class ShareVerseActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * The current verse and where it sits in the book. onCreate fills these from one of three
     * sources, a shuffle click in call mode replaces them, and onSaveInstanceState writes them
     * out.
     */
    private String verseText;
    private String bookName;
    private int verseNumber;
    private int chapterNumber;
    private int bookId;
    private int chapterCount;
    /**
     * Image id passed to appHelper.getBackgroundDrawable when the card is first built; the shuffle
     * click sets a new background without changing this value.
     */
    private int backgroundId;
    private CustomTextView verseTextView;
    private TextView referenceView;
    private RelativeLayout rootLayout;
    private NativeAdView admobNativeView;
    private WebView webView;
    /**
     * Set by the web banner's client when a load error arrives and cleared when a page starts;
     * onPageFinished reads it to hide the WebView.
     */
    private boolean webError;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private AdView adView;
    /**
     * Read from the extras or the saved state and written back on save; nothing else in this class
     * reads it.
     */
    private String refSource;

    /**
     * True when the verse came from getBlessing rather than from extras; it makes the shuffle
     * click fetch a fresh verse. It is not saved, so after a restore from saved state it stays
     * false.
     */
    private boolean openedFromCall;
    /**
     * Raw verse row from database.getBlessing: index 0 is the verse number, 1 the book id, 2 the
     * chapter, 3 the book name and 4 the verse text.
     */
    private ArrayList<String> verseData;
    private String fromSource;
    private String referenceText;
    private AppCompatActivity activity;
    /**
     * Base sp size set by the container-measuring runnable; a shuffle click reuses it, so it must
     * be set before any click that resizes the text.
     */
    private int verseTextSize;
    /**
     * One counter shared by all three ad loaders. Each loader gives up and loads the web banner
     * once the counter exceeds 6; it starts at 1, so five increments reach the cap.
     */
    private int adAttempts = 1;
    /**
     * Layouts inflated for AdMob native ads and Facebook native ads. onCreate sets defaults and
     * the measuring runnable replaces them, so an ad that finishes loading before that runnable
     * runs uses the defaults.
     */
    private int nativeLayoutRes;
    private int innerLayoutRes;
    /**
     * Stored font-size step from prefs, turned into a font scale in onResume.
     */
    private int fontSizeSetting;
    private LinearLayout adContainer;

    /**
     * The most recently posted measuring runnable. A later post overwrites this reference, so
     * onPause and onDestroy can only remove the latest one.
     */
    private Runnable adRunnable;
    private NativeAd facebookNativeAd;
    private NativeAdLayout facebookAdLayout;
    private LinearLayout facebookAdContent;
    private NativeAdListener facebookListener;
    private MediaView facebookMediaView;
    private MediaView facebookCoverView;
    /**
     * Base file name for the saved share image, built once in onCreate from the package name and
     * the verse location.
     */
    private String shareFileName;
    /**
     * True when the pre-Lollipop layout was chosen; it selects a different image resource for the
     * shuffle button.
     */
    private boolean legacyLayout;

    @Override
    public boolean onSupportNavigateUp() {
        // Sends up-navigation through onBackPressed so the call-mode exit logic also runs.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int layoutId;
        // Chooses the layout by API level; the legacy layout also sets legacyLayout for the later
        // image choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutId = R.layout.threesc_might;
        } else {
            layoutId = R.layout.ehbup_valle;
            legacyLayout = true;
        }
        setContentView(layoutId);
        activity = this;
        ActionBar ab = getSupportActionBar();
        // appHelper applies the window styling before the views are looked up.
        appHelper.applyWindowStyle(context, getWindow());
        rootLayout = findViewById(R.id.hjudgeIxbrj);
        adContainer = findViewById(R.id.dshiloniDista);
        verseTextView = findViewById(R.id.itemptiDedicat);
        referenceView = findViewById(R.id.vbrawlinBrough);
        TextView pkgName = findViewById(R.id.jharmlesGvfsk);
        // The verse and reference stay empty until the measuring runnable sets them with the
        // computed text size, so the card appears blank for the first layout pass.
        verseTextView.setText("");
        referenceView.setText("");
        pkgName.setText("");
        pkgName.setText(context.getPackageName());

        // Default layout
        nativeLayoutRes = R.layout.rwuoq_vzoen;
        innerLayoutRes = R.layout.unbeli_asleep;

        // The action bar may be null with some themes, so it is hidden only when present.
        if (ab != null) {
            ab.hide();
        }

        if (analytics != null) {
            analytics.logScreen(ShareVerseActivity.this, "After");
        }
        // Either the purchase flag or the no-banner flag in prefs turns off every ad loader below.
        boolean premium = prefs.getBoolean("isPurchased", false);
        boolean noads = prefs.getBoolean("noBanner", false);
        fontSizeSetting = prefs.getInt("fontSize", 0);

        // Resets the shared AppState.pendingAction value each time this screen is created.
        AppState.pendingAction = 0;

        //admod integration - native, banner, web banner
        if (appHelper.isNetworkAvailable(context)) {
            if (!noads && !premium) {

                // Placement 0 clears the container and then behaves like 1; 2, 3 and 4 start
                // directly at AdMob native, the web banner and the AdMob banner. Any other value
                // loads no ad, and the fallback chain is reached only from these entry points.
                int adPlacement = appHelper.getAdPlacement(context);
                switch (adPlacement) {
                    case 0:
                        // remove any view if available
                        if (adContainer != null) {
                            adContainer.removeAllViews();
                        }
                        loadFacebookNative();
                        break;
                    case 1:
                        loadFacebookNative();
                        break;
                    case 2:
                        loadAdmobNative();
                        break;
                    case 3:
                        loadWebBanner();
                        break;
                    case 4:
                        loadAdmobBanner();
                        break;
                }
            }
        }

        // getBlessing is read straight away in every path, so the database must be open before it.
        if (!database.isOpen()) database.openDatabase();
        verseData = database.getBlessing();
        Bundle param = getIntent().getExtras();
        // There are three sources, in priority order: intent extras, then saved state (used only
        // when there are no extras), then a fresh blessing from the database.
        if (param != null) {
            fromSource = param.getString("from");
            refSource = param.getString("ref");
            // Call mode ignores the verse extras and uses the blessing row; an empty row leaves
            // every verse field at its default.
            if (fromSource != null && fromSource.equals("call")) {
                openedFromCall = true;
                if (verseData.size() > 0) {
                    verseText = verseData.get(4);
                    bookName = verseData.get(3);
                    verseNumber = Integer.parseInt(verseData.get(0));
                    chapterNumber = Integer.parseInt(verseData.get(2));
                    bookId = Integer.parseInt(verseData.get(1));
                    backgroundId = appHelper.getImageBackground(context);
                }
            } else {
                // With verse extras supplied, the shuffle image and button get different resources
                // and text, because here the shuffle click only changes the background.
                ImageView imageView = findViewById(R.id.qrequirHivites);
                TextView shareBtn = findViewById(R.id.owrougMouth);

                if (legacyLayout) {
                    imageView.setImageResource(R.drawable.ic_low_image);
                } else {
                    imageView.setImageResource(R.drawable.altar_cugkq);
                }
                shareBtn.setText(R.string.hstoodUaryk);
                verseText = param.getString("v_text");
                bookName = param.getString("b_name");
                verseNumber = param.getInt("v_number");
                chapterNumber = param.getInt("c_number");
                bookId = param.getInt("b_id");
                // ChapQuant and imgBg come in through extras only on this path; the call paths
                // compute them instead.
                chapterCount = param.getInt("ChapQuant");
                backgroundId = param.getInt("imgBg");
            }
        } else if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState; renaming a key
            // on one side only silently loses that value.
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            backgroundId = savedInstanceState.getInt("imgBg");
            refSource = savedInstanceState.getString("ref");
        } else {
            // With no extras and no saved state, the screen behaves as if opened by a call and
            // uses the blessing row.
            openedFromCall = true;
            // getBlessing is fetched a second time when the first result was empty.
            if (verseData.size() == 0) {
                verseData = database.getBlessing();
            }
            verseText = verseData.get(4);
            bookName = verseData.get(3);
            verseNumber = Integer.parseInt(verseData.get(0));
            chapterNumber = Integer.parseInt(verseData.get(2));
            bookId = Integer.parseInt(verseData.get(1));
            backgroundId = appHelper.getImageBackground(context);
            // Only this call path looks up the chapter count from the database.
            chapterCount = database.getChapterCount(bookId);
        }

        // The ids are joined without separators; for example, book 1, chapter 12 and verse 3 give
        // the package name followed by "_1123".
        shareFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        // The background is applied and animated immediately, while the verse text waits for the
        // measuring runnable.
        rootLayout.setBackground(appHelper.getBackgroundDrawable(context, backgroundId));
        Animation animation1 = AnimationUtils.loadAnimation(context,

                R.anim.except_eterna);
        rootLayout.startAnimation(animation1);
        // Declared final so the anonymous runnable below can capture it.
        final String quotedVerse = "\"" + verseText + "\"";
        // For example, book "Ruth", chapter 1 and verse 16 give "Ruth 1:16"; the share image uses
        // this string too.
        referenceText = bookName + " " + chapterNumber + ":" + verseNumber;

        // adjust textsize
        verseTextSize = 15;
        // Posting to the container delays the measurement until after layout, so getHeight returns
        // the real size instead of 0. The reference is kept so that onPause and onDestroy can
        // cancel a runnable that has not run yet.
        adContainer.post(adRunnable = new Runnable() {
            @Override
            public void run() {
                // Heights are compared in dp, so the buckets below do not depend on screen
                // density.
                int admobHeight = appHelper.pxToDp(context, adContainer.getHeight());

                // Each height bucket picks a text size and a matching pair of ad layouts. For
                // example, a 200 dp container falls into the 190–250 bucket and gives size 16 with
                // becaus_babylon and likewis_offeri; 150 dp or less gives 10, and anything above
                // 550 gives 26.
                if (admobHeight <= 150) {
                    nativeLayoutRes = R.layout.another_gloriou;
                    innerLayoutRes = R.layout.belong_dwelli;
                    verseTextSize = 10;
                } else if (admobHeight > 150 && admobHeight <= 190) {
                    nativeLayoutRes = R.layout.rwuoq_vzoen;
                    innerLayoutRes = R.layout.unbeli_asleep;
                    verseTextSize = 14;
                } else if (admobHeight > 190 && admobHeight <= 250) {
                    nativeLayoutRes = R.layout.becaus_babylon;
                    innerLayoutRes = R.layout.likewis_offeri;
                    verseTextSize = 16;
                } else if (admobHeight > 250 && admobHeight <= 350) {
                    nativeLayoutRes = R.layout.hundred_barbari;
                    innerLayoutRes = R.layout.under_sorrows;
                    verseTextSize = 18;
                } else if (admobHeight > 350 && admobHeight <= 450) {
                    nativeLayoutRes = R.layout.honorab_lifted;
                    innerLayoutRes = R.layout.abraha_jehoiad;
                    verseTextSize = 22;
                } else if (admobHeight > 450 && admobHeight <= 550) {
                    nativeLayoutRes = R.layout.honorab_lifted;
                    innerLayoutRes = R.layout.abraha_jehoiad;
                    verseTextSize = 24;
                } else {
                    verseTextSize = 26;
                    nativeLayoutRes = R.layout.honorab_lifted;
                    innerLayoutRes = R.layout.abraha_jehoiad;
                }

                // The base size and the quoted text go to appHelper.adjustTextSize, and its result
                // is applied in sp.
                verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appHelper.adjustTextSize(verseTextSize, quotedVerse));
                Animation animation2 = AnimationUtils.loadAnimation(context,

                        R.anim.except_eterna);
                verseTextView.startAnimation(animation2);
                verseTextView.setText(quotedVerse);
                referenceView.setText(referenceText);
            }
        });

        // Tapping either the verse or the reference opens the verse's chapter through appHelper
        // with the current fields, so it follows any shuffle.
        verseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appHelper.openChapter(activity, bookName, chapterNumber,
                        bookId, verseNumber, chapterCount, 1);
            }
        });
        referenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appHelper.openChapter(activity, bookName, chapterNumber,
                        bookId, verseNumber, chapterCount, 1);
            }
        });
    }

    /**
     * Each pair of view ids leads to one action: shuffle, share to all apps, share to one of three
     * specific apps, or go home. Ids not listed are ignored.
     */
    public void onShareClick(View view) {
        switch (view.getId()) {
            case R.id.owrougMouth:
            case R.id.qrequirHivites:
                // A new background comes from appHelper.getImageBackground on every shuffle,
                // whichever mode the screen is in.
                rootLayout.setBackground(appHelper.getBackgroundDrawable(context, appHelper.getImageBackground(context)));
                Animation animation1 = AnimationUtils.loadAnimation(context,
                        R.anim.except_eterna);
                rootLayout.startAnimation(animation1);
                // Only call mode fetches a new verse; the text size reuses verseTextSize from the
                // measuring runnable and is not measured again.
                if (openedFromCall) {
                    if (!database.isOpen()) database.openDatabase();
                    verseData = database.getBlessing();
                    if (verseData.size() > 0) {
                        verseText = verseData.get(4);
                        bookName = verseData.get(3);
                        verseNumber = Integer.parseInt(verseData.get(0));
                        chapterNumber = Integer.parseInt(verseData.get(2));
                        bookId = Integer.parseInt(verseData.get(1));
                        chapterCount = database.getChapterCount(bookId);
                        referenceText = bookName + " " + chapterNumber + ":" + verseNumber;
                        referenceView.setText(referenceText);
                        verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appHelper.adjustTextSize(verseTextSize, "\"" + verseText + "\""));
                        verseTextView.setText("\"" + verseText + "\"");
                    }
                }
                break;
            case R.id.cgoodsVineyar:
            case R.id.zmelatiDescen:
                // The medium string chooses the branch in shareImage, and "all" matches none of
                // its cases.
                shareImage(rootLayout, true,"all");
                break;
            case R.id.gnumberAlmig:
            case R.id.ajustiSerpen:
                shareImage(rootLayout, true,"fb");
                break;
            case R.id.ltrusteCircumc:
            case R.id.lievpCfmd:
                shareImage(rootLayout, true,"wp");
                break;
            case R.id.qdeclariFbnwq:
            case R.id.astarsKvcpm:
                shareImage(rootLayout, true,"ig");
                break;
            case R.id.gtknsdVintage:
            case R.id.yassignHgp:
                // Starts HomeActivity without finishing this screen.
                Intent resultIntent = new Intent(this, HomeActivity.class);
                startActivity(resultIntent);
                break;
        }
    }

    /**
     * Builds an ACTION_SEND intent carrying text from appHelper.buildShareText. For some mediums
     * it limits the intent to one app package, then attaches a rendered card image only when some
     * activity accepts the intent. The requestPermission flag is passed through to saveShareImage.
     */
    private void shareImage(View view, boolean requestPermission, String shareMedium) {
        String sType = "Other";
        String shareText = appHelper.buildShareText(context,
                sType, bookName, String.valueOf(chapterNumber),
                String.valueOf(verseNumber), verseText);
        // The type is set to image/jpeg before the activity query, so the query matches apps that
        // accept an image send.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        share.setType("image/jpeg");
        // "all" has no case here, so no package is set and the chooser lists every matching app.
        switch (shareMedium) {
            case "wp":
                try {
                    // The package is set only when appHelper reports the app available; otherwise
                    // the intent stays open to every app. An ActivityNotFoundException here is
                    // ignored.
                    if (appHelper.isWhatsappAvailable(context)) {
                        if (analytics != null) {
                            analytics.logEvent(context, "After", "Share image", "Whatsapp");
                        }
                        share.setPackage("com.whatsapp");
                    }
                } catch (ActivityNotFoundException ex) {
                    // wp not installed
                }
                break;
            case "fb":
                if (appHelper.isFacebookAvailable(context)) {
                    if (analytics != null) {
                        analytics.logEvent(context, "After", "Share image", "Facebook");
                    }
                    // The candidate packages are tried in a fixed order and the first installed
                    // one wins; if none is installed, no package is set even though the
                    // availability check passed.
                    if (appHelper.isPackageInstalled(context, "com.facebook.katana")) {
                        share.setPackage("com.facebook.katana");
                    } else if (appHelper.isPackageInstalled(context, "com.facebook.orca")) {
                        share.setPackage("com.facebook.orca");
                    } else if (appHelper.isPackageInstalled(context, "com.facebook.android")) {
                        share.setPackage("com.facebook.android");
                    } else if (appHelper.isPackageInstalled(context, "com.facebook.lite")) {
                        share.setPackage("com.facebook.lite");
                    }
                }
                break;
            case "ig":
                try {
                    if (appHelper.isInstagramAvailable(context)) {
                        if (analytics != null) {
                            analytics.logEvent(context, "After", "Share image", "Instagram");
                        }
                        share.setPackage("com.instagram.android");
                    }
                } catch (ActivityNotFoundException ex) {
                    // Instagram not installed
                }
                break;
        }
        String chooserTitle = context.getResources().getString(
                R.string.orefresStricke);

        PackageManager pm = getPackageManager();
        // If nothing accepts the image send, including the package limit if one was set, no bitmap
        // is rendered and the intent is sent as text/plain with only the subject and text.
        List<ResolveInfo> activityList = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        if (activityList.size() > 0) {
            // A null Uri from saving leaves the intent as image/jpeg without EXTRA_STREAM.
            Uri uri = buildShareUri(view, requestPermission);
            if (uri != null) {
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            share.setType("text/plain");
        }

        try {
            // A missing chooser target is caught and ignored, so a failed share does nothing
            // visible.
            startActivity(Intent.createChooser(share, chooserTitle));
        } catch (ActivityNotFoundException ex) {

        }
    }

    private Uri buildShareUri(View rootView, boolean requestPermission) {
        // The whole root view is drawn, so the background, verse, reference and package label all
        // appear in the image.
        Bitmap bitmap = appHelper.getBitmapFromView(rootView);
        return appHelper.saveShareImage(context, bitmap, requestPermission, referenceText, verseText, shareFileName, "", true);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        analytics.logEvent(context, "Permission", "Write external", "Granted");
        String shareMedium;
        // Request codes 12–15 map to the same mediums as the share buttons: all apps and then the
        // three specific apps. Any other code returns without sharing.
        switch (requestCode) {
            case 12:
                shareMedium = "all";
                break;
            case 13:
                shareMedium = "fb";
                break;
            case 14:
                shareMedium = "wp";
                break;
            case 15:
                shareMedium = "ig";
                break;
            default:
                return;
        }
        // Repeats the share with requestPermission false, which passes the flag as false to
        // saveShareImage on the second attempt.
        shareImage(rootLayout, false, shareMedium);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial also repeats the share with requestPermission false instead of cancelling it,
        // so the share still goes ahead and saveShareImage gets the flag as false.
        analytics.logEvent(context, "Permission", "Write external", "Denied");
        String shareMedium;
        switch (requestCode) {
            case 12:
                shareMedium = "all";
                break;
            case 13:
                shareMedium = "fb";
                break;
            case 14:
                shareMedium = "wp";
                break;
            case 15:
                shareMedium = "ig";
                break;
            default:
                return;
        }
        shareImage(rootLayout, false, shareMedium);
    }

    @Override
    public void onBackPressed() {
        // In call mode, finishAffinity closes this activity and the ones below it in the task that
        // share its affinity, and call mode is switched off first; otherwise only this screen
        // finishes.
        super.onBackPressed();
        if (fromSource != null && fromSource.equals("call")) {
            appHelper.setCallMode(getApplicationContext(), false);
            finishAffinity();
        } else {
            finish();
        }
    }

    private void incrementAdAttempts() {
        // Only failure paths call this; some fallbacks, such as the AdMob banner's else branches,
        // hand off without counting.
        adAttempts = adAttempts + 1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that the saved-state branch of onCreate reads.
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundId);
        outState.putString("ref", refSource);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each gate that fails, whether the attempt cap, SDK availability, the AppState flag or a
     * missing container, hands off to the next loader. Only the cap check leads to the web banner;
     * the others count an attempt and try AdMob native.
     */
    private void loadFacebookNative() {
        //facebook native ad
        if (adAttempts <= 6) {
            if (appHelper.isFacebookAvailable(context)) {
                if (AppState.facebookEnabled) {
                    if (adContainer != null) {
                        // The placement id comes from a string resource; the listener must be
                        // assigned before loadAd below, because loadAd uses it.
                        facebookNativeAd = new NativeAd(context, getString(R.string.wbranchMedeb));
                        facebookListener = new NativeAdListener() {
                            @Override
                            public void onError(Ad ad, AdError adError) {
                                // Removes any view inflated by an earlier load, counts the attempt
                                // and moves on to AdMob native.
                                analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                                adContainer.removeView(facebookAdContent);
                                incrementAdAttempts();
                                loadAdmobNative();
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                if (facebookNativeAd != null) {
                                    // Clears the earlier view registration before new views are
                                    // bound to the same ad.
                                    facebookNativeAd.unregisterView();
                                    // The ad layout is looked up in the activity layout; when it
                                    // is absent, nothing is inflated and the ad is left unbound.
                                    facebookAdLayout = findViewById(R.id.useasoLanguag);
                                    if (facebookAdLayout != null) {
                                        facebookAdLayout.setVisibility(View.VISIBLE);
                                        // Inflate the Ad view.
                                        LayoutInflater inflater = LayoutInflater.from(ShareVerseActivity.this);
                                        // Inflates the innerLayoutRes chosen by the measuring
                                        // runnable, without attaching it, so it can be added
                                        // explicitly just below.
                                        facebookAdContent = (LinearLayout) inflater.inflate(
                                                innerLayoutRes, facebookAdLayout, false);
                                    }
                                    if ((facebookAdContent != null) && (facebookAdLayout != null)) {
                                        facebookAdLayout.addView(facebookAdContent);
                                        // Create native UI using the ad metadata.
                                        facebookMediaView = facebookAdContent.findViewById(R.id.utowersQpvr);
                                        TextView nativeAdTitle = facebookAdContent.findViewById(R.id.astrangJabesh);
                                        TextView nativeAdBody = facebookAdContent.findViewById(R.id.kcoursesJericho);
                                        facebookCoverView =  facebookAdContent.findViewById(R.id.native_ad_media);
                                        Button nativeAdCallToAction = facebookAdContent.findViewById(R.id.hlengthBroken);

                                        // Set the Text.
                                        nativeAdTitle.setText(facebookNativeAd.getAdvertiserName());
                                        nativeAdBody.setText(facebookNativeAd.getAdBodyText());
                                        nativeAdCallToAction.setText(facebookNativeAd.getAdCallToAction());
                                        // The choices container is cleared first so that repeated
                                        // loads do not stack several options icons.
                                        LinearLayout adChoicesContainer = findViewById(R.id.hcursethAcknowl);
                                        AdOptionsView adOptions = new AdOptionsView(ShareVerseActivity.this, facebookNativeAd, facebookAdLayout);
                                        adOptions.setIconColor(ContextCompat.getColor(context, R.color.xsubstEncampe));
                                        adOptions.setSingleIcon(true);
                                        adOptions.setIconSizeDp(15);
                                        adChoicesContainer.removeAllViews();
                                        adChoicesContainer.addView(adOptions, 0);

                                        // Register the clickable views.
                                        List<View> clickableViews = new ArrayList<>();
                                        clickableViews.add(facebookMediaView);
                                        clickableViews.add(nativeAdTitle);
                                        clickableViews.add(nativeAdBody);
                                        clickableViews.add(nativeAdCallToAction);
                                        // Only the listed views respond to taps; the content view
                                        // is the ad's root, and the two media views fill the icon
                                        // and media slots.
                                        facebookNativeAd.registerViewForInteraction(
                                                facebookAdContent, facebookCoverView, facebookMediaView, clickableViews);
                                    }
                                } else {
                                    // When the ad field is null, this path falls back to AdMob
                                    // native without counting an attempt.
                                    analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                                    adContainer.removeView(facebookAdContent);
                                    loadAdmobNative();
                                }
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                analytics.logEvent(context, "Facebook", "Native", "Click");
                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {
                                // facebook native ad impression shown
                            }

                            @Override
                            public void onMediaDownloaded(Ad ad) {
                                // facebook native ad media downloaded
                            }
                        };
                        facebookNativeAd.loadAd(facebookNativeAd.buildLoadAdConfig().withAdListener(facebookListener).build());
                    } else {
                        incrementAdAttempts();
                        loadAdmobNative();
                    }
                } else {
                    incrementAdAttempts();
                    loadAdmobNative();
                }
            } else {
                incrementAdAttempts();
                loadAdmobNative();
            }
        } else {
            // Once more than six attempts have been counted, the web banner is loaded instead of
            // another network ad.
            loadWebBanner();
        }
    }

    private void loadAdmobBanner() {
        // Unlike the native loaders, the else branches here hand off to Facebook native without
        // counting an attempt.
        if (adAttempts <= 6) {
            if (AppState.admobEnabled) {
                if (adContainer != null) {
                    // Posted so that the container's width and height have been measured; this
                    // replaces the adRunnable reference.
                    adContainer.post(adRunnable = new Runnable() {
                        @Override
                        public void run() {
                            int orientation = getResources().getConfiguration().orientation;
                            int admobHeight = appHelper.pxToDp(context, adContainer.getHeight());
                            int admobWidth = appHelper.pxToDp(context, adContainer.getWidth());
                            int tabsHeight = appHelper.pxToDp(context, appHelper.getTabsHeight(context));
                            // Portrait example: container 300 dp tall and 360 dp wide with 50 dp
                            // tabs gives height 300−50−10=240 and width 360−70=290. Landscape with
                            // a 640×300 container gives width 640−50−30=560 and height 300−70=230.
                            // Other orientations keep height minus tabs and the full width.
                            int height = admobHeight - tabsHeight;
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                int heightMargin = 70 ;
                                int adjustedWidth = admobWidth - tabsHeight - 30;
                                height = admobHeight - heightMargin;
                                admobWidth = adjustedWidth;
                            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                int heightMargin = 10;
                                int widthMargin = 70 ;
                                height = height - heightMargin;
                                admobWidth = admobWidth - widthMargin;
                            }
                            // A non-positive width or height falls back to AdSize(-1,-2), which
                            // the Mobile Ads library treats as full width with automatic height.
                            AdSize adSize = ((admobWidth > 0) && (height > 0))? new AdSize(admobWidth, height) : new AdSize(-1, -2);

                            adView = new AdView(context);
                            // Sets the ad size and ad unit id for the AdView object.
                            adView.setAdSize(adSize);
                            adView.setAdUnitId(context.getString(R.string.oordaineBearin));

                            // Center the AdView in the container.
                            adContainer.setGravity(Gravity.CENTER);
                            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                            // Add Location only if available
                            Location location = AppState.lastLocation;
                            // Location is added only when AppState.lastLocation has been set.
                            if (location != null)
                                adRequestBuilder.setLocation(location);

                            // The view is attached before loading so that the ad renders in place
                            // when it arrives.
                            adContainer.addView(adView);
                            // Start loading the ad.
                            adView.loadAd(adRequestBuilder.build());

                            // A failure removes the banner, counts the attempt and tries Facebook
                            // native, which can loop back through AdMob native until the cap is
                            // reached.
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    adContainer.removeView(adView);
                                    analytics.logEvent(context, "Admob", "Banner", "Error: " + adError);
                                    incrementAdAttempts();
                                    loadFacebookNative();
                                }

                                @Override
                                public void onAdClosed() {
                                    analytics.logEvent(context, "Admob", "Banner", "Closed");
                                }

                                @Override
                                public void onAdOpened() {
                                    // NA
                                }

                                @Override
                                public void onAdClicked() {
                                    analytics.logEvent(context, "Admob", "Banner", "Click");
                                }

                                @Override
                                public void onAdLoaded() {
                                    // NA
                                }
                            });
                        }
                    });
                } else {
                    loadFacebookNative();
                }
            } else {
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        if (appHelper.isNetworkAvailable(context)) {
            webView = findViewById(R.id.lgospelJewel);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Hardware layers are used from KitKat onward and software layers on earlier
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies can only be enabled per WebView from Lollipop onward.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                webSettings.setSupportMultipleWindows(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url != null && (url.startsWith("http://")
                                || url.startsWith("https://")
                                || url.startsWith("market://"))) {
                            if (!url.endsWith(".banner.html")) {
                                appHelper.openUrl(context, url);
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Reset at each page start so that an error from an earlier load does not
                        // hide a later page that succeeds.
                        webError = false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The view becomes invisible rather than gone, so it keeps its space in
                        // the layout.
                        if (webError) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        webError = true;
                    }
                });
                // The URL is the string resource followed by "a/", the package name and
                // ".banner.html", which is why the override rule above keeps that suffix inside
                // the WebView.
                webView.loadUrl(getResources().getString(R.string.zsacrifiTaber) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adAttempts <= 6) {
            if (AppState.admobEnabled) {
                if (adContainer != null) {
                    if (appHelper.getNativeAdType(context) == 1) {
                        AdLoader.Builder builder = new AdLoader.Builder(context, getString(R.string.cktvcePeter));
                        builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {

                                boolean isDestroyed = false;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    isDestroyed = isDestroyed();
                                }
                                // If the activity is going away, destroy() is called on the new ad and
                                // nothing is inflated or attached.
                                if (isDestroyed || isFinishing() || isChangingConfigurations()) {
                                    nativeAd.destroy();
                                    return;
                                }
                                // destroy() is called on the previously held ad before it is replaced,
                                // so at most one is held.
                                if (admobNativeAd != null) {
                                    admobNativeAd.destroy();
                                }
                                admobNativeAd = nativeAd;

                                // Inflated without a parent, because it is added to the container
                                // only after appHelper has filled it with the ad's assets.
                                admobNativeView = (NativeAdView) getLayoutInflater().inflate(nativeLayoutRes, null);
                                appHelper.populateNativeAdView(nativeAd, admobNativeView, true);
                                // Clears whatever the container held, including an earlier native
                                // ad view, so only one ad is shown.
                                adContainer.removeAllViews();
                                adContainer.addView(admobNativeView);
                            }
                        });

                        // Video assets in native ads start muted.
                        VideoOptions videoOptions = new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build();
                        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                        builder.withNativeAdOptions(adOptions);
                        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

                        // Add Location only if available
                        Location location = AppState.lastLocation;
                        if (location != null)
                            adRequestBuilder.setLocation(location);

                        AdLoader adLoader = builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                // Removes any earlier native view, counts the attempt and falls
                                // back to the banner.
                                adContainer.removeView(admobNativeView);
                                analytics.logEvent(context, "Admob", "Native", "Error: " + adError);
                                incrementAdAttempts();
                                loadAdmobBanner();
                            }

                            @Override
                            public void onAdClosed() {
                                analytics.logEvent(context, "Admob", "Native", "Closed");
                            }

                            @Override
                            public void onAdClicked() {
                                analytics.logEvent(context, "Admob", "Native", "Click");
                            }
                        }).build();
                        adLoader.loadAd(adRequestBuilder.build());
                    } else {
                        loadAdmobBanner();
                    }
                } else {
                    incrementAdAttempts();
                    loadFacebookNative();
                }
            } else {
                incrementAdAttempts();
                loadFacebookNative();
            }
        } else {
            loadWebBanner();
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused only while the network is available, matching the condition
        // checked in onResume.
        if (appHelper.isNetworkAvailable(context)) {
            if (webView != null) {
                webView.onPause();
            }
        }
        if (adView != null) {
            adView.pause();
        }
        if (adContainer != null) {
            if (adRunnable != null) {
                // Prevents a pending measuring runnable from running after the screen has left the
                // foreground.
                adContainer.removeCallbacks(adRunnable);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Builds a scale string from the setting; for example, setting 2 gives "1.2f", which
        // Float.parseFloat reads as 1.2 because it accepts a trailing f.
        String fontSizeScale = "1." + fontSizeSetting + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontSizeScale));

        if (adView != null) {
            adView.resume();
        }
        if (appHelper.isNetworkAvailable(context)) {
            if (webView != null) {
                webView.onResume();
            }
        }

        // The font scale is applied before super.onResume so that the scaled configuration is in
        // place when the activity resumes.
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases every ad object that may exist; each is null-checked because only the loaders
        // that actually ran created them.
        super.onDestroy();
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (adContainer != null) {
            if (adRunnable != null) {
                adContainer.removeCallbacks(adRunnable);
            }
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }

        if (facebookNativeAd != null) {
            // Destroys the Facebook ad, unregisters its views and drops the reference so that late
            // callbacks find nothing to bind.
            facebookNativeAd.destroy();
            facebookNativeAd.unregisterView();
            facebookNativeAd = null;
        }
        if (facebookAdLayout != null) {
            facebookAdLayout.removeAllViews();
            facebookAdLayout = null;
        }
        if (facebookListener != null) {
            facebookListener = null;
        }
        if (facebookMediaView != null) {
            // The media views are destroyed separately from the ad because each is a view bound to
            // it.
            facebookMediaView.destroy();
        }
        if (facebookCoverView != null) {
            facebookCoverView.destroy();
        }
    }
}
