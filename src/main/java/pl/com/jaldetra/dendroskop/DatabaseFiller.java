/*
 * Fills the database with random test data on a background thread: 500 areas, each with
 * measurements and species ages for randomly chosen species. The constructor compiles the two
 * insert statements once against the database from Engine, so it needs that database to be open
 * already. insertMeasurement rebinds and reuses those statements for every row. fillDatabase
 * starts the thread; for each area insertArea adds the row and returns the id that
 * insertMeasurement links its rows to.
 */
package pl.com.jaldetra.dendroskop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class DatabaseFiller {

	private static final int AREAS_SIZE = 500;
	private static final int TYPE_SIZE = 10;
	private static final int MEASUREMENT_SIZE = 20;

	private static final int ONE_TYPE_SIZE = 100;

	private static final String INSERT_MEASUREMENTS = "INSERT INTO measurements values (null,?,?,?,?,?,?,?,?,?,?)";
	private static final String INSERT_SPECIES_AGES = "INSERT INTO species_ages values (null,?,?,?,?)";

	SQLiteStatement prepareInsertAges;
	SQLiteStatement prepareInsertMeasurement;

	public DatabaseFiller() {
		prepareInsertAges = Engine.getDatabase().db
				.compileStatement(INSERT_SPECIES_AGES);
		prepareInsertMeasurement = Engine.getDatabase().db
				.compileStatement(INSERT_MEASUREMENTS);
	}

	@SuppressLint("HandlerLeak")
	public void fillDatabase(final Context context) {
		// Created on the calling thread; it shows a toast with the "message" string from a
		// message's Bundle.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String message = bundle.getString("message");
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

				super.handleMessage(msg);
			}
		};

		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < AREAS_SIZE; ++i) {
					int id = insertArea();
					insertMeasurement(id);
					Log.d("fillDatabase",i + "%");
				}
			}
		}).start();
	}

	private int insertArea() {
		Random random = new Random();
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");
		// The address is a hyphen-separated string of random numbers and four random lowercase
		// letters, thickness starts at 0, and created is a yyyyMMddHHmmss timestamp inserted as a
		// bare number.
		String values = "INSERT INTO areas(address,thickness,created) VALUES ("
				+ "'"
				+ (10 + random.nextInt(80))
				+ "-"
				+ (10 + random.nextInt(80))
				+ "-"
				+ (1 + random.nextInt(8))
				+ "-"
				+ (10 + random.nextInt(80))
				+ "-"
				+ (1000 + random.nextInt(8000))
				+ "-"
				+ "  -"
				+ (char) ('a' + random.nextInt(26))
				+ (char) ('a' + random.nextInt(26))
				+ (char) ('a' + random.nextInt(26))
				+ (char) ('a' + random.nextInt(26)) + "-00" + "'" + ",0,"
				+ simpleDate.format(new Date(System.currentTimeMillis()))
				+ ");";

		Engine.getDatabase().db.execSQL(values);

		// The new area's id is taken as the row count of areas, or 0 if the query returns no row.
		Cursor cur = Engine.getDatabase().db
				.rawQuery("SELECT COUNT(_id) from areas", null);
		cur.moveToFirst();
		int id = 0;
		if (!cur.isAfterLast()) {
			id = cur.getInt(0);
		}
		cur.close();
		return id;
	}

	private void insertMeasurement(int id) {
		Random random = new Random();
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");
		// The loop below starts at 1, so amountOfMeasure (1..20) yields 0 to 19 measurement
		// numbers for each of 1..10 species, or as many as the species table holds.
		int amountOfMeasure = 1 + random.nextInt(MEASUREMENT_SIZE);
		int amountOfSpecies = 1 + random.nextInt(TYPE_SIZE);
		String speciesId[] = new String[amountOfSpecies];
		String speciesCaption[] = new String[amountOfSpecies];
		String[] twoInOne = getSpecies(amountOfSpecies);
		// The table may hold fewer species than asked for, or none.
		amountOfSpecies = twoInOne != null ? twoInOne.length / 2 : 0;
		for (int j = 0, counter = 0; j < amountOfSpecies; ++j) {
			speciesId[j] = twoInOne[counter++];
			speciesCaption[j] = twoInOne[counter++];
		}

		for (int i = 1; i < amountOfMeasure; ++i) {
			for (int j = 0; j < amountOfSpecies; ++j) {

				// Binds, in order: area id, measurement number, species id, the caption with "1"
				// appended, a value from 1 to 100, 0, a value from 10 to 58, a value from 100 to
				// 998, 0, and a timestamp.
				prepareInsertMeasurement.bindLong(1, id);
				prepareInsertMeasurement.bindLong(2, i);
				prepareInsertMeasurement.bindString(3, speciesId[j]);
				prepareInsertMeasurement.bindString(4, speciesCaption[j] + "1");
				prepareInsertMeasurement.bindLong(5, 1 + random.nextInt(ONE_TYPE_SIZE));
				prepareInsertMeasurement.bindLong(6, 0);

				prepareInsertMeasurement.bindLong(7, 10 + random.nextInt(49));
				prepareInsertMeasurement.bindLong(8, 100 + random.nextInt(899));
				prepareInsertMeasurement.bindLong(9, 0);
				prepareInsertMeasurement.bindString(10,
						simpleDate.format(new Date(System.currentTimeMillis())));
				prepareInsertMeasurement.executeInsert();

			}
		}
		for (int j = 0; j < amountOfSpecies; ++j) {

			// One species age row per species, with the same suffixed caption and a random age
			// from 10 to 58.
			prepareInsertAges.bindLong(1, id);
			prepareInsertAges.bindString(2, speciesCaption[j] + "1");
			prepareInsertAges.bindLong(3, 10 + random.nextInt(49));
			prepareInsertAges.bindString(4,
					simpleDate.format(new Date(System.currentTimeMillis())));
			prepareInsertAges.executeInsert();

		}

	}

	/**
	 * Returns 0 when the species table is empty.
	 */
	private static int getSpeciesId() {
		Cursor cur = Engine.getDatabase().db
				.rawQuery("SELECT species._id from species order by random() limit 1",
						null);
		cur.moveToFirst();
		int id = 0;
		if (!cur.isAfterLast()) {
			id = cur.getInt(0);
		}
		cur.close();
		return id;
	}

	/**
	 * Falls back to the caption "SO" when no species has that id.
	 */
	private static String getSpeciesCaption(int id) {
		String query = "SELECT species.shortname from species where species._id="
				+ id + ";";
		Cursor cur = Engine.getDatabase().db.rawQuery(query, null);
		cur.moveToFirst();
		String caption = "SO";
		if (!cur.isAfterLast()) {
			caption = cur.getString(0);
		}
		cur.close();
		return caption;
	}

	/**
	 * Returns ids and short names interleaved, id first, so n species give 2n entries, or null
	 * when the table is empty; the limit is bound as a string parameter.
	 */
	private static String[] getSpecies(int amount) {
		Cursor cur = Engine.getDatabase().db
				.rawQuery("SELECT species._id,shortname from species order by random() limit ?",
						new String[]{""+amount});
		String[] pairs = null;
		if (cur.moveToFirst()) {

			pairs = new String[cur.getCount() * 2];
			int i = 0;
			do {
				pairs[i++] = cur.getString(0);
				pairs[i++] = cur.getString(1);
			} while (cur.moveToNext());

		}
		cur.close();
		return pairs;
	}

}
