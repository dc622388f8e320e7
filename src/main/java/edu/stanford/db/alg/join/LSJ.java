/*
 * Maps each set to a position in a bit lattice for a partitioned set join, and gives closed-form
 * estimates of its comparison and replication factors. The constructor derives a per-element match
 * probability from the sample, builds 64 prime-based probes for it and sorts them by fit;
 * computeLatticePosition then reads only the first latticeHeight probes. Bit h of a set's position
 * is set when probe h matches any of its elements. R1 sets go to their one position and R2 sets to
 * every subset of theirs, so an R1 and an R2 set share a partition when the R1 position is a
 * subset of the R2 position.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;
import edu.obmera.db.util.Quicksort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements a particular instance of `Lattice Set Join'.
 */

public class LSJ implements PartitioningFunction {
    JoinParams params;
    Sample sample;
    int MAX_PRIME  = 50000;
    /** all prime numbers up to MAX_PRIME */
    static int[] primeArray;
    Distribution distribution;
    int latticeHeight;
    int partitionNum;
    Probe[] pm;
    /**
     * Counts subset steps taken while mapping R2 sets.
     */
    int hops;
    int TOTAL_PROBES = 64;

    protected LSJ() {
    }

    /**
     * Returns floor(log2(num)) for positive num by counting shifts until zero: 8 takes four
     * shifts, giving 3; 12 also gives 3; 0 and 1 give 0.
     */
    public static int getExponentOfTwo(int num) {
        int ret=0;
        do {
            ret++;
            num = num>>>1;
        } while (num>0);
        return ret-1;
    }

    public int getLatticeHeight(int partitionsNum) { return getExponentOfTwo(partitionsNum); }

    /** builds a partitioning from the sample
     */
    public LSJ(int partitionNum, JoinParams params, Sample sample, Distribution distribution) {
        this.params = params;
        this.sample = sample;
        this.distribution = distribution;
	this.partitionNum = partitionNum;
	this.latticeHeight = getLatticeHeight(partitionNum);
	System.err.println("Lattice height: "+this.latticeHeight);
        // Must come after the fields are set, since probabilityMatcher reads params and
        // distribution.
        computePrimeSets(sample);
    }

    public double percentageOfUsefulPartitions() { return 1.0; }

    public int getPartitionNum() {
        return partitionNum;
    }

    public void computePrimeSets(Sample sample) {
      // The probability p comes from the average set cardinalities at sample indexes 1 and 0 and
      // is handed to probabilityMatcher.
      double ratio = sample.getAvgSetCard(1) / sample.getAvgSetCard(0);
      double p = 1. - HJUtil.power(ratio/(1. + ratio), 1. / sample.getAvgSetCard(0));
      pm = probabilityMatcher(p);
    }

    public int determineOptimalPartitionNum(Relation R, Relation S, Sample sample, boolean verbose) {
	return -1;
    }

  public long estimateTotalCost(Relation r, Relation s,
                                Sample sample,
                                int partitionNum,
                                boolean verbose) {
    return -1;
  }

  /**
   * Positions lie in 0..2^latticeHeight-1, which is below partitionNum; a set no probe matches, or
   * an empty one, gets 0.
   */
  public int computeLatticePosition(int[] setInts) {
        int latticePos = 0;
	for (int height = 0; height < latticeHeight; height++) {
	    if (hi(height, setInts))
		latticePos = latticePos | (1 << height);
	}
	return latticePos;
    }

    public boolean hi(int height, int[] setInts) {
        for (int i = 0; i < setInts.length; i++) {
	    if (pm[height].matches(setInts[i])) return true;
	}
	return false;
    }

    /**
     * Raises a per-bit factor q, built via HJUtil.power from c and p=c/(1+c), to latticeHeight.
     */
    public static double compLSJ(double c, double latticeHeight) {
        double p = c / (1 + c);
        double q = 1 - HJUtil.power(p, c) + HJUtil.power(p, c+1);
	return HJUtil.power(q, latticeHeight);
    }

    /**
     * Stands in for the sum of replLSJ with 2 raised to latticeHeight times one minus the per-bit
     * term.
     */
    public static double replLSJApprox(double c, double latticeHeight, double weightS) {
        return 1. / (1. + weightS) + weightS / (1. + weightS) * Math.pow(2., latticeHeight * (1-HJUtil.power(c / (1+c), c)));
    }

