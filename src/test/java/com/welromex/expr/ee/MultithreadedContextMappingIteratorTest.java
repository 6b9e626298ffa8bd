/*
 * Tests the mapping iterator, which evaluates an action expression once per item of a base
 * sequence across worker threads and returns the combined results. mapped sets the base iterator
 * as the current iterator of a minor context, so inside the action, the context item, position()
 * and last() all refer to the base items. It reads every result and turns a raised XPathException
 * into a final error entry.
 */
package com.welromex.expr.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

public class MultithreadedContextMappingIteratorTest {

    private final XPathEvaluator evaluator = new XPathEvaluator();

    /** Map the action over the items of the base expression on 2 threads, as strings */
    private List<String> mapped(String base, String action) throws Exception {
        XPathExpression baseExpression = evaluator.createExpression(base);
        XPathExpression actionExpression = evaluator.createExpression(action);
        // The minor context comes from the action's own dynamic context; setting its current
        // iterator supplies the items the mapping walks.
        XPathContextMinor context = actionExpression.createDynamicContext(null).getXPathContextObject().newMinorContext();
        context.setCurrentIterator(baseExpression.iterate(baseExpression.createDynamicContext(null)));
        SequenceIterator results = new MultithreadedContextMappingIterator(
                actionExpression.getInternalExpression(), context, 2);
        List<String> strings = new ArrayList<String>();
        try {
            for (Item item = results.next(); item != null; item = results.next()) {
                strings.add(item.getStringValue());
            }
        } catch (XPathException e) {
            // Results read before the failure stay in the list, so the test sees how far the
            // output got before the error.
            strings.add("error " + e.getErrorCodeLocalPart());
        }
        return strings;
    }

    @Test(timeout = 60000)
    public void givesTheResultsOfEachItemInTheBaseOrder() throws Exception {
        String base = "tokenize('a b c d e f g', ' ')";
        String action = "(upper-case(.), concat(position(), '/', last()))";
        List<String> expected = new ArrayList<String>();
        String[] letters = {"a", "b", "c", "d", "e", "f", "g"};
        for (int i = 0; i < letters.length; i++) {
            expected.add(letters[i].toUpperCase());
            // Each base item yields its upper-case letter followed by position/count; for example,
            // c gives C and 3/7. Both values must appear in base order despite the threads.
            expected.add((i + 1) + "/" + letters.length);
        }
        assertEquals(expected, mapped(base, action));
    }

    @Test(timeout = 60000)
    public void anErrorInOneItemReachesTheCaller() throws Exception {
        List<String> results = mapped("tokenize('a b c d', ' ')",
                "if (. = 'c') then error(QName('', 'BROKEN'), 'c fails') else upper-case(.)");
        // A and B come out, then the error raised for c. Nothing from d follows, since reading
        // stops at the exception.
        assertEquals("[A, B, error BROKEN]", results.toString());
    }
}
