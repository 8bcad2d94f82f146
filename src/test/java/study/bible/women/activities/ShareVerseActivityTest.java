/*
 * Robolectric tests of ShareVerseActivity, which shows a verse over a gradient background and
 * shares it as a JPEG picture. The tests reach the screen in four ways: from a chapter's context
 * menu, from the highlights list, from the home menu's random item, or by an intent that carries
 * the verse in its extras. Each test then reads the text views, taps buttons and inspects the
 * chooser or chapter intent the screen starts. setUp registers an app that accepts image/jpeg
 * sends, and the random-verse test steers the pick by rewriting the sent counts in the bless table
 * of the app's database.
 */
package study.bible.women.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: a verse over a background, shared as a picture. */
@RunWith(RobolectricTestRunner.class)
public class ShareVerseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.awaitDatabase();
        // A generic receiver is registered before each test, so a picture share can resolve even
        // when no named app is installed.
        installImageApp("com.example.photos");
    }

    /** An installed app that takes shared JPEG pictures. */
    private void installImageApp(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The package, an activity named pkg + ".Share", and a SEND filter with the DEFAULT
        // category and the image/jpeg type together make this package match a picture share.
        pm.installPackage(info);
        ComponentName receiver = new ComponentName(pkg, pkg + ".Share");
        pm.addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        pm.addIntentFilterForActivity(receiver, filter);
    }

    private static ShareVerseActivity open(Intent intent) {
        ShareVerseActivity screen = TestApp.start(intent);
        shadowOf(Looper.getMainLooper()).idle(); // the posted sizing shows the text
        return screen;
    }

    private static String shown(ShareVerseActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a share button; returns the share inside the chooser. */
    private static Intent share(ShareVerseActivity screen, int button) {
        screen.findViewById(button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The button must start a chooser rather than the send itself; the send travels inside the
        // chooser as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aVerseFromTheChapterIsShownAndSharedAsAPicture() throws Exception {
        VersesActivity verses = TestApp.start(new Intent(app, VersesActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "Genesis"));
        ListView list = verses.findViewById(android.R.id.list);
        // Genesis 1 has five verse rows, and child 2 is verse 3.
        TestApp.awaitRows(list, 5);
        assertTrue(TestApp.contextMenu(list.getChildAt(2), "Share as image"));
        ShareVerseActivity screen = open(shadowOf(verses).getNextStartedActivity());
        // The verse is shown wrapped in double quotes, and the reference shows book, chapter and
        // verse.
        assertEquals("\"And God said, Let there be light: and there was light.\"", shown(screen, R.id.itemptiDedicat));
        assertEquals("Genesis 1:3", shown(screen, R.id.vbrawlinBrough));

        Intent send = share(screen, R.id.cgoodsVineyar);
        assertEquals("image/jpeg", send.getType());
        // EXTRA_TEXT carries the reference followed by the verse text, alongside the picture.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Genesis 1:3 And God said"));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme()); // a file Uri would be refused by Android 7+
        // Decoding through the content resolver proves the Uri leads to a readable image, not just
        // a well-formed address.
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(picture)));
    }

    @Test
    public void fromAListTheRefreshChangesTheBackgroundAndTheTextOpensTheVerse() {
        HighlightedVersesActivity marked = TestApp.start(new Intent(app, HighlightedVersesActivity.class));
        ListView list = marked.findViewById(R.id.oprovokSayest);
        // The list holds the header and three marked verses, and child 3 is John 1:4.
        TestApp.awaitRows(list, 4);
        assertTrue(TestApp.contextMenu(list.getChildAt(3), "Share as image"));
        ShareVerseActivity screen = open(shadowOf(marked).getNextStartedActivity());
        assertEquals("John 1:4", shown(screen, R.id.vbrawlinBrough));

        // The background gradient's colour arrays are compared before and after refresh. From a
        // list, refresh changes only the look and keeps the same verse.
        GradientDrawable before = (GradientDrawable) screen.findViewById(R.id.hjudgeIxbrj).getBackground();
        screen.findViewById(R.id.owrougMouth).performClick();
        GradientDrawable after = (GradientDrawable) screen.findViewById(R.id.hjudgeIxbrj).getBackground();
        assertFalse(Arrays.equals(before.getColors(), after.getColors()));
        assertEquals("John 1:4", shown(screen, R.id.vbrawlinBrough));

        // Tapping the verse text opens its chapter with book 43, chapter 1, verse 4, a chapter
        // count of 3 and a Daily extra of 1.
        screen.findViewById(R.id.itemptiDedicat).performClick();
        Intent chapter = shadowOf(screen).getNextStartedActivity();
        assertEquals(VersesActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(43, chapter.getIntExtra("Book", 0));
        assertEquals(1, chapter.getIntExtra("Chap", 0));
        assertEquals(4, chapter.getIntExtra("Ver", 0));
        assertEquals(3, chapter.getIntExtra("ChapQuant", 0));
        assertEquals(1, chapter.getIntExtra("Daily", 0));
    }

    @Test
    public void theAppButtonsShareToThatAppOnlyWhenItIsInstalled() throws Exception {
        // The verse comes straight from the extras v_text, b_name, b_id, c_number and v_number,
        // with no list involved.
        ShareVerseActivity screen = open(new Intent(app, ShareVerseActivity.class).putExtra("v_text", "In him was life")
                .putExtra("b_name", "John").putExtra("b_id", 43).putExtra("c_number", 1).putExtra("v_number", 4));
        assertNull(share(screen, R.id.ltrusteCircumc).getPackage()); // no WhatsApp: the chooser offers all
        // Once a package is installed, the button's send names that package, so the share goes
        // only to it; each app button is checked the same way, right after its package is
        // installed.
        installImageApp("com.whatsapp");
        assertEquals("com.whatsapp", share(screen, R.id.ltrusteCircumc).getPackage());
        installImageApp("com.facebook.orca");
        Intent send = share(screen, R.id.gnumberAlmig);
        assertEquals("com.facebook.orca", send.getPackage());
        // The targeted send still carries the picture.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        installImageApp("com.instagram.android");
        assertEquals("com.instagram.android", share(screen, R.id.qdeclariFbnwq).getPackage());
    }

    /** Makes bless row id the least sent: getBlessing picks it next. */
    private static void sendNext(int id) {
        // Opens the app's database file by path and sets the given row's sent count to 0 and every
        // other row's to 9, so that row is the only least-sent one.
        SQLiteDatabase db = SQLiteDatabase.openDatabase("data/data/study.bible.women/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE bless SET sent = CASE WHEN id = ? THEN 0 ELSE 9 END", new Object[]{id});
        db.close();
    }

    @Test
    public void theRandomVerseComesFromTheDatabaseAndRefreshPicksAnother() {
        // With bless row 4 the least sent, the random item must show Psalms 1:1.
        sendNext(4);
        HomeActivity home = TestApp.start(new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.menu_random);
        ShareVerseActivity screen = open(shadowOf(home).getNextStartedActivity());
        assertEquals("Psalms 1:1", shown(screen, R.id.vbrawlinBrough));
        assertTrue(shown(screen, R.id.itemptiDedicat).startsWith("\"Blessed is the man"));

        // Row 9 is made least sent before the refresh, so the refresh must land on Revelation 1:3.
        sendNext(9);
        screen.findViewById(R.id.owrougMouth).performClick();
        assertEquals("Revelation 1:3", shown(screen, R.id.vbrawlinBrough));
        assertTrue(shown(screen, R.id.itemptiDedicat).contains("Blessed is he that readeth"));
        // Tapping the reference opens that verse's chapter; a ChapQuant of 2 shows the count was
        // taken from the new verse's book.
        screen.findViewById(R.id.vbrawlinBrough).performClick();
        Intent chapter = shadowOf(screen).getNextStartedActivity();
        assertEquals(66, chapter.getIntExtra("Book", 0));
        assertEquals(2, chapter.getIntExtra("ChapQuant", 0)); // Revelation's, not the Psalm's

        sendNext(7);
        // With from set to "call" and no verse extras, the screen picks a verse itself; here that
        // is row 7, John 1:4.
        ShareVerseActivity call = open(new Intent(app, ShareVerseActivity.class).putExtra("from", "call"));
        assertEquals("John 1:4", shown(call, R.id.vbrawlinBrough));
    }
}
