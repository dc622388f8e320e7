/*
 * Measures how strongly hashed buckets co-occur across records. add hashes each record's elements
 * into buckets and counts, per bucket and per bucket pair, the records that hit them. done scores
 * each pair by its lift, adds that score to both buckets' penalties, sorts buckets by penalty,
 * prints the lowest ones with their pairwise figures and then frees the counters, so every add and
 * getDiff call must come before done.
 */
package edu.stanford.db.alg.join;

import edu.obmera.db.util.Quicksort;

import java.util.Arrays;
import java.util.Random;

/**
 * Counts how often hashed set elements fall into each bucket and into
 * each pair of buckets, and reports the buckets with the lowest
 * pairwise correlation penalty.
 *
 */
public class BucketizerH  {

    static final double THRESHOLD = 0.1;
        
    int buckets;
    public BucketizerH(int buckets) {
        this.buckets = buckets;
        scount = new int[buckets];
        // Pair counts form a flattened buckets × buckets matrix addressed by pos; only cells whose
        // first index is below the second are filled.
        pcountSize = buckets * buckets;
        pcount = new int[pcountSize];
        rejected = new boolean[buckets];
        penalty = new double[buckets];
        locidx = new int[buckets];
        tmp = new boolean[buckets];
        ctmp = new int[buckets];
    }
    
    int[] scount;
    int[] pcount; 
    int pcountSize;
    
    boolean[] rejected;
    double[] penalty;

    boolean[] tmp;
    int[] ctmp;

    int[] locidx;
    
    /**
     * Returns the lift P(b1,b2)/(P(b1)P(b2)), while diff only feeds the debug print. Callers pass
     * b1 < b2 to match the cells add fills. Example: total=100, counts 20 and 10 and a pair count
     * of 4 give 0.04/0.02 = 2.
     */
    double getDiff(int b1, int b2, boolean debug) {
        double pB1B2 = ((double) pcount[pos(b1,b2)])/total;
        double pB1 = ((double) scount[b1])/total, pB2 = ((double) scount[b2])/total;
        double diff = (pB1B2 - pB1 * pB2)/pB1B2;
        double hr = pB1B2/(pB1*pB2);
        if (debug) {
            System.err.println("" + b1 + "x" + b2 + ": pA=" + pB1 + ", pB=" + pB2 + ", pAB=" + pB1B2 + ", pA*pB=" + pB1*pB2 
                    + ", diff=" + diff + ", div=" + hr);
        }
        return hr;
    }
    
    public void done() {
        for (int i = 0; i < buckets; i++) {
            if (!rejected[i]) {
                for (int j = i+1; j < buckets; j++) {
                    // Only the j side is rejected here, and a rejected bucket is then skipped both
                    // as j and as i in later rows.
                    if (scount[j] == 0) {
                        rejected[j] = true;
                    }
                    
                    if (!rejected[j]) {
                        double hr = getDiff(i,j, false);
                        // Pairs never seen together give 0 and add nothing.
                        if (hr > 0) {
                            penalty[i] += hr;
                            penalty[j] += hr;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < buckets; i++) {
            locidx[i] = i;
        }
        // sort bucket indexes by increasing penalty
        Quicksort.sort(new Quicksort.CS() {
            // compare and swap receive positions in locidx: compare reads penalties through
            // locidx, and swap permutes only locidx, leaving penalty in bucket order.
            public int compare(int i, int j) {
                double pi = penalty[locidx[i]];
                double pj = penalty[locidx[j]];
                if (pi < pj) return -1;
                else if (pi > pj) return 1;
                else return 0;
            }
            public void swap(int i, int j) {
                int tmp = locidx[i];
                locidx[i] = locidx[j]; 
                locidx[j] = tmp;
            }
        }, 0, buckets);
        // Reports the 32 best buckets, or every bucket when there are fewer.
        int reported = Math.min(32, buckets);
        for (int i = 0; i < reported; i++) {
            System.err.println("Best " + i + ": " + locidx[i] + ", penalty: " + penalty[locidx[i]]);
        }
        for (int i = 0; i < reported; i++) {
            for (int j = i+1; j < reported; j++) {
                // Orders the pair so that getDiff reads the cell add filled.
                int lower = locidx[i] < locidx[j] ? locidx[i] : locidx[j];
                int higher = locidx[i] < locidx[j] ? locidx[j] : locidx[i];
                getDiff(lower,higher, true);
            }
        }
        
        // Now unused anymore
        scount = null;
        // Runs only after the debug getDiff calls, which still need the counts.
        pcount = null;
        tmp = null;
        ctmp = null;
    }

    int total;
    
    public int pos(int i, int j) {
        return i + j*buckets;
    }
    
    public void add(int[] obj) {
        total++;
        // tmp marks each bucket once per record, so repeated buckets count once. The ascending
        // scan into ctmp keeps ctmp[i] < ctmp[k] in the pair keys.
        Arrays.fill(tmp, false);
        for (int i = 0; i < obj.length; i++) {
            int bucket = HJUtil.hash(obj[i]) % buckets;
            tmp[bucket] = true;
        }
        int j = 0;
        for (int i = 0; i < buckets; i++) {
            if (tmp[i]) {
                ctmp[j++] = i;
                scount[i]++;
            }
        }
        for (int i = 0; i < j; i++) {
            for (int k = i+1; k < j; k++) {
                pcount[pos(ctmp[i],ctmp[k])]++;
            }
        }
    }

    Random rnd = new Random(150775L);
    
    /**
     * Test the Bucketizer with B buckets and N generated records.
     */
    public static void main(String[] args) throws Exception {
        int B = Integer.parseInt(args[0]);
        int N = Integer.parseInt(args[1]);
        
        BucketizerH bk = new BucketizerH(B);
        Generator gen = new Generator();
        
        for (int i = 0; i < N; i++) {
            bk.add(gen.generateIntArray(0));
        }

        bk.done();
    }

    
}
