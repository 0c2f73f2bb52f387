/*
 * Tests typing a barcode on the screen opened by the scan screen's input button, in landscape. A
 * valid code opens FMComparePriceActivity with the code as its barcode extra and goes into the
 * recent list. An entry in that list can be picked by touch, is not picked by pressing Enter on
 * the list's footer row, and is removed by clear. Empty or short codes only toast.
 */
package com.albetra.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.albetra.AppRun;
import com.albetra.R;
import com.albetra.parity.FMComparePriceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Typing a barcode by hand, and the recent codes the screen remembers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FMInputBarcodeActivityTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /**
     * Fills the input and presses search, then returns the same screen so the test can check its
     * toast or what it opened.
     */
    private static FMInputBarcodeActivity type(FMInputBarcodeActivity input, String code) {
        ((EditText) input.findViewById(R.id.input)).setText(code);
        input.findViewById(R.id.searchBtn).performClick();
        return input;
    }

    @Test
    public void aTypedCodeOpensItsPricesAndStaysInTheRecentCodes() {
        FMCaptureActivity capture = Scan.openCapture(Scan.launch(), null);
        capture.findViewById(R.id.input).performClick();
        type(Scan.opened(FMInputBarcodeActivity.class), "6923456700116");
        FMComparePriceActivity compare = Scan.opened(FMComparePriceActivity.class);
        // The price screen loads the product from the server, so the test waits for the product
        // name to show.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(compare.findViewById(R.id.mainLayout)).contains("香脆原味薯片 104g"), 5000));

        capture.findViewById(R.id.input).performClick();
        FMInputBarcodeActivity again = Scan.opened(FMInputBarcodeActivity.class);
        ListView recent = (ListView) again.findViewById(R.id.list);
        assertEquals(View.VISIBLE, recent.getVisibility());
        // Opened again, the entry screen shows the typed code as the first recent entry.
        assertEquals("6923456700116", recent.getItemAtPosition(0));
        // With a keyboard: Down from the code to the list's footer row ("clear"), then Enter, picks no code.
        recent.requestFocus();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
            again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // The footer counts in getCount(), so it sits at getCount() - 1; Enter on it starts no
        // activity.
        assertEquals(recent.getCount() - 1, recent.getSelectedItemPosition());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        recent.performItemClick(null, 0, 0);
        assertEquals("6923456700116", Scan.opened(FMComparePriceActivity.class).getIntent().getStringExtra("barcode"));

        // Clear empties the recent codes and hides the list.
        again.findViewById(R.id.clear).performClick();
        assertEquals(View.GONE, recent.getVisibility());
    }

    @Test
    public void anEmptyOrShortCodeIsRefused() {
        FMCaptureActivity capture = Scan.openCapture(Scan.launch(), null);
        capture.findViewById(R.id.input).performClick();
        FMInputBarcodeActivity input = Scan.opened(FMInputBarcodeActivity.class);
        type(input, "");
        assertEquals(input.getString(R.string.FMInputBarcodeActivity_please_input_barcode), Scan.toast());
        // Seven digits get a different message from an empty field, and the screen stays open with
        // nothing started.
        type(input, "1234567");
        assertEquals(input.getString(R.string.FMInputBarcodeActivity_please_input_ok_barcode), Scan.toast());
        assertFalse(input.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
