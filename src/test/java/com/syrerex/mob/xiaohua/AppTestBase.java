package com.syrerex.mob.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a user does, optionally against the server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * Default device ID for every test. A test that switches device must switch back.
     */
    static final String DEVICE = "test-device";
    protected Context app;
    protected AppServer server;
    protected File serverDir;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
        // These statics outlive a test within the same JVM, so they are reset before each one.
        MainActivity.refDynamic = false;
        MainActivity.score = 0;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // The proxy properties are JVM-wide. Clearing them keeps the next test from reaching a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The stand-in with its shipped settings, each "key=value" given replacing one of them. */
    protected void startServer(String... settings) throws IOException {
        // Uses a fresh temporary directory per call, so settings given in one test never reach
        // another.
        serverDir = Files.createTempDirectory("appserver").toFile();
        for (String name : new String[]{"server.properties", "share.png", "start.png"}) {
            Files.copy(Paths.get("stubs/appserver", name), new File(serverDir, name).toPath());
        }
        Path props = new File(serverDir, "server.properties").toPath();
        for (String s : settings) {
            // Each setting goes on its own new line at the end. Replacing a shipped key relies on
            // the last occurrence of a key winning when the file is read.
            Files.write(props, ("\n" + s).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        }
        // Port 0 lets the server choose a free port, which getPort then reports.
        server = new AppServer(0, serverDir);
        proxyTo(server.getPort());
    }

    /** Points the app at a loopback port where nothing listens. */
    protected void noServer() throws IOException {
        // The socket is closed before the app connects. The port was free but nothing listens on
        // it, so connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            proxyTo(s.getLocalPort());
        }
    }

    /** Points the app at a server that answers one request with the first half of data, then drops it. */
    protected void dropAfterHalf(byte[] data) throws IOException {
        // Bound to loopback with a backlog of 1; it serves a single request.
        ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Reads the request once so it is off the wire; its content is ignored.
            try (ServerSocket l = listen; Socket s = l.accept()) {
                s.getInputStream().read(new byte[8192]);
                OutputStream out = s.getOutputStream();
                // The chunk header announces the full length in hex, e.g. 1000 bytes gives "3e8".
                // Only half is written before the socket closes, so the client sees a cut body
                // rather than a clean end.
                out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(data.length)
                        + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(data, 0, data.length / 2);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        proxyTo(listen.getLocalPort());
    }

    private void proxyTo(int port) {
        // Always points at loopback; only the port varies.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Checks the condition first, so a condition that already holds returns without running
        // the looper. Each of at most 400 rounds moves the clock 50 ms and sleeps 25 ms, about 20
        // s simulated and 10 s real.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected Intent waitForStarted(Activity from, Class<?> target) {
        // A one-element array lets the lambda hand out the intent it found.
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so each started activity is seen only once.
        waitFor("started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // A null target accepts any started activity.
        if (target != null) {
            assertEquals(target.getName(), next[0].getComponent().getClassName());
        }
        return next[0];
    }

    /** StartActivity, then the MainActivity it starts with the intent it hands on. */
    protected MainActivity startApp() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, waitForStarted(start, MainActivity.class)).setup().get();
    }

    /** Taps bottom tab i (0 to 2) and returns the page it shows, told apart by its title. */
    protected View page(MainActivity main, int i) {
        ((ViewGroup) main.findViewById(R.id.pageFoot)).getChildAt(i).performClick();
        // Lets the tab click's posted work run before the pager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = main.findViewById(R.id.vPager);
        // Pages are found by title, not by child index: favourites is 1, night is 2, any other
        // title is 0.
        for (int c = 0; c < pager.getChildCount(); c++) {
            View v = pager.getChildAt(c);
            String title = ((TextView) v.findViewById(R.id.tvTiele)).getText().toString();
            int index = title.equals(app.getString(R.string.s_favorites)) ? 1 : title.equals(app.getString(R.string.s_night)) ? 2 : 0;
            if (index == i) {
                return v;
            }
        }
        throw new AssertionError("page " + i + " not shown");
    }

    /** The row that the list shows at a position, laid out with all its rows in view. */
    protected static View row(ListView list, int position) {
        // Lays the list out 480 by 100000 px so every row gets a view. The child index is then the
        // position minus the first visible position.
        layoutWhole(list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void layoutWhole(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
    }

    /** Shows the list down to its end and lets it come to rest, as a fling to the end does. */
    protected static void scrollToEnd(ListView list) throws Exception {
        layoutWhole(list);
        // Fetches the list's private scroll listener by reflection and hands it the idle state
        // directly, as a real scroll coming to rest would.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The shown text view under v with exactly this text, or null. */
    protected static View findText(View v, String text) {
        // Needs an exact text match and a view that is shown.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
