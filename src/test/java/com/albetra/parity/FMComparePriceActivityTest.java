/*
 * Covers the sections of a product's compare page in landscape, against the local server from
 * AppRun.startServer. Each test opens the page with Scan.compare for a barcode, clicks a section
 * row or button, and checks the activity Scan.opened returns or the texts AppRun.texts gathers.
 * The sharing tests count the server's recorded shares through serverShares before and after. They
 * trigger the platform choice through pickPlatform, then wait up to five seconds for a new entry
 * at the old count's index.
 */
package com.albetra.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.albetra.AppRun;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.compare.Scan;
import com.albetra.mine.account.LoginActivity;
import com.albetra.promotion.AusleseFromCompareActivity;
import com.albetra.util.Share;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A product's details, its Taobao and online-store offers, collecting them, a supermarket and
 * the way to a branch, related promotions, sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FMComparePriceActivityTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /** The first row of a compare page section (a list layout inside the section's layout). */
    static View firstRow(FMComparePriceActivity compare, int list) {
        // Returns the first child of the view with the given id, or null when it has none.
        return ((ViewGroup) compare.findViewById(list)).getChildAt(0);
    }

    @Test
    public void theDetailsShowTheProductsDataAndPage() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6901234500011");
        compare.findViewById(R.id.goodsDetail).performClick();
        FMGoodsDetailActivity detail = Scan.opened(FMGoodsDetailActivity.class);
        List<String> texts = AppRun.texts(detail.findViewById(R.id.main));
        assertTrue(texts.toString(), texts.contains("清泉天然矿泉水 550ml") && texts.contains("6901234500011")
                && texts.contains("清泉饮品有限公司"));
        String page = shadowOf((android.webkit.WebView) detail.findViewById(R.id.web)).getLastLoadedUrl();
        // The details web view must load from the base address that the albetra.server system
        // property holds.
        assertTrue(page, page.startsWith(System.getProperty("albetra.server")));
    }

    @Test
    public void everyTaobaoOfferOpensItsPage() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6901234500011");
        firstRow(compare, R.id.taobaoList).performClick();
        TaobaoItemActivity item = Scan.opened(TaobaoItemActivity.class);
        // The first taobaoList row passes its goods id in the GOODS_ID extra.
        assertEquals("1001", item.getIntent().getStringExtra("GOODS_ID"));

        compare.findViewById(R.id.totalTaobao).performClick();
        FMTaobaoActivity all = Scan.opened(FMTaobaoActivity.class);
        ListView list = (ListView) all.findViewById(R.id.list);
        // The full list holds two offers; its first item opens a WebViewActivity whose url extra
        // points at the same server.
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        WebViewActivity page = Scan.opened(WebViewActivity.class);
        assertTrue(page.getIntent().getStringExtra("url").startsWith(System.getProperty("albetra.server")));
    }

    @Test
    public void collectingGoodsAndOffersNeedsALogin() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6945678900310");
        compare.onOptionsItemSelected(new RoboMenuItem(R.id.actions));
        compare.findViewById(R.id.relatedSale).performClick();
        // Without a login, clicking relatedSale only asks the user to log in.
        assertEquals(compare.getString(R.string.login_msg), Scan.dialogMessage());
        Scan.clickDialog(R.id.leftButton);
        // Registers a user on the login screen; after that, the same click collects the product.
        Scan.register(Scan.opened(LoginActivity.class), "收藏者");

        View like = compare.findViewById(R.id.like);
        compare.findViewById(R.id.relatedSale).performClick();
        AppRun.idleUntil(() -> compare.getString(R.string.collect_ok).equals(Scan.toast()), 5000);
        AppRun.settle(200);
        // Settling after the toast lets the like icon switch to has_collected; a second click
        // cancels and switches it back to collect.
        assertEquals(R.mipmap.has_collected, shadowOf(like.getBackground()).getCreatedFromResId());
        compare.findViewById(R.id.relatedSale).performClick();
        AppRun.idleUntil(() -> compare.getString(R.string.cancle_collect_ok).equals(Scan.toast()), 5000);
        AppRun.settle(200);
        assertEquals(R.mipmap.collect, shadowOf(like.getBackground()).getCreatedFromResId());

        // an online store's offer, from its page's menu
        firstRow(compare, R.id.storeList).performClick();
        OtherOnlineStoreItemActivity offer = Scan.opened(OtherOnlineStoreItemActivity.class);
        // The store offer is collected from its own page's menu item, and the collect_ok toast
        // must appear.
        offer.onOptionsItemSelected(new RoboMenuItem(R.id.action_web_collect));
        assertTrue(AppRun.idleUntil(() -> offer.getString(R.string.collect_ok).equals(Scan.toast()), 5000));
    }

    @Test
    public void aSupermarketShowsItsBranchesAndSaysWhenNoRouteIsFound() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6901234500011");
        firstRow(compare, R.id.marketList).performClick();
        FMShopDetailActivity shop = Scan.opened(FMShopDetailActivity.class);
        // Branch names load asynchronously, so the test waits until the branch appears before
        // clicking it.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(shop.getWindow().getDecorView()).contains("华联超市(中关村店)"), 5000));
        Scan.clickText(shop.getWindow().getDecorView(), "华联超市(中关村店)");
        FMShopBranchDetailActivity branch = Scan.opened(FMShopBranchDetailActivity.class);
        assertTrue(AppRun.texts(branch.getWindow().getDecorView()).toString(),
                AppRun.texts(branch.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("北京市海淀区中关村大街26号")));
        // Walking mode, then a route search; when no route comes back, a toast says that no result
        // was found.
        branch.findViewById(R.id.walk).performClick();
        branch.findViewById(R.id.search).performClick();
        AppRun.settle(300);
        assertEquals("抱歉，未找到结果", Scan.toast());
    }

    @Test
    public void relatedPromotionsOpenFromTheProductAndCanBeShared() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6901234500011");
        compare.findViewById(R.id.cuxiaoView).performClick();
        AusleseFromCompareActivity promotions = Scan.opened(AusleseFromCompareActivity.class);
        View screen = promotions.getWindow().getDecorView();
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(screen).contains("清泉天然矿泉水 550ml"), 5000));

        // Counting shares first lets the test find the new share at index before.
        int before = serverShares().size();
        screen.findViewById(R.id.image_auslese_more).performClick();
        AppRun.settle(300);
        screen.findViewById(R.id.llayout_auslese_share).performClick();
        pickPlatform(promotions);
        assertTrue(AppRun.idleUntil(() -> serverShares().size() > before, 5000));
        // A promotion share is recorded with type 16.
        assertEquals(16, serverShares().getJSONObject(before).getIntValue("type"));
    }

    /** The shares the replacement server recorded (it runs outside this test's sandbox class loader). */
    private static JSONArray serverShares() throws Exception {
        // A direct reference would resolve to the sandbox's own copy of the class, so the server
        // class is loaded through the system class loader and its static shares method is called
        // by reflection; it returns a JSON array string.
        Class<?> server = ClassLoader.getSystemClassLoader().loadClass("com.albetra.stubserver.StubServer");
        return JSON.parseArray((String) server.getMethod("shares").invoke(null));
    }

    /** In the share dialog (the ShareSDK stand-in shows none), the user picks Sina Weibo. */
    private static void pickPlatform(Context context) throws Exception {
        // Reads Share's private static oks field and runs its customize callback with the
        // SinaWeibo.NAME platform and empty params, the step after which the test expects the
        // server to have one more share.
        Field shown = Share.class.getDeclaredField("oks");
        shown.setAccessible(true);
        ((OnekeyShare) shown.get(null)).getShareContentCustomizeCallback()
                .onShare(ShareSDK.getPlatform(context, SinaWeibo.NAME), new Platform.ShareParams());
    }

    @Test
    public void sharingAProductTellsTheServerOfThePlatformChosen() throws Exception {
        FMComparePriceActivity compare = Scan.compare("6901234500011");
        int before = serverShares().size();
        compare.findViewById(R.id.compareShare).performClick();
        pickPlatform(compare);
        assertTrue(AppRun.idleUntil(() -> serverShares().size() > before, 5000));
        JSONObject share = serverShares().getJSONObject(before);
        // A product share is recorded with type 15, channel "1" and the product's goods id as its
        // target.
        assertEquals(15, share.getIntValue("type"));
        assertEquals("1", share.getString("sharech"));
        assertEquals("1001", share.getString("target"));
    }
}
