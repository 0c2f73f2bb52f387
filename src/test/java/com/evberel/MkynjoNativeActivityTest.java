/*
 * Drives the offer-wall activity under Robolectric the way a host launches it, then checks its
 * list screen and the detail screen it opens. Each test starts from a fresh activity whose first
 * load is already on screen. Before that, setUp empties the service's shared pendingTasks queue so
 * no work from an earlier test carries over. The tests call the activity's fields and callbacks
 * directly, such as showTaskResult and onTasksLoaded, to reach a state. They then follow clicks to
 * the intents and broadcasts those clicks send, polling with AppRun.idleUntil for background work
 * to reach the result views.
 */
package com.evberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.albetra.AppRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The offer wall's task screen and detail screen, started as a host starts them. */
@RunWith(RobolectricTestRunner.class)
public class MkynjoNativeActivityTest {
    private ActivityController<MkynjoNativeActivity> controller;
    private MkynjoNativeActivity wall;

    @Before
    public void setUp() {
        // pendingTasks is static, so it outlives each test's activity; clearing it first makes the
        // emptiness checks in the download tests depend on this test's work alone.
        MkynjoOfferHelpService.pendingTasks.clear();
        controller = Robolectric.buildActivity(MkynjoNativeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MkynjoNativeActivity.class)).setup();
        wall = controller.get();
        // Waiting up to 5000 ms for resultLayout to show means each test begins once the first
        // load's outcome is displayed, which the first test then reads.
        AppRun.idleUntil(() -> wall.resultLayout.isShown(), 5000);
    }

    @Test
    public void eachPageSaysWhenItsLoadBroughtNoTasksAndLoadsAgainOnRetry() {
        // With no tasks returned, the first page shows the retry message with its refresh icon and
        // hides the percentage text.
        assertEquals("暂时无数据,请重试", wall.failMessage.getText().toString());
        assertTrue(wall.refreshIcon.isShown());
        assertFalse(wall.percentText.isShown());

        wall.refreshIcon.performClick();
        // The result layout hides as soon as refresh is clicked, before the reload answers; the
        // same message comes back once it does.
        assertFalse(wall.resultLayout.isShown());
        AppRun.idleUntil(() -> wall.resultLayout.isShown(), 5000);
        assertEquals("暂时无数据,请重试", wall.failMessage.getText().toString());

        wall.findViewById(625373).performClick(); // the deep-task tab
        // The second page has its own result, message and refresh views, so its load and retry are
        // checked through the Page2 fields.
        AppRun.idleUntil(() -> wall.resultLayoutPage2.isShown(), 5000);
        assertEquals("暂时无数据,请重试", wall.failMessagePage2.getText().toString());
        wall.refreshIconPage2.performClick();
        assertFalse(wall.resultLayoutPage2.isShown());
        AppRun.idleUntil(() -> wall.resultLayoutPage2.isShown(), 5000);
    }

    @Test
    public void onlyCodeOneMeansTodaysTasksAreDone() {
        // The padded " 1 " still counts as code one, as the done message and fail icon show; "0"
        // falls to the network message with the refresh icon instead.
        wall.showTaskResult(" 1 ");
        assertEquals("当日任务已全部完成,请第二天再来吧", wall.failMessage.getText().toString());
        assertTrue(wall.failIcon.isShown());
        wall.showTaskResult("0");
        assertEquals("网络不给力,请重试", wall.failMessage.getText().toString());
        assertTrue(wall.refreshIcon.isShown());
    }

    @Test
    public void aTaskOpensItsDetailWhoseDownloadReloadsTheListOnReturn() {
        // populateItems makes the shadow ListView build its rows, so getChildAt(0) returns the
        // single ad's row rather than null.
        wall.onTasksLoaded(new ArrayList(Arrays.asList(ad("消消乐", "http://127.0.0.1:9/game.apk"))));
        shadowOf(wall.listView).populateItems();
        View row = wall.listView.getChildAt(0);
        // Row views 625359 and 625368 are checked to carry the ad's name and its number.
        assertEquals("消消乐", ((TextView) row.findViewById(625359)).getText().toString());
        assertEquals("0.5", ((TextView) row.findViewById(625368)).getText().toString());

        wall.listView.performItemClick(row, 0, 0);
        Intent open = shadowOf(wall).getNextStartedActivity();
        assertEquals(MkynjoNativeDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail activity is built from the very intent the row click sent, so it reads
        // exactly the extras the list put in.
        MkynjoNativeDetailActivity detail = Robolectric.buildActivity(MkynjoNativeDetailActivity.class, open).setup().get();
        List<String> texts = AppRun.texts(detail.getWindow().getDecorView());
        // The detail shows the name, the task name taken from the ad's tasks JSON and two further
        // fixed texts; texts.toString() is the failure message, so a mismatch shows what was on
        // screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("消消乐", "下载并注册即可得", "2", "试玩3分钟")));

        clickDownload(detail);
        Intent browse = shadowOf(detail).getNextStartedActivity();
        assertEquals("http://127.0.0.1:9/game.apk", browse.getDataString());

        controller.pause().resume(); // back on the task screen
        // The action is built from the application's package name, so the check holds for whatever
        // package the app runs as.
        String update = RuntimeEnvironment.getApplication().getPackageName() + ".TASK_UPDATE";
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> update.equals(sent.getAction())));
        // An empty pendingTasks marks the reload as handled; its answer has no tasks, which leaves
        // zero rows.
        AppRun.idleUntil(() -> MkynjoOfferHelpService.pendingTasks.isEmpty(), 5000);
        assertEquals(0, wall.items.size()); // the reload's answer replaced the rows
    }

    @Test
    public void anAdWithoutAnAddressCannotBeDownloaded() {
        // The ad_map JSON here has no url key, unlike the ads built by ad().
        Intent open = new Intent().putExtra("name", "x").putExtra("tips", "试玩").putExtra("thumbnail", "")
                .putExtra("ad_map", "{\"name\":\"x\"}");
        MkynjoNativeDetailActivity detail = Robolectric.buildActivity(MkynjoNativeDetailActivity.class, open).setup().get();
        clickDownload(detail);
        // Instead of starting anything, the button shows a toast and queues no pending task.
        assertEquals("暂时无法下载", ShadowToast.getTextOfLatestToast());
        assertTrue(MkynjoOfferHelpService.pendingTasks.isEmpty());
    }

    private static void clickDownload(MkynjoNativeDetailActivity detail) {
        // the download button sits right of the name block (8766775), in the same row
        View nameBlock = detail.findViewById(8766775);
        // The button is reached by position rather than by id: it is the sibling right after the
        // name block in their shared parent.
        android.view.ViewGroup row = (android.view.ViewGroup) nameBlock.getParent();
        row.getChildAt(row.indexOfChild(nameBlock) + 1).performClick();
    }

    /**
     * Builds an ad as a raw map with every value a string; tasks and thumbnail hold JSON array
     * text.
     */
    private static HashMap ad(String name, String url) {
        HashMap ad = new HashMap();
        ad.put("name", name);
        ad.put("number", "0.5");
        ad.put("money", "元");
        ad.put("tips", "请下载并注册，送好礼");
        ad.put("tasks", "[{\"name\":\"试玩3分钟\",\"step_rmb\":\"0.3\"}]");
        ad.put("thumbnail", "[]");
        ad.put("url", url);
        return ad;
    }
}
