/*
 * Builds relations R and S once with Loader, counts the pairs with r contained in s by brute force
 * over the stored sets, and runs Main with many combinations of options, each of which must report
 * exactly that many results as parsed by ScjTestSupport.resultSize. setsR, setsS and contained are
 * static and filled in the @BeforeClass method, so every test depends on it running first. For the
 * superset fill filter, countContained recomputes the expected count using a 16-bit
 * ModuloSignature.
 */
package edu.stanford.db.alg.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.stanford.db.alg.bit.BitSetByte;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main's joins on relations made by Loader, checked against the contained pairs counted here.
 */
public class MainJobTest {

    static List setsR, setsS;
    static long contained;

    @BeforeClass
    public static void createRelations() throws Exception {
        ScjTestSupport.run(Loader.class, "create R S -relcard 60 120 -setcard 4 12 -domain 40 -payload 10");
        setsR = ScjTestSupport.readSets("R");
        setsS = ScjTestSupport.readSets("S");
        // A target of -1 turns the fill filter off, so this counts every contained pair.
        contained = countContained(-1, 0);
        // At least one pair is needed; otherwise a join that returns nothing would pass every
        // equality check.
        assertTrue(contained > 0);
    }

    /**
     * Pairs (r, s) with r in s; with sigBits > 0 only those whose s has a modulo signature of that
     * size at least (target 1) or below (target 2) the fill.
     */
    static long countContained(int target, double fill) {
        long n = 0;
        for (Iterator s = setsS.iterator(); s.hasNext(); ) {
            Set set = (Set) s.next();
            if (target > 0) {
                // Copies the Integer set into an int[], which is what ModuloSignature takes.
                int[] elems = new int[set.size()];
                int i = 0;
                for (Iterator e = set.iterator(); e.hasNext(); )
                    elems[i++] = ((Integer) e.next()).intValue();
                BitSetByte bits = new BitSetByte(16);
                new ModuloSignature(16, 1).mapSetToPartitions(bits, 0, elems, 1, null);
                // The fill is the number of set bits over 16: 8 set bits gives 0.5, which counts
                // as at least a fill of 0.5.
                boolean above = bits.asIntSet(0, 16).length / 16.0 >= fill;
                // Target 1 keeps only the sets at or above the fill, and target 2 keeps only those
                // below it.
                if (above != (target == 1)) continue;
            }
            // Every r contained in this s counts once, so an s holding three of the r sets adds 3.
            for (Iterator r = setsR.iterator(); r.hasNext(); )
                if (set.containsAll((Set) r.next())) n++;
        }
        return n;
    }

    static void assertJoins(long expected, String[] options) throws Exception {
        for (int i = 0; i < options.length; i++) {
            // Each option string is a separate run of Main on R and S, and the failure message
            // includes that run's output.
            String out = ScjTestSupport.run(Main.class, "R S " + options[i]);
            assertEquals(options[i] + "\n" + out, expected, ScjTestSupport.resultSize(out));
        }
    }

    @Test
    public void joinMethodsAlone() throws Exception {
        // Each join method runs with no partitioning function.
        assertJoins(contained, new String[] {"-f sigHashtree", "-f sigNestedLoop", "-f tupleNestedLoop",
                                             "-f tupleHashtree", "-f apsjHashtree"});
    }

    @Test
    public void partitioningFunctionThenJoinMethod() throws Exception {
        // One or two partitioning functions, then a join method; every combination must find
        // exactly the same pairs.
        assertJoins(contained, new String[] {"-f LSJ -f sigHashtree", "-f PSJ -f sigHashtree", "-f DCJ -f sigHashtree",
                                             "-f ADCJ -f sigHashtree", "-f ADCJsmall -f sigHashtree",
                                             "-f APSJ -f sigHashtree", "-f APSJsmall -f sigHashtree",
                                             "-f LSJ -f tupleNestedLoop", "-f DCJ -f tupleHashtree",
                                             "-f ADCJsmall -f sigNestedLoop", "-f APSJ -f tupleNestedLoop", "-f APSJsmall -f sigNestedLoop",
                                             "-f PSJ -f tupleHashtree", "-f PSJ -f LSJ -f sigHashtree",
                                             "-f PSJ -f DCJ -f tupleNestedLoop"});
    }

