package com.welromex.expr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingleNodeIterator;

/**
 * A PathFinder identifies the set of nodes matching a path expression with a given context node.
 * (This class is a PatternFinder for use when the selection is done
 * by a path expression rather than by a pattern)
 */

public class PathFinder implements PatternFinder {

    private Expression path;

    public PathFinder(Expression path) {
        this.path = path;
    }

    /**
     * Get all nodes in the document that match the selection pattern, returning them one at a time.
     *
     * @param doc     the document node
     * @param context the dynamic context of the transformation
     * @return a SequenceIterator containing the nodes in the document that match the pattern,
     *         in document order
     * @throws XPathException if a dynamic error occurs
     */

    public SequenceIterator selectNodes(DocumentInfo doc, XPathContext context) throws XPathException {
        // A minor context is used so that setting the current iterator does not change the
        // caller's context.
        XPathContext c2 = context.newMinorContext();
        SequenceIterator iter = SingleNodeIterator.makeIterator(doc);
        // Positions the iterator on the document node, making it the context item against which
        // the path is evaluated.
        iter.next();
        c2.setCurrentIterator(iter);
        return path.iterate(c2);
    }

    public Expression getSelectionExpression() {
        return path;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
