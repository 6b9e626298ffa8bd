/*
 * Tests SwitchExpression on a switch over @kind with cases 'a' and 'b' and a default. It checks
 * the results through evaluateItem, iterate and push-mode process, and then the expression-tree
 * operations: sub-expression iteration, typeCheck, copy, replaceSubExpression, explain and
 * getExpressionCompiler. contextAt gives each evaluation an element as context item.
 */
package com.welromex.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.welromex.bytecode.SwitchExpressionCompiler;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

public class SwitchExpressionTest {

    private final XPathEvaluator evaluator = new XPathEvaluator();
    private final CodepointCollator collation = CodepointCollator.getInstance();

    private Expression compile(String xpath) throws Exception {
        return evaluator.createExpression(xpath).getInternalExpression();
    }

    /** switch (@kind) { case 'a': 'A'; case 'b': ('B1', 'B2'); default: 'D' } */
    private SwitchExpression makeSwitch(XPathContext context) throws Exception {
        Map<Object, Expression> cases = new HashMap<Object, Expression>();
        // Case keys are comparables computed with the same collator that is passed to the
        // SwitchExpression, so a subject string can match them.
        cases.put(new StringValue("a").getXPathComparable(false, collation, context), compile("'A'"));
        cases.put(new StringValue("b").getXPathComparable(false, collation, context), compile("('B1', 'B2')"));
        // @kind/string() is empty when the attribute is absent, which takes the default.
        return new SwitchExpression(compile("@kind/string()"), cases, compile("'D'"), collation);
    }

    /** A context whose context item is the first element of the given XML */
    private XPathContext contextAt(String xml) throws Exception {
        XPathExpression first = evaluator.createExpression("/*");
        NodeInfo doc = evaluator.getConfiguration().buildDocument(new StreamSource(new StringReader(xml)));
        Item element = first.evaluateSingle(first.createDynamicContext(doc));
        // A new dynamic context is created whose context item is the element, so @kind in the
        // subject reads that element.
        return first.createDynamicContext(element).getXPathContextObject();
    }

    private static List<String> strings(SequenceIterator iter) throws Exception {
        List<String> result = new ArrayList<String>();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            result.add(item.getStringValue());
        }
        return result;
    }

    private List<String> processed(SwitchExpression sw, XPathContext context) throws Exception {
        final List<String> result = new ArrayList<String>();
        // Collects what the switch pushes in process mode. The receiver is attached to a minor
        // context and opened before process, then closed after it.
        SequenceWriter out = new SequenceWriter(context.getController().makePipelineConfiguration()) {
            public void write(Item item) {
                result.add(item.getStringValue());
            }
        };
        XPathContext c2 = context.newMinorContext();
        c2.setReceiver(out);
        out.open();
        sw.process(c2);
        out.close();
        return result;
    }

    @Test
    public void picksTheMatchingCaseElseTheDefault() throws Exception {
        XPathContext a = contextAt("<item kind='a'/>");
        XPathContext b = contextAt("<item kind='b'/>");
        XPathContext other = contextAt("<item kind='z'/>");
        XPathContext empty = contextAt("<item/>");
        // The case keys are computed with context a, and the same switch is then evaluated in the
        // other contexts.
        SwitchExpression sw = makeSwitch(a);

        assertEquals("A", sw.evaluateItem(a).getStringValue());
        assertEquals("D", sw.evaluateItem(other).getStringValue());
        assertEquals("D", sw.evaluateItem(empty).getStringValue());

        // Case 'b' yields two items, so it is read through iterate and process; evaluateItem is
        // used only where one item results.
        assertEquals(Arrays.asList("B1", "B2"), strings(sw.iterate(b)));
        assertEquals(Arrays.asList("D"), strings(sw.iterate(other)));
        assertEquals(Arrays.asList("D"), strings(sw.iterate(empty)));

        assertEquals(Arrays.asList("B1", "B2"), processed(sw, b));
        assertEquals(Arrays.asList("D"), processed(sw, other));
        assertEquals(Arrays.asList("D"), processed(sw, empty));
    }

    @Test
    public void expressionTreeCallsSeeEveryBranch() throws Exception {
        XPathContext b = contextAt("<item kind='b'/>");
        SwitchExpression sw = makeSwitch(b);

        int count = 0;
        for (Iterator<Expression> it = sw.iterateSubExpressions(); it.hasNext(); it.next()) {
            count++;
        }
        // Four sub-expressions: the subject, the two case actions and the default.
        assertEquals(4, count);

        ExpressionVisitor visitor = ExpressionVisitor.make(evaluator.getStaticContext(), sw.getSubjectExpression().getExecutable());
        // Type checking returns the same instance rather than a rewritten expression.
        assertEquals(sw, sw.typeCheck(visitor, new ExpressionVisitor.ContextItemType(Type.ITEM_TYPE, false)));

        SwitchExpression copy = (SwitchExpression) sw.copy();
        // The copy has its own subject expression and still evaluates like the original.
        assertNotSame(sw.getSubjectExpression(), copy.getSubjectExpression());
        assertEquals(Arrays.asList("B1", "B2"), strings(copy.iterate(b)));

        Expression replacement = compile("'C'");
        // Replacing the default of the copy changes only the copy; the original still yields 'D'.
        assertTrue(copy.replaceSubExpression(copy.getOtherwiseExpression(), replacement));
        assertEquals("C", copy.evaluateItem(contextAt("<item kind='z'/>")).getStringValue());
        assertEquals("D", sw.evaluateItem(contextAt("<item kind='z'/>")).getStringValue());

        ByteArrayOutputStream explained = new ByteArrayOutputStream();
        ExpressionPresenter presenter = new ExpressionPresenter(evaluator.getConfiguration(), explained);
        sw.explain(presenter);
        presenter.close();
        String text = explained.toString("UTF-8");
        // indexOf and lastIndexOf of "<case" differ only when the output contains at least two
        // case elements.
        assertTrue(text, text.contains("<switch") && text.contains("<default") && text.indexOf("<case") != text.lastIndexOf("<case"));

        assertTrue(sw.getExpressionCompiler() instanceof SwitchExpressionCompiler);
    }
}
