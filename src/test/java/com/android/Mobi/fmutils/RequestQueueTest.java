/*
 * Robolectric tests of the FMutils request queue against a JDK HttpServer on a local free port.
 * Every answer is JSON giving a running count of requests the server has seen and the body it
 * received, so tests can tell fresh answers from cached ones and check what was posted. A "/fail"
 * path gets the same body with status 500. setUp starts the server and a new queue for each test.
 * The send helpers add one request and return whatever its Listener got, either a JSONObject or an
 * FMutilsError, by idling the main looper until a callback fires.
 */
package com.android.Mobi.fmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.Mobi.fmutils.cache.SelfImageoader;
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs on a bare Application, so the app's own startup does not run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestQueueTest {

    /**
     * JUnit makes a new instance per test, so the count starts at 0 in every test.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which send later reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int hit = hits.incrementAndGet();
            boolean fail = exchange.getRequestURI().getPath().equals("/fail");
            // The body is read for every request; a GET gives an empty string.
            String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // quote escapes the posted text into a JSON string, so {"page":2} comes back as the
            // string value of "posted".
            byte[] body = ("{\"hit\":" + hit + ",\"posted\":" + JSONObject.quote(posted) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The failing path gets the same body with status 500.
            exchange.sendResponseHeaders(fail ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // FMutils is set up before the queue is made from it.
        FMutils.init(3, context);
        queue = FMutils.newRequestQueue(context);
    }

    @After
    public void tearDown() {
        // The queue and the server are both stopped, so the next test's setUp starts on a new
        // port.
        queue.stop();
        server.stop(0);
    }

    /** Sends a GET of path and idles the main looper until the Listener is called. */
    private Object send(String path, boolean cached) throws InterruptedException {
        return send(path, null, cached);
    }

    /** With a body, a POST of it through a ByteJsonRequest made without an HttpInput. */
    private Object send(String path, String body, boolean cached) throws InterruptedException {
        // A one-slot array lets the anonymous listener hand back its value; it stays null until a
        // callback runs.
        final Object[] result = new Object[1];
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Listener<JSONObject> listener = new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // Checks that answers are delivered on the main thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result[0] = response;
            }

            @Override
            public void onError(FMutilsError error) {
                result[0] = error;
            }
        };
        Request<JSONObject> request = body == null ? new JsonObjectRequest(url, null, listener)
                : new ByteJsonRequest(1, url, body, listener);
        if (cached) {
            // Only requests given an expiry time are cached, here for one day.
            request.setCacheExpireTime(TimeUnit.DAYS, 1);
        }
        queue.add(request);
        return await(result);
    }

    /** Idles the main looper until a callback fills the slot, for up to about 10 s; returns its value. */
    private static Object await(Object[] slot) throws InterruptedException {
        // At most 1000 rounds of idle plus 10 ms of sleep, about 10 s in all; null is returned if
        // no callback came.
        for (int i = 0; i < 1000 && slot[0] == null; i++) {
            // Runs callbacks posted to the main looper, while the sleep gives the network threads
            // time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return slot[0];
    }

    @Test
    public void answerReachesListenerOnMainThread() throws Exception {
        JSONObject answer = (JSONObject) send("/data", false);
        assertEquals(1, answer.getInt("hit"));
    }

    @Test
    public void cachedAnswerIsServedWithoutNetwork() throws Exception {
        assertEquals(1, ((JSONObject) send("/cached", true)).getInt("hit"));
        // The second cached request still reaches the server (hit 2), so a cached request goes to
        // the network while the server answers.
        assertEquals(2, ((JSONObject) send("/cached", true)).getInt("hit"));
        server.stop(0);
        // With the server gone, the stored answer from hit 2 is returned.
        assertEquals(2, ((JSONObject) send("/cached", true)).getInt("hit"));
        // Without a cache entry, the same outage gives a NetworkError.
        assertTrue(send("/uncached", false) instanceof NetworkError);
    }

    @Test
    public void aBodyWithoutHttpInputIsPostedAsGiven() throws Exception {
        // The server echoes the body unchanged, so it was sent as given.
        assertEquals("{\"page\":2}", ((JSONObject) send("/data", "{\"page\":2}", false)).getString("posted"));
    }

    @Test
    public void assetImagesLoad() throws Exception {
        final Object[] loaded = new Object[1];
        new SelfImageoader(queue, null).get("assets://gd_back.png", new ImageLoader.ImageListener() {
            @Override
            public void onSuccess(ImageLoader.ImageContainer response, boolean isImmediate) {
                loaded[0] = response.getBitmap();
            }

            @Override
            public void onError(FMutilsError error) {
                throw new AssertionError(error);
            }
        });
        // Waits on its own slot, filled with the bitmap on success.
        assertTrue(await(loaded) instanceof Bitmap);
    }

    @Test
    public void httpErrorReachesOnError() throws Exception {
        Object error = send("/fail", false);
        assertTrue(error instanceof ServerError);
        // The ServerError keeps the network response, including its 500 status.
        assertEquals(500, ((ServerError) error).networkResponse.statusCode);
    }
}
