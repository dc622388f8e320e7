package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;

/**
Implementation of signature-based modulo hashing, used by algorithm SHJ.
 */

public class ModuloSignature implements PartitioningFunction {

  /**
   * Used as hash multipliers. The loop below stops before the last prime, so at most 9 are tried,
   * and m above 9 still yields at most 9 bits per element.
   */
  final int primes[] = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29};
  int m;
  int signatureSize;

  public ModuloSignature(int size, int m) {
    this.m = m;
    this.signatureSize = size;
  }


  public int getPartitionNum() {

    // SHJ consumes a signature of fixed size
    return signatureSize;
  }

  public double percentageOfUsefulPartitions() {

    return 1.0;
  }


  public String toString() {

    return "Modulo signature of " + getPartitionNum() + " bits";
  }


 /**
  * Maps the given set to the partitions associated with it.
  */
  public void mapSetToPartitions(
                   BitSetByte partitionMap,
                   int partitionMapOffset,
                   int elements[],
                   int relation,
                   int partitionHelper[]
                 ) 
  {

    // SHJ signatures are precomputed here

    if (signatureSize == 0) return;
    for (int i = 0; i < elements.length; i++) {

      // if only 1 bit from the element should be taken
      if (m == 1) {
        // The sum and product wrap on int overflow; Math.abs folds the result before the modulo.
        partitionMap.set(partitionMapOffset + Math.abs((elements[i] + 1073741823) * 37) % signatureSize);
        continue;
      }

      // if more than 1 bit should be taken
      BitSetByte indexes = new BitSetByte(signatureSize);
      int done = 0, counter = 0;
      // A repeated index is skipped but still uses up a prime, so an element can set fewer than m
      // bits.
      while (done < m && counter < primes.length - 1) {
        counter++;
        int index = Math.abs((elements[i] + 100000) * primes[counter - 1] % signatureSize);
        if (!indexes.get(index)) {
          indexes.set(index);
          partitionMap.set(partitionMapOffset + index);
          done++;
        }
      }
    }
  }

  public int determineOptimalPartitionNum(Relation R, Relation S, Sample sample, boolean verbose) {
    return -1;
  }

  public long estimateTotalCost(Relation R, Relation S, Sample sample, int k, boolean verbose) {
    return -1;
  }
}
