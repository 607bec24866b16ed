package com.dangdang.ReaderHD.domain;

/**
 * One row of the downloads table (dddownload.db, created by DownloadDbHelper): a book or font
 * download with its url, save path, progress, size, status text (DownloadManager.Status.getStatus()),
 * the product's JSON, the user it belongs to and its DownloadService.DType name.
 */
public class ShelfDownload {

	public static final String CREATE_SQL = "CREATE TABLE downloads("
			+ "_id integer primary key autoincrement, "
			+ "product_id varchar(200) unique, "
			+ "url varchar(2000), "
			+ "save_dir varchar(1000), "
			+ "progress integer default 0, "
			+ "total_size integer default 0, "
			+ "status varchar(50), "
			+ "data text, "
			+ "user_name varchar(200), "
			+ "dtype varchar(50), "
			+ "create_time integer)";

	public String productId;
	public String url;
	public String saveDir;
	public long progress;
	public long totalSize;
	public String status;
	public String data;
	public String user;
	public String dtype;
	public long createTime;
}
