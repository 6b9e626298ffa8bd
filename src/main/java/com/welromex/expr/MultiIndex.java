/*
 * Finds the items of an IndexedValue whose keys equal any of a set of probe values, following the
 * XPath rules for comparing untypedAtomic values. findItems builds the per-item keys on its first
 * call and then atomizes the probes. For each probe it calls lookup, which builds or reuses a hash
 * table for the comparer and the target type and ORs the positions of matching items into a
 * BitSet. The set bits, in ascending order, become the result. keys, keyTypes and tables persist
 * across calls. They are guarded by synchronizing findItems, the only method from which buildKeys
 * and lookup are called.
 */
package com.welromex.expr;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ArrayIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * An index over the items of an IndexedValue, by the key values of one use expression. The keys of
 * each item are found once, by evaluating the use expression with that item as the context item and
 * atomizing the result; for each comparer, a hash table from comparison key to the items is then
 * built once and serves every later lookup.
 */

public class MultiIndex {

    /**
     * Positions in every BitSet are positions in this value; getLength and itemAt turn them back
     * into items.
     */
    private IndexedValue<? extends Item> value;
    /**
     * The atomized keys of each item, by position in the value; null until the first lookup.
     */
    private AtomicValue[][] keys = null;
    /**
     * The primitive types of the keys that are not untypedAtomic, numeric types as xs:double, less
     * xs:string, which every untypedAtomic value is looked up as anyway.
     */
    private Set<BuiltInAtomicType> keyTypes = new HashSet<BuiltInAtomicType>();
    /**
     * For each comparer, hash tables from comparison key to the positions of the items with that key:
     * under null, every key, an untypedAtomic key as a string; under a primitive type, the untypedAtomic
     * keys converted to that type, built when a lookup first needs it.
     */
    private Map<AtomicComparer, Map<BuiltInAtomicType, Map<Object, BitSet>>> tables =
            new HashMap<AtomicComparer, Map<BuiltInAtomicType, Map<Object, BitSet>>>();

    /**
     * Create an index over the items of a value
     *
     * @param value the value whose items are indexed
     */

    public MultiIndex(IndexedValue<? extends Item> value) {
        this.value = value;
    }

    /**
     * Find the items that have a key equal to any of the given values
     *
     * @param use                   the use expression that gives the keys of an item
     * @param values                the values to be looked up
     * @param convertUntypedToOther true if an untypedAtomic value is compared as the type of the other
     *                              value, as in a general comparison; false if it is compared as a string
     * @param firstOnly             true if at most one item is wanted
     * @param comparer              the comparer that judges equality, through its comparison keys
     * @param context               the dynamic evaluation context
     * @return the matching items, each once, in the order of the value
     * @throws XPathException if evaluating the keys or the values fails
     */

    @SuppressWarnings({"unchecked"})
    public synchronized <T extends Item> SequenceIterator<T> findItems(
            Expression use, SequenceIterator values, boolean convertUntypedToOther, boolean firstOnly,
            AtomicComparer comparer, XPathContext context) throws XPathException {
        // The use expression is evaluated only on the first call; later calls reuse those keys
        // whatever use expression they pass.
        if (keys == null) {
            buildKeys(use, context);
        }
        ConversionRules rules = context.getConfiguration().getConversionRules();
        BitSet found = new BitSet();
        // Probes are atomized, so a node given as a probe is looked up by its typed value.
        SequenceIterator<? extends AtomicValue> atoms = Atomizer.getAtomizingIterator(values, false);
        AtomicValue v;
        while ((v = atoms.next()) != null) {
            // A typed probe is looked up in the null-type table, where typed keys appear as
            // themselves and untypedAtomic keys as strings. With conversion on, it is also looked
            // up in the table of untypedAtomic keys cast to its comparison type. For example, the
            // integer 3 finds the untyped key "03" because that key is cast to the double 3.0.
            if (!(v instanceof UntypedAtomicValue)) {
                lookup(comparer, null, v, found, rules);
                BuiltInAtomicType type = comparisonType(v);
                // An xs:string probe needs no second lookup, because the null-type table already
                // holds every untypedAtomic key as a string.
                if (convertUntypedToOther && type != BuiltInAtomicType.STRING) {
                    lookup(comparer, type, v, found, rules);
                }
            } else {
                // An untypedAtomic probe is first matched as a string. With conversion on, it is
                // then cast to each key type present and matched against typed keys. For example,
                // untyped "4" against double keys becomes 4.0 and matches a key of 4.0. A cast
                // that fails yields null and is skipped.
                lookup(comparer, null, new StringValue(v.getStringValueCS()), found, rules);
                if (convertUntypedToOther) {
                    for (BuiltInAtomicType type : keyTypes) {
                        AtomicValue converted = convert(v, type, rules);
                        if (converted != null) {
                            lookup(comparer, null, converted, found, rules);
                        }
                    }
                }
            }
        }
        if (firstOnly && !found.isEmpty()) {
            // Only the lowest position is kept, which is the earliest item in the value's order,
            // by clearing every bit after it up to the value's length.
            found.clear(found.nextSetBit(0) + 1, value.getLength());
        }
        // cardinality sizes the array exactly. Iterating the bits in ascending order returns items
        // in the value's order and each item once, even when several keys or probes hit it.
        Item[] result = new Item[found.cardinality()];
        int n = 0;
        for (int i = found.nextSetBit(0); i >= 0; i = found.nextSetBit(i + 1)) {
            result[n++] = value.itemAt(i);
        }
        // The array is really Item[]; the cast to T[] is unchecked and relies on erasure.
        return new ArrayIterator<T>((T[]) result);
    }

