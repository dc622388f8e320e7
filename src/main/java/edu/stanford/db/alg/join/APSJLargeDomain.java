/*
 * Assigns each set to partitions by hashing its elements modulo a signature size sig, with
 * partition 0 as the fallback. The constructor derives sig from the sample's average set
 * cardinalities. mapSetToPartitions then puts a set either in its least loaded hit partition (mode
 * 0) or in every hit partition plus partition 0 (mode 1). optimalSig and the static factor
 * formulas are standalone estimators.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

import java.util.Random;

/**
 * 
 * Implements Approximate Partitioner for Set-Joins (APSJ)
 * (designed for large set domains).
 *
 */
public class APSJLargeDomain extends LSJ {

	static final Random rnd = new Random(10011973L);

	// We can just consider the pairs of values in the record.  This
	// should be seen only as an experiment.  Every pair of values
	// yields one new element.
	boolean USE_PAIRS = false;

	/**
	 * Modulus for element hashes; results in 1..partitionNum-1 pick a partition, and all others
	 * fall back to partition 0.
	 */
	int sig = -1;

	int bitOffset = 0;

	/**
	 * Sum of pnum_desired over every instance built so far. Each instance copies it into bitOffset
	 * before adding its own count, so the hash offsets of successive instances differ.
	 */
	static int bitStringOffset = 0;

	double card0;
	double card1;

	protected APSJLargeDomain() {}
	
	public APSJLargeDomain(int pnum_desired, JoinParams params,
                         Sample sample, Distribution d)
	{
		this.params = params;
		this.sample = sample;
		this.distribution = d;

		// Compute optimal signature size for the provided sample.
		partitionNum = Math.min(pnum_desired, sample.getExpectedDomainSize());
		
		card0 = USE_PAIRS ? sample.getAvgSetPairsCard(0) : sample.getAvgSetCard(0);
		card1 = USE_PAIRS ? sample.getAvgSetPairsCard(1) : sample.getAvgSetCard(1);

		double rsratio = card1/card0;

		int P = pnum_desired - 1;
		double m = card0;
		double pr1_approx = (1 - Math.pow(rsratio/(rsratio+P),(1.0/P)/m));  // approximation

		if (params.getDebugLevel() > 0) {
			System.err.println("Expected number in R0: " + sample.getR1Size() * Math.pow(1-pr1_approx,card0*P));
		}
		
		// With card0=10, card1=20 and pnum_desired=4: rsratio=2, P=3, and pr1_approx = 1 -
		// 0.4^(1/30) ≈ 0.0301, so sig = round(33.25) = 33 before roundToPrime.
		sig = (int)Math.round(1/pr1_approx);
		if (params.getDebugLevel() > 0) System.err.println("Predicted optimal signature: " + sig);
		sig = HJUtil.roundToPrime(sig);
		if (params.getDebugLevel() > 0) System.err.println("Optimal signature size for bit probabilities: " + sig + " (" + 1/pr1_approx + ")" +
				", percentage of useful partitions: " + percentageOfUsefulPartitions());

		bitOffset = bitStringOffset;
		bitStringOffset += pnum_desired;
	}

	/**
	 * Tries signature sizes from P+1 to 1000 and estimates a comparison factor for each from the
	 * sample's per-element probabilities. It returns the size just before the first one whose
	 * factor exceeds the lowest seen so far, or -1 if none does.
	 */
	public int optimalSig() {
		int P = partitionNum - 1;
		double[] prepart0 = sample.getPrepart(0);
		double[] prepart1 = sample.getPrepart(1);
		double[] paccum0 = sample.getPAll(0);
		double optimum = 1.0;
		int lastIncr = 0;
		for (int SIG = P + 1; SIG <= 1000; SIG++) {
			double[] pextra0 = new double[SIG];
			double[] pextra1 = new double[SIG];
			for (int i = 0; i < pextra0.length; i++) {
				pextra1[i] = 1.0;
				pextra0[i] = 1.0;
			}
			double psum = 1.0;
			// Per residue class i % SIG, pextra accumulates the chance that none of its elements
			// occurs; the next loop turns this into at least one occurring.
			for (int i = 0; i < prepart0.length; i++) {
				pextra0[i % SIG] *= (1 - prepart0[i]);
				pextra1[i % SIG] *= (1 - prepart1[i]);
				if ((i % SIG) < P) {
					psum *= (1 - prepart0[i]);
				}
			}
			for (int i = 0; i < pextra0.length; i++) {
				pextra0[i] = 1 - pextra0[i];
				pextra1[i] = 1 - pextra1[i];
			}

			double psplit =
				paccum0[(SIG-P)*paccum0.length/SIG];
			double compfactor = psplit;
			for (int i = 0; i < P; i++) {
				compfactor += (1-psplit)/P * pextra1[i];
			}
			System.err.println("Signature size " + SIG 
					+ " yields comp: " + compfactor + ", R0=" +
					(paccum0[(SIG-P)*paccum0.length/SIG]*sample.getR1Size()));
			// lastIncr is 1 right after the first rise, so that rise returns SIG - 1.
			if (compfactor > optimum) {
				lastIncr++;
				if (lastIncr >= 1) {
					return SIG - lastIncr;
				}
			} else {
				lastIncr = 0;
				optimum = compfactor;
			}
		}
		return -1;
	}

