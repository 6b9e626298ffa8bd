/*
 * Tests IndexedValue.findItems over four item elements, with multi-valued keys, firstOnly, a miss,
 * an input iterator of unknown length, and the untypedAtomic conversion rules. find runs one
 * lookup and reports the ids of the matches in result order.
 */
package com.welromex.expr;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

import org.junit.Before;
import org.junit.Test;

public class IndexedValueTest {

    private final XPathEvaluator evaluator = new XPathEvaluator();
    private XPathContext context;
    private IndexedValue<Item> items;
    private AtomicComparer comparer;

    @Before
    public void setUp() throws Exception {
        // Positions 0 to 3 hold i1 to i4. The n attributes are untypedAtomic "3", "03", "4" and
        // "3.0", and tags is split into tokens by the use expressions below.
        NodeInfo doc = evaluator.getConfiguration().buildDocument(new StreamSource(new StringReader(
                "<items><item id='i1' n='3' tags='x y'/><item id='i2' n='03' tags='y'/>"
                        + "<item id='i3' n='4'/><item id='i4' n='3.0' tags='x'/></items>")));
        XPathExpression all = evaluator.createExpression("//item");
        // The context is built from the same document, and one GenericAtomicComparer serves every
        // lookup.
        items = new IndexedValue<Item>(all.iterate(all.createDynamicContext(doc)));
        context = all.createDynamicContext(doc).getXPathContextObject();
        comparer = new GenericAtomicComparer(CodepointCollator.getInstance(), context);
    }

    /**
     * value.iterate() is passed as the probe sequence, so a single value is looked up.
     */
    private List<String> find(String use, Item value, boolean convertUntypedToOther, boolean firstOnly)
            throws Exception {
        Expression useExpression = evaluator.createExpression(use).getInternalExpression();
        SequenceIterator found = items.findItems(useExpression, value.iterate(), convertUntypedToOther, firstOnly,
                comparer, context);
        List<String> ids = new ArrayList<String>();
        for (Item item = found.next(); item != null; item = found.next()) {
            ids.add(((NodeInfo) item).getAttributeValue("", "id"));
        }
        return ids;
    }

    @Test
    public void findsItemsByKey() throws Exception {
        assertEquals(Arrays.asList("i2"), find("@id", new StringValue("i2"), false, false));
        // The x tag is on i1 and i4. The y tag is on i1 and i2, but firstOnly keeps only i1, the
        // earlier position.
        assertEquals(Arrays.asList("i1", "i4"), find("tokenize(@tags, ' ')", new StringValue("x"), false, false));
        assertEquals(Arrays.asList("i1"), find("tokenize(@tags, ' ')", new StringValue("y"), false, true));
        // A key that no item has gives an empty result, not null.
        assertEquals(Arrays.asList(), find("@id", new StringValue("i9"), false, false));

        // An iterator that cannot tell its length is read to the end, growing the array as it goes.
        XPathExpression numbers = evaluator.createExpression(
                "tokenize(string-join(for $i in 1 to 45 return string($i), ' '), ' ')");
        SequenceIterator iter = numbers.iterate(numbers.createDynamicContext(null));
        // The bit must be clear, so IndexedValue cannot ask the iterator for its length in
        // advance.
        assertEquals(0, iter.getProperties() & SequenceIterator.LAST_POSITION_FINDER);
        IndexedValue<Item> value = new IndexedValue<Item>(iter);
        assertEquals(45, value.getLength());
        SequenceIterator found = value.findItems(evaluator.createExpression(".").getInternalExpression(),
                new StringValue("44").iterate(), false, false, comparer, context);
        assertEquals("44", found.next().getStringValue());
    }

    @Test
    public void untypedKeysCompareAsTheOtherTypeOnlyWhenAsked() throws Exception {
        // The same index serves both calls; each follows its own flag.
        assertEquals(Arrays.asList(), find("@n", new Int64Value(3), false, false));
        // With conversion on, the integer 3 is compared as the double 3.0. The keys "3", "03" and
        // "3.0" all convert to 3.0, so i1, i2 and i4 match and "4" does not.
        assertEquals(Arrays.asList("i1", "i2", "i4"), find("@n", new Int64Value(3), true, false));
        // A string probe is not converted, so "03" matches only the identical string key of i2.
        assertEquals(Arrays.asList("i2"), find("@n", new StringValue("03"), true, false));
        // number(@n) gives double keys 3, 3, 4 and 3. Untyped "4" matches the 4.0 of i3 only when
        // cast to xs:double; as a plain string it finds nothing.
        assertEquals(Arrays.asList("i3"), find("number(@n)", new UntypedAtomicValue("4"), true, false));
        assertEquals(Arrays.asList(), find("number(@n)", new UntypedAtomicValue("4"), false, false));
    }
}
