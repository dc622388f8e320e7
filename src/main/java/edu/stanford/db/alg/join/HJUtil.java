/*
 * Static helpers for signature-based set joins: small array and set utilities, random draws from
 * Gaussian, Poisson and Zipf distributions, numeric root finding and minimization over inner
 * Function objects, and estimators for how often a query signature's 1-bits all fall inside a data
 * signature's 1-bits. Most estimators build on estimateFailure, the chance that a bit stays unset,
 * or on per-count 1-bit distributions from the oneBitDistribution methods, which
 * estimateDropsGeneric and estimateDropsGeneric2 then weight by selectivity products. The Function
 * implementations are inner classes, so the static solvers create a throwaway HJUtil to
 * instantiate them. The test methods print to standard error.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;
import edu.stanford.db.alg.util.ChooseMOfN;
import edu.stanford.db.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class HJUtil {

    /**
     * Sorts arr in place and returns its distinct values.
     */
    public static final int[] toSet(int[] arr) {
        // Arrays of length 0 or 1 come back as an unsorted copy; longer input is sorted in place,
        // so the caller's array order changes.
        if (arr.length < 2) {
            return arr.clone();
        }
        Arrays.sort(arr);
        // Count # of duplicate items in sorted list
        int count = 0;
        // In sorted order each adjacent equal pair is one extra copy, e.g. [3,1,3,3] sorts to
        // [1,3,3,3] with count 2, giving a result of length 2.
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] == arr[i-1]) {
                count++;
            }
        }
        // Create new list w/o duplicate
        int[] setArr = new int[arr.length - count];
        count = 0;
        // The first element is always kept and a later one only when it differs from its
        // predecessor, so the example yields [1,3].
        setArr[count++] = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] != arr[i-1]) {
                setArr[count++] = arr[i];
            }
        }
        return setArr;
    }

    /**
     * Round a number to the closest prime number
     */
    public static int roundToPrime(int n) {
        // computePrimes(n) ends with the first prime above n, so the last entry exceeds n and, for
        // n >= 2, the one before it is the largest prime not above n.
        int[] primeArr = computePrimes(n);
        int len = primeArr.length;
        int p1 = primeArr[len-2];
        int p2 = primeArr[len-1];
        // Ties go to the larger prime: n = 9 sees 7 and 11 at distance 2 each and returns 11,
        // while n = 8 returns 7.
        if ((n - p1) < (p2 - n)) {
            return p1;
        } else {
            return p2;
        }
    }

    public static int[] resizeArray(int[] oldArray, int newSize, double pct) {
        // A smaller newSize returns the same array; otherwise newSize*pct+1 slots are allocated,
        // e.g. 100 and 1.5 give 151, and pct must keep that at least oldArray.length for the copy
        // to fit.
        if (newSize < oldArray.length) {
            return oldArray;
        }
        int[] newArray = new int[(int) (newSize * pct + 1)];
        System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
        return newArray;
    }

    public static byte getPowerTwoBound(int size) {
        byte power = 0;
        // Finds the smallest power with 2^power >= size: size 5 and size 8 both give 3, and any
        // size up to 1 gives 0.
        while ((1 << power) < size) {
            power++;
        }
        return power;
    }

    /**
     * Returns every prime up to nMax plus the first prime above it, ascending, so the result
     * always holds at least 2 and 3.
     */
    public static int[] computePrimes(int nMax) {
        List primes = new ArrayList();
        primes.add(new Integer(2));
        int i, prime = 3;
        while (true) {
            boolean isCompound = false;
            for (i = 0; i < primes.size(); i++) {
                int divisor = ((Integer) primes.get(i)).intValue();
                // Trial division stops at known primes larger than half the candidate, since any
                // composite has a prime factor no larger than that.
                if (divisor*2 > prime) {
                    break;
                }
                if (prime % divisor == 0) {
                    isCompound = true;
                    break;
                }
            }
            if (!isCompound) {
                primes.add(new Integer(prime));
                // The stop check runs only after a prime is added, which is what makes the list
                // end with the first prime exceeding nMax.
                if (prime > nMax) {
                    break;
                }
            }
            prime++;
        }
        // return the primes
        int[] res = new int[primes.size()];
        for (i = 0; i < primes.size(); i++) {
            res[i] = ((Integer) primes.get(i)).intValue();
        }
        return res;
    }

    /**
     * Just a random looking hash.
     */
    public static int hash(int n) {
        return Math.abs(100000+n*101);
    }

    /**
     * Product of (n - i + 1)/(deleted - i + 1) for i = 1..n.
     */
    public static double compHashtree(double n, double m, double deleted) {
        double res = 1.0;
        // For n = 2 and deleted = 4 the product is 2/4 * 1/3 = 1/6; when deleted equals n every
        // factor is 1.
        for (int i = 1; i <= n; i++) {
            res *= (n - i + 1.0)/(deleted - i + 1.0);
        }
        return res;
    }

    public static double binomialD(int m, double n) {
        double res = 1.0;
        for (int i = 1; i <= m; i++) {
            // Computes the binomial coefficient C(n, m) as a running product, so n may be
            // non-integer: binomialD(2, 5) = 5/1 * 4/2 = 10, and m <= 0 gives 1.
            res *= (n - i + 1.0)/i;
        }
        return res;
    }

    public static long binomial(int m, int n) {
        // Rounding absorbs the floating-point error left by the product.
        return Math.round(binomialD(m, n));
    }

    public static double facD(int n) {
        double res = 1.0;
        for (int i = 1; i <= n; i++) {
            res *= i;
        }
        return res;
    }

    public static boolean isSubsetOf(BitSetByte set1, BitSetByte set2,
                                     int from, int len) {
        // Only positions from through from+len-1 are checked; a len of zero or less returns true.
        int end = from + len;
        for (int i = from; i < end; i++) {
            if (set1.get(i) && !set2.get(i)) {
                return false;
            }
        }
        return true;
    }

    public static void testBinomial() {
        int n = 100;
        for (int i = 1; i <= n; i++) {
            System.err.println("(" + i + "," + n + ") = " + binomial(i, n));
        }
    }

    public static int nextGaussian(int min, int max, double sigma, Random rnd) {
        // Draws are centred on the interval midpoint (100 for 0..200) and clamped, so out-of-range
        // draws pile up at min and max instead of being redrawn.
        int mid = min + (max-min)/2;
        int val = mid + (int) (rnd.nextGaussian()*sigma);
        if (val < min) {
            val = min;
        } else if (val > max) {
            val = max;
        }
        return val;
    }

    public static int nextPoisson(int mean, Random rnd) {
        int x = 0;
        double ell = Math.exp(-mean);
        double p = 1.0;
        // Multiplies uniform draws until the product drops below e^-mean; the number of factors
        // minus one is the sample, so the loop runs about mean+1 times.
        while (p >= ell) {
            p *= rnd.nextDouble();
            x++;
        }
        return x-1;
    }

    public static int nextZipfian(int n, double alpha, Random rnd) {
        double theta = 1.0/(1.0 - alpha);
        // zeta(n, alpha) is recomputed on every call, costing n terms per draw.
        double zetan = zeta(n, alpha);
        double eta = (1.0-Math.exp((1.0-alpha)*Math.log(2.0/n)))/
            (1.0-zeta(2, alpha)/zetan);
        double u = rnd.nextDouble();
        double uz = u*zetan;
        // zeta's first term is 1, so u*zetan below 1 means u falls in the share of rank 1.
        if (uz < 1.0) {
            return 1;
        }
        // exp(alpha*LN_0_5) is 0.5^alpha, the weight of rank 2, so this test covers the second
        // share; higher ranks come from the closed-form inverse below.
        if (uz < 1.0+Math.exp(alpha*LN_0_5)) {
            return 2;
        }
        return 1+(int) (n*Math.exp(theta*Math.log(eta*u - eta + 1.0)));
    }

    /**
     * Static final, so it is set at class initialization and can be used by nextZipfian even
     * though it is declared after it.
     */
    public static final double LN_0_5 = Math.log(0.5);

    public static double zeta(int n, double alpha) {
        double res = 0.0;
        for (int i = 1; i <= n; i++) {
            // Each term is i^-alpha computed as exp(alpha*ln(1/i)), so zeta(2, alpha) = 1 +
            // 2^-alpha.
            res += Math.exp(alpha*Math.log(1.0/i));
        }
        return res;
    }

    public static void testGaussian() {
        int n = 1000;
        int sum = 0;
        Random rnd = new Random();
        for (int i = 0; i < n; i++) {
            int val = nextGaussian(0, 200, 10.0, rnd);
            System.err.println("Next Gaussian: " + val);
            sum += val;
        }
        // Integer division truncates the printed average.
        System.err.println("Average is: " + (sum / n));
    }

    public static void testZipfian() {
        int n = 1000;
        int sum = 0;
        Random rnd = new Random();
        for (int i = 0; i < n; i++) {
            int val = nextZipfian(10000, 0.8, rnd);
            System.err.println("Next Zipfian: " + val);
            sum += val;
        }
        System.err.println("Average is: " + (sum / n));
    }

    public static void testPoisson() {
        int n = 1000;
        int mean = 100;
        long sum = 0;
        for (int i = 0; i < n; i++) {
            // Each sample gets a fresh Random.
            int val = nextPoisson(mean, new Random());
            sum += val;
            System.err.println("Next Poisson: " + val);
        }
        System.err.println("Average is: " + (sum / n));
    }

    public static double power(double base, double e) {
        return Math.pow(base, e);
    }

    public static boolean isSubsetOf(Signature q, Signature s) {
        BitSetByte qb = q.getBits();
        BitSetByte sb = s.getBits();
        // Compares the full bit sets returned by each signature's getBits.
        return qb.isSubsetOf(sb);
    }

    /**
     * Both arrays must be sorted ascending; j only moves forward, so the scan costs about q.length
     * + s.length steps.
     */
    public static boolean isSubsetOf(int[] q, int[] s) {
        if (q.length > s.length) {
            return false;
        }
        int j = 0;
        for (int i = 0; i < q.length; i++) {
            // For q = [2,5] and s = [1,2,4,5], 2 matches at j = 1 and 5 at j = 3, giving true; q =
            // [3] stops at 4 and returns false.
            while (j < s.length && s[j] < q[i]) {
                j++;
            }
            if (j < s.length && q[i] == s[j]) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Both arrays must be sorted by comparator. Matching uses equals, so compare and equals have to
     * agree.
     */
    public static boolean isSubsetOf(Object[] q, Object[] s, Comparator comparator) {
        if (q.length > s.length) {
            return false;
        }
        int j = 0;
        for (int i = 0; i < q.length; i++) {
            // Ordering comes from the comparator, but the match test uses equals.
            while (j < s.length && comparator.compare(s[j], q[i]) < 0) {
                j++;
            }
            if (j < s.length && q[i].equals(s[j])) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    public static String ints2str(int[] arr) {
        return ArrayUtil.toString(arr);
    }

    public static String doubles2str(double[] arr) {
        return ArrayUtil.toString(arr);
    }

    public static String bits2str(BitSetByte bits) {
        StringBuffer buf = new StringBuffer("[");
        // Writes from index length()-1 down to 0, so bit 0 is rightmost: bits 0 and 2 set in
        // length 3 print as [101].
        for (int i = bits.length(); --i >= 0; ) {
            buf.append(bits.get(i)?'1':'0');
        }
        buf.append(']');
        return buf.toString();
    }

    public static int[] toIntArray(Set set) {
        int[] res = new int[set.size()];
        Iterator iter = set.iterator();
        int pos = 0;
        while (iter.hasNext()) {
            // Every element must be an Integer, otherwise the cast throws ClassCastException;
            // order follows the set's iterator.
            res[pos++] = ((Integer) iter.next()).intValue();
        }
        return res;
    }

    /**
     * A real function of one variable, consumed by solveEquation and minimizeFunction.
     */
    interface Function {
        double compute(double x);
    }

    public class MinTau implements Function {
        double lambda;
        public MinTau(double lambda) {
            this.lambda = lambda;
        }
        public double compute(double x) {
            // Value is x^(lambda-1) * (x - lambda/(1+lambda)) - (lambda/(1+lambda))^lambda /
            // (1+lambda)^2.
            double val = power(x, lambda-1);
            val *= x - lambda/(1+lambda);
            val -= 1.0/power(1+lambda, 2.0)*power(lambda/(1+lambda), lambda);
            return val;
        }
    }

    public class JointRS implements Function {
        double r, s;
        public JointRS(int r, int s) {
            this.r = r;
            this.s = s;
        }

        public double compute(double x) {
            double val = power(x, r);
            double val2 = power(x, s);
            // Value is 2(r+s) - r/x^s - s/x^r, with the int constructor arguments stored as
            // doubles.
            return (r+s)*2.0 - r/val2 - s/val;
        }
    }
    
    public class IPSJFunction implements Function {
        double gamma;
        int k;

        public IPSJFunction(double p, int k) {
            this.gamma = 1.0/p;
            this.k = k;
        }

        public double compute(double x) {
            double x1 = Math.pow(x, k);
            double x2 = Math.pow(1.0-x, gamma);
            // Equals 1 - (1 - x^k)(1 - (1-x)^gamma) with gamma = 1/p.
            return x1 + x2 - x1*x2;
        }
    }

    public static double solveIHSJ(double p, int k) {
        // IPSJFunction is a non-static inner class, so an enclosing HJUtil instance is needed to
        // create it.
        HJUtil tmp = new HJUtil();
        IPSJFunction f = tmp.new IPSJFunction(p, k);
        double eps = 0.0000001;
        return minimizeFunction(f, eps, 0.0, 1.0);
    }

    public static void solveMinTau(double lambda) {
        int numIter = 20;
        HJUtil tmp = new HJUtil();
        MinTau mt = tmp.new MinTau(lambda);
        double eps = 0.0000001;
        // The tolerance is numIter/2 * eps = 10 * 1e-7 = 1e-6; p is printed as 1 - tau.
        double tau = solveEquation(mt, numIter/2.0*eps, 0.0, 1.0);
        System.err.println("Solution: tau=" + tau +
                           ", p=" + (1-tau));
    }

    public static double solveJointRS(int r, int s) {
        int numIter = 20;
        HJUtil tmp = new HJUtil();
        JointRS jrs = tmp.new JointRS(r, s);
        double eps = 0.0000001;
        return solveEquation(jrs, numIter/2.0*eps, 0.0, 1.0);
    }

    public static void testJointRS(int r, int s) {
        double x = solveJointRS(r, s);
        System.err.println("Solution: x=" + x + ", 1-x=" + (1-x));
        // Checks the root against the closed form 1 - (p/(1+p))^(1/r) with p = s/r.
        double p = ((double) s)/(double) r;
        double expected = 1.0 - HJUtil.power(p/(1+p), 1.0/r);
        System.err.println("Compare with: " + expected);
    }

    /**
     * Bisection that assumes f is negative left of the root and positive right of it within [min,
     * max]; it returns only once |f(x)| < eps, has no iteration cap, and prints every step.
     */
    public static double solveEquation(Function f, double eps, double min, double max) {
        double x = (max+min)/2.0;
        while (true) {
            double result = f.compute(x);
            System.err.println("x = " + x +
                               ", result=" + result + 
                               ", low=" + min +
                               ", high=" + max);
            if (Math.abs(result) < eps) {
                return x;
            }
            // A negative value raises the lower bound to x; a non-negative one lowers the upper
            // bound.
            if (result < 0.0) {
                min = x;
                x = (x+max)/2.0;
            } else {
                max = x;
                x = (x+min)/2.0;
            }
        }
    }

    /**
     * Step search starting at min with a first step of half the interval; a rise in value reverses
     * and halves the step, and the loop stops after 50 steps or when successive values differ by
     * less than eps.
     */
    public static double minimizeFunction(Function f, double eps, double min, double max) {
        int numIter = 50;
        double x = min;
        double localMin = (max-min)/2.0;
        double localMinVal = f.compute(x);
        for (int iter = 0; iter < numIter; iter++) {
            // On [0, 1] the first move is from 0 to 0.5; if f(0.5) > f(0) the step becomes -0.25
            // and the next x is 0.25.
            x += localMin;
            double result = f.compute(x);
            if (result > localMinVal) {
                localMin /= -2.0;
            }
            if (Math.abs(result - localMinVal) < eps) {
                break;
            }
            // The baseline is the last value evaluated, not the best seen, and the returned x is
            // the last point visited.
            localMinVal = result;
        }
        return x;
    }

    /**
     * Probability that n distinct positions drawn from f all fall among
     * m given positions.
     */
    public static double estimateSelectivity(int f, int n, int m) {
        double res = 1.0;
        for (int i = 0; i < n; i++) {
            // The product equals C(m,n)/C(f,n): f = 8, n = 2, m = 4 gives 4/8 * 3/7, about 0.214;
            // n = 0 gives 1, and n > m hits a zero factor at i = m.
            res *= (m-i)/((double) (f-i));
        }
        return res;
    }

    /**
     * A simpler version of estimateSelectivity that samples with replacement.
     */
    public static double estimateSelectivitySimple(int f, int n, int m) {
        // f = 8, n = 2, m = 4 gives (4/8)^2 = 0.25.
        return Math.pow(m/((double) f), n);
    }

    /**
     * Lower bound estimate of false drops.
     * f is #bits in the signature, q is the query, d is the data.
     */
    public static double estimateDropsLowerBound(int f, int qsize, int dsize, int domainSize) {
        // The inner dropF is the chance that dsize distinct positions all miss a 1/bound share of
        // the signature; one minus it is the data 1-bit fraction the query positions must land in.
        return dropF(f, 1.0-dropF(f, 1.0 - 1.0/Math.min(domainSize, f), dsize), qsize);
    }

    /**
     * Upper bound estimate of false drops.
     * f is #bits in the signature, q is the query, d is the data.
     */
    public static double estimateDropsUpperBound(int f, int qsize, int dsize, int domainSize) {
        int bound = Math.min(domainSize, f);
        // Per usable position, the chance the query bit is not set while the data bit is unset;
        // the result assumes positions are independent and raises it to the power bound.
        return Math.pow(1.0-(dropF(f, 1.0-1.0/bound, dsize)*(1.0-dropF(f, 1.0-1.0/bound, qsize))), bound);
    }

    public static double dropF(int f, double x, double m) {
        double res = 1.0;
        for (int i = 0; i < m; i++) {
            // Chance that m distinct positions out of f all land among x*f of them: f = 10, x =
            // 0.5, m = 2 gives 5/10 * 4/9, about 0.222; a fractional m runs one extra step.
            res *= ((x*f-i)/(f-(double) i));
        }
        return res;
    }

    /**
     * Estimate false drops from the average failure rate.
     * f is #bits in the signature, q is the query, d is the data.
     */
    public static double estimateDropsImprovedIshikawa(int f, int qsize, int dsize, int domainSize) {
        // p is the expected fraction of set data bits; the loop is the chance qsize distinct query
        // positions all land among the p*f set bits.
        double p = 1.0 - estimateFailure(Math.min(domainSize, f), dsize, f);
        double res = 1.0;
        for (int i = 0; i < qsize; i++) {
            res *= ((p*f-i)/(f-i));
        }
        return res;
    }

    /**
     * Estimate false drops from the expected fraction of 1-bits in the
     * data signature.
     * f is #bits in the signature, q is the query, d is the data.
     */
    public static double estimateDropsSimple(int f, int qsize, int dsize, int domainSize) {
        int bound = Math.min(domainSize, f);
        // Dividing the expected 1-bit count by bound turns it into a fraction of usable positions.
        double p = estimateAvgBits(bound, dsize, f)/bound;
        double res = 1.0;
        for (int i = 0; i < qsize; i++) {
            res *= ((p*f-i)/(f-i));
        }
        return res;
    }

    /**
     * Estimate false drops using the hypergeometric 1-bit distribution of
     * the data signature.
     * f is #bits in the signature, q is the query, d is the data.
     */
    public static double estimateDropsSimple2(int f, int qsize, int dsize, int domainSize) {
        return estimateDropsGeneric2(f, qsize, oneBitDistributionHyperGeom(f, dsize, domainSize), domainSize);
    }

    /**
     * Estimate false drops for a query of qsize elements, given the
     * distribution of the number of 1-bits in the data signature.
     * f is #bits in the signature.
     */
    public static double estimateDropsGeneric2(int f, int qsize,
                                               double[] distAvg,
                                               int domainSize) {
        int bound = Math.min(domainSize, f);
        double totalNew = 0.0;
        // Index 0 is skipped, and distAvg must have more than bound entries; for each 1-bit count
        // i, p = i/bound is the set fraction and the product is the chance all query positions
        // land in it.
        for (int i = 1; i <= bound; i++) {
            double res = 1.0;
            double p = i/(double) bound;
            for (int j = 0; j < qsize; j++) {
                res *= ((p*f-j)/((double) f - j));
            }
            totalNew += res*distAvg[i];
        }
        return totalNew;
    }
    
    public static double estimateAvgBits(int f, int dsize, int domainSize) {
        f = Math.min(f, domainSize);
        // The capped f is scaled by the set-bit probability from estimateFailure(f, dsize,
        // domainSize).
        return f*(1.0 - estimateFailure(f, dsize, domainSize));
    }

    /**
     * Estimate the expected number of 1-bits in a signature based on 
     * its size and the number of bits set.
     * f is #bits in the signature.
     * d is the cardinality of the set.
     */
    public static double estimateAvgBits(int f, int dsize) {
        // Expected distinct bits hit by dsize uniform draws: f = 8 and dsize = 8 give 8(1 -
        // (7/8)^8), about 5.25.
        return f*(1.0-Math.pow(1.0-1.0/f, dsize));
    }

    /**
     * Estimated probability that a given bit is left unset after dsize
     * elements are added to a signature of f bits, of which at most
     * min(domainSize, f) are usable.
     */
    public static double estimateFailure(int domainSize, int dsize, int f) {
        return estimateFailure(domainSize, dsize, f, 1);
    }

    /**
     * Estimated probability that a given bit is left unset after dsize
     * elements are added to a signature of f bits, of which at most
     * min(domainSize, f) are usable; each element sets cloneFactor bits.
     */
    public static double estimateFailure(int domainSize, int dsize, int f, int cloneFactor) {
        double res = 1.0;
        int bound = Math.min(domainSize, f);
        for (int i = 0; i < dsize; i++) {
            // With f = 8, bound = 8 and cloneFactor 1, two elements give 7/8 * 6/7 = 0.75 =
            // C(7,2)/C(8,2); with bound = 4 each usable value covers f/bound = 2 bits, so the
            // first factor is 6/8.
            res *= ((double) f-i-(double) f*cloneFactor/bound)/((double) f - i);
        }
        return res;
    }

    public static double estimateDropsRough(int qsize, int dsize, int f) {
        double bits1 = estimateAvgBits(f, qsize);
        double bits2 = estimateAvgBits(f, dsize);
        System.err.println("Avg 1-bits in R: " + bits1 +
                           ", in S: " + bits2);
        // Selectivity rises with data bits and falls with query bits when m <= f, so floor/ceil
        // gives the largest of the three, ceil/floor the smallest, and rounding lies between; the
        // largest is returned.
        double min = estimateSelectivity(f, (int) Math.floor(bits1), (int) Math.ceil(bits2));
        double max = estimateSelectivity(f, (int) Math.ceil(bits1), (int) Math.floor(bits2));
        double min2 = estimateSelectivity(f, (int) Math.round(bits1), (int) Math.round(bits2));
        System.err.println("Drops: between " + max + " and " + min + ", min2 = " + min2);
        return min;
    }

    /**
     * |R| = n, |S| = m, g = #bits in a signature
     */
    public static double estimateDropsSmallSig(int g, int n, int m, int domainSize) {
        return estimateDropsSmallSig(g, n, m, domainSize, 1);
    }

    /**
     * |R| = n, |S| = m, g = #bits in a signature;
     * cloneFactor is not used
     */
    public static double estimateDropsSmallSig(int g, int n, int m, int domainSize, int cloneFactor) {
        int bound = Math.min(domainSize, g);
        // w1 and w2 are the chances a usable bit is set in the R and S signatures.
        double w1 = 1.0-estimateFailure(bound, n, g);
        double w2 = 1.0-estimateFailure(bound, m, g);
        return Math.pow(1.0-w1*(1.0-w2), bound);
    }

    public static double getOptimalSignatureSizeLargeDomain(double n, double m) {
        // For n = 1 and m = 1 this is 1/(1 - 0.5) = 2.
        double k = 1.0-Math.pow(m/(n+m), 1.0/n);
        return 1.0/k;
    }

    public static double estimateBitsPerSignatureElement(int domainSize, int nSigs, int l) {
        return  l*(1-Math.pow((double) nSigs/(domainSize + nSigs),
                              1.0/domainSize));
    }

    public static double estimateDropsIshikawa(int n, int m, int l, int domainSize, int cloneFactor) {
        // The outer power is cloneFactor*m and the inner one l, with the per-bit chance
        // cloneFactor/min(domainSize, n).
        return Math.pow(1.0-Math.pow(1.0-((double) cloneFactor)/Math.min(domainSize, n), l), cloneFactor*m);
    }

    public static double estimateDrops(int f, int n, int m, int domainSize) {
        int cloneFactor = 1;
        // Uses the hypergeometric distributions only when f exceeds 100 times the largest of
        // domainSize, n and m: f = 10000 with all sizes 50 qualifies (5000 < 10000), otherwise the
        // binomial ones are used.
        return estimateDropsGeneric(f, n, m, domainSize, cloneFactor, Math.max(domainSize, Math.max(n,m))*100 < f);
    }

    public static double[] oneBitDistributionHyperGeom(int f, int n, int domainSize) {
        int bound = Math.min(domainSize, f);
        // Indexed by 1-bit count; index 0 and counts above n stay 0, since n elements set at most
        // n bits.
        double[] res = new double[bound+1];
        double df = f;
        double u = estimateFailure(bound, n, f);
        double binDenom = 1.0/binomialD(bound, df);
        for (int i = 1; i <= bound; i++) {
            if (i > n) {
                continue;
            }
            // Chance that of bound positions drawn from f bits, of which (1-u)*f are set, exactly
            // i are set; binomialD accepts these non-integer counts.
            res[i] = binDenom*
                binomialD(i, (1-u)*df)*
                binomialD(bound-i, u*df);
        }
        return res;
    }

    public static double[] oneBitDistributionBinom(int f, int n, int domainSize) {
        f = Math.min(domainSize, f);
        double[] res = new double[f+1];
        // u is the chance a bit stays unset after n uniform draws over the capped f, and res[i] is
        // the binomial chance of i set bits.
        double u = Math.pow(1.0-1.0/f, n);
        for (int i = 1; i <= f; i++) {
            if (i > n) {
                continue;
            }
            res[i] = binomialD(i, f)*
                Math.pow(1.0-u, i)*
                Math.pow(u, f-i);
        }
        return res;
    }

    public static double[] oneBitDistributionLargeDomain(int domainSize, int l) {
        double[] res = new double[l+1];
        for (int n = 1; n <= l; n++) {
            if (n > domainSize) {
                continue;
            }
            double p1 = 1.0;
            // p1 is the product of (l-i)/l for i = 1..n-1.
            for (int i = 1; i < n; i++) {
                p1 *= ((double) l-i)/l;
            }
            // p1 is the probability that @l elements will take @n positions.
            // compute p2 - the probability that there is a 1-bit in n positions in the signature.
            double p2 = 0.0;
            // Each mask from the iterator is read over positions 0..domainSize-2; a set position
            // multiplies p3 by pos/l and an unset one advances pos.
            ChooseMOfN it = new ChooseMOfN(domainSize - n, domainSize - 1);
            while (it.hasNext()) {
                // compute the probability that each mask assignment will
                // occur
                double p3 = 1.0;
                BitSetByte mask = (BitSetByte) it.next();
                int pos = 1;
                for (int i = 0; i < domainSize - 1; i++) {
                    if (mask.get(i)) {
                        p3 *= ((double) pos)/l;
                    } else {
                        pos++;
                    }
                }
                p2 += p3;
            }
            res[n] = p1*p2;
        }
        return res;
    }

    public static int[] specificDist(double[] d, int f) {
        int[] res = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            // Truncates, e.g. 0.37 * 10 becomes 3.
            res[i] = (int) (d[i]*f);
        }
        return res;
    }

    public static double[] oneBitDistributionUpper(int f, int n, int domainSize) {
        f = Math.min(domainSize, f);
        double[] res = new double[f+1];
        for (int i = 1; i <= f; i++) {
            if (i > n) {
                continue;
            }
            double p = 1.0;
            // p is f(f-1)...(f-i+1)/f^i, then multiplied by (i/f)^(n-i) and C(n-1, i-1).
            for (int j = 0; j < i; j++) {
                p *= ((double) f-j)/((double) f);
            }
            p *= Math.pow(((double) i)/f, n-i);
            res[i] = binomialD(i-1, n-1)*p;
        }
        return res;
    }

    public static double[] oneBitDistributionExpensive(int f, int n, int domainSize) {
        int bound = Math.min(domainSize, f);
        double[] res = new double[bound+1];
        for (int i = 1; i <= bound; i++) {
            if (i > n) {
                continue;
            }
            // Each mask covers elements 2..n; pos starts at 1 because the first element always
            // takes a new position.
            ChooseMOfN it = new ChooseMOfN(n - i, n-1);
            while (it.hasNext()) {
                // compute the probability that each mask assignment will
                // occur
                double p = 1.0;
                BitSetByte mask = (BitSetByte) it.next();
                int pos = 1;
                for (int j = 0; j < n - 1; j++) {
                    int pos2 = j + 1;
                    // A set mask bit means element pos2+1 lands on one of the pos positions
                    // already taken; an unset one means it takes a new position and pos grows,
                    // with f/(f-pos2) adjusting for draws without replacement.
                    if (mask.get(j)) {
                        if (f <= 0) {
                            p *= ((double) pos)/bound;
                        } else {
                            p *= ((((double) pos)/bound*f)-pos2)/(f-pos2);
                        }
                    } else {
                        p *= ((double) bound - pos)/bound;
                        if (f > 0) {
                            p *= ((double) f)/(f-pos2);
                        }
                        pos++;
                    }
                }
                res[i] += p;
            }
        }
        return res;
    }

    public static double estimateDropsExpensive(int f, int n, int m, int domainSize) {
        // domainSize is capped at f before it sizes the distribution and bounds the weighted sum.
        domainSize = Math.min(domainSize, f);
        return estimateDropsGeneric2(f, n, oneBitDistributionExpensive(f, m, domainSize), domainSize);
    }

    public static double estimateDropsGeneric(int f, int n, int m, int domainSize, int cloneFactor, boolean isHyperGeometric) {
        // Integer division by cloneFactor, then a cap at f: 1000 with cloneFactor 2 and f = 256
        // becomes 256.
        domainSize = Math.min(domainSize/cloneFactor, f);
        double[] R;
        double[] S;
        if (!isHyperGeometric) {
            R = oneBitDistributionBinom(f, n, domainSize);
            S = oneBitDistributionBinom(f, m, domainSize);
        } else {
            R = oneBitDistributionHyperGeom(f, n, domainSize);
            S = oneBitDistributionHyperGeom(f, m, domainSize);
        }
        return estimateDropsGeneric(R, S, domainSize);
    }

    public static double estimateDropsGeneric(double[] R, double[] S, int domainSize) {
        double totalP = 0.0;
        // Sums over 1-bit counts r and s the chance that r distinct positions fall inside s; both
        // arrays need more than domainSize entries.
        for (int r = 1; r <= domainSize; r++) {
            for (int s = 1; s <= domainSize; s++) {
                totalP += R[r]*S[s]*estimateSelectivity(domainSize, r, s);
            }
        }
        return totalP;
    }

    public static void main(String[] args) {
        // args[0] must parse as an int.
        System.err.println("Power two bound: " +
                           getPowerTwoBound(Integer.parseInt(args[0])));
    }
}
