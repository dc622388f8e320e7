// Stand-in for the Berkeley DB Java API (com.sleepycat.db), which no registry serves: the
// statistics of a database, of which only the record count is kept.
package com.sleepycat.db;

public class DbBtreeStat {

    public int bt_ndata;
}
