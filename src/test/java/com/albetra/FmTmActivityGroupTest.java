/*
 * Drives the tab host the splash opens. Each bottom button should swap the tab area to its own
 * activity's window. The scan button instead starts FMCaptureActivity as a separate activity. The
 * second test saves the host's state while the scanner is open and checks that a host rebuilt from
 * that state shows Home again. Both tests rely on the stub server that the class setup starts.
 */
package com.albetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.albetra.compare.FMCaptureActivity;
import com.albetra.forum.ForumActivity;
import com.albetra.home.HomeActivity;
import com.albetra.mine.MineActivity;
import com.albetra.welfare.WelfareActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmTmActivityGroupTest {

    @BeforeClass
    public static void startServer() {
        // Sets albetra.server only when StubServerListener has not already done so.
        AppRun.startServer();
    }

    /** Clicks a bottom button and returns the activity whose window the tab area then shows. */
    private static Class<?> tab(FmTmActivityGroup group, int button) {
        group.findViewById(button).performClick();
        // The switch runs on the main looper, so it is idled before the current activity is read.
        AppRun.settle(300);
        Activity current = group.getLocalActivityManager().getCurrentActivity();
        ViewGroup shown = (ViewGroup) group.findViewById(R.id.group_main_view);
        // Null unless the child in the tab area is the current activity's decor view, so a stale
        // window from a destroyed activity fails the check even when the class matches.
        return current != null && shown.getChildAt(0) == current.getWindow().getDecorView() ? current.getClass() : null;
    }

    @Test
    public void splashOpensHomeAndEachBottomButtonOpensItsScreen() {
        // launch returns only once the start request has answered and Home has hidden its progress
        // layout.
        FmTmActivityGroup group = AppRun.launch();
        assertNotNull(group);
        assertEquals(HomeActivity.class, group.getLocalActivityManager().getCurrentActivity().getClass());

        assertEquals(ForumActivity.class, tab(group, R.id.group_bottom_circle));
        assertEquals(WelfareActivity.class, tab(group, R.id.group_bottom_welfare));
        assertEquals(MineActivity.class, tab(group, R.id.group_bottom_mine));
        // Leaving a tab destroys its activity, so Home is started again and its window is live.
        assertEquals(HomeActivity.class, tab(group, R.id.group_bottom_home));
        // Home's recommend heading shows again, proving the restarted window is the one laid out.
        assertTrue(AppRun.texts(group.findViewById(R.id.group_main_view)).contains(group.getString(R.string.home_recommend)));

        group.findViewById(R.id.group_bottom_scan).performClick();
        // The scanner is not a tab: its intent is read from the host's shadow, not the local
        // activity manager.
        Intent scan = shadowOf(group).getNextStartedActivity();
        assertEquals(FMCaptureActivity.class.getName(), scan.getComponent().getClassName());
    }

    @Test
    public void theStateSavedWithTheScannerOpenRestoresHome() {
        FmTmActivityGroup group = AppRun.launch();
        group.findViewById(R.id.group_bottom_scan).performClick();
        // The scanner covers the tab host, which the system may then save and recreate.
        Bundle saved = new Bundle();
        // Called directly, as the system would while the scanner covers the host.
        group.onSaveInstanceState(saved);

        // setup(saved) runs the new host's creation with the saved bundle, as a recreation after
        // the save would.
        FmTmActivityGroup restored = Robolectric.buildActivity(FmTmActivityGroup.class).setup(saved).get();
        AppRun.settle(300);
        Activity current = restored.getLocalActivityManager().getCurrentActivity();
        assertEquals(HomeActivity.class, current.getClass());
        // Home's window, not just its class, must fill the tab area after the restore.
        assertEquals(current.getWindow().getDecorView(), ((ViewGroup) restored.findViewById(R.id.group_main_view)).getChildAt(0));
    }
}
