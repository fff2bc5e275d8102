/*
 * Keeps a local copy of the tyre catalogue in the SQLite database 'clairedb' and syncs it
 * incrementally. FetchNewHelper runs on a background thread with an SQLiteHelper. It reads the
 * last sync time, asks the V2 client for tyres changed since then, applies deletions and
 * replacements in one transaction and stores the new sync time. checkForNewTyres starts that task
 * with no listener.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Tyre;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Response;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade run with the stored version, which must then handle every step
     * up from it.
     */
    private static final int DATABASE_VERSION = 3;

    public SQLiteHelper(Context context) {
        super(context, "clairedb", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Column order here is the order the REPLACE statement binds its eleven values. Upgraded
        // databases gain season as the last column through ALTER TABLE, so the order matches there
        // too.
        database.execSQL("CREATE TABLE tyre (id INTEGER PRIMARY KEY, manufacturer TEXT, description TEXT, width INT, height INT, size INT, speed TEXT, ean TEXT, run_flat BOOLEAN, carry_capacity INT, season INT)");
        database.execSQL("CREATE INDEX manufacturer ON tyre(manufacturer)");
        database.execSQL("CREATE INDEX width ON tyre(width)");
        database.execSQL("CREATE INDEX height ON tyre(height)");
        database.execSQL("CREATE INDEX size ON tyre(size)");
        database.execSQL("CREATE INDEX speed ON tyre(speed)");
        database.execSQL("CREATE INDEX season ON tyre(season)");
        database.execSQL("CREATE TABLE lastUpdate (id INTEGER PRIMARY KEY, LastUpdate TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases from version 1 get the sync-time table that onCreate would have created.
        if (oldVersion < 2) {
            database.execSQL("CREATE TABLE lastUpdate (id INTEGER PRIMARY KEY, lastUpdate TEXT)");
        }
        // Both tables are emptied, so no lastUpdate row remains. The next sync sends no
        // last_update and fetches the full list, filling in season for every tyre.
        if (oldVersion < 3) { //rebuild and add season
            database.execSQL("DELETE FROM tyre");
            database.execSQL("DELETE FROM lastUpdate");
            database.execSQL("ALTER TABLE tyre ADD COLUMN season INT");
            database.execSQL("CREATE INDEX season ON tyre(season)");
        }
    }

    public static class FetchNewHelper extends AsyncTask<SQLiteHelper, Void, Boolean> {
        public interface TaskListener {
            void onFinished(Boolean result);
        }

        private final TaskListener taskListener;
        private Context context;

        public FetchNewHelper(Context context, TaskListener taskListener) {
            this.taskListener = taskListener;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(SQLiteHelper... helper) {
            boolean success = false;
            SQLiteDatabase database = helper[0].getWritableDatabase();

            // Only row 1 is used. With no row, as on a fresh or just-upgraded database, lastUpdate
            // stays empty and a full fetch follows.
            Cursor cursor = database.rawQuery("SELECT lastUpdate FROM lastUpdate WHERE id = 1",  null);

            String lastUpdate = "";

            if (cursor.moveToFirst())
                lastUpdate = cursor.getString(0);

            cursor.close();

            // Taken before the request and kept as the next sync's timestamp, so a tyre changed on
            // the server while this sync runs is fetched next time.
            String requestedAt = DatabaseUtils.stringForQuery(database, "SELECT datetime('now')", null);

            HashMap<String, String> data = new HashMap<>();

            if (!lastUpdate.equalsIgnoreCase("")) {
                // SQLite's UTC 'YYYY-MM-DD HH:MM:SS' becomes the ISO 8601 form
                // 'YYYY-MM-DDTHH:MM:SSZ' for the server.
                data.put("last_update", lastUpdate.replace(" ", "T") + "Z");
            }

            try {
                Response<Envelope<ArrayList<Tyre>>> response = ClaireApplication.getClientV2(context).listTyres(data).execute();
                Envelope<ArrayList<Tyre>> body = response.body();

                if (response.isSuccessful() && body != null) {
                    ArrayList<Tyre> tyres = body.getData(new ArrayList<>());

                    // An empty tyre list still counts as success but leaves the stored sync time
                    // unchanged.
                    if (tyres.size() > 0) {
                        // Both statements are compiled once and rebound for each tyre. REPLACE
                        // overwrites any row with the same id, so inserts and updates share one
                        // path.
                        SQLiteStatement replace = database.compileStatement("REPLACE INTO tyre VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                        SQLiteStatement delete =  database.compileStatement("DELETE FROM tyre WHERE id = ?");
                        // One transaction makes the batch all-or-nothing. An exception skips
                        // setTransactionSuccessful, endTransaction rolls back, and the outer catch
                        // returns false without advancing the sync time.
                        database.beginTransaction();
                        try {
                            for (Tyre tyre: tyres) {
                                if (tyre.isDeleted()) {
                                    delete.clearBindings();
                                    delete.bindLong(1, tyre.getId());
                                    delete.execute();
                                } else {
                                    replace.clearBindings();
                                    replace.bindLong(1, tyre.getId());
                                    replace.bindString(2, tyre.getManufacturer());
                                    replace.bindString(3, tyre.getDescription());
                                    replace.bindLong(4, tyre.getWidth());
                                    replace.bindLong(5, tyre.getHeight());
                                    replace.bindDouble(6, tyre.getSize());
                                    replace.bindString(7, tyre.getSpeed());
                                    replace.bindString(8, tyre.getEan());
                                    replace.bindLong( 9,  tyre.getRun_flat_tyre() ? 1 : 0);
                                    replace.bindLong(10,  tyre.getCarry_capacity());
                                    replace.bindLong(11,  tyre.getSeason());
                                    replace.execute();
                                }
                            }
                            database.setTransactionSuccessful();
                        }
                        finally {
                            database.endTransaction();
                            replace.close();
                            delete.close();
                        }

                        // Written only after the transaction commits, so a failed batch is retried
                        // from the old time on the next sync.
                        database.execSQL("REPLACE INTO lastUpdate VALUES(1, ?)", new Object[]{requestedAt});
                    }
                    success = true;
                }
            } catch (Exception ignored){}
            // The database from getWritableDatabase is closed after the sync, whether or not it
            // succeeded.
            database.close();

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the optional listener may update UI.
            if (taskListener != null) taskListener.onFinished(result);
        }
    }

    public static void checkForNewTyres(Context context) {
        // A fresh helper is handed to the task for each call; the task closes its database when it
        // finishes.
        SQLiteHelper[] helpers = { new SQLiteHelper(context) };
        FetchNewHelper fetchNewHelper = new FetchNewHelper(context, null);
        fetchNewHelper.execute(helpers);
    }
}
