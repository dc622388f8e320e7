/*
 * Maps int keys to object values by open addressing, using parallel keys and table arrays with
 * linear probing; a null value marks a free slot. put inserts or replaces, and grows the arrays to
 * 2n+1 once the fill reaches the loadFactor percentage. get probes until it finds the key or a
 * free slot. Entries can be iterated in slot order, or in ascending key order through Quicksort
 * and Sorter; either iterator returns itself as the Map.Entry.
 */
package edu.obmera.db.util;

import edu.stanford.db.util.IntHolder;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;

// Open-addressing hash map with int keys. The implementation uses pairs
// of arrays, one contains the keys (int) and one contains the values (Objects).

public class IntMap {

    /**
     * This is a percentage, not a fraction: 75 means rehash at three quarters full.
     */
    static long loadFactor;
    int []keys;
    Object[] table;
    int count;

    static {
	loadFactor = 75;
    }

    public IntMap() {
	this( 10 );
    }
    public IntMap( int capacity ) {
	// Non-positive sizes fall back to 10, so the modulo in get and put never divides by zero.
	if( capacity <= 0 ) capacity = 10;
	keys = new int[capacity];
	table = new Object[capacity];
    }
    public int size() { return count; }

    public Object get( int key ) {
	Object []tab = table;
	int []k = keys;
	// Masking the sign bit keeps the index non-negative: key -1 becomes 2147483647 and lands in
	// slot 7 of 10. The loop ends because put always leaves a free slot.
	int i = (key & 0x7FFFFFFF) % tab.length;
	Object obj;
	while( (obj = tab[i]) != null ) {
	    if( k[i] == key ) return obj;
	    i = ( i + 1 ) % tab.length;
	}
	return null;
    }
    public Object put( int key, Object value ) {
	return put( key, value, keys, table );
    }
    /**
     * The arrays are taken as parameters so rehash can fill new arrays before installing them. The
     * load check then uses the length of the array passed in.
     */
    Object put( int key, Object value, int []keyTable, Object[] table ) {
	int i = (key & 0x7FFFFFFF) % table.length;
	Object obj;
	while( (obj = table[i]) != null ) {
	    if( key == keyTable[i] ) {
		table[i] = value;
		return obj;
	    }
	    i = ( i + 1 ) % table.length;
	}
	// Found null entry.
	table[i] = value;
	keyTable[i] = key;
	// E.g. with 10 slots, the 7th insert reaches 75*10/100 = 7 and grows the table to 21. Since
	// the threshold is always below the length, a free slot always remains.
	if( ++count >= loadFactor * table.length / 100L ) {
	    rehash();
	}
	return null;
    }