    @Test
    public void verificationModesAndAlgorithms() throws Exception {
        String[] modes = {"inline", "post", "part", "block", "mem"};
        String[] algs = {"dynamic", "scan", "indexScan"};
        // 5 modes × 3 algorithms gives 15 runs with PSJ and sigHashtree.
        for (int i = 0; i < modes.length; i++)
            for (int j = 0; j < algs.length; j++)
                assertJoins(contained, new String[] {"-verify " + modes[i] + " -verifyAlg " + algs[j] + " -f PSJ -f sigHashtree"});
        // a block size of 0 verifies after every candidate; little memory makes dynamic verification evict
        assertJoins(contained, new String[] {"-verify block -verifyBlockSize 0 -f sigNestedLoop",
                                             "-verify mem -verifyBlockSize 0 -verifyAlg scan -f sigHashtree",
                                             "-verify post -verifyAlg dynamic -mem 0.001 -f sigHashtree"});
        // skip and writeOnly must report 0 results, not the contained count.
        assertJoins(0, new String[] {"-verify skip -f sigHashtree", "-verify writeOnly -f PSJ -f sigHashtree"});
    }

    @Test
    public void materializationBeforeJoining() throws Exception {
        String[] modes = {"none", "disk", "mem"};
        for (int i = 0; i < modes.length; i++)
            assertJoins(contained, new String[] {"-materialize " + modes[i] + " -f tupleNestedLoop",
                                                 "-materialize " + modes[i] + " -f tupleHashtree",
                                                 "-materialize " + modes[i] + " -f PSJ -f sigHashtree",
                                                 "-materialize " + modes[i] + " -f PSJ -f tupleNestedLoop",
                                                 "-sig 0 -materialize " + modes[i] + " -f sigHashtree"});
    }

    @Test
    public void supersetFillFilter() throws Exception {
        long above = countContained(1, 0.5), below = countContained(2, 0.5);
        // Both counts must be non-zero, so that filtering above or below 0.5 gives a result
        // different from no filtering.
        assertTrue(above > 0 && below > 0);
        // With fillTarget none, the fill value has no effect and every contained pair is returned.
        assertJoins(contained, new String[] {"-sig 16 -fillTarget none -fill 0.5 -f sigHashtree"});
        assertJoins(above, new String[] {"-sig 16 -fillTarget above -fill 0.5 -f sigHashtree",
                                         "-sig 16 -fillTarget above -fill 0.5 -f PSJ -f sigNestedLoop"});
        assertJoins(below, new String[] {"-sig 16 -fillTarget below -fill 0.5 -f sigHashtree"});
    }

    @Test
    public void pseudoSignaturesAndOtherSizes() throws Exception {
        // -sig 0 runs each join with pseudo signatures; the remaining runs vary the signature
        // size, partition count, memory, sample rate and cache.
        assertJoins(contained, new String[] {"-sig 0 -f sigHashtree", "-sig 0 -f sigNestedLoop", "-sig 0 -f LSJ -f sigHashtree",
                                             "-sig 0 -verify part -f PSJ -f sigHashtree", "-sig 0 -verify post -f sigHashtree",
                                             "-sig 0 -verify block -verifyAlg dynamic -f sigNestedLoop",
                                             "-sig 64 -part 8 -mem 0.01 -sample 0.5 -dbcache 2 -f DCJ -f sigHashtree",
                                             "-sig 8 -part 4 -sample 1 -f APSJ -f sigNestedLoop",
                                             "-sig 8 -materialize disk -f PSJ -f LSJ -f sigHashtree"});
    }
}
