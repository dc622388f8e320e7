package edu.stanford.db.util;

/**
 * A mutable int; its text is the number.
 */
public class IntHolder {
    int value;

    public IntHolder(int value) {
	this.value = value;
    }

    public int getValue() { return value; }

    public void setValue(int value) { this.value = value; }

    public void inc() { value++; }

    public String toString() { return String.valueOf(value); }
}
