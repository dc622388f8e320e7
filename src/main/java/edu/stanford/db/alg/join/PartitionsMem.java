/*
 * Keeps partitions as signature lists in a growable list with null slots for partitions that were
 * never written. append and set first pad the list up to the index; readers get a shared empty
 * list for missing partitions.
 */
package edu.stanford.db.alg.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartitionsMem implements Partitions {

    List partitions = new ArrayList();
    JoinParams params;

    public Iterator getSignatures(int index) {
        return getListOfSignatures(index).iterator();
    }

    static final List EMPTY = new ArrayList();

    public List getListOfSignatures(int index) {
        // The shared EMPTY list is returned for any index out of range or unwritten, so callers
        // must not add to it.
        if (index >= partitions.size()) return EMPTY;

        List list = (List)partitions.get(index);
        if (list == null) return EMPTY;
        return list;
    }

    public List getListForWriting(int index) {
        List list = (List)partitions.get(index);
        if (list == null) partitions.set(index, list = new ArrayList());
        return list;
    }

    public int size(int partNo) {
        return getListOfSignatures(partNo).size();
    }

    void extendRange(int index) {
        if (index < partitions.size()) return;
        for (int i = partitions.size(); i <= index; ++i) {
            partitions.add(null);
        }
    }

    public void append(int index, Signature sig) {
        extendRange(index);
        List list = getListForWriting(index);
        list.add(sig);
    }

    /**
     * Stores the caller's list itself as the partition.
     */
    public void set(int index, List list) {
        extendRange(index);
        partitions.set(index, list);
    }

    public void appendDone() {
    }

    public int getPartitionNum() {
        // One more than the highest index ever appended to or set.
        return partitions.size();
    }

    public int getMaxMemoryUsage() {
        return -1;
    }
}