    /**
     * Sums, for i from 0 to latticeHeight, terms weighted by 2^i, then blends 1 and that sum with
     * weights 1/(1+weightS) and weightS/(1+weightS); with weightS 1 the result is (1+sum)/2.
     */
    public static double replLSJ(double c, double latticeHeight, double weightS) {
	double p = HJUtil.power(c / (1 + c), c);
	double ret = 0;
	for (int i=0; i<=latticeHeight; i++)
	    ret += HJUtil.power((1-p), i) * HJUtil.power(p, latticeHeight-i) * (1 << i) * HJUtil.binomialD(i, latticeHeight);
	return 1. / (1. + weightS) + weightS / (1. + weightS) * ret;
    }

    public void mapSetToPartitions(BitSetByte bs, int sOffset, int[] setInts, int relation, int[] partitionHelper) {
	// Relations other than R1 and R2 set no bit.
	switch (relation) {
	case R1:
	    // The modulo leaves the position as it is, since it is below 2^latticeHeight, which is at
	    // most partitionNum.
	    bs.set(sOffset + (computeLatticePosition(setInts) % partitionNum));
	    break;
	case R2:
	    // enumerate the non-empty subsets of the lattice position
	    int lPos = computeLatticePosition(setInts);
	    // lPos & -lPos is the lowest set bit, and lPos & (bit-lPos) steps to the next subset in
	    // increasing order: for lPos=5 this yields 1, 4, 5, then 0, which ends the loop.
	    int bit = (lPos & -lPos);
	    while (bit != 0) {
		bs.set(sOffset + (bit % partitionNum));
		bit = (lPos & (bit-lPos)); hops++;
	    }
	    // The loop never yields the empty subset, position 0, so it is set here.
	    bs.set(sOffset+0);
	    break;
	}
    }

    /**
     * Leaves values unchanged in test runs.
     */
    public int hash(int i) {
	if (!params.isTestRun())
 	    i = HJUtil.hash(i);
	return i;
    }

    /** Builds TOTAL_PROBES probes, each matching a set element with roughly the given probability,
     * sorted by their fit. */
    Probe[] probabilityMatcher(double probBit) {
	computePrimes();

	Probe[] probes = new Probe[TOTAL_PROBES];

	System.err.println("Generating probes with probability per set element: "+probBit);
	int multiplierNum = 1;
	double dProbBit = probBit;
	System.err.println("Nonnormalized probability per set element: "+dProbBit);
	if (distribution!=null) {
	    dProbBit /= distribution.avgOccurrence;
	    probBit = dProbBit;
	}
	// Outside test runs the multiplier count doubles until the probability is at most 0.01: 0.05
	// goes through 2, 4 and 8 multipliers, ending at 0.00625.
	if (!params.isTestRun())
	    while (probBit > 0.01) {
		multiplierNum *= 2;
		probBit = dProbBit / multiplierNum;
	    }
	if (multiplierNum>1)
	    System.err.println("Normalizing probability per set element using divisor "+multiplierNum);
	int[] multipliers = new int[multiplierNum];

	for (int i=0; i<multiplierNum; i++) {
	    // Multipliers come from the end of primeArray; endIndex keeps them out of the probe
	    // primes.
	    multipliers[i] = primeArray[primeArray.length-1-i];
	    if (params.isTestRun())  {
		System.err.println("multiplier["+i+"] = "+multipliers[i]+" set to 1");
		multipliers[i] = 1;
	    }
	}
	int startIndex = 0;
	int endIndex = primeArray.length-multipliers.length;

	for (int i=0; i<probes.length; i++) probes[i] = new Probe(i, probBit, multipliers);

	// do one run through the prime list; each prime goes to the first probe accepting it
	for (int i=startIndex; i<endIndex; i++) {
	    int act = primeArray[i];
	    int numDone = 0;
	    for (int j=0; j<probes.length; j++) {
		// A probe refuses primes that would overshoot its target, so each prime passes on to later
		// probes in order.
		if (probes[j].acceptPrime(act))  break;
		if (probes[j].isDone()) numDone++;
	    }
	    if (numDone == probes.length) break;
	}

	// Freezes each prime list into an array; afterwards acceptPrime refuses every prime.
	for (int i=0; i<probes.length; i++) probes[i].donePrimes();
	// Probe.compareTo is not transitive, which Arrays.sort may refuse; Quicksort takes it as it is.
	Quicksort.sort(new Quicksort.CS() {
		public int compare(int i, int j) { return probes[i].compareTo(probes[j]); }
		public void swap(int i, int j) { Probe t = probes[i]; probes[i] = probes[j]; probes[j] = t; }
	    }, 0, probes.length);

	System.err.println("------- Probes ------");
	for (int i=0; i<probes.length; i++) System.err.println(""+probes[i]);

	// The caller indexes probes by lattice height, so the best-ranked ones after sorting are those
	// used.
	return probes;
    }

