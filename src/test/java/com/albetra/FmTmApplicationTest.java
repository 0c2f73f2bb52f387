/*
 * Checks two FmTmApplication behaviours: checkLogin gives 1 only once the start data holds user
 * info with an fmuid, and startLocation reads a location from the albetra.location system property
 * and answers through ChangeCityActivity.handler. The property and the static handler outlive a
 * test, so tearDown clears both after each one.
 */
package com.albetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.albetra.entity.StartEntity;
import com.albetra.entity.StartUserInfoEntity;
import com.albetra.home.ChangeCityActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmTmApplicationTest {

	@After
	public void tearDown() {
		System.clearProperty("albetra.location");
		ChangeCityActivity.handler = null;
	}

	@Test
	public void loggedInOnlyWhenTheStartUserHasAnFmuid() {
		FmTmApplication app = FmTmApplication.getInstance();
		// Each level is added in turn (no start data, start data without a user, a user without an
		// fmuid), and each still gives 0.
		assertEquals(0, app.checkLogin());

		StartEntity start = new StartEntity();
		app.setStartEntity(start);
		assertEquals(0, app.checkLogin());

		StartUserInfoEntity user = new StartUserInfoEntity();
		start.setUserInfo(user);
		assertEquals(0, app.checkLogin());

		user.setFmuid(42);
		assertEquals(1, app.checkLogin());
		assertEquals(42, app.getUserFmuid());
	}

	@Test
	public void locatingAnswersTheScreenThatAsked() {
		final List<Integer> answers = new ArrayList<Integer>();
		ChangeCityActivity.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.what);
			}
		};
		FmTmApplication app = FmTmApplication.getInstance();
		System.setProperty("albetra.location", "杭州市,30.27,120.15,浙江省");
		app.startLocation(103);
		// The handler runs on the main looper, so its messages arrive only when idle() runs the
		// queue.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("杭州市", app.getLocation().getCity());
		assertEquals("浙江省", app.getLocation().getProvince());
		assertEquals(120.15, app.getLocation().getLongitude(), 1e-9);

		// An empty property gives no location, and the handler then gets 101 after the 100 from
		// the first call.
		System.setProperty("albetra.location", "");
		app.startLocation(103);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(100, 101), answers);
	}
}
