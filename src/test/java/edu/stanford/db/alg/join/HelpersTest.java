/*
 * Checks the helpers the joins use against brute force or hand-worked values: IntMap, a Hashtree
 * driven through a callback, HJUtil's set, subset and prime helpers, range-limited subset checks
 * on BitSetByte, AndOrFunction, ChooseMOfN, and the sorting of LSJ probes. Inputs are either small
 * literals or drawn from a Random with a fixed seed, so every run sees the same data.
 */
package edu.stanford.db.alg.join;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.obmera.db.mining.hashtree.Hashtree;
import edu.obmera.db.util.IntMap;
import edu.stanford.db.alg.bit.BitSetByte;
import edu.stanford.db.alg.util.ChooseMOfN;
import edu.stanford.db.util.IntHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.junit.Test;

/**
 * The helpers the joins rest on.
 */
public class HelpersTest {

    @Test
    public void intMapRehashesAndSortsEntries() {
        // The map is built with 0 passed to its constructor, yet all 500 entries below must still
        // be stored and found.
        IntMap map = new IntMap(0);
        Random rnd = new Random(7);
        int[] keys = new int[500];
        for (int i = 0; i < keys.length; i++) {
            // Index 0 always holds -1, so a negative key is always present; the size check of 500
            // relies on the seeded random keys being distinct.
            keys[i] = i == 0 ? -1 : rnd.nextInt();
            map.put(keys[i], "v" + keys[i]);
        }
        // put on an existing key returns the old value and replaces it without adding an entry, so
        // the size stays 500.
        assertEquals("v" + keys[3], map.put(keys[3], "again"));
        assertEquals(500, map.size());
        for (int i = 0; i < keys.length; i++)
            assertEquals(i == 3 ? "again" : "v" + keys[i], map.get(keys[i]));
        assertNull(map.get(12345));

        // getKeys and getValues must list entries in the same order, so that values[i] belongs to
        // got[i].
        int[] got = map.getKeys();
        Object[] values = new Object[got.length];
        map.getValues(values);
        for (int i = 0; i < got.length; i++)
            assertEquals(map.get(got[i]), values[i]);

        // Starting from Long.MIN_VALUE lets any int key, even Integer.MIN_VALUE, pass the first
        // check; the strict > then requires ascending, distinct keys.
        long last = Long.MIN_VALUE;
        int n = 0;
        for (Iterator it = map.sortedEntrySetIterator(); it.hasNext(); n++) {
            Map.Entry e = (Map.Entry) it.next();
            int key = ((IntHolder) e.getKey()).getValue();
            assertTrue(key > last);
            assertEquals(String.valueOf(key), e.getKey().toString());
            assertEquals(map.get(key), e.getValue());
            last = key;
        }
        assertEquals(500, n);
    }

    /**
     * Stores int arrays; reports every (stored, probe) pair it is handed as contained.
     */
    static class SetCallback implements Hashtree.Callback {
        /**
         * Entries are "r<s" strings built from int[] toString, which is identity-based, so they
         * match only when the same array objects are paired; expected below uses those same
         * objects.
         */
        Set found = new HashSet();

        public int[] extractOrderedInts(Object o) { return (int[]) o; }

        public void addHashtreeMatch(Object r, Object s) { found.add(r + "<" + s); }

        /**
         * Records the pair only when r really is a subset of s, and returns whether it was
         * recorded.
         */
        public boolean addPossibleHashtreeMatch(Object r, Object s) {
            if (!HJUtil.isSubsetOf((int[]) r, (int[]) s)) return false;
            addHashtreeMatch(r, s);
            return true;
        }
    }

    @Test
    public void hashtreeFindsExactlyTheStoredSubsets() {
        Random rnd = new Random(3);
        List sets = new ArrayList();
        for (int i = 0; i < 200; i++) {
            // Each set draws 1 to 4 values from 0..7; toSet sorts them and drops duplicates, so
            // the stored set may be shorter.
            int[] set = new int[1 + rnd.nextInt(4)];
            for (int j = 0; j < set.length; j++) set[j] = rnd.nextInt(8);
            sets.add(HJUtil.toSet(set));
        }
        SetCallback cb = new SetCallback();
        Hashtree tree = new Hashtree(cb);
        // The first 150 sets are stored in the tree and the last 50 are probed against it.
        tree.join(sets.subList(0, 150).iterator(), sets.subList(150, 200).iterator());
        assertTrue(tree.getNodeCount() > 1);
        // Brute force over all 150 × 50 pairs gives the exact set the tree must report, with
        // nothing missing and nothing extra.
        Set expected = new HashSet();
        for (int i = 0; i < 150; i++)
            for (int j = 150; j < 200; j++)
                if (HJUtil.isSubsetOf((int[]) sets.get(i), (int[]) sets.get(j)))
                    expected.add(sets.get(i) + "<" + sets.get(j));
        assertEquals(expected, cb.found);
        assertEquals(expected.size(), tree.getMatchCount());
    }

