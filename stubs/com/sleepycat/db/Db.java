// Stand-in for the Berkeley DB Java API (com.sleepycat.db), which no registry serves: a btree
// database kept in memory in key order, keys compared as unsigned bytes, and read from and written
// back to its own file on open, sync and close.
package com.sleepycat.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records live only in the map from open onward; each sync or close rewrites the whole file from
 * it, so nothing reaches disk between those calls.
 */
public class Db {

    public static final int DB_BTREE = 1;
    public static final int DB_CREATE = 0x1;
    public static final int DB_PRIVATE = 0x2;
    public static final int DB_INIT_MPOOL = 0x4;
    public static final int DB_NOMMAP = 0x8;
    public static final int DB_DBT_MALLOC = 0x10;
    public static final int DB_DBT_USERMEM = 0x20;
    public static final int DB_CACHED_COUNTS = 1;
    public static final int DB_NOOVERWRITE = 2;
    public static final int DB_NEXT = 3;
    public static final int DB_SET_RANGE = 4;
    public static final int DB_KEYEXIST = -2;
    public static final int DB_NOTFOUND = -1;

    TreeMap records = new TreeMap(new Comparator() {
        public int compare(Object a, Object b) {
            return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
    });
    private File file;
    private PrintStream errorStream = System.err;
    private String errpfx = "";

    public Db(DbEnv env, int flags) {
    }

    public void set_error_stream(OutputStream stream) {
        errorStream = new PrintStream(stream, true);
    }

    public void set_errpfx(String errpfx) {
        this.errpfx = errpfx;
    }

    /**
     * Reads the file's records if it exists, else creates it empty; a missing folder is a
     * FileNotFoundException.
     */
    public void open(String fileName, String database, int type, int flags, int mode)
            throws DbException, FileNotFoundException {
        file = new File(fileName);
        try {
            // The flags are not checked, so a missing file is created even without DB_CREATE,
            // unlike Berkeley DB, which then fails to open it.
            if (!file.exists()) {
                write();
                return;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] key = new byte[in.readInt()];
                    in.readFully(key);
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    records.put(key, data);
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw error("cannot read " + file + ": " + e);
        }
    }

    /**
     * Returns 0, or DB_KEYEXIST without storing when the key exists and DB_NOOVERWRITE is given.
     */
    public int put(Object txn, Dbt key, Dbt data, int flags) throws DbException {
        byte[] k = key.record();
        if (flags == DB_NOOVERWRITE && records.containsKey(k))
            return DB_KEYEXIST;
        records.put(k, data.record());
        return 0;
    }

    public int get(Object txn, Dbt key, Dbt data, int flags) throws DbException {
        byte[] found = (byte[]) records.get(key.record());
        if (found == null)
            return DB_NOTFOUND;
        data.found(found);
        return 0;
    }

    public Object stat(int flags) throws DbException {
        DbBtreeStat stat = new DbBtreeStat();
        stat.bt_ndata = records.size();
        return stat;
    }

    public Dbc cursor(Object txn, int flags) throws DbException {
        return new Dbc(this);
    }

    public void sync(int flags) throws DbException {
        try {
            write();
        } catch (IOException e) {
            throw error("cannot write " + file + ": " + e);
        }
    }

    /**
     * Unlike Berkeley DB, whose handle may not be used after close, this only syncs, and the
     * object stays usable.
     */
    public void close(int flags) throws DbException {
        sync(flags);
    }

    /**
     * Writes every record to the file: their count, then each key and data with its length.
     */
    private void write() throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(records.size());
            for (Iterator it = records.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                byte[] key = (byte[]) e.getKey();
                byte[] data = (byte[]) e.getValue();
                out.writeInt(key.length);
                out.write(key);
                out.writeInt(data.length);
                out.write(data);
            }
        } finally {
            out.close();
        }
    }

    private DbException error(String msg) {
        errorStream.println(errpfx + ": " + msg);
        return new DbException(msg);
    }
}
