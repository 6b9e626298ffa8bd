package com.welromex.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SingletonItem;

/**
 * A value supporting indexed access by value, used especially for lookup tables
 *
 * @param <T> An Item
 */
public class IndexedValue<T extends Item> implements GroundedValue {

    /**
     * May hold more slots than items; only the first end entries are live, and itemAt and iterate
     * never look past end.
     */
    private T[] value = null;
    private int end;
    /**
     * Kept parallel with indexes: the index at position i was built for the expression at position
     * i.
     */
    private List<Expression> indexedExpressions = new ArrayList<Expression>(3);
    private List<MultiIndex> indexes = new ArrayList<MultiIndex>(3);

    /**
     * Create an IndexedValue by reading the supplied sequence
     *
     * @param iter used to deliver the items in the value
     * @exception XPathException
     *            if the iterator delivers a failure
     */

    @SuppressWarnings({"unchecked"})
    public IndexedValue(SequenceIterator<? extends T> iter) throws XPathException {
        // When this property bit is clear the iterator is not cast to LastPositionFinder, so the
        // number of items is known only after reading to the end.
        if ((iter.getProperties() & SequenceIterator.LAST_POSITION_FINDER) == 0) {
            // can't find the length without reading the iterator
            T[] array = (T[]) new Item[20];
            int used = 0;
            while (true) {
                T item = iter.next();
                if (item == null) {
                    break;
                }
                // The array doubles when one free slot is left: with 20 slots it grows to 38 as
                // the 20th item arrives (used is 19).
                if (used >= array.length - 1) {
                    // that is, reserve one entry at the end for a null marker
                    T[] array2 = (T[]) new Item[used * 2];
                    System.arraycopy(array, 0, array2, 0, used);
                    array = array2;
                }
                array[used++] = item;
            }
            // Only slack above 2000 unused slots is trimmed; a smaller excess is kept to avoid a
            // second copy.
            if (array.length - used > 2000) {
                T[] array3 = (T[]) new Item[used];
                System.arraycopy(array, 0, array3, 0, used);
                value = array3;
            } else {
                value = array;
            }
            end = used;
        } else {
            // length is known in advance, no need for an array list
            end = ((LastPositionFinder)iter).getLength();
            value = (T[]) new Item[end];
            int i = 0;
            while (true) {
                T item = iter.next();
                if (item == null) {
                    break;
                }
                value[i++] = item;
            }
        }
    }

    public SequenceIterator<T> iterate() throws XPathException {
        return new ArrayIterator<T>(value, 0, end);
    }

    @Override
    public T itemAt(int n) {
        // Negative and out-of-range positions yield null rather than throwing.
        if (n >= 0 && n < end) {
            return value[n];
        } else {
            return null;
        }
    }

    @Override
    public int getLength() {
        return end;
    }

    /**
     * Find those items in the array whose key value matches a target key value
     *
     *
     * @param use             the Use expression controlling the keys in this indexed value
     * @param values          an iterator delivering one or more values to be looked up
     * @param convertUntypedToOther true if values of type untypedAtomic are to be converted to the type of the other operand
     * @param firstOnly       true if we only want to know whether a match exists, not return the matching item
     * @param comparer        AtomicComparer used to compare values
     * @param context         the dynamic evaluation context
     * @return an iterator over the items in the array that are equal to the given values (or at least,
     *         who have keys with the same key values)
     * @throws XPathException if an error occurs
     */
    public SequenceIterator<T> findItems(Expression use, SequenceIterator values,
                                         boolean convertUntypedToOther, boolean firstOnly, AtomicComparer comparer,
                                         XPathContext context)
            throws XPathException {
        // First see if an index already exists
        MultiIndex index = null;
        // The lookup and the creation are made under one lock, so that concurrent callers see the
        // two lists in step and build one index per expression.
        synchronized (this) {
            // Matches by identity or equals, so an equal expression compiled separately reuses the
            // same index.
            for (int i=0; i<indexedExpressions.size(); i++) {
                Expression indexed = indexedExpressions.get(i);
                if (indexed == use || indexed.equals(use)) {
                    index = indexes.get(i);
                    break;
                }
            }
            // If not, create an index
            if (index==null) {
                // A new index is built once per distinct use expression and then reused by later
                // lookups; the two lists are updated together to stay parallel.
                index = new MultiIndex(this);
                indexedExpressions.add(use);
                indexes.add(index);
            }
        }
        // Find the items
        return index.findItems(use, values, convertUntypedToOther, firstOnly, comparer, context);
    }

    @Override
    public GroundedValue subsequence(int start, int length) {
        return null;
    }

    @Override
    public boolean effectiveBooleanValue() throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate());
    }

    public String getStringValue() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    public CharSequence getStringValueCS() throws XPathException {
        return SequenceTool.getStringValue(this);
    }

    public Item head() throws XPathException {
        return itemAt(0);
    }

    /**
     * An empty value reduces to the empty sequence, one item to itself (wrapped when it is not
     * already a GroundedValue), and anything longer stays as this indexed value.
     */
    public GroundedValue reduce() {
        int len = getLength();
        if (len == 0) {
            return EmptySequence.getInstance();
        } else if (len == 1) {
            Item item = itemAt(0);
            if (item instanceof GroundedValue) {
                return (GroundedValue) item;
            } else {
                return new SingletonItem<Item>(item);
            }
        } else {
            return this;
        }
    }

}
