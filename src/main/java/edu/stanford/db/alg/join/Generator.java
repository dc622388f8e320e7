package edu.stanford.db.alg.join;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * generates relations of sets for testing purposes that conform to certain specifications, probability distributions, non-uniform characteristics, skew etc.
 */
public class Generator
{
  static final Random rnd = new Random(150775011073L);

  int DOMAIN_SIZE = 10000;

  double CORRELATION = 0.0;
  int CORRELATED_DOMAIN_PORTION = 0;

  int PAYLOAD_SIZE = 100;

  int [] AVG_CARD_SETS = { 50, 100 };
  int [] CARD_REL = { 10000, 20000 };

  // distribution types -- use the index values defined below
  int [] CARDINALITY_DISTRIBUTION = { 1, 1 };
  int [] DEVIATION_CARD_SETS = { 20, 40, };

  double [] CARDINALITY_DEVIATION = { 20 ,40 };
  double [] SKEW = { 0.01, 0.01 };

  int VALUE_DISTRIBUTION = 0;
  double VALUE_DEVIATION = 1000;

  // index for uniform distribution
  public static final int UNIFORM   = 0;
  // index for gaussian distribution
  public static final int GAUSSIAN  = 1;
  // index for zipfian distribution
  public static final int ZIPFIAN   = 2;
  // index for Poisson distribution
  public static final int POISSON   = 3;

  // array of possible distributions
  public static final int [] DIST_VALUES = { UNIFORM, GAUSSIAN, ZIPFIAN, POISSON };
  // and their short acronyms
  public static final String [] DIST_STR = { "u", "g", "z", "p" };

  // fixed sample sets for both relations
  static final int [][][] FIXED_DATA = { { {9, 2}, {18, 8}, {1, 3} }, { {9, 2, 4}, {18, 3, 8}, {1, 3, 4}, {3, 4, 7} } };
  static final boolean USE_FIXED_DATA = false;


  /**
   * generate an integer array that represents a set according to the parameters established in the class for the chosen relation <code>rs</code>
   * @param rs	0=R relation, 1=S relation
   * @return	an integer domain set representetion
   */
  public int [] generateIntArray(int rs, int count)
  { return generateIntArray(rs); }

  /**
   * generate an integer array that represents a set according to the parameters established in the class for the chosen relation <code>rs</code>
   * @param rs	0=R relation, 1=S relation
   * @return	an integer domain set representetion
   */
  public int [] generateIntArray(int rs)
  {
    HashSet set = new HashSet();
    int card = 0;
    switch (CARDINALITY_DISTRIBUTION[rs])
    {
      case UNIFORM:
        int deviation = DEVIATION_CARD_SETS[rs];
        card = AVG_CARD_SETS[rs] +
                (deviation>0 ? rnd.nextInt(2*deviation)-deviation : 0);
        break;
      case GAUSSIAN:
        card = HJUtil.nextGaussian(0, AVG_CARD_SETS[rs]*2, CARDINALITY_DEVIATION[rs], rnd);
        break;
      case ZIPFIAN:
        int sign = rnd.nextBoolean() ? 1 : -1;
        card = AVG_CARD_SETS[rs] + sign* (HJUtil.nextZipfian(AVG_CARD_SETS[rs], SKEW[rs], rnd)-1);
        if (card < 0) card = -card;
        break;
      case POISSON:
        card = HJUtil.nextPoisson(AVG_CARD_SETS[rs], rnd);
        break;
    }
    if (card <= 0) card = 1;
    for (int i=0; i<card; i++) addToIntegerSet(set, i, card);
    return HJUtil.toIntArray(set);
  }
  //generateIntArray(rs)

  /**
   * tested generating an int array
   */
  void testGenerateIntArray()
  {
    int [] generated = generateIntArray(0);
    Arrays.sort(generated);
    System.err.println("Generated: " + HJUtil.ints2str(generated) + " of size " + generated.length);
  }

  /**
   * helper method for <code>generateIntArray</code>, adds another very random value to a set that is being filled that represents a domain set
   * @param set	target of addition
   * @param i		current index
   * @param card	the set cardinality
   */
  public void addToIntegerSet(Set set, int i, int card)
  {
    int item = 0;
    do
    {
      switch (VALUE_DISTRIBUTION)
      {
        case UNIFORM:
          if (CORRELATION > 0)
            if (i < (int) (card*CORRELATION))
              item = DOMAIN_SIZE - rnd.nextInt(CORRELATED_DOMAIN_PORTION);
            else item = rnd.nextInt(DOMAIN_SIZE-CORRELATED_DOMAIN_PORTION);
          else item = rnd.nextInt(DOMAIN_SIZE);
          break;
        case GAUSSIAN:
          if (CORRELATION > 0)
            if (i < (int) (card*CORRELATION))
              item = DOMAIN_SIZE - HJUtil.nextGaussian(0, CORRELATED_DOMAIN_PORTION,
                      VALUE_DEVIATION, rnd);
            else item = HJUtil.nextGaussian(0, DOMAIN_SIZE-CORRELATED_DOMAIN_PORTION,
                    VALUE_DEVIATION, rnd);
          else item = HJUtil.nextGaussian(0, DOMAIN_SIZE, VALUE_DEVIATION, rnd);
          break;
        default:
          throw new IllegalArgumentException("No value distribution " + VALUE_DISTRIBUTION + " (u or g)");
      }
    } while (!set.add(new Integer(item)));
  }
  //addToIntegerSet(set, i, card)

