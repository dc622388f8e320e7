/*
 * A tuple store with iteration, lookup by tuple ID, appending, counting and closing.
 */
package edu.stanford.db.alg.join;

import java.util.Iterator;

public interface Relation {

    public Iterator getTuples();

    public Tuple getTuple(int tupleID);

    public int size();

    public void append(Tuple tuple);

    public void close();
}
