/*
 * Keeps one SQLite database of areas identified by address text, the numbered measurement batches
 * taken in each area, their GPS positions, per-caption species ages and growth settings, together
 * with read-only tables of species and coefficients. The constructor copies a bundled asset
 * database into place when no openable database exists at the given path, and it sets a static
 * flag so the caller can then run copyOldDatabase to move a file from external storage over it.
 * Every row of one saved batch shares an ordinal. The removal methods renumber ordinals and turn a
 * caption ending in 2 into the one ending in 1 when that one is gone. The list and export methods
 * rebuild the same aggregates: a batch count per area and the summed thickness divided by that
 * count.
 */
package pl.com.jaldetra.dendroskop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.jaldetra.dendroskop.entity.Address;
import pl.com.jaldetra.dendroskop.entity.Area;
import pl.com.jaldetra.dendroskop.entity.Evaluations;
import pl.com.jaldetra.dendroskop.entity.GompertzFactor;
import pl.com.jaldetra.dendroskop.entity.GompertzFactors;
import pl.com.jaldetra.dendroskop.entity.GrowthsSettings;
import pl.com.jaldetra.dendroskop.entity.IBLFactor;
import pl.com.jaldetra.dendroskop.entity.IBLFactors;
import pl.com.jaldetra.dendroskop.entity.Measurement;
import pl.com.jaldetra.dendroskop.entity.MeasurementItem;
import pl.com.jaldetra.dendroskop.entity.Measurements;
import pl.com.jaldetra.dendroskop.entity.Species;
import pl.com.jaldetra.dendroskop.entity.SpeciesFactor;
import pl.com.jaldetra.dendroskop.entity.SpeciesFactors;
import pl.com.jaldetra.dendroskop.entity.SpeciesSelection;

/**
 * The Class Database.
 */
public class Database {

    /** The shoul try to copy old database. */
    private static boolean shoulTryToCopyOldDatabase=false;
    
    /**
     * Should try to copy old database.
     *
     * @return true, if successful
     */
    public static boolean shouldTryToCopyOldDatabase() {
        // The flag is static, so all instances share it. Only the constructor sets it, and only
        // when it had to create the file from the asset. copyOldDatabase clears it.
        return shoulTryToCopyOldDatabase;
    }

    /**
     * Copies the database from the old location to the new one.
     *
     * @param context the context
     * @return true, if the old database has been copied
     * @throws Exception the exception
     */
    public static boolean copyOldDatabase(Context context) throws Exception {
        // Relocate the database to the new location.
        AppProperties appProperties = AppProperties.load(context, context.getAssets(), "properties.xml");
        // The target is the database file named in the app properties. FileOutputStream truncates
        // it, so a successful copy replaces its whole content.
        File dbFile = new File(appProperties.getDatabasePath(context), appProperties.getPropertyValue(AppProperties.Property.DATABASE_NAME));
        // The old database is looked for at a fixed folder under the external storage root.
        String oldDbDir = Environment.getExternalStorageDirectory().getPath() + "/dendroskop";
        File oldDbFile = new File(oldDbDir, "dendroskop.db");
        // Every path clears the flag, so the move happens at most once.
        if (!oldDbFile.exists()) {
            // There is no old database, we must prepare a new one.
            shoulTryToCopyOldDatabase = false;
            return false;
        }
        // Try-with-resources closes both streams whether the copy succeeds or fails. Any
        // exception, including one from opening the target, is logged and reported as false.
        try (final InputStream oldDb = new FileInputStream(oldDbFile);
             final OutputStream newDb = new BufferedOutputStream(new FileOutputStream(dbFile))) {
            byte[] data = new byte[4096];
            int nbytes;
            // read returns -1 at end of stream, and the loop also stops on a zero-byte read.
            while ((nbytes = oldDb.read(data)) > 0) {
                newDb.write(data, 0, nbytes);
            }
            Log.i("Database", "The database has been moved to the new location.");
            shoulTryToCopyOldDatabase = false;
            return true;
        } catch (Exception ex) {
            Log.e("Database",
                    "The database has been found in the old location, but it could not be moved to the new destination. A new database will be created instead.");
                    shoulTryToCopyOldDatabase = false;
                    return false;
        }
    }
	
	/** The Constant ADDRESS_EXISTS. */
	public static final int ADDRESS_EXISTS = -2;
	
	/** The Constant SAVE_ERROR. */
	public static final int SAVE_ERROR = -1;
	
	/** The Constant TABLE_AREAS. */
	private final static String TABLE_AREAS = "areas";
	
	/** The Constant TABLE_MEASUREMENT_LOCATIONS. */
	private final static String TABLE_MEASUREMENT_LOCATIONS = "measurement_locations";
	
	/** The Constant TABLE_MEASUREMENTS. */
	private final static String TABLE_MEASUREMENTS = "measurements";
	
	/** The db. */
	protected SQLiteDatabase db = null;
	
    /** The measurement statement. */
    private SQLiteStatement measurementStatement;
    
    /** The df. */
    private SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
     * Gets the db.
     *
     * @return the db
     */
    public SQLiteDatabase getDb() {
        return db;
    }

