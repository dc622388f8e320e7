/*
 * Runs the analysis commands through ScjTestSupport.run, which returns their printed text, and
 * pulls labelled numbers out of that text to compare with values worked out by hand. figure finds
 * a label and parses the number that follows it, and assertFigures applies figure to parallel
 * arrays of labels and expected values. The remaining checks look at the shape of the output
 * instead: how many entries are printed, their order, and their range.
 */
package edu.stanford.db.alg.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.obmera.db.util.IntMap;
import edu.obmera.db.util.Quicksort;
import edu.stanford.db.alg.util.ChooseMOfN;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/**
 * The analysis commands, against figures worked out by hand.
 */
public class AnalysisJobTest {

    /**
     * Takes the first occurrence of label, drops any leading colons, equals signs and spaces after
     * it, and parses the text up to the next whitespace or comma; "Comparison  factor: 0.75, ..."
     * gives 0.75. Because indexOf takes the first match, a label that begins another label's text
     * matches whichever of them appears first in out.
     */
    static double figure(String out, String label) {
        int at = out.indexOf(label);
        assertTrue(label + " in " + out, at >= 0);
        String rest = out.substring(at + label.length()).replaceFirst("^[:= ]+", "");
        return Double.parseDouble(rest.split("[\\s,]")[0]);
    }

    /**
     * labels[i] is checked against values[i] to within 1e-9, so values must be at least as long as
     * labels.
     */
    static void assertFigures(Class cls, String args, String[] labels, double[] values) throws Exception {
        String out = ScjTestSupport.run(cls, args);
        for (int i = 0; i < labels.length; i++)
            assertEquals(cls.getName() + " " + args + ": " + labels[i], values[i], figure(out, labels[i]), 1e-9);
    }

    /**
     * COMP has two spaces between its words; figure matches it character for character.
     */
    static final String COMP = "Comparison  factor", REPL = "Replication factor";

    @Test
    public void comparisonAndReplicationFactors() throws Exception {
        // PSJ, k = 2: an S set of c elements misses a partition with chance 1/2^c. The others with
        // one element per set and k = 2 (lattice height 1): comparison 3/4, replication 5/4, or
        // 11/8 when writes weigh 3.
        assertFigures(PSJ.class, "1 2", new String[] {COMP, REPL}, new double[] {0.5, 1.0});
        assertFigures(PSJ.class, "2 2 3", new String[] {COMP, REPL}, new double[] {0.75, 1.375});
        // The approximate replication is expected as 0.5 + 0.5·√2, about 1.2071, below the exact
        // 1.25.
        assertFigures(LSJ.class, "1 2", new String[] {COMP, REPL, REPL + " (approx)"},
                      new double[] {0.75, 1.25, 0.5 + 0.5 * Math.sqrt(2)});
        assertFigures(DCJ.class, "1 2 3", new String[] {COMP, REPL + " (k=2^l)"}, new double[] {0.75, 1.375});
        assertFigures(APSJLargeDomain.class, "1 2", new String[] {COMP, REPL}, new double[] {0.75, 1.25});
        assertFigures(APSJSmallDomain.class, "1 2 3", new String[] {COMP, REPL}, new double[] {0.75, 1.375});
    }

    @Test
    public void generatorEstimatesSelectivity() throws Exception {
        // 3 of 10 elements, then 2 of the other 9: 1/15, times 5 * 7 tuples
        assertFigures(Generator.class, "10 2 3 5 7", new String[] {"Estimated selectivity is", "Estimated number of joining tuples"},
                      new double[] {1.0 / 15, 35.0 / 15});
    }

