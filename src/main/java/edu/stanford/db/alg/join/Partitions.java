package edu.stanford.db.alg.join;

import java.util.Iterator;
import java.util.List;

/**
Interface that provides basic partition handling functionality.
 */

public interface Partitions {

  /**
   * Iterator over elements in a given partition.
   */
  public Iterator getSignatures(int part);

  /**
   * Returns a list of signatures in given partition.
   */
  public List getListOfSignatures(int part);

  /**
   * Reports size of given partition.
   */
  public int size(int part);

  /**
   * pairs are added to partition # part
   */
  public void append(int part, Signature sig);

  /**
   * called after all entries are appended
   */
  public void appendDone();

  /**
   * Returns the number of partitions in this structure.
   */
  public int getPartitionNum();

  /**
   * Returns the maximum size of partitions.
   */
  public int getMaxMemoryUsage();

}
