// Stand-in for the Berkeley DB Java API (com.sleepycat.db), which no registry serves: a key or data
// record, data[offset .. offset+size).
package com.sleepycat.db;

public class Dbt {

    private byte[] data;
    private int flags;
    private int size;
    private int offset;
    private int ulen;
    private int dlen;

    public void set_flags(int flags) { this.flags = flags; }

    public void set_data(byte[] data) { this.data = data; }

    public byte[] get_data() { return data; }

    public void set_size(int size) { this.size = size; }

    public int get_size() { return size; }

    public void set_offset(int offset) { this.offset = offset; }

    public void set_ulen(int ulen) { this.ulen = ulen; }

    public void set_dlen(int dlen) { this.dlen = dlen; }

    /**
     * A copy of the record.
     */
    byte[] record() {
        byte[] res = new byte[size];
        System.arraycopy(data, offset, res, 0, size);
        return res;
    }

    /**
     * Hands a found record back: into the caller's own array for DB_DBT_USERMEM, else into a fresh
     * array of the record's length.
     */
    void found(byte[] record) {
        if ((flags & Db.DB_DBT_USERMEM) != 0)
            System.arraycopy(record, 0, data, offset, record.length);
        else {
            data = (byte[]) record.clone();
            offset = 0;
        }
        size = record.length;
    }
}
