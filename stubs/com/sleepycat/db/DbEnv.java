// Stand-in for the Berkeley DB Java API (com.sleepycat.db), which no registry serves: the
// environment only checks its home folder. Databases keep their records in memory and write them
// to their own files, so there is no shared cache, log or region to set up.
package com.sleepycat.db;

import java.io.File;
import java.io.FileNotFoundException;

public class DbEnv {

    public DbEnv(int flags) {
    }

    public void set_cachesize(int gbytes, int bytes, int ncache) {
    }

    public void set_flags(int flags, boolean on) {
    }

    public void open(String home, int flags, int mode) throws DbException, FileNotFoundException {
        if (!new File(home).isDirectory())
            throw new FileNotFoundException(home + ": no such directory");
    }

    public void close(int flags) throws DbException {
    }
}
