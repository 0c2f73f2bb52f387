/*
 * Exercises QR-code creation. Each create form turns its fields into one encoded string and hands
 * it on as the ENCODE_DATA extra. FMCreateResultActivity draws that string as a code, resizes or
 * recolours it, saves it to the pictures directory and forwards it by SMS or e-mail. The helpers
 * build a form, fill its EditTexts, press generate and read the intent that follows. read()
 * decodes the shown bitmap with ZXing, so the drawn code is checked by what it contains rather
 * than pixel by pixel.
 */
package com.albetra.code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.albetra.AppRun;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.view.HorizontalListView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.TreeSet;

/** Creating a QR code from text, a URL, a phone number, an SMS, an e-mail, a business card or the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class CreateCodeTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /**
     * The image_view must hold a BitmapDrawable, or the cast fails before any check.
     */
    private static Bitmap code(Activity result) {
        return ((BitmapDrawable) ((ImageView) result.findViewById(R.id.image_view)).getDrawable()).getBitmap();
    }

    /** What a reader finds in the code the screen shows. */
    private static String read(Activity result) throws Exception {
        Bitmap code = code(result);
        // getPixels fills the array row by row with a stride equal to the width, which is the ARGB
        // layout RGBLuminanceSource takes.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // decode throws when it finds no code, so an unreadable bitmap fails the test with an
        // exception rather than a mismatch.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
    }

    /** Picks the item of the forward dialog and returns the intent it sends. */
    private static Intent forward(Activity result, int item) {
        // The encode menu item opens a list dialog. On this screen item 0 leads to an e-mail
        // chooser and item 1 to an SMS.
        shadowOf(result).clickMenuItem(R.id.menu_encode);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        // Settling lets the item click's handling start its activity before the started intent is
        // read.
        AppRun.settle(50);
        return shadowOf(result).getNextStartedActivity();
    }

    /** A create form's generate button; the encoded content it hands on, or null when it hands on nothing. */
    private static String generate(Activity form) {
        shadowOf(form).clickMenuItem(R.id.generate);
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // click started.
        Intent next = shadowOf(form).getNextStartedActivity();
        // A form that refuses its input starts nothing, so null here means it showed an error
        // instead.
        return next == null ? null : next.getStringExtra("ENCODE_DATA");
    }

    private static <T extends Activity> T form(Class<T> type) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // menu and views work at once.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    @Test
    public void textIsEncodedResizedRecolouredSavedAndForwarded() throws Exception {
        // The text case goes through the real screens: home, the create-kind chooser, the text
        // form, then the result.
        AppRun.launch();
        FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.llayout_home_create_code).performClick();
        FMCreateTwoDimensionCodeActivity kinds = AppRun.startNext(FMCreateTwoDimensionCodeActivity.class);
        kinds.findViewById(R.id.text).performClick();
        FMTextCreateActivity text = AppRun.startNext(FMTextCreateActivity.class);
        type(text, R.id.edit, "明天 8 点买牛奶");
        shadowOf(text).clickMenuItem(R.id.generate);
        FMCreateResultActivity result = AppRun.startNext(FMCreateResultActivity.class);
        assertEquals("明天 8 点买牛奶", read(result));
        // The starting width is kept to compare against after resizing.
        int big = code(result).getWidth();

        ((ViewGroup) result.findViewById(R.id.middle_menu)).getChildAt(2).performClick();
        // The third child of middle_menu shrinks the code, and the smaller code must still decode
        // to the same text.
        assertTrue(code(result).getWidth() < big);
        assertEquals("明天 8 点买牛奶", read(result));
        ((HorizontalListView) result.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // After picking colour 0 from the list, one row through the middle holds only -65536
        // (Color.RED) and -1 (Color.WHITE). The TreeSet sorts them, so the expected string does
        // not depend on scan order.
        Bitmap red = code(result);
        Set<Integer> colours = new TreeSet<Integer>();
        for (int x = 0; x < red.getWidth(); x++) {
            colours.add(red.getPixel(x, red.getHeight() / 2));
        }
        assertEquals("[-65536, -1]", colours.toString());
        assertEquals("明天 8 点买牛奶", read(result));

        // The share item saves the picture: the success toast shows, and exactly one file is in
        // the app's external pictures directory.
        shadowOf(result).clickMenuItem(R.id.menu_share);
        assertEquals(result.getString(R.string.FMCreateResultActivity_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, result.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);

        // The SMS goes to an empty smsto: address with the code's text as its body.
        Intent sms = forward(result, 1);
        assertEquals("smsto:", sms.getDataString());
        assertEquals("明天 8 点买牛奶", sms.getStringExtra("sms_body"));
        // The e-mail option goes through a chooser, so the mail intent is the chooser's
        // EXTRA_INTENT. It carries the text and the saved picture as a stream.
        Intent mail = forward(result, 0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("明天 8 点买牛奶", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eachFormEncodesItsOwnKindOfContent() {
        // Forms built with form() skip the home path, and only the generated string is checked
        // here, not a drawn code.
        FMUrlCreateActivity url = form(FMUrlCreateActivity.class);
        type(url, R.id.edit, "http://www.example.com/goods?id=1");
        assertEquals("URL:http://www.example.com/goods?id=1;", generate(url));

        FMTelephoneCreateActivity tel = form(FMTelephoneCreateActivity.class);
        type(tel, R.id.edit, "010-12345678");
        assertEquals("TEL:010-12345678;", generate(tel));

        FMSmsCreateActivity sms = form(FMSmsCreateActivity.class);
        type(sms, R.id.edit, "10086");
        type(sms, R.id.content, "hi");
        assertEquals("SMSTO:10086:hi", generate(sms));

        FMEmailCreateActivity email = form(FMEmailCreateActivity.class);
        type(email, R.id.email, "lily@example.com");
        type(email, R.id.title, "清单");
        type(email, R.id.content, "牛奶 面包");
        assertEquals("MATMSG:TO:lily@example.com;SUB:清单;BODY:牛奶 面包;", generate(email));

        FMCardCreateActivity card = form(FMCardCreateActivity.class);
        type(card, R.id.name, "王小厨");
        type(card, R.id.company, "美食出版社");
        type(card, R.id.mobilTel, "13800000000");
        type(card, R.id.email, "wang@example.com");
        assertEquals("MECARD:N:王小厨;ORG:美食出版社;TEL:13800000000;EMAIL:wang@example.com;", generate(card));

        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).setText("剪贴的文字");
        // The clipboard is filled before its form is built, and its text is handed on unchanged,
        // with no prefix.
        assertEquals("剪贴的文字", generate(form(FMClipBoardCreateActivity.class)));
    }

    @Test
    public void emptyOrMalformedContentEncodesNothing() {
        // Each refusal starts nothing and toasts the form's own message. The cases are an empty
        // text, a URL form with no URL, an SMS without content, an e-mail without a subject, and a
        // card whose mobile holds letters.
        FMTextCreateActivity text = form(FMTextCreateActivity.class);
        assertNull(generate(text));
        assertEquals(text.getString(R.string.FMTextCreateActivity_text_empty), ShadowToast.getTextOfLatestToast());

        FMUrlCreateActivity url = form(FMUrlCreateActivity.class);
        assertNull(generate(url));
        assertEquals(url.getString(R.string.FMUrlCreateActivity_text_error), ShadowToast.getTextOfLatestToast());

        FMSmsCreateActivity sms = form(FMSmsCreateActivity.class);
        type(sms, R.id.edit, "10086");
        assertNull(generate(sms));
        assertEquals(sms.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());

        FMEmailCreateActivity email = form(FMEmailCreateActivity.class);
        type(email, R.id.email, "lily@example.com");
        assertNull(generate(email));
        assertEquals(email.getString(R.string.subject_empty), ShadowToast.getTextOfLatestToast());

        FMCardCreateActivity card = form(FMCardCreateActivity.class);
        type(card, R.id.name, "王小厨");
        type(card, R.id.mobilTel, "phone");
        assertNull(generate(card));
        assertEquals(card.getString(R.string.FMCardCreateActivity_mobilTel_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmailCodeIsForwardedToItsAddressWithItsSubjectAndBody() {
        // Starting the result screen straight from a MATMSG string checks that forwarding parses
        // the address, subject and body back out of the code's content.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FMCreateResultActivity.class)
                .putExtra("ENCODE_DATA", "MATMSG:TO:lily@example.com;SUB:清单;BODY:牛奶 面包;").putExtra("from", 50);
        FMCreateResultActivity result = Robolectric.buildActivity(FMCreateResultActivity.class, intent).setup().get();
        Intent mail = forward(result, 0).getParcelableExtra(Intent.EXTRA_INTENT);
        // EXTRA_EMAIL holds an array, so the single address is compared as a one-element array.
        assertArrayEquals(new String[] {"lily@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("清单", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("牛奶 面包", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
