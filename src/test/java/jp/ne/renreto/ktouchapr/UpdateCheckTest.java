/*
 * Tests the version check against a local HttpServer bound to a free loopback port. The tests set
 * its reply status and body, and a latch that can hold the reply back, through volatile fields.
 * The server's handler thread reads those fields and records the raw query it received. Requests
 * go through ApiIfGetVersionName objects whose mURL points at that server. Some reach KTouchApp's
 * private result listener by reflection; others call ApiBase's blocking and threaded request
 * methods directly. Threaded runs are joined and the main looper is idled before each assert, so
 * that posted results have already run.
 */
package jp.ne.renreto.ktouchapr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.ne.renreto.ktouchapr.net.ApiBase;
import jp.ne.renreto.ktouchapr.net.ApiIfGetVersionName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update check against a store page served from this test on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private final KTouchApp app = Robolectric.buildActivity(KTouchApp.class).setup().get();
    private HttpServer server;
    /**
     * These fields are volatile because the test thread writes them and the server's handler
     * thread reads them.
     */
    private volatile int status = 200;
    private volatile String page = "";
    private volatile String query;
    /**
     * A latch with a count of zero lets await() return at once; the cancel test replaces it with a
     * count of one to hold the reply back.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The raw query is kept still percent-encoded, so the params test can check the exact
            // encoding.
            query = exchange.getRequestURI().getRawQuery();
            try {
                // Blocks this exchange until the latch is released; if interrupted, it restores
                // the interrupt flag and still sends the reply.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the number of UTF-8 bytes rather than chars, so the non-ASCII text in
            // the body is counted correctly.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Counting down first frees any handler still held on the latch, so its thread can finish
        // before the server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void anotherVersionOffersTheUpdate() throws Exception {
        AlertDialog dialog = check(200, storePage("2.0"));
        assertTrue(dialog.isShowing());
        assertEquals("KTouchApp", shadowOf(dialog).getTitle());
        assertEquals("新しいバージョンがあります。今すぐアップデートしますか？", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // No started activity shows that the negative button left the update dialog without
        // opening anything.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The positive button must start an activity whose data is the market details URI for this
        // package.
        check(200, storePage("2.0")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=jp.ne.renreto.ktouchapr",
            shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void sameVersionMissingTagsAndErrorStatusShowNoDialog() throws Exception {
        // No dialog is expected for version 1.0, for a body with no version markup, for a version
        // under itemprop "version" instead of "softwareVersion", or for a 404 reply even when the
        // page holds 2.0.
        assertNull(check(200, storePage("1.0")));
        assertNull(check(200, "<html><body>1.1</body></html>"));
        assertNull(check(200, "<html><head><title>KTouchApp</title></head><body>"
            + "<div class=\"content\" itemprop=\"version\"> 1.1 </div> </div> <div class=\"meta-info\">"));
        assertNull(check(404, storePage("2.0")));
    }

    @Test
    public void unreachablePortSetsTheTimeoutFlag() throws Exception {
        ApiIfGetVersionName api;
        // try-with-resources closes the socket right after its port is read, so the URL names a
        // loopback port where nothing is listening.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            api = pointedAt("http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        assertFalse(api.requestGet(null));
        // The failed connection makes requestGet return false and sets mTimeOutStatus.
        assertTrue(api.mTimeOutStatus);
    }

    @Test
    public void defaultJsonReplyIsReadAndParsed() {
        page = "{\"version\":\"2.0\"}";
        final String[] parsed = new String[1];
        // The instance initializer sets the protected mURL, and the parseResp override stores the
        // raw body, which must match the page exactly.
        ApiBase api = new ApiBase() {
            {
                mURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            }

            @Override
            protected boolean parseResp(String resp) {
                parsed[0] = resp;
                return true;
            }
        };
        assertTrue(api.requestGet(null));
        assertEquals(page, parsed[0]);
    }

    @Test
    public void paramsReachTheServerAsAQueryString() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", "jp.ne.renreto.ktouchapr");
        // The entry with a null key must not appear in the query; LinkedHashMap keeps the other
        // two in the order they were put.
        params.put(null, "dropped");
        params.put("q", "a b&c");
        pointedAtServer().requestGet(new ApiIfGetVersionName.ApiParam(params));
        // A space is encoded as "+" and "&" as "%26", so "a b&c" arrives as "a+b%26c".
        assertEquals("id=jp.ne.renreto.ktouchapr&q=a+b%26c", query);
    }

    @Test
    public void cancelledProgressDialogReportsOnCancelAndStopAsyncTaskDropsOnFinishButNotTheNextOnes()
        throws Exception {
        // Holding the reply keeps the request running while its progress dialog is shown and
        // cancelled.
        release = new CountDownLatch(1);
        final boolean[] called = new boolean[3];
        ApiBase.OnHTTPResultListener listener = new ApiBase.OnHTTPResultListener() {
            @Override
            public void onFinish(boolean rtn, ApiBase obj) {
                called[0] = true;
            }

            @Override
            public void onCancel() {
                called[1] = true;
            }
        };
        ApiIfGetVersionName api = pointedAtServer();
        api.requestGetAsync(app, null, new Handler(), listener, true, true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        api.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper is idled after cancel(), the listener's onCancel must have run.
        assertTrue(called[1]);

        // The first request's thread is taken before the stop and the second request, so it can be
        // joined once its held reply is released.
        Thread thread = api.getThread();
        api.stopAsyncTask();
        release.countDown();
        thread.join();
        // A second request on the same object: its own listener must run, while the first
        // listener's onFinish stays uncalled.
        api.requestGetAsyncService(null, new Handler(), new ApiBase.OnHTTPResultListener() {
            @Override
            public void onFinish(boolean rtn, ApiBase obj) {
                called[2] = true;
            }

            @Override
            public void onCancel() {
            }
        });
        api.getThread().join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(called[0]);
        assertTrue(called[2]);
    }

    /** Runs one check through KTouchApp's own result listener; returns the dialog it shows. */
    private AlertDialog check(int status, String page) throws Exception {
        this.status = status;
        this.page = page;
        // onHTTPResultListener is private, so it is fetched by reflection and made accessible, and
        // its result is used as the listener.
        Method listener = KTouchApp.class.getDeclaredMethod("onHTTPResultListener");
        listener.setAccessible(true);
        ApiIfGetVersionName api = pointedAtServer();
        api.requestGetAsync(app, null, new Handler(), (ApiBase.OnHTTPResultListener) listener.invoke(app), false, false);
        api.getThread().join();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if no dialog has been shown, which is what the no-dialog asserts rely on.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ApiIfGetVersionName pointedAtServer() {
        return pointedAt("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private ApiIfGetVersionName pointedAt(final String url) {
        // An anonymous subclass lets the protected mURL be set in an instance initializer.
        return new ApiIfGetVersionName(app) {
            {
                mURL = url;
            }
        };
    }

    private static String storePage(String version) {
        // The version sits between spaces in a softwareVersion element and is followed by the
        // meta-info div; the check reads it from markup of this shape.
        return "<div class=\"content\" itemprop=\"softwareVersion\"> " + version
            + " </div> </div> <div class=\"meta-info\">";
    }
}
