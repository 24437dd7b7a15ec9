/*
 * Book holds one piece of content, built either from a local database row or from a server JSON
 * object. It also keeps a list of comments, each pre-rendered as an HTML fragment. The JSON
 * constructor maps the numeric type to a TypeEnum and relabels the current device's entries with a
 * fixed "me" label. The display getters switch on typeid: a positive value means a local category
 * row, anything else a stored server item.
 */
package com.syrerex.mob.xiaohua.sql;

import android.text.TextUtils;

import com.syrerex.mob.xiaohua.http.TypeEnum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book {

	private int id;//Main key 
	private int typeid;
	private int favorite;
	private String title;
	private String content;
	private String typename;//Queried from types
	private String operator;
	private String originalurl="";
	private String thumbnailurl="";
	private String exedate="";
	private int videotype;//0:not html;1:html
	
	public Book(){
	}
	
	/**
	 * Newlines in content become HTML breaks, so "a\nb" is stored as "a<br/>b". A null content
	 * stays null.
	 */
	public Book(int id,int typeid,String title,String content,int favorite){
		this.id=id;
		this.typeid=typeid;
		this.title=title;
		this.favorite=favorite;
		if(content!=null){
			content=content.replaceAll("\n", "<br/>");
		}
		this.content=content;
	}
	private TypeEnum viewType;
	/**
	 * The keys id, vtype, type and pub are required, and a missing one throws out of the
	 * constructor. Text fields default to "". An operator equal to devid is replaced by the fixed
	 * label.
	 */
	public Book(JSONObject jsonObject,String devid) throws Exception{
		id=jsonObject.getInt("id");
		videotype=jsonObject.getInt("vtype");
		this.content=jsonObject.optString("cnt", "");
		this.operator=jsonObject.optString("oper", "");
		if(this.operator.equals(devid)){
			this.operator="我";
		}
		this.thumbnailurl=jsonObject.optString("turl", "");
		this.originalurl=jsonObject.optString("ourl", "");
		this.title=jsonObject.optString("tit", "");
		this.exedate=jsonObject.optString("exe", "");
		
		this.viewType= TypeEnum.BOOK_TEXT;
		int vtype=jsonObject.getInt("type");
		publish=jsonObject.getInt("pub");
		// Type 1 maps to image and 2 to video. Any other value, including 0 or an unknown code,
		// stays text.
		if(vtype==TypeEnum.BOOK_IMAGE.ordinal()){
			this.viewType= TypeEnum.BOOK_IMAGE;
		}else if(vtype==TypeEnum.BOOK_VIDEO.ordinal()){
			this.viewType= TypeEnum.BOOK_VIDEO;
		}
		// If the judgeList array is missing, the list stays empty. If a later entry is malformed,
		// the comments parsed before it are kept and the rest are dropped.
		try{
			judgeList=new ArrayList<String>();
			JSONArray judgeArray = jsonObject.getJSONArray("judgeList");
			for(int i=0;i<judgeArray.length();i++){
				JSONObject json = judgeArray.getJSONObject(i);
				String deviceid = json.getString("deviceid");
				String devicename = json.getString("devicename");
				json.getString("exedate");
				String text = json.getString("text");
				String name=devicename==null?deviceid:devicename;
				// A comment whose deviceid equals this device's id is shown under the fixed label
				// instead of the device name.
				if(devid!=null&&devid.equals(deviceid)){
					name="我";
				}
				judgeList.add(getJudgeText(name, text));
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	public TypeEnum getViewType(){
		return this.viewType;
	}
	private String getJudgeText(String operator,String text){
		// Both parts are HTML-escaped before wrapping. For example, operator "a<b" with text "hi"
		// gives "<font color='#80a3be'>a&lt;b:</font>hi".
		String judgeStr="<font color='#80a3be'>"+htmlEncode(operator)+":</font>"+htmlEncode(text);
		return judgeStr;
	}
	private static String htmlEncode(String s){
		return s==null?null:TextUtils.htmlEncode(s);
	}
	private List<String> judgeList=new ArrayList<String>();
	public List<String> getJudgeList(){
		return judgeList;
	}
	/**
	 * Field initializers run before any constructor body, so publish is 1 unless the JSON
	 * constructor reads pub.
	 */
	private int publish=1;
	public int getPublish(){
		// Text items always report 1 whatever pub was; only image and video items return the
		// stored value.
		if(viewType==TypeEnum.BOOK_TEXT)return 1;
		return publish;
	}
	public void addJudge(String operator,String text){
		this.judgeList.add(getJudgeText(operator, text));
	}
	/**
	 * Same ordinal mapping as the JSON constructor, with every unknown code falling back to text.
	 */
	public void setEnum(int enumType){
		if(enumType==TypeEnum.BOOK_IMAGE.ordinal()){
			this.viewType= TypeEnum.BOOK_IMAGE;
		}else if(enumType==TypeEnum.BOOK_VIDEO.ordinal()){
			this.viewType= TypeEnum.BOOK_VIDEO;
		}else{
			this.viewType= TypeEnum.BOOK_TEXT;
		}
	}
	public boolean isHtmlVideo(){
		return videotype==1;
	}
	public int getVideotype() {
		return videotype;
	}

	public void setVideotype(int videotype) {
		this.videotype = videotype;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getExedate() {
		return exedate;
	}

	public String getOriginalurl() {
		return originalurl;
	}

	public void setOriginalurl(String originalurl) {
		this.originalurl = originalurl;
	}

	public String getThumbnailurl() {
		return thumbnailurl;
	}

	public void setThumbnailurl(String thumbnailurl) {
		this.thumbnailurl = thumbnailurl;
	}

	/**
	 * A positive typeid means a category row, so the category name is shown. Otherwise, including
	 * the -1 given to saved server items, the item's own title is shown. A null value yields "".
	 */
	public String getTitleName(){
		if(typeid>0){
			return typename==null?"":typename;
		}
		return title==null?"":title;
	}
	
	public void setTypename(String typename) {
		this.typename = typename;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	/**
	 * Category rows show "ID:" plus the id, for example "ID:42". Other rows show the operator, or
	 * "" when it is null.
	 */
	public String getTitleID(){
		if(typeid>0){
			return "ID:"+id;
		}
		return operator==null?"":operator;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}
	
	public boolean isFav(){
		return favorite==1;
	}
	
	/**
	 * A plain holder for one comment's row fields: ids, device id and name, date and text.
	 */
	private class BookJudge{
		private int id;
		private int bookid;
		private String deviceid;
		private String devicename;
		private String text="";
		private String exedate;
		public BookJudge(){
			
		}

		public BookJudge(int id,int bookid,String deviceid,String devicename,String exedate,String text){
			this.id=id;
			this.bookid=bookid;
			this.deviceid=deviceid;
			this.devicename=devicename;
			this.exedate=exedate;
			this.text=text;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getBookid() {
			return bookid;
		}

		public void setBookid(int bookid) {
			this.bookid = bookid;
		}

		public String getDeviceid() {
			return deviceid;
		}

		public void setDeviceid(String deviceid) {
			this.deviceid = deviceid;
		}

		public String getDevicename() {
			return devicename;
		}

		public void setDevicename(String devicename) {
			this.devicename = devicename;
		}

		public String getExedate() {
			return exedate;
		}

		public void setExedate(String exedate) {
			this.exedate = exedate;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
		
	}
}
