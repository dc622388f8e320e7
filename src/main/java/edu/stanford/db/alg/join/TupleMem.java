/*
 * Keeps a tuple in memory as one int array, which serves as both its unordered and its ordered
 * hashes. A class-wide counter tracks instances that have been created but not yet finalized.
 */
package edu.stanford.db.alg.join;

public class TupleMem implements Tuple {

    int[] set;
    int id;
    byte[] payload;

    /**
     * Raised in the constructor and lowered in finalize, both under the class lock, so it counts
     * instances not yet finalized rather than ones still reachable.
     */
    public static int tupleInMem = 0;

    public TupleMem(int id, int[] set, byte[] payload) {
        this.id = id;
        // Stored by reference, and both hash getters return this same array, so callers share it
        // with the tuple.
        this.set = set;
        this.payload = payload;
        synchronized (TupleMem.class) { tupleInMem++; }
    }

    public int getSetSize() {
        return set.length;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isContainedIn(Tuple tuple) {
        // Casts its argument to TupleMem, so comparing against any other Tuple implementation
        // throws ClassCastException.
        return HJUtil.isSubsetOf(set, ((TupleMem) tuple).set);
    }

    public void finalize() {
        synchronized (TupleMem.class) { tupleInMem--; }
    }


    public int getID() {
        return id;
    }

    public int[] getUnorderedHashes() {
        return set;
    }

    public int[] getOrderedHashes() {
        return set;
    }

    /**
     * Only the hash views are supported; both item accessors throw IllegalAccessError.
     */
    public Object[] getOrderedItems() {
        throw new IllegalAccessError();
    }

    public Object[] getUnorderedItems() {
        throw new IllegalAccessError();
    }

    public String toString() {
        return "Tuple[" + id + " {" + HJUtil.ints2str(set) + "}]";
    }
}
