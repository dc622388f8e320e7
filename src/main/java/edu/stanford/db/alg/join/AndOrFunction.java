/*
 * Holds an ordered list of (element, AND/OR) entries and tests whether a sorted set of values
 * satisfies them. addAnd and addOr append entries and drop the array that fires builds lazily.
 * Equality and hashing follow the entry list, and toString renders the entries as a left-nested
 * expression followed by the estimates approxR and approxS.
 */
package edu.stanford.db.alg.join;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Function class for simple AndOrAndOr functions
 * -- represents a character set match pattern, match the
 * AND terms and logical OR between these.
 * 
 *
 */
public class AndOrFunction {

    static class Entry {

        int element;

        /**
         * true for AND and false for OR, matching the constants below.
         */
        boolean type;

        public Entry(int element, boolean type) {
            this.element = element;
            this.type = type;
        }

        public int hashCode() {
            return element << 1 + (type ? 1 : 0);
        }

        public boolean equals(Object o) {
            if (!(o instanceof Entry)) return false;
            Entry e = (Entry) o;
            return this.element == e.element && this.type == e.type;
        }
        
    }

    List entryList = new ArrayList();

    double approxR;

    double approxS;

    static final boolean AND = true;

    static final boolean OR = false;

    public int hashCode() {
        return entryList.hashCode();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AndOrFunction)) return false;
        AndOrFunction f = (AndOrFunction) o;
        return this.entryList.equals(f.entryList);
    }

    public void setApproxR(double approxR) {
        this.approxR = approxR;
    }

    public void setApproxS(double approxS) {
        this.approxS = approxS;
    }

    public double getApproxR() {
        return approxR;
    }

    public double getApproxS() {
        return approxS;
    }

    public void addAnd(DomainElement d) {
        entryList.add(new Entry(d.getValue(), AND));
        entries = null;
    }

    public void addOr(DomainElement d) {
        entryList.add(new Entry(d.getValue(), OR));
        entries = null;
    }

    /**
     * Array copy of entryList made on the first fires call; every add sets it to null so the next
     * call rebuilds it.
     */
    Entry[] entries;

    public boolean fires(int[] values) {
        if (entries == null) {
            entries = new Entry[entryList.size()];
            entryList.toArray(entries);
        }
        // Entries are checked from last to first: a present OR element fires at once, an absent
        // AND element fails at once, any other entry moves on, and running out yields false. So [x
        // OR, y AND] fires only when y and x are both present; values must be sorted ascending for
        // the binary search.
        int i = entries.length;
        while (--i >= 0) {
            Entry e = entries[i];
            if (Arrays.binarySearch(values, e.element) >= 0) {
                if (e.type == OR) return true;
            } else if (e.type == AND) return false;
        }
        return false;
    }

    public String toString() {
        String s = "";
        boolean lastType = OR;
        for (int i = 0; i < entryList.size(); i++) {
            Entry e = (Entry) entryList.get(i);
            // The second entry's own type becomes lastType, so the first operator never adds
            // parentheses. Each later change of type wraps all the text so far; for example,
            // entries a, b OR, c AND give (a | b) & c.
            if (i == 1) lastType = e.type;
            if ("".equals(s)) {
                s = String.valueOf(e.element);
            } else if (e.type == OR && lastType == OR) {
                s += " | " + e.element;
            } else if (e.type == OR) {
                s = "(" + s + ") | " + e.element;
            } else if (e.type == AND && lastType == AND) {
                s += " & " + e.element;
            } else {
                s = "(" + s + ") & " + e.element;
            }
            lastType = e.type;
        }
        s = s + " (hr=" + getApproxR() + " hs=" +
                getApproxS() + ")";
        return s;
    }

    public static void printFunctions(AndOrFunction[] fcts) {
        for (int i = 0; i < fcts.length; i++) {
            System.err.println("Fct " + i + ": " + fcts[i]);
        }
    }
    
}
