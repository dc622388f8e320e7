// Stand-in for the Berkeley DB Java API (com.sleepycat.db), which no registry serves: an error of
// the database stand-in.
package com.sleepycat.db;

public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }
}
