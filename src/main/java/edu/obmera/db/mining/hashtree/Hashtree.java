/*
 * Indexes records in a prefix tree keyed by their ordered int arrays, then reports to the Callback
 * the indexed records whose arrays may be contained, in order, in a probe record's array. Node.add
 * keeps up to ten longer records in a node's list, then splits it into children keyed by the int
 * at the node's depth. Node.find descends into every child whose key occurs later in the probe.
 * join adds its whole first iterator before probing with the second, so finds only see records
 * already added.
 */
package edu.obmera.db.mining.hashtree;

import edu.stanford.db.util.ArrayUtil;
import edu.obmera.db.util.IntMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class Hashtree {

    /**
     * Both sides must order ints the same way, since tree paths are keyed by array position.
     * addPossibleHashtreeMatch receives leaf candidates that still need checking and returns true
     * when the pair matches; only those are counted in matches.
     */
    public interface Callback {
	int[] extractOrderedInts( Object o );
        void addHashtreeMatch( Object r, Object s );
        public boolean addPossibleHashtreeMatch( Object r, Object s );
    }
    static final int MAX_TUPLES_PER_NODE = 10;
    class Node {
	IntMap children;
	Object []list;
	int listSize;
	/**
	 * Once this passes MAX_TUPLES_PER_NODE it never falls, so every later longer record goes
	 * straight to the children.
	 */
	int numLonger;
	/**
	 * This is the shortest array added through this node. It lets find skip a subtree when the
	 * probe is shorter than every record in it.
	 */
	int minLen;
	public Node() {
	    list = new Object[MAX_TUPLES_PER_NODE];
	    listSize = 0;
	    numLonger = 0;
	    minLen = Integer.MAX_VALUE;
	}
	public String toString() {
	    return "Node[nl="+numLonger+", list="+list+", ch="+children+"]";
	}
	public final void find( final int depth, final int pos, final int []sorted, final Object s ) {
            hopsS++;
            if( minLen > sorted.length )
              return;
	    int i = listSize;
	    while( --i >= 0 ) {
		final Object r = list[i];
                if( children != null ) { // Inner node: list entries are fully matched by the path
                    callback.addHashtreeMatch( r, s );
                    matches++;
                }
                else {
                    if( callback.addPossibleHashtreeMatch( r, s ) ) matches++;
                    comparisons++;
                }
	    }
	    if( children != null ) {
		// Only ints after the parent's matched position are tried. So path keys match strictly
		// increasing positions of the probe, and a record whose length equals the depth is an
		// in-order subsequence of it.
		for( int j = pos; j < sorted.length; j++ ) {
		    final Node child = (Node)children.get( sorted[j] );
		    if( child != null )
			child.find( depth + 1, j+1, sorted, s );
		}
	    }
	}
	void addToList( Object o ) {
	    if( listSize == list.length ) {
                // The list grows by half plus one, e.g. from 10 slots to 16. Lists can exceed ten
                // entries because records whose length equals the depth never count against the
                // limit.
                Object[] tmp = new Object[ list.length * 3 / 2 + 1 ];
		System.arraycopy( list, 0, tmp, 0, listSize );
                list = tmp;
            }
	    list[listSize++] = o;
	    ++listCount;
	}
	public void add( int depth, final int []sorted, Object o ) {
            hopsR++;
            if( sorted.length < minLen ) minLen = sorted.length;
	    if( sorted.length == depth ) {
		// Append to list
		addToList( o );
		return;
	    }
	    // The first ten longer records stay in the list. The eleventh fails the test (numLonger is
	    // 10, then becomes 11) and triggers the split below.
	    if( numLonger++ < MAX_TUPLES_PER_NODE ) {
		addToList( o );
		return;
	    }
	    // The split happens once. Records of exactly this length are compacted to the front
	    // through pos; the others move to the child for their int at depth. listCount drops
	    // because child.add counts each moved record again.
	    if( children == null ) {
		children = new IntMap( numLonger );
		int pos = 0;
		for( int i = 0; i < listSize; i++ ) {
		    final Object s = list[i];
                    final int []sorted2 = callback.extractOrderedInts( s );
		    if( sorted2.length == depth ) // Still belongs to this node
			list[pos++] = s;
		    else {
			Node child = (Node)children.get( sorted2[depth] );
			if( child == null ) {
			    children.put( sorted2[depth], child = new Node() );
			    nodeCount++;
			}
			child.add( depth + 1, sorted2, s );
			--listCount;
		    }
		}
		listSize = pos;
	    }
	    // Now find node
	    Node child = (Node)children.get( sorted[depth] );
	    if( child == null ) {
		children.put( sorted[depth], child = new Node() );
		nodeCount++;
	    }
	    child.add( depth + 1, sorted, o );
	}
    }
    Node root;
    Callback callback;
    long matches,comparisons;
    long hopsR, hopsS;
    int numInR;
    int nodeCount;
    int listCount;
    int itemCount;
    int entryCount;

    public Hashtree( Callback c ) {
	callback = c;
	root = new Node();
	++nodeCount;
    }

    void indent( int i, StringBuffer buf ) {
	while( i-- > 0 )
	    buf.append('\t');
    }
    String tuple2str( Object t ) {
	return "("+ArrayUtil.toString( callback.extractOrderedInts( t ) )+")";
    }
    String resortedObject2str( Object t ) {
	// The array is cloned so that sorting does not reorder the array the callback returned.
	int []a = callback.extractOrderedInts( t ).clone();
	Arrays.sort( a );
	return "("+ArrayUtil.toString( a )+")";
    }
    String items2str( Collection c ) {
	String s = "{";
	for( Iterator i = c.iterator(); i.hasNext(); ) {
	    Object t = i.next();
	    s += tuple2str( t );
	    if( i.hasNext() ) s += ", ";
	}
	return s+"}";
    }

    String items2str( Object []list ) {
	String s = "{";
	for( int i = 0; i < list.length; i++ ) {
	    if( i > 0 ) s += ", ";
	    Object t = list[i];
	    s += tuple2str( t );
	}
	return s+"}";
    }
    void dumpTree( Node n ) {
	StringBuffer b = new StringBuffer();
	dumpNode( 0, n, b );
	System.err.println("------------");
	System.err.println( b );
	System.err.println("------------");
    }
    void dumpNode( int depth, Node n, StringBuffer b ) {
	indent( depth, b );
	b.append("List=").append( items2str( Arrays.copyOf( n.list, n.listSize ) ) ).append('\n');
	if( n.children != null ) {
	    for(Iterator i = n.children.entrySetIterator(); i.hasNext(); ) {
		Map.Entry m = (Map.Entry)i.next();
		indent( depth, b );
		b.append( m.getKey().toString() ).append('\n');
		dumpNode( depth+1, (Node)m.getValue(), b );
	    }
	}
    }
    public int getNodeCount() { return nodeCount; }
    public int getListCount() { return listCount; }
    public int getItemCount() { return itemCount; }
    public int getEntryCount() { return entryCount; }
    public long getMatchCount() { return matches; }
    public long getComparisons() { return comparisons; }
    public long getHops() { return hopsR+hopsS; }
    public long getHopsR() { return hopsR; }
    public long getHopsS() { return hopsS; }

    public void addAll( Iterator it ) {
	while( it.hasNext() ) {
	    Object r = it.next();
            ++numInR;
	    add( r );
	}
    }

    public void add( Object r ) {
        int []arr = callback.extractOrderedInts( r );
        root.add( 0, arr, r );
        ++entryCount;
        itemCount += arr.length;
    }
    public void findAll( Iterator it ) {
	while( it.hasNext() ) {
	    Object s = it.next();
	    find( s );
	}
    }
    public void find( Object s ) {
        int []arr = callback.extractOrderedInts( s );
        root.find( 0, 0, arr, s );
    }
    public void join( Iterator it1, Iterator it2 ) {
	addAll( it1 );
	findAll( it2 );
    }
}
