/*
 * Keeps a relation's tuples in an in-memory list, and getTuple looks them up by list position.
 */
package edu.stanford.db.alg.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RelationMem implements Relation {

    List tuples = new ArrayList();

    public Iterator getTuples() {
        return tuples.iterator();
    }

    public Tuple getTuple(int index) {
        return (Tuple)tuples.get(index);
    }

    public void append(int[] arr) {
        // The new tuple's ID is the current size, so IDs match list indexes.
        append(new TupleMem(tuples.size(), arr, null));
    }

    public void append(Tuple tuple) {
        tuples.add(tuple);
    }

    public int size() {
        return tuples.size();
    }

    public void close() {
    }

}
