/*
 * Builds the list of videos to show from up to three sources and prunes stale bookmark rows. The
 * first source is the mp4 files in the video folder, as type 1, oldest first. The second is rows
 * of the SQLite bookmark table whose file still exists, as type 0. When asked, the mp4 files of
 * the chroma-key folder are added last, also as type 0. Rows whose file is gone are deleted
 * through removeBookmarks once the read finishes. Both public methods hold the same lock, and each
 * call opens and closes its own database handle.
 */
package com.cyrono.gommeme.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrono.gommeme.GomMemeApplication;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class BookmarkManager {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static BookmarkManager instance = null;

	private DbHelper dbHelper;
	/**
	 * Shared by loadItems and removeBookmarks. Java monitors are reentrant, so loadItems can call
	 * removeBookmarks while it already holds this lock.
	 */
	private final Object lock;

	private BookmarkManager() {
		lock = new Object();
		dbHelper = new DbHelper(GomMemeApplication.getAppContext());
	}

	/**
	 * The method itself is synchronized on the class, so the inner double check runs while that
	 * same class lock is already held.
	 */
	public static synchronized BookmarkManager getInstance() {
		if (instance == null) {
			synchronized (BookmarkManager.class) {
				if (instance == null) {
					instance = new BookmarkManager();
				}
			}
		}

		return instance;
	}

	/**
	 * 폴더의 mp4 파일과 DB 의 북마크 목록을 읽어들입니다.
	 * 파일이 없는 북마크는 DB 에서 제거합니다.
	 */
	public ArrayList<BookmarkItem> loadItems(boolean listFiles) {
		synchronized (lock) {
			ArrayList<String> invalidPaths = new ArrayList<>();
			ArrayList<BookmarkItem> items = new ArrayList<>();

			File directory = new File(AppConstants.VIDEO_DIR);
			File[] files = directory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".mp4");
				}
			});

			// listFiles returns null when the folder is missing or unreadable. In that case only
			// database and chroma-key entries are returned.
			if (files != null) {
				// Sorts in ascending modification time. For example, files stamped 200 and 100
				// come out as 100, then 200.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
					}
				});

				for (File file : files) {
					if (!file.isFile())
						continue;

					// Zero-length files are deleted from disk instead of being listed.
					if (file.length() > 0) {
						items.add(new BookmarkItem(file.getAbsolutePath(), "", 1));
					} else {
						file.delete();
					}
				}
			}

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor c = db.query("bookmark", null, null, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String full_path = c.getString(c.getColumnIndex("full_path"));
					String title = c.getString(c.getColumnIndex("title"));

					// Missing files are only collected here. Their rows are removed after the
					// cursor and the read handle are closed.
					if (FileUtils.fileExists(full_path)) {
						items.add(new BookmarkItem(full_path, title, 0));
					} else {
						invalidPaths.add(full_path);
					}
				}

				c.close();
			}

			// The read handle is closed before removeBookmarks opens a writable one.
			db.close();

			if (listFiles) {
				directory = new File(AppConstants.CHROMAKEY_DIR);
				files = directory.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".mp4");
					}
				});

				if (files != null) {
					for (File file : files) {
						if (!file.isFile())
							continue;

						items.add(new BookmarkItem(file.getAbsolutePath(), "", 0));
					}
				}
			}

			if (!invalidPaths.isEmpty()) {
				removeBookmarks(invalidPaths.toArray(new String[invalidPaths.size()]));
			}

			return items;
		}
	}

	/**
	 * 지정한 경로 목록을 북마크 DB 에서 제거합니다.
	 */
	public void removeBookmarks(String... paths) {
		synchronized (lock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A null array still opens and closes the database but deletes nothing. A path with no
			// matching row deletes nothing, and each path is deleted separately.
			if (paths != null) {
				for (String path : paths) {
					db.delete("bookmark", "full_path = ?", new String[]{path});
				}
			}

			db.close();
		}
	}

	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			// Version 1 of this file. Raising the number runs onUpgrade, which drops the table and
			// loses every stored bookmark.
			super(context, "chromakeylist.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failed CREATE is only printed, so later queries on the table can fail.
			try {
				String createTableQuery = "CREATE TABLE IF NOT EXISTS bookmark ( "
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "full_path TEXT NOT NULL, "
						+ "title TEXT NOT NULL"
						+ "  ) ";
				db.execSQL(createTableQuery);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS bookmark");
			onCreate(db);
		}

	}
}