    /**
	 * Instantiates a new database.
	 *
	 * @param c
	 *            the c
	 * @param dbDir
	 *            the db dir
	 * @param dbName
	 *            the db name
	 * @throws Exception
	 *             the exception
	 */
	public Database(Context c, String dbDir, String dbName) throws Exception {
		File f = new File(dbDir, dbName);
		// Any file that SQLite cannot open read-only counts as missing, not just an absent path.
		// The asset copy then overwrites it.
		if (!databaseExists(f)) {
			copyDatabaseFile(c, f);
			// Set only after a fresh asset copy, so the caller knows an older database may be
			// worth moving over this one.
			shoulTryToCopyOldDatabase = true;
		}
		// The connection stays open for the life of the object, and every method below uses it
		// until close is called. This mode opens the file read-write.
		db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}


    /**
     * Prepare statemenst.
     */
    private void prepareStatemenst() {
        measurementStatement = db.compileStatement("select amount,height,thickness from measurements where area_id=? and ordinal=? and caption=?");
    }

	/**
	 * Close.
	 */
	public void close() {
		// After close the db field still holds the closed connection, so the object should not be
		// used again.
		if (db != null)
			db.close();
	}

	/**
	 * Database exists.
	 *
	 * @param f
	 *            the f
	 * @return true, if successful
	 */
	public boolean databaseExists(File f) {
		SQLiteDatabase d = null;
		try {
			// Read-only open is used purely as a probe. The finally block closes the probe
			// connection on both the success and the failure path.
			d = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			return true;
		} catch (SQLiteException e) {
			return false;
		} finally {
			if (d != null)
				d.close();
		}
	}

