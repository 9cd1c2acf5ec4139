/*
 * Stores saved pages, their saved HTML and image content, and bookmarks in one SQLite file behind
 * a single shared helper. getInstance builds the helper once, and the overridden database getters
 * send calls made on any other instance to it. onCreate makes three tables. Pages and bookmarks
 * are each laid out as a folder tree, where folder_num holds a parent row's id and is_folder marks
 * folder rows. Queries are built by string concatenation. The list and get methods copy each
 * cursor row onto a new PageItem or Bookmark and close the cursor before returning. Saved content
 * is looked up by file name and read back in fixed-size slices.
 */
package com.zalnotia.savewebpage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lib.common.util.arrays.ByteArrays;

import java.util.LinkedList;
import java.util.List;

public class PageDatabase extends SQLiteOpenHelper {
	/**
	 * The one shared helper, set on the first getInstance call and never cleared in this class.
	 */
	private static PageDatabase instance;
	private static final String DB_NAME = "data.db";
	private static final int DB_VERSION = 1;

	// Table & column names
	public static final String PAGE_TABLE_NAME = "pages";
	public static final String PAGE_ID = "_id";
	public static final String PAGE_ORDER = "order_num";
	public static final String PAGE_TITLE = "title";
	public static final String PAGE_MODIFIED = "updated";
	public static final String PAGE_FILENAME = "file_name";
	public static final String PAGE_URL = "url";
	public static final String PAGE_CREATED = "created";
	public static final String PAGE_VIEW_COUNT = "view_count";
	public static final String PAGE_LAST_VIEW = "viewed";
	public static final String PAGE_THUMBNAIL = "thumb";
	public static final String PAGE_PAGE_TYPE = "type";
	public static final String PAGE_FOLDER_NUM = "folder_num";
	public static final String PAGE_IS_FOLDER = "is_folder";
	public static final String PAGE_DATA_SIZE = "data_size";

	public static final String BOOKMARK_TABLE_NAME = "bookmarks";
	public static final String BOOKMARK_ID = "_id";
	public static final String BOOKMARK_ORDER = "order_num";
	public static final String BOOKMARK_TITLE = "title";
	public static final String BOOKMARK_MODIFIED = "updated";
	public static final String BOOKMARK_URL = "url";
	public static final String BOOKMARK_CREATED = "created";
	public static final String BOOKMARK_VIEW_COUNT = "view_count";
	public static final String BOOKMARK_LAST_VIEW = "viewed";
	public static final String BOOKMARK_FOLDER_NUM = "folder_num";
	public static final String BOOKMARK_IS_FOLDER = "is_folder";

	public static final String SAVEDDATA_TABLE_NAME = "saved_data";
	public static final String SAVEDDATA_ID = "_id";
	public static final String SAVEDDATA_PAGE_FILENAME = "file_name";
	public static final String SAVEDDATA_PAGE_CONTENT = "page";
	public static final String SAVEDDATA_IMAGE_CONTENT = "image";