    public int[] getKeys() {
	int []r = new int[count];
	Object []tab = table;
	int []k = keys;
	int p = 0;
	for( int i = 0, l = tab.length; i < l; i++ ) {
	    if( tab[i] != null ) r[p++] = k[i];
	}
	if( p != r.length )
	    throw new InternalError("IntMap: inconsistent result of getKeys()");
	return r;
    }
    public void getValues( Object []r ) {
	getValues( r, 0 );
    }
    /**
     * r needs room for count values from p on. Values come in the same slot order as getKeys,
     * which sortedEntrySetIterator relies on to pair keys with values.
     */
    public void getValues( Object []r, int p ) {
	Object []tab = table;
	for( int i = 0, l = tab.length; i < l; i++ ) {
	    if( tab[i] != null ) r[p++] = tab[i];
	}
    }
    void rehash() {
	Object []tab = table;
	int []key = keys;
	Object []newTab = new Object[tab.length * 2 + 1];
	int []newKeys = new int[newTab.length];
	// count restarts at zero because put counts each moved entry again.
	count = 0;
	for( int i = tab.length; --i >= 0; ) {
	    if( tab[i] != null ) {
		put( key[i], tab[i], newKeys, newTab );
	    }
	}
	table = newTab;
	keys = newKeys;
    }
    public String toString() {
	return toString( keys, table );
    }
    public Iterator entrySetIterator() {
	return new LSIterator();
    }
    static class Sorter implements Quicksort.CS {
	int []keys;
	Object []tab;
	public Sorter( int []keys, Object []tab ) {
	    this.keys = keys;
	    this.tab = tab;
	}
	/**
	 * The reversed order sorts larger keys first, and LSIterator walks from the end, so keys come
	 * out ascending: {5,2,9} sorts to {9,5,2} and iterates 2, 5, 9.
	 */
	public int compare( int i, int j ) {
	    int ki = keys[i];
	    int kj = keys[j];
	    if( ki > kj ) return -1;
	    if( ki < kj ) return 1;
	    return 0;
	}
	public void swap( int i, int j ) {
	    int k = keys[i];
	    keys[i] = keys[j];
	    keys[j] = k;
	    Object o = tab[i];
	    tab[i] = tab[j];
	    tab[j] = o;
	}
    }
    public Iterator sortedEntrySetIterator() {
	int []keys = getKeys();
	Object []tab = new Object[size()];
	getValues( tab );
	Quicksort.sort( new Sorter( keys, tab ), 0, keys.length );
	return new LSIterator( keys, tab );
    }
    private class LSIterator implements Iterator, Map.Entry {
	int []keys;
	Object []tab;
	int pos;
	/**
	 * A single holder is mutated on every next(), so a key read from an earlier entry changes as
	 * well.
	 */
	IntHolder lastKey = new IntHolder(-1);
	Object lastValue;
	public LSIterator() {
	    this( IntMap.this.keys, IntMap.this.table );
	}
	public LSIterator( int []keys, Object []tab ) {
	    this.keys = keys;
	    this.tab = tab;
	    // The iterator starts past the last slot and moves downward. It stops at the next occupied
	    // slot or at -1, which hasNext treats as the end.
	    pos = tab.length;
	    skip();
	}
	void skip() {
	    while( --pos >= 0 && tab[pos] == null )
		;
	}
	public boolean hasNext() {
	    return pos >= 0;
	}
	public Object next() {
	    if( pos < 0 ) throw new NoSuchElementException();
	    lastKey.setValue( keys[pos] );
	    lastValue = tab[pos];
	    skip();
	    // Each call overwrites the previous entry's key and value, so callers must read them
	    // before calling next again.
	    return this; // We act as our own Map.Entry
	}
	public void remove() throws IllegalAccessError {
	    throw new IllegalAccessError();
	}
	public Object getKey() {
	    return lastKey;
	}
	public Object getValue() {
	    return lastValue;
	}
	public Object setValue( Object o ) {
	    throw new IllegalAccessError();
	}
    }

    protected String toString( int []keys, Object []tab ) {
	StringBuffer b = new StringBuffer("IntMap");
	String sep = "[";
	for( int i = 0; i < tab.length; i++ ) {
	    if( tab[i] != null ) {
		b.append( sep );
		sep = ", ";
		b.append( String.valueOf( keys[i] ) ).append( '=' ).append( String.valueOf( tab[i] ) );
	    }
	}
	b.append( ']' );
	return b.toString();
    }

    public static void main( String []arg ) throws Exception {
	int [] keys = new int[100];
	String [] vals = new String[100];
	Random r = new Random();
	IntMap m = new IntMap( 0 );
	System.err.println("Generating data...");
	for( int i = 0; i < vals.length; i++ ) {
	    keys[i] = r.nextInt();
	    vals[i] = "v"+String.valueOf(keys[i]);
	}
	long start = System.currentTimeMillis();
	System.err.println("Filling table...");
	for( int i = 0; i < vals.length; i++ ) {
	    m.put( keys[i], vals[i] );
	}
	System.err.println("Looking up table...");
	Object v;
	for( int i = 0; i < vals.length; i++ ) {
	    v = m.get( keys[i] );
	    if( !vals[i].equals(v) ) {
		System.err.println(" PROBLEM: put "+vals[i]+" and got "+v+" back!");
	    }
	}
	long end = System.currentTimeMillis();
	System.err.println("Fill and lookup time: "+(end-start)+"ms");
	System.err.println("Sorted entries:");
	Iterator it = m.sortedEntrySetIterator();
	while( it.hasNext() ) {
	    Map.Entry e = (Map.Entry)it.next();
	    System.err.println("Key="+e.getKey()+" Value="+e.getValue());
	}
    }
    
}
