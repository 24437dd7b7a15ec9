/*
 * Drives the main screen through Robolectric and checks views, stored favourites and saved
 * preferences after clicks, swipes and back keys. Before every test the activity field is set with
 * noServer in place. Tests that check what outlives a restart assign it again with startApp. Lists
 * are read through ids, which skips the adapter's last item, the footer, and scrollToEnd makes a
 * list fetch its next rows. After each back key the main looper is idled, so posted work has run
 * before the asserts.
 */
package com.syrerex.mob.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerex.mob.xiaohua.sql.Book;
import com.syrerex.mob.xiaohua.sql.DBHelper;
import com.syrerex.mob.xiaohua.utils.UtilCommon;
import com.syrerex.mob.xiaohua.utils.UtilFile;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5 to 9, 17 and 18: tabs, categories, favourites, colour schemes, share and the back key. */
public class MainScreenTest extends AppTestBase {

    /**
     * The activity under test; reassigned in tests that restart the app, so each helper acts on
     * the newest one.
     */
    private MainActivity main;

    /**
     * Runs before each test; noServer is called ahead of startApp so the app starts in that setup.
     */
    @Before
    public void start() throws Exception {
        noServer();
        main = startApp();
    }

    /**
     * Turns a colour resource into the int a view reports, so the two can be compared.
     */
    private int color(int id) {
        return app.getResources().getColor(id);
    }

    /**
     * Throws ClassCastException unless the background is a ColorDrawable, so use it only on views
     * given a plain colour.
     */
    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Opens category button btnId on page 1 and returns its list. */
    private ListView openCategory(int btnId) {
        // Index 0 is the page the comment calls page 1; the category button and its list both live
        // on that page.
        View page = page(main, 0);
        page.findViewById(btnId).performClick();
        return page.findViewById(R.id.listView);
    }

