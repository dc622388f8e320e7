/*
 * Pairs R and S domain elements in two parallel lists and keeps, for each side, the running
 * product of one minus each element's probability, so getHiR and getHiS give the chance that at
 * least one listed element occurs.
 */
package edu.stanford.db.alg.join;

import java.util.ArrayList;
import java.util.List;

/**
 * represents a combination of set elements, maintains their occurrence characteristics
 */
public class ElementFunction
{
  List elementsR = new ArrayList(), elementsS = new ArrayList();
  /**
   * Starts at 1 so the first add sets it directly; after adding p=0.5 then p=0.2 it is
   * 0.5*0.8=0.4, giving getHiR 0.6.
   */
  double negpR = 1;
  double negpS = 1;

  public ElementFunction(DomainElement a, DomainElement b) { add(a, b); }

  public void add(ElementFunction arg)
  {
    // Reads both lists by one index, relying on add(a, b) always appending to both together.
    for (int i=0; i<arg.elementsR.size(); i++)
      add((DomainElement) arg.elementsR.get(i), (DomainElement) arg.elementsS.get(i));
  }

  public void add(DomainElement a, DomainElement b)
  {
    elementsR.add(a); elementsS.add(b); negpR *= 1.0 - a.p; negpS *= 1.0 - b.p;
  }

  public double getHiR() {return 1.0-negpR;}
  public double getHiS() {return 1.0-negpS;}

  public String toString()
  {
    String ret = "FCT<";
    for (int i=0; i<elementsR.size(); i++)
    {
      if (i>0) ret += ",";
      ret += elementsR.get(i).toString();
    }
    ret += "=" + getHiR() + "; ";
    for (int i=0; i<elementsS.size(); i++)
    {
      if (i>0) ret += ",";
      ret += elementsS.get(i).toString();
    }
    ret += "=" + getHiS() + ">";
    return ret;

  }
}