    @Test
    public void subsetAndPrimeHelpers() {
        assertTrue(HJUtil.isSubsetOf(new int[] {}, new int[] {1}));
        assertTrue(HJUtil.isSubsetOf(new int[] {2, 5}, new int[] {1, 2, 3, 5}));
        assertFalse(HJUtil.isSubsetOf(new int[] {2, 4}, new int[] {1, 2, 3, 5}));
        assertFalse(HJUtil.isSubsetOf(new int[] {6}, new int[] {1, 2, 3, 5}));
        assertFalse(HJUtil.isSubsetOf(new int[] {1, 2}, new int[] {1}));
        assertArrayEquals(new int[] {1, 2, 3}, HJUtil.toSet(new int[] {3, 1, 3, 2, 1}));

        // a holds 24 bits and b holds 8, so bit 20 lies past b's end and reads as clear there.
        BitSetByte a = new BitSetByte(24), b = new BitSetByte(8);
        a.set(3);
        a.set(20);
        b.set(3);
        // HJUtil takes a start and a length: 0..15 covers bit 3, which is set in both, and leaves
        // out bit 20.
        assertTrue(HJUtil.isSubsetOf(a, b, 0, 16));
        // A length of 21 reaches bit 20, which b lacks.
        assertFalse(HJUtil.isSubsetOf(a, b, 0, 21));
        assertTrue(a.isSubsetOf(b, 0, 20));
        // The one-argument form covers all 24 bits of a, and so includes bit 20.
        assertFalse(a.isSubsetOf(b));
        assertTrue(b.isSubsetOf(a));

        // The result runs one prime past 10, ending at 11.
        assertArrayEquals(new int[] {2, 3, 5, 7, 11}, HJUtil.computePrimes(10));
        // 9 lies 2 from both 7 and 11 and gives 11; 8 is nearer to 7.
        assertEquals(11, HJUtil.roundToPrime(9));
        assertEquals(7, HJUtil.roundToPrime(8));
        assertEquals(13, HJUtil.roundToPrime(13));
        assertEquals(3, HJUtil.getPowerTwoBound(5));
        assertEquals(3, HJUtil.getPowerTwoBound(8));
        assertEquals(0, HJUtil.getPowerTwoBound(1));
    }

    @Test
    public void andOrFunctionFires() {
        AndOrFunction or = new AndOrFunction();
        or.addOr(new DomainElement(1, 0));
        or.addOr(new DomainElement(5, 0));
        assertTrue(or.fires(new int[] {0, 5}));
        assertFalse(or.fires(new int[] {0, 2, 4}));

        // (1 | 2) & 3
        AndOrFunction f = new AndOrFunction();
        f.addOr(new DomainElement(1, 0));
        f.addOr(new DomainElement(2, 0));
        f.addAnd(new DomainElement(3, 0));
        assertTrue(f.fires(new int[] {1, 3}));
        assertTrue(f.fires(new int[] {2, 3, 9}));
        assertFalse(f.fires(new int[] {1, 2}));
        assertFalse(f.fires(new int[] {3}));
        // A function with no elements fires on no set.
        assertFalse(new AndOrFunction().fires(new int[] {1}));
    }

    @Test
    public void chooseMOfNSequence() {
        List seq = new ArrayList();
        for (ChooseMOfN it = new ChooseMOfN(2, 4); it.hasNext(); )
            seq.add(it.next().toString());
        // Choices come out in lexicographic order of their indexes.
        assertEquals("[{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}]", seq.toString());
        // Choosing 3 of 2 gives no choices at all; choosing 0 of 3 gives exactly one, the empty
        // set.
        assertFalse(new ChooseMOfN(3, 2).hasNext());
        ChooseMOfN none = new ChooseMOfN(0, 3);
        assertEquals("{}", none.next().toString());
        assertFalse(none.hasNext());
    }

    @Test
    public void lsjSortsItsProbes() {
        LSJ lsj = new LSJ();
        // The no-argument constructor leaves params unset, so it is filled in before
        // probabilityMatcher is called.
        lsj.params = new JoinParams(null, null);
        // probe prime counts for which Probe.compareTo is not transitive
        Object[] probes = lsj.probabilityMatcher(0.07603416461731938);
        assertEquals(64, probes.length);
    }
}