	/**
	 * Private so that getInstance is the only way to build one; SQLiteOpenHelper does not open
	 * data.db until a database getter is first called.
	 */
	private PageDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized on the class so two threads calling at once cannot each build a helper. Only
	 * the first call's context is kept, and later contexts are ignored.
	 */
	public static synchronized PageDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new PageDatabase(context);
		}
		return instance;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// When called on the shared instance, this opens the database through SQLiteOpenHelper.
		// Called on any other PageDatabase, it forwards to the instance, which then takes the
		// first branch, so every caller gets the same connection.
		if (instance == this) {
			return super.getReadableDatabase();
		} else {
			return instance.getReadableDatabase();
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Same routing as getReadableDatabase, for the writable handle.
		if (instance == this) {
			return super.getWritableDatabase();
		} else {
			return instance.getWritableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs this only when the database file is new. One StringBuilder is
		// reused for all three CREATE TABLE statements, and setLength(0) empties it before each
		// one.
		StringBuilder sb = new StringBuilder();

		sb.setLength(0);
		sb.append(" CREATE TABLE ").append(PAGE_TABLE_NAME).append(" (");
		// AUTOINCREMENT makes SQLite record the highest id it has handed out in sqlite_sequence,
		// which is the row nextPageId reads; without it that table would have no row for pages.
		sb.append(PAGE_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(PAGE_CREATED).append(" INTEGER, ");
		sb.append(PAGE_MODIFIED).append(" INTEGER, ");
		sb.append(PAGE_LAST_VIEW).append(" INTEGER, ");
		sb.append(PAGE_VIEW_COUNT).append(" INTEGER, ");
		sb.append(PAGE_TITLE).append(" TEXT, ");
		sb.append(PAGE_URL).append(" TEXT, ");
		sb.append(PAGE_THUMBNAIL).append(" BLOB,");
		sb.append(PAGE_PAGE_TYPE).append(" INTEGER, ");
		sb.append(PAGE_FILENAME).append(" TEXT, ");
		sb.append(PAGE_ORDER).append(" INTEGER, ");
		sb.append(PAGE_FOLDER_NUM).append(" INTEGER, ");
		sb.append(PAGE_IS_FOLDER).append(" INTEGER, ");
		sb.append(PAGE_DATA_SIZE).append(" INTEGER ");
		sb.append(");");
		db.execSQL(sb.toString());

		sb.setLength(0);
		// Rows here are tied to pages only through file_name, the value deletePage, loadPageHtml
		// and loadImage match on.
		sb.append(" CREATE TABLE ").append(SAVEDDATA_TABLE_NAME).append(" (");
		sb.append(SAVEDDATA_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(SAVEDDATA_PAGE_FILENAME).append(" TEXT, ");
		sb.append(SAVEDDATA_PAGE_CONTENT).append(" TEXT, ");
		sb.append(SAVEDDATA_IMAGE_CONTENT).append(" BLOB ");
		sb.append(");");
		db.execSQL(sb.toString());
		
		sb.setLength(0);
		sb.append(" CREATE TABLE ").append(BOOKMARK_TABLE_NAME).append(" (");
		sb.append(BOOKMARK_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(BOOKMARK_CREATED).append(" INTEGER, ");
		sb.append(BOOKMARK_MODIFIED).append(" INTEGER, ");
		sb.append(BOOKMARK_LAST_VIEW).append(" INTEGER, ");
		sb.append(BOOKMARK_VIEW_COUNT).append(" INTEGER, ");
		sb.append(BOOKMARK_TITLE).append(" TEXT, ");
		sb.append(BOOKMARK_URL).append(" TEXT, ");
		sb.append(BOOKMARK_ORDER).append(" INTEGER, ");
		sb.append(BOOKMARK_FOLDER_NUM).append(" INTEGER, ");
		sb.append(BOOKMARK_IS_FOLDER).append(" INTEGER ");
		sb.append(");");
		db.execSQL(sb.toString());
	}

	/**
	 * Empty, so raising DB_VERSION would leave the existing tables unchanged; onCreate only runs
	 * for a new file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void insertBookmark(Bookmark bookmark) {
		// _id is left out so SQLite assigns the next value. The row id that insert returns is
		// dropped, so it can only be predicted beforehand with nextBookmarkId.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(BOOKMARK_CREATED, bookmark.getCreated());
		values.put(BOOKMARK_MODIFIED, bookmark.getUpdated());
		values.put(BOOKMARK_LAST_VIEW, bookmark.getViewed());
		values.put(BOOKMARK_VIEW_COUNT, bookmark.getViewCount());
		values.put(BOOKMARK_TITLE, bookmark.getTitle());
		values.put(BOOKMARK_URL, bookmark.getUrl());
		values.put(BOOKMARK_ORDER, bookmark.getOrderNum());
		values.put(BOOKMARK_FOLDER_NUM, bookmark.getFolderNum());
		values.put(BOOKMARK_IS_FOLDER, bookmark.getIsFolder());

		db.insert(BOOKMARK_TABLE_NAME, null, values);
	}
	
	/**
	 * order_num holds the sort key and is_folder the item type. updatePage and every reader use
	 * this same pairing.
	 */
	public void insertPage(PageItem itemData) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(PAGE_CREATED, itemData.getSavedTime());
		values.put(PAGE_MODIFIED, itemData.getLastUpdated());
		values.put(PAGE_LAST_VIEW, itemData.getViewed());
		values.put(PAGE_VIEW_COUNT, itemData.getViewCount());
		values.put(PAGE_TITLE, itemData.getTitle());
		values.put(PAGE_URL, itemData.getUrl());
		values.put(PAGE_THUMBNAIL, itemData.getThumbnail());
		values.put(PAGE_PAGE_TYPE, itemData.getPageType());
		values.put(PAGE_FILENAME, itemData.getLocalPath());
		values.put(PAGE_ORDER, itemData.getSortKey());
		values.put(PAGE_FOLDER_NUM, itemData.getFolderNum());
		values.put(PAGE_IS_FOLDER, itemData.getItemType());
		values.put(PAGE_DATA_SIZE, itemData.getDataSize());
		db.insert(PAGE_TABLE_NAME, null, values);
	}
	
	/**
	 * The page text goes into a TEXT column and the image bytes into a BLOB, which loadPageHtml
	 * and loadImage read back slice by slice.
	 */
	public void insertSavedData(PageFile file) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		
		values.put(SAVEDDATA_PAGE_FILENAME, file.getFileName());
		values.put(SAVEDDATA_PAGE_CONTENT, file.getPageContent());
		values.put(SAVEDDATA_IMAGE_CONTENT, file.getImageContent());

		db.insert(SAVEDDATA_TABLE_NAME, null, values);
	}
	
	/**
	 * Reads the last id SQLite handed out for pages and adds one. If no page was ever inserted,
	 * there is no row, the loop runs zero times and the result is 1. If seq is 41, the result is
	 * 42. seq does not go down when rows are deleted, so the value can exceed the current row
	 * count. The loop keeps the seq of the last row it reads.
	 */
	public int nextPageId() {
		int lastId = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select seq from sqlite_sequence where name = '"+PAGE_TABLE_NAME+"'";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		for (int i = 1; i <= rowCount; i++) {
			lastId = cursor.getInt(cursor.getColumnIndex("seq"));
			cursor.moveToNext();
		}
		// free cursor
		cursor.close();
		return lastId + 1;
	}
	
	/**
	 * Same lookup as nextPageId, for the bookmarks entry of sqlite_sequence.
	 */
	public int nextBookmarkId() {
		int lastId = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = " select seq from sqlite_sequence where name = '"+BOOKMARK_TABLE_NAME+"'";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int rowCount = cursor.getCount();
		for (int i = 1; i <= rowCount; i++) {
			lastId = cursor.getInt(cursor.getColumnIndex("seq"));
			cursor.moveToNext();
		}
		// free cursor
		cursor.close();
		return lastId + 1;
	}
	
	public int countPages(long folderNum, int isFolder, String searchTerm) {
		int count = 0;
		// searchTerm must not be null, since replaceAll is called on it. Single quotes are doubled
		// so the term stays inside the LIKE literal, while % and _ in it still act as wildcards.
		// For example, folderNum 3, isFolder 0 and the term a'b give WHERE folder_num = 3 AND
		// is_folder = 0 AND title LIKE '%a''b%'.
		searchTerm = searchTerm.replaceAll("'", "''");
		if(searchTerm.isEmpty()) { 
			searchTerm = ""; 
		} else {
			searchTerm = " AND "+PAGE_TITLE+" LIKE '%" + searchTerm + "%'";
		}
		String sql = " SELECT COUNT(*) FROM " + PAGE_TABLE_NAME + " WHERE "
				+ PAGE_FOLDER_NUM + " = " + folderNum;
		// An isFolder of 0 or 1 restricts the count to rows with that flag; 2 or more counts
		// folders and pages together. folder_num is compared against the value stored from
		// PageItem.getFolderNum.
		if(isFolder < 2) {
			sql += " AND "+PAGE_IS_FOLDER+" = " + isFolder;
		}
		sql += searchTerm;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		// A new cursor sits before its first row, so moveToNext lands on the single row that
		// COUNT(*) returns.
		if(cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * Same query shape and quote handling as countPages, run on the bookmarks table; isFolder 0 or
	 * 1 filters on is_folder, and 2 or more counts both kinds.
	 */
	public int countBookmarks(long folderNum, int isFolder, String searchTerm) {
		int count = 0;
		searchTerm = searchTerm.replaceAll("'", "''");
		if(searchTerm.isEmpty()) { 
			searchTerm = ""; 
		} else {
			searchTerm = " AND "+BOOKMARK_TITLE+" LIKE '%" + searchTerm + "%'";
		}
		String sql = " SELECT COUNT(*) FROM " + BOOKMARK_TABLE_NAME + " WHERE "
				+ BOOKMARK_FOLDER_NUM + " = " + folderNum;
		if(isFolder < 2) {
			sql += " AND "+BOOKMARK_IS_FOLDER+" = " + isFolder;
		}
		sql += searchTerm;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	/**
	 * With sortByType true, lists the direct children of folderNum. With it false, lists every
	 * non-folder page from all folders and ignores folderNum. column and order go into ORDER BY
	 * unquoted, so they must be a column name and ASC or DESC. For example, (5, "title", "ASC",
	 * "", true) runs SELECT * FROM pages WHERE folder_num = 5 ORDER BY is_folder DESC , title ASC.
	 */
	public List<PageItem> queryPages(
			long folderNum, 
			String column, 
			String order, 
			String searchTerm, 
			boolean sortByType) {
		String currentFolderSQL = "";
		if (sortByType) {
			currentFolderSQL = " WHERE "+PAGE_FOLDER_NUM+" = " + folderNum;
		} else {
			currentFolderSQL = " WHERE " + PAGE_IS_FOLDER + " = 0 ";
		}
		
		searchTerm = searchTerm.replaceAll("'", "''");
		if(searchTerm.isEmpty()) { 
			searchTerm = ""; 
		} else {
			searchTerm = " AND "+PAGE_TITLE+" LIKE '%" + searchTerm + "%'";
		}
			
		String sql = " SELECT * FROM " + PAGE_TABLE_NAME + currentFolderSQL 
				+ searchTerm 
				+ " ORDER BY "+PAGE_IS_FOLDER+" DESC  , " + column + " " + order;
		List<PageItem> pages = new LinkedList<PageItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		// moveToFirst is false on an empty result, so an empty list comes back without any column
		// being read.
		if (cursor.moveToFirst()) {
			do {
				PageItem page = new PageItem();
				// Each column is found by name, so the mapping does not depend on the column order
				// that SELECT * returns.
				page.setItemId(cursor.getLong(cursor.getColumnIndex(PAGE_ID)));
				page.setSavedTime(cursor.getLong(cursor.getColumnIndex(PAGE_CREATED)));
				page.setLastUpdated(cursor.getLong(cursor.getColumnIndex(PAGE_MODIFIED)));
				page.setViewed(cursor.getLong(cursor.getColumnIndex(PAGE_LAST_VIEW)));
				page.setViewCount(cursor.getInt(cursor.getColumnIndex(PAGE_VIEW_COUNT)));
				page.setTitle(cursor.getString(cursor.getColumnIndex(PAGE_TITLE)));
				page.setUrl(cursor.getString(cursor.getColumnIndex(PAGE_URL)));
				page.setThumbnail(cursor.getBlob(cursor.getColumnIndex(PAGE_THUMBNAIL)));
				page.setPageType(cursor.getInt(cursor.getColumnIndex(PAGE_PAGE_TYPE)));
				page.setLocalPath(cursor.getString(cursor.getColumnIndex(PAGE_FILENAME)));
				page.setSortKey(cursor.getFloat(cursor.getColumnIndex(PAGE_ORDER)));
				page.setFolderNum(cursor.getLong(cursor.getColumnIndex(PAGE_FOLDER_NUM)));
				page.setItemType(cursor.getInt(cursor.getColumnIndex(PAGE_IS_FOLDER)));
				page.setDataSize(cursor.getLong(cursor.getColumnIndex(PAGE_DATA_SIZE)));
				pages.add(page);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return pages;
	}
	/**
	 * Bookmark version of queryPages, with the same WHERE choice, search handling and ORDER BY
	 * rules.
	 */
	public List<Bookmark> queryBookmarks(
			long folderNum, 
			String column, 
			String order, 
			String searchTerm, 
			boolean sortByType) {
		String currentFolderSQL = "";
		if (sortByType) {
			currentFolderSQL = " WHERE "+BOOKMARK_FOLDER_NUM+" = " + folderNum;
		} else {
			currentFolderSQL = " WHERE " + BOOKMARK_IS_FOLDER + " = 0 ";
		}
		searchTerm = searchTerm.replaceAll("'", "''");
		if(searchTerm.isEmpty()) { 
			searchTerm = ""; 
		} else {
			searchTerm = " AND "+BOOKMARK_TITLE+" LIKE '%" + searchTerm + "%'";
		}
		String sql = " SELECT * FROM " + BOOKMARK_TABLE_NAME + currentFolderSQL 
				+ searchTerm
				+ " ORDER BY "+BOOKMARK_IS_FOLDER+" DESC  , " + column + " " + order;
		List<Bookmark> bookmarks = new LinkedList<Bookmark>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(cursor.getLong(cursor.getColumnIndex(BOOKMARK_ID)));
				bookmark.setCreated(cursor.getLong(cursor.getColumnIndex(BOOKMARK_CREATED)));
				bookmark.setUpdated(cursor.getLong(cursor.getColumnIndex(BOOKMARK_MODIFIED)));
				bookmark.setViewed(cursor.getLong(cursor.getColumnIndex(BOOKMARK_LAST_VIEW)));
				bookmark.setViewCount(cursor.getInt(cursor.getColumnIndex(BOOKMARK_VIEW_COUNT)));
				bookmark.setTitle(cursor.getString(cursor.getColumnIndex(BOOKMARK_TITLE)));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndex(BOOKMARK_URL)));
				bookmark.setOrderNum(cursor.getFloat(cursor.getColumnIndex(BOOKMARK_ORDER)));
				bookmark.setFolderNum(cursor.getLong(cursor.getColumnIndex(BOOKMARK_FOLDER_NUM)));
				bookmark.setIsFolder(cursor.getInt(cursor.getColumnIndex(BOOKMARK_IS_FOLDER)));
				bookmarks.add(bookmark);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return bookmarks;
	}
	
	/**
	 * Reparents one page by changing only its folder_num. When the page is a folder, its children
	 * still point at its unchanged _id, so they move with it.
	 */
	public void movePage(long id, long newparent) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(PAGE_FOLDER_NUM, newparent);

		String where = PAGE_ID + " = " + id;
		db.update(PAGE_TABLE_NAME, values, where, null);
	}
	
	/**
	 * Overwrites every column except _id with the fields of bookmark, so a partly filled Bookmark
	 * clears the rest of the row.
	 */
	public void updateBookmark(long index, Bookmark bookmark) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(BOOKMARK_CREATED, bookmark.getCreated());
		values.put(BOOKMARK_MODIFIED, bookmark.getUpdated());
		values.put(BOOKMARK_LAST_VIEW, bookmark.getViewed());
		values.put(BOOKMARK_VIEW_COUNT, bookmark.getViewCount());
		values.put(BOOKMARK_TITLE, bookmark.getTitle());
		values.put(BOOKMARK_URL, bookmark.getUrl());
		values.put(BOOKMARK_ORDER, bookmark.getOrderNum());
		values.put(BOOKMARK_FOLDER_NUM, bookmark.getFolderNum());
		values.put(BOOKMARK_IS_FOLDER, bookmark.getIsFolder());

		String where = BOOKMARK_ID + " = " + index;
		db.update(BOOKMARK_TABLE_NAME, values, where, null);
	}
	
	/**
	 * Like updateBookmark, this writes every column except _id, including thumb and file_name. The
	 * PageItem should therefore be fully loaded, for example from getPage, before it is edited and
	 * passed here.
	 */
	public void updatePage(long index, PageItem page) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(PAGE_CREATED, page.getSavedTime());
		values.put(PAGE_MODIFIED, page.getLastUpdated());
		values.put(PAGE_LAST_VIEW, page.getViewed());
		values.put(PAGE_VIEW_COUNT, page.getViewCount());
		values.put(PAGE_TITLE, page.getTitle());
		values.put(PAGE_URL, page.getUrl());
		values.put(PAGE_THUMBNAIL, page.getThumbnail());
		values.put(PAGE_PAGE_TYPE, page.getPageType());
		values.put(PAGE_FILENAME, page.getLocalPath());
		values.put(PAGE_ORDER, page.getSortKey());
		values.put(PAGE_FOLDER_NUM, page.getFolderNum());
		values.put(PAGE_IS_FOLDER, page.getItemType());
		values.put(PAGE_DATA_SIZE, page.getDataSize());

		String where = PAGE_ID + " = " + index;
		db.update(PAGE_TABLE_NAME, values, where, null);
	}
	
	/**
	 * ids is pasted into NOT IN (...) as it stands, so it must be a comma-separated list of
	 * numbers such as 4,9,12. Returns page folders from every parent, highest order_num first,
	 * leaving out the listed ids.
	 */
	public List<PageItem> listFoldersExcludingIds(String ids) {
		String sql = "SELECT * FROM " + PAGE_TABLE_NAME + " WHERE " 
				+ PAGE_IS_FOLDER+" = 1 AND "+PAGE_ID+" NOT IN ("+ids+") ORDER BY "+PAGE_ORDER
				+ " DESC ";

		List<PageItem> pages = new LinkedList<PageItem>();
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				PageItem page = new PageItem();
				page.setItemId(cursor.getLong(cursor.getColumnIndex(PAGE_ID)));
				page.setSavedTime(cursor.getLong(cursor.getColumnIndex(PAGE_CREATED)));
				page.setLastUpdated(cursor.getLong(cursor.getColumnIndex(PAGE_MODIFIED)));
				page.setViewed(cursor.getLong(cursor.getColumnIndex(PAGE_LAST_VIEW)));
				page.setViewCount(cursor.getInt(cursor.getColumnIndex(PAGE_VIEW_COUNT)));
				page.setTitle(cursor.getString(cursor.getColumnIndex(PAGE_TITLE)));
				page.setUrl(cursor.getString(cursor.getColumnIndex(PAGE_URL)));
				page.setThumbnail(cursor.getBlob(cursor.getColumnIndex(PAGE_THUMBNAIL)));
				page.setPageType(cursor.getInt(cursor.getColumnIndex(PAGE_PAGE_TYPE)));
				page.setLocalPath(cursor.getString(cursor.getColumnIndex(PAGE_FILENAME)));
				page.setSortKey(cursor.getFloat(cursor.getColumnIndex(PAGE_ORDER)));
				page.setFolderNum(cursor.getLong(cursor.getColumnIndex(PAGE_FOLDER_NUM)));
				page.setItemType(cursor.getInt(cursor.getColumnIndex(PAGE_IS_FOLDER)));
				page.setDataSize(cursor.getLong(cursor.getColumnIndex(PAGE_DATA_SIZE)));
				pages.add(page);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return pages;
	}
	/**
	 * Bookmark version of listFoldersExcludingIds, but it leaves out a single id with !=. An id
	 * that matches no row gives every bookmark folder.
	 */
	public List<Bookmark> listFoldersExcept(long exceptingBookmarkId) {
		String sql = " SELECT * FROM " + BOOKMARK_TABLE_NAME + " WHERE " 
				+ BOOKMARK_IS_FOLDER+" = 1 AND "+BOOKMARK_ID+" != "+exceptingBookmarkId+" ORDER BY "+BOOKMARK_ORDER
				+ " DESC ";

		List<Bookmark> bookmarks = new LinkedList<Bookmark>();
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(cursor.getLong(cursor.getColumnIndex(BOOKMARK_ID)));
				bookmark.setCreated(cursor.getLong(cursor.getColumnIndex(BOOKMARK_CREATED)));
				bookmark.setUpdated(cursor.getLong(cursor.getColumnIndex(BOOKMARK_MODIFIED)));
				bookmark.setViewed(cursor.getLong(cursor.getColumnIndex(BOOKMARK_LAST_VIEW)));
				bookmark.setViewCount(cursor.getInt(cursor.getColumnIndex(BOOKMARK_VIEW_COUNT)));
				bookmark.setTitle(cursor.getString(cursor.getColumnIndex(BOOKMARK_TITLE)));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndex(BOOKMARK_URL)));
				bookmark.setOrderNum(cursor.getFloat(cursor.getColumnIndex(BOOKMARK_ORDER)));
				bookmark.setFolderNum(cursor.getLong(cursor.getColumnIndex(BOOKMARK_FOLDER_NUM)));
				bookmark.setIsFolder(cursor.getInt(cursor.getColumnIndex(BOOKMARK_IS_FOLDER)));
				bookmarks.add(bookmark);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return bookmarks;
	}
	
	/**
	 * Synchronized on this helper, so two deletePage calls cannot interleave; the other methods
	 * take no lock. The id is compared as a quoted literal, which still matches because _id has
	 * integer affinity. The two deletes run without a transaction, so if the second one fails, the
	 * page row is already gone. A null filename leaves saved_data untouched.
	 */
	public synchronized void deletePage(long id, String filename) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = " DELETE FROM " + PAGE_TABLE_NAME + " WHERE "+PAGE_ID+" = '" + id + "'";
		db.execSQL(sql);
		if (filename != null) {
			sql = " DELETE FROM " + SAVEDDATA_TABLE_NAME + " WHERE "+SAVEDDATA_PAGE_FILENAME+" = ?";
			db.execSQL(sql, new Object[] { filename });
		}
	}
	
	/**
	 * Deletes only this row; bookmarks whose folder_num points at it keep that value.
	 */
	public void deleteBookmark(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = " DELETE FROM " + BOOKMARK_TABLE_NAME + " WHERE "+BOOKMARK_ID+" = '" + id + "'";
		db.execSQL(sql);
	}

	/**
	 * Never returns null. When no row has this id, the Bookmark keeps its default fields (id 0,
	 * title null). AUTOINCREMENT ids start at 1, so id 0 marks a miss.
	 */
	public Bookmark getBookmark(long index) {
		String query = " SELECT * FROM " + BOOKMARK_TABLE_NAME + " WHERE "
				+ BOOKMARK_ID+" = " + index;

		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(query, null);
		Bookmark bookmark = new Bookmark();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			bookmark.setId(cursor.getLong(cursor.getColumnIndex(BOOKMARK_ID)));
			bookmark.setCreated(cursor.getLong(cursor.getColumnIndex(BOOKMARK_CREATED)));
			bookmark.setUpdated(cursor.getLong(cursor.getColumnIndex(BOOKMARK_MODIFIED)));
			bookmark.setViewed(cursor.getLong(cursor.getColumnIndex(BOOKMARK_LAST_VIEW)));
			bookmark.setViewCount(cursor.getInt(cursor.getColumnIndex(BOOKMARK_VIEW_COUNT)));
			bookmark.setTitle(cursor.getString(cursor.getColumnIndex(BOOKMARK_TITLE)));
			bookmark.setUrl(cursor.getString(cursor.getColumnIndex(BOOKMARK_URL)));
			bookmark.setOrderNum(cursor.getFloat(cursor.getColumnIndex(BOOKMARK_ORDER)));
			bookmark.setFolderNum(cursor.getLong(cursor.getColumnIndex(BOOKMARK_FOLDER_NUM)));
			bookmark.setIsFolder(cursor.getInt(cursor.getColumnIndex(BOOKMARK_IS_FOLDER)));
		}
		cursor.close();
		return bookmark;
	}
	
	/**
	 * Page version of getBookmark: a missing id gives a PageItem with default fields rather than
	 * null.
	 */
	public PageItem getPage(long index) {
		String query = "SELECT  * FROM " + PAGE_TABLE_NAME + " WHERE "
				+ PAGE_ID+" = " + index;

		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(query, null);
		PageItem page = new PageItem();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			page.setItemId(cursor.getLong(cursor.getColumnIndex(PAGE_ID)));
			page.setSavedTime(cursor.getLong(cursor.getColumnIndex(PAGE_CREATED)));
			page.setLastUpdated(cursor.getLong(cursor.getColumnIndex(PAGE_MODIFIED)));
			page.setViewed(cursor.getLong(cursor.getColumnIndex(PAGE_LAST_VIEW)));
			page.setViewCount(cursor.getInt(cursor.getColumnIndex(PAGE_VIEW_COUNT)));
			page.setTitle(cursor.getString(cursor.getColumnIndex(PAGE_TITLE)));
			page.setUrl(cursor.getString(cursor.getColumnIndex(PAGE_URL)));
			page.setThumbnail(cursor.getBlob(cursor.getColumnIndex(PAGE_THUMBNAIL)));
			page.setPageType(cursor.getInt(cursor.getColumnIndex(PAGE_PAGE_TYPE)));
			page.setLocalPath(cursor.getString(cursor.getColumnIndex(PAGE_FILENAME)));
			page.setSortKey(cursor.getFloat(cursor.getColumnIndex(PAGE_ORDER)));
			page.setFolderNum(cursor.getLong(cursor.getColumnIndex(PAGE_FOLDER_NUM)));
			page.setItemType(cursor.getInt(cursor.getColumnIndex(PAGE_IS_FOLDER)));
			page.setDataSize(cursor.getLong(cursor.getColumnIndex(PAGE_DATA_SIZE)));
		}
		cursor.close();
		return page;
	}
	
	/**
	 * A null filename throws at replaceAll. Quotes are doubled to keep the name inside the
	 * literal. If several rows share the file name, only the first row the cursor returns is read.
	 */
	public PageItem getPageByFileName(String filename) {
		filename = filename.replaceAll("'", "''");
		String query = "SELECT * FROM " + PAGE_TABLE_NAME + " WHERE "
				+ PAGE_FILENAME + " = '" + filename + "'";
		
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(query, null);
		PageItem page = new PageItem();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			page.setItemId(cursor.getLong(cursor.getColumnIndex(PAGE_ID)));
			page.setSavedTime(cursor.getLong(cursor.getColumnIndex(PAGE_CREATED)));
			page.setLastUpdated(cursor.getLong(cursor.getColumnIndex(PAGE_MODIFIED)));
			page.setViewed(cursor.getLong(cursor.getColumnIndex(PAGE_LAST_VIEW)));
			page.setViewCount(cursor.getInt(cursor.getColumnIndex(PAGE_VIEW_COUNT)));
			page.setTitle(cursor.getString(cursor.getColumnIndex(PAGE_TITLE)));
			page.setUrl(cursor.getString(cursor.getColumnIndex(PAGE_URL)));
			page.setThumbnail(cursor.getBlob(cursor.getColumnIndex(PAGE_THUMBNAIL)));
			page.setPageType(cursor.getInt(cursor.getColumnIndex(PAGE_PAGE_TYPE)));
			page.setLocalPath(cursor.getString(cursor.getColumnIndex(PAGE_FILENAME)));
			page.setSortKey(cursor.getFloat(cursor.getColumnIndex(PAGE_ORDER)));
			page.setFolderNum(cursor.getLong(cursor.getColumnIndex(PAGE_FOLDER_NUM)));
			page.setItemType(cursor.getInt(cursor.getColumnIndex(PAGE_IS_FOLDER)));
			page.setDataSize(cursor.getLong(cursor.getColumnIndex(PAGE_DATA_SIZE)));
		}
		cursor.close();
		return page;
	}
	
	/**
	 * First gets length(page) to work out how many slices to fetch. With no matching row,
	 * pageLength stays 0, one slice query still runs, and the method returns an empty string.
	 */
	public String loadPageHtml(String filename) {
		// build HTML from cutting
		String sql = " SELECT length(" + SAVEDDATA_PAGE_CONTENT +")"
				+ " FROM " + SAVEDDATA_TABLE_NAME + " WHERE "
				+ SAVEDDATA_PAGE_FILENAME + " = ?";
		// String.valueOf turns a null filename into the text null, which is then matched as an
		// ordinary file name instead of throwing.
		String[] args = new String[] { String.valueOf(filename) };

		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, args);
		int pageLength = 0;
		if (cursor.moveToFirst()) {
			pageLength = cursor.getInt(0);
		}
		// dumpCursor prints the cursor's rows to standard output. pageLength has already been
		// read, so the value is unaffected.
		DatabaseUtils.dumpCursor(cursor);
		cursor.close();
		
		int sliceLength = 1000000;
		String slice;
		int fullSlices = pageLength / sliceLength;
		StringBuilder pageHTML = new StringBuilder();
		// Reads the column in slices of sliceLength characters so that no single fetched value
		// grows past the cursor window. substr is 1-based: for a length of 2,500,000, fullSlices
		// is 2 and the slices start at 1, 1,000,001 and 2,000,001, with the last one returning
		// 500,000 characters. An exact multiple of sliceLength adds one final empty slice.
		for (int j = 0; j <= fullSlices; j++) {
			slice = null;
			sql = " SELECT substr(" + SAVEDDATA_PAGE_CONTENT
					+ ", " + (j * sliceLength + 1)
					+ ", " + sliceLength + ") FROM "
					+ SAVEDDATA_TABLE_NAME
					+ " WHERE "
					+ SAVEDDATA_PAGE_FILENAME
					+ " = ?";
			cursor = database.rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				slice = cursor.getString(0);
			}
			cursor.close();
			// No row, or a null column, gives no slice (not the text "null").
			if (slice != null) pageHTML.append(slice);
		}
		return pageHTML.toString();
	}

	/**
	 * Follows the same length-then-slices steps as loadPageHtml. The result starts as a
	 * zero-length array and grows by one concatenation per slice, in slice order.
	 */
	public byte[] loadImage(String filename) {
		// Build image from cutting
		String sql = "SELECT length(" + SAVEDDATA_IMAGE_CONTENT +")"
				+ " FROM " + SAVEDDATA_TABLE_NAME + " WHERE "
				+ SAVEDDATA_PAGE_FILENAME + " = ?";
		String[] args = new String[] { String.valueOf(filename) };

		SQLiteDatabase database = this.getReadableDatabase();
		Cursor cursor = database.rawQuery(sql, args);
		int imageLength = 0;
		if (cursor.moveToFirst()) {
			imageLength = cursor.getInt(0);
		}
		DatabaseUtils.dumpCursor(cursor);
		cursor.close();
		
		int sliceLength = 1000000;
		byte[] imageData = new byte[0];
		byte[] imageDataPartial = null;
		int fullSlices = imageLength / sliceLength;
		// Uses the same slicing as loadPageHtml, but on a BLOB, where length and substr count
		// bytes. For 1,200,000 bytes, fullSlices is 1, so the slices are bytes 1 to 1,000,000 and
		// 1,000,001 to 1,200,000, joined in order.
		for (int j = 0; j <= fullSlices; j++) {
			imageDataPartial = null;
			sql = "SELECT substr(" + SAVEDDATA_IMAGE_CONTENT
					+ ", " + (j * sliceLength + 1)
					+ ", " + sliceLength + ") FROM "
					+ SAVEDDATA_TABLE_NAME
					+ " WHERE "
					+ SAVEDDATA_PAGE_FILENAME
					+ " = ?";
			cursor = database.rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				imageDataPartial = cursor.getBlob(0);
			}
			cursor.close();
			// Runs on every pass, including when no row was found and imageDataPartial is still
			// null.
			imageData = ByteArrays.concat(imageData, imageDataPartial);
		}
		
		return imageData;
	}

}
