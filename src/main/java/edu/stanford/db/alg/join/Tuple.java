/*
 * Describes a set-valued tuple: an ID and payload, its elements as unordered or ordered hashes or
 * items, and a brute-force containment test.
 */
package edu.stanford.db.alg.join;

public interface Tuple {

    public int getID();
    public int getSetSize();
    public byte[] getPayload();

    public int[] getUnorderedHashes();
    public int[] getOrderedHashes();

    public Object[] getUnorderedItems();
    public Object[] getOrderedItems();

    /************************ Brute force functions ****************/
    public boolean isContainedIn(Tuple tup);

}
