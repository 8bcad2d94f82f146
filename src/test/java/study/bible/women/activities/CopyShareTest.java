/*
 * Robolectric tests of the long-press menu on verse rows of VersesActivity at Genesis 1, and on
 * the favourites list. TestApp.contextMenu long-presses a row and taps the item with the given
 * title, returning false when no visible item has that title. Copy items are checked through the
 * clipboard's primary clip, and share items through the next intent the screen started. The shared
 * text is the reference, the verse, a blank line and the store link. The WhatsApp form wraps the
 * reference in asterisks, and Facebook gets the quote without the link, which goes in its own
 * parameter with a referrer appended.
 */
package study.bible.women.activities;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: copy and share from a verse's long-press menu (VersesActivity, and the lists where they differ). */
@RunWith(RobolectricTestRunner.class)
public class CopyShareTest {

    private static final String LINK = "https://play.google.com/store/apps/details?id=study.bible.women";
    private static final String LIGHT = "And God said, Let there be light: and there was light.";
    private final Application app = RuntimeEnvironment.getApplication();
    private VersesActivity verses;
    private ListView list;

    @Before
    public void openGenesisOne() {
        TestApp.awaitDatabase();
        // Opens Genesis 1 of 3 chapters. The five rows must be loaded and laid out before a row
        // can be long-pressed.
        verses = TestApp.start(new Intent(app, VersesActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "Genesis"));
        list = verses.findViewById(android.R.id.list);
        TestApp.awaitRows(list, 5);
    }

    /**
     * Text of the first item in the primary clip, which is the latest copy.
     */
    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Registering the package with the shadow PackageManager is how this test makes WhatsApp count
     * as installed.
     */
    private void installWhatsApp() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
    }

    @Test
    public void aVerseIsCopiedAndSharedFromItsMenu() {
        // Child 2 is verse 3, because the rows start at verse 1.
        View verse3 = list.getChildAt(2);
        assertTrue(TestApp.contextMenu(verse3, "Copy verse"));
        assertEquals("Genesis 1:3 " + LIGHT + "\n\n" + LINK, clipboard());

        assertTrue(TestApp.contextMenu(verse3, "Share"));
        // The share item starts a chooser, and the send intent is wrapped inside it.
        Intent chooser = shadowOf(verses).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("A Bible verse for you", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Genesis 1:3 " + LIGHT + "\n\n" + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentaryAndNoteAreCopiedOnlyFromAVerseThatHasThem() {
        // Verse 3 has both a commentary and a note in the sample, so both copy items are offered.
        View verse3 = list.getChildAt(2);
        assertTrue(TestApp.contextMenu(verse3, "Copy commentary"));
        assertEquals("Light is the first thing God calls into being; compare John 1:4-5.", clipboard());
        assertTrue(TestApp.contextMenu(verse3, "Copy note"));
        assertEquals("Light comes before the sun and the moon.", clipboard());

        // With neither present, both copy items are missing from the menu and Add note is offered
        // instead.
        View verse2 = list.getChildAt(1); // Genesis 1:2 has neither
        assertFalse(TestApp.contextMenu(verse2, "Copy commentary"));
        assertFalse(TestApp.contextMenu(verse2, "Copy note"));
        assertTrue(TestApp.contextMenu(verse2, "Add note"));
    }

    @Test
    public void whatsAppIsOfferedOnlyWhenInstalledAndGetsTheVerse() {
        // Before the package is registered, the WhatsApp item isn't in the menu.
        assertFalse(TestApp.contextMenu(list.getChildAt(2), "Share on WhatsApp"));
        installWhatsApp();
        assertTrue(TestApp.contextMenu(list.getChildAt(2), "Share on WhatsApp"));
        Intent sent = shadowOf(verses).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send intent targets the package directly instead of going through a chooser.
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("*Genesis 1:3* " + LIGHT + "\n\n" + LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookOpensTheShareDialogWithTheQuoteAndTheStoreLink() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // granted at install on a device
        assertTrue(TestApp.contextMenu(list.getChildAt(2), "Share on Facebook"));
        Intent dialog = shadowOf(verses).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
        // The dialog's arguments sit under the METHOD_ARGS bundle, inside its "params" bundle.
        Bundle feed = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals("Genesis 1:3 " + LIGHT, feed.getString("quote"));
        // Only the prefix is fixed because a referrer is appended after "&referrer=". The link
        // itself is passed as the failure message.
        assertTrue(feed.getString("link"), feed.getString("link").startsWith(LINK + "&referrer="));
    }

    @Test
    public void theFavouritesListSharesTheRowsVerseAndOffersWhatsAppOnlyWhenInstalled() {
        // The favourites list opens on its own; the sample gives it four rows, and row 2 holds
        // Psalms 3:3.
        FavoriteVersesActivity favourites = TestApp.start(new Intent(app, FavoriteVersesActivity.class));
        ListView rows = favourites.findViewById(R.id.oprovokSayest);
        TestApp.awaitRows(rows, 4);
        View psalm = rows.getChildAt(2);
        // WhatsApp isn't registered in this test, so the favourites menu leaves that item out too.
        assertFalse(TestApp.contextMenu(psalm, "Share on WhatsApp"));
        assertTrue(TestApp.contextMenu(psalm, "Copy verse"));
        // Only the start of the verse is compared, and the full clipboard text is the failure
        // message.
        assertTrue(clipboard(), clipboard().startsWith("Psalms 3:3 But thou, O LORD"));
    }
}