  /**
   * generate an integer array that represents a set according to the parameters
   * @param card		set cardinality
   * @param domain	domain size
   * @param distr		distribution type used
   * @param deviation	deviation, if a method is used that uses deviation
   * @param correlation	strength of correlation
   * @param correlationDomainPortion	fraction of the domain used for correlated values
   * @param rnd			Random object
   * @return	an integer domain set representetion
   */
  public static int [] generateIntArray(int card, int domain, int distr, int deviation,
                                        double correlation, double correlationDomainPortion, Random rnd)
  {
    HashSet set = new HashSet();
    for (int i=0; i<card; i++)
      addToIntegerSet(set, i, card, domain, distr, deviation,
              correlation, correlationDomainPortion, rnd);
    return HJUtil.toIntArray(set);
  }
  //generateIntArray(card, domain, distr, deviation, correlation, correlationDomainPortion, rnd)

  /**
   * helper method for <code>generateIntArray</code>, adds another very random value to a set that is being filled
   * @param set	target of addition
   * @param i		current index
   * @param card	set cardinality
   * @param domain	domain size
   * @param distr		distribution type used
   * @param deviation	deviation, if a method is used that uses deviation
   * @param correlation	strength of correlation
   * @param correlationDomainPortion	fraction of the domain used for correlated values
   * @param rnd			Random object
   */
  public static void addToIntegerSet(Set set, int i, int card, int domain, int distr, int deviation, double correlation, double correlationDomainPortion, Random rnd)
  {
    int item = 0;
    do
    {
      switch (distr)
      {
        case UNIFORM:
          if (correlation > 0)
            if (i < (int) (card*correlation))
              item = domain - rnd.nextInt((int) (correlationDomainPortion*domain));
            else item = rnd.nextInt((int) (domain*(1.0-correlationDomainPortion)));
          else item = rnd.nextInt(domain);
          break;
        case GAUSSIAN:
          if (correlation > 0)
            if (i < (int) (card*correlation))
              item = domain -
                      HJUtil.nextGaussian(0, (int) (correlationDomainPortion*domain),
                      deviation, rnd);
            else
              item = HJUtil.nextGaussian(0, (int) (domain*(1.0-correlationDomainPortion)),
                                                   deviation, rnd);
          else item = HJUtil.nextGaussian(0, domain, deviation, rnd);
          break;
        default:
          throw new IllegalArgumentException("No value distribution " + distr + " (u or g)");
      }
    } while (!set.add(new Integer(item)));
  }
  //addToIntegerSet(set, i, card, domain, distr, deviation, correlation, correlationDomainPortion, rnd)

  /**
   * create a powerset relation according to the parameters
   * @param rs	0=R relation, 1=S relation
   * @return	a powerset relation as a main memory relation
   */
  public Relation createRelation(int rs)
  {
    RelationMem rel = new RelationMem();

    for (int i = 0; i < CARD_REL[rs]; i++)
      rel.append(generateIntArray(rs));

    return rel;
  }
  //createRelation(rs)

  static String dropStr(double prob, long len) { return prob + " -> " + (prob*len); }

  /**
   * estimate selectivity and number of joining tuples according to the parameters
   * @param arg	paramenters
   */
  public static void main(String arg[]) throws Exception
  {
    Generator generator = new Generator();

    int domain = generator.DOMAIN_SIZE, card1 = generator.AVG_CARD_SETS[0],
            card2 = generator.AVG_CARD_SETS[1], size1 = generator.CARD_REL[0], size2 = generator.CARD_REL[1];
    int deviation = -1;

    if (arg.length >= 5)
    {
      domain = Integer.parseInt(arg[0]);
      card1 = Integer.parseInt(arg[1]);
      card2 = Integer.parseInt(arg[2]);
      size1 = Integer.parseInt(arg[3]);
      size2 = Integer.parseInt(arg[4]);
    }

		if (arg.length >= 6)
      deviation = Integer.parseInt(arg[5]);

    double selectivity = HJUtil.estimateSelectivity(domain, card1, card2);

    System.err.println("Estimated selectivity is " + selectivity);
    System.err.println("Estimated number of joining tuples: " + (selectivity * size1 * size2));
  }

}
