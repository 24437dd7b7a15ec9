/*
 * Runs the start screen against a test server set up per test with startServer, or against none,
 * and follows its steps: showing the version, removing old images, reporting the device, offering
 * optional or forced updates, downloading the APK and settings images, and passing data to the
 * main screen in the intent. Results arrive later than the calls that cause them, so tests poll
 * with waitFor, waitForDialog and waitForStarted instead of asserting at once. The two private
 * helpers find the latest showing dialog and the progress bar inside it.
 */
package com.syrerex.mob.xiaohua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrerex.mob.xiaohua.sql.DBHelper;
import com.syrerex.mob.xiaohua.utils.UtilCommon;
import com.syrerex.mob.xiaohua.utils.UtilFile;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 4: the start screen, app update, server settings and the message banner. */
public class StartTest extends AppTestBase {

    @Test
    public void startsWithoutServerOpensMainScreenOnceWithPagesAndCategories() throws Exception {
        noServer();
        // Two images on either side of an age limit between 71 and 73 hours: starting must delete
        // only the older one.
        File imgDir = new File(UtilFile.getImageDir(app));
        File old = new File(imgDir, "old");
        File fresh = new File(imgDir, "fresh");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(fresh.toPath(), new byte[]{1});
        old.setLastModified(System.currentTimeMillis() - 73 * 3600 * 1000L);
        fresh.setLastModified(System.currentTimeMillis() - 71 * 3600 * 1000L);

        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("v1.0", ((TextView) start.findViewById(R.id.tvVersion)).getText().toString());
        // Even with no server the start screen opens the main screen and finishes itself.
        Intent intent = waitForStarted(start, MainActivity.class);
        assertTrue(start.isFinishing());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        // the failed report must not open the main screen a second time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(start).getNextStartedActivity());
        // Starting also creates the books table.
        assertTrue(new DBHelper(app).tabIsExist("books", new DBHelper(app).getReadableDatabase()));

        // The main screen is built from the intent the start screen sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Three tabs; the seven category buttons take labels from consecutive string ids, so i is
        // added to s_type1.
        assertEquals(3, ((android.support.v4.view.ViewPager) main.findViewById(R.id.vPager)).getAdapter().getCount());
        View page1 = page(main, 0);
        int[] ids = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7};
        for (int i = 0; i < ids.length; i++) {
            TextView btn = page1.findViewById(ids[i]);
            assertTrue(btn.isShown());
            assertEquals(app.getString(R.string.s_type1 + i), btn.getText().toString());
        }
        // No message came in the intent, so the banner stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.layoutMsg).getVisibility());
    }

    @Test
    public void startReportsDeviceAndHandsOnMessageScoreAndLevelToTheBanner() throws Exception {
        startServer("msg=今天有新笑话");
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent intent = waitForStarted(start, MainActivity.class);
        assertEquals("今天有新笑话", intent.getStringExtra("msg"));
        // The extras are read with -1 defaults, so a missing score or level fails the check.
        assertEquals(0, intent.getIntExtra("score", -1));
        assertEquals(1, intent.getIntExtra("level", -1));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView tvMsg = main.findViewById(R.id.tvMsg);
        assertTrue(tvMsg.isShown());
        assertEquals("今天有新笑话", tvMsg.getText().toString());
        View icon = main.findViewById(R.id.imgMsg);
        // Tapping the icon hides the banner text; the wait invalidates the decor view on each poll
        // so work tied to drawing keeps moving until the text is GONE.
        icon.performClick();
        waitFor("banner text hidden", () -> {
            main.getWindow().getDecorView().invalidate();
            return tvMsg.getVisibility() == View.GONE;
        });
        // A second tap shows the text again at once.
        icon.performClick();
        assertEquals(View.VISIBLE, tvMsg.getVisibility());
    }

    @Test
    public void optionalUpdateCanBeCancelledIntoMainScreen() throws Exception {
        // latestVersionCode 2 without forceUpdate makes the update optional, so the dialog offers
        // a cancel button.
        startServer("latestVersionCode=2", "updateTip=修复了一些问题", "apkFile=update.apk");
        Files.write(new File(serverDir, "update.apk").toPath(), new byte[4096]);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = waitForDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(findText(root, "修复了一些问题"));
        assertNotNull(findText(root, app.getString(R.string.s_app_update_title)));
        Button cancel = (Button) findText(root, "取消");
        assertTrue(cancel.isShown());
        // Cancelling closes the dialog and the start goes on to the main screen.
        cancel.performClick();
        assertFalse(dialog.isShowing());
        waitForStarted(start, MainActivity.class);
    }

    @Test
    public void forcedUpdateDownloadsApkWithProgressAndOpensInstaller() throws Exception {
        // forceUpdate leaves only the confirm button in the dialog.
        startServer("latestVersionCode=5", "forceUpdate=true", "apkFile=update.apk");
        byte[] apk = new byte[20000];
        // Bytes 0, 1, 2 and so on, wrapping every 256, make any reordering or cut in the download
        // fail the byte comparison.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        Files.write(new File(serverDir, "update.apk").toPath(), apk);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog dialog = waitForDialog();
        View root = dialog.getWindow().getDecorView();
        assertNull(findText(root, "取消"));
        findText(root, "确定").performClick();
        // After confirming, the same dialog switches to the updating text.
        assertNotNull(findText(root, app.getString(R.string.s_app_updateing)));

        // The class is null here because the next activity is the installer, not an app screen.
        Intent install = waitForStarted(start, null);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(UtilFile.getFileDir(app), app.getString(R.string.s_app_name));
        assertEquals(file.getAbsolutePath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The saved APK matches byte for byte and the bar ends at 100.
        assertEquals(100, findProgress(root).getProgress());
        // Another second must bring no second installer launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the installer opens once", shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void unreachableUpdateSaysDownloadFailed() throws Exception {
        // The APK named in the settings is missing on the server, so after confirming the dialog
        // must switch to the error title.
        startServer("latestVersionCode=2", "apkFile=missing.apk");
        Robolectric.buildActivity(StartActivity.class).setup();
        View root = waitForDialog().getWindow().getDecorView();
        findText(root, "确定").performClick();
        waitFor("error title", () -> findText(root, app.getString(R.string.s_app_update_error)) != null);
    }

    @Test
    public void serverSettingsAreSavedAndImagesDownloadedOnlyWhenChanged() throws Exception {
        // The server sends share text and a web URL; share.png and start.png are saved as the app
        // name plus .png and as startImage.png.
        startServer("shareText=快来看笑话", "webUrl=http://www.appserver.example/files/page.html");
        startApp();
        File share = new File(UtilFile.getFileDir(app), app.getString(R.string.app_name) + ".png");
        File startImg = new File(UtilFile.getFileDir(app), "startImage.png");
        // Waits until both saved files reach the served sizes, since downloads finish after the
        // start.
        waitFor("images downloaded", () -> share.length() == new File(serverDir, "share.png").length()
                && startImg.length() == new File(serverDir, "start.png").length());
        assertEquals("快来看笑话", UtilCommon.getShareContent(app));
        assertEquals("http://www.appserver.example/files/page.html", UtilCommon.getWebURL(app));
        assertArrayEquals(Files.readAllBytes(new File(serverDir, "start.png").toPath()), Files.readAllBytes(startImg.toPath()));

        // Back-dating both files by an hour lets any rewrite show as a changed modification time.
        long before = System.currentTimeMillis() - 3600_000L;
        share.setLastModified(before);
        startImg.setLastModified(before);
        Activity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A second start uses the saved start image as its background.
        assertTrue(again.findViewById(R.id.activity_start).getBackground() instanceof BitmapDrawable);
        waitForStarted(again, MainActivity.class);
        // A marker download is queued after any the second start made; once it has content, those
        // earlier ones have had their turn.
        UtilFile.downloadFile(app, "http://www.appserver.example/files/share.png", "marker", null);
        waitFor("queued downloads done", () -> new File(UtilFile.getFileDir(app), "marker").length() > 0);
        // Times compare in whole seconds because file systems may round them; unchanged times show
        // the images were not fetched again.
        assertEquals(before / 1000, share.lastModified() / 1000);
        assertEquals(before / 1000, startImg.lastModified() / 1000);
    }

    @Test
    public void droppedDownloadKeepsTheFileItWouldReplace() throws Exception {
        // An existing start image must survive a download that breaks partway.
        File startImg = new File(UtilFile.getFileDir(app), "startImage.png");
        Files.write(startImg.toPath(), new byte[]{1, 2, 3});
        // The server is set to drop the connection after half of 4096 bytes.
        dropAfterHalf(new byte[4096]);
        // A one-element array lets the anonymous listener store the exception the test waits for.
        Exception[] failed = new Exception[1];
        UtilFile.downloadFile(app, "http://www.appserver.example/files/start.png", "startImage.png", new UtilFile.DownloadListener() {
            @Override
            public void updateProgress(int progress) {
            }

            @Override
            public void updateFinish() {
            }

            @Override
            public void updateException(Exception ex) {
                failed[0] = ex;
            }
        });
        waitFor("failed download", () -> failed[0] != null);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(startImg.toPath()));
    }

    private Dialog waitForDialog() {
        // A dialog that has already closed does not count; the wait ends only when the latest one
        // is showing.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search that returns the first ProgressBar found, or null when the tree holds
     * none.
     */
    private static ProgressBar findProgress(View v) {
        if (v instanceof ProgressBar) {
            return (ProgressBar) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ProgressBar found = findProgress(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
