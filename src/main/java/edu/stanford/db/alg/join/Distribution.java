package edu.stanford.db.alg.join;

/**
 * maintains a distribution array that indicates how frequent values occur in a relation
 */
public class Distribution
{
  int [] occurrences;
  long [] startpos;
  long total;
  double avgOccurrence;
  int num;

  /**
   * Constructor for a given domain size
   * @param num		size of the domain
   */
  public Distribution(int num)
  {
    this.num = num;
    occurrences = new int[num];
    startpos = new long[num];
  }

  /**
   * maps a value to its position in the array
   * @param value	value
   * @return	position of the value in the array
   */
  public int valuePos(int value) {return value % this.num;}

  /**
   * get info of occurrences
   * @param value	the value tested
   * @return	number of occurrences of the value
   */
  public int getOccurrences(int value) {return occurrences[valuePos(value)]; }

  /**
   * get the starting position of a domain element's tuples
   * @param value	value
   * @return start position of the element's groups in the tuple array
   */
  public long getStartPos(int value) {return startpos[valuePos(value)]; }

  /**
   * registers the occurrence of a value
   * @param value	the value
   */
  public void addValue(int value)
  {
    this.occurrences[valuePos(value)]++;
  }

  //addValue(value)

  /**
   * register multiple values
   * @param values	the value
   */
  public void addValues (int [] values)
  {
    for (int i=0; i<values.length; i++)
      addValue(values[i]);
  }

  /**
   * determines if one of the values occurs in the distribution
   * @param values	the values
   * @return	true if one of the values occurs
   */
  public boolean contains(int [] values)
  {
    for (int i=0; i<values.length; i++)
      if (contains(values[i])) return true;
    return false;
  }

  /**
   * determines if a value occurs in the distribution
   * @param value	the value
   * @return	true if the value occurs
   */
  public boolean contains(int value) {return this.occurrences[valuePos(value)] > 0; }

  /**
   * debugging
   */
  public void dump()
  {
    for(int i=0; i<num; i++)
      System.err.println("Value: " + i + " [" + startpos[i] + "+" + occurrences[i] + "]");
  }

  /**
   * after the distribution is determined, compute the occurrence information, determine the occurrence frequency for all values occurring in the database
   */
  public void doneValues()
  {
    int maxOcc = 0, pos = 0;
    for (int i=0; i<num; i++)
    {
      startpos[i] = pos;
      pos += occurrences[i]+1;
      if (occurrences[i] > maxOcc) maxOcc = occurrences[i];
    }
    total = pos;
    dump();

    long sum = 0;
    int count = 0;
    for (int i=0; i<num; i++)
      if (occurrences[i] > 0)
      {
        sum += maxOcc - occurrences[i];
        occurrences[i] = Math.round((maxOcc - occurrences[i])*10.0f/maxOcc);
        count++;
      }
    avgOccurrence = sum*10.0/maxOcc / count;
    System.err.println("Value distribution determined, total=" + total + ", norm avg occ=" + avgOccurrence);
  }


  /**
   * determines if a value is modulo-<code>power</code> within <code>range</code>
   * @param value
   * @param power
   * @param range
   * @return
   */
  boolean inModuloRange(int value, int power, int range)
  {
    long startpos = getStartPos(value) + 100000;
    long endpos = startpos + getOccurrences(value);
    long modpos = startpos - startpos % power;
    if (modpos + range >= startpos) return true;
    if (modpos + power <= endpos) return true; else return false;
  }

  /**
   * determines if an affine function applied to a value is modulo-<code>power</code> within <code>range</code>
   * @param value
   * @param power
   * @param range
   * @return
   */
  boolean inModuloRange(int value, int power, int [] range)
  {
    for (int a=0; a<range.length; a++)
    {
      long startpos = getStartPos(value) + Integer.MAX_VALUE;
      startpos = Math.abs(startpos*range[a]);
      long endpos = startpos + getOccurrences(value);
      long modpos = startpos - startpos % power;
      if (modpos >= startpos) return true;
      if (modpos + power <= endpos) return true;
    }

    return false;
  }
}
