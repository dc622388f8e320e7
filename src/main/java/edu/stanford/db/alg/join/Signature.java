/*
 * Exposes a signature's bit set, tuple size bound and owning tuple ID.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

public interface Signature {
    public BitSetByte getBits();

    public int getTupleSizeBound();

    public int getTupleID();

}
