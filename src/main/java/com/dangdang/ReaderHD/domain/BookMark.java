package com.dangdang.ReaderHD.domain;

/**
 * 书签：bookmarks 表（database/DbOpenHelper）中的一行。
 * 字段与列的对应：id=_id, bookId=bookid, isBought=isBought, bookdir=bookdir,
 * chapterHref=chapterHref, progressInBook=progress_book, progressInChapter=progress_chapter,
 * content=content, addTime=addtime。
 */
public class BookMark {

	public int id;

	public String bookId;

	// 1 表示已购买的整本书，0 表示试读本
	public int isBought;

	public String bookdir;

	// 书签所在章节
	public String chapterHref;

	// 在全书中的进度
	public int progressInBook;

	// 在章节中的进度
	public float progressInChapter;

	// 书签处的文字
	public String content;

	// 添加时间（毫秒）
	public long addTime;
}
