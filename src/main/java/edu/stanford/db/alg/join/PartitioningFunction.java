package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

/**
An interface that should be implemented in order to participate in the partitioning process in SCJ.
 */

public interface PartitioningFunction {

  // constants to denote 1st/2nd role of the relation (R/S, outer/inner)
  public static final int R1 = 0;
  /**
   * Loader uses R1 and R2 as array indices and as the bounds of its loop over relations, so these
   * values must stay 0 and 1. Implementations set bits at partitionMapOffset plus a partition
   * index, so the map needs room for offset + getPartitionNum() bits.
   */
  public static final int R2 = 1;


  /**
   * Maps the elements to the partitions associated with it.
   */
  public void mapSetToPartitions(
                   BitSetByte partitionMap,
                   int partitionMapOffset,
                   int setValues[],
                   int relation,
                   int partitionHelper[]
                 );

  /**
   * Returns k - the number of possible partitions
   */
  public int getPartitionNum();


  /**
   * In case of SHJ partitioning function returns the ratio of
   * partitioning elements that are needed to compute the complete signature.
   */
  double percentageOfUsefulPartitions();


  /**
   * determines the optimal desired number of partitions for a given
   *  - pair of relations, relations R and S
   *  - partitioning function
   *  - set of samples
   *  - cost function
   */
  int determineOptimalPartitionNum(Relation R, Relation S, Sample sample, boolean verbose);


  /**
   * estimates the total IO+CPU cost (based on join params & estimated stats)
   */
  long estimateTotalCost(Relation R, Relation S, Sample sample, int k, boolean verbose);
}