	/**
	 * Copy database file.
	 *
	 * @param c
	 *            the c
	 * @param f
	 *            the f
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void copyDatabaseFile(Context c, File f) throws IOException {
		File dir = f.getParentFile();
		if (!dir.exists()) {
			// The parent folders are created first because FileOutputStream cannot create missing
			// directories.
			dir.mkdirs();
		}
		// The asset is looked up as "db/" plus the target file's name, so the bundled file must
		// carry the same name as the database.
		InputStream iStream = c.getAssets().open("db/"+f.getName());
		OutputStream oStream = new BufferedOutputStream(new FileOutputStream(f));
		byte[] data = new byte[65535];
		int nbytes;
		while ((nbytes = iStream.read(data)) > 0) {
			oStream.write(data, 0, nbytes);
		}
		oStream.flush();
		oStream.close();
		iStream.close();
	}

    /**
     * Gets the areas count.
     *
     * @return the areas count
     */
    public int getAreasCount() {
        // A COUNT(*) query without GROUP BY always yields exactly one row.
        int c = 0;
        Cursor crs = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_AREAS, null);
        if (crs.moveToFirst()) {
            c = crs.getInt(0);
        }
        crs.close();
        return c;
    }
    	/**
	 * Gets the areas.
	 *
	 * @param prefix
	 *            the prefix
	 * @return the areas
	 */
	public List<Area> getAreas(String prefix) {
		List<Area> areas = new ArrayList<Area>();
        String where = "";
        String[] args = null;
        // A null prefix lists every area. Otherwise only addresses starting with the prefix match:
        // prefix "12a" gives the pattern "12a%". Any % or _ inside the prefix also act as LIKE
        // wildcards.
        if ((prefix != null)) {
            where = " WHERE address LIKE ?";
            args = new String[] { prefix + "%" };
        }
        // The left join keeps areas that have no measurements. Counter is the highest ordinal in
        // the area, and the average is total thickness over that counter: ordinals 1 to 3 with
        // thickness summing to 27 give round(27/3) = 9. The fifth column is a literal null, so
        // each Area gets a null date. Rows come newest first by _id.
        Cursor cursor = db.rawQuery("select _id,address,round(sum/counter),counter,null from areas left join (select area_id,MAX(ordinal) as counter,sum(thickness) as sum from "
                + TABLE_MEASUREMENTS + " group by area_id) on " + TABLE_AREAS + "._id=area_id" + where + " ORDER BY _id DESC",
                args);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String dateString = cursor.getString(4);
                    Area area = new Area(cursor.getLong(0), cursor.getString(1), cursor.getFloat(2), cursor.getInt(3), dateString != null ? df
                            .parse(dateString) : null);
                    areas.add(area);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
        }
        cursor.close();
		return areas;
	}

	/**
	 * Gets the area.
	 *
	 * @param areaId
	 *            the area id
	 * @return the area
	 */
	public Area getArea(long areaId) {
        // The area subquery yields one row per matching _id. The aggregate subquery has no GROUP
        // BY, so it always yields one row, and an area without measurements still comes back with
        // counter 0 and a null sum. SQLite returns NULL for division by zero, so the average is
        // null in that case. An unknown id gives an empty join and a null result. Here counter
        // counts distinct ordinals, not the highest ordinal.
        Cursor cursor = db.rawQuery("select _id,address,round(sumTh/counter),counter,null from (select _id,address from "+TABLE_AREAS+" where "
                + TABLE_AREAS + "._id=?) join (select count(distinct ordinal) as counter,sum(thickness) as sumTh from "+TABLE_MEASUREMENTS+" where " 
                + TABLE_MEASUREMENTS + ".area_id=?)", new String[] { Long.toString(areaId), Long.toString(areaId) });
        Area area = null;
        if (cursor.moveToFirst()) {
            	String dateString = cursor.getString(4);
            	try{
                area = new Area(
                    cursor.getLong(0), 
                    cursor.getString(1),
                    cursor.getFloat(2), 
                    cursor.getInt(3),
                    dateString!=null ? df.parse(dateString) : null
                );
            }catch(Exception ex){}
            
        }
        cursor.close();
		return area;
    }
	
	/**
	 * Gets the last addreess.
	 *
	 * @param prefix
	 *            the prefix
	 * @return the last addreess
	 */
	public Address getLastAddreess(String prefix) {
		String where = "";
		String[] args = null;
		if ((prefix != null)) {
			where = " WHERE address LIKE ?";
			args = new String[] { prefix + "%" };
		}
		// The most recently inserted matching area, found by highest _id, supplies the address.
		// The result is null when nothing matches.
		Cursor c = db.rawQuery("SELECT address FROM " + TABLE_AREAS + where + " ORDER BY _id DESC", args);
		Address address = null;
		if (c.moveToFirst()) {
			address = new Address(c.getString(0));
		}
		c.close();
		return address;
	}

	/**
	 * Adds the address.
	 *
	 * @param address
	 *            the address
	 * @return the int
	 */
	public int addAddress(Address address) {
		int areaId = SAVE_ERROR;
		// The duplicate check uses an exact address match. A hit returns ADDRESS_EXISTS (-2)
		// without inserting anything.
		Cursor c = db.rawQuery("SELECT _id FROM areas WHERE address=?", new String[] { address.address });
		if (c.moveToFirst()) {
			areaId = ADDRESS_EXISTS;
		}
		c.close();
		if (areaId != ADDRESS_EXISTS) {
			ContentValues values = new ContentValues();
			values.put("address", address.address);
			values.put("thickness", 0);
			values.put("created", df.format(new Date(System.currentTimeMillis())));
			// replace returns the new row id, or -1 on failure, which equals SAVE_ERROR. The cast
			// to int keeps only the low 32 bits of the id.
			areaId = (int)db.replace(TABLE_AREAS, null, values);
		}
		return areaId;
	}

	/**
	 * Save address.
	 *
	 * @param oldAddress
	 *            the old address
	 * @param newAddress
	 *            the new address
	 * @return the int
	 */
	public int saveAddress(Address oldAddress, Address newAddress) {
		// The result is the number of rows updated. It stays 0 when the old address is not found,
		// because SAVE_ERROR marks "not found" here.
		int result = 0;
		long areaId = SAVE_ERROR;
		Cursor c = db.rawQuery("SELECT _id FROM areas WHERE address=?", new String[] { oldAddress.address });
		if (c.moveToFirst()) {
			areaId = c.getLong(0);
		}
		c.close();
		if (areaId != SAVE_ERROR) {
			ContentValues v = new ContentValues();
			v.put("address", newAddress.address);
			v.put("modified", df.format(new Date(System.currentTimeMillis())));
			// Only the address and the modified timestamp change. The export queries read modified
			// in preference to created.
			result = db.update("areas", v, "_id=?", new String[] { Long.toString(areaId) });
		}
		return result;
	}

	/**
	 * Gets the address segment.
	 *
	 * @param filter
	 *            the filter
	 * @param startIndex
	 *            the start index
	 * @param nChars
	 *            the n chars
	 * @return the address segment
	 */
	public List<String> getAddressSegment(String filter, int startIndex, int nChars) {
		List<String> list = new ArrayList<String>();
		String where = "";
		// SUBSTR counts from 1, so the 0-based startIndex is shifted by one.
		String[] args = new String[] { Integer.toString(startIndex + 1), Integer.toString(nChars) };
		if (filter != null) {
			where = " WHERE address LIKE ?";
			// The filter contributes only its first startIndex characters as a prefix. Example:
			// filter "12a 05", startIndex 4, nChars 2 gives SUBSTR(address, 5, 2) over addresses
			// LIKE "12a %". A filter shorter than startIndex makes substring throw.
			args = new String[] { Integer.toString(startIndex + 1), Integer.toString(nChars), filter.substring(0, startIndex) + "%" };
		}
		Cursor c = db.rawQuery("SELECT DISTINCT SUBSTR(address, ?, ?) FROM areas" + where + " ORDER BY address", args);
		if (c.moveToFirst()) {
			do {
				// Segments are trimmed, and blank ones are dropped. DISTINCT applies before
				// trimming, so " 5" and "5 " both end up in the list as "5".
				String segment = c.getString(0).trim();
				if (segment.length() > 0) {
					list.add(segment);
				}
			} while (c.moveToNext());
		}
		c.close();

		return list;
	}

	/**
	 * Gets the species.
	 *
	 * @return the species
	 */
	public List<Species> getSpecies() {
		List<Species> list = new ArrayList<Species>();
		// Only species whose group has at least one row in species_factors are listed, ordered by
		// their stored ordinal.
		Cursor c = db
		        .rawQuery(
		                "SELECT _id, shortname, group_id, color, ordinal FROM species WHERE group_id IN (SELECT DISTINCT group_id FROM species_factors) ORDER BY ordinal",
		                null);
		if (c.moveToFirst()) {
			do {
				long speciesId = c.getLong(0);
				int color;
				try {
					// The color is stored as hex text: "ff0000" parses to 16711680. Null text, bad
					// text, or eight hex digits above the signed int range fall back to
					// 0x00ffffff.
					color = Integer.parseInt(c.getString(3), 16);
				} catch (Exception ex) {
					color = 0x00ffffff;
				}
				list.add(new Species(speciesId, c.getString(1), c.getString(2), color, c.getInt(4)));
			} while (c.moveToNext());
		}
		c.close();

		return list;
	}

	/**
	 * Sets the species ordinals.
	 *
	 * @param speciesList
	 *            the new species ordinals
	 */
	public void setSpeciesOrdinals(List<SpeciesSelection> speciesList) {
		SpeciesSelection item;
		int i;
		ContentValues cv;
		int count = speciesList.size();
		// Each species gets its list position as its new ordinal, both in memory and in its row.
		// getSpecies returns them in this order next time.
		for (i = 0; i < count; i++) {
			item = speciesList.get(i);
			item.species.ordinal = i;
			cv = new ContentValues();
			cv.put("ordinal", item.species.ordinal);
			db.update("species", cv, "_id=?", new String[] { Long.toString(item.species.speciesId) });
		}
	}

	/**
	 * Gets the species factors.
	 *
	 * @param relascopeFactor
	 *            the relascope factor
	 * @return the species factors
	 */
	public SpeciesFactors getSpeciesFactors(float relascopeFactor) {
		String lastSpeciesCode = null;
		SpeciesFactors factors = new SpeciesFactors(relascopeFactor);
		List<SpeciesFactor> speciesFactors = null;
		// Ordering by group and then height keeps each group's rows together with ascending
		// heights. A new list is started each time the group code changes.
		Cursor c = db.rawQuery("SELECT group_id, height, factor FROM species_factors ORDER BY 1,2", null);
		if (c.moveToFirst()) {
			do {
				final String speciesCode = c.getString(0);
				if (!speciesCode.equals(lastSpeciesCode)) {
					speciesFactors = new ArrayList<SpeciesFactor>();
					// The list is registered before it is filled. Later rows are added through the
					// same reference, so factors sees them.
					factors.addSpeciesFactors(speciesCode, speciesFactors);
					lastSpeciesCode = speciesCode;
				}
				if (speciesFactors != null)
					speciesFactors.add(new SpeciesFactor(c.getInt(1), c.getFloat(2)));
			} while (c.moveToNext());
		}
		c.close();
		return factors;
	}

	/**
	 * Save measurement.
	 *
	 * @param m
	 *            the m
	 * @param location
	 *            the location
	 * @return the area
	 */
	public Area saveMeasurement(Measurement m, Location location) {
		String created = df.format(new Date(System.currentTimeMillis()));
		// Every item of this batch gets the area's highest ordinal plus one: an area holding
		// ordinals 1 to 4 gets 5.
		Cursor c = db.rawQuery("SELECT MAX(ordinal) FROM measurements WHERE area_id=?", new String[] { Long.toString(m.area.id) });
		int maxOrdinal = 0;
		if (c.moveToFirst())
			maxOrdinal = c.getInt(0);
		c.close();
		maxOrdinal++;
		ArrayList<MeasurementItem> items = m.getItems();
		int count = items.size(); 
		MeasurementItem item;
		ContentValues cv;
		for (int i = 0; i < count; i++) {
			item = items.get(i);
			cv = new ContentValues();
			cv.put("area_id", m.area.id);
			cv.put("ordinal", maxOrdinal);
			cv.put("species_id", item.species.speciesId);
			// caption takes the species' string id, while species_id holds its numeric key. Later
			// reads group rows by caption.
			cv.put("caption", item.species.id);
			cv.put("amount", item.amount);
			cv.put("height", item.height);
			cv.put("thickness", item.thickness);
			// amount2 and intensity are written only for an intensity measurement. Otherwise those
			// columns keep their table defaults.
			if (m.intensity) {
			    cv.put("amount2", item.amount2);
			    cv.put("intensity", item.intensity);
			}
			cv.put("created", created);
			db.insert(TABLE_MEASUREMENTS, null, cv);
		}
		if (location != null) {
			// The location row uses the same area and ordinal as the batch, which is how
			// getPosition and the removal methods find it.
			cv = new ContentValues();
			cv.put("area_id", m.area.id);
			cv.put("ordinal", maxOrdinal);
			cv.put("latitude", location.getLatitude());
			cv.put("longitude", location.getLongitude());
			cv.put("created", created);
			db.insert(TABLE_MEASUREMENT_LOCATIONS, null, cv);
		}
		// The area is re-read so the caller gets the new batch count and average thickness.
		return getArea(m.area.id);
	}

	/**
	 * Gets the measurements.
	 *
	 * @param area
	 *            the area
	 * @return the measurements
	 */
	public Measurements getMeasurements(Area area) {
		Measurements m = new Measurements(area);
		Species speciesHolder = null;
		Species species;
		MeasurementItem item;
		String code;
		Cursor c = db
		        .rawQuery(
		                "SELECT m.caption, s._id, s.shortname, s.group_id, s.color, s.ordinal, m._id, m.ordinal, m.amount, m.amount2, m.height, m.thickness, m.intensity FROM measurements m, species s WHERE m.species_id=s._id AND m.area_id=? ORDER BY s._id, m.caption, m.ordinal",
		                new String[] { Long.toString(area.id) });
		// Rows are ordered by species, caption and ordinal, so rows of one caption arrive
		// together. One Species object is built per caption run and shared by its items. The two
		// captions of one species get separate objects.
		if (c.moveToFirst()) {
			do {
				code = c.getString(0);
				if ((speciesHolder == null) || (!code.equals(speciesHolder.id))) {
					int sColor;
					try {
						sColor = Integer.parseInt(c.getString(4), 16);
					} catch (Exception ex) {
						sColor = 0x00ffffff;
					}
					species = new Species(code, c.getLong(1), c.getString(2), c.getString(3), sColor, c.getInt(5));
					speciesHolder = species;
				} else {
					species = speciesHolder;
				}
				// Thickness and intensity are rounded to whole numbers with Math.round. The other
				// values are passed as read.
				item =
				        new MeasurementItem(species, c.getLong(6), c.getInt(7), c.getFloat(8), c.getFloat(9), c.getFloat(10), Math
				                .round(c.getFloat(11)), Math.round(c.getFloat(12)));
				m.addItem(species, item);
			} while (c.moveToNext());
		}
		c.close();
		return m;
	}

	/**
	 * Removes the areas.
	 *
	 * @param areaIds
	 *            the area ids
	 */
	public void removeAreas(long[] areaIds) {
		int count = areaIds.length;
		// The ids are written straight into an IN list, such as "(3,7,9)", used by all three
		// deletes.
		StringBuilder where = new StringBuilder("(");
		for (int i = 0; i < count; i++) {
			if (i > 0)
				where.append(",");
			where.append(Long.toString(areaIds[i]));
		}
		where.append(")");
		String stringWhere = where.toString();
		// Locations and measurements are deleted before the areas they reference.
		db.execSQL("DELETE FROM " + TABLE_MEASUREMENT_LOCATIONS + " WHERE area_id IN " + stringWhere);
		db.execSQL("DELETE FROM " + TABLE_MEASUREMENTS + " WHERE area_id IN " + stringWhere);
		db.execSQL("DELETE FROM " + TABLE_AREAS + " WHERE _id IN " + stringWhere);
	}

	/**
	 * Shift species caption.
	 *
	 * @param areaId
	 *            the area id
	 */
	private void shiftSpeciesCaption(long areaId) {
	    // A caption ending with "2" becomes the one ending with "1" when that one no longer exists in the area.
	    db.execSQL("UPDATE measurements SET caption=substr(caption, 0, length(caption))||1 WHERE area_id=? AND _id IN (SELECT m._id FROM" + 
	            " (SELECT _id, area_id, caption, substr(caption, 0, length(caption)) species FROM measurements m " + 
	            " WHERE area_id=?) m WHERE m.caption=species||2 AND NOT EXISTS (SELECT 1 FROM measurements m1 WHERE m1.area_id=m.area_id AND m1.caption=m.species||1) )", new Object[] {
                areaId, areaId});

	    // The same caption shift is applied to the stored ages. SQLite's substr(caption, 0,
	    // length(caption)) returns all but the last character, so if "So1" is gone, "So2" becomes
	    // "So1".
	    db.execSQL("UPDATE species_ages SET caption=substr(caption, 0, length(caption))||1 WHERE area_id=? AND _id IN (SELECT m._id FROM" + 
                " (SELECT _id, area_id, caption, substr(caption, 0, length(caption)) species FROM species_ages m " + 
                " WHERE area_id=?) m WHERE m.caption=species||2 AND NOT EXISTS (SELECT 1 FROM species_ages m1 WHERE m1.area_id=m.area_id AND m1.caption=m.species||1) )", new Object[] {
                areaId, areaId});
	}

	/**
	 * Removes the measurement.
	 *
	 * @param areaId
	 *            the area id
	 * @param ordinal
	 *            the ordinal
	 */
	public void removeMeasurement(long areaId, int ordinal) {
		// The whole batch with this ordinal goes, together with its location. The renumbering
		// below then closes the gap: removing 2 from 1 to 4 leaves 1 to 3.
		db.delete(TABLE_MEASUREMENTS, "area_id=? AND ordinal=?", new String[] { Long.toString(areaId), Integer.toString(ordinal) });
		db.delete(TABLE_MEASUREMENT_LOCATIONS, "area_id=? AND ordinal=?", new String[] { Long.toString(areaId), Integer.toString(ordinal) });
		// Later measurements and their locations move down by one, so ordinals in the area stay contiguous from 1.
		db.execSQL("UPDATE measurements SET ordinal=ordinal-1 WHERE area_id=? AND ordinal>?", new Object[] { Long.valueOf(areaId), Integer.valueOf(ordinal) });
		db.execSQL("UPDATE measurement_locations SET ordinal=ordinal-1 WHERE area_id=? AND ordinal>?", new Object[] { Long.valueOf(areaId), Integer.valueOf(ordinal) });
		// Removing a batch can remove the last rows of a caption ending in 1, so the caption shift
		// runs after every removal.
		shiftSpeciesCaption(areaId);
	}

	/**
     * Removes the measure species.
     *
     * @param id the id
     * @param caption the caption
     */
    public void removeMeasureSpecies(long id,String caption) {
        // A caption without a trailing 1 or 2 is taken as the first caption, so "So" becomes
        // "So1".
        if (!(caption.endsWith("1") || caption.endsWith("2"))) {
            caption = caption+"1";
        }
        String[] where = new String[] { Long.toString(id), caption };
        db.delete("measurements", "area_id=? AND caption=?", where);
        db.delete("species_ages", "area_id=? AND caption=?", where);
        // Once "So1" is deleted, the shift turns "So2", if present, into "So1" in both tables.
        shiftSpeciesCaption(id);
    }

    /**
     * Removes the measure item.
     *
     * @param areaId the area id
     * @param item the item
     */
    public void removeMeasureItem(long areaId, MeasurementItem item) {
		db.delete("measurements", "_id=?", new String[] { Long.toString(item.measurementId) });
		// Higher ordinals close up only when no row with the removed ordinal is left in the area. The
		// locations go first, while the removed ordinal is still free: its own is deleted, later ones move down.
		String[] args = new String[] { Long.toString(areaId), Integer.toString(item.ordinal), Long.toString(areaId), Integer.toString(item.ordinal) };
		// The ordinal appears twice in args because the NOT EXISTS subquery needs its own copy.
		// Example: ordinals 1 to 3, and the only ordinal-2 row is removed; location 2 is deleted,
		// location 3 becomes 2, then measurements at 3 become 2. If another row still has ordinal
		// 2, nothing moves.
		db.execSQL("DELETE FROM measurement_locations WHERE area_id=? AND ordinal=? AND NOT EXISTS(SELECT 1 FROM measurements WHERE area_id=? AND ordinal=?)", args);
		db.execSQL("UPDATE measurement_locations SET ordinal=ordinal-1 WHERE area_id=? AND ordinal>? AND NOT EXISTS(SELECT 1 FROM measurements WHERE area_id=? AND ordinal=?)", args);
		// The measurements move last: after this statement the removed ordinal is occupied again,
		// and the NOT EXISTS test in the location statements would no longer hold.
		db.execSQL(
		        "UPDATE measurements SET ordinal=ordinal-1 WHERE area_id=? AND ordinal>? AND NOT EXISTS(SELECT 1 FROM measurements WHERE area_id=? AND ordinal=?)",
		        args);
		shiftSpeciesCaption(areaId);
	}

	/**
	 * Builds the coefficient set from the gompertz_factors rows, keyed by the height-or-volume
	 * kind and the group. Within each key the coefficients are added in their stored ordinal
	 * order.
	 */
	public GompertzFactors getGompertzFactors() {
		GompertzFactors gompertzFactors = new GompertzFactors();
		Cursor c = db
		        .rawQuery(
		                "SELECT height_volume, group_id, bonitation, age_min, age_max, factor_a, factor_b, factor_c, factor_d FROM gompertz_factors ORDER BY height_volume, group_id, ordinal",
		                null);
		if (c.moveToFirst()) {
			do {
				gompertzFactors.addFactor(c.getString(0), c.getString(1), new GompertzFactor(c.getString(2), c.getInt(3), c.getInt(4), c
				        .getFloat(5), c.getFloat(6), c.getFloat(7), c.getFloat(8)));
			} while (c.moveToNext());
		}
		c.close();
		return gompertzFactors;
	}

	/**
	 * Builds the IBL coefficients keyed by density and group, each key's entries added in
	 * ascending age_min order.
	 */
	public IBLFactors getIBLFactors() {
		IBLFactors factors = new IBLFactors();
		Cursor c = db.rawQuery("SELECT density, group_id, age_min, age_max, ibl_factor FROM ibl_factors ORDER BY density, group_id, age_min",
		        null);
		if (c.moveToFirst()) {
			do {
				factors.addFactor(c.getString(0), c.getString(1), new IBLFactor(c.getInt(2), c.getInt(3), c.getFloat(4)));
			} while (c.moveToNext());
		}
		c.close();
		return factors;
	}

	/**
	 * Gets the last measured height of each species caption.
	 *
	 * @param area
	 *            the area
	 * @return the species heights
	 */
	public Map<String, Float> getSpeciesHeights(Area area) {
		Map<String, Float> map = new HashMap<String, Float>();
		// Per caption, the row with the highest _id is taken, i.e. the one inserted most recently.
		// Its height becomes that caption's value in the map.
		Cursor c = db.rawQuery("SELECT caption, height FROM measurements WHERE _id IN (SELECT MAX(_id) FROM measurements WHERE area_id=? GROUP BY caption)", new String[] { Long.toString(area.id) });
		if (c.moveToFirst()) {
			do {
				map.put(c.getString(0), c.getFloat(1));
			} while (c.moveToNext());
		}
		c.close();
		return map;
	}

	/**
	 * Gets the species ages.
	 *
	 * @param area
	 *            the area
	 * @return the species ages
	 */
	public boolean getSpeciesAges(Area area) {
		Cursor c =
		        db.rawQuery("SELECT sa.caption, sa.age FROM species_ages sa WHERE area_id=?", new String[] { Long.toString(area.id) });
		boolean hasAges = false;
		// Ages are put into area.ages in place. Captions already in the map but absent from the
		// table keep their entries. The result is true only if the area has at least one stored
		// age.
		if (c.moveToFirst()) {
			do {
				area.ages.put(c.getString(0), c.getInt(1));
			} while (c.moveToNext());
			hasAges = true;
		}
		c.close();
		return hasAges;
	}

	/**
	 * Save species ages.
	 *
	 * @param area
	 *            the area
	 * @param evaluations
	 *            the evaluations
	 */
	public void saveSpeciesAges(Area area, Evaluations evaluations) {
		String created = df.format(new Date(System.currentTimeMillis()));
		// Update or insert is chosen from area.ages, not from the table, so area.ages must reflect
		// the stored rows first, as getSpeciesAges does. This method does not add the new captions
		// to area.ages.
		for (String k : evaluations.getKeys()) {
			int age = evaluations.get(k).age;
			if (area.ages.containsKey(k)) {
				// The String[] arguments are bound as text, including the age and the area id.
				db.execSQL("UPDATE species_ages SET age=?, created=? WHERE area_id=?  AND caption=?", new String[] {
				        Integer.toString(age), created, Long.toString(area.id), k });
			} else {
				db.execSQL("INSERT INTO species_ages(area_id, caption, age, created) VALUES (?, ?, ?, ?)", new String[] {
				        Long.toString(area.id), k, Integer.toString(age), created });
			}
		}
	}

	/**
	 * Save growths settings.
	 *
	 * @param area
	 *            the area
	 * @param density
	 *            the density
	 * @param useBrutto
	 *            the use brutto
	 */
	public void saveGrowthsSettings(Area area, int density, boolean useBrutto) {
		ContentValues cv = new ContentValues();
		// replace keys the row on _id, which is the area id, so each area keeps at most one
		// settings row. Saving again overwrites it.
		cv.put("_id", area.id);
		cv.put("density", density);
		cv.put("brutto", useBrutto ? "Y" : "N");
		cv.put("created", df.format(new Date(System.currentTimeMillis())));
		db.replace("growths_settings", null, cv);
	}

	/**
	 * Gets the growths settings.
	 *
	 * @param areaId
	 *            the area id
	 * @return the growths settings
	 */
	public GrowthsSettings getGrowthsSettings(long areaId) {
		GrowthsSettings s = null;
		Cursor c = db.rawQuery("SELECT density, brutto FROM growths_settings WHERE _id=?", new String[] { Long.toString(areaId) });
		if (c.moveToFirst()) {
			// The result is null when the area has no settings. Any stored value other than "Y"
			// reads as false.
			s = new GrowthsSettings(c.getInt(0), c.getString(1).equals("Y"));
		}
		c.close();
		return s;
	}
	
	/**
	 * Produces address, batch count and average thickness for the listed areas changed after
	 * prevDate. The caller must close the returned cursor. The result is null when db is null.
	 */
	public Cursor getCursorCsvMainTable(Long[] areaIds, long prevDate){
		String date = String.valueOf(prevDate);
		StringBuilder where = new StringBuilder("(");
		for (int i = 0; i < areaIds.length; i++) {
			if (i > 0)
				where.append(",");
			where.append(Long.toString(areaIds[i]));
		}
		where.append(")");
		// prevDate is written into the SQL as a bare number and compared with the area's modified
		// stamp, or with created when modified is null. The inner join leaves out areas without
		// measurements.
		String query = "select address,counter,round(sum/counter) from areas " +
				"join (select area_id,count(distinct ordinal) as counter,sum(thickness) as sum from measurements group by area_id) " +
				"on areas._id=area_id " +
				"where (case when areas.modified is not null then areas.modified>"+date+" " +
				"else areas.created>"+date+" " +
				"end) and (areas._id in "+where.toString()+") "+
				"order by area_id desc;";
		if (db!=null){
			return db.rawQuery(query, null);
			
		}
		return null;
	}
	
	/**
	 * Same date and id filter as getCursorCsvMainTable, but it returns _id, address, average and
	 * count in the same column order as getAreas.
	 */
	public Cursor getCursorList(Long[] areaIds, long prevDate){ 
		String date = String.valueOf(prevDate);
		StringBuilder where = new StringBuilder("(");
		for (int i = 0; i < areaIds.length; i++) {
			if (i > 0)
				where.append(",");
			where.append(Long.toString(areaIds[i]));
		}
		where.append(")");
		String query = "select _id,address,round(sum/counter),counter from areas " +
				"join (select area_id,count(distinct ordinal) as counter,sum(thickness) as sum from measurements group by area_id) " +
				"on areas._id=area_id " +
				"where (case when areas.modified is not null then areas.modified>"+date+" " +
				"else areas.created>"+date+" " +
				"end) and (areas._id in "+where.toString()+
				")order by areas._id desc;";
		if (db!= null){
			return db.rawQuery(query, null);
		}
		
		return null;
	}
	
	public String[] getCaptions(int area_id){
		// One caption per row, ordered by species_id. getThickness and getIntensity group and
		// order the same way, so their arrays line up with this one index by index.
		String query = "select caption from measurements where area_id="+area_id+" group by caption order by species_id;";
		if (db!=null){
			Cursor cCaptions = db.rawQuery(query, null);
			String[] captions = new String[cCaptions.getCount()];
			int i = 0;
			if (cCaptions.moveToFirst()){
				do{
					captions[i] = cCaptions.getString(0);
					i++;
				}while(cCaptions.moveToNext());
			}
			cCaptions.close();
			return captions;
		}
		return null;
	}
	
	public int[] getThickness(int area_id){
		// The one-row subquery joins the area's count of distinct ordinals onto every row. Each
		// caption's summed thickness is divided by the count for the whole area: 12 over 4 batches
		// gives 3.
		String query = "select round(sum(thickness)/counter) from measurements,(select count(distinct ordinal) as counter from measurements where area_id="+area_id+")" +
				" where area_id="+area_id+" group by caption order by species_id;";
		if (db!=null){
			Cursor cThickness = db.rawQuery(query, null);
			int[] thickness = new int[cThickness.getCount()];
			int i = 0;
			if (cThickness.moveToFirst()){
				do{
					thickness[i] = cThickness.getInt(0);
					i++;
				}while(cThickness.moveToNext());
			}
			cThickness.close();
			return thickness;
		}
		return null;
	}
	
	public int[] getIntensity(int area_id){
	    // sum skips rows whose intensity is null, so batches saved without intensity add nothing
	    // to the total, yet they still count in the divisor.
	    String query = "select round(sum(intensity)/counter) from measurements,(select count(distinct ordinal) as counter from measurements where area_id="+area_id+")" +
	            " where area_id="+area_id+" group by caption order by species_id";
	    if (db!=null){
	        Cursor cIntensity = db.rawQuery(query, null);
	        int[] intensity = new int[cIntensity.getCount()];
	        int i = 0;
	        if (cIntensity.moveToFirst()){
	            do{
	                intensity[i] = cIntensity.getInt(0);
	                i++;
	            }while(cIntensity.moveToNext());
	        }
	        cIntensity.close();
	        return intensity;
	    }
	    return null;
	}

	public String[] getMeasurmentInfo(int area_id, int ordinal, String caption) {
        if (db != null) {
            Cursor cMeasurment =
                    db.rawQuery(
                            "select amount,height,thickness from measurements where area_id=? and caption=? and ordinal=?",
                            new String[] { String.valueOf(area_id), caption, String.valueOf(ordinal) });
            // The array has one slot per selected column, three in all, filled with values of one
            // decimal place with the point replaced by a comma, e.g. 7 gives "7,0". When no row
            // matches, the slots are empty strings.
            String[] measurmentInfo = new String[cMeasurment.getColumnCount()];
            if (cMeasurment.moveToFirst()) {
                for (int col = 0; col < 3; col++) {
                    measurmentInfo[col] = String.format("%.1f", cMeasurment.getDouble(col)).replace('.', ',');
                }
            } else {
                for (int col = 0; col < 3; col++) {
                    measurmentInfo[col] = "";
                }
            }
            cMeasurment.close();
            return measurmentInfo;
        }
        return null;
    }

    public String[] getMeasurmentInfo2(int area_id, int ordinal, String caption) {
        if (db != null) {
            Cursor cMeasurment = db
                    .rawQuery(
                            "select amount,height,thickness,ordinal from measurements where area_id=? and caption=? order by ordinal",
                            new String[] { String.valueOf(area_id), caption });
            Cursor cMaxOrdinal = db.rawQuery(
                    "select max(ordinal) from measurements where area_id=? and caption=?",
                    new String[] { String.valueOf(area_id), caption });
            String[] measurmentInfo;
            if (cMaxOrdinal.moveToFirst()) {
                // MAX always returns one row, so the array gets three slots (amount, height,
                // thickness) for each ordinal from 1 up to this caption's highest. The ordinal
                // column itself is not stored.
                measurmentInfo = new String[cMaxOrdinal.getInt(0) * (cMeasurment.getColumnCount() - 1)];
            } else {
                measurmentInfo = new String[cMeasurment.getCount() * (cMeasurment.getColumnCount() - 1)];
            }
            if (cMeasurment.moveToFirst()) {
                int i = 0;
                int j = 0;
                do {
                    if (i < measurmentInfo.length) {
                        // j + 1 is the ordinal this step expects. A matching row fills three
                        // slots. Example: rows at ordinals 1 and 3 fill slots 0 to 2, leave 3 to 5
                        // empty, and fill 6 to 8.
                        if ((j + 1) == cMeasurment.getInt(3)) {

                            for (int col = 0; col < 3; col++) {
                                measurmentInfo[i] = String.format("%.1f", cMeasurment.getDouble(col)).replace('.', ',');
                                i++;
                            }
                        } else {
                            // No row for this ordinal: leave it empty and stay on the current row.
                            for (int col = 0; col < 3; col++) {
                                measurmentInfo[i] = "";
                                i++;
                            }
                            // moveToPrevious undoes the coming moveToNext, so the same row is
                            // tested again against the next ordinal. At the first row it steps to
                            // before the first row, and moveToNext returns to it.
                            cMeasurment.moveToPrevious();
                        }
                    }
                    j++;
                } while (cMeasurment.moveToNext());
            }
            cMeasurment.close();
            cMaxOrdinal.close();
            return measurmentInfo;
        }
        return null;
    }
    
	public double[] getPosition(int area_id, int ordinal){
		// Returns the latitude and longitude saved with one batch, in that order. The result is
		// null when the batch has no location or db is null.
		String query = "select latitude, longitude from measurement_locations where area_id="+area_id+" and ordinal="+ordinal;
		if (db!=null){
			Cursor cLocation = db.rawQuery(query, null);
			if (cLocation.getCount()>0){
				double[] coord = new double[cLocation.getColumnCount()];
				if (cLocation.moveToFirst()){
					coord[0] = cLocation.getDouble(0);
					coord[1] = cLocation.getDouble(1);
				}
				cLocation.close();
				return coord;
			}
			cLocation.close();
		}
		return null;
	}

    public void addSpeciesAgesToArea(String address, HashMap<String, Integer> species) {
        if (species == null || address == null) {
            throw new IllegalArgumentException("address or map species is null");
        }
        Cursor cursor = null;
        db.beginTransaction();
        try {
            // The address is matched with LIKE, so the match ignores ASCII case, % and _ act as
            // wildcards, and only the first row found is used.
            cursor = db.rawQuery(
                    "SELECT _id FROM areas WHERE address LIKE ? ",
                    new String[] { address });
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                long created = System.currentTimeMillis();
                ContentValues cv;
                for (Map.Entry<String, Integer> species_age : species.entrySet()) {
                    // Missing or zero ages are skipped. Each other key is stored with "1"
                    // appended, e.g. "So" becomes "So1", the first caption of that species.
                    if (species_age.getValue() == null
                            || species_age.getValue() == 0)
                        continue;
                    cv = new ContentValues();
                    cv.put("area_id", id);
                    cv.put("caption", species_age.getKey() + "1");
                    cv.put("age", species_age.getValue());
                    cv.put("created", df.format(new Date(created)));
                    db.insert("species_ages", null, cv);
                }
                // The transaction is committed only when the area was found. endTransaction in
                // finally otherwise rolls back, and the rollback also covers an exception thrown
                // during the inserts.
                db.setTransactionSuccessful();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }
    }
}