	public double percentageOfUsefulPartitions() {
		return Math.min(((double)sig)/partitionNum, 1);
	}

	/**
	 * Uses the same bit probability as the constructor but takes P from partitionNum - 1.
	 * TOTAL_PROBES uses integer division, so P=3 gives 330/100 = 3.
	 */
	public void computePrimeSets(Sample sample) {
		double rsratio = card1/card0;

		int P = partitionNum-1;
		double m = card0;
		double pr1_approx = (1 - Math.pow(rsratio/(rsratio+P),(1.0/P)/m));  // approximation

		TOTAL_PROBES = P * 110 /100;
		pm = probabilityMatcher(pr1_approx);
	}
    
	/**
	 * With USE_PAIRS, n values become n(n-1)/2 combined values 37*a+b, one per pair in array
	 * order; otherwise the same array is returned.
	 */
	int[] extendElementSet(int[] values) {
		if (USE_PAIRS) {
			int[] newValues = new int[values.length * (values.length-1)/2]; 
			int nvi = 0;
			for (int i = 0; i < values.length; i++) {
				for (int j = i+1; j < values.length; j++) {
					newValues[nvi++] = 37 * values[i] + values[j];
				}
			}
			values = newValues;
		}
		return values;
    }

	public void mapSetToPartitions(BitSetByte bits, int offset,
			                       int[] values, int mode, int[] partitionCounters) {
		int[] expanded = extendElementSet(values);
		
		int LAST = partitionNum - 1;
		
		switch (mode) {
		case 0: {
			// load balance: pick the least filled partition hit by the set
			int off = params.isTestRun() || (expanded.length == 0)
					? 0 : rnd.nextInt(expanded.length);
			// Partition 0 is the starting best, so an empty set, or one with no hash in 1..LAST,
			// lands there. The random start rotates the scan, and only a strictly smaller counter
			// replaces the best, so ties go to the first in-range partition met.
			int bestHash = 0;
			for (int i = 0; i < expanded.length; i++) {
				int idx = (hash(expanded[(i+off) % expanded.length]) + bitOffset) % sig;
				if (idx > LAST || idx < 1) continue;
				int ctr = partitionCounters[idx];

				int bestCtr = partitionCounters[bestHash];
				// Example with counters [5,2,2,7], LAST=3 and hits 3 then 2: partition 3 becomes
				// best because 2<5, and partition 2 leaves it unchanged because 2 is not below 2.
				if (ctr < bestCtr) {
					bestHash = idx;
				}
			}
			bits.set(offset + bestHash);
			partitionCounters[bestHash]++;
			break;
		}
		case 1: {
			// replicate into every partition hit by the set
			for (int i = 0; i < expanded.length; i++) {
				int hash = (hash(expanded[i]) + bitOffset) % sig;
				if (hash <= LAST && hash >= 1) {
					bits.set(offset + hash);
				}
			}
			bits.set(offset + 0);
		}
		}
	}

	public String toString() {
		return "APSJ w/ " + getPartitionNum() + " partitions";
    }

	/**
	 * Closed-form comparison factor; for example, rsratio=2 and K=4 give 1 - 0.6·0.4^(2/3) ≈
	 * 0.674.
	 */
	public static double compAPSJLargeDomain(double rsratio, int K) {
		return 1 - (K - 1.0)/(K - 1.0 + rsratio) * Math.pow(rsratio / (K - 1.0 + rsratio), rsratio / (K-1.0));
	}
	
	/**
	 * Replication factor weighted by rwfactor; rsratio=2, K=4 and rwfactor=1 give 0.5 + 0.5·(4 -
	 * 3·0.543) ≈ 1.686.
	 */
	public static double replAPSJLargeDomain(double rsratio, int K, double rwfactor) {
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
		System.err.println("\t Comparison  factor: " + compAPSJLargeDomain(savg, K));
		System.err.println("\t Replication factor: " + replAPSJLargeDomain(savg, K, rwfactor));
	}
	
}
