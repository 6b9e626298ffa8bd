/*
 * Runs the library end to end against a directory of XML documents named on the command line.
 * run() builds one Configuration with MultithreadedCollectionURIResolver installed, so
 * collection() reads the directory, and then feeds the documents it returns through each step in
 * turn. The steps are PathFinder selection of item elements, IndexedValue lookup by @id, a
 * SwitchExpression on @kind, a two-thread MultithreadedContextMappingIterator over upper-case(.),
 * and two EquivalenceComparer comparisons. Every step but the first works on the same items list,
 * so the steps must run in this order.
 */
import com.welromex.expr.EquivalenceComparer;
import com.welromex.expr.IndexedValue;
import com.welromex.expr.PathFinder;
import com.welromex.expr.SwitchExpression;
import com.welromex.expr.ee.MultithreadedCollectionURIResolver;
import com.welromex.expr.ee.MultithreadedContextMappingIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Runs each part of the library through the engine, as a caller of the library would: reads a
 * directory of XML documents with collection(), selects their item elements, looks items up by id,
 * switches on their kind, maps an expression over them on two threads, and compares atomic values.
 */

public class Example {

    /**
     * One collator serves the id comparer, the switch case keys and the switch itself, so keys
     * computed for the cases are made the same way as those computed for the subject.
     */
    private static final CodepointCollator COLLATION = CodepointCollator.getInstance();

    public static void main(String[] args) {
        // Both the directory and the id are required; a missing argument exits with status 2, kept
        // apart from the status 1 used for evaluation errors.
        if (args.length < 2) {
            System.out.println("usage: Example <directory of XML documents> <item id to look up>");
            System.exit(2);
        }
        try {
            run(new File(args[0]), args[1]);
        } catch (XPathException e) {
            System.out.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(File directory, String key) throws XPathException {
        Configuration config = new Configuration();
        // The resolver is set before the XPathEvaluator is created, so expressions compiled from
        // it resolve collection() through this resolver.
        config.setCollectionURIResolver(new MultithreadedCollectionURIResolver());
        XPathEvaluator evaluator = new XPathEvaluator(config);

        // 1. collection() parses the files of the directory on a pool of threads
        XPathExpression collection = evaluator.createExpression("collection('" + directory.toURI() + "')");
        // collection() needs no context item, so the dynamic context is given null.
        List<Item> documents = collection.evaluate(collection.createDynamicContext(null));
        for (Item doc : documents) {
            System.out.println("document: " + ((NodeInfo) doc).getSystemId());
        }

        // 2. a PathFinder selects the items of each document
        XPathExpression path = evaluator.createExpression("//item");
        // PathFinder is built from the compiled form of //item and is then applied to each
        // document in turn.
        PathFinder finder = new PathFinder(path.getInternalExpression());
        XPathContext context = path.createDynamicContext(null).getXPathContextObject();
        List<Item> items = new ArrayList<Item>();
        for (Item doc : documents) {
            // The cast relies on collection() returning document nodes; every selected item is
            // also kept for the later steps.
            SequenceIterator selected = finder.selectNodes((DocumentInfo) doc, context);
            for (Item item = selected.next(); item != null; item = selected.next()) {
                System.out.println("item: " + describe(item));
                items.add(item);
            }
        }

        // 3. an IndexedValue of all the items finds those whose @id equals the key
        IndexedValue<Item> indexed = new IndexedValue<Item>(new ListIterator<Item>(items));
        // The use expression @id is evaluated with each item as context item. The key is passed as
        // an xs:string. false, false means untypedAtomic attribute values are compared as strings
        // and every match is returned, not just the first.
        SequenceIterator found = indexed.findItems(compile(evaluator, "@id"), new StringValue(key).iterate(),
                false, false, new GenericAtomicComparer(COLLATION, context), context);
        // The first next() is called outside the loop so that an empty result can be reported
        // before the loop prints the matches.
        Item match = found.next();
        if (match == null) {
            System.out.println("found: no item has the id " + key);
        }
        for (; match != null; match = found.next()) {
            System.out.println("found: " + describe(match));
        }

        // 4. a SwitchExpression on string(@kind) chooses what to do with each item
        Map<Object, Expression> cases = new HashMap<Object, Expression>();
        // Case keys are the comparables of the literal strings. An item whose @kind is absent
        // gives string(@kind) = "", which matches no case and so yields 'keep it'.
        cases.put(new StringValue("fruit").getXPathComparable(false, COLLATION, context), compile(evaluator, "'eat it'"));
        cases.put(new StringValue("tool").getXPathComparable(false, COLLATION, context), compile(evaluator, "'use it'"));
        SwitchExpression byKind = new SwitchExpression(compile(evaluator, "string(@kind)"), cases,
                compile(evaluator, "'keep it'"), COLLATION);
        for (Item item : items) {
            // Each item gets a dynamic context of its own, so that @kind in the subject is read
            // from that item.
            XPathContext itemContext = path.createDynamicContext(item).getXPathContextObject();
            System.out.println("switch: " + describe(item) + " -> " + byKind.evaluateItem(itemContext).getStringValue());
        }

        // 5. upper-case(.) is evaluated for each item on its own thread, two at a time
        XPathExpression action = evaluator.createExpression("upper-case(.)");
        // The minor context's current iterator supplies the items that upper-case(.) is mapped
        // over; the last argument, 2, is the number of threads.
        XPathContextMinor mapContext = action.createDynamicContext(null).getXPathContextObject().newMinorContext();
        mapContext.setCurrentIterator(new ListIterator<Item>(items));
        SequenceIterator mapped = new MultithreadedContextMappingIterator(action.getInternalExpression(), mapContext, 2);
        for (Item result = mapped.next(); result != null; result = mapped.next()) {
            System.out.println("mapped: " + result.getStringValue());
        }

        // 6. an EquivalenceComparer compares atomic values, comparable or not
        EquivalenceComparer comparer = new EquivalenceComparer(COLLATION, StandardNames.XS_ANY_ATOMIC_TYPE, context) {};
        System.out.println("compare 1 with 2: "
                + comparer.compareAtomicValues(Int64Value.makeIntegerValue(1), Int64Value.makeIntegerValue(2)));
        // An xs:QName and an xs:string cannot be compared; EquivalenceComparerTest shows that this
        // comparer returns Integer.MIN_VALUE for that pair instead of throwing.
        System.out.println("compare xs:QName('q') with 'q': "
                + comparer.compareAtomicValues(new QNameValue("", "", "q", null), new StringValue("q")));
    }

    private static Expression compile(XPathEvaluator evaluator, String xpath) throws XPathException {
        // Returns the engine's internal Expression, which the library classes take in place of the
        // XPathExpression wrapper.
        return evaluator.createExpression(xpath).getInternalExpression();
    }

    private static String describe(Item item) {
        // Callers pass only item elements selected by //item, so the cast to NodeInfo holds for
        // them.
        NodeInfo node = (NodeInfo) item;
        return node.getAttributeValue("", "id") + " (" + node.getAttributeValue("", "kind") + ", " + node.getStringValue() + ")";
    }
}
