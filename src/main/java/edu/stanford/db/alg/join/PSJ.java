/*
 * Partitions sets by modulo hashing their elements into k partitions, and picks k by minimizing an
 * estimated cost. An R1 set marks the partition of one randomly chosen element, while an R2 set
 * marks the partition of every element. So if an R1 set's elements all appear in an R2 set, the R2
 * set has the R1 set's bit. The cost model estimates the chance that a set lands in a given
 * partition. From that it predicts hops and comparisons, which params.totalCost combines.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

import java.util.Random;

/**
Implementation of partitioning based on modulo hashing, used by algorithm PSJ.
*/

public class PSJ implements PartitioningFunction {

  /**
   * Fixed seed and shared by all instances, so for the same call order R1 partition choices repeat
   * from run to run.
   */
  final static Random rnd = new Random( 10011973 );

  JoinParams params;
  int partitionNum;

  public PSJ(int partitionNum, JoinParams params) {
    this.params = params;
    this.partitionNum = partitionNum;
  }


  public int getPartitionNum() {

    return partitionNum;
  }


  public double percentageOfUsefulPartitions() {

    return 1.0;
  }


 /**
  * Maps the given set to the partitions associated with it.
  */
  public void mapSetToPartitions(
                   BitSetByte partitionMap,
                   int partitionMapOffset,
                   int myElements[],
                   int relation,
                   int partitionHelper[]
                 )
  {

    switch (relation) {
      case R1:
        // Requires a non-empty set, since Random.nextInt(0) throws IllegalArgumentException.
        partitionMap.set(partitionMapOffset + PSJelement2partition(myElements[rnd.nextInt(myElements.length)]));
        break;
      case R2:
        for (int i=0;i<myElements.length;i++) {
          partitionMap.set(partitionMapOffset + PSJelement2partition(myElements[i]));
        }
        break;
    }
  }


  // maps an element to a partition by modulo hashing
  int PSJelement2partition(int el) {

    // Example: el = -17, partitionNum = 5 gives 17 % 5 = 2.
    return Math.abs(el) % partitionNum;
  }


  public int determineOptimalPartitionNum(Relation R, Relation S, Sample sample, boolean verbose) {

    int avgSetCardS = (int)sample.getAvgSetCard(R2);

    int cardR = R.size();
    int cardS = S.size();

    int k = 1;
    long minCost = Long.MAX_VALUE;
    int optimalK=-1;
    // Tries k = 1, 6, 11, ... up to 99996. Because the comparison is strict, the first k reaching
    // the minimum cost wins.
    while (k<100000) {
      long costForK = estimateTotalCost(cardR,cardS,avgSetCardS,k,false);
      if ( costForK < minCost ) {
        minCost  = costForK;
        optimalK = k;
      }
      k+=5;
    }

    if ( verbose ) {
      System.err.println( "[PSJ] optimal partition size: "+optimalK );
    }
    return optimalK;
  }


  public long estimateTotalCost(Relation R, Relation S, Sample sample, int k, boolean verbose) {

    int avgSetCardS = (int)sample.getAvgSetCard(R2);
    return estimateTotalCost( R.size(), S.size(), avgSetCardS, k, verbose  );
  }


  public long estimateTotalCost(int r, int s, int avgSetCardS, int k, boolean verbose ) {

    // Example: k = 10 and avgSetCardS = 3 give 1 - 0.9^3 = 0.271. With r = s = 1000, that predicts
    // 2710 hops and 271000 comparisons.
    double prFalseHit = 1.0 - HJUtil.power(1.0 - 1.0/k, avgSetCardS);
    long hops = (long)((double)s * (double)k * prFalseHit);
    long comps = (long)( prFalseHit * (double)r * (double)s );
    long totalCost = params.totalCost(comps, hops, k);
    if ( verbose ) {
      System.err.println( "PSJ["+r+","+s+" @ "+k+"] predicted comps: "+comps+", predicted hops: "+hops+", total: "+totalCost );
    }

    return totalCost;
  }


  public static double compPSJ(int cS, int k) {

    return 1.0 - HJUtil.power(1.0-1.0/k, cS);
  }

  public static double replPSJ(int cS, int k, double rho) {

    // Weights one copy by 1/(1+rho) and the expected number of partitions hit, k times the
    // comparison factor, by rho/(1+rho).
    return 1.0/(1.0+rho) + (rho/(1.0+rho)) * k * (1.0 - HJUtil.power(1.0-1.0/k, cS));
  }


  /**
   * Prints both factors for a set cardinality in S and a k. rho defaults to 1.0 when no third
   * argument is given.
   */
  public static void main(String[] args) {
    if ( args.length < 2 ) {
      System.err.println(
        "Usage: <set card in S> <k> [<rho>]"
      );
      System.exit( 1 );
    }

    int cS = Integer.parseInt(args[0]);
    int k  = Integer.parseInt(args[1]);
    double rho = 1.0;
    if ( args.length >= 3 ) {
      rho = Double.parseDouble(args[2]);
    }

    System.err.println("Comparison  factor: "+compPSJ(cS, k));
    System.err.println("Replication factor: "+replPSJ(cS, k, rho));
  }

}
