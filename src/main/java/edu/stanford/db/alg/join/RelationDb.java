/*
 * Stores a relation's tuples in a Berkeley DB database keyed by tuple ID, with a
 * PersistenceHandler converting records to tuples and back. The tuple count is read from the
 * database when first needed and then kept current by append. Iteration walks a cursor one tuple
 * ahead.
 */
package edu.stanford.db.alg.join;

import com.sleepycat.db.Db;
import com.sleepycat.db.DbException;
import com.sleepycat.db.Dbc;
import com.sleepycat.db.Dbt;

import java.util.Iterator;

public class RelationDb implements Relation {

    Db db;
    /**
     * -1 until the records have been counted.
     */
    int size = -1;
    PersistenceHandler handler;

    public RelationDb(Db db, PersistenceHandler handler) {
        this.db = db;
        this.handler = handler;
    }

    public Db getDb() {
        return db;
    }

    public void close() {
       try {
            // Errors from sync are ignored.
            db.sync(0);
        } catch (DbException e) {
        }
    }

    public Iterator getTuples() {
        return new TupleIteratorDb(db);
    }

    public Tuple getTuple(int tupleID) {
        try {
            IntDbt id = new IntDbt(tupleID);
            Dbt data = new Dbt();
            data.set_flags(Db.DB_DBT_MALLOC);
            // The same key Dbt is then read back to give the tuple its ID.
            db.get(null, id, data, 0);
            return handler.bytesToTuple(id.getInt(), data.get_data());
        } catch (DbException e) {
            throw new RuntimeException("[RelationDb] " + e);
        }
    }

    public void append(Tuple tuple) {
        // Count the existing records first so the increment starts from the true total; size grows
        // only when Loader.insert returns true.
        if (size < 0) size();
        try {
            if (Loader.insert(db, tuple, handler)) ++size;
        } catch (DbException e) {
            throw new RuntimeException("[RelationDb] " + e);
        }
    }

    public int size() {
        if (size < 0) size = Loader.numRecords(db);
        return size;
    }

    /**
     * Holds the next tuple ahead of time so hasNext only checks whether it is null.
     */
    class TupleIteratorDb implements Iterator {
	Db db;
	Dbc iterator;
	Tuple nextTuple;
        IntDbt id = new IntDbt();

	public TupleIteratorDb(Db db) {
            try {
    		this.db = db;
	    	iterator = db.cursor(null, 0);
    		advance();
            } catch (DbException e) {
                throw new RuntimeException("[RelationDb] " + e);
            }
	}

	void advance() {
            try {
            	Dbt data = new Dbt();
    		data.set_flags(Db.DB_DBT_MALLOC);
            	// DB_NEXT on a fresh cursor returns the first record; any nonzero result ends
            	// iteration and closes the cursor.
            	int err = iterator.get(id, data, Db.DB_NEXT);
    	    	if (err == 0)
        	    	nextTuple = handler.bytesToTuple(id.getInt(), data.get_data());
        	else {
            		nextTuple = null;
            		iterator.close();
        	}
            } catch (DbException e) {
                throw new RuntimeException("[RelationDb] " + e);
            }
	}

	public boolean hasNext() {
    		return nextTuple != null;
	}

	public Object next() {
	    	Tuple ret = nextTuple;
        	// Fetch the following tuple before handing out this one.
        	advance();
    		return ret;
	}

	public void remove() {
	}
    }

}
