package com.welromex.expr;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicSortComparer;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.value.AtomicValue;

/**
 * A comparer for atomic values which accepts instances where two values are
 * not comparable, without failure
 */

public class EquivalenceComparer extends AtomicSortComparer {

    protected EquivalenceComparer(StringCollator stringCollator, int itemType, XPathContext context) {
        super(stringCollator, itemType, context);
    }

    /**
     * Values that are not comparable are reported as Integer.MIN_VALUE
     *
     * @param a
     *            first parameter
     * @param b
     *            second parameter
     */

    protected int compareNonComparables(AtomicValue a, AtomicValue b) {
        // Returning this sentinel instead of throwing lets callers treat values of unrelated types
        // as not equal, where the superclass would otherwise report them as incomparable.
        return Integer.MIN_VALUE;

    }

}
