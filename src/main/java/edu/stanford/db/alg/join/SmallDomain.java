/*
 * Estimates how often each domain value occurs in the sets of two relations, R and S, and uses
 * those frequencies to build functions that fire on a set with chosen target probabilities.
 * Frequencies live in DomainElement objects: p holds the R frequency, and joinDomains copies the S
 * frequency into q. The minimize* methods derive target firing probabilities hi_r and hi_s from
 * average set sizes r and s and a function count k. Each then picks elements or element groups
 * greedily or by local search, and prints a comparison factor to standard error. main runs this
 * either on synthetic distributions or on two loaded relations.
 */
package edu.stanford.db.alg.join;

import edu.obmera.db.util.IntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SmallDomain {
  /**
   * Unseeded and shared by the synthetic generators and getPermutation, so runs are not
   * reproducible.
   */
  static Random rnd = new Random();
  
  /**
   * Adds one occurrence of each given element to the distribution.
   * 
   * @param elements element values
   * @param dist domain distribution (map. [value int, DomainElement] )
   */
  public static void addToDist(int[] elements, IntMap dist) {
    // Duplicates in elements are counted once per occurrence. Until normalizeDist runs, p is a raw
    // count, not a probability.
    for(int i=0; i<elements.length; i++) {
      
      DomainElement el = (DomainElement) dist.get(elements[i]);
      if( el == null ) { 
        // A first sighting creates the entry with p=0, so the increment below brings it to 1.
        dist.put(elements[i],el=new DomainElement(elements[i],0));
      }

      el.p += 1;
    }
  }
  
  public static void addToDist(Tuple t, IntMap dist) {
    addToDist(t.getUnorderedHashes(), dist);
  }
  
  public static void normalizeDist(IntMap dist, int cnt) {
    int[] keys = dist.getKeys();
    for (int i = 0; i < keys.length; i++) {
      DomainElement el = (DomainElement)dist.get(keys[i]);
      // Dividing total occurrences by cnt gives the mean number of occurrences per tuple; for
      // example, 30 occurrences over 120 tuples gives p=0.25. Calling this twice on the same map
      // divides twice.
      el.p /= cnt;
    }
}
  
  public static IntMap elementDistribution(Relation r) {
    IntMap dist = new IntMap();
    
    int i=0;
    
    System.err.print("Counting tuples .");
    
    Iterator it = r.getTuples();
    
    while( it.hasNext() ) {
      Tuple t = (Tuple) it.next();
      
      // The post-increment prints a dot on tuples 0, 1000, 2000 and so on, as progress only.
      if( (i++) % 1000 == 0 ) System.err.print(".");
      
      addToDist(t,dist);
    }
    
    // The divisor is r.size(), not the loop counter i, so both must agree for p to be a per-tuple
    // frequency.
    normalizeDist(dist, r.size());
    
    System.err.println(" domain size: "+dist.size());
    
    return dist;
  }
  
  /**
   * @return array of {@link DomainElement}s making up the domain.
   */
  public DomainElement[] elementDistribution(int domainSize, int maxSetSize) {
    
    // Fixed sample size: each value's p is its hit count divided by 5000 generated arrays, for
    // example 1250 hits gives p=0.25.
    int cnt = 5000;
    int[] hits = new int[domainSize];
    
    int buf[];
    
    for(int i=0; i<cnt; i++) {
      buf = Generator.generateIntArray(maxSetSize, domainSize, 0, 0, 0, 0, rnd);
      
      for(int j=0; j<buf.length; j++) {
        
        if( buf[j] < 0 || buf[j] >= hits.length ) // skip values outside the domain
          continue;
        hits[buf[j]]++;
      }
    }
    
    DomainElement[] dist = new DomainElement[domainSize];
    for(int i=0; i<domainSize; i++) {
      dist[i] = new DomainElement(i, (double)hits[i]/cnt);
    }
    
    return dist;
  }
  
  
  
  /**
   * Counts over all tuples of R how often each function fires and how often each pair fires
   * together, then prints both as fractions of the tuple count.
   */
  void testFiring(Relation r, AndOrFunction[] f)
  {
    Iterator iter;
    
    int cnt=0;
    double[] hits = new double[f.length];
    // One slot per unordered pair i<j. With 3 functions the slots are (0,1)=0, (0,2)=1 and
    // (1,2)=2, the order in which the nested loop below advances idx.
    double[] both = new double[((f.length-1)*f.length)/2];
    
    int i;
    for(iter = r.getTuples(); iter.hasNext(); ) {
      
      cnt++;
      // Functions are evaluated on ordered hashes, whereas the distribution code counts unordered
      // hashes.
      int[] actual = ((Tuple)iter.next()).getOrderedHashes();
      
      int idx=0;
      boolean[] fires = new boolean[f.length];
      for(int j=0; j < f.length; j++) { 
        fires[j] = f[j].fires(actual);
        
        if( fires[j] )
          hits[j]++;
      }
      
      idx=0;
      for(i=0; i<fires.length; i++) {
        for(int j=i+1; j<fires.length; j++) {
          
          if( fires[i] && fires[j] ) {
            both[idx]++;
          }
          idx++;
        }
      }
    }
    
    for(i=0; i<hits.length; i++) {
      hits[i] /= cnt;
    }
    for(i=0; i<both.length; i++) {
      both[i] /= cnt;
    }
    
    System.err.println("Firing probabilities: "+HJUtil.doubles2str(hits));
    System.err.println("Joint probabilities: "+HJUtil.doubles2str(both));
    
  }
  
  static double diffAPSJ(double hiR, double hiS, int k) {
    
    // a is the chance that none of k functions fires on R when each fires with hiR independently.
    // For example, hiR=0.5 and k=2 gives a=0.25 and b=3*hiS.
    double a = Math.pow((1-hiR),k);
    double b = (1-a)/a*hiS;
    
    return a+b;
  }
  
  public static AndOrFunction approximateProbability(double hi_r, double hi_s, int k, DomainElement[] dist, int type) {
    
    // A fresh forbidden map means no element is excluded and the chosen elements are not
    // remembered after the call.
    return approximateProbability(hi_r, hi_s, k, dist, type, new IntMap());
    
  }
  
  // AND: multiply probabilities
  // constructs only a single function
  public static AndOrFunction approximateProbability(double hi_r, double hi_s, int k, DomainElement[] dist, int type, IntMap forbidden) {
    
    // The shuffle makes repeated calls start from different seed elements. The cast succeeds
    // because clone keeps the DomainElement[] runtime type.
    DomainElement[] distr = (DomainElement[]) getPermutation(dist);
    
    int idx=0;
    double p_r, p_s;
    AndOrFunction f = null;
    
    p_r=p_s=0;
    
    // The first shuffled element not yet in forbidden seeds f as a single OR term. Its p and q
    // become the current estimates for R and S.
    for(; idx < distr.length; idx++) {
      
      if( forbidden.get(distr[idx].getValue()) != null ) 
        continue;
      
      f = new AndOrFunction();
      
      // initialize f with first probability
      DomainElement elem = distr[idx];
      f.addOr(elem);
      // Writing into the caller's map is what keeps elements from being reused by later calls that
      // share the same map, as minimizeAPSJ3 does.
      forbidden.put(elem.getValue(),elem);
      
      p_r = elem.getP();
      p_s = elem.getQ();
      
      f.setApproxR(p_r);
      f.setApproxS(p_s);
      
      break;
    }
    
    // Only reached with null when every element is forbidden or dist is empty.
    if( f == null ) 
      return null;
    
    // iterate over all other p's
    for(int i=idx+1; i < distr.length; i++) {
      
      if( forbidden.get(distr[i].getValue()) != null ) {
        continue;
      }
      
      // fetch current p
      DomainElement elem = distr[i];
      double p = elem.getP();
      double q = elem.getQ();
      
      // compute modified p_r
      double p_rand = p_r*p;
      double p_ror = 1 - (1-p_r)*(1-p);
      double p_sand = p_s*q;
      double p_sor = 1 - (1-p_s)*(1-q);
      
      // greedy choice: may get stuck in local minima (e.g. set both p_rand and p_sand)
      double compAND=0, compOR=0, compCUR=0;
      
      switch( type ) {
        
        // independent
        case 1:
          // Type 1 scores p_r*p_s-p_r, which is -p_r*(1-p_s). Lower is better, so it favours
          // firing often on R while rarely on S.
          compAND = p_rand*p_sand - p_rand;
          compOR = p_ror*p_sor - p_ror;
          compCUR = p_r*p_s -p_r;
          break;
        
        // linear
        case 2:
          // Type 2 compares only the product p_r*p_s with the target product, so different p_r and
          // p_s pairs can score the same.
          compAND = Math.abs(hi_r*hi_s - p_rand*p_sand);
          compOR = Math.abs(hi_r*hi_s - p_ror*p_sor);
          compCUR = Math.abs(hi_r*hi_s - p_r*p_s);
          break;
        
        // quadratic
        default:
          // Any other type uses the squared distance from the point (hi_r, hi_s).
          compAND = Math.abs(square(hi_r-p_rand)+square(hi_s-p_sand));
          compOR = Math.abs(square(hi_r-p_ror)+square(hi_s-p_sor));
          compCUR = Math.abs(square(hi_r-p_r)+square(hi_s-p_s));
          break;
      }
      
      // AND must strictly beat both keeping f unchanged and OR. Otherwise OR is taken if it beats
      // the current score. If neither improves, the element is skipped and stays unforbidden for
      // later functions.
      if( compAND < compCUR && compAND < compOR ) {
        
        p_r = p_rand;
        p_s = p_sand;
        
        f.addAnd(distr[i]);
        forbidden.put(distr[i].getValue(),distr[i]);
        
        f.setApproxR(p_r);
        f.setApproxS(p_s);
        
        
      } else if( compOR < compCUR ) {
        
        p_r = p_ror;
        p_s = p_sor;
        
        f.addOr(distr[i]);
        forbidden.put(distr[i].getValue(),distr[i]);
        
        f.setApproxR(p_r);
        f.setApproxS(p_s);
      }
    } 
    
    return f;
  }
  
  /**
   * Construct random sample distribution of size N, normalized to 1.
   */
  public DomainElement[] elementDistribution(int N) {
    
    // get N random numbers
    double[] dist = new double[N];
    // Random weights divided by their sum give p values that add up to 1 (up to rounding) over
    // elements 0..N-1.
    for(int i=0; i<dist.length; i++)
      dist[i] = rnd.nextDouble();
    
    // normalize to 1
    double sum = 0;
    for(int i=0; i<dist.length; i++)
      sum += dist[i];
    for(int i=0; i<dist.length; i++)
      dist[i]/=sum;
      
    
    // construct DomainElement objects
    DomainElement[] distri = new DomainElement[N];
    for(int i=0; i<N; i++)
      distri[i] = new DomainElement(i, dist[i]);
    
    return distri;
  }
  
  public void computeFunctionsDCJ(int r, int s, DomainElement[] dist) {
    
    // Chosen so that 1-p^r = r/(r+s). For example, r=s=2 gives p=sqrt(0.5)≈0.7071 and P(h(r))=0.5.
    double p = Math.pow((double)s/(r+s),1.0/r);
    
    this.computeFunctions(r, s, p, dist);
  }
  
  public void computeFunctionsAPSJ(int r, int s, int k, DomainElement[] dist) {
    
    double x = (double)s/r;
    // p^((k-1)*r) equals p', so P(not h(r)) = p'^(1/(k-1)) = (x/(x+k-1))^(1/(k-1)). For example,
    // r=s=2 and k=3 give p'=1/3.
    double p_prime = x/(x+k-1);
    double p = Math.pow(p_prime, 1.0/(k-1) / r);
    
    this.computeFunctions(r, s, p, dist);
  }
  
  public void computeFunctions(int r, int s, double p, DomainElement[] dist) {
    
    System.err.println("p (single element not fires) is "+p
        + ", P(h(r))="+(1-(Math.pow(p, r))) + ", P(h(s))="+(1-(Math.pow(p, s))));
    
    int domainSize = dist.length;
    
    double[] max_s = new double[r+1];
    double[] max_r = new double[r+1];
    
    // For each n, prod_r is the product over i<r of (D-n-i)/(D-n), with D the domain size. For
    // example, D=10, n=1, r=2 gives 1*(8/9)≈0.889. The bounds are only printed, and max_r and
    // max_s are discarded afterwards.
    for(int n=1; n<=r; n++) {
      
      // Stops before any factor (domainSize-n-i)/(domainSize-n) with i up to s-1 reaches zero or
      // below.
      if(domainSize-n-(s-1) <= 0) break;
      
      double prod_r = 1;
      
      // compute P[not(h(r))]
      for(int i=0; i<r; i++) prod_r *= (double)(domainSize-n-i)/(domainSize-n);
      max_r[n] = 1.0 - p/Math.pow(prod_r,1.0/r);
      
      // compute P[not(h(s))], continuing the product of r unless r > s
      double prod_s = prod_r;
      if( r > s ) prod_s = 1; // start over
      // When r<=s the product keeps the first r factors already in prod_r and adds factors r..s-1.
      // When r>s it is rebuilt from factor 0.
      for(int i=(r>s ? 0 : r); i<s; i++) prod_s *= (double)(domainSize-n-i)/(domainSize-n);
      max_s[n] = 1.0 - p/Math.pow(prod_s,1.0/s);
      
      System.err.println("Prod s for "+n+" elements: "+prod_s);
      // A negative bound means no valid range for this many elements, and larger n is not tried.
      if( max_s[n] < 0 || max_r[n] < 0) break;
      
      
      System.err.println("Range for "+n+" elements: "+max_s[n]+".."+max_r[n]);
      
    }
  }
  
  public static double square(double x) { return x*x; }
  
  /**
   * Construct DomainElement distribution for two relations. Only elements shared
   * by both relations are kept.
   */
  public static DomainElement[] getDistribution(Relation r, Relation s) {
    
    
    IntMap dist_r = elementDistribution(r);
    IntMap dist_s = elementDistribution(s);
    
    return joinDomains(dist_r,dist_s);
    
  }
  
  public static DomainElement[] joinDomains(IntMap dist_r, IntMap dist_s) {
    
    IntMap allDomain = new IntMap();
    
    // Only keys of S are visited, so values seen only in R are dropped without a lookup.
    int[] keys = dist_s.getKeys();
    for(int i=0; i<keys.length; i++) {
      
      DomainElement r = (DomainElement) dist_r.get(keys[i]);
      DomainElement s = (DomainElement) dist_s.get(keys[i]);
      
      
      // keep only elements present in both relations without a marker
      
      if( r != null && s != null && r.getMarker() == 0 && s.getMarker() == 0 ) {
        // This mutates the R element held in dist_r, so that map also sees the new q. The returned
        // array holds the R objects, ordered by IntMap.getValues.
        r.setQ(s.getP());
        allDomain.put(keys[i], r);
      }
      
      
    }
    
    DomainElement[] allDom = new DomainElement[allDomain.size()];
    allDomain.getValues(allDom);
    return allDom;
  }
  
  public static AndOrFunction[] minimizeAPSJ3(double r, double s, int k, DomainElement[] dist)
  {
    // Same targets as computeFunctionsAPSJ, but with real-valued average set sizes.
    double x = s/r;
    double p_prime = x/(x+k-1);
    double p = Math.pow(p_prime, 1.0/(k-1) / r);
    double hi_r = 1 - Math.pow(p, r);
    double hi_s = 1 - Math.pow(p, s);
    
    System.err.println("Optimal hi(r)="+hi_r+", hi(s)="+hi_s);
    
    AndOrFunction[] fcts = new AndOrFunction[k];
    // Shared across all k calls, so each element appears in at most one of the returned functions.
    IntMap forbidden = new IntMap();
    
    // try k times
    for(int t=0; t<k; t++) {
      fcts[t] = SmallDomain.approximateProbability(hi_r, hi_s, k, dist, 2, forbidden);
      if( fcts[t] == null ) {
        // didnt work this time
        fcts[t] = new AndOrFunction();
        continue;
      }
    }
    
    System.err.println("Expected comp of approx functions (if independent): "+getAPSJComp(fcts));
    
    return fcts;
  }
  
  public static AndOrFunction[] minimizeADCJ3(double r, double s, int k, DomainElement[] dist) {
    
    // DCJ targets: hi_r = 1-p^r = r/(r+s).
    double p = Math.pow(s/(r+s),1.0/r);
    double hi_r = 1 - Math.pow(p, r);
    double hi_s = 1 - Math.pow(p, s);
    
    System.err.println("Optimal hi(r)="+hi_r+", hi(s)="+hi_s);
    
    AndOrFunction[] fcts = new AndOrFunction[k];
    // Three times as many candidates as needed. Each candidate gets its own forbidden map, so
    // candidates may share elements or be identical.
    int M=k*3;
    AndOrFunction[] sorted = new AndOrFunction[M];
    
    for(int i=0; i<M; i++) {
      sorted[i] = SmallDomain.approximateProbability(hi_r, hi_s, k, dist, 1);
    }
    
    Arrays.sort(sorted, new DCJFctComparator());
    
    // select top-k functions
    for(int i=0,t=0; i<fcts.length && t<M; t++) {
      
      // don't select same function twice; make exception for last M-(i+1) functions, they
      // must be filled
      if( t!=0 && M-t > fcts.length-i && sorted[t].equals(sorted[t-1]) ) {
        continue;
      }
      
      fcts[i++] = sorted[t];
    }
    
    return fcts;
  }
  
  // sort ascending
  static class DCJFctComparator implements Comparator {
    
    /**
     * Orders by approxR*approxS-approxR, the type-1 score. For example, approxR=0.5 and
     * approxS=0.2 give -0.4. Most negative comes first, so the best candidates are selected.
     */
    public int compare(Object o1, Object o2) {
      
      AndOrFunction f1 = (AndOrFunction)o1;
      AndOrFunction f2 = (AndOrFunction)o2;
      
      double comp1 = f1.approxR*f1.approxS-f1.approxR;
      double comp2 = f2.approxR*f2.approxS-f2.approxR;
      
      if( comp1 < comp2 ) return -1;
      else if( comp1 > comp2 ) return 1;
      return 0;
      
    }
    
  }
  
  /**
   * prod is the chance that no function fires on R. The rest weights the mean S firing probability
   * by the chance that some function fires. For example, two functions with R=0.5 and S=0.2 give
   * 0.25+0.75/2*0.4=0.4.
   */
  public static double getAPSJComp(AndOrFunction[] fcts)
  {
    double prod=1;
    double sum=0;
    
    // multiply all (1-r_i)
    for(int i=0; i<fcts.length; i++) {
      
      prod *= 1-fcts[i].getApproxR();
      sum += fcts[i].getApproxS();
      
    }
    
    return prod*1 + (1-prod)/fcts.length*sum;
  }
  
  public void minimizeAPSJ2(int r, int s, int k, DomainElement[] rDist, DomainElement[] sDist) {
    
    double x = (double)s/r;
    double p_prime = x/(x+k-1);
    double p = Math.pow(p_prime, 1.0/(k-1) / r);
    double hi_r = 1 - Math.pow(p, r);
    double hi_s = 1 - Math.pow(p, s);
    
    System.err.println("Optimal hi(r)="+hi_r+", hi(s)="+hi_s);
    
    // Maps keyed by the elements themselves. The S entry for an R element is found through
    // DomainElement equality, so rDist and sDist must hold matching elements.
    Map rDistinct = new HashMap();
    for(int i=0; i<rDist.length; i++) rDistinct.put(rDist[i], rDist[i]);
    Map sDistinct = new HashMap();
    for(int i=0; i<sDist.length; i++) sDistinct.put(sDist[i],sDist[i]);
    
    DomainElement bestR1 = null, bestS1 = null, bestR2=null, bestS2=null;
    
    double bestDiff;
    double hits = 1;
    
    double[] probs = new double[k];
    
    int k1=0;
    
    // Each round searches every ordered pair of distinct remaining elements, taking quadratic
    // time, and removes the pair nearest the targets. Rounds stop after k or when fewer than two
    // elements remain.
    for(; rDistinct.size() > 1 && k1 < k; k1++) {
      
      bestDiff = Double.MAX_VALUE;
      
      for(Iterator it = rDistinct.values().iterator(); it.hasNext();) {
        
        DomainElement rx = (DomainElement) it.next();
        
        // try all other elements
        for(Iterator jt = rDistinct.values().iterator();jt.hasNext();) {
          
          DomainElement ry = (DomainElement) jt.next();
          if( ry.equals(rx) ) continue;
          
          DomainElement sx = (DomainElement) sDistinct.get(rx);
          DomainElement sy = (DomainElement) sDistinct.get(ry);
          
          // compute joint probabilities
          double prx = rx.p*ry.p;
          // The pair's joint probability is the product of the two frequencies, assuming
          // independence.
          double psx = sx.p*sy.p;
          
          double diff = square(prx-hi_r)+square(psx-hi_s);
          
          if( diff < bestDiff ) {
            bestS1 = sx;
            bestS2 = sy;
            bestR1 = rx;
            bestR2 = ry;
            bestDiff = diff;
          }
        }
      }
      
      rDistinct.remove(bestR1); rDistinct.remove(bestR2);
      sDistinct.remove(bestS1); sDistinct.remove(bestS2);
      
      probs[k1] = bestS1.p*bestS2.p;
      // hits accumulates the chance that none of the chosen pairs fires on R. compare then applies
      // the getAPSJComp formula over the k1 pairs actually built.
      hits *= 1-(bestR1.p*bestR2.p);
    }
    
    double compare = hits*1;
    for(int i=0; i<k1; i++) {
      compare += (1-hits)/k1 * probs[i];
    }
    
    System.err.println("Remainder R: "+hits);
    System.err.println("Comparison factor (APSJ2): "+compare);
    System.err.println("Constructed "+k1+" functions of "+k+" requested");
    
    
  }
  
  public void minimizeAPSJ1(int r, int s, int k, DomainElement[] rDist, DomainElement[] sDist) {
    
    double x = (double)s/r;
    double p_prime = x/(x+k-1);
    double p = Math.pow(p_prime, 1.0/(k-1) / r);
    double hi_r = 1 - Math.pow(p, r);
    double hi_s = 1 - Math.pow(p, s);
    
    System.err.println("Optimal hi(r)="+hi_r+", hi(s)="+hi_s);
    
    Map rDistinct = new HashMap();
    for(int i=0; i<rDist.length; i++) rDistinct.put(rDist[i], rDist[i]);
    Map sDistinct = new HashMap();
    for(int i=0; i<sDist.length; i++) sDistinct.put(sDist[i],sDist[i]);
    
    DomainElement bestR = null, bestS = null;
    
    double bestDiff;
    double hits = 1;
    
    double[] probs = new double[k];
    
    int k1=0;
    
    // Single-element variant of minimizeAPSJ2: each round picks the one remaining element whose
    // (p_R, p_S) lies closest to the targets.
    for(; !rDistinct.isEmpty() && k1 < k; k1++) {
      
      bestDiff = Double.MAX_VALUE;
      
      for(Iterator it = rDistinct.values().iterator(); it.hasNext();) {
        
        DomainElement rx = (DomainElement) it.next();
        
        // compare two probabilities
        DomainElement sx = (DomainElement) sDistinct.get(rx);
        
        double prx = rx.p;
        double psx = sx.p;
        
        double diff = square(prx-hi_r)+square(psx-hi_s);
        
        if( diff < bestDiff ) {
          bestR = rx;
          bestS = sx;
          bestDiff = diff;
        }
      }
      
      
      rDistinct.remove(bestR);
      sDistinct.remove(bestS);
      
      probs[k1] = bestS.p;
      hits *= 1-(bestR.p);
    }
    
    double compare = hits*1;
    for(int i=0; i<k1; i++) {
      compare += (1-hits)/k1 * probs[i];
    }
    
    System.err.println("Remainder R: "+hits);
    System.err.println("Comparison factor (APSJ1): "+compare);
    System.err.println("Constructed "+k1+" functions of "+k+" requested");
    
    
  }
  
  public void minimizeAPSJ1Diff(int r, int s, int k, DomainElement[] rDist, DomainElement[] sDist) {
    
    double x = (double)s/r;
    // l caps the function count at the domain size. It replaces k-1 in the target formula and in
    // the 1/l threshold below.
    int l = Math.min(k-1,rDist.length);
    double p_prime = x/(x+l);
    double p = Math.pow(p_prime, 1.0/(l) / r);
    double hi_r = 1 - Math.pow(p, r);
    double hi_s = 1 - Math.pow(p, s);
    
    System.err.println("Optimal hi(r)="+hi_r+", hi(s)="+hi_s);
    
    {
      List fctsR = new ArrayList();
      List fctsM = new ArrayList();
      
      // sort pairs into good and bad ones
      for(int i=0; i<rDist.length; i++) {
        
        // rDist[i] and sDist[i] are paired by index, so the two arrays must describe the same
        // values in the same order.
        ElementFunction fct = new ElementFunction(rDist[i], sDist[i]);
        
        // A function that fires on R with probability at least 1/l counts as useful on its own.
        // Weaker ones are merged below.
        if( fct.getHiR() >= 1/(double)l )
          fctsR.add(fct);
        else fctsM.add(fct);
      }
      
      ElementFunction tmp = null;
      // Weak functions are merged in list order until the merged one reaches 1/l. It is then kept
      // and a new group starts, so a final group still below the threshold is dropped.
      for(int i=0; i<fctsM.size(); i++) {
        
        ElementFunction fct = (ElementFunction) fctsM.get(i);
        
        if( tmp == null ) {
          tmp = fct;
          continue;
        }
        
        // add to tmp
        tmp.add(fct);
        
        if( tmp.getHiR() >= 1/(double)l ) {
          // big enough
          fctsR.add(tmp);
          tmp = null;
          continue;
        }
      }
      
      if( fctsR.size() < l ) {
        System.err.println("Only "+fctsR.size()+" useful function can be constructed!");
        return;
      }
      
      // create initial set of "useful" functions (must have these anyway)
      ElementFunction[] fctsUseful = new ElementFunction[l];
      // A is the product of (1-hiR) over the chosen functions and B the sum of their hiS, the
      // inputs of the comparison factor A+(1-A)*B/l.
      double A = 1;
      double B = 0;
      
      for(int i=0; i<fctsUseful.length; i++) {
        ElementFunction fct = (ElementFunction) fctsR.get(i);
        
        A *= (1-fct.getHiR());
        B += fct.getHiS();
        
        fctsUseful[i] = fct;
      }
      System.err.println("A = "+A+", B="+B);
      
      // remaining functions
      ElementFunction[] fctsRemain = new ElementFunction[fctsR.size()-l];
      for(int i=0; i<fctsRemain.length; i++) {
        fctsRemain[i] = (ElementFunction) fctsR.get(i+l);
      }
      
      // initial compare factor
      double compBest = A + (1-A)*B/l;
      
      boolean stop = false;
      // Local search over one-for-one swaps between the chosen and remaining functions. Any swap
      // that lowers the factor is applied at once, and the loop repeats until a full pass makes no
      // change.
      while( ! stop ) {
        
        stop = true;
        
        // debug
        for(int k1=0; k1 < fctsUseful.length; k1++) {
          System.err.println("fct["+k1+"] = "+fctsUseful[k1]);
        }
        System.err.println("Best comp: "+compBest);
        
        
        // try to remove one element from fctsUseful and replace with fctsRemain[i]
        for(int j=0; j<fctsUseful.length; j++) {
          
          for(int i=0; i<fctsRemain.length; i++) {
            
            // A and B are updated incrementally: dividing out the old function's (1-hiR) and
            // multiplying in the new one's avoids recomputing the whole product.
            double newA = A * ((1-fctsRemain[i].getHiR())/(1-fctsUseful[j].getHiR()));
            double newB = B + (fctsRemain[i].getHiS() - fctsUseful[j].getHiS());
            
            double newComp = newA + (1-newA)*newB/l;
            
            if( newComp < compBest ) {
              
              compBest = newComp;
              
              // do replace
              ElementFunction fctTmp = fctsUseful[j];
              fctsUseful[j] = fctsRemain[i];
              fctsRemain[i] = fctTmp;
              
              A=newA; B=newB;
              
              stop = false;
            }
          }
        }
      }
      
    }
    
  }
  
  public void minimizeADCJ1(int r, int s, int k, DomainElement[] rDist, DomainElement[] sDist) {
    
    double p = Math.pow((double)s/(r+s),1.0/r);
    double hi_r = 1 - Math.pow(p, r);
    double hi_s = 1 - Math.pow(p, s);
    
    System.err.println("Optimal hi(r)="+hi_r+", hi(s)="+hi_s);
    
    Map rDistinct = new HashMap();
    for(int i=0; i<rDist.length; i++) rDistinct.put(rDist[i], rDist[i]);
    Map sDistinct = new HashMap();
    for(int i=0; i<sDist.length; i++) sDistinct.put(sDist[i],sDist[i]);
    
    DomainElement bestR = null, bestS = null;
    
    double bestDiff;
    double hits = 1;
    
    int k1=0;
    
    ADCJ adcj = new ADCJ();
    // The number of rounds comes from ADCJ.getLatticeHeight(k), not from k itself.
    int k2 = adcj.getLatticeHeight(k);
    
    for(; !rDistinct.isEmpty() && k1 < k2; k1++) {
      
      bestDiff = Double.MAX_VALUE;
      
      // find pair which creates minimum difference
      for(Iterator it = rDistinct.values().iterator(); it.hasNext();) {
        
        DomainElement rx = (DomainElement) it.next();
        
        // compare two probabilities
        DomainElement sx = (DomainElement) sDistinct.get(rx);
        
        double prx = rx.p;
        double psx = sx.p;
        
        // For example, prx=0.6 and psx=0.5 give 0.3+0.4=0.7. Rounds multiply their chosen scores
        // into hits, which is printed as the comparison factor.
        double diff = prx*psx + 1-prx; // this is the real comparison factor; we want to minimize this
        
        if( diff < bestDiff ) {
          bestR = rx;
          bestS = sx;
          bestDiff = diff;
        }
      }
      
      System.err.println("Best r: "+bestR+", best s: "+bestS+", diff is "+bestDiff);
      
      rDistinct.remove(bestR);
      sDistinct.remove(bestS);
      
      hits *= bestDiff;
    }
    
    double compare = hits*1;
    
    System.err.println("Comparison factor (ADCJ1): "+compare);
    System.err.println("Constructed "+k1+" functions of "+k2+" requested");
    
    
  }
  
  public static Object[] getPermutation(Object[] a) {
    
    // Works on a copy, so the caller's array order is unchanged. The loop makes 2*length random
    // swaps, and an empty array makes none.
    a = a.clone();
    for(int i=0; i<a.length*2; i++) {
      
      int idx1 = rnd.nextInt(a.length);
      int idx2 = rnd.nextInt(a.length);
      
      // swap
      Object tmp = a[idx1];
      a[idx1] = a[idx2];
      a[idx2] = tmp;
    }
    
    return a;
  }
  
  static final int MIN_ADCJ=1;
  static final int MIN_APSJ=2;
  
  public static void main(String[] args) throws Exception {

    // The synthetic mode reads args[1] to args[4] and the relations mode reads args[1] to args[3].
    // Missing arguments throw ArrayIndexOutOfBoundsException.
    if( args.length == 0 )  {
      System.err.println("Usage: java SmallDomain { synthetic <d> <r> <s> <k> } | { relations <R name> <S name> <k>}");
      System.exit(1);
    }
    
    SmallDomain sd = new SmallDomain();
    
    if( "synthetic".equals(args[0]) ) {
      
      
      int domainsize = Integer.parseInt(args[1]);
      int r = Integer.parseInt(args[2]);
     int s = Integer.parseInt(args[3]);
     int k = Integer.parseInt(args[4]);
     
     // Synthetic R and S distributions come from the same domain but from different maximum set
     // sizes, and the same four strategies run on both.
     DomainElement[] r_dist = sd.elementDistribution(domainsize,r);
     DomainElement[] s_dist = sd.elementDistribution(domainsize,s);
     
     sd.minimizeAPSJ2(r, s, k, r_dist, s_dist);
     sd.minimizeAPSJ1(r, s, k, r_dist, s_dist);
     sd.minimizeAPSJ1Diff(r, s, k, r_dist, s_dist);
     sd.minimizeADCJ1(r, s, k, r_dist, s_dist);
    } else {
      
      // get arguments
      int k = Integer.parseInt(args[3]);
      
      Loader l = new Loader();
      RelationDb db_r = new RelationDb(l.openDb(args[1]), new IntSetHandler());
      RelationDb db_s = new RelationDb(l.openDb(args[2]), new IntSetHandler());
      JoinParams params = new JoinParams(db_r, db_s);
      
      Sample smpl = new Sample(db_r, db_s, -1, params);
      // Called before the averages and domain distribution are read. Its return value is
      // discarded.
      smpl.getExpectedDomainSize();
      
      double r = smpl.getAvgSetCard(0);
      double s = smpl.getAvgSetCard(1);
      DomainElement[] dom = smpl.getDomainDistribution();
      
      AndOrFunction[] fcts = sd.minimizeAPSJ3(r,s,k,dom);
      
      System.err.println("Testing R:");
      // Only R is tested, using the functions built from the sampled distribution.
      sd.testFiring(db_r, fcts);
      
    }
    
  }
  
}
