/*
 * Assigns each set to partitions 1..pnum-1 through one and-or element function per partition, with
 * partition 0 as the fallback. SmallDomain.minimizeAPSJ3 builds these functions from the sample's
 * average cardinalities and domain distribution. Mode 0 marks one partition whose function fires,
 * tried in random order; mode 1 marks every firing partition plus partition 0.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

import java.util.Random;

/**
 * Implements Approximate Partitioner for Set-Joins (APSJ)
 * (designed for small set domains).
 * 
 */
public class APSJSmallDomain extends LSJ {

    static final Random rnd = new Random(10011973L);

    protected APSJSmallDomain() {}

    public APSJSmallDomain(int pnum, JoinParams params, Sample sample,
            Distribution distribution) {
        this.params = params;
        this.sample = sample;
        this.distribution = distribution;
        partitionNum = pnum;

        functions = SmallDomain.minimizeAPSJ3(sample.getAvgSetCard(0), sample
                .getAvgSetCard(1), pnum, sample.getDomainDistribution());
        if (params.getDebugLevel() > 0)
            AndOrFunction.printFunctions(functions);

        bitOffset = bitStringOffset;
        bitStringOffset += pnum;

        perm = new int[pnum - 1];
    }

    public double percentageOfUsefulPartitions() {
        return 1;
    }

    int card0;
    int card1;

    /**
     * Shared across instances: each instance copies the running total into bitOffset, then adds
     * its pnum.
     */
    static int bitStringOffset = 0;
    int bitOffset = 0;

    /**
     * Holds function indices 0..pnum-2 and is refilled on every getFiringIdx call.
     */
    int[] perm;

    AndOrFunction[] functions;

    // Tries the partition functions in random order, returns the first firing one (shifted by 1) or 0
    int getFiringIdx(int[] values) {
        int LAST = partitionNum - 1;
        for (int i = 0; i < LAST; i++) {
            perm[i] = i;
        }
        // Partial Fisher–Yates shuffle: step i draws an untried index from perm[i..LAST-1] and
        // moves perm[i] into that slot, so each function is tested at most once. The first
        // function that fires returns h + 1; for example, function 2 maps to partition 3.
        for (int i = 0; i < LAST; i++) {
            int j = i + rnd.nextInt(LAST - i);
            int h = perm[j];
            perm[j] = perm[i];
            if (hi(h, values)) return h + 1;
        }
        return 0;
    }

    public void mapSetToPartitions(BitSetByte bits, int offset, int[] values,
            int mode, int[] partitionCounters) {
        int LAST = partitionNum - 1;
        switch (mode) {
        // A set that no function matches goes to partition 0, and partitionCounters is not
        // consulted.
        case 0: { // load balance
            bits.set(offset + getFiringIdx(values));
            break;
        }
        case 1: { // replication
            for (int i = 0; i < LAST; i++) {
                if (hi(i, values)) {
                    bits.set(offset + 1 + i);
                }
            }
            bits.set(offset + 0);
            break;
        }
        default:
            break;
        }
    }

    /**
     * i is a function index, one below the partition number it stands for.
     */
    public boolean hi(int i, int[] values) {
        return functions[i].fires(values);
    }

    public String toString() {
        return "APSJ small w/ " + getPartitionNum() + " partitions";
    }

    /**
     * Same closed form as APSJLargeDomain.compAPSJLargeDomain.
     */
    public static double compAPSJSmallDomain(double rsratio, int K) {
        return 1 - (K - 1.0)/(K - 1.0 + rsratio) * Math.pow(rsratio / (K - 1.0 + rsratio), rsratio / (K-1.0));
    }

	public static double replAPSJSmallDomain(double rsratio, int K, double rwfactor) {
		return 1.0 / (1+rwfactor) + rwfactor / (1+rwfactor) *
			(K - Math.pow(rsratio / (K - 1 + rsratio), rsratio/(K-1)) * (K - 1));
	}

	/**
	 * Print comparison / replication factors for the given
	 * parameters.
	 * 
	 * @param args   ratio, number of partitions, optional rw factor
	 */
	public static void main(String[] args) {
		double savg = Double.parseDouble(args[0]); 
		int K = Integer.parseInt(args[1]);
		double rwfactor = 1.0;
		if (args.length >= 3) {
			rwfactor = Double.parseDouble(args[2]);
		}
		System.err.println("\t Comparison  factor: " + compAPSJSmallDomain(savg, K));
		System.err.println("\t Replication factor: " + replAPSJSmallDomain(savg, K, rwfactor));
	}
}
