/*
 * Stores map locations in an SQLite file with three tables: location_table for history rows
 * (chosen by dbName "his"), location_favtable for favourites ("fav"), and label_table, whose row 1
 * is the 'All' label that favourites fall back to. LocationOpenHelper builds or migrates the
 * schema when the constructor opens the writable database, and its Companion keeps one shared
 * LocationDatabase built on the application context. Setters write one column of one row keyed by
 * _id. The single-value getters run one query keyed by _id and copy the result into an instance
 * field before returning it, so those fields carry state from one call to the next. Methods that
 * return a Cursor hand the open cursor to the caller, who must close it.
 */
package app.kml;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The class is both the data access object and its own singleton holder: instance is filled only
 * through setInstance, which Companion.getInstance calls once while instance is still null.
 */
public final class LocationDatabase {
    /**
     * Null until Companion.getInstance(context) or setInstance fills it; the no-argument
     * getInstance returns it unchanged, null included.
     */
    private static LocationDatabase instance;
    /**
     * Opened writable once in the constructor and used by every query, insert, update and delete
     * below; nothing in this class closes it.
     */
    private final SQLiteDatabase database;

    /**
     * Can return null if no instance has been built yet, so callers that hold a Context should use
     * getInstance(context) instead.
     */
    public static LocationDatabase getInstance() {
        return instance;
    }

    public static LocationDatabase getInstance(Context context) {
        // Delegates to the helper's Companion, which builds the instance on first use and returns
        // the same one afterwards.
        return LocationOpenHelper.companion.getInstance(context);
    }

    public static void setInstance(LocationDatabase instance) {
        // Overwrites the shared instance outright; Companion stores the instance it creates
        // through here, and any later call changes what both getInstance methods return.
        LocationDatabase.instance = instance;
    }

    public static final class LocationOpenHelper extends SQLiteOpenHelper {
        /**
         * When a stored file has a lower version, SQLiteOpenHelper calls onUpgrade with the stored
         * version as i and this value as i2 on the next open; onCreate must build the same final
         * columns as the upgrade path.
         */
        private static final int DATABASE_VERSION = 10;
        /**
         * File name the helper opens in the app's database directory; a different name would start
         * from an empty database.
         */
        private static final String DATABASE_NAME = "IntelloX.db";
        /**
         * Shared holder of the singleton; Companion's private constructor keeps this the only
         * instance of it.
         */
        public static final Companion companion = new Companion();

        public static LocationDatabase getInstance(Context context) {
            // Same result as LocationDatabase.getInstance(context); both go through the one
            // Companion.
            return companion.getInstance(context);
        }

