package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's media store (authority "media") as the app expects it: it keeps the
 * rows inserted with their _data path, deletes them by that path, and opens a row's file.
 */
public class MediaStoreProvider extends ContentProvider {
	public final Map<Long, ContentValues> rows = new TreeMap<>();
	private long lastId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.put(++lastId, new ContentValues(values));
		return ContentUris.withAppendedId(uri, lastId);
	}

	/** Deletes the rows whose _data is the one argument of the "_data=?" selection. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int before = rows.size();
		// Only the first argument is matched against _data and the selection string is ignored. A
		// real provider applies the selection.
		rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
		return before - rows.size();
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null)
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Gives null here, where the device's media store returns a cursor.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
