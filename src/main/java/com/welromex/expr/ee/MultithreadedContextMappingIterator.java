package com.welromex.expr.ee;

import com.welromex.stream.Conduit;
import com.welromex.stream.SequenceExchanger;

import java.util.LinkedList;
import java.util.Queue;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * Applies an expression to each item of the context iterator, evaluating each item on its own
 * thread; results come back in the order of the base items, with at most threads evaluations
 * started ahead of the consumer.
 */
public final class MultithreadedContextMappingIterator implements SequenceIterator{

    private SequenceIterator base;
    private Expression action;
    private XPathContextMinor context;
    private SequenceIterator stepIterator = null;
    private Item current = null;
    private int position = 0;
    private int threads;
    private LastPositionFinder lastPositionFinder;
    private Queue<SequenceIterator> queue;

    /**
     * Construct a mapping expression
     * @param action represents the expression to be evaluated for each node returned by the base iterator
     * @param context The current context
     * @param threads Number of threads to run the required expression
     * @throws XPathException
     */
    public MultithreadedContextMappingIterator(Expression action, XPathContextMinor context, int threads) throws XPathException {
        base = context.getCurrentIterator();
        this.action = action;
        this.context = context;
        this.threads = threads;
        // Worker threads answer last() through this finder, which reads the shared context under a
        // lock; the base is advanced under the same lock.
        lastPositionFinder = new LastPositionFinder() {
            synchronized public int getLength() throws XPathException {
                return context.getLast();
            }
        };
        queue = new LinkedList<SequenceIterator>();
        Item item;
        int n = 0;
        // Primes the queue with up to threads evaluations; with threads set to 4 and 10 base
        // items, 4 start now and the rest start one per finished result.
        while (n++ < threads){
            synchronized (lastPositionFinder) {
                item = base.next();
            }
            if (item == null){
                break;
            }
            queue.add(mapOneItem(context));
        }
    }

    public Item next() throws XPathException {
        while (true) {
            if (stepIterator != null) {
                Item next = stepIterator.next();
                if (next != null) {
                    current = next;
                    position += 1;
                    return next;
                } else {
                    stepIterator = null;
                }
            }

            // The queue is first-in first-out, so output keeps the base order even though
            // evaluations run concurrently.
            stepIterator = queue.poll();
            if (stepIterator == null){
                // The queue is empty means that there are no other results to be processed
                current = null;
                position = -1;
                return null;
            }
            Item item;
            // The base is advanced only while it still has a current item.
            if (base.current() != null){
                synchronized (lastPositionFinder) {
                    item = base.next();
                }
                if (item != null){
                    // start evaluating the next base item while this result is consumed
                    queue.add(mapOneItem(context));
                }
            }
            Item next = stepIterator.next();
            if (next != null) {
                current = next;
                position += 1;
                return next;
            } else {
                stepIterator = null;
            }
        }
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public void close() {
        base.close();
    }

    public SequenceIterator getAnother() throws XPathException {
        SequenceIterator newBase = base.getAnother();
        XPathContextMinor minorContext = context.newMinorContext();
        minorContext.setCurrentIterator(newBase);
        return new MultithreadedContextMappingIterator(action, minorContext, this.threads);
    }

    /**
     * No length flag is reported, so callers do not treat this iterator as a LastPositionFinder.
     */
    public int getProperties() {
        return 0;
    }

    /**
     * Create an iterator over the result of the expression applied to one item
     *
     * @param context The XPath dynamic evaluation context
     * @return a SequenceIterator over the result of the expression
     */

    private SequenceIterator mapOneItem(XPathContextMinor context) throws XPathException {
        // The ManualIterator captures the base's current item and position now, so later advances
        // of the shared base do not change what the worker thread sees; this must run straight
        // after base.next().
        XPathContext threadContext = XPathContextMajor.newThreadContext(context);
        SequenceIterator base = context.getCurrentIterator();
        ManualIterator manualIterator = new ManualIterator(base.current(), base.position());
        manualIterator.setLastPositionFinder(lastPositionFinder);
        threadContext.setCurrentIterator(manualIterator);
        Conduit conduit = new Conduit();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setHostLanguage(action.getContainer().getHostLanguage());
        SequenceExchanger.EvaluationThread eval = new SequenceExchanger.EvaluationThread(action, pipe, threadContext, conduit);
        SequenceExchanger.Consumer consumer = new SequenceExchanger.Consumer(conduit, eval);
        // A fresh thread per item fills the conduit, and the returned Consumer reads from it.
        new Thread(eval).start();
        return consumer;
    }
}
