/*
 * Enumerates every m-element subset of 0..n-1 as a BitSetByte, starting from bits 0..m-1. The same
 * object is returned each time and mutated in place. next only marks an advance as pending and
 * hasNext performs it, so the set is unchanged until the next call. When m > n, nothing is
 * produced.
 */
package edu.stanford.db.alg.util;

import edu.stanford.db.alg.bit.BitSetByte;

import java.util.Iterator;

public class ChooseMOfN implements Iterator {
  BitSetByte bits;
    int m,n;
    boolean needAdvance;
  public ChooseMOfN( int m, int n ) {
    this.m = m;
    this.n = n;
    if( m <= n ) {
      bits = new BitSetByte();
      for( int i = 0; i < m; i++ )
        bits.set( i );
    }
    else
      bits = null;
    needAdvance = false;
  }
  public boolean hasNext() {
    if( needAdvance ) {
      advance();
      needAdvance = false;
    }
    return bits != null;
  }
  public void remove() {
    throw new UnsupportedOperationException();
  }
  /**
   * Clears the run of set bits at the top, then the next set bit below, and sets that many bits
   * right after it. For m=2, n=3 this gives {0,1}, {0,2}, {1,2}; then bits becomes null.
   */
  public void advance() {
    if( bits == null ) return;
    int count = 0;
    int pos = n-1;
    while( pos >= 0 && bits.get( pos ) ) {
      bits.clear( pos );
      count++;
      pos--;
    }
    while( pos >= 0 && !bits.get( pos ) )
      pos--;
    if( pos >= 0 ) {
      bits.clear( pos );
      count++;
      pos++;
      while( count > 0 && pos < n ) {
        if( !bits.get( pos ) ) {
          bits.set( pos );
          count--;
        }
        pos++;
      }
      if( count > 0 ) {
        bits = null;
        throw new InternalError("This condition cannot happen!");
      }
    }
    else
      bits = null;
  }
  public Object next() {
    if( hasNext() ) {
      needAdvance = true;
      return bits;
    }
    return null;
  }
  public static void main(String []args ) {
    int m = Integer.parseInt( args[0] );
    int n = Integer.parseInt( args[1] );
    ChooseMOfN it = new ChooseMOfN( m, n );
    while( it.hasNext() ) {
      System.err.println("Bits: "+it.next() );
    }
  } 
}
