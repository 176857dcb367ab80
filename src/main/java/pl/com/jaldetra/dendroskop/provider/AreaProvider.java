/*
 * Exposes the areas table of the Engine's database through a content provider that can read and
 * delete rows but rejects inserts and updates. Query and delete both use the database handle from
 * Engine, which onCreate sets up first. Query results are registered for change notifications on
 * the request URI. Delete fires a change on that URI after it removes an area, together with its
 * measurements, measurement locations and species ages, inside one transaction.
 */
package pl.com.jaldetra.dendroskop.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import pl.com.jaldetra.dendroskop.Engine;

public class AreaProvider extends ContentProvider {
	static final String PROVIDER_NAME = "pl.com.jaldetra.dendroskop.provider.AreaProvider";

	static final int AREAS = 1;

	/**
	 * Only getType consults this matcher; it maps the provider authority plus "areas" to AREAS and
	 * every other URI to NO_MATCH.
	 */
	static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(PROVIDER_NAME, "areas", AREAS);
	}

	@Override
	public boolean onCreate() {
		try {
			// Initialises the Engine with the provider's context so that Engine.getDatabase works
			// in query and delete; any exception makes onCreate report failure by returning false.
			Engine.getInstance(getContext());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("areas");
		// Strict mode makes the builder validate the caller's selection before running it.
		qb.setStrict(true);

		if (sortOrder == null || sortOrder.isEmpty()) {
			// With no sort order given, rows come back in _id order.
			sortOrder = "_id";
		}

		Cursor c = qb.query(Engine.getDatabase().getDb(), projection, selection, selectionArgs,
				null, null, sortOrder);
		// Lets cursors observing this URI be refreshed when delete calls notifyChange on it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case AREAS:
				return "vnd.android.cursor.dir/vnd.example.students";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts always fail with SQLException; areas can only be read or deleted through this
		// provider.
		throw new SQLException("Provider don't supports inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
			SQLiteDatabase db = Engine.getDatabase().getDb();
			// The transaction makes the dependent deletes and the area delete succeed or fail
			// together.
			db.beginTransaction();
			Cursor cursor = null;
			try {
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("areas");
				qb.setStrict(true);
				// Reads only the _id of rows matching the caller's selection.
				cursor = qb.query(db, new String[]{"_id"}, selection, selectionArgs, null, null, null, null);
				int areaId;
				if (cursor.moveToFirst()) {
					areaId = cursor.getInt(0);
				} else {
					// -1 marks "no matching area", so nothing is deleted and 0 is returned.
					areaId = -1;
				}
				// only the first matching area is removed, together with its dependent rows
				if (areaId >= 0) {
				// Rows are removed by area_id from the three dependent tables first, then the area
				// row itself.
				db.delete("measurements", "area_id = ?", new String[]{Integer.toString(areaId)});
				db.delete("measurement_locations", "area_id = ?", new String[]{Integer.toString(areaId)});
				db.delete("species_ages", "area_id = ?", new String[]{Integer.toString(areaId)});
				int result = db.delete("areas", "_id = ?", new String[]{Integer.toString(areaId)});
					getContext().getContentResolver().notifyChange(uri, null);
					// Marking success lets endTransaction commit; if any delete throws first, the
					// finally block ends the transaction unmarked and all four deletes roll back.
					db.setTransactionSuccessful();
					return result;
				}
				else return 0;
			}
			finally {
				if(cursor!=null){
					cursor.close();
				}
				// Runs on every path, including the no-match path, where the transaction ends
				// without being marked successful.
				db.endTransaction();
			}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new SQLException("Provider don't supports updates");
	}
}
