/*
 * Orders signatures by ascending tuple ID using explicit comparisons rather than subtraction; any
 * two comparators of this class count as equal.
 */
package edu.stanford.db.alg.join;

import java.util.Comparator;

public class SignatureComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        int s1id = ((Signature) o1).getTupleID();
        int s2id = ((Signature) o2).getTupleID();

        if (s1id < s2id)
            return -1;
        if (s1id > s2id)
            return 1;
        return 0;
    }

    public boolean equals(Object obj) {
        return obj instanceof SignatureComparator;
    }
}
