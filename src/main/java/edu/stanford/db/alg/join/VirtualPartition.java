/*
 * Presents a whole relation as a single partition, numbered 0, whose signatures are built on
 * demand from tuples instead of being stored. Each pass walks the relation's tuples and builds one
 * signature per tuple. Every configured partitioning function sets that signature's bits at its
 * level's offset. For relations other than R1, the iterator can drop signatures whose fill falls
 * on the wrong side of the configured threshold. Appending throws, since nothing is stored.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VirtualPartition implements Partitions {
    Relation R;
    /**
     * Which side of the join this relation is; handed to the partitioning functions and compared
     * with PartitioningFunction.R1 to decide whether to filter.
     */
    int relation;
    JoinParams params;

    public VirtualPartition(Relation R, int relation, JoinParams params) {
        this.R = R;
        this.relation = relation;
        this.params = params;
    }

    /**
     * Each call starts a fresh pass over the relation's tuples, so signatures are rebuilt every
     * time.
     */
    public Iterator getSignatures(int partNum) {
        if (partNum != 0)
            throw new IllegalArgumentException("This is virtual partition with only one entry (0)");
        return new PartitionIterator();
    }

    public Relation getRelation() {
        return R;
    }

    public int size(int partNum) {
        if (partNum != 0)
            throw new IllegalArgumentException("This is virtual partition with only one entry (0)");
        // Counts every tuple, even ones the fill filter would skip during iteration.
        return R.size();
    }
    /**
     * Always drains partition 0 whatever part is, so the list holds only signatures that pass the
     * fill filter and can be shorter than size(0).
     */
    public List getListOfSignatures(int part) {
        Iterator iter = getSignatures(0);
        List list = new ArrayList();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        return list;
    }

    public void append(int partition, Signature sig) {
        throw new UnsupportedOperationException("Cannot append to virtual partition");
    }

    public void appendDone() {
        throw new UnsupportedOperationException("Cannot append to virtual partition");
    }

    public int getPartitionNum() {
        return 1;
    }

    public int getMaxMemoryUsage() {
        return -1;
    }

    class PartitionIterator implements Iterator {
        Iterator tuples;
        Signature nextSig = null;
        /**
         * One usage array per level, sized to that level's partition count and passed to
         * mapSetToPartitions for each tuple; levels without a function keep a null entry.
         */
        int[][] partUsage;

        public PartitionIterator() {
            tuples = R.getTuples();
            partUsage = new int[params.getNumLevels()][];
            for (int i = 0; i < params.getNumLevels(); i++) {
                PartitioningFunction pf = params.getPartitioningFunction(i);
                if (pf == null) continue;

                int pNum = pf.getPartitionNum();
                partUsage[i] = new int[pNum];
            }
        }

        int count95 = 0;

        /**
         * Fraction of set bits in the signature level's range, which starts at that level's offset
         * and spans its partition count; 16 set bits out of 64 give 0.25.
         */
        public double getSignatureFill(Signature sig) {
            BitSetByte sigBits = (BitSetByte) sig;
            int level = params.getSignatureLevel();
            int from = params.getOffset(level);
            int to = from + params.getPartitionNum(level);

            int sum = 0;
            for (int i = from; i < to; i++) {
                if (sigBits.get(i)) sum++;
            }

            return ((double) sum) / (to - from);
        }

        /**
         * Looks ahead by one signature and caches it in nextSig, so repeated calls consume no
         * extra tuples; next only hands over and clears the cache, returning null if hasNext was
         * not called first.
         */
        public boolean hasNext() {
            if (nextSig != null) return true;

            do {
                // Is there next tuple
                if (!tuples.hasNext()) return false;

                nextSig = getNext();
                // Signatures of R1, and all signatures when filtering is off, are accepted without
                // computing their fill.
                if (relation == PartitioningFunction.R1 || params.getSupersetFillTarget() == JoinParams.FILL_NONE)
                    return true;

                double sigFill = getSignatureFill(nextSig);

                // Target 1 keeps densely filled signatures, target 2 keeps sparsely filled ones
                if (sigFill >= params.getFill() && params.getSupersetFillTarget() == JoinParams.FILL_ABOVE)
                    return true;

                if (sigFill < params.getFill() && params.getSupersetFillTarget() == JoinParams.FILL_BELOW)
                    return true;
                // Rejected: clear the cache and move to the next tuple; every signature ends here
                // when the target is neither FILL_ABOVE nor FILL_BELOW.
                nextSig = null;
            } while (true);
        }

        public Object next() {
            Signature ret = nextSig;
            nextSig = null;
            return ret;
        }

        public Signature getNext() {
            Tuple t = (Tuple) tuples.next();
            if (t == null) return null;

            Signature sig = null;
            // Pseudo signatures are built from the ordered hashes; otherwise a SignatureMem is
            // created from the partition vector length and the tuple's byte length.
            if (params.usePseudoSignature()) {
                sig = new PseudoSignature(t.getID(), t.getOrderedHashes());
            }
            else {
                sig = new SignatureMem(t.getID(), params.getPartitionVectorLength(), JoinParams.getTupleByteLen(t));
            }

            if (params.isTestRun()) {
                System.err.print("Tuple " + t + " has partition vector ");
            }

            // Both signature kinds are treated as one bit vector, in which each level writes its
            // bits from its own offset.
            BitSetByte sigBits = (BitSetByte) sig;
            for (int i = 0; i < params.getNumLevels(); i++) {
                PartitioningFunction pf = params.getPartitioningFunction(i);
                if (pf == null) continue;

                pf.mapSetToPartitions(sigBits, params.getOffset(i), t.getUnorderedHashes(), relation, partUsage[i]);
            }

            return sig;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
