/*
 * Drives the community, favourites and video screens end to end in Robolectric, against AppServer
 * reached through a loopback proxy. Posts and comments are seeded through the app's own HttpHelper
 * while the telephony shadow reports the chosen device, so rows can appear as written by someone
 * else. Each test then starts the app, opens the third tab and checks rows, pictures, dialogs and
 * toasts, waiting through waitFor for anything that arrives asynchronously. Two tests skip the
 * screens and drive UtilImage directly, once against a server that drops a download halfway and
 * once with a picture already on disk.
 */
package com.syrerex.mob.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.syrerex.mob.xiaohua.http.HttpHelper;
import com.syrerex.mob.xiaohua.http.ParamKeys;
import com.syrerex.mob.xiaohua.http.TypeEnum;
import com.syrerex.mob.xiaohua.sql.Book;
import com.syrerex.mob.xiaohua.sql.DBHelper;
import com.syrerex.mob.xiaohua.utils.UtilFile;
import com.syrerex.mob.xiaohua.utils.UtilImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 16: the community page against the server stand-in. */
public class CommunityTest extends AppTestBase {

    /**
     * Device ID for content that must not count as the user's own; rows show it as the poster's
     * name, while DEVICE's posts show as 我.
     */
    private static final String OTHER = "other-device";

