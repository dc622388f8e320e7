/*
 * Runs Loader create with various options, reads the stored sets back with
 * ScjTestSupport.readSets, and checks the number of sets, the range of set sizes and the range of
 * elements. It also compares dump output line by line with the stored sets, and runs Loader and
 * Main with bad arguments in a child process, where they must exit with status 1 and print their
 * usage.
 */
package edu.stanford.db.alg.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/**
 * Loader create and dump, and the usage paths of Loader and Main.
 */
public class LoaderJobTest {

    /**
     * Every bound is inclusive; elements are read as Integer, and the relation must hold exactly
     * size sets.
     */
    static void assertCards(List sets, int size, int minCard, int maxCard, int minElem, int maxElem) {
        assertEquals(size, sets.size());
        for (Iterator it = sets.iterator(); it.hasNext(); ) {
            Set set = (Set) it.next();
            assertTrue(set.toString(), set.size() >= minCard && set.size() <= maxCard);
            for (Iterator e = set.iterator(); e.hasNext(); ) {
                int v = ((Integer) e.next()).intValue();
                assertTrue(set.toString(), v >= minElem && v <= maxElem);
            }
        }
    }

    /**
     * The timeout turns a create that never ends into a failure instead of a hang.
     */
    @Test(timeout = 60000)
    public void createStoresRelationsAsOptionsSay() throws Exception {
        // a uniform deviation of 1 gives cardinalities avg-1 or avg
        ScjTestSupport.run(Loader.class, "create LA LB -relcard 30 40 -setcard 5 9 -cdist u u -udeviation 1 1 -domain 50 -payload 3");
        // Average 5 with deviation 1 gives sizes 4..5, and average 9 gives 8..9; a domain of 50
        // gives elements 0..49.
        assertCards(ScjTestSupport.readSets("LA"), 30, 4, 5, 0, 49);
        assertCards(ScjTestSupport.readSets("LB"), 40, 8, 9, 0, 49);

        // a second create replaces the relations
        ScjTestSupport.run(Loader.class, "create LA LB -relcard 20 25 -setcard 3 6 -cdist p g -gdeviation 1 2 -zskew 0.5 0.5 -domain 30");
        // For these distributions only loose bounds are checked: at least one element, and at most
        // 30 (the domain size) in LA or 12 in LB.
        assertCards(ScjTestSupport.readSets("LA"), 20, 1, 30, 0, 29);
        assertCards(ScjTestSupport.readSets("LB"), 25, 1, 12, 0, 29);

        ScjTestSupport.run(Loader.class, "create LA LB -relcard 20 25 -setcard 3 6 -cdist z z -domain 30 -vdist g -vdeviation 5");
        // The element range checked here reaches 30.
        assertCards(ScjTestSupport.readSets("LB"), 25, 1, 30, 0, 30);

        // half of each set (rounded down) comes from the correlated top 20 of the domain
        ScjTestSupport.run(Loader.class, "create LA LB -relcard 20 25 -setcard 4 8 -cdist u u -udeviation 1 1 -domain 100 -cfactor 0.5 -cportion 20");
        List sets = ScjTestSupport.readSets("LB");
        // Average 8 with deviation 1 gives sizes 7..8.
        assertCards(sets, 25, 7, 8, 0, 100);
        for (Iterator it = sets.iterator(); it.hasNext(); ) {
            Set set = (Set) it.next();
            int top = 0;
            for (Iterator e = set.iterator(); e.hasNext(); )
                if (((Integer) e.next()).intValue() > 80) top++;
            // Integer division rounds down: a 7-element set needs at least 3 values above 80.
            assertTrue(set.toString(), top >= set.size() / 2);
        }

        // a uniform deviation above the average gives no empty sets
        ScjTestSupport.run(Loader.class, "create LA LB -relcard 30 40 -setcard 2 3 -cdist u u -udeviation 6 5 -domain 50");
        // Average 2 with deviation 6 still gives sizes of at least 1, at most 7.
        assertCards(ScjTestSupport.readSets("LA"), 30, 1, 7, 0, 49);
        // a value distribution with no rule fails instead of looping
        try {
            ScjTestSupport.run(Loader.class, "create LA LB -relcard 3 3 -setcard 2 2 -domain 50 -vdist z");
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void dumpPrintsEveryTupleAndTheCount() throws Exception {
        ScjTestSupport.run(Loader.class, "create DA DB -relcard 12 5 -setcard 3 4 -domain 20 -payload 2");
        List sets = ScjTestSupport.readSets("DA");
        String out = ScjTestSupport.run(Loader.class, "dump DA");
        // Keeps only the tuple lines; any other output is ignored.
        List lines = new ArrayList();
        String[] all = out.split("\n");
        for (int i = 0; i < all.length; i++)
            if (all[i].startsWith("Tuple: "))
                lines.add(all[i]);
        assertEquals(12, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            Set set = (Set) sets.get(i);
            // The i-th tuple line must carry ID i and the size of the i-th stored set, so dump
            // keeps the stored order.
            assertTrue(line, line.startsWith("Tuple: ID=" + i + " " + set.size() + "[["));
            // The elements between "[[" and "]]" are space-separated; each must be in the stored
            // set, in strictly ascending order.
            String[] elems = line.substring(line.indexOf("[[") + 2, line.indexOf("]]")).split(" ");
            assertEquals(set.size(), elems.length);
            for (int j = 0; j < elems.length; j++) {
                assertTrue(line, set.contains(Integer.valueOf(elems[j])));
                if (j > 0) assertTrue(line, Integer.parseInt(elems[j - 1]) < Integer.parseInt(elems[j]));
            }
        }
        assertTrue(out, out.contains("Total: 12 elements"));
    }

    @Test
    public void wrongArgumentsPrintTheUsage() throws Exception {
        // The cases are: no arguments, an unknown command, missing relation names, a dump without
        // a name, an unknown option, and an unknown distribution letter.
        String[] loader = {"", "load R", "create R", "dump", "create UA UB -foo 1", "create UA UB -cdist x u"};
        for (int i = 0; i < loader.length; i++) {
            String out = ScjTestSupport.runChild(Loader.class, loader[i]);
            // Output from runChild must begin with "exit 1" and contain the usage text.
            assertTrue(loader[i] + ": " + out, out.startsWith("exit 1\n") && out.contains("Usage: create <R> <S>"));
        }
        // The Main cases cover no arguments, -f without a value, an unknown option, an unknown
        // method, and a bad value for each of -verify, -verifyAlg, -materialize and -fillTarget.
        String[] main = {"", "UA UB -f", "UA UB -foo 1 -f sigHashtree", "UA UB -f nope",
                         "UA UB -verify maybe -f sigHashtree", "UA UB -verifyAlg x -f sigHashtree",
                         "UA UB -materialize x -f sigHashtree", "UA UB -fillTarget x -f sigHashtree"};
        for (int i = 0; i < main.length; i++) {
            String out = ScjTestSupport.runChild(Main.class, main[i]);
            assertTrue(main[i] + ": " + out, out.startsWith("exit 1\n") && out.contains("Usage: <R> <S>"));
        }
    }
}
