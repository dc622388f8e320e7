/*
 * Appends signatures to a PartitionsDb across four partitions, then reads each partition back
 * several times in mixed order and checks that IDs, size bounds and bits come back as written.
 * Partition 1 also gets a pseudo signature and an ordinary signature with bound 0. A second test
 * checks the bytes IntSetHandler writes for a tuple and how it reads a typed record.
 */
package edu.stanford.db.alg.join;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import org.junit.Test;

/**
 * The record layouts: signatures in PartitionsDb, tuples in IntSetHandler.
 */
public class PartitionsDbTest {

    /**
     * Everything about the signature follows from part and j, so it can be rebuilt when read back:
     * part 1, j 2 gives ID 102, bound 22 and bits {2, 14}.
     */
    static SignatureMem signature(int part, int j) {
        SignatureMem sig = new SignatureMem(part * 100 + j, 16, 10 * j + 2);
        sig.set(j);
        sig.set(15 - part);
        return sig;
    }

    static void assertPartition(PartitionsDb parts, int part, int count) {
        Iterator it = parts.getSignatures(part);
        for (int j = 0; j < count; j++) {
            SignatureMem sig = (SignatureMem) it.next();
            assertEquals(part * 100 + j, sig.getTupleID());
            // the bound comes back as the power of two at or above it
            assertEquals(1 << HJUtil.getPowerTwoBound(10 * j + 2), sig.getTupleSizeBound());
            assertArrayEquals(signature(part, j).asIntSet(0, 16), sig.getBits().asIntSet(0, 16));
        }
        // The two extra records of partition 1 come after its regular signatures, in the order
        // they were appended.
        if (part == 1) {
            PseudoSignature pseudo = (PseudoSignature) it.next();
            assertEquals(7, pseudo.getTupleID());
            assertArrayEquals(new int[] {3, 1000, 70000}, pseudo.getOrderedHashes());
            // an ordinary signature whose bound is 0 is not taken for a pseudo signature
            SignatureMem candidate = (SignatureMem) it.next();
            assertFalse(candidate instanceof PseudoSignature);
            assertEquals(8, candidate.getTupleID());
        }
        // Nothing may follow what was appended, so a partition that was empty yields nothing.
        assertFalse(it.hasNext());
    }

    @Test
    public void signaturesComeBackPerPartitionInAnyOrder() throws Exception {
        ScjTestSupport.baseDir();
        Loader loader = new Loader();
        // 3 signatures of 2 bytes per record, so each partition spans several records
        PartitionsDb parts = new PartitionsDb(loader.createDb("parts"), 4, 2, 4 * 30);
        // Partition 2 stays empty.
        int[] counts = {7, 4, 0, 5};
        for (int part = 0; part < counts.length; part++)
            for (int j = 0; j < counts[part]; j++)
                parts.append(part, signature(part, j));
        parts.append(1, new PseudoSignature(7, new int[] {3, 1000, 70000}));
        parts.append(1, new SignatureMem(8, 16, 0));
        parts.appendDone();
        // Partition 1 holds 4 regular signatures plus the two extra records.
        assertEquals(6, parts.size(1));

        for (int part = 0; part < counts.length; part++)
            assertPartition(parts, part, counts[part]);
        // Partition 1 is read again after the others, so reading a partition must not depend on
        // the reads that came before it.
        int[] order = {3, 1, 0, 2, 1};
        for (int i = 0; i < order.length; i++)
            assertPartition(parts, order[i], counts[order[i]]);
        assertEquals(7, parts.getListOfSignatures(0).size());
        loader.close();
    }

    @Test
    public void intSetHandlerLayout() {
        IntSetHandler handler = new IntSetHandler();
        byte[] bytes = handler.tupleToBytes(new TupleMem(5, new int[] {1, 258, -2}, new byte[] {9, 8}));
        // The record must equal this array byte for byte.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 1, 2, -1, -1, -1, -2, 9, 8}, bytes);
        // Reading the same bytes back with ID 5 restores the hashes in their stored order and the
        // payload.
        Tuple t = handler.bytesToTuple(5, bytes);
        assertEquals(5, t.getID());
        assertArrayEquals(new int[] {1, 258, -2}, t.getUnorderedHashes());
        assertArrayEquals(new byte[] {9, 8}, t.getPayload());

        // typed: two words per element, the hash is the second; nothing after them is no payload
        byte[] typed = {0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 7, 0, 0, 0, 4, 0, 0, 0, 7, 0, 1, 0, 0};
        t = handler.bytesToTuple(9, typed);
        assertArrayEquals(new int[] {4, 65536}, t.getUnorderedHashes());
        assertNull(t.getPayload());
        // Both hashes, 4 and 65536, are in {4, 5, 65536}.
        assertTrue(t.isContainedIn(new TupleMem(1, new int[] {4, 5, 65536}, null)));
        assertEquals(8 + 8 + 0, JoinParams.getTupleByteLen(t));
    }
}