        /**
         * The switch is on the old version only, and cases do not fall through. Only the block
         * under the stored version runs (and block 8 below version 8), inside the helper's upgrade
         * transaction. Old versions 10 and above, or 0 and below, match no case and change nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
            // Each block carries every change from its own version up to 7 in full instead of
            // falling through, so block 4, for example, is block 3 minus its two elevation
            // columns. Any ALTER here throws SQLiteException if its column already exists, which
            // ends the helper's upgrade transaction without commit, leaves the stored version as
            // it was, and surfaces from getWritableDatabase in the constructor.
            switch (i) {
                case 1:

                    // notes lives only on favourites and only version 1 lacks it, so this is the
                    // one block that adds it.
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN notes TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN image TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN image TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN elevation TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN elevation TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN what3words TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN what3words TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN label TEXT;");
                    // label_table starts empty here, so the 'All' row inserted next gets _id 1,
                    // the id that deleteLabel, addLocationToFavourites and getFavouriteLabel use
                    // as the default label.
                    sqLiteDatabase.execSQL("CREATE TABLE label_table( " +
                            "_id INTEGER PRIMARY KEY, " +
                            "label_name TEXT)");
                    sqLiteDatabase.execSQL("INSERT INTO label_table(label_name) VALUES ('All')");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunset TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunset TEXT;");
                    break;
                // Version 2 already has notes; from image onward the statements match block 1.
                case 2:
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN image TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN image TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN elevation TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN elevation TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN what3words TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN what3words TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN label TEXT;");
                    sqLiteDatabase.execSQL("CREATE TABLE label_table( " +
                            "_id INTEGER PRIMARY KEY, " +
                            "label_name TEXT)");
                    sqLiteDatabase.execSQL("INSERT INTO label_table(label_name) VALUES ('All')");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunset TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunset TEXT;");
                    break;
                // Version 3 already has the image columns; this block starts at elevation.
                case 3:
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN elevation TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN elevation TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN what3words TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN what3words TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN label TEXT;");
                    sqLiteDatabase.execSQL("CREATE TABLE label_table( " +
                            "_id INTEGER PRIMARY KEY, " +
                            "label_name TEXT)");
                    sqLiteDatabase.execSQL("INSERT INTO label_table(label_name) VALUES ('All')");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunset TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunset TEXT;");
                    break;
                // Version 4 already has elevation; this block starts at what3words.
                case 4:
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN what3words TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN what3words TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN label TEXT;");
                    sqLiteDatabase.execSQL("CREATE TABLE label_table( " +
                            "_id INTEGER PRIMARY KEY, " +
                            "label_name TEXT)");
                    sqLiteDatabase.execSQL("INSERT INTO label_table(label_name) VALUES ('All')");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunset TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunset TEXT;");
                    break;
                // Version 5 already has what3words; this block starts at address.
                case 5:
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN address TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN label TEXT;");
                    sqLiteDatabase.execSQL("CREATE TABLE label_table( " +
                            "_id INTEGER PRIMARY KEY, " +
                            "label_name TEXT)");
                    sqLiteDatabase.execSQL("INSERT INTO label_table(label_name) VALUES ('All')");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunset TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunset TEXT;");
                    break;
                // Version 6 already has address on both tables; this block starts with the
                // favourites label column and label_table.
                case 6:
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN label TEXT;");
                    sqLiteDatabase.execSQL("CREATE TABLE label_table( " +
                            "_id INTEGER PRIMARY KEY, " +
                            "label_name TEXT)");
                    sqLiteDatabase.execSQL("INSERT INTO label_table(label_name) VALUES ('All')");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunset TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunset TEXT;");
                    break;
                // Version 7 already has labels, so only the weather columns on both tables remain.
                case 7:
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_sunset TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_timestamp TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_temperature TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_clouds TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_icon TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_speed TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_degree TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunrise TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_sunset TEXT;");
                    break;
                // Runs when the stored version is 8, and through the recursive call after blocks 1
                // to 7, since none of them adds country_code.
                case 8:
                    sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN country_code TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN country_code TEXT;");
                    break;
                case 9:
                    // ALTER TABLE ADD COLUMN throws SQLiteException when the column is already
                    // there; catching it lets the upgrade transaction commit and the open succeed
                    // instead of failing.
                    try {
                        sqLiteDatabase.execSQL("ALTER TABLE location_favtable ADD COLUMN weather_wind_degree TEXT;");
                        sqLiteDatabase.execSQL("ALTER TABLE location_table ADD COLUMN weather_wind_degree TEXT;");
                    } catch (SQLiteException e) {
                        Log.e("ContentValues", "Column already exists", e);
                    }
                    break;
            }
            // Blocks 1-7 lack the country_code column that block 8 adds
            if (i < 8) onUpgrade(sqLiteDatabase, 8, i2);
        }

        /**
         * Only records name and version; the file is opened, created or upgraded later, on the
         * getWritableDatabase call in the LocationDatabase constructor.
         */
        public LocationOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only for a file with no schema yet and builds the version-10 layout directly, so
         * onUpgrade does not run for that file.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // History rows have no notes or label columns; setNotes, getNotes and the label
            // methods work only on favourites.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS location_table( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "location_name TEXT, " +
                    "location_url TEXT, " +
                    "zoom TEXT, " +
                    "image TEXT, " +
                    "elevation TEXT, " +
                    "what3words TEXT, " +
                    "address TEXT, " +
                    "weather_timestamp TEXT, " +
                    "weather_temperature TEXT, " +
                    "weather_clouds TEXT, " +
                    "weather_icon TEXT, " +
                    "weather_wind_speed TEXT, " +
                    "weather_wind_degree TEXT, " +
                    "weather_sunrise TEXT, " +
                    "weather_sunset TEXT, " +
                    "country_code TEXT)");
            // Favourites carry notes and label in addition to every history column, the same set
            // the upgrade blocks end with.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS location_favtable( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "location_name TEXT, " +
                    "location_url TEXT, " +
                    "zoom TEXT, " +
                    "notes TEXT, " +
                    "image TEXT, " +
                    "elevation TEXT, " +
                    "what3words TEXT, " +
                    "address TEXT, " +
                    "label TEXT, " +
                    "weather_timestamp TEXT, " +
                    "weather_temperature TEXT, " +
                    "weather_clouds TEXT, " +
                    "weather_icon TEXT, " +
                    "weather_wind_speed TEXT, " +
                    "weather_wind_degree TEXT, " +
                    "weather_sunrise TEXT, " +
                    "weather_sunset TEXT, " +
                    "country_code TEXT)");
            // label_table is created empty, so the 'All' row inserted next gets _id 1, matching
            // the upgrade blocks.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS label_table( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "label_name TEXT)");
            sqLiteDatabase.execSQL("INSERT INTO label_table(label_name) VALUES ('All')");
        }
        /**
         * Builds the shared LocationDatabase lazily on first request.
         */
        public static final class Companion {
            private Companion() {
            }
            public final LocationDatabase getInstance(Context context) {
                // Creates the instance only while the static field is null; after that every call
                // returns the stored one without touching the database.
                if (LocationDatabase.getInstance() == null) {
                    // The application context is passed on so the static instance, which lives as
                    // long as the class, does not keep the caller's own context, such as an
                    // Activity, reachable.
                    Context applicationContext = context.getApplicationContext();
                    LocationDatabase.setInstance(new LocationDatabase(applicationContext));
                }
                // Reads back through the static getter, so an instance installed earlier by
                // setInstance is returned as is.
                return LocationDatabase.getInstance();
            }
        }
    }

    /**
     * These fields hold the last value read by the getters below; a getter whose _id matches no
     * row returns whatever an earlier call left in its field, and null before any read.
     */
    private String locationName;
    private String locationUrl;
    private String notes;
    private String image;
    /**
     * Written by getZoom and by both details methods, so a call to one can change what another
     * returns for a missing row.
     */
    private String zoom;
    private String elevation;
    private String what3words;
    /**
     * Set only by the two details methods, to "fav" or "his", when they read a row.
     */
    private String dataType;
    /**
     * Written by getAddress and both details methods; getAddress keeps the old value when the
     * column is NULL.
     */
    private String address;
    /**
     * Shared by getFavouriteLabel, which stores a label id as text, getLabelName, which stores a
     * label name, and getFavouriteDetails.
     */
    private String label;
    private String weatherTimestamp;
    /**
     * Each weather field is written by its own getter, which stores null when the column is NULL
     * but leaves the field unchanged when no row matches.
     */
    private String weatherClouds;
    private String windSpeed;
    private String windDegree;
    private String weatherTemperature;
    private String countryCode;

    // Constructor
    public LocationDatabase(Context context) {
        // getWritableDatabase opens the file and runs onCreate or onUpgrade first if needed, on
        // the calling thread; if that fails it throws here and no instance is built.
        this.database = new LocationOpenHelper(context).getWritableDatabase();
    }

    public final String getWeatherClouds(int id, String dbName) {
        // Any dbName other than "his", null included, reads the favourites table.
        String selectQuery = "SELECT weather_clouds FROM location_favtable WHERE _id = " + id;
        if ("his".equals(dbName)) {
            selectQuery = "SELECT weather_clouds FROM location_table WHERE _id = " + id;
        }
        // _id is the primary key, so the cursor holds zero or one row.
        Cursor cursor = this.database.rawQuery(selectQuery, null);

        // With no row, weatherClouds keeps its earlier value and that is returned; a NULL column
        // is stored as null, unlike getAddress, which keeps the old value.
        if (cursor.moveToFirst()) {
            weatherClouds = cursor.getString(cursor.getColumnIndexOrThrow("weather_clouds")) != null
                    ? cursor.getString(cursor.getColumnIndexOrThrow("weather_clouds"))
                    : null;
        }
        cursor.close();
        return weatherClouds;
    }

    public final String getWeatherTemperature(int id, String dbName) {
        // As in getWeatherClouds, only "his" selects history and every other dbName reads
        // favourites.
        String selectQuery = "SELECT weather_temperature FROM location_favtable WHERE _id = " + id;
        if ("his".equals(dbName)) {
            selectQuery = "SELECT weather_temperature FROM location_table WHERE _id = " + id;
        }
        Cursor cursor = this.database.rawQuery(selectQuery, null);

        // A NULL column gives null; a missing row returns the temperature left by the previous
        // call.
        if (cursor.moveToFirst()) {
            weatherTemperature = cursor.getString(cursor.getColumnIndexOrThrow("weather_temperature")) != null
                    ? cursor.getString(cursor.getColumnIndexOrThrow("weather_temperature"))
                    : null;
        }
        cursor.close();
        return weatherTemperature;
    }

    public final String getWeatherTimestamp(int id, String dbName) {
        // Only "his" selects history; any other dbName reads favourites.
        String selectQuery = "SELECT weather_timestamp FROM location_favtable WHERE _id = " + id;
        if ("his".equals(dbName)) {
            selectQuery = "SELECT weather_timestamp FROM location_table WHERE _id = " + id;
        }
        Cursor cursor = this.database.rawQuery(selectQuery, null);

        // A NULL column gives null; a missing row returns the timestamp left by the previous call.
        if (cursor.moveToFirst()) {
            weatherTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("weather_timestamp")) != null
                    ? cursor.getString(cursor.getColumnIndexOrThrow("weather_timestamp"))
                    : null;
        }
        cursor.close();
        return weatherTimestamp;
    }

    // Set the name property
    public final void setLocationName(String dbName, int id, String name) {
        // A dbName other than "fav" or "his" changes neither table, and an id with no row updates
        // zero rows without raising anything.
        ContentValues contentValues = new ContentValues();
        if ("fav".equals(dbName)) {
            contentValues.put("location_name", name);
            // The count of updated rows that update returns is not used, so callers cannot tell
            // whether a row was found.
            database.update("location_favtable", contentValues, "_id=" + id, null);
        } else if ("his".equals(dbName)) {
            contentValues.put("location_name", name);
            database.update("location_table", contentValues, "_id=" + id, null);
        }
    }

    public final String getLocationName(String dbName, int id) {
        Cursor cursor;
        // For a dbName other than "fav" or "his" no query runs and the name cached by an earlier
        // call is returned.
        if ("fav".equals(dbName)) {
            String name_query_fav = "SELECT location_name FROM location_favtable WHERE _id = " + id;
            cursor = database.rawQuery(name_query_fav, null);
            if (cursor.moveToFirst()) {
                // A NULL name keeps the previous locationName, so a row without a name returns the
                // name of whichever row was read before.
                if (cursor.getString(cursor.getColumnIndexOrThrow("location_name")) != null) {
                    locationName = cursor.getString(cursor.getColumnIndexOrThrow("location_name"));
                }
            }
            cursor.close();
        } else if ("his".equals(dbName)) {
            String name_query = "SELECT location_name FROM location_table WHERE _id = " + id;
            cursor = database.rawQuery(name_query, null);
            if (cursor.moveToFirst()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("location_name")) != null) {
                    locationName = cursor.getString(cursor.getColumnIndexOrThrow("location_name"));
                }
            }
            cursor.close();
        }

        return locationName;
    }

    // Set the url property
    public final void setLocationUrl(String dbName, int id, String url) {
        // Same routing as setLocationName: only "fav" or "his" writes, anything else is ignored.
        ContentValues contentValues = new ContentValues();
        if ("fav".equals(dbName)) {
            contentValues.put("location_url", url);
            database.update("location_favtable", contentValues, "_id=" + id, null);
        } else if ("his".equals(dbName)) {
            contentValues.put("location_url", url);
            database.update("location_table", contentValues, "_id=" + id, null);
        }
    }

    // Set the zoom property
    public final void setZoom(String dbName, int id, String url) {
        // The parameter named url carries the value stored in the zoom column; other dbName values
        // write nothing.
        ContentValues contentValues = new ContentValues();
        if ("fav".equals(dbName)) {
            contentValues.put("zoom", url);
            database.update("location_favtable", contentValues, "_id=" + id, null);
        } else if ("his".equals(dbName)) {
            contentValues.put("zoom", url);
            database.update("location_table", contentValues, "_id=" + id, null);
        }
    }

    // Set the elevation property
    public final void setElevation(String dbName, int id, String elevation) {
        // Only "fav" or "his" writes; the value can be null, which stores SQL NULL.
        ContentValues contentValues = new ContentValues();
        if ("fav".equals(dbName)) {
            contentValues.put("elevation", elevation);
            database.update("location_favtable", contentValues, "_id=" + id, null);
        } else if ("his".equals(dbName)) {
            contentValues.put("elevation", elevation);
            database.update("location_table", contentValues, "_id=" + id, null);
        }
    }

    public final void setCountryCode(int id, String country_code, String dbName) {
        // Argument order differs from setElevation: id comes first and dbName last, and only "fav"
        // or "his" writes.
        ContentValues contentValues = new ContentValues();
        if ("fav".equals(dbName)) {
            contentValues.put("country_code", country_code);
            database.update("location_favtable", contentValues, "_id=" + id, null);
        } else if ("his".equals(dbName)) {
            contentValues.put("country_code", country_code);
            database.update("location_table", contentValues, "_id=" + id, null);
        }
    }

    // Set the what3words property
    public final void setWhat3words(String dbName, int id, String what3words) {
        // Only "fav" or "his" writes; any other dbName leaves both tables unchanged.
        ContentValues contentValues = new ContentValues();
        if ("fav".equals(dbName)) {
            contentValues.put("what3words", what3words);
            database.update("location_favtable", contentValues, "_id=" + id, null);
        } else if ("his".equals(dbName)) {
            contentValues.put("what3words", what3words);
            database.update("location_table", contentValues, "_id=" + id, null);
        }
    }
    // Set the image property
    public final void setImage(String dbName, int id, String image) {
        // Only "fav" or "his" writes; getFavouriteImages and getLocationImages read this column
        // back.
        ContentValues contentValues = new ContentValues();
        if ("fav".equals(dbName)) {
            contentValues.put("image", image);
            database.update("location_favtable", contentValues, "_id=" + id, null);
        } else if ("his".equals(dbName)) {
            contentValues.put("image", image);
            database.update("location_table", contentValues, "_id=" + id, null);
        }
    }

    public final void setDefaultLabelName(String label) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("label_name", label);
        // Row 1 is the 'All' label seeded at creation; renaming it changes only the shown name,
        // and every favourite keeps label id 1.
        database.update("label_table", contentValues, "_id = 1", null);
    }

    // Set the weather clouds property
    public final void setWeatherClouds(int id, String clouds, String dbName) {
        // The value is bound to ?, so any text, quotes included, is stored as given and null
        // stores SQL NULL; only "his" selects history, anything else writes favourites.
        String query = "UPDATE location_favtable SET weather_clouds = ? WHERE _id = " + id;
        if ("his".equals(dbName)) {
            query = "UPDATE location_table SET weather_clouds = ? WHERE _id = " + id;
        }

        database.execSQL(query, new Object[]{clouds});

    }

    // Set the weather sunrise property
    public final void setWeatherSunrise(int id, String sunrise, String dbName) {
        // Same binding and routing as setWeatherClouds; an id with no row changes nothing.
        String query = "UPDATE location_favtable SET weather_sunrise = ? WHERE _id = " + id;
        if ("his".equals(dbName)) {
            query = "UPDATE location_table SET weather_sunrise = ? WHERE _id = " + id;
        }

        database.execSQL(query, new Object[]{sunrise});

    }

    // Set the weather sunset property
    public final void setWeatherSunset(int id, String sunset, String dbName) {
        // Same binding and routing as setWeatherClouds; this class has no getter for sunset.
        String query = "UPDATE location_favtable SET weather_sunset = ? WHERE _id = " + id;
        if ("his".equals(dbName)) {
            query = "UPDATE location_table SET weather_sunset = ? WHERE _id = " + id;
        }

        database.execSQL(query, new Object[]{sunset});

    }

    // Set the weather timestamp property
    public final void setWeatherTimestamp(int id, String timestamp, String dbName) {
        // Same binding and routing as setWeatherClouds; getWeatherTimestamp reads this column
        // back.
        String query = "UPDATE location_favtable SET weather_timestamp = ? WHERE _id = " + id;
        if ("his".equals(dbName)) {
            query = "UPDATE location_table SET weather_timestamp = ? WHERE _id = " + id;
        }

        database.execSQL(query, new Object[]{timestamp});

    }

    // Set the weather temperature property
    public final void setWeatherTemperature(int id, String temperature, String dbName) {
        // Same binding and routing as setWeatherClouds; getWeatherTemperature reads this column
        // back.
        String query = "UPDATE location_favtable SET weather_temperature = ? WHERE _id = " + id;
        if ("his".equals(dbName)) {
            query = "UPDATE location_table SET weather_temperature = ? WHERE _id = " + id;
        }

        database.execSQL(query, new Object[]{temperature});

    }

    // Set the weather icon property
    public final void setWeatherIcon(int id, String icon, String dbName) {
        // Same binding and routing as setWeatherClouds; this class has no getter for the icon.
        String query = "UPDATE location_favtable SET weather_icon = ? WHERE _id = " + id;
        if ("his".equals(dbName)) {
            query = "UPDATE location_table SET weather_icon = ? WHERE _id = " + id;
        }

        database.execSQL(query, new Object[]{icon});

    }

    // Set the weather wind speed property
    public final void setWeatherWindSpeed(int id, String wind_speed, String dbName) {
        // Same binding and routing as setWeatherClouds; getWeatherWindSpeed reads this column
        // back.
        String query = "UPDATE location_favtable SET weather_wind_speed = ? WHERE _id = " + id;
        if ("his".equals(dbName)) {
            query = "UPDATE location_table SET weather_wind_speed = ? WHERE _id = " + id;
        }

        database.execSQL(query, new Object[]{wind_speed});

    }

    // Set the weather wind degree property
    public final void setWeatherWindDegree(int id, String wind_degree, String dbName) {
        // Same binding and routing as setWeatherClouds; getWeatherWindDegree reads this column
        // back.
        String query = "UPDATE location_favtable SET weather_wind_degree = ? WHERE _id = " + id;
        if ("his".equals(dbName)) {
            query = "UPDATE location_table SET weather_wind_degree = ? WHERE _id = " + id;
        }

        database.execSQL(query, new Object[]{wind_degree});

    }

    // Set the notes property
    public final void setNotes(int id, String notes) {
        // notes exists only on favourites, so there is no dbName to choose a table.
        ContentValues contentValues = new ContentValues();
        contentValues.put("notes", notes);
        database.update("location_favtable", contentValues, "_id=" + id, null);
    }

    // Set the address property
    public final void setAddress(String dbName, int id, String address) {
        // Only "fav" or "his" writes; storing null here makes the row a target for
        // fillMissingAddress.
        ContentValues contentValues = new ContentValues();
        if ("fav".equals(dbName)) {
            contentValues.put("address", address);
            database.update("location_favtable", contentValues, "_id=" + id, null);
        } else if ("his".equals(dbName)) {
            contentValues.put("address", address);
            database.update("location_table", contentValues, "_id=" + id, null);
        }
    }

    // Set address for Location items where address is null
    public final void fillMissingAddress(String dbName, int id) {
        // Only a NULL address is replaced, and an empty string counts as set. New rows start with
        // address equal to the name, so NULL comes from rows older than the address column (ALTER
        // leaves them NULL) or from setAddress(null). Any other dbName does nothing.
        if ("fav".equals(dbName)) {
            String query = "UPDATE location_favtable SET address = location_name WHERE address IS NULL AND _id = " + id;
            database.execSQL(query);
        } else if ("his".equals(dbName)) {
            String query = "UPDATE location_table SET address = location_name WHERE address IS NULL AND _id = " + id;
            database.execSQL(query);
        }
    }

    public final void setFavouriteLabel(int id, long label) {
        // The long is written as a number literal into the TEXT label column, so SQLite stores it
        // as text: 3 becomes '3', which getFavouriteLabel parses back.
        String labelQuery = "UPDATE location_favtable SET label = " + label + " WHERE _id = " + id;
        database.execSQL(labelQuery);
    }
    // Delete all locations
    public final void deleteAllLocations() {
        // Empties history only; favourites and labels are untouched.
        database.delete("location_table", null, null);
    }

    // Delete location
    public final void deleteLocation(int id) {
        // An id with no row deletes nothing and raises nothing.
        database.delete("location_table", "_id=" + id, null);
    }

    // Delete favourite
    public final void deleteFavourite(int id) {
        // Removes one favourite only; the label it pointed to stays in label_table.
        database.delete("location_favtable", "_id=" + id, null);
    }

    // Delete favourite by label
    public final void deleteFavouritesByLabel(long label) {
        // The number is compared with the TEXT column after SQLite turns it into text, so 3
        // matches a stored '3'; favourites with a NULL label never match.
        database.delete("location_favtable", "label=" + label, null);
    }


    // Delete label and move its favourites to label 1
    public final void deleteLabel(long label) {
        // The label row goes first, then its favourites move to label 1 in a separate statement.
        // With label 1 itself, the 'All' row is removed and its favourites keep id 1.
        database.delete("label_table", "_id=" + label, null);
        String labelQuery = "UPDATE location_favtable SET label = 1 WHERE label = " + label;
        database.execSQL(labelQuery);
    }

    // Rename the label
    public final void renameLabel(String labelName, long label) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("label_name", labelName);
        // An id with no row in label_table changes nothing.
        database.update("label_table", contentValues, "_id = " + label, null);
    }
    // Retrieves all locations
    public final Cursor getLocationsCursor() {
        // The caller owns the returned cursor and must close it; rows come in ascending _id order.
        String selectQuery = "SELECT * FROM location_table ORDER BY _id ASC";

        return database.rawQuery(selectQuery, null);
    }

    // Retrieves all favourites
    public final Cursor getFavouritesCursor() {
        // The caller owns and must close the cursor; the result lists every favourite of every
        // label.
        String selectQuery = "SELECT * FROM location_favtable ORDER BY _id ASC";

        return database.rawQuery(selectQuery, null);
    }

    public final Cursor getLabelsCursor() {
        // _id is selected first and again inside *, so column 0 is _id; sorting by name means
        // 'All' is not necessarily the first row.
        String selectQuery = "SELECT _id, * FROM label_table ORDER BY label_name ASC";

        return database.rawQuery(selectQuery, null);
    }


    public final List<LocationEntry> getSortedFavourites(String sort, String sort_order, long label) {
        List<LocationEntry> locationList = new ArrayList<>();
        // sort and sort_order go into ORDER BY as written, so they must be a column of
        // location_favtable and ASC or DESC; the label number is matched as text, as in
        // deleteFavouritesByLabel.
        String sortQuery = "SELECT * FROM location_favtable WHERE label = " + label + " ORDER BY " + sort + " " + sort_order;
        Cursor cursor = database.rawQuery(sortQuery, null);

        // getColumnIndex returns -1 for a missing column; SELECT * on the current schema has all
        // eight, so each index is valid.
        while (cursor.moveToNext()) {
            int columnIdIndex = cursor.getColumnIndex("_id");
            int columnNameIndex = cursor.getColumnIndex("location_name");
            int columnUrlIndex = cursor.getColumnIndex("location_url");
            int columnZoomIndex = cursor.getColumnIndex("zoom");
            int columnImageIndex = cursor.getColumnIndex("image");
            int elevationIndex = cursor.getColumnIndex("elevation");
            int what3wordsIndex = cursor.getColumnIndex("what3words");
            int addressIndex = cursor.getColumnIndex("address");

            int id = cursor.getInt(columnIdIndex);
            String name = cursor.getString(columnNameIndex);
            String url = cursor.getString(columnUrlIndex);
            String zoom = cursor.getString(columnZoomIndex);
            String image = cursor.getString(columnImageIndex);
            String elev = cursor.getString(elevationIndex);
            String w3w = cursor.getString(what3wordsIndex);
            String addr = cursor.getString(addressIndex);

            // Every row from this table is tagged "fav" as the eighth argument, with address last.
            LocationEntry location = new LocationEntry(id, name, url, zoom, image, elev, w3w, "fav", addr);
            locationList.add(location);
        }

        // The cursor is closed before returning, so the list is a full copy and an empty table
        // gives an empty list.
        cursor.close();
        return locationList;
    }

    // Retrieves favourites by label
    public final Cursor getFavouritesByLabelCursor(long label) {
        // The caller owns and must close the cursor; favourites with a NULL label are left out.
        String selectQuery = "SELECT * FROM location_favtable WHERE label = " + label + " ORDER BY _id ASC";

        return database.rawQuery(selectQuery, null);
    }

    public final Cursor getFavouritesCursorById() {
        // Runs the same query as getFavouritesCursor.
        String selectQuery = "SELECT * FROM location_favtable ORDER BY _id ASC";

        return database.rawQuery(selectQuery, null);
    }

    public final Cursor getFavouritesByLabelCursorById(long label) {
        // Runs the same query as getFavouritesByLabelCursor.
        String selectQuery = "SELECT * FROM location_favtable WHERE label = " + label + " ORDER BY _id ASC";

        return database.rawQuery(selectQuery, null);
    }

    public final Cursor getLocationRows() {
        // Runs the same query as getLocationsCursor; the caller must close the cursor.
        String selectQuery = "SELECT * FROM location_table ORDER BY _id ASC";
        return database.rawQuery(selectQuery, null);
    }

    public final List<LocationEntry> getSortedLocations(String sort, String sort_order) {
        List<LocationEntry> locationList = new ArrayList<>();
        // sort and sort_order go into ORDER BY as written, so they must be a location_table column
        // and ASC or DESC.
        String sortQuery = "SELECT * FROM location_table ORDER BY " + sort + " " + sort_order;
        Cursor cursor = database.rawQuery(sortQuery, null);

        while (cursor.moveToNext()) {
            int columnIdIndex = cursor.getColumnIndex("_id");
            int columnNameIndex = cursor.getColumnIndex("location_name");
            int columnUrlIndex = cursor.getColumnIndex("location_url");
            int columnZoomIndex = cursor.getColumnIndex("zoom");
            int columnImageIndex = cursor.getColumnIndex("image");
            int elevationIndex = cursor.getColumnIndex("elevation");
            int what3wordsIndex = cursor.getColumnIndex("what3words");
            int addressIndex = cursor.getColumnIndex("address");

            int id = cursor.getInt(columnIdIndex);
            String name = cursor.getString(columnNameIndex);
            String url = cursor.getString(columnUrlIndex);
            String zoom = cursor.getString(columnZoomIndex);
            String image = cursor.getString(columnImageIndex);
            String elev = cursor.getString(elevationIndex);
            String w3w = cursor.getString(what3wordsIndex);
            String addr = cursor.getString(addressIndex);

            // Rows from history are tagged "his" in the same argument position that
            // getSortedFavourites fills with "fav".
            LocationEntry location = new LocationEntry(id, name, url, zoom, image, elev, w3w, "his", addr);
            locationList.add(location);
        }

        cursor.close();
        return locationList;
    }

    public final long getFavouriteLabel(int id) {
        String name_query_fav = "SELECT label FROM location_favtable WHERE _id = " + id;

        Cursor cursor = database.rawQuery(name_query_fav, null);
        if (cursor.moveToFirst()) {
            // A NULL label reads as "1", the default label. If no row matches, label keeps its
            // earlier value; requireNonNull throws when that is null and parseLong throws
            // NumberFormatException when it is not a number.
            label = cursor.getString(cursor.getColumnIndexOrThrow("label")) != null ? cursor.getString(cursor.getColumnIndexOrThrow("label")) : "1";
        }
        cursor.close();

        return Long.parseLong(Objects.requireNonNull(label));
    }

    public final String getLabelName(int id) {
        String name_query = "SELECT label_name FROM label_table WHERE _id = " + id;

        Cursor cursor = database.rawQuery(name_query, null);
        if (cursor.moveToFirst()) {
            // A NULL name or a missing row keeps the earlier label value, which may be a label id
            // left by getFavouriteLabel.
            if (cursor.getString(cursor.getColumnIndexOrThrow("label_name")) != null) {
                label = cursor.getString(cursor.getColumnIndexOrThrow("label_name"));
            }
        }
        cursor.close();

        return label;
    }

    public final String getCountryCode(int id, String dbName) {
        // Only "his" selects history; any other dbName reads favourites.
        String selectQuery = "SELECT country_code FROM location_favtable WHERE _id = " + id;
        if ("his".equals(dbName)) {
            selectQuery = "SELECT country_code FROM location_table WHERE _id = " + id;
        }
        Cursor cursor = this.database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            // Rows inserted by this class start with "" while rows older than the column hold
            // NULL, so callers may get either for "no country".
            countryCode = cursor.getString(cursor.getColumnIndexOrThrow("country_code")) != null ? cursor.getString(cursor.getColumnIndexOrThrow("country_code")) : null;
        }
        cursor.close();
        return countryCode;
    }

    public final String getWeatherWindSpeed(int id, String dbName) {
        // Only "his" selects history; a missing row returns the wind speed left by the previous
        // call.
        String selectQuery = "SELECT weather_wind_speed FROM location_favtable WHERE _id = " + id;
        if ("his".equals(dbName)) {
            selectQuery = "SELECT weather_wind_speed FROM location_table WHERE _id = " + id;
        }
        Cursor cursor = this.database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            windSpeed = cursor.getString(cursor.getColumnIndexOrThrow("weather_wind_speed")) != null ? cursor.getString(cursor.getColumnIndexOrThrow("weather_wind_speed")) : null;
        }
        cursor.close();
        return windSpeed;
    }

    public final String getWeatherWindDegree(int id, String dbName) {
        // Only "his" selects history; a missing row returns the wind degree left by the previous
        // call.
        String selectQuery = "SELECT weather_wind_degree FROM location_favtable WHERE _id = " + id;
        if ("his".equals(dbName)) {
            selectQuery = "SELECT weather_wind_degree FROM location_table WHERE _id = " + id;
        }
        Cursor cursor = this.database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            windDegree = cursor.getString(cursor.getColumnIndexOrThrow("weather_wind_degree")) != null ? cursor.getString(cursor.getColumnIndexOrThrow("weather_wind_degree")) : null;
        }
        cursor.close();
        return windDegree;
    }

    public final String getZoom(String dbName, int id) {
        String zoomQuery = null;
        Cursor cursor;

        // zoomQuery stays null unless dbName is "fav" or "his", so those are the only values this
        // method expects.
        if ("fav".equals(dbName)) {
            zoomQuery = "SELECT zoom FROM location_favtable WHERE _id = " + id;
        } else if ("his".equals(dbName)) {
            zoomQuery = "SELECT zoom FROM location_table WHERE _id = " + id;
        }
        cursor = database.rawQuery(zoomQuery, null);
        if (cursor.moveToFirst()) {
            // A NULL zoom reads as "17"; a missing row returns the zoom left in the field by an
            // earlier call.
            zoom = cursor.getString(cursor.getColumnIndexOrThrow("zoom")) != null
                    ? cursor.getString(cursor.getColumnIndexOrThrow("zoom"))
                    : "17";
        }
        cursor.close();

        return zoom;
    }

    public final String getElevation(String dbName, int id) {
        String elevationQuery = null;
        Cursor cursor;

        // zoom and elevation use the same routing: dbName must be "fav" or "his", or the query
        // string stays null.
        if ("fav".equals(dbName)) {
            elevationQuery = "SELECT elevation FROM location_favtable WHERE _id = " + id;
        } else if ("his".equals(dbName)) {
            elevationQuery = "SELECT elevation FROM location_table WHERE _id = " + id;
        }

        cursor = database.rawQuery(elevationQuery, null);
        if (cursor.moveToFirst()) {
            // insertLocation leaves elevation NULL, so those rows return the previous elevation
            // here, while insertLocationWithElevation and insertFavourite store "", which is
            // returned as is.
            if (cursor.getString(cursor.getColumnIndexOrThrow("elevation")) != null) {
                elevation = cursor.getString(cursor.getColumnIndexOrThrow("elevation"));
            }
        }
        cursor.close();

        return elevation;
    }

    public final String getAddress(String dbName, int id) {
        Cursor cursor;
        // For a dbName other than "fav" or "his" no query runs and the cached address is returned.
        if ("fav".equals(dbName)) {
            String address_query_fav = "SELECT address FROM location_favtable WHERE _id = " + id;
            cursor = database.rawQuery(address_query_fav, null);
            if (cursor.moveToFirst()) {
                // A NULL address keeps the previous value; fillMissingAddress can fill NULLs with
                // the name first.
                if (cursor.getString(cursor.getColumnIndexOrThrow("address")) != null) {
                    address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                }
            }
            cursor.close();
        } else if ("his".equals(dbName)) {
            String address_query = "SELECT address FROM location_table WHERE _id = " + id;
            cursor = database.rawQuery(address_query, null);
            if (cursor.moveToFirst()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("address")) != null) {
                    address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                }
            }
            cursor.close();
        }

        return address;
    }

    public final String getNotes(int id) {
        String notes_query = "SELECT notes FROM location_favtable WHERE _id = " + id;

        Cursor cursor = database.rawQuery(notes_query, null);
        if (cursor.moveToFirst()) {
            // A NULL note keeps the previous value, and a favourite added through
            // addLocationToFavourites starts with NULL notes.
            if (cursor.getString(cursor.getColumnIndexOrThrow("notes")) != null) {
                notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
            }
        }
        cursor.close();

        return notes;
    }
    // Get the favourite from the table
    public final ArrayList<String> getFavouriteDetails(long id) {
        // The list always has nine entries in this order: name, url, zoom, notes, elevation,
        // what3words, "fav", address, label id as text.
        ArrayList<String> favList = new ArrayList<>();

        // The column order in this SELECT fixes the getString indexes 0 to 7 below.
        String selectQuery = "SELECT location_name,location_url,zoom,notes,elevation,what3words,address,label FROM location_favtable WHERE _id = " + id;
        Cursor cursor = database.rawQuery(selectQuery, null);
        // Cleared so a missing row ends in NullPointerException at the first requireNonNull
        // instead of a name from an earlier call; the other fields are not cleared.
        locationName = null;

        // _id is the key, so the loop body runs at most once.
        if (cursor.moveToFirst()) {
            do {
                locationName = cursor.getString(0);
                locationUrl = cursor.getString(1);
                zoom = cursor.getString(2);
                notes = cursor.getString(3);
                elevation = cursor.getString(4);
                what3words = cursor.getString(5);
                dataType = "fav";
                address = cursor.getString(6);
                // A NULL label becomes "1", the 'All' label.
                label = cursor.getString(7) != null ? cursor.getString(7) : "1";
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Name, url, zoom and address must be non-null, or requireNonNull throws
        // NullPointerException. Notes, elevation and what3words fall back to "".
        favList.add(Objects.requireNonNull(locationName));

        favList.add(Objects.requireNonNull(locationUrl));

        favList.add(Objects.requireNonNull(zoom));

        favList.add(notes != null ? notes : "");

        favList.add(elevation != null ? elevation : "");

        favList.add(what3words != null ? what3words : "");

        favList.add(Objects.requireNonNull(dataType));

        favList.add(Objects.requireNonNull(address));

        favList.add(Objects.requireNonNull(label));

        return favList;

    }

    // Get the image of a favourite
    public final ArrayList<String> getFavouriteImages(long id) {
        // The list always has exactly one element: this row's image, which can be null, or the
        // image field left by an earlier call when no row matches.
        ArrayList<String> imageList = new ArrayList<>();
        String selectQuery = "SELECT image FROM location_favtable WHERE _id = " + id;
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                image = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();

        imageList.add(image);

        return imageList;

    }

    // Get the image of a location with a particular id
    public final ArrayList<String> getLocationImages(long id) {
        // Same as getFavouriteImages but reads history; the one element can be null.
        ArrayList<String> imageList = new ArrayList<>();
        String selectQuery = "SELECT image FROM location_table WHERE _id = " + id;
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                image = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();

        imageList.add(image);

        return imageList;

    }

    // Get a location from the table with a particular id
    public final ArrayList<String> getLocationDetails(long id) {
        ArrayList<String> locationList = new ArrayList<>();
        // The column order here fixes the getString indexes 0 to 5; history has no notes or label.
        String selectQuery = "SELECT location_name,location_url,zoom,elevation,what3words,address FROM location_table WHERE _id = " + id;
        Cursor cursor = database.rawQuery(selectQuery, null);

        // locationName is not cleared first, unlike getFavouriteDetails, so with no matching row
        // the list is built from fields left by earlier calls.
        if (cursor.moveToFirst()) {
            do {
                locationName = cursor.getString(0);
                locationUrl = cursor.getString(1);
                zoom = cursor.getString(2);
                elevation = cursor.getString(3);
                what3words = cursor.getString(4);
                dataType = "his";
                address = cursor.getString(5);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The list has seven entries: name, url, zoom, elevation, what3words, "his", address.
        // Name, url and zoom must be non-null or requireNonNull throws; the rest fall back to "".
        locationList.add(Objects.requireNonNull(locationName));

        locationList.add(Objects.requireNonNull(locationUrl));

        locationList.add(Objects.requireNonNull(zoom));

        locationList.add(elevation != null ? elevation : "");

        locationList.add(what3words != null ? what3words : "");

        locationList.add(dataType != null ? dataType : "");

        locationList.add(address != null ? address : "");

        return locationList;

    }

    // Method to add a location to the locations table
    public final long insertLocation(String name, String url, String zoom) {
        ContentValues values = new ContentValues();
        values.put("location_name", name);
        // address starts as a copy of the name, so new rows are never NULL there; elevation is
        // left NULL and country_code starts as "".
        values.put("address", name);
        values.put("location_url", url);
        values.put("zoom", zoom);
        values.put("country_code", "");

        // Returns the new row's _id, or -1 when SQLite rejects the insert.
        return database.insert("location_table", null, values);
    }

    /**
     * Same as insertLocation except elevation is stored as "" instead of NULL, which getElevation
     * returns as is.
     */
    public final long insertLocationWithElevation(String name, String url, String zoom) {
        ContentValues values = new ContentValues();
        values.put("location_name", name);
        values.put("address", name);
        values.put("location_url", url);
        values.put("zoom", zoom);
        values.put("elevation", "");
        values.put("country_code", "");

        return database.insert("location_table", null, values);
    }


    public final long insertFavourite(String name, String url, String zoom, long label) {
        ContentValues values = new ContentValues();
        values.put("location_name", name);
        values.put("address", name);
        values.put("location_url", url);
        values.put("zoom", zoom);
        // The label id goes into the TEXT column and is stored as text, as with setFavouriteLabel.
        values.put("label", label);
        values.put("elevation", "");
        values.put("country_code", "");

        // Returns the new favourite's _id, or -1 when the insert fails.
        return database.insert("location_favtable", null, values);
    }

    /**
     * Copies one history row into favourites. Image, sunrise and sunset are not copied, and the
     * new row starts with NULL notes. Returns the _id of the new favourite, or -1 when the history
     * row is gone.
     */
    public final long addLocationToFavourites(int id) {
        // INSERT ... SELECT copies the row inside SQLite in one statement; a history id with no
        // row inserts nothing.
        String selectAllSQL =
                "INSERT INTO location_favtable(location_name,location_url,zoom,elevation,what3words,address,country_code,weather_timestamp,weather_temperature,weather_clouds,weather_icon,weather_wind_speed,weather_wind_degree) SELECT location_name,location_url,zoom,elevation,what3words,address,country_code,weather_timestamp,weather_temperature,weather_clouds,weather_icon,weather_wind_speed,weather_wind_degree FROM location_table WHERE _id = " + id;
        SQLiteStatement statement = database.compileStatement(selectAllSQL);
        // executeUpdateDelete gives the rows inserted: 1 on a copy, 0 when the history id is
        // missing.
        int inserted = statement.executeUpdateDelete();
        statement.close();
        if (inserted == 0) return -1;

        // Reads the whole favourites table to find the new _id, and depends on the copied row
        // being the last one in this cursor; a new INTEGER PRIMARY KEY row normally gets the
        // largest _id plus one.
        Cursor cursor = database.query(
                "location_favtable",
                null,
                null,
                null,
                null,
                null,
                null
        );
        cursor.moveToLast();
        long lastFavLocation = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        // The copy leaves label NULL, so the new favourite is moved to label 1 ('All'); otherwise
        // no label filter would ever match it.
        String updateSQL = "UPDATE location_favtable SET label = 1 WHERE _id = " + lastFavLocation;
        database.execSQL(updateSQL);
        // The cursor is closed only after its _id has been read and the UPDATE has run.
        cursor.close();

        return lastFavLocation;
    }

}