    @Test
    public void smallDomainFunctionsOnRelations() throws Exception {
        // The averages below are taken from the sets actually stored, not from the -setcard
        // arguments, so the expected figures match the relations the command reads.
        ScjTestSupport.run(Loader.class, "create SR SS -relcard 40 80 -setcard 3 6 -domain 20");
        double r = 0, s = 0;
        List setsR = ScjTestSupport.readSets("SR"), setsS = ScjTestSupport.readSets("SS");
        for (Iterator it = setsR.iterator(); it.hasNext(); ) r += ((Set) it.next()).size();
        for (Iterator it = setsS.iterator(); it.hasNext(); ) s += ((Set) it.next()).size();
        r /= setsR.size();
        s /= setsS.size();
        // k = 3: p^r = (x / (x + 2))^(1/2) with x = s/r
        double pr = Math.sqrt(s / r / (s / r + 2));
        // The trailing 3 is k, which gives the square root in pr and the three firing and joint
        // probabilities checked below.
        String out = ScjTestSupport.run(SmallDomain.class, "relations SR SS 3");
        assertEquals(1 - pr, figure(out, "Optimal hi(r)"), 1e-9);
        // Since p^s = (p^r)^(s/r), this is 1 − p^s.
        assertEquals(1 - Math.pow(pr, s / r), figure(out, "hi(s)"), 1e-9);
        // Takes the text between "Firing probabilities: [" and the next "]" and splits it on
        // spaces, giving one probability for each of the k = 3 functions.
        String[] firing = out.split("Firing probabilities: \\[")[1].split("]")[0].split(" ");
        assertEquals(3, firing.length);
        for (int i = 0; i < firing.length; i++) {
            double p = Double.parseDouble(firing[i]);
            assertTrue(p >= 0 && p <= 1);
        }
        assertEquals(3, out.split("Joint probabilities: \\[")[1].split("]")[0].split(" ").length);

        out = ScjTestSupport.run(SmallDomain.class, "synthetic 20 3 10 8");
        String[] labels = {"Comparison factor (APSJ2)", "Comparison factor (APSJ1)", "Best comp", "Comparison factor (ADCJ1)"};
        for (int i = 0; i < labels.length; i++) {
            double f = figure(out, labels[i]);
            assertTrue(labels[i] + " " + f, f > 0 && f < 1);
        }
        // APSJ2 and APSJ1 are asked for k functions, ADCJ1 for the lattice height of k
        assertEquals(out, 2, out.split("functions of 8 requested").length - 1);
        // The empty ADCJ constructor is used here only to compute the lattice height for k = 8.
        assertTrue(out, out.contains("functions of " + new ADCJ().getLatticeHeight(8) + " requested"));
        // APSJ2 pairs elements: 5 elements make 2 functions
        out = ScjTestSupport.run(SmallDomain.class, "synthetic 5 2 3 8");
        assertTrue(out, out.contains("Constructed 2 functions of 8 requested"));
    }

    @Test
    public void bucketizerRanksBucketsByPenalty() throws Exception {
        String out = ScjTestSupport.run(BucketizerH.class, "40 100");
        // Splitting on "Best N: " gives one leading piece plus one piece per entry, so 33 pieces
        // means 32 entries; each entry's penalty must be no larger than the next one's.
        String[] best = out.split("Best \\d+: ");
        assertEquals(1 + 32, best.length);
        for (int i = 2; i < best.length; i++)
            assertTrue(figure(best[i - 1], "penalty") <= figure(best[i], "penalty"));
        // One "div=" per pair of the 32 reported buckets: 32·31/2 = 496.
        assertEquals(32 * 31 / 2, out.split("div=").length - 1);

        // fewer than 32 buckets: every bucket is reported
        out = ScjTestSupport.run(BucketizerH.class, "20 100");
        assertEquals(20, out.split("Best \\d+: ").length - 1);
        assertEquals(20 * 19 / 2, out.split("div=").length - 1);
    }

    @Test
    public void smallCommandsAndSelfChecks() throws Exception {
        // Smallest b with 2^b ≥ n: 2^3 = 8 ≥ 5 and 2^7 = 128 ≥ 100.
        assertTrue(ScjTestSupport.run(HJUtil.class, "5").contains("Power two bound: 3"));
        assertTrue(ScjTestSupport.run(HJUtil.class, "100").contains("Power two bound: 7"));
        assertEquals("Bits: {0, 1}\nBits: {0, 2}\nBits: {1, 2}\n", ScjTestSupport.run(ChooseMOfN.class, "2 3"));

        // The IntMap self check must print no "PROBLEM", then 100 entries with strictly ascending
        // keys, each paired with the value "v" followed by its key.
        String out = ScjTestSupport.run(IntMap.class, "");
        assertFalse(out, out.contains("PROBLEM"));
        String[] entries = out.split("Sorted entries:\n")[1].trim().split("\n");
        assertEquals(100, entries.length);
        for (int i = 0; i < entries.length; i++) {
            String key = entries[i].split("Key=")[1].split(" ")[0];
            assertEquals("Key=" + key + " Value=v" + key, entries[i]);
            if (i > 0) assertTrue(Integer.parseInt(entries[i - 1].split("Key=")[1].split(" ")[0]) < Integer.parseInt(key));
        }

        // The Quicksort self check prints 100 numbers, one per line, and they must be in
        // non-decreasing order.
        String[] sorted = ScjTestSupport.run(Quicksort.class, "").trim().split("\n");
        assertEquals(100, sorted.length);
        for (int i = 1; i < sorted.length; i++)
            assertTrue(Integer.parseInt(sorted[i - 1]) <= Integer.parseInt(sorted[i]));
    }
}
