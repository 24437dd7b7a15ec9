/*
 * Checks the data layer without the UI: category paging, favourite writes and inserts in the
 * database helper, and how a Book is built from a server post's JSON for this device. Each test
 * opens its own DBHelper on the app context and reads results straight back.
 */
package com.syrerex.mob.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerex.mob.xiaohua.http.TypeEnum;
import com.syrerex.mob.xiaohua.sql.Book;
import com.syrerex.mob.xiaohua.sql.DBHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under the jobs: database paging and writes, and posts read from the server. */
public class RulesTest extends AppTestBase {

    @Test
    public void categoryPagingCountsFromTheSavedBookAndWritesReportWhatChanged() throws Exception {
        DBHelper db = new DBHelper(app);
        // Calling onCreate on a database that already has its table must not fail.
        db.onCreate(db.getWritableDatabase());
        db.onCreate(db.getWritableDatabase());   // a second run leaves the data as it is
        // With category 1, saved book 10 and 5, the first row is id 15, ten plus five, and only 9
        // rows come back because the category ends at 23.
        List<Book> page = db.getBookList(1, 10, 10, 5);
        assertEquals(9, page.size());
        assertEquals(15, page.get(0).getId());
        // Category 2 holds two rows: a start of 2 gives none and a start of 0 gives both.
        assertTrue(db.getBookList(2, 2, 10, 0).isEmpty());
        assertEquals(2, db.getBookList(2, 0, 10, 0).size());
        // Updating an id that is not stored reports false.
        assertFalse(db.updateBook(true, 9999));

        // vtype 0 makes this an image post, as the view type read back shows.
        Book post = new Book(new JSONObject("{id:7,vtype:0,type:1,pub:2,cnt:'c',tit:'标题',oper:'a',"
                + "ourl:'http://x/o.png',turl:'http://x/t.png'}"), DEVICE);
        // The first insert returns a value above 36, and adding the same post again returns -1, so
        // duplicates are refused.
        assertTrue(db.addBook(post) > 36);
        assertEquals(-1, db.addBook(post));
        // The inserted post is the only favourite, and its title, oper and turl fields carry over.
        List<Book> favs = db.getBookListForFav(0, 10);
        assertEquals(1, favs.size());
        assertEquals("标题", favs.get(0).getTitleName());
        assertEquals("a", favs.get(0).getTitleID());
        assertEquals(TypeEnum.BOOK_IMAGE, favs.get(0).getViewType());
        assertEquals("http://x/t.png", favs.get(0).getThumbnailurl());
    }

    @Test
    public void serverPostsNameThisDeviceAndEscapeComments() throws Exception {
        Book book = new Book(new JSONObject("{id:1,vtype:1,type:9,pub:3,oper:'" + DEVICE + "',judgeList:["
                + "{deviceid:'" + DEVICE + "',devicename:'M',exedate:'d',text:'<b>hi</b>'},"
                + "{deviceid:'x',devicename:'X',text:'no date'},"
                + "{deviceid:'y',devicename:'Y',exedate:'d',text:'after'}]}"), DEVICE);
        // Because oper equals this device's id, the operator reads as a fixed label instead of the
        // id.
        assertEquals("我", book.getOperator());
        assertEquals(TypeEnum.BOOK_TEXT, book.getViewType());
        // pub 3 reads back as 1 here but as 3 for the type 2 post, so the stored value depends on
        // other fields of the post.
        assertEquals(1, book.getPublish());
        assertTrue(book.isHtmlVideo());
        assertEquals(1, book.getJudgeList().size());
        // The comment keeps the fixed label in a coloured font tag, and its own text is
        // HTML-escaped so it cannot add markup.
        assertEquals("<font color='#80a3be'>我:</font>&lt;b&gt;hi&lt;/b&gt;", book.getJudgeList().get(0));

        assertEquals(3, new Book(new JSONObject("{id:2,vtype:0,type:2,pub:3}"), DEVICE).getPublish());
        try {
            // A post without pub is refused with a JSONException.
            new Book(new JSONObject("{id:3,vtype:0,type:0}"), DEVICE);
            throw new AssertionError("a post without pub was taken");
        } catch (JSONException expected) {
        }
    }
}
