/*
 * Keeps device enrollments in a local SQLite table, one row per anchor URL, and maps each row to
 * and from an Enrollment object. Instances come from the public constructor or from a cursor row
 * through fromCursor. They are written back through one shared static EnrollmentDbHelper, which
 * getDatabase creates lazily under a class lock and closeDatabase discards. Saving updates the row
 * if one exists for the anchor URL and inserts it otherwise, creating a per-host directory under
 * the app files directory on insert; deleting removes the row and that directory. Identifiers live
 * in one delimited string that addIdentifier appends to and getIdentifier searches.
 */
package app.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Base64;

import java.io.File;

import app.exception.DatabaseException;
import logging.Logger;
import app.support.FileUtils;
import app.support.StringUtils;
import app.support.TableUtils;

public class Enrollment {
    private int pkoi;
    private int pkoid;

    private String anchorUrl = "";
    private String enrollId = "";
    private String pin = "";
    private String enrollKey = "";
    private String uuid = "";
    /**
     * Starts true, which matches the column's DEFAULT(1) in the schema.
     */
    private boolean needToUpdateInfo = true;
    private String deviceInfoXml = "";
    private String filesDirPath = "";
    private String tinyUrl = "";

    private String extendedValues = "";
    private String identifiers = "";
    private String bundleUpdate = "";

    /**
     * Guards only the lazy creation in getDatabase; the helper's own reads and writes synchronize
     * on the helper's lock instead.
     */
    private static final Object lock = new Object();

    /**
     * Shared by every Enrollment; getDatabase fills it on first use and closeDatabase sets it back
     * to null.
     */
    public static EnrollmentDbHelper database;

    /**
     * Leaves every field at its default so that fromCursor can fill them all from a row.
     */
    protected Enrollment() {
    }

    /**
     * The files directory name is taken from the URL host, so enrollments whose anchor URLs share
     * a host also share a directory; pin, uuid and the enroll key stay empty until set.
     */
    public Enrollment(String anchorUrl, String enrollId, String tinyUrl) {
        this.anchorUrl = anchorUrl;
        this.enrollId = enrollId;
        Uri url = Uri.parse(anchorUrl);
        filesDirPath = url.getHost();
        if (tinyUrl != null) {
            this.tinyUrl = tinyUrl;
        }
    }

