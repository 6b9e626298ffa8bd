package com.welromex.expr;

import com.welromex.bytecode.ExpressionCompiler;
import com.welromex.bytecode.SwitchExpressionCompiler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.MultiIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * SwitchExpression is used for simple expressions such as xsl:choose with
 * branches of the form when="$x=c<i>" where c is a constant, and xsl:otherwise
 * <p/>
 * It is allowed to evaluate the subject expression more than once, or not at all, if
 * to do so has no effect apart from performance. This means that the subject expression
 * must be free of side-effects.
 */

public class SwitchExpression extends Expression {

    private Expression subject;
    /**
     * Keys must be made by getXPathComparable with the same collation used at evaluation time,
     * otherwise no lookup will ever find them.
     */
    private Map<Object, Expression> map; // Maps on subject < Atomic > to action
    private Expression defaultAction;
    private StringCollator collation;

    /**
     * Create a switch expression the form switch($subject) ( { when A return B }+ , default return D}
     *
     * @param subject   Expression to be used to find the key
     * @param map       Map (HashMap) containing the map from key to values
     * @param defaultAction  Expression to be evaluated if no case matches
     * @param collation the collation used to compare the keys
     */

    public SwitchExpression(Expression subject, Map<Object, Expression> map, Expression defaultAction,
                            StringCollator collation) {
        this.subject = subject;
        this.map = map;
        this.defaultAction = defaultAction;
        this.collation = collation;
    }

    /**
     * Get the expression whose value selects the branch to be evaluated
     * @return the subject expression, that is, the $subject in switch($subject)
     */

    public Expression getSubjectExpression() {
        return subject;
    }

    /**
     * Get the map containing the when clauses. This is a mapping from comparable
     * values to expressions; if the subject-value has the key K then the corresponding
     * value is used.
     * @return the map containing the map
     */

    public Map<Object, Expression> getCaseMap() {
        return map;
    }

    /**
     * Get the expression which is the result of the default clause
     * @return the default expression, if no case matches the subject value.
     */

    public Expression getOtherwiseExpression() {
        return defaultAction;
    }

    /**
     * Get the collation used to compare keys in the when clauses.
     * @return the collation
     */

    public StringCollator getCollation() {
        return collation;
    }

    /**
     * Get the static cardinality of the expression
     */

