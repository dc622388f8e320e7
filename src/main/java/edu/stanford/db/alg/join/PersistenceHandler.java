/*
 * Converts tuples to byte arrays and back; decoding also receives the tuple ID.
 */
package edu.stanford.db.alg.join;

public interface PersistenceHandler {

    public Tuple bytesToTuple(int id, byte[] bytes);

    public byte[] tupleToBytes(Tuple tuple);

}