    /**
     * Dropping the reference makes the next getDatabase call build a fresh helper, because closeAndRelease
     * leaves the old one without a lock or context.
     */
    public static void closeDatabase() {
        if (database != null) {
            database.closeAndRelease();
        }
        database = null;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor to a row
     * first; blob columns are turned back into strings with the platform default charset.
     */
    public static Enrollment fromCursor(Cursor cursor) {
        Enrollment enrollment = new Enrollment();
        enrollment.pkoi = cursor.getInt(cursor.getColumnIndex("pkoi"));
        enrollment.pkoid = cursor.getInt(cursor.getColumnIndex("pkoid"));
        enrollment.anchorUrl = cursor.getString(cursor.getColumnIndex("anchor_url"));
        enrollment.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        enrollment.enrollId = cursor.getString(cursor.getColumnIndex("enroll_id"));
        enrollment.pin = cursor.getString(cursor.getColumnIndex("pin"));
        // The boolean is stored as 1 or 0 by toContentValues, so any other stored value reads as
        // false.
        enrollment.needToUpdateInfo = cursor.getInt(cursor.getColumnIndex("need_to_update_info")) == 1;
        enrollment.deviceInfoXml = new String(cursor.getBlob(cursor.getColumnIndex("device_info_xml")));
        enrollment.filesDirPath = cursor.getString(cursor.getColumnIndex("files_dir_path"));
        enrollment.enrollKey = cursor.getString(cursor.getColumnIndex("enroll_key"));
        enrollment.tinyUrl = cursor.getString(cursor.getColumnIndex("tiny_url"));
        enrollment.identifiers = cursor.getString(cursor.getColumnIndex("identifiers"));
        enrollment.extendedValues = new String(cursor.getBlob(cursor.getColumnIndex("extended_values")));
        // Rows created before the version 2 upgrade have no bundle_update value.
        byte[] bundleUpdate = cursor.getBlob(cursor.getColumnIndex("bundle_update"));
        enrollment.bundleUpdate = bundleUpdate != null ? new String(bundleUpdate) : null;
        return enrollment;
    }

    /**
     * Only the first context passed in is used to build the helper; later calls return that same
     * helper, whatever context they pass, until closeDatabase clears it.
     */
    public static EnrollmentDbHelper getDatabase(Context context) {
        synchronized (lock) {
            if (database == null) {
                database = new EnrollmentDbHelper(context);
            }
        }
        return database;
    }

    /**
     * Returns the first row of the table, or null when the table is empty.
     */
    public static Enrollment getEnrollment(Context context) {
        return getDatabase(context).getEnrollment();
    }

    public String getIdentifiers() {
        return identifiers;
    }

    public String getEnrollKey() {
        return enrollKey;
    }

    /** The enroll key as the server issued it: the token that later requests carry. */
    public byte[] getToken() {
        // Base64.decode throws IllegalArgumentException if the stored key is not valid Base64; an
        // empty key decodes to an empty array.
        return Base64.decode(enrollKey, Base64.DEFAULT);
    }

    public void setEnrollKey(String enrollKey) {
        this.enrollKey = enrollKey;
    }

    public boolean isNeedToUpdateInfo() {
        return needToUpdateInfo;
    }

    public void setNeedToUpdateInfo(boolean needToUpdateInfo) {
        this.needToUpdateInfo = needToUpdateInfo;
    }

    public void setDeviceInfoXml(String deviceInfoXml) {
        this.deviceInfoXml = deviceInfoXml;
    }

    public void setIdentifiers(String identifiers) {
        this.identifiers = identifiers;
    }

    public void addIdentifier(String identifier) {
        // For example, with identifiers empty, adding "altId:42" gives "altId:42", and then adding
        // "imei:7" gives "altId:42;imei:7".
        identifiers = StringUtils.isNotEmpty(identifiers) ? identifiers + ";" + identifier : identifier;
    }

    public void update(Context context) {
        // Writes the current field values, updating the row with the same anchor URL or inserting
        // a new one.
        getDatabase(context).saveEnrollment(this);
    }

    public void save(Context context) {
        // Hands this enrollment to deleteEnrollment, which removes the row with the same anchor
        // URL and the matching files directory when such a row exists.
        getDatabase(context).deleteEnrollment(this);
    }

    public String getAltId() {
        return getIdentifier("altId");
    }

    // Identifiers are stored as "key:value" entries separated by ';'.
    public String getIdentifier(String identiferKey) {
        String[] keys = identifiers.split(";");
        for (String key : keys) {
            // Matches the first entry that contains the key anywhere, not only at its start, and
            // then strips "key:" from it; with "altId:42;imei:7", getIdentifier("altId") returns
            // "42", and a key found in no entry returns "".
            if (key.contains(identiferKey)) {
                return key.replace(identiferKey + ":", "");
            }
        }
        return "";
    }

    public String getAnchorUrl() {
        return anchorUrl;
    }

    public void setAnchorUrl(String anchorUrl) {
        this.anchorUrl = anchorUrl;
        // Recomputes the directory name so that it keeps following the host of the new URL.
        Uri url = Uri.parse(anchorUrl);
        filesDirPath = url.getHost();
    }

    public String getFilesDirPath() {
        return filesDirPath;
    }

    /**
     * Column names here must match both fromCursor and the schema in onCreate.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("pkoid", pkoid);
        values.put("pkoi", pkoi);
        values.put("enroll_key", enrollKey);
        values.put("anchor_url", anchorUrl);
        values.put("uuid", uuid);
        values.put("enroll_id", enrollId);
        values.put("pin", pin);
        values.put("need_to_update_info", needToUpdateInfo);
        values.put("device_info_xml", deviceInfoXml.getBytes());
        values.put("identifiers", identifiers);
        values.put("files_dir_path", filesDirPath);
        values.put("tiny_url", tinyUrl);

        // The two nullable blobs are put only when set, so an update leaves their stored values
        // unchanged and an insert leaves them NULL.
        if (extendedValues != null) {
            values.put("extended_values", extendedValues.getBytes());
        }
        if (bundleUpdate != null) {
            values.put("bundle_update", bundleUpdate.getBytes());
        }

        return values;
    }

    public String getEnrollId() {
        return enrollId;
    }

    public String getPin() {
        return pin;
    }

    public String getUuid() {
        return uuid;
    }

    public void setEnrollId(String enrollId) {
        this.enrollId = enrollId;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public static class EnrollmentDbHelper extends SQLiteOpenHelper {
        private static final String TABLE_NAME = "enrollment_db";
        /**
         * getEnrollment and saveEnrollment synchronize on this; closeAndRelease sets it to null,
         * so those two methods must not be called on a released helper.
         */
        private Object lock = new Object();
        private Context context;

        EnrollmentDbHelper(Context context) {
            // The version number 2 is what makes SQLiteOpenHelper call onUpgrade for databases
            // still at version 1.
            super(context, "ap_enroll", null, 2);
            this.context = context;
        }

        public void closeAndRelease() {
            close();
            lock = null;
            context = null;
        }

        public Enrollment getEnrollment() {
            synchronized (lock) {
                Logger.debug("get Home Enrollment");
                SQLiteDatabase database = getReadableDatabase();
                String sql = null;
                // With no selection, grouping or ordering, this reads the whole table; the
                // try-with-resources closes the cursor on both return paths.
                try (Cursor cursor = database.query(TABLE_NAME, null, sql, null, sql, sql, sql, sql)) {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        return Enrollment.fromCursor(cursor);
                    }
                    return null;
                }
            }
        }

