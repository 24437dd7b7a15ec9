/*
 * Kinds of Book content; ordinals 0, 1 and 2 are matched against numeric type codes.
 */
package com.syrerex.mob.xiaohua.http;

public enum TypeEnum {
	BOOK_TEXT,
	BOOK_IMAGE,
	BOOK_VIDEO
}
