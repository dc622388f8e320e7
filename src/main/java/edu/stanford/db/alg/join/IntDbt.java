/*
 * Wraps one int as a Berkeley DB Dbt over a 4-byte big-endian buffer held in user memory, so
 * setInt and getInt work on the same bytes the database reads and writes.
 */
package edu.stanford.db.alg.join;

import com.sleepycat.db.Db;
import com.sleepycat.db.Dbt;

public class IntDbt extends Dbt {
    
    byte[] data = new byte[4];

    IntDbt() {
        set_flags(Db.DB_DBT_USERMEM);
        set_data(data);
        set_size(4);
        set_offset(0);
        set_ulen(4);
    }

    IntDbt(int val) {
        this();
        setInt(val);
    }

    void setInt(int val) {
        // Most significant byte first: 258 is stored as 0, 0, 1, 2.
        data[0] = (byte) ((val >>> 24) & 0xFF);
        data[1] = (byte) ((val >>> 16) & 0xFF);
        data[2] = (byte) ((val >>>  8) & 0xFF);
        data[3] = (byte) ((val >>>  0) & 0xFF);
    }

    int getInt() {
        return  ((data[0] & 0xFF) << 24) +
            ((data[1] & 0xFF) << 16) +
            ((data[2] & 0xFF) <<  8) +
            ((data[3] & 0xFF) <<  0);
    }

    public String toString() {
        return String.valueOf(getInt());
    }
};
