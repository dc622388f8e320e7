package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

/**
 * Domain Combination Join
 * Resembling IJ, but using more complex functions instead of simple modulo fct
 */

public class DCJ extends LSJ
{
	static final boolean ALPHA = false, BETA = true;

	int sig = -1;
	int bitOffset = 0;
	static int bitStringOffset = -1;


	/**
	 * empty constructor for subclasses
	 */
	protected DCJ() {};

	/**
	 * constructor
	 * @param partitionNum	number of partitions
	 * @param params		join parameters
	 * @param sample		sample of the input relations
	 * @param distribution	value distribution
	 */
	public DCJ(int partitionNum, JoinParams params, Sample sample, Distribution distribution)
	{
		this.params = params;
		this.sample = sample;
		this.distribution = distribution;
		this.partitionNum = partitionNum;
		this.latticeHeight = getLatticeHeight(partitionNum);
		if (params.getDebugLevel() > 0)
			System.err.println("Lattice height: " + latticeHeight);

		sig = (int) Math.round(HJUtil.getOptimalSignatureSizeLargeDomain(sample.getAvgSetCard(0), sample.getAvgSetCard(1)));
		if (params.getDebugLevel() > 0)
			System.err.println("Predicted optimal signature size: " + sig);

		sig = HJUtil.roundToPrime(sig);
		bitOffset = bitStringOffset; bitStringOffset += partitionNum;
		if (params.getDebugLevel() > 0)
			System.err.println("Optimal signature size: " + sig + ", bit offset: " + bitOffset
					+ ", percentage of useful partitions: " + percentageOfUsefulPartitions());
	}

	/**
	 * computes the optimal signature size using an estimate that determines for the number of tuples in each partition the probability that a tuple falls into a partition
	 * @return optimal signature size
	 */
	public int optimalSig()
	{
		double [] prepartR = sample.getPrepart(0);
		double [] prepartS = sample.getPrepart(1);

		int sig;

		int rises = 0;

		double bestComp = 1.0;
		for (sig = latticeHeight+1; sig<=10000; sig++)
		{
			double [] vacantRatiosR = new double[sig];
			double [] vacantRatiosS = new double[sig];
			for (int i=0; i<vacantRatiosR.length; i++) vacantRatiosS[i] = vacantRatiosR[i] = 1.0;
			for (int i=0; i<prepartR.length; i++)
			{
				vacantRatiosR[i%sig] *= 1.0-prepartR[i];
				vacantRatiosS[i%sig] *= 1.0-prepartS[i];
			}
			for (int i=0; i<vacantRatiosR.length; i++)
			{
				vacantRatiosR[i] = 1.0 - vacantRatiosR[i];
				vacantRatiosS[i] = 1.0 - vacantRatiosS[i];
			}
			double comp = 1.0;
			for (int i=0; i<latticeHeight; i++)
				comp *= vacantRatiosR[i] * vacantRatiosS[i] + 1.0 - vacantRatiosR[i];

			System.err.println("Signature size " + sig + " yields comp: " + comp);

			// stop after three consecutive rises of the comparison factor
			if (comp > bestComp)
			{
				rises++;
				if (rises >= 3) return sig-rises;
			} else
			{
				rises = 0;
				bestComp = comp;
			}
		}
		return sig;
	}

	/**
	 * computes the percentage of partitions that actually receive values
	 * @return	ratio of signature size to number of partitions, at most 1
	 */
	public double percentageOfUsefulPartitions()
	{
		return Math.min((double)sig / partitionNum,1);
	}

	/**
	 * computes the height of the lattice
	 * @param intPartitionNum	number of partitions
	 * @return	the smallest exponent of two that covers the number of partitions
	 */
	public int getLatticeHeight (int intPartitionNum)
	{
		int ret = LSJ.getExponentOfTwo(intPartitionNum);
		if ((1 << ret) < intPartitionNum) ret++;
		return ret;
	}

	/**
	 * decides if a certain value could be in an index set
	 * @param f			index of the feature function
	 * @param hashes	values of the set
	 * @return	true if one of the values hits the feature function
	 */
	public boolean hi(int f, int[] hashes)
	{
		boolean hit = false;
		for (int i = 0; i < hashes.length; i++)
		{
			int x = (hash(hashes[i]) + bitOffset) % sig;
			if (f == x)
			{
				hit = true;
				break;
			}
		}
		return hit;
	}