    private void asDevice(String device) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(device);
    }

    /** Posts through the app's own HttpHelper, as the given device. */
    private JSONObject post(String device, TypeEnum type, String title, String content, File file, String contentType) {
        HttpHelper http = new HttpHelper(app);
        Map<String, String> params = new HashMap<>();
        params.put(ParamKeys.A_F_TIT, title);
        params.put(ParamKeys.A_F_CTX, content);
        params.put(ParamKeys.A_F_BTYPE, "" + type.ordinal());
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals yet must hand the reply back.
        JSONObject[] reply = new JSONObject[1];
        asDevice(device);
        http.uploadFromFile(http.ACTION_ADD_BOOK, params, file, contentType, new HttpHelper.HttpUploadListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFail(Exception e) {
                // A failed seed post throws instead of leaving reply null, which would only show
                // up as a timeout.
                throw new AssertionError(e);
            }

            @Override
            public void onSuccess(JSONObject jo) {
                reply[0] = jo;
            }
        });
        // Switched back before waiting, so whatever the looper runs during the wait sees DEVICE.
        asDevice(DEVICE);
        waitFor("post stored", () -> reply[0] != null);
        return reply[0];
    }

    /** Comments through the app's own HttpHelper, as the given device. */
    private void comment(String device, int bookId, String text) {
        HttpHelper http = new HttpHelper(app);
        Map<String, String> params = new HashMap<>();
        params.put(ParamKeys.A_JUDGE_BID, "" + bookId);
        params.put(ParamKeys.A_JUDGE_TEXT, text);
        boolean[] done = new boolean[1];
        asDevice(device);
        http.getHttpData(new HttpHelper.HttpListener() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onSuccess(JSONObject jo) {
                // done becomes true only when the reply's ok is true, so a refused comment makes
                // waitFor fail after its 400 passes.
                done[0] = jo.optBoolean("ok");
            }

            @Override
            public void onFail(Exception e) {
            }
        }, params, http.ACTION_JUDGE);
        asDevice(DEVICE);
        waitFor("comment stored", () -> done[0]);
    }

    /**
     * Solid-colour PNG of the given size in a temp file; its width is what the later checks on
     * thumbnail and original size compare against.
     */
    private File picture(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File file(String suffix, String text) throws Exception {
        // The bytes need not be real media; only the suffix and the text are uploaded.
        File file = File.createTempFile("media", suffix);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Page 3's list once its first answer arrived. */
    private ListView communityList(MainActivity main) {
        View page = page(main, 2);
        ListView list = page.findViewById(R.id.listView);
        // The first answer has arrived once tvLoading is no longer shown.
        waitFor("posts", () -> !page.findViewById(R.id.tvLoading).isShown());
        return list;
    }

    private static Book book(ListView list, int i) {
        // Reads the adapter's item instead of a row view, so it works for rows that are not laid
        // out.
        return (Book) list.getAdapter().getItem(i);
    }

    private static int bitmapWidth(ImageView v) {
        Drawable d = v.getDrawable();
        // Returns -1 for no drawable, a drawable that is not a BitmapDrawable, or one without a
        // bitmap, so waits on a width never match those cases.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    public void communityPageShowsPostsTenAtATimeWithPosterStarsCommentsAndScore() throws Exception {
        startServer();
        // Posts get ids 1 to 12 in order: 1 is DEVICE's with a picture, 2 is OTHER's typed as an
        // image but sent without a file, and 3 to 12 are OTHER's text posts; the five comments go
        // on post 12.
        post(DEVICE, TypeEnum.BOOK_IMAGE, "我的图", "看这张图", picture(400, 300, Color.RED), "image/png");
        post(OTHER, TypeEnum.BOOK_IMAGE, "没有图", "图片丢了", null, null);
        for (int i = 3; i <= 12; i++) {
            post(OTHER, TypeEnum.BOOK_TEXT, "第" + i + "条", "笑话" + i, null, null);
        }
        for (int i = 1; i <= 5; i++) {
            comment(OTHER, 12, "评论" + i);
        }
        MainActivity main = startApp();
        ListView list = communityList(main);
        // The adapter counts one extra row after the posts, hence the -1; the first answer holds
        // the ten newest, ids 12 down to 3.
        assertEquals(10, list.getAdapter().getCount() - 1);
        assertEquals(12, book(list, 0).getId());

        View newest = row(list, 0);
        assertEquals(OTHER, ((TextView) newest.findViewById(R.id.tvId)).getText().toString());
        assertEquals("第12条", ((TextView) newest.findViewById(R.id.tvType)).getText().toString());
        ViewGroup judges = newest.findViewById(R.id.layoutJudge);
        // Only three of the five comments show at first, newest first from 评论5 down to 评论3, each
        // prefixed by Build.MODEL and a colon; tapping the comment count shows all five.
        assertEquals(3, judges.getChildCount());
        assertEquals("Xiaomi:评论5".replace("Xiaomi", android.os.Build.MODEL), ((TextView) judges.getChildAt(0)).getText().toString());
        assertEquals(android.os.Build.MODEL + ":评论3", ((TextView) judges.getChildAt(2)).getText().toString());
        newest.findViewById(R.id.tvJudgeNum).performClick();
        assertEquals(5, judges.getChildCount());

        // The first scroll to the end fetches ids 2 and 1, making 12 posts.
        scrollToEnd(list);
        waitFor("next ten", () -> list.getAdapter().getCount() - 1 == 12);
        // past the end nothing comes; the scroll after that starts over from the newest
        scrollToEnd(list);
        // The empty answer keeps the listed rows and hides the extra row at position 12.
        waitFor("empty page", () -> !list.getAdapter().isEmpty() && row(list, 12).getVisibility() == View.GONE);
        scrollToEnd(list);
        // 22 is the 12 already listed plus the ten newest again, appended after them, so position
        // 12 holds id 12 once more.
        waitFor("started over", () -> list.getAdapter().getCount() - 1 == 22);
        assertEquals(12, book(list, 12).getId());
        // Position 10 is post 2, an image post without a file, which shows the img_jinzhi
        // drawable.
        View missing = row(list, 10);
        assertEquals(R.drawable.img_jinzhi, shadowOf(((ImageView) missing.findViewById(R.id.imgShow)).getDrawable()).getCreatedFromResId());
        // Position 11 is post 1, DEVICE's own: shown as 我 with one star, its 400-pixel picture
        // arriving as a thumbnail 200 pixels wide.
        View mine = row(list, 11);
        assertEquals("我", ((TextView) mine.findViewById(R.id.tvId)).getText().toString());
        assertEquals(1, ((ViewGroup) mine.findViewById(R.id.layoutXingji)).getChildCount());
        ImageView thumb = mine.findViewById(R.id.imgShow);
        waitFor("thumbnail", () -> bitmapWidth(thumb) == 200);

        View page = page(main, 2);
        // 10 points is one post at +10 and no comments; below 50 it still gives one star, as the
        // rules text in the dialog says.
        assertEquals(app.getString(R.string.s_score) + "10", ((TextView) page.findViewById(R.id.tvScore)).getText().toString());
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.layoutLevel)).getChildCount());
        page.findViewById(R.id.layoutMyXingji).performClick();
        View rules = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(rules, "积分：每发表一条评论积分+5，每发布一条内容积分+10。\n星级：初始为1星，每满50积分升1星，最高5星。"));
    }

    @Test
    public void communityPageSaysSoWhenServerIsDown() throws Exception {
        noServer();
        MainActivity main = startApp();
        TextView loading = page(main, 2).findViewById(R.id.tvLoading);
        // With nothing listening on the proxy port, the loading text turns into the server-error
        // string and stays shown.
        waitFor("error", () -> loading.getText().toString().equals(app.getString(R.string.s_loading_server_error)));
        assertTrue(loading.isShown());
    }

    @Test
    public void savedPostIsListedInFavouritesOnce() throws Exception {
        startServer();
        post(OTHER, TypeEnum.BOOK_IMAGE, "收藏我", "一张图", picture(300, 300, Color.BLUE), "image/png");
        MainActivity main = startApp();
        ListView list = communityList(main);
        View icon = row(list, 0).findViewById(R.id.imgView);
        icon.performClick();
        // Saving hides the save icon on that row.
        assertEquals(View.GONE, icon.getVisibility());

        ListView favList = page(main, 1).findViewById(R.id.listView);
        // One saved post plus the extra last row in the favourites list.
        assertEquals(1, favList.getAdapter().getCount() - 1);
        View fav = row(favList, 0);
        assertEquals("收藏我", ((TextView) fav.findViewById(R.id.tvType)).getText().toString());
        assertEquals(OTHER, ((TextView) fav.findViewById(R.id.tvId)).getText().toString());
        assertEquals(View.VISIBLE, fav.findViewById(R.id.imgShow).getVisibility());

        main = startApp();
        row(communityList(main), 0).findViewById(R.id.imgView).performClick();
        // A second start and a second tap on the same post still leaves one stored favourite.
        assertEquals(1, new DBHelper(app).getBookListForFav(0, 10).size());
    }

    @Test
    public void tappedPictureShowsBigWithTheOriginalAndTapCloses() throws Exception {
        startServer();
        post(OTHER, TypeEnum.BOOK_IMAGE, "大图", "点开看", picture(600, 400, Color.GREEN), "image/png");
        MainActivity main = startApp();
        ImageView thumb = row(communityList(main), 0).findViewById(R.id.imgShow);
        waitFor("thumbnail", () -> bitmapWidth(thumb) == 200);
        thumb.performClick();
        ImageView big = main.findViewById(R.id.imgBig);
        assertTrue(main.findViewById(R.id.relBig).isShown());
        // The big view first shows the 200-pixel thumbnail, then swaps in the 600-pixel original
        // once it has downloaded, with its spinner hidden.
        assertEquals(200, bitmapWidth(big));
        waitFor("original", () -> bitmapWidth(big) == 600);
        assertFalse(main.findViewById(R.id.progressBar2).isShown());
        big.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.relBig).getVisibility());

        // a GIF comes through Glide as a GifDrawable, and its spinner goes once it is shown
        java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A one-frame GIF written by ImageIO and uploaded as image/gif.
        File gif = File.createTempFile("anim", ".gif");
        javax.imageio.ImageIO.write(frame, "gif", gif);
        post(OTHER, TypeEnum.BOOK_IMAGE, "动图", "会动", gif, "image/gif");
        main = startApp();
        ImageView gifThumb = row(communityList(main), 0).findViewById(R.id.imgShow);
        waitFor("gif thumbnail", () -> bitmapWidth(gifThumb) == 200);
        gifThumb.performClick();
        ImageView big2 = main.findViewById(R.id.imgBig);
        waitFor("gif", () -> big2.getDrawable() instanceof com.bumptech.glide.load.resource.gif.GifDrawable);
        // main is reassigned above, so the lambda needs this effectively final copy.
        MainActivity shown = main;
        waitFor("spinner gone", () -> !shown.findViewById(R.id.progressBar2).isShown());
    }

    @Test
    public void droppedPictureDownloadLeavesNoPartialImage() throws Exception {
        // The fake server announces the full PNG length in a chunked header but sends only half
        // the bytes, then closes the connection.
        dropAfterHalf(Files.readAllBytes(picture(300, 200, Color.RED).toPath()));
        String url = "http://www.appserver.example/files/dropped.png";
        UtilImage images = new UtilImage(app);
        ImageView view = new ImageView(app);
        boolean[] failed = new boolean[1];
        images.LoadImage(view, url, false, new UtilImage.OnLoadListener() {
            @Override
            public void onFail() {
                failed[0] = true;
            }

            @Override
            public void onSuccess() {
            }
        });
        waitFor("failed download", () -> failed[0]);
        // After the failure no cache file exists under the name derived from the URL, and
        // showLocalImage has nothing to show.
        assertFalse(new File(UtilFile.getImageDir(app), UtilImage.getHttpUrlFileName(url)).exists());
        images.showLocalImage(view, url);
        assertNull(view.getDrawable());
    }

    /** How many descriptors this process holds open on the file. */
    private static long openDescriptors(File file) throws Exception {
        // Resolves symlinks so the path matches what the /proc/self/fd links point to; this needs
        // a /proc file system, as on Linux.
        Path real = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception e) {
                    // A descriptor closed between listing and reading, or one that does not link
                    // to a path, counts as not matching.
                    return false;
                }
            }).count();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the native decodeFile keeps descriptors of its own open
    public void pictureFromDiskIsShownAndTheFileClosed() throws Exception {
        String url = "http://www.appserver.example/files/saved.png";
        // Written where showLocalImage looks for this URL, so no server is needed.
        File saved = new File(UtilFile.getImageDir(app), UtilImage.getHttpUrlFileName(url));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", saved);
        ImageView view = new ImageView(app);
        new UtilImage(app).showLocalImage(view, url);
        assertEquals(300, bitmapWidth(view));
        // Zero descriptors after showing the picture means the decode closed its stream on the
        // file.
        assertEquals(0, openDescriptors(saved));
    }

    @Test
    public void playOpensVideoScreenInVideoViewOrWebView() throws Exception {
        startServer();
        // Posted html first and then mp4, so row 0, the newest, is the mp4 played in VideoView and
        // row 1 is the html page opened in a WebView.
        post(OTHER, TypeEnum.BOOK_VIDEO, "网页视频", "看网页", file(".html", "<html><body>video</body></html>"), "text/html");
        post(OTHER, TypeEnum.BOOK_VIDEO, "视频", "看视频", file(".mp4", "not really a video"), "video/mp4");
        MainActivity main = startApp();
        ListView list = communityList(main);

        View play = row(list, 0).findViewById(R.id.imgPlay);
        play.performClick();
        // The play icon is disabled on tap and enabled again once six seconds of looper time have
        // passed.
        assertFalse(play.isEnabled());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(book(list, 0).getOriginalurl(), intent.getStringExtra("url"));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertEquals("视频", ((TextView) video.findViewById(R.id.tvTitle)).getText().toString());
        VideoView videoView = video.findViewById(R.id.videoView);
        assertTrue(videoView.isShown());
        assertEquals(book(list, 0).getOriginalurl(), shadowOf(videoView).getVideoURIString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(play.isEnabled());

        row(list, 1).findViewById(R.id.imgPlay).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("html", false));
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        WebView web = video.findViewById(R.id.webView);
        assertTrue(web.isShown());
        assertEquals(book(list, 1).getOriginalurl(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void commentIsSentShownAndScoredOrRefused() throws Exception {
        startServer();
        // Four posts at +10 each give 40 points.
        for (int i = 0; i < 4; i++) {
            post(DEVICE, TypeEnum.BOOK_TEXT, "", "我的笑话" + i, null, null);
        }
        comment(DEVICE, 1, "先评论一条");   // 45 points: one comment short of the second star
        MainActivity main = startApp();
        ListView list = communityList(main);
        View row = row(list, 0);
        row.findViewById(R.id.imgJudge).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText et = dialog.findViewById(R.id.etJudge);
        View send = dialog.findViewById(R.id.imgSend);
        // The input uses the app's main colour, and send stays disabled for empty or blank text.
        assertEquals(app.getResources().getColor(R.color.colorMain), et.getCurrentTextColor());
        assertFalse(send.isEnabled());
        et.setText("   ");
        assertFalse(send.isEnabled());
        et.setText("太好笑了");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor("comment sent", () -> !dialog.isShowing());
        // The toast reports the points, and the new comment appears first under the row, written
        // by 我.
        assertEquals("积分+5", ShadowToast.getTextOfLatestToast());
        row = row(list, 0);
        assertEquals("我:太好笑了", ((TextView) ((ViewGroup) row.findViewById(R.id.layoutJudge)).getChildAt(0)).getText().toString());
        View page = page(main, 2);
        assertEquals(app.getString(R.string.s_score) + "50", ((TextView) page.findViewById(R.id.tvScore)).getText().toString());
        // 45 + 5 reaches 50, so the page shows two stars.
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.layoutLevel)).getChildCount());

        // a server that lost the post refuses, one that is down fails
        server.stop();
        // A fresh AppServer with the shipped settings answers for a post it does not hold, and the
        // app shows the refusal message it sends back.
        startServer();
        row(list, 0).findViewById(R.id.imgJudge).performClick();
        et.setText("还在吗");
        send.performClick();
        waitFor("refusal", () -> "内容不存在".equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, the request itself fails and the generic s_judge_fail toast
        // shows.
        server.stop();
        row(list, 0).findViewById(R.id.imgJudge).performClick();
        et.setText("还在吗");
        send.performClick();
        waitFor("failure", () -> app.getString(R.string.s_judge_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newPostIsUploadedAndCommunityPageReloadsWithNewScore() throws Exception {
        startServer();
        // The controller is kept so the activity can be paused and resumed later, after which the
        // list is expected to reload.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class,
                waitForStarted(Robolectric.buildActivity(StartActivity.class).setup().get(), MainActivity.class)).setup();
        MainActivity main = mainController.get();
        communityList(main);
        page(main, 2).findViewById(R.id.imgAdd).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), intent.getComponent().getClassName());

        AddActivity add = Robolectric.buildActivity(AddActivity.class, intent).setup().get();
        View send = add.findViewById(R.id.btnSend);
        assertFalse(send.isEnabled());
        ((EditText) add.findViewById(R.id.etTitle)).setText("新图");
        ((EditText) add.findViewById(R.id.etContent)).setText("我拍的");
        add.findViewById(R.id.btnImage).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri uri = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Files.copy(picture(320, 240, Color.YELLOW).toPath(), png);
        // The shadow content resolver serves the PNG bytes for this URI, which AddActivity copies
        // and checks as an image.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(add).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor("upload", add::isFinishing);
        // The bar must have reached 100 by the time the upload ended and the activity began
        // finishing.
        assertEquals(100, ((ProgressBar) add.findViewById(R.id.progressAdd)).getProgress());

        mainController.pause().resume();
        ListView list = communityList(main);
        // One post plus the extra last row.
        waitFor("reloaded", () -> list.getAdapter().getCount() == 2);
        Book added = book(list, 0);
        assertEquals(TypeEnum.BOOK_IMAGE, added.getViewType());
        assertEquals("我", added.getOperator());
        View row = row(list, 0);
        waitFor("picture", () -> bitmapWidth((ImageView) row.findViewById(R.id.imgShow)) == 200);
        // +10 for the picture post.
        assertEquals(app.getString(R.string.s_score) + "10", ((TextView) page(main, 2).findViewById(R.id.tvScore)).getText().toString());

        // a text post goes up as text; with the server down the form stays and says so
        add = Robolectric.buildActivity(AddActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.etContent)).setText("只有字");
        add.findViewById(R.id.btnSend).performClick();
        waitFor("text upload", add::isFinishing);
        mainController.pause().resume();
        waitFor("reloaded", () -> list.getAdapter().getCount() == 3);
        assertEquals(TypeEnum.BOOK_TEXT, book(list, 0).getViewType());
        assertEquals(app.getString(R.string.s_score) + "20", ((TextView) page(main, 2).findViewById(R.id.tvScore)).getText().toString());

        server.stop();
        add = Robolectric.buildActivity(AddActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.etContent)).setText("只有字");
        add.findViewById(R.id.btnSend).performClick();
        waitFor("failure", () -> app.getString(R.string.s_add_fail).equals(ShadowToast.getTextOfLatestToast()));
        // On failure the form stays open and sending is allowed again.
        assertFalse(add.isFinishing());
        assertTrue(add.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void webModeShowsTheServersPageWithProgressAndHistory() throws Exception {
        // One extra setting appended to server.properties turns the community page into a web page
        // instead of a list.
        startServer("webUrl=http://www.appserver.example/files/page.html");
        MainActivity main = startApp();
        View page = page(main, 2);
        assertTrue(page.findViewById(R.id.layoutWeb).isShown());
        assertNull(((ListView) page.findViewById(R.id.listView)).getAdapter());
        WebView web = page.findViewById(R.id.webView);
        assertEquals("http://www.appserver.example/files/page.html", shadowOf(web).getLastLoadedUrl());

        ProgressBar progress = page.findViewById(R.id.progressWeb);
        // Drives the WebChromeClient directly: below 100 the bar is shown with that value, and at
        // 100 it hides.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertTrue(progress.isShown());
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(progress.isShown());

        shadowOf(web).pushEntryToHistory("http://www.appserver.example/files/page.html");
        // Returning true means the app loads the link itself, into this same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.appserver.example/files/next.html"));
        shadowOf(web).pushEntryToHistory("http://www.appserver.example/files/next.html");
        assertEquals("http://www.appserver.example/files/next.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.imgview_right).performClick();
        // At the newest history entry the right arrow does not call goForward; after one goBack it
        // calls it once.
        assertEquals(0, shadowOf(web).getGoForwardInvocations());
        page.findViewById(R.id.imgview_left).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        page.findViewById(R.id.imgview_right).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }
}
