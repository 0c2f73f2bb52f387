/*
 * Tests FMTwoDimensionCodeActivity, which splits a code's text into content rows and acts on a
 * tapped row or a menu item. A code arrives through a real scan of a generated picture, or through
 * show(), which builds the screen from an intent holding the text. row() finds a row by its detail
 * text so a test can tap it. The screen also records the code in FMHistoryBarcodeManager; the
 * newest entry's type is 1 for the MECARD, 2 for text with links and 3 for the broken vCard.
 */
package com.albetra.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.google.zxing.BarcodeFormat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** A QR code's content (contact card, URL, text) and what the user can do with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FMTwoDimensionCodeActivityTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /** The result screen for a code's text, as the scan screen opens it. */
    private static FMTwoDimensionCodeActivity show(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FMTwoDimensionCodeActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("from", 23);
        return Robolectric.buildActivity(FMTwoDimensionCodeActivity.class, intent).setup().get();
    }

    /** The content row whose detail text is the given one. */
    private static View row(FMTwoDimensionCodeActivity screen, String detail) {
        // Rows are the direct children of mainLayout, and children without a detail TextView are
        // skipped.
        ViewGroup main = (ViewGroup) screen.findViewById(R.id.mainLayout);
        for (int i = 0; i < main.getChildCount(); i++) {
            TextView text = (TextView) main.getChildAt(i).findViewById(R.id.detail);
            if (text != null && detail.equals(text.getText().toString())) {
                return main.getChildAt(i);
            }
        }
        // With no match, the error lists every shown text, so a failure names what was actually
        // there.
        throw new AssertionError("no row " + detail + " in " + AppRun.texts(main));
    }

    @Test
    public void aScannedCardCanBeAddedToContactsAndItsNumberDialled() throws Exception {
        String card = "MECARD:N:李雷;TEL:13800138000;EMAIL:lilei@example.com;;";
        // The card is drawn as a QR picture and scanned, so the whole path from capture to this
        // screen runs.
        Scan.openCapture(Scan.launch(), Scan.picture(card, BarcodeFormat.QR_CODE));
        FMTwoDimensionCodeActivity screen = Scan.opened(FMTwoDimensionCodeActivity.class);

        List<String> texts = AppRun.texts(screen.findViewById(R.id.mainLayout));
        assertTrue(texts.toString(), texts.contains("李雷") && texts.contains("13800138000") && texts.contains("lilei@example.com"));
        FMHistoryBarcodeEntity kept = FMHistoryBarcodeManager.getInstance().getHistories().get(0);
        assertEquals(card, kept.getTypeDetail());
        assertEquals(1, kept.getType());
        // The history keeps the raw MECARD as its detail and a short name-and-phone summary for
        // display.
        assertEquals("姓名：李雷\n电话：13800138000", kept.getDisplayContent());

        // adduser builds a contacts insert intent, and the phone goes in as SECONDARY_PHONE.
        screen.findViewById(R.id.adduser).performClick();
        Intent insert = shadowOf(screen).getNextStartedActivity();
        assertEquals(Contacts.Intents.Insert.ACTION, insert.getAction());
        assertEquals("李雷", insert.getStringExtra(Contacts.Intents.Insert.NAME));
        assertEquals("13800138000", insert.getStringExtra(Contacts.Intents.Insert.SECONDARY_PHONE));
        assertEquals("lilei@example.com", insert.getStringExtra(Contacts.Intents.Insert.EMAIL));

        row(screen, "13800138000").performClick();
        // Tapping the phone row first shows a dialog, and its left button starts ACTION_DIAL with
        // a tel: URI.
        Scan.clickDialog(R.id.leftButton);
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());

        row(screen, "lilei@example.com").performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:lilei@example.com", mail.getDataString());
        // The e-mail row writes to the card's address and puts the whole card text in the body.
        assertEquals(card, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void urlsOpenInTheAppExceptWeixinLinks() {
        FMTwoDimensionCodeActivity screen = show("看看 www.shop.example/a 和 http://weixin.qq.com/r/abc");
        row(screen, "http://www.shop.example/a").performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.shop.example/a", web.getStringExtra("url"));

        row(screen, "http://weixin.qq.com/r/abc").performClick();
        Intent outside = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(2, FMHistoryBarcodeManager.getInstance().getHistories().get(0).getType());
    }

    @Test
    public void anHttpsLinkAndAnEmailAddressInTextOpenAsWritten() {
        // An https link keeps its scheme, and a plain address in the text becomes a mailto: row.
        FMTwoDimensionCodeActivity screen = show("看看 https://www.shop.example/a 或写信给 lily@example.com");
        row(screen, "https://www.shop.example/a").performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.shop.example/a", web.getStringExtra("url"));

        row(screen, "lily@example.com").performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:lily@example.com", mail.getDataString());
    }

    @Test
    public void aTrainTicketShowsItsTrainNumberAndTheReadablePartOfItsTime() {
        // 144 digits and underscores: prefix 52 (no letter), train 123456, hour "_8" (unreadable), minute 30.
        String ticket = "52" + "123456" + "0".repeat(129) + "_8" + "30" + "000";
        FMTwoDimensionCodeActivity screen = show(ticket);
        // row() throws when no row matches, so these two calls alone require the train-number and
        // minute rows; no hour row is looked for.
        row(screen, "123456");
        row(screen, "30" + screen.getString(R.string.FMTwoDimensionCodeActivity_minute));
    }

    @Test
    public void aVCardIsReadAndABrokenOneShownAsText() {
        // The vCard N field lists family;given, so Wang;Fang shows as Fang Wang.
        FMTwoDimensionCodeActivity card = show("BEGIN:VCARD\nVERSION:3.0\nN:Wang;Fang\nTEL;TYPE=CELL:13900139000\n"
                + "ORG:Shop Ltd\nEND:VCARD");
        List<String> texts = AppRun.texts(card.findViewById(R.id.mainLayout));
        assertTrue(texts.toString(), texts.contains("Fang Wang") && texts.contains("13900139000") && texts.contains("Shop Ltd"));

        // Without END:VCARD the card is not read as a contact, and its raw text is shown as one
        // row.
        String broken = "BEGIN:VCARD\nVERSION:3.0\nN:Wang;Fang";
        FMTwoDimensionCodeActivity text = show(broken);
        assertTrue(AppRun.texts(text.findViewById(R.id.mainLayout)).contains(broken));
        FMHistoryBarcodeEntity kept = FMHistoryBarcodeManager.getInstance().getHistories().get(0);
        assertEquals(3, kept.getType());
    }

    @Test
    public void theContentCanBeCopiedOrForwarded() {
        FMTwoDimensionCodeActivity screen = show("  优惠码 A1B2  ");
        // menu_share copies the text with surrounding spaces trimmed, while the SMS forward below
        // keeps them.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("优惠码 A1B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_encode));
        android.app.AlertDialog choose = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // On this screen item 0 of the forward dialog is the SMS, unlike the result screen in the
        // creation tests, where item 1 is.
        shadowOf(choose).clickOnItem(0);
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("  优惠码 A1B2  ", sms.getStringExtra("sms_body"));
    }
}
