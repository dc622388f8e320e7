/*
 * Gathers sampling statistics over two relations for a set-containment join. Each inner
 * SingleRelation either draws a reproducible random sample of tuple positions or scans the whole
 * relation. From those tuples it builds averages of set size, bucket histograms of element hashes
 * and a per-element domain distribution. The constructor then merges both domain distributions and
 * indexes them by element value. The per-relation getters take 0 for the first relation and 1 for
 * the second. Debug level above 0 prints the summary to standard error, and above 1 also the
 * merged distribution.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.util.IntHolder;
import edu.obmera.db.util.IntMap;
import edu.obmera.db.util.Quicksort;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class Sample {
    /**
     * Statistics for the first (R) and second (S) relation, both fully computed in the constructor
     * before any getter can run.
     */
    SingleRelation statR, statS;
    SingleRelation[] stat; // [0] -> statR, [1] -> statS
    /**
     * Merged distribution from both relations; domainMap holds the same elements keyed by value,
     * so the two must be rebuilt together.
     */
    DomainElement[] domainDist;
    IntMap domainMap;
    JoinParams params;

    /**
     * Read by every SingleRelation constructor; when true each one also tallies how many sampled
     * sets have each cardinality and prints that table sorted by cardinality.
     */
    boolean drawCardDistribution = false;

    public Sample(Relation R1, Relation R2, double fraction, JoinParams params) {
        this.params = params;
        statR = new SingleRelation(R1, fraction);
        statS = new SingleRelation(R2, fraction);
        stat = new SingleRelation[2];
        stat[0] = statR;
        stat[1] = statS;

        // Merging can only happen after both SingleRelation objects exist, since it reads each
        // one's normalized domain map.
        domainDist = SmallDomain.joinDomains(statR.domain, statS.domain);
        domainMap = new IntMap();
        for (int i = 0; i < domainDist.length; i++)
            domainMap.put(domainDist[i].getValue(), domainDist[i]);

        if (params.getDebugLevel() > 0) {
            System.err.println("Sampled over " + statR.relSize + "x" + statS.relSize + " " +
                    "(sample size: " + fraction + ")"+
                    ", avg set cards (" + getAvgSetCard(0) + ", " + getAvgSetCard(1) + ")" +
                    ", square mean set cards (" + getSquareMeanSetCard(0) + ", "
                    + getSquareMeanSetCard(1) + ")"+
                    ", max set cards (" + getMaxSetCard(0) + ", " + getMaxSetCard(1) + ")"+
                    ", suggested sig size: " + suggestedSignatureSize() +
                    ", used domain size: " + getExpectedDomainSize());
        }
        if (params.getDebugLevel() > 1)
            System.err.println("Domain distribution: " + DomainElement.toString(domainDist));
    }

    /**
     * Stores each hash as a key with an empty-string value, so repeated hashes collapse into one
     * entry and the map acts as a set.
     */
    void addItems(Tuple t, IntMap map) {
        int[] hashes = t.getUnorderedHashes();
        for (int i = 0; i < hashes.length; i++) {
            map.put(hashes[i], "");
        }
    }

    public DomainElement[] getDomainDistribution() {
        return domainDist;
    }

    public IntMap getDomainMap() {
        return domainMap;
    }

    public int getExpectedDomainSize() {
        return domainDist.length;
    }

    // Rounds the maximum set cardinality of the second relation up to the next multiple of 8
    public int suggestedSignatureSize() {
        // Traced: a maximum of 13 gives 13 % 8 = 5 and returns 13 + 3 = 16; a maximum of 16 gives
        // modulus 0 and returns 24.
        int max = (int) Math.ceil(getMaxSetCard(1));
        int modulus = max % 8;
        return(max + (8 - modulus));
    }

    public double getAvgSetCard(int relation) {
        return stat[relation].avgSetCard;
    }

    public double getMaxSetCard(int relation) {
        return stat[relation].maxSetCard;
    }

    public double getSquareMeanSetCard(int relation) {
        return stat[relation].squareMeanSetCard;
    }

    public double[] getPrepart(int relation) {
        return stat[relation].prepart;
    }

    public double[] getPAll(int relation) {
        return stat[relation].pAll;
    }

    public double getAvgSetPairsCard(int relation) {
        return stat[relation].avgSetPairsCard;
    }

    public double getCardRatio() {
        // Average set size of the first relation over that of the second, e.g. 6.0 / 3.0 = 2.0; a
        // zero average for the second yields infinity or NaN under double division.
        return statR.avgSetCard / statS.avgSetCard;
    }

    public int getR1Size() { return statR.relSize; }
    public int getR2Size() { return statS.relSize; }

    /**
     * Computes every statistic for one relation inside its constructor; as an inner class it reads
     * the outer drawCardDistribution flag.
     */
    class SingleRelation {
        double avgSetCard;
        double squareMeanSetCard;
        double avgSetPairsCard;
        double maxSetCard;
        int relSize;
        int avgOneBits;
        Relation R;
        IntMap domain;
        double[] prepart, pAll;

        public SingleRelation(Relation r, double fraction) {
            this.domain = new IntMap();

            // 100 * 50 = 5000 buckets; each element hash picks its bucket by remainder.
            this.prepart = new double[100 * 50];
            this.pAll = new double[prepart.length];

            IntMap cardMap = new IntMap();

            // Fixed seed, so the same relation size and fraction always sample the same positions.
            Random r1 = new Random(100173L);

            relSize = r.size();

            int samples = 0;
            boolean useRandom = fraction < 1.0;
            int[] randoms = null;
            Iterator tuplesIter = null;
            // A fraction of 1.0 or more, or of 0.0 or less, falls through to a full scan.
            // Positions are drawn with replacement, so a tuple can be sampled twice. With 1000
            // tuples and fraction 0.1, 100 positions are drawn and then sorted so tuples are
            // fetched in ascending order.
            if (useRandom && fraction > 0.0) {
                samples = (int) Math.round((double) relSize * fraction);
                randoms = new int[samples];
                for (int i = 0; i < samples; i++) {
                    randoms[i] = r1.nextInt(relSize);
                }
                Arrays.sort(randoms);
            } else {
                tuplesIter = r.getTuples();
                samples = r.size();
            }

            // Running sums over the sampled sets: n1 of sizes, n2 of unordered element pairs, n3
            // of squared sizes.
            long n1 = 0L, n2 = 0L, n3 = 0L;

            BucketizerH bu = new BucketizerH(70);

            for(int j = 0; j < samples; j++) {
                Tuple tuple;
                if (tuplesIter != null)
                    tuple = (Tuple) tuplesIter.next();
                else 
                    tuple = r.getTuple(randoms[j]);
                
                int[] hashes = tuple.getUnorderedHashes();
                bu.add(hashes);

                int cardS = hashes.length;
                n1 += cardS;
                // A set of 4 elements adds 4 * 3 / 2 = 6 pairs; the product is computed in int
                // before it is added to the long.
                n2 += cardS * (cardS-1) / 2;
                n3 += cardS * cardS;

                if (cardS > maxSetCard)
                    maxSetCard = cardS;

                // Accumulated per tuple here and normalized by the sample count once the loop
                // ends.
                SmallDomain.addToDist(tuple, domain);

                if (drawCardDistribution) {
                    IntHolder cardHolder = (IntHolder) cardMap.get(cardS);
                    if (cardHolder == null)
                        cardMap.put(cardS, cardHolder = new IntHolder(0));
                    cardHolder.inc();
                }

                // prepart counts hashed elements per bucket; pAll counts sets whose highest bucket lies below each index
                int maxIx = 0;
                for (int i = 0; i < cardS; i++) {
                    int hashV = hashes[i] % prepart.length;
                    prepart[hashV]++;
                    maxIx = (hashV > maxIx) ? hashV : maxIx;
                }

                // If a set's highest bucket is 10, every pAll entry from 11 to 4999 gains one; an
                // empty set leaves maxIx at 0 and is counted from index 1.
                for (int i = maxIx + 1; i < prepart.length; i++) {
                    pAll[i]++;
                }


            }

            // Turns counts into per-sample fractions; with zero samples these divisions, like the
            // averages below, give NaN.
            for (int i = 0; i < prepart.length; i++) {
                prepart[i] /= samples;
                pAll[i] /= samples;
            }

            avgSetCard = (double) n1 / (double) samples;
            // Root of the mean squared size: sizes 2 and 4 give sqrt((4 + 16) / 2) ≈ 3.16, above
            // their plain average of 3.
            squareMeanSetCard = Math.sqrt((double) n3 / (double) samples);
            avgSetPairsCard = (double) n2 / (double) samples;

            SmallDomain.normalizeDist(domain, samples);

            if (drawCardDistribution) {
                int[] cards = new int[cardMap.size()];
                int[] hits = new int[cardMap.size()];

                int cnt = 0;
                Iterator cmIter = cardMap.entrySetIterator();
                while (cmIter.hasNext()) {
                    Map.Entry e = (Map.Entry) cmIter.next();
                    cards[cnt] = ((IntHolder) e.getKey()).getValue();
                    hits[cnt] = ((IntHolder) e.getValue()).getValue();
                    cnt++;
                }

                // Orders the table by cardinality, while IntSorter.swap keeps each hit count next
                // to its cardinality.
                Quicksort.sort(new IntSorter(cards, hits), 0, cnt);

                for (int i = 0; i < cnt; i++) {
                    System.err.println("card=" + cards[i] + " count=" + hits[i]);
                }

                return;
            }

        }
    }

    /**
     * Quicksort adapter that compares by keys alone but swaps keys and values together, so the two
     * parallel arrays stay aligned.
     */
    static class IntSorter implements Quicksort.CS {
        int[] keys;
        int[] values;

        public IntSorter(int[] keys, int[] values) {
            this.keys = keys; this.values = values;
        }
        public int compare(int i, int j) {
            if (keys[i] < keys[j]) return -1;
            if (keys[i] > keys[j]) return 1;
            return 0;
        }

        public void swap(int i, int j) {
            int tmp = keys[i];
            keys[i] = keys[j];
            keys[j] = tmp;

            tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }
}