	/**
	 * computes the partitions as dictated by the bits computed by the feature extraction functions
	 * @param frame
	 * @param partitionsBitOffset	offset of the partition bits in <code>frame</code>
	 * @param f
	 * @param hashes
	 * @param rs		0 for R, 1 for S
	 * @param h
	 * @param exIn
	 */
	public void computeMap(BitSetByte frame, int partitionsBitOffset, int f, int[] hashes, int rs, int h, boolean exIn)
	{
		if (f >= latticeHeight)
		{
			frame.set(partitionsBitOffset+(h%partitionNum));
			return;
		}
		// compute domain splits
		boolean bit = hi(f, hashes);
		// add to split 0, if required
		if (bit || (rs == 0 && exIn))
			// true because R occurs in part 0 if it is in part 0 or 1
			computeMap(frame,partitionsBitOffset,f+1,hashes,rs,h | (1<<f), false);
		// add to split 1, if required
		if (!bit || (rs == 1 && !exIn))
			// false because S occurs in part 1 if it is in part 1 or 0
			computeMap(frame,partitionsBitOffset,f+1,hashes,rs,h,true);
	}

	/**
	 * maps <code>set</code> to the partitions as determined by the DCJ algorithm
	 * @param partitionMap		partitions that this set is mapped to
	 * @param partitionsBitOffset	offset of the partition bits in <code>partitionMap</code>
	 * @param set				set to be partitioned
	 * @param rs			0 for R, 1 for S
	 * @param cachedHashes		caches for feature extraction result codes
	 */
	public void mapSetToPartitions(BitSetByte partitionMap, int partitionsBitOffset, int[] set, int rs, int[] cachedHashes)
	{
		computeMap(partitionMap, partitionsBitOffset, 0, set, rs, 0, false);
	}

	public static double replDCJ(double setCard, int latticeHt, double replF)
	{
		double replPart = 1.0 / (1.0 + setCard);
		double otherHash = 1.0 - HJUtil.power(setCard/(1.0+setCard), setCard);

		double ai = 1.0, bi = 0;
		double ci = 1.0 * replF, di = 0;

		for (int i=1; i<=latticeHt; i++)
		{
			double cpai =  ai * replPart + bi;
			double cpbi = (1.0-replPart) * (ai + bi);
			ai = cpai; bi = cpbi;

			double cpci = otherHash * (ci + di);
			double cpdi = ci + di * (1.0-otherHash);
			ci = cpci; di = cpdi;
		}

		return (ai+bi+ci+di)/(1.0+1.0*replF);
	}

	public static void computeAiBi(int h, double setCard)
	{
		double otherHash = 2.0 * (1.0 - 1.0/(1.0+setCard));

		long ai = 1, bi = 1;
		for (int i=1; i<h; i++)
		{
			long repl = ((ai+bi) >>> i) * 5 / 2;
			System.err.println("l=" + (1L << i) + ", repl factor=" + repl);

			long f = (long) ((ai+bi) * otherHash), g = (ai+2*bi);
			ai = f;
			bi = g;
		}
	}

	public String toString()
	{
		return "DCJ w/ " + getPartitionNum() + " partitions";
	}


	public static double compDCJ(double setCard, int numPartitions)
	{		
		return LSJ.compLSJ(setCard, new ADCJ().getLatticeHeight(numPartitions));
	}
	

	/**
	 * main -- prints comparison and replication factors
	 * @param arg[0]	set cardinality
	 * @param arg[1]	number of partitions
	 * @param arg[2]	replication factor (optional)
	 */
	public static void main(String [] arg)
	{
		double setCard = Double.parseDouble(arg[0]);
		int numPartitions = Integer.parseInt(arg[1]);
		double latticeHeight = Math.log(numPartitions) / Math.log(2);
		double replF = 1.0;
		if (arg.length >= 3)
			replF = Double.parseDouble(arg[2]);
		
		System.err.println("Comparison  factor: " + compLSJ(setCard, latticeHeight));
		System.err.println("Replication factor (k=2^l): " + replDCJ(setCard, getExponentOfTwo(numPartitions), replF));
	}
}
