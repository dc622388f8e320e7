package edu.obmera.db.util;

import java.util.Random;

/**
 * A quicksort implementation allowing arbitrary ranges to be sorted in
 * situ. Note: No dynamic memory allocation is involved!
 */

public class Quicksort {
    /**
     * Sort the len elements starting at index off.
     */
    public static void sort( CS cs, int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            for (int i=off; i<len+off; i++)
                for (int j=i; j>off && cs.compare(j-1,j)>0; j--)
                    cs.swap(j, j-1);
            return;
        }

        // Choose a partition element, v
        int m = off + len/2;       // Small arrays, middle element
        // Pivot choice by length. At 7 it is the middle element, and from 8 to 40 the median of
        // first, middle and last. Above 40 it is the median of three medians spaced len/8 apart;
        // for len 80 that spacing is 10.
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len/8;
                l = med3(cs, l, l+s, l+2*s);
                m = med3(cs, m-s,   m, m+s);
                n = med3(cs, n-2*s, n-s, n);
            }
            m = med3(cs, l, m, n); // Mid-size, med of 3
        }
        // Three-way partition. Keys equal to the pivot collect at both ends, [off,a) and (d,end],
        // with smaller keys in [a,b) and larger ones in (c,d].
        int a = off, b = a, c = off + len - 1, d = c;
        int res;
        while(true) {
            while (b <= c && (res = cs.compare(b,m)) <=0) {
                if (res == 0) {    // Equal to pivot: move to the left end, which becomes the pivot index
                    // CS compares by index, so m is moved onto an equal copy whenever a swap may
                    // carry the pivot away.
                    m = a++;  
                    cs.swap(m, b);
                }
                b++;
            }
            while (c >= b && (res = cs.compare(c,m))>=0) {
                if (res == 0) {     // Equal to pivot: move to the right end, which becomes the pivot index
                    m = d--;  
                    cs.swap(c, m);
                }
                c--;
            }
            if (b > c)
                break;
            cs.swap(b++, c--);
        }

        // Swap partition elements back to middle (pivot)
        int s, n = off + len;
        // Brings both equal blocks to the middle, swapping only the shorter of each block and the
        // range beside it.
        s = Math.min(a-off, b-a  );  vecswap(cs, off, b-s, s);
        s = Math.min(d-c,   n-d-1);  vecswap(cs, b,   n-s, s);

        // Recursively sort non-partition-elements
        if ((s = b-a) > 1)
            sort(cs, off, s);
        if ((s = d-c) > 1)
            sort(cs, n-s, s);
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void vecswap( CS cs, int a, int b, int n) {
        for (int i=0; i<n; i++, a++, b++)
            cs.swap(a, b);
    }

    /**
     * Returns the index of the median of the three elements at the given indices.
     */
    private static int med3( CS cs, int i, int j, int k) {
        return (cs.compare(i, j)<0 ?
                (cs.compare(j, k)<0 ? j : cs.compare(i, k)<0 ? k : i) :
                (cs.compare(j, k)>0 ? j : cs.compare(i, k)>0 ? k : i));
    }
    /**
     * Index-based access lets callers sort parallel arrays together, as IntMap.Sorter swaps keys
     * and values in step.
     */
    public interface CS {
        public int compare( int i, int j );
        public void swap( int i, int j );
    }
    public static class IntCS implements CS {
        int []a;
        public IntCS( int []a ) {
            this.a = a;
        }
        public int compare( int i, int j ) {
            // Explicit comparisons are used because x - y can overflow: MAX_VALUE - (-1) wraps to
            // a negative.
            int x = a[i], y = a[j];
            if( x < y ) return -1;
            if( x > y ) return 1;
            return 0;
        }
        public void swap( int i, int j ) {
            int k = a[i];
            a[i] = a[j];
            a[j] = k;
        }
    }
    public static void main( String []args ) {
        Random r = new Random();
        int []a = new int[100];
        for(int i = 0; i < a.length; i++ ) a[i] = r.nextInt();
        sort( new IntCS(a), 0, a.length );
        for( int i = 0; i < a.length; i++ ) System.err.println( String.valueOf(a[i]) );
    }
}
