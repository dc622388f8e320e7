package edu.stanford.db.alg.join;

// a "signature" that holds the ordered set of token hashes itself
// instead of signature bits

public class PseudoSignature extends SignatureMem {
    int id;
    int[] set;

    public PseudoSignature(int id, int[] set) {
        super(id, 0, 0);
        this.id = id;
        this.set = set;
    }

    /**
     * A bound of 0 is what marks a stored entry as a pseudo-signature when PartitionsDb reads it
     * back.
     */
    public int getTupleSizeBound() {
        return 0;
    }

    public int[] getOrderedHashes() {
        return set;
    }

    public int getSetSize() {
        return set.length;
    }

    public String toString() {
        return "PseudoSignature[" + id + " {" + HJUtil.ints2str(set) + "}]";
    }
}