        /**
         * Runs without taking the helper lock, unlike the read and save methods.
         */
        public void deleteEnrollment(Enrollment enrollment) {
            Logger.debug("Saving the enrollment Data");
            SQLiteDatabase database = getWritableDatabase();
            String selection = "anchor_url = ?";
            Cursor cursor = database.query(TABLE_NAME, null, selection, new String[]{enrollment.getAnchorUrl()}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // The directory is removed only when a matching row was found, so deleting an
                // unknown enrollment leaves the files directory alone.
                database.delete(TABLE_NAME, selection, new String[]{enrollment.getAnchorUrl()});
                File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + enrollment.getFilesDirPath());
                FileUtils.deleteRecursively(file);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        public void saveEnrollment(Enrollment enrollment) {
            synchronized (lock) {
                Logger.debug("Saving the enrollment Data");
                SQLiteDatabase database = getWritableDatabase();
                String selection = "anchor_url = ?";
                // anchor_url is the primary key, so this lookup finds at most one row and decides
                // between update and insert.
                Cursor cursor = database.query(TABLE_NAME, null, selection, new String[]{enrollment.getAnchorUrl()}, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    Logger.debug("Updating existing one");
                    database.update(TABLE_NAME, enrollment.toContentValues(), selection, new String[]{enrollment.getAnchorUrl()});

                } else {
                    Logger.debug("Saving as new");
                    database.insert(TABLE_NAME, null, enrollment.toContentValues());
                    // The directory sits under the app files directory and is named after the URL
                    // host, the same path deleteEnrollment later removes.
                    File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + enrollment.getFilesDirPath());
                    // mkdirs returns false when the directory already exists, for example when
                    // another enrollment shares the host, and that case is not treated as an
                    // error.
                    if (file.mkdirs()) {
                        Logger.debug("New dir created");
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // The empty extras argument makes TableUtils build the statement with the column
                // list only.
                TableUtils.createTable(db, TABLE_NAME,
                        "anchor_url TEXT PRIMARY KEY NOT NULL, " +
                                "enroll_id TEXT NOT NULL, " +
                                "pin TEXT NOT NULL, " +
                                "enroll_key TEXT NOT NULL, " +
                                "uuid TEXT NOT NULL, " +
                                "pkoi INTEGER NOT NULL, " +
                                "pkoid INTEGER NOT NULL, " +
                                "need_to_update_info BOOLEAN DEFAULT(1), " +
                                "identifiers TEXT, " +
                                "device_info_xml BLOB, " +
                                "files_dir_path TEXT, " +
                                "tiny_url TEXT, " +
                                "extended_values BLOB, " +
                                "bundle_update BLOB",
                        "");
            } catch (DatabaseException failToCreate) {
                // Ignore.
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug("DB Upgrading from version " + oldVersion + newVersion);

            // Only the step from version 1 to 2 is handled; it adds the bundle_update column,
            // which fromCursor then reads as null for rows written before the upgrade.
            if (oldVersion == 1 && newVersion == 2) {
                String SQL_ADD_BUNDLE_UPDATE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN bundle_update BLOB";
                db.execSQL(SQL_ADD_BUNDLE_UPDATE);
                Logger.debug(" DB UPGRADED from version 1 to 2 ");
            }
        }
    }
}
