package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

/**
 * APSJ variant that always uses signature assignment.
 * 
 *
 */
public class APSJSignature extends APSJLargeDomain {

	public APSJSignature(int pnum_desired, JoinParams params,
			Sample sample, Distribution d) {
		super(pnum_desired, params, sample, d);
	}
	
	/**
	 * Ignores the requested mode and always replicates, so partition 0 and every hit partition are
	 * set.
	 */
	public void mapSetToPartitions(BitSetByte bits, int offset,
			int[] values, int mode, int[] partitionCounters) {
		// Go with signature assignment
		super.mapSetToPartitions(bits, offset, values, 1, partitionCounters);
	}
	
}