    /** The ids of the rows a list holds, its footer left out. */
    private static String ids(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Stops one short of getCount so the footer is never cast to Book; an adapter holding only
        // the footer gives an empty string.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            sb.append(((Book) list.getAdapter().getItem(i)).getId()).append(' ');
        }
        return sb.toString().trim();
    }

    private void backKey() {
        // Only a key-down event is sent, with no matching key-up.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs the work the key handling posted to the main looper, so the caller's asserts see
        // its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchBySwipeAndTapAndColourTheSelectedTab() {
        ViewPager pager = main.findViewById(R.id.vPager);
        ViewGroup foot = main.findViewById(R.id.pageFoot);
        long t = SystemClock.uptimeMillis();
        // A leftward drag from x=300: ten moves of 25 pixels each reach x=50 by t+100, and the up
        // at t+110 ends it, which should settle the pager one page to the right.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 25, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50, 200, 0));
        // Gives the pager a second of looper time to finish scrolling before its current item is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        // The selected tab's foot button takes colorCenter and the tab left behind turns
        // transparent.
        assertEquals(color(R.color.colorCenter), background(foot.getChildAt(1)));
        assertEquals(color(R.color.transparent), background(foot.getChildAt(0)));

        // Switching with page() must move the highlight just as the swipe did.
        page(main, 2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(color(R.color.colorCenter), background(foot.getChildAt(2)));
        assertEquals(color(R.color.transparent), background(foot.getChildAt(1)));
        page(main, 0);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void categoryListsLoadTenAtATimeStartOverAndReopenWhereLeft() throws Exception {
        ListView list = openCategory(R.id.btn1);
        View page = page(main, 0);
        assertEquals(app.getString(R.string.s_type1), ((TextView) page.findViewById(R.id.tvTiele)).getText().toString());
        // The category index is hidden while a list is open.
        assertEquals(View.GONE, page.findViewById(R.id.indexLayout).getVisibility());
        assertEquals("1 2 3 4 5 6 7 8 9 10", ids(list));
        View first = row(list, 0);
        assertEquals("ID:1", ((TextView) first.findViewById(R.id.tvId)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.tvStr)).getText().toString().startsWith("顾客：老板，你这西瓜保熟吗？"));

        scrollToEnd(list);
        // The second fetch appends ten more, so 20 book rows are shown besides the footer.
        assertEquals(20, list.getAdapter().getCount() - 1);
        scrollToEnd(list);
        // This fetch brings only 21 to 23, so the rows of category 1 end at 23 in this data.
        assertTrue(ids(list).endsWith("19 20 21 22 23"));
        scrollToEnd(list);   // the category has run out: it starts over
        // After a short fetch the next one wraps to the start, putting 1 to 10 after 23.
        assertTrue(ids(list).endsWith("22 23 1 2 3 4 5 6 7 8 9 10"));

        page.findViewById(R.id.tvBack).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.indexLayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.listLayout).getVisibility());

        // leaving after loading more keeps the place of the last page loaded
        list = openCategory(R.id.btn1);
        // Loading 11 to 20 before pressing back makes 11, the first row of the last page loaded,
        // the saved place rather than 1.
        scrollToEnd(list);
        backKey();
        assertEquals(View.VISIBLE, page.findViewById(R.id.indexLayout).getVisibility());
        assertTrue(ids(openCategory(R.id.btn1)).startsWith("11 12"));
        // Category 2 keeps its own place: opened fresh it shows only 24 and 25.
        assertEquals("24 25", ids(openCategory(R.id.btn2)));

        // A new start still reopens category 1 at 11, so the place is persisted, not held only in
        // memory.
        main = startApp();
        assertTrue(ids(openCategory(R.id.btn1)).startsWith("11 12"));
    }

    @Test
    public void favouriteIconMarksJokeAndFavouritesPageListsNewestFirst() throws Exception {
        View favPage = page(main, 1);
        TextView empty = favPage.findViewById(R.id.tvLoading);
        // With no favourites the page shows the empty-favourites text.
        assertTrue(empty.isShown());
        assertEquals(app.getString(R.string.s_loading_fav_null), empty.getText().toString());

        ListView list = openCategory(R.id.btn2);
        View icon = row(list, 0).findViewById(R.id.imgView);
        icon.performClick();
        assertEquals(View.GONE, icon.getVisibility());
        // Fetching the row again shows the hidden icon comes from the data, not only from the
        // clicked view.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.imgView).getVisibility());
        // The pause gives the second favourite a later time than the first, so the newest-first
        // order has a single answer.
        Thread.sleep(5);
        row(openCategory(R.id.btn3), 1).findViewById(R.id.imgView).performClick();

        ListView favList = page(main, 1).findViewById(R.id.listView);
        assertFalse(empty.isShown());
        // Newest first: 27, marked after 24, leads the list.
        assertEquals("27 24", ids(favList));
        // Rows on the favourites page show the category name of each joke.
        assertEquals(app.getString(R.string.s_type3), ((TextView) row(favList, 0).findViewById(R.id.tvType)).getText().toString());

        // Unmarking on the favourites page removes the row there and from the database, which
        // keeps only 24.
        row(favList, 0).findViewById(R.id.imgView).performClick();
        assertEquals("24", ids(favList));
        List<Book> stored = new DBHelper(app).getBookListForFav(0, 10);
        assertEquals(1, stored.size());
        assertEquals(24, stored.get(0).getId());
    }

    @Test
    public void favouritesPageLoadsTenAtATime() throws Exception {
        DBHelper db = new DBHelper(app);
        // Marks ids 1 to 12, 5 ms apart, so each is marked later than the one before.
        for (int id = 1; id <= 12; id++) {
            db.updateBook(true, id);
            Thread.sleep(5);
        }
        // Restart so the favourites page is built from the rows just written.
        main = startApp();
        ListView favList = page(main, 1).findViewById(R.id.listView);
        // The first fetch holds the ten newest, 12 down to 3; scrolling adds 2 and 1.
        assertEquals("12 11 10 9 8 7 6 5 4 3", ids(favList));
        scrollToEnd(favList);
        assertEquals("12 11 10 9 8 7 6 5 4 3 2 1", ids(favList));
    }

    @Test
    public void colourSchemeRestylesPagesListsButtonsTabsAndShareAndIsKept() {
        View favPage = page(main, 1);
        // tv3 on the favourites page picks colour scheme 3, which must reach every page, the foot
        // bar, the selected tab and the share button's tint.
        favPage.findViewById(R.id.tv3).performClick();
        assertEquals(color(R.color.colorCenter3), background(favPage));
        assertEquals(color(R.color.colorTop3), background(favPage.findViewById(R.id.relTop)));
        assertEquals(color(R.color.colorButtom3), background(main.findViewById(R.id.pageFoot)));
        // Child 1 of the foot bar is the tab of the page that is now shown.
        assertEquals(color(R.color.colorCenter3), background(((ViewGroup) main.findViewById(R.id.pageFoot)).getChildAt(1)));
        assertEquals(color(R.color.colorCenter3), main.findViewById(R.id.fab).getBackgroundTintList().getDefaultColor());

        View page1 = page(main, 0);
        // Buttons are checked by the drawable resource they were created from: btn5 and btn1 get
        // different scheme-3 selectors.
        assertEquals(R.drawable.selector_btn_style13, shadowOf(page1.findViewById(R.id.btn5).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.selector_btn_style43, shadowOf(page1.findViewById(R.id.btn1).getBackground()).getCreatedFromResId());
        // A list opened after the change draws its rows in the new colours.
        View row = row(openCategory(R.id.btn4), 0);
        assertEquals(color(R.color.colorTop3), ((TextView) row.findViewById(R.id.tvId)).getCurrentTextColor());
        assertEquals(color(R.color.colorMain3), ((TextView) row.findViewById(R.id.tvStr)).getCurrentTextColor());

        // After a restart page 3 and the foot bar still use scheme 3, so the choice is saved.
        main = startApp();
        assertEquals(color(R.color.colorCenter3), background(page(main, 2)));
        assertEquals(color(R.color.colorButtom3), background(main.findViewById(R.id.pageFoot)));
    }

    @Test
    public void shareSendsShareTextAndTheShareImageOnceDownloaded() throws Exception {
        UtilCommon.saveShareContent(app, "每天一个笑话");
        main.findViewById(R.id.fab).performClick();
        // The fab starts a chooser that wraps the actual share intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("每天一个笑话", share.getStringExtra(Intent.EXTRA_TEXT));
        // With no share image on disk the share is plain text with no stream.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The share image is looked up as the app name plus .png in the file dir; three bytes are
        // enough for this check.
        File img = new File(UtilFile.getFileDir(app), app.getString(R.string.app_name) + ".png");
        Files.write(img.toPath(), new byte[]{1, 2, 3});
        main.findViewById(R.id.fab).performClick();
        share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(img), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("每天一个笑话", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backKeyClosesBigPictureThenLeavesListThenAsksToExit() throws Exception {
        // Opens the big-picture overlay; the first back closes it.
        main.showImageBig("http://www.appserver.example/files/a.png", "");
        backKey();
        assertEquals(View.GONE, main.findViewById(R.id.relBig).getVisibility());

        ListView list = openCategory(R.id.btn1);
        scrollToEnd(list);
        backKey();
        // The second back leaves the list for the category index.
        assertTrue(page(main, 0).findViewById(R.id.indexLayout).isShown());

        // With nothing left to close, back shows the exit prompt, and cancelling keeps the
        // activity running.
        backKey();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(dialog, "您确定要退出么？"));
        findText(dialog, "取消").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());

        // a place left open on another page is saved by the exit dialog's confirm
        scrollToEnd(openCategory(R.id.btn1));   // reopened at 11, it loads 21 to 23
        // Moving to another tab leaves the category 1 list open on page 1 while back is pressed
        // elsewhere.
        page(main, 1);
        backKey();
        // A SecurityManager whose checkExit throws turns any System.exit during the click into a
        // SecurityException, which is caught, so the test JVM keeps running; checkPermission is
        // left empty so nothing else is refused.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so later tests run under the previous manager.
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
        // The saved place is 21, the first id of the last page loaded, stored under the preference
        // key type1.
        assertEquals(21, UtilCommon.getSpf(app).getInt("type1", 0));
    }
}
