/*
 * Formats int and double arrays as bracketed, space-separated lists, e.g. 1, 2, 3 becomes "[1 2
 * 3]". A null array gives "[]", the same as an empty one.
 */
package edu.stanford.db.util;

public class ArrayUtil {
    public static String toString( int[] arr ) {
	if( arr == null ) return "[]";
	StringBuffer buf = new StringBuffer("[");
	for( int i = 0; i < arr.length; i++ ) {
	    if( i > 0 ) buf.append( ' ' );
	    buf.append( String.valueOf( arr[i] ) );
	}
	return buf.append("]").toString();
    }
    public static String toString( double[] arr ) {
	if( arr == null ) return "[]";
	StringBuffer buf = new StringBuffer("[");
	for( int i = 0; i < arr.length; i++ ) {
	    if( i > 0 ) buf.append( ' ' );
	    buf.append( String.valueOf( arr[i] ) );
	}
	return buf.append("]").toString();
    }
}
