/*
 * Stand-in for the phone's telephony provider, reduced to its APN table: the columns the app
 * reads and writes, kept in SQLite. A query of sim_apn_list/<subId> gives the APNs of that
 * subscription's SIM operator; inserts and updates go to carriers. A run registers it with
 * Robolectric.setupContentProvider(ApnProvider.class, "telephony").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class ApnProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The database has no file name, so it lives in memory and starts with no APNs, unlike the
        // real telephony provider, which loads the device's APN list.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT,"
                        + " numeric TEXT, mcc TEXT, mnc TEXT, carrier_enabled INTEGER,"
                        + " authtype INTEGER, user TEXT, password TEXT, protocol TEXT,"
                        + " bearer_bitmask INTEGER, mvno_type TEXT, mvno_match_data TEXT,"
                        + " type TEXT, mmsc TEXT, mmsport TEXT, mmsproxy TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (uri.getPathSegments().contains("sim_apn_list")) {
            int subId = Integer.parseInt(uri.getLastPathSegment());
            TelephonyManager tm = getContext().getSystemService(TelephonyManager.class)
                    .createForSubscriptionId(subId);
            String numeric = tm == null ? null : tm.getSimOperator();
            selection = "numeric=? AND (" + (selection == null ? "1" : selection) + ")";
            String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
            args[0] = String.valueOf(numeric);
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return mHelper.getReadableDatabase().query("carriers", projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert("carriers", null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The uri is not read: updating carriers/<id> with no selection changes every row, where
        // the real provider limits it to that id.
        return mHelper.getWritableDatabase().update("carriers", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete("carriers", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
