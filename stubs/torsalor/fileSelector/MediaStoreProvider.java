/*
 * Stand-in for the device's media store (the system's media provider), for the Robolectric host,
 * which has none. It answers the query that ImageSelector.refresh() makes of
 * content://media/external/images/media from the image files found under external storage. Tests
 * register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package torsalor.fileSelector;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

	public boolean onCreate() {
		return true;
	}

	/**
	 * Lists every jpg, jpeg, png and gif file under external storage as a row of _id and _data
	 * (the absolute path). The ids follow the files' modification times, as a device numbers new
	 * pictures, so "_id desc" gives the newest first. The caller's projection, selection and sort
	 * order are applied by SQLite.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Ignores the uri, so any path of this authority gets the image rows, unlike the platform
		// media store.
		final ArrayList<File> images = new ArrayList<File>();
		collectImages(Environment.getExternalStorageDirectory(), images);
		Collections.sort(images, new Comparator<File>() {
			public int compare(File a, File b) {
				final int byTime = Long.compare(a.lastModified(), b.lastModified());
				return byTime != 0 ? byTime : a.getPath().compareTo(b.getPath());
			}
		});
		final SQLiteDatabase database = SQLiteDatabase.create(null);
		// Only _id and _data exist; the platform table has many more columns.
		database.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
		for (File image : images) {
			database.execSQL("INSERT INTO images (_data) VALUES (?)",
					new Object[] { image.getAbsolutePath() });
		}
		// The in-memory database lives as long as the cursor.
		return new CursorWrapper(database.query("images", projection, selection,
				selectionArgs, null, null, sortOrder)) {
			public void close() {
				super.close();
				database.close();
			}
		};
	}

	private static void collectImages(File directory, ArrayList<File> images) {
		final File[] children = directory.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			final String name = child.getName().toLowerCase(Locale.ROOT);
			if (child.isDirectory()) {
				collectImages(child, images);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")
					|| name.endsWith(".png") || name.endsWith(".gif")) {
				images.add(child);
			}
		}
	}

	/**
	 * Returns null, and the methods below change nothing, where the platform gives MIME types and
	 * writes rows.
	 */
	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