    protected int computeCardinality() {
        // Starts from the default branch and widens by each case; once zero-or-more is reached no
        // further union can widen it, so the loop stops early.
        int card = defaultAction.getCardinality();
        for (Expression action : map.values()) {
            card = Cardinality.union(card, action.getCardinality());
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return card;
            }
        }
        return card;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        subject = visitor.typeCheck(subject, contextItemType);
        defaultAction = visitor.typeCheck(defaultAction, contextItemType);
        // For a HashMap, replacing the value of an existing key is not a structural change, so the
        // entry iteration stays valid while actions are rewritten.
        for (Map.Entry<Object, Expression> e : map.entrySet()) {
            map.put(e.getKey(), visitor.typeCheck(e.getValue(), contextItemType));
        }
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        // Keys and the collation are shared with the original; only the subject, the default and
        // each action are copied.
        HashMap<Object, Expression> copied = new HashMap<Object, Expression>(map.size());
        for (Map.Entry<Object, Expression> e : map.entrySet()) {
            copied.put(e.getKey(), e.getValue().copy());
        }
        return new SwitchExpression(subject.copy(), copied, defaultAction.copy(), collation);
    }

    /**
     * Display this expression for diagnostics
     *
     * @param out the ExpressionPresenter to be used
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("switch");
        out.startSubsidiaryElement("value");
        subject.explain(out);
        out.endSubsidiaryElement();
        for (Map.Entry<Object, Expression> e : map.entrySet()) {
            out.startSubsidiaryElement("case");
            out.emitAttribute("value", e.getKey().toString());
            e.getValue().explain(out);
            out.endSubsidiaryElement();
        }
        out.startSubsidiaryElement("default");
        defaultAction.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }

    /**
     * Determine the data type of the items returned by this expression
     *
     * @return the data type
     */

    public ItemType getItemType(TypeHierarchy th) {
        // The result type is the common supertype of the default and every case, since any one of
        // them may be selected.
        ItemType type = defaultAction.getItemType(th);
        for (Expression action : map.values()) {
            type = Type.getCommonSuperType(type, action.getItemType(th), th);
        }
        return type;
    }

    /**
     * Offer promotion for this subexpression. The offer will be accepted if the subexpression
     * is not dependent on the factors (e.g. the context item) identified in the PromotionOffer.
     *
     * @param offer  details of the offer, for example the offer to move
     *               expressions that don't depend on the context to an outer level in
     *               the containing expression
     * @param parent the parent of this expression
     * @return if the offer is not accepted, return this expression unchanged.
     *         Otherwise return the result of rewriting the expression to promote
     *         this subexpression
     */

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // The subject is evaluated on every path, so every offer is made to it; the cases and
        // default run only when selected, and receive just the listed offer actions.
        subject = subject.promote(offer, parent);
        // only these promotion actions are passed on to the branches
        if (offer.action == PromotionOffer.UNORDERED ||
                offer.action == PromotionOffer.INLINE_VARIABLE_REFERENCES ||
                offer.action == PromotionOffer.REPLACE_CURRENT) {
            for (Map.Entry<Object, Expression> e : map.entrySet()) {
                Expression action = e.getValue();
                Expression promoted = action.promote(offer, parent);
                // Writing back only changed actions avoids needless puts; a put on an existing key
                // does not disturb the iteration.
                if (promoted != action) {
                    map.put(e.getKey(), promoted);
                }
            }
            defaultAction = defaultAction.promote(offer, parent);
        }
        return this;
    }

    /**
     * Evaluate as a single item.
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // An empty subject yields null here and selects the default branch.
        AtomicValue subjectValue = (AtomicValue)subject.evaluateItem(context);
        if (subjectValue == null) {
            return defaultAction.evaluateItem(context);
        }
        // The key is built with the switch collation, so string keys match under that collation; a
        // value with no entry falls through to the default.
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        if (action == null) {
            return defaultAction.evaluateItem(context);
        } else {
            return action.evaluateItem(context);
        }
    }

    /**
     * Get the immediate sub-expressions of this expression.
     *
     * @return an iterator containing the sub-expressions of this expression
     */

    public Iterator<Expression> iterateSubExpressions() {
        // Yields the subject, then the default, then the cases in the map's iteration order, which
        // for a HashMap is unspecified.
        @SuppressWarnings({"unchecked"})
        Iterator[] array = new Iterator[]{
                new MonoIterator<Expression>(subject),
                new MonoIterator<Expression>(defaultAction),
                map.values().iterator()
        };
        return new MultiIterator<Expression>(array);
    }

    /**
     * Replace one sub-expression by another. This is used typically when optimizing expressions
     * containing variable references: when the declaration of the variable is found, it is used
     * to update all references to the variable.
     * @param original the sub-expression to be replaced
     * @param replacement the expression to replace it
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Every slot holding the original by identity is replaced, not just the first, and true is
        // returned if any was.
        boolean found = false;
        if (subject == original) {
            subject = replacement;
            found = true;
        }
        if (defaultAction == original) {
            defaultAction = replacement;
            found = true;
        }
        for (Map.Entry<Object, Expression> e : map.entrySet()) {
            if (e.getValue() == original) {
                map.put(e.getKey(), replacement);
                found = true;
            }
        }
        return found;
    }


    /**
     * Same branch selection as evaluateItem, delivering the chosen branch as a sequence.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) subject.evaluateItem(context);
        if (subjectValue == null) {
            return defaultAction.iterate(context);
        }
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        if (action == null) {
            return defaultAction.iterate(context);
        } else {
            return action.iterate(context);
        }
    }

    /**
     * Same branch selection as evaluateItem, sending the chosen branch's output to the current
     * receiver.
     */
    public void process(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) subject.evaluateItem(context);
        if (subjectValue == null) {
            defaultAction.process(context);
            return;
        }
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = map.get(key);
        if (action == null) {
            defaultAction.process(context);
        } else {
            action.process(context);
        }
    }

    public ExpressionCompiler getExpressionCompiler() {
        return new SwitchExpressionCompiler();
    }


}
