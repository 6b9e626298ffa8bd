/*
 * Checks that EquivalenceComparer orders comparable atomic values as usual and returns
 * Integer.MIN_VALUE for an xs:QName against an xs:string. An AtomicSortComparer made with the same
 * collation and type throws ClassCastException for the same pair.
 */
package com.welromex.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicSortComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

public class EquivalenceComparerTest {

    @Test
    public void valuesThatAreNotComparableGiveMinValue() throws Exception {
        // The expression is compiled only to obtain a dynamic context for the comparers.
        XPathExpression expression = new XPathEvaluator().createExpression("1");
        XPathContext context = expression.createDynamicContext(null).getXPathContextObject();
        QNameValue qName = new QNameValue("", "", "q", null);
        StringValue string = new StringValue("q");

        EquivalenceComparer comparer = new EquivalenceComparer(
                CodepointCollator.getInstance(), StandardNames.XS_ANY_ATOMIC_TYPE, context);
        assertEquals(Integer.MIN_VALUE, comparer.compareAtomicValues(qName, string));
        // In codepoint order "a" comes before "q", so the result must be negative.
        assertTrue(comparer.compareAtomicValues(new StringValue("a"), string) < 0);
        assertEquals(0, comparer.compareAtomicValues(new Int64Value(2), new Int64Value(2)));

        AtomicComparer plain = AtomicSortComparer.makeSortComparer(
                CodepointCollator.getInstance(), StandardNames.XS_ANY_ATOMIC_TYPE, context);
        try {
            plain.compareAtomicValues(qName, string);
            fail("AtomicSortComparer compared an xs:QName with an xs:string");
        } catch (ClassCastException expected) {
            // the superclass fails where EquivalenceComparer gives Integer.MIN_VALUE
        }
    }
}
