/*
 * Checks that PathFinder, used through the PatternFinder type, returns the nodes that
 * //item[not(@skip)] selects in a built document, in document order.
 */
package com.welromex.expr;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;

import org.junit.Test;

public class PathFinderTest {

    @Test
    public void selectsTheNodesOfTheDocumentThatThePathSelects() throws Exception {
        XPathEvaluator evaluator = new XPathEvaluator();
        DocumentInfo doc = evaluator.getConfiguration().buildDocument(new StreamSource(new StringReader(
                "<a><item id='1'/><b><item id='2'/></b><item id='3' skip='y'/></a>")));
        XPathExpression path = evaluator.createExpression("//item[not(@skip)]");
        PatternFinder finder = new PathFinder(path.getInternalExpression());

        SequenceIterator nodes = finder.selectNodes(doc, path.createDynamicContext(null).getXPathContextObject());
        StringBuilder ids = new StringBuilder();
        for (Item node = nodes.next(); node != null; node = nodes.next()) {
            ids.append(((NodeInfo) node).getAttributeValue("", "id"));
        }
        // Item 2 is found although it is nested inside b, item 3 is excluded by the predicate, and
        // the ids come out in document order as "12".
        assertEquals("12", ids.toString());
    }
}