    /**
     * Find the atomized keys of each item, and the types they have
     */

    private void buildKeys(Expression use, XPathContext context) throws XPathException {
        // One row per position. An item whose use expression yields nothing gets an empty row and
        // can never match.
        AtomicValue[][] found = new AtomicValue[value.getLength()][];
        // With the minor context's current iterator set to the items, each items.next() makes the
        // next item the context item for use. Because i advances in step with next(), row i
        // belongs to item i.
        XPathContextMinor c2 = context.newMinorContext();
        SequenceIterator items = value.iterate();
        c2.setCurrentIterator(items);
        for (int i = 0; items.next() != null; i++) {
            SequenceIterator<? extends AtomicValue> atoms = Atomizer.getAtomizingIterator(use.iterate(c2), false);
            List<AtomicValue> itemKeys = new ArrayList<AtomicValue>();
            AtomicValue key;
            while ((key = atoms.next()) != null) {
                itemKeys.add(key);
                if (!(key instanceof UntypedAtomicValue)) {
                    // Numeric types are folded to xs:double, so one converted table serves every
                    // numeric probe.
                    keyTypes.add(comparisonType(key));
                }
            }
            found[i] = itemKeys.toArray(new AtomicValue[itemKeys.size()]);
        }
        // xs:string is removed only after all rows are scanned, since untypedAtomic probes are
        // already looked up as strings.
        keyTypes.remove(BuiltInAtomicType.STRING);
        keys = found;
    }

    /**
     * Add to a set the positions of the items whose keys, in the table for the given type, are equal
     * to a value
     */

    private void lookup(AtomicComparer comparer, BuiltInAtomicType type, AtomicValue v, BitSet found,
                        ConversionRules rules) throws XPathException {
        // Tables are kept per comparer because the hash keys come from that comparer's
        // getComparisonKey, so two comparers may group the same keys differently.
        Map<BuiltInAtomicType, Map<Object, BitSet>> byType = tables.get(comparer);
        if (byType == null) {
            byType = new HashMap<BuiltInAtomicType, Map<Object, BitSet>>();
            tables.put(comparer, byType);
        }
        // A table is built on first demand and reused afterwards. The null type holds every key,
        // with untypedAtomic keys as strings. A non-null type holds only the untypedAtomic keys
        // cast to it; typed keys are left out there, since they already appear in the null table.
        Map<Object, BitSet> table = byType.get(type);
        if (table == null) {
            table = new HashMap<Object, BitSet>();
            for (int i = 0; i < keys.length; i++) {
                for (AtomicValue key : keys[i]) {
                    AtomicValue k;
                    if (!(key instanceof UntypedAtomicValue)) {
                        k = (type == null ? key : null);
                    } else {
                        // An untypedAtomic key that is not a valid lexical value of the type gives
                        // null and is left out of that type's table.
                        k = (type == null ? new StringValue(key.getStringValueCS()) : convert(key, type, rules));
                    }
                    if (k != null) {
                        Object hashKey = comparer.getComparisonKey(k);
                        BitSet positions = table.get(hashKey);
                        if (positions == null) {
                            positions = new BitSet();
                            table.put(hashKey, positions);
                        }
                        positions.set(i);
                    }
                }
            }
            byType.put(type, table);
        }
        // The probe is hashed with the same comparer, so it reaches exactly the bucket of keys
        // that share its comparison key.
        BitSet positions = table.get(comparer.getComparisonKey(v));
        if (positions != null) {
            found.or(positions);
        }
    }

    /**
     * Get the type to which an untypedAtomic value is converted when compared with a value: xs:double
     * for a numeric value, else the value's primitive type
     */

    private static BuiltInAtomicType comparisonType(AtomicValue v) {
        BuiltInAtomicType type = v.getPrimitiveType();
        // For example, xs:integer, xs:decimal and xs:float all give xs:double, while xs:date stays
        // xs:date.
        return type.isPrimitiveNumeric() ? BuiltInAtomicType.DOUBLE : type;
    }

    /**
     * Convert an untypedAtomic value to a type, giving null where it is not a valid value of the type
     */

    private static AtomicValue convert(AtomicValue v, BuiltInAtomicType type, ConversionRules rules) {
        try {
            // A ValidationException means the value's lexical form is not valid for the type; the
            // null result tells callers to skip the value.
            return Converter.convert(v, type, rules);
        } catch (ValidationException e) {
            return null;
        }
    }
}
