package edu.stanford.db.alg.join;

/**
 * Adaptive Domain Combination Join
 * (designed for small set domains): each lattice level has its own AndOrFunction.
 */
public class ADCJSmallDomain extends ADCJ
{
	AndOrFunction[] functions;

	public ADCJSmallDomain(int partitionNum, JoinParams params, Sample sample, Distribution distribution)
	{
		this.params = params;
		this.sample = sample;
		this.distribution = distribution;
		this.partitionNum = partitionNum;
		this.latticeHeight = getLatticeHeight(partitionNum);

		functions = SmallDomain.minimizeADCJ3(sample.getAvgSetCard(0), sample.getAvgSetCard(1),
				latticeHeight, sample.getDomainDistribution());
		if (params.getDebugLevel() > 0)
			AndOrFunction.printFunctions(functions);
	}

	/**
	 * decides if function <code>f</code> fires on the set
	 * @param f			index of the feature function
	 * @param hashes	values of the set, sorted ascending
	 */
	public boolean hi(int f, int[] hashes)
	{
		return functions[f].fires(hashes);
	}

	public String toString()
	{
		return "ADCJ small w/ " + getPartitionNum() + " partitions";
	}
}
