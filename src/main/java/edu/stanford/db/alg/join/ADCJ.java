package edu.stanford.db.alg.join;

/**
 * Adaptive Domain Combination Join
 * DCJ whose signature size is fitted to the sampled element distribution
 */

public class ADCJ extends DCJ
{
	/**
	 * empty constructor for subclasses and lattice height computations
	 */
	public ADCJ() {};

	/**
	 * constructor
	 * @param partitionNum	number of partitions
	 * @param params		join parameters
	 * @param sample		sample of the input relations
	 * @param distribution	value distribution
	 */
	public ADCJ(int partitionNum, JoinParams params, Sample sample, Distribution distribution)
	{
		super(partitionNum, params, sample, distribution);

		sig = HJUtil.roundToPrime(optimalSig());
		if (params.getDebugLevel() > 0)
			System.err.println("Adapted signature size: " + sig
					+ ", percentage of useful partitions: " + percentageOfUsefulPartitions());
	}

	public String toString()
	{
		return "ADCJ w/ " + getPartitionNum() + " partitions";
	}
}
