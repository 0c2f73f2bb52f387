/*
 * Exercises the app's city choice against the local server. The tests launch the app through
 * AppRun and open ChangeCityActivity from the home screen's city label. They read the outcome from
 * that label, from the start entity's user info and from the JSON cached under FmTmActivityGroup.
 * The albetra.location system property sets the location the app is given in each test. After each
 * test, the property is cleared and modifyCity is posted for city 1, so every test starts from the
 * same city.
 */
package com.albetra.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.provider.Settings;
import android.widget.TextView;

import com.albetra.AppRun;
import com.albetra.FmTmActivityGroup;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.util.JsonCacheUtil;
import com.android.Mobi.fmutils.FMutils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Set my city by hand from the server's list, or from the located city. */
@RunWith(RobolectricTestRunner.class)
public class ChangeCityTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /** Puts this device back in the server's default city (北京), where the other tests expect it. */
    @After
    public void defaultLocationAndCity() throws Exception {
        // Clears the location first, so the next launch gets no leftover location from this test.
        System.clearProperty("albetra.location");
        // setDoOutput turns the request into a POST whose body is one form field, content, holding
        // the URL-encoded JSON. Asserting 200 makes a failed reset fail the test that just ran.
        HttpURLConnection http = (HttpURLConnection) new URL(FMutils.PostUrlContent(RuntimeEnvironment.getApplication(),
                "modifyCity", FmTmApplication.getInstance().getFMUtil())).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("content=" + URLEncoder.encode("{\"cityId\":1}", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
    }

    private static String homeCity() {
        // Reads the label of the home activity that the application holds, so it follows whichever
        // launch was last.
        return ((TextView) FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.text_home_city)).getText().toString();
    }

    private static TextView hotCity(ChangeCityActivity activity, String name) {
        // Returns null while the hot list lacks the city, which idleUntil treats as not loaded
        // yet.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.llayout_hot_city_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView city = (TextView) list.getChildAt(i).findViewById(R.id.text_city);
            if (name.equals(city.getText().toString())) {
                return city;
            }
        }
        return null;
    }

    private static String dialogText() {
        // All texts in the latest dialog, joined by toString; the tests also pass it as the
        // failure message.
        return AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    /** Taps the city in the province's grid; false when the list doesn't show it. */
    private static boolean pickInProvince(ChangeCityActivity activity, String province, String city) {
        // Only grid cells already created are searched, so false means not shown yet, and
        // idleUntil retries until the lists load.
        ViewGroup provinces = (ViewGroup) activity.findViewById(R.id.llayout_province_city_list);
        for (int i = 0; i < provinces.getChildCount(); i++) {
            View item = provinces.getChildAt(i);
            if (province.equals(((TextView) item.findViewById(R.id.text_province)).getText().toString())) {
                AbsListView grid = (AbsListView) item.findViewById(R.id.grid_city);
                for (int j = 0; j < grid.getChildCount(); j++) {
                    View cell = grid.getChildAt(j);
                    if (cell instanceof TextView && city.equals(((TextView) cell).getText().toString())) {
                        // The position comes from getPositionForView, because the grid's adapter
                        // position can differ from the child index.
                        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void cityPickedByHandFromTheServersListIsKept() {
        AppRun.launch();
        String before = homeCity();
        FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.text_home_city).performClick();
        final ChangeCityActivity picker = AppRun.startNext(ChangeCityActivity.class);
        // Waits up to 5000 for the hot list to show the current city.
        assertTrue(AppRun.idleUntil(() -> hotCity(picker, before) != null, 5000));
        // The city already chosen closes the picker and changes nothing.
        hotCity(picker, before).performClick();
        assertTrue(picker.isFinishing());

        // The target always differs from the current city, so a change can be seen; both cities
        // are listed under 广东.
        String target = before.equals("广州") ? "深圳" : "广州";
        FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.text_home_city).performClick();
        final ChangeCityActivity again = AppRun.startNext(ChangeCityActivity.class);
        assertTrue(AppRun.idleUntil(() -> pickInProvince(again, "广东", target), 5000));
        // The label must show the target and the picker must have finished; the user info and the
        // cached JSON must then hold the same city.
        assertTrue(AppRun.idleUntil(() -> target.equals(homeCity()) && again.isFinishing(), 5000));
        assertEquals(target, FmTmApplication.getInstance().getStartEntity().getUserInfo().getCity());
        assertTrue(JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup").contains("\"city\":\"" + target + "\""));
    }

    @Test
    public void locatedCityIsOfferedAndKept() {
        // The property carries a located city with its coordinates and province; the offer dialog
        // names 杭州市, and accepting it sets the label to 杭州.
        System.setProperty("albetra.location", "杭州市,30.27,120.15,浙江省");
        AppRun.launch();
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 3000));
        assertTrue(dialogText(), dialogText().contains("杭州市"));
        ShadowDialog.getLatestDialog().findViewById(R.id.rightButton).performClick();
        assertTrue(AppRun.idleUntil(() -> "杭州".equals(homeCity()), 5000));
        assertTrue(JsonCacheUtil.getEntityJsonStr("FmTmActivityGroup").contains("\"city\":\"杭州\""));
    }

    @Test
    public void locatedCityTheServerDoesNotServeIsRefused() {
        // The server does not serve this city. Accepting the offer brings a second dialog,
        // different from the offer, with data_error, and the label keeps its city.
        System.setProperty("albetra.location", "拉萨市,29.65,91.11,西藏自治区");
        AppRun.launch();
        String before = homeCity();
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 3000));
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.rightButton).performClick();
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != offer, 5000));
        assertTrue(dialogText(), dialogText().contains(FmTmApplication.getInstance().getString(R.string.data_error)));
        assertEquals(before, homeCity());
    }

    @Test
    public void pickersLocateButtonSwitchesToTheLocatedCity() {
        System.setProperty("albetra.location", "成都市,30.66,104.06,四川省");
        AppRun.launch();
        FmTmApplication.getInstance().getHomeActivity().findViewById(R.id.text_home_city).performClick();
        final ChangeCityActivity picker = AppRun.startNext(ChangeCityActivity.class);
        // The locate action switches the home city without an offer dialog and closes the picker.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_location));
        assertTrue(AppRun.idleUntil(() -> "成都".equals(homeCity()) && picker.isFinishing(), 5000));
    }

    @Test
    public void failedFixAsksOnceToOpenTheNetworkSettings() {
        // An empty property gives no location. The dialog asks to open the network, and its left
        // button starts ACTION_SETTINGS.
        System.setProperty("albetra.location", "");
        FmTmActivityGroup group = AppRun.launch();
        assertTrue(dialogText(), dialogText().contains(group.getString(R.string.please_open_network)));
        ShadowDialog.getLatestDialog().findViewById(R.id.leftButton).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(group).getNextStartedActivity().getAction());
        // Back from the settings the tab host locates again; failing again, it asks no more.
        Dialog asked = ShadowDialog.getLatestDialog();
        // Starts locating again as the tab host does on return. Since the latest dialog is still
        // the first one, no second dialog was shown.
        FmTmApplication.getInstance().startLocation(102);
        AppRun.settle(300);
        assertEquals(asked, ShadowDialog.getLatestDialog());
    }
}
