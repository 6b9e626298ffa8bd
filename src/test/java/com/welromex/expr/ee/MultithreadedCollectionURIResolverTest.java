/*
 * Checks the collection resolver by writing small documents into a temporary folder and evaluating
 * collection() over that folder's URI, with a query such as select, recurse or on-error appended.
 * Each evaluation uses a fresh Configuration with the resolver installed. It collects the string
 * values of the path and sorts them, so the order in which documents arrive never matters.
 * Warnings build up in a shared list, and any reported error fails the test.
 */
package com.welromex.expr.ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Count;
import net.sf.saxon.om.Item;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultithreadedCollectionURIResolverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the error listener of every names call in one test. JUnit creates a new instance
     * per test, so the list starts empty each time, but it keeps warnings from earlier calls
     * within the same test.
     */
    private final List<String> warnings = new ArrayList<String>();

    private void write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Creates missing parent folders so that names such as sub/s.xml can be written.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
    }

    /** The values of the path over collection(), with the given query, in sorted order */
    private String names(String query, String path) throws Exception {
        // A new Configuration per call means each evaluation installs its own resolver instance.
        Configuration config = new Configuration();
        config.setCollectionURIResolver(new MultithreadedCollectionURIResolver());
        XPathExpression expression = new XPathEvaluator(config).createExpression(
                "collection('" + folder.getRoot().toURI() + query + "')" + path);
        XPathDynamicContext dynamicContext = expression.createDynamicContext(null);
        dynamicContext.setErrorListener(new ErrorListener() {
            public void warning(TransformerException exception) {
                warnings.add(exception.getMessage());
            }

            public void error(TransformerException exception) {
                // Errors and fatal errors end the test through fail; only warnings are tolerated
                // and recorded.
                fail("error reported: " + exception.getMessage());
            }

            public void fatalError(TransformerException exception) {
                fail("fatal error reported: " + exception.getMessage());
            }
        });
        List<String> result = new ArrayList<String>();
        for (Item item : expression.evaluate(dynamicContext)) {
            result.add(item.getStringValue());
        }
        // Sorting removes any dependence on the order in which the threads deliver documents;
        // toString then gives text like [a, c].
        Collections.sort(result);
        return result.toString();
    }

    /**
     * The timeout ends the test if the threaded reading never completes.
     */
    @Test(timeout = 60000)
    public void collectionGivesEveryDocumentOfTheDirectory() throws Exception {
        for (int i = 1; i <= 9; i++) {
            write("d" + i + ".xml", "<doc n='" + i + "'/>");
        }
        write("sub/s.xml", "<doc n='s'/>");
        write("notes.txt", "<doc n='t'/>");
        // With an empty query, every file directly in the folder is read, including notes.txt, but
        // sub/s.xml is not, giving the nine digits plus t. The second query keeps only .xml files
        // but descends into sub, so ten documents each see last() = 10 and t drops out.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, t]", names("", "/doc/@n/string()"));
        // last() reads the collection a second time while the first reading goes on
        assertEquals("[1/10, 2/10, 3/10, 4/10, 5/10, 6/10, 7/10, 8/10, 9/10, s/10]",
                names("?select=*.xml;recurse=yes", "/concat(doc/@n, '/', last())"));
    }

    @Test(timeout = 60000)
    public void onErrorChoosesWhatABrokenDocumentDoes() throws Exception {
        write("a.xml", "<doc n='a'/>");
        write("b.xml", "<doc n='b'");
        write("c.xml", "<doc n='c'/>");
        try {
            // By default the malformed b.xml fails the whole evaluation, with a message that names
            // that file.
            names("", "/doc/@n/string()");
            fail("a broken document did not fail the collection");
        } catch (XPathException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("b.xml"));
        }
        try {
            names("?on-error=fail", "/doc/@n/string()");
            fail("a broken document did not fail the collection");
        } catch (XPathException expected) {
            // raised to the caller
        }

        // With ignore, b.xml is skipped silently, leaving a and c and adding no warning.
        assertEquals("[a, c]", names("?on-error=ignore", "/doc/@n/string()"));
        assertEquals(0, warnings.size());
        // Calls resolve directly, outside any expression, with a context from an unrelated
        // evaluator and a null base; the returned iterator still yields exactly the 2 readable
        // documents.
        XPathContext context = new XPathEvaluator().createExpression("1").createDynamicContext(null).getXPathContextObject();
        assertEquals(2, Count.count(new MultithreadedCollectionURIResolver().resolve(
                folder.getRoot().toURI() + "?on-error=ignore", null, context)));

        // With warning, b.xml is also skipped, but two warnings are reported: one naming the file
        // and one saying it was excluded. The list held 0 before this call, so both warnings come
        // from it.
        assertEquals("[a, c]", names("?on-error=warning", "/doc/@n/string()"));
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).contains("b.xml"));
        assertTrue(warnings.get(1), warnings.get(1).contains("excluded"));
    }
}