    /**
     * Matches an element when its shifted value, times some multiplier, is divisible by one of the
     * probe's primes, or per distribution.inModuloRange when a distribution is set.
     */
    class Probe implements Comparable{
	List primeList = new ArrayList();
	int[] primes;
	/**
	 * Product of (1-1/p) over accepted primes; one minus it is the probe's match probability.
	 */
	double negativeProbability = 1.0;
	double targetProbability;
	int idx;
	int[] multipliers;

	public Probe(int idx, double targetProbability, int[] multipliers) {
	    this.idx = idx;
	    this.targetProbability = targetProbability;
	    this.multipliers = multipliers;
	}

	public double getProbability() { return 1.0 - negativeProbability; }

	public double getResidual() {  return getProbability() - targetProbability; }

	public int compareTo(Object o) {
	    Probe b = (Probe) o;
	    // Integer division ignores count differences below 3: 5 primes against 1 gives 1, so the
	    // count decides, while 3 against 1 gives 0 and falls to the residual. A probe with no
	    // primes skips the count rule.
	    int primesDiff = (primes.length - b.primes.length) / 3; // prefer fewer primes
	    if (primes.length > 0 && primesDiff < 0) return -1;
	    if (b.primes.length > 0 && primesDiff > 0) return 1;
	    double dm = Math.abs(this.getResidual()) - Math.abs(b.getResidual());
	    if (dm < 0.0) return -1;
	    if (dm > 0.0) return +1;
	    else return 0;
	}

	public String toString() {
	    return "Probe[#"+idx+","+primeList+","+targetProbability+", "+getProbability()+", "+getResidual()+"]";
	}

	public boolean isDone() {  return false; }

	public boolean matches(int rawInt) {
	    int v;
	    if (!params.isTestRun()) {
		// Shifts the element by a fixed constant and takes the absolute value before testing
		// divisibility.
		v = Math.abs(rawInt+1073741823);
	    } else
		v = Math.abs(rawInt+100000);
	    if (distribution==null) {
		for (int m=0; m<multipliers.length; m++)
		    { int x = v * multipliers[m];
		    for (int i = 0; i < primes.length; i++) {
			if (x % primes[i] == 0) return true;
		    }
		    }
		return false;
	    } else {
		for (int i = 0; i < primes.length; i++)
		    if (distribution.inModuloRange(v, primes[i], multipliers)) return true;
	    }
	    return false;
	}

	public boolean acceptPrime(int prime) {
	    if (primes != null) return false; // Probe has been donePrimes
	    // For target 0.00625 a fresh probe refuses 2, which would give 0.5, and 157, but accepts
	    // 163, reaching about 0.0061.
	    if (1.0 - negativeProbability * (1.0 - 1./prime) > targetProbability) return false;
	    negativeProbability *= (1.0 - 1./prime);
	    primeList.add(new Integer(prime));
	    return true;
	}

	public void donePrimes() {
	    primes = new int[primeList.size()];
	    Iterator it = primeList.iterator();
	    for (int pos=0; it.hasNext(); pos++)
		primes[pos] = ((Integer)it.next()).intValue();
	}
    }

    void computePrimes() {
	// Computed once per process; later instances reuse primeArray.
	if (primeArray==null) {
	    System.err.print("Computing primes up to "+MAX_PRIME+" ... ");
	    primeArray = HJUtil.computePrimes(MAX_PRIME);
	    System.err.println("obtained "+primeArray.length+" primes.");
	}
    }

    public String toString() {
        return "LSJ w/ "+getPartitionNum()+" partitions";
    }

    /**
     * Reads c, a partition count and an optional weightS from args; the no-argument constructor
     * suffices because getLatticeHeight reads no fields.
     */
    public static void main(String args[]) {
	double c = Double.parseDouble(args[0]);
	int latticeHeight = new LSJ().getLatticeHeight(Integer.parseInt(args[1]));
	double weightS = 1.0;
	if (args.length >= 3) weightS = Double.parseDouble(args[2]);
	System.err.println("Comparison  factor: "+compLSJ(c, latticeHeight));
	System.err.println("Replication factor: "+replLSJ(c, latticeHeight, weightS));
	System.err.println("Replication factor (approx): "+replLSJApprox(c, latticeHeight, weightS));
    }
}
