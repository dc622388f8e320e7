/*
 * Two hooks: a test on a pair of tuple IDs and a sink for tuple pairs.
 */
package edu.stanford.db.alg.join;

public interface ResultCallback {

    public boolean isRelevantTuple(int t1, int t2);

    public void addResult(Tuple t1, Tuple t2);
}
