/*
 * Signature whose bits are held by the object itself: it is both the Signature and its BitSetByte,
 * so getBits returns this, and setting bits on either view changes the same array. Each one also
 * carries the tuple ID and size bound it was built with.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

/**
 * Signature kept in memory; its bits are the signature itself.
 */
public class SignatureMem extends BitSetByte implements Signature {

    int tupleID;
    int tupleSizeBound;

    public SignatureMem(int tupleID, int numBits, int tupleSizeBound) {
        super(numBits);
        this.tupleID = tupleID;
        this.tupleSizeBound = tupleSizeBound;
    }

    public SignatureMem(int tupleID, byte[] bits, int tupleSizeBound) {
        super(bits);
        this.tupleID = tupleID;
        this.tupleSizeBound = tupleSizeBound;
    }

    public BitSetByte getBits() {
        return this;
    }

    public int getTupleSizeBound() {
        return tupleSizeBound;
    }

    public int getTupleID() {
        return tupleID;
    }
}
