/*
 * String keys shared by the HTTP layer: names read from server JSON replies and names used as
 * request parameters.
 */
package com.syrerex.mob.xiaohua.http;

public class ParamKeys {
	/**
	 * JudgeDialog reads ok, msg, score and level from a comment reply using these keys.
	 */
	public static final String S_OK = "ok";
	public static final String S_MSG = "msg";
	public static final String S_LIST = "list";
	public static final String S_SCORE = "score";
	public static final String S_LEVEL = "level";
	public static final String S_UPAPP = "uApp";
	public static final String S_SHARE_URL = "shareUl";
	public static final String S_SHARE_TX = "shareTx";
	public static final String S_UPAPP_TX = "uAppTx";
	public static final String S_UPAPP_URL = "uAppUl";
	public static final String S_START_URL = "startUl";
	public static final String S_WEB_URL = "webUl";
	
	/**
	 * JudgeDialog sends the book id and the comment text under these two parameter names.
	 */
	public static final String A_JUDGE_BID = "bid";
	public static final String A_JUDGE_TEXT = "txt";
	public static final String A_F_TIT = "btit";
	public static final String A_F_CTX = "bctx";
	public static final String A_F_LEV = "blev";
	public static final String A_F_BTYPE = "btype";
	public static final String A_F_VDOIMG="bvimg";
	public static final String V_STARTIMG_MD5 = "vstartimgmd5";
	public static final String V_SHAREIMG_MD5 = "vshareimgmd5";
	public static final String V_MODEL = "vmodel";
	public static final String V_NAME = "vname";
	public static final String V_CODE = "vcode";
	public static final String V_DEV_TEL = "vdevtel";
	public static final String V_DEV_ID = "vdevid";
	public static final String LIST_START = "no";
}
