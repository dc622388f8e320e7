package edu.stanford.db.alg.join;

/**
 * represents a domain element of a relation, its occurrence probability and additional information to be used by the candidate search algorithm
 */
public class DomainElement implements Comparable
{
  /**
   * value
   */
  int value;
  /**
   * probability
   */
  double p;
  /**
   * (other probability, uh-oh)
   */
  double q;
  /**
   * marker
   */
  int marker;

  public DomainElement(int value, double p) { this.value = value; this.p = p; }

  public boolean equals(Object o) { return this.value == ((DomainElement) o).value; }

  public int getMarker() { return marker; }

  public void setMarker(int marker) { this.marker = marker; }

  public int getValue() { return value; }

  public int hashCode() {return value; }
  
  public void setP (double p) { this.p = p; }

  public void setQ (double q) { this. q = q; }
  
  public double getP () { return p; }
  
  public double getQ () { return q; }
  
  /**
   * compare probability of occurrence, higher probabilities first
   */
  public int compareTo (Object o)
  {
    DomainElement m = (DomainElement) o;
    if (p > m.p) return -1;
    if (p < m.p) return 1;
    return 0;
  }


  public String toString() { return "E[" + value + ", " + p + ", " + q + "]"; }

  public static String toString(DomainElement [] arg)
  {
    String ret = "{";
    for (int i=0; i<arg.length; i++)
    {
      if (i>0) ret += " ";
      ret += arg[i].toString();
    }
    return ret + "}";
  }
}
