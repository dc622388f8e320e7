// Stand-in for the Berkeley DB Java API (com.sleepycat.db), which no registry serves: a cursor over
// a database's records in key order.
package com.sleepycat.db;

import java.util.Map;

public class Dbc {

    private final Db db;
    /**
     * Key of the current record; null before the first move.
     */
    private byte[] current;
    private boolean closed;

    Dbc(Db db) {
        this.db = db;
    }

    /**
     * DB_SET_RANGE moves to the first record whose key is at or above key, DB_NEXT to the record
     * after the current one (the first, on a new cursor). Returns 0, or DB_NOTFOUND, leaving the
     * cursor where it was, when there is no such record.
     */
    public int get(Dbt key, Dbt data, int flags) throws DbException {
        if (closed)
            throw new DbException("cursor is closed");
        Map.Entry e;
        if (flags == Db.DB_SET_RANGE)
            e = db.records.ceilingEntry(key.record());
        else if (flags == Db.DB_NEXT)
            e = current == null ? db.records.firstEntry() : db.records.higherEntry(current);
        else
            throw new DbException("cursor flags not supported: " + flags);
        if (e == null)
            return Db.DB_NOTFOUND;
        current = (byte[]) e.getKey();
        key.found(current);
        data.found((byte[]) e.getValue());
        return 0;
    }

    /**
     * The cursor holds no locks or pages here; it only refuses later moves.
     */
    public void close() throws DbException {
        closed = true;
    }
}
