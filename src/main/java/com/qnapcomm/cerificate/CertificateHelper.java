/*
 * Keeps one accepted certificate per server id in two places: a map in memory and a SQLite table
 * storing each as Base64 text of its encoded bytes. loadCertificateFromDB fills the map from the
 * table; hasCertificate and isAcceptedCertificate read only the map, so they report nothing kept
 * until a load or save has run. saveCertificate and removeCertification change the map first, then
 * the table. Every public method is synchronized on the class, so the map and white list are never
 * touched by two threads at once.
 */
package com.qnapcomm.cerificate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.qnapcomm.debugtools.DebugLog;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The server certificates the user accepted, one per server (by the server's unique id). They
 * are kept in the database "qcl_certificate_db" and held in memory once loaded. A server on the
 * white list (signed in over SSL in this run) has the certificate it shows next accepted and
 * kept.
 */
public class CertificateHelper {

    private static final String DATABASE_NAME = "qcl_certificate_db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLENAME_CERTIFICATE = "certificatetable";
    private static final String COLUMNNAME_SERVER_ID = "server_id";
    private static final String COLUMNNAME_CERTIFICATE = "certificate";

    /**
     * Fallback for calls whose context is null; set only through setContext, which keeps the
     * application context rather than the caller's.
     */
    private static Context mContext = null;
    private static final HashMap<String, byte[]> mCertificateMap = new HashMap<String, byte[]>();
    /**
     * Held only in memory and never written to the table, so it starts empty in each process.
     */
    private static final HashSet<String> mWhiteList = new HashSet<String>();

    public static synchronized void setContext(Context context) {
        mContext = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * Reads every kept certificate into memory, replacing what was held.
     */
    public static synchronized void loadCertificateFromDB(Context context) {
        // With both this argument and the stored context null, the method returns before clearing,
        // leaving the map as it was.
        Context dbContext = getContext(context);
        if (dbContext == null) {
            return;
        }
        // Cleared before the query, so a read that fails partway leaves only the rows read so far.
        mCertificateMap.clear();
        CertificateDatabase database = new CertificateDatabase(dbContext);
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().query(TABLENAME_CERTIFICATE,
                    new String[]{COLUMNNAME_SERVER_ID, COLUMNNAME_CERTIFICATE}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // Indexes 0 and 1 follow the projection above; NO_WRAP matches the encoding in
                // saveCertificate. If two rows share a server id, the one read last wins.
                mCertificateMap.put(cursor.getString(0), Base64.decode(cursor.getString(1), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * Puts the server on the white list: the next certificate it shows is accepted and kept.
     */
    public static synchronized void addWhiteList(String serverId) {
        if (serverId != null && !serverId.isEmpty()) {
            mWhiteList.add(serverId);
        }
    }

    public static synchronized boolean isWhiteList(String serverId) {
        return serverId != null && mWhiteList.contains(serverId);
    }

    /**
     * Forgets the server's certificate and white-list entry, in memory and in the database.
     */
    public static synchronized void removeCertification(String serverId, Context context) {
        if (serverId == null) {
            return;
        }
        // Memory is cleared even without a context; the table row then stays and returns on the
        // next load.
        mWhiteList.remove(serverId);
        mCertificateMap.remove(serverId);
        Context dbContext = getContext(context);
        if (dbContext == null) {
            return;
        }
        CertificateDatabase database = new CertificateDatabase(dbContext);
        try {
            database.getWritableDatabase().delete(TABLENAME_CERTIFICATE, COLUMNNAME_SERVER_ID + "=?", new String[]{serverId});
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            database.close();
        }
    }

    public static synchronized boolean hasCertificate(String serverId) {
        return serverId != null && mCertificateMap.containsKey(serverId);
    }

    /**
     * Whether certificate is the one kept for the server.
     */
    public static synchronized boolean isAcceptedCertificate(String serverId, X509Certificate certificate) {
        if (serverId == null || certificate == null) {
            return false;
        }
        byte[] kept = mCertificateMap.get(serverId);
        try {
            // Compares the kept bytes with the certificate's encoding byte for byte; a server with
            // nothing kept gets false.
            return kept != null && Arrays.equals(kept, certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            return false;
        }
    }

    /**
     * Keeps certificate as the server's accepted one, replacing an earlier one.
     */
    public static synchronized void saveCertificate(Context context, String serverId, X509Certificate certificate) {
        if (serverId == null || serverId.isEmpty() || certificate == null) {
            return;
        }
        byte[] encoded;
        try {
            encoded = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            DebugLog.log(e);
            return;
        }
        // The map is updated before the table, so the certificate counts as accepted in this run
        // even if no context is available or the write fails.
        mCertificateMap.put(serverId, encoded);
        Context dbContext = getContext(context);
        if (dbContext == null) {
            return;
        }
        CertificateDatabase database = new CertificateDatabase(dbContext);
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            // The table has no unique key on the server id, so deleting first keeps one row per
            // server.
            db.delete(TABLENAME_CERTIFICATE, COLUMNNAME_SERVER_ID + "=?", new String[]{serverId});
            ContentValues values = new ContentValues();
            values.put(COLUMNNAME_SERVER_ID, serverId);
            values.put(COLUMNNAME_CERTIFICATE, Base64.encodeToString(encoded, Base64.NO_WRAP));
            db.insert(TABLENAME_CERTIFICATE, null, values);
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            database.close();
        }
    }

    private static Context getContext(Context context) {
        // A passed context wins and is reduced to its application context; otherwise the one from
        // setContext is used, which may be null.
        return (context != null) ? context.getApplicationContext() : mContext;
    }

    private static class CertificateDatabase extends SQLiteOpenHelper {

        CertificateDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if not exists " + TABLENAME_CERTIFICATE
                    + " (_id INTEGER primary key autoincrement, "
                    + COLUMNNAME_SERVER_ID + " text not null, " + COLUMNNAME_CERTIFICATE + " text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
