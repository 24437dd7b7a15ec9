/*
 * DBHelper opens the local SQLite database and creates or migrates it from SQL scripts in the
 * app's assets. It reads books either by category, in id order, or as favourites, newest update
 * first. Each row is turned into a Book through its constructor and setters. It also writes
 * favourite flags and inserts server items as saved favourites, keyed by their server id in the
 * sid column.
 */
package com.syrerex.mob.xiaohua.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrerex.mob.xiaohua.utils.UtilCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	private Context mContext;


	public DBHelper(Context context) {
		super(context, Configuration.DB_NAME, null, Configuration.DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The creation script runs only if the books table is absent, so a database shipped with
		// the table is left untouched.
		if (!tabIsExist(Configuration.TAB_NAME, db)) {
			executeAssetsSQL(db, Configuration.SQL_NAME);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each version step runs its own asset script in order. For example, going from 1 to 3
		// runs update1_2.sql and then update2_3.sql.
		if (newVersion > oldVersion) {
			Configuration.oldVersion = oldVersion;
			int changeCnt = newVersion - oldVersion;
			for (int i = 0; i < changeCnt; i++) {
				String schemaName = "update"
						+ (oldVersion + i) + "_" + (oldVersion + i + 1)
						+ ".sql";
				executeAssetsSQL(db, schemaName);
			}
		}
	}

	/**
	 * Lines are joined with no separator until a line ends in ";". Every ";" in that buffer is
	 * then removed and the result executed. Statements split across lines therefore need their own
	 * spacing, and trailing text with no ";" is never run.
	 */
	private void executeAssetsSQL(SQLiteDatabase db, String schemaName) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(mContext.getAssets()
					.open(schemaName)));
			String line;
			String buffer = "";
			while ((line = in.readLine()) != null) {
				buffer += line;
				if (line.trim().endsWith(";")) {
					String sql = buffer.replace(";", "");
					db.execSQL(sql);
					buffer = "";
				}
			}
		} catch (IOException e) {
			UtilCommon.MyLog("DBHelper", "executeAssetsSQL", "异常：" + e);
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
	}
	/**
	 * 判断表是否存在
	 */
	public boolean tabIsExist(String tabName,SQLiteDatabase db){
        boolean result = false;
        if(tabName == null){
            return false;
        }
          Cursor cursor = null;
           try {
               // A null name returns false before querying. Any query error is swallowed and also
               // yields false.
               String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
               cursor = db.rawQuery(sql, new String[] {tabName.trim()});
               if(cursor.moveToNext()){
                   int count = cursor.getInt(0);
                   if(count>0){
                       result = true;
                   }
               }
           } catch (Exception e) {
           } finally {
               if (cursor != null) {
                   cursor.close();
               }
           }
           return result;
    }
	/**
	 * 按类型获取书籍数据列表
	 */
	public List<Book> getBookList(int typeId,int position,int count,int startId){
		SQLiteDatabase sqldb = this.getReadableDatabase();
		// Returns rows of one category with id at least startId, in ascending id order. It skips
		// position rows and returns up to count. For example, position 20 and count 10 gives the
		// 21st to 30th matches.
		Cursor cursor = sqldb.rawQuery("select id,content,favorite from " + Configuration.TAB_NAME + " where typeid=? and id>=? order by id asc limit ?,?", new String[] {String.valueOf(typeId),String.valueOf(startId),String.valueOf(position),String.valueOf(count)});
		List<Book> bookList = new ArrayList<Book>();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String content = cursor.getString(cursor.getColumnIndex("content")).trim();
			// Two ideographic spaces become a newline, which the Book constructor then turns into
			// "<br/>".
			content = content.replaceAll("　　", "\n");
			int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
			
			Book book = new Book(id, typeId,"", content,favorite);
			bookList.add(book);
		}
		cursor.close();

		UtilCommon.MyLog("DBHelper", "getBookList",
				"长度：" + bookList.size()+",typeId:"+typeId+",position:"+startId+",position:"+startId);
		return bookList;
	}
	/**
	 * 获取我的收藏书籍数据
	 */
	public List<Book> getBookListForFav(int position,int count){
		SQLiteDatabase sqldb = this.getReadableDatabase();
		// Favourites are joined to their category name, which is null for saved server items with
		// typeid -1. They are ordered by updatetime, so the most recently saved or toggled item
		// comes first.
		String sql = "select B.id,B.typeid,B.content,B.favorite,T.name,B.id,B.typeid,B.content,B.favorite,T.name,B.enum,B.imgurl,B.httpurl,B.operator,B.sid,B.videotype,B.title" + 
		"  from " + Configuration.TAB_NAME + " B LEFT JOIN types T ON B.typeid=T.id where B.favorite=1 order by B.updatetime desc limit ?,?";
		Cursor cursor = sqldb.rawQuery(sql, new String[] {String.valueOf(position),String.valueOf(count)});
		List<Book> bookList = new ArrayList<Book>();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			content = content.replaceAll("　　", "\n");
			int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
			int typeId = cursor.getInt(cursor.getColumnIndex("typeid"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int enumType = cursor.getInt(cursor.getColumnIndex("enum"));
			String imgurl = cursor.getString(cursor.getColumnIndex("imgurl"));
			String httpurl = cursor.getString(cursor.getColumnIndex("httpurl"));
			String operator = cursor.getString(cursor.getColumnIndex("operator"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			cursor.getInt(cursor.getColumnIndex("sid"));
			int videotype = cursor.getInt(cursor.getColumnIndex("videotype"));
			
			// The constructor gets an empty title, and setTitle replaces it with the stored one.
			// setEnum restores the view type from its stored ordinal.
			Book book = new Book(id, typeId,"", content,favorite);
			book.setVideotype(videotype);
			book.setOperator(operator);
			book.setOriginalurl(httpurl);
			book.setThumbnailurl(imgurl);
			book.setTitle(title);
			book.setEnum(enumType);
			book.setTypename(name);
			bookList.add(book);
		}
		cursor.close();

		UtilCommon.MyLog("DBHelper", "getBookListForFav",
				"长度：" + bookList.size()+",position:"+position+",count:"+count);
		return bookList;
	}
	
	/**
	 * Sets favorite to 1 or 0 and stamps updatetime in milliseconds. It returns true only when a
	 * row with that id matched; a SQLException gives false.
	 */
	public boolean updateBook(boolean isFav,int id){
		SQLiteDatabase sqldb = this.getWritableDatabase();
		long _time = new Date().getTime();
		try {
			boolean result=false;
			ContentValues cv = new ContentValues();
			cv.put("favorite", isFav?1:0);
			cv.put("updatetime", _time);
			String where="id=?";
			String[] whereArgs=new String[] {String.valueOf(id)};
			int effCnt = sqldb.update(Configuration.TAB_NAME, cv, where, whereArgs);
			
			if(effCnt>0) result=true;
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The book's own id is treated as its server id (sid).
	 */
	public int addBook(Book book){
		Cursor cursor = null;
		int sid=book.getId();
		try {
			long _time = new Date().getTime();
			int videotype=book.getVideotype();
			SQLiteDatabase sqldb = this.getWritableDatabase();
			// If the sid is already stored, only the favourite flag, time and videotype are
			// refreshed, and -1 is returned.
			cursor = sqldb.rawQuery("select id  from " + Configuration.TAB_NAME + " where sid=?", new String[] {String.valueOf(sid)});
			if (cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("updatetime", _time);
				cv.put("favorite", 1);
				cv.put("videotype", videotype);
				String where="sid=?";
				String[] whereArgs=new String[] {String.valueOf(sid)};
				sqldb.update(Configuration.TAB_NAME, cv, where, whereArgs);
				return -1;
			}else{
				String title=book.getTitleName();
				String content=book.getContent();
				int enumtype=book.getViewType().ordinal();
				String imgurl=book.getThumbnailurl();
				String httpurl=book.getOriginalurl();
				String operator=book.getOperator();
				ContentValues values = new ContentValues();
				// Saved server items get typeid -1, so later getTitleName and getTitleID read the
				// stored title and operator instead of category data.
				values.put("typeid", -1);
				values.put("title", title);
				values.put("content", content);
				values.put("favorite", 1);
				values.put("updatetime", _time);
				values.put("enum", enumtype);
				values.put("imgurl", imgurl);
				values.put("httpurl", httpurl);
				values.put("operator", operator);
				values.put("sid", sid);
				values.put("videotype", videotype);

				long _id = sqldb.insert(Configuration.TAB_NAME, null, values);
				// The new row id is narrowed to int.
				return (int)_id;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		// Reached only after a SQLException.
		return 0;
	}
	
}
