/*
 * Bridges the push evaluation of an expression on one thread to pull reading on another. The
 * caller creates a Conduit, creates an EvaluationThread on it and starts that thread, then reads
 * through a Consumer on the same Conduit. Consumer.getAnother starts a fresh evaluation with its
 * own Conduit and thread. The two classes share only the Conduit and the inputs kept in
 * EvaluationThread.
 */
package com.welromex.stream;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceExchanger passes the result of an expression from the thread that evaluates it to the
 * thread that reads it: an EvaluationThread writes the items into a Conduit as they are produced,
 * and a Consumer delivers them from the Conduit in the same order.
 */

public class SequenceExchanger {

    /**
     * Evaluates an expression in push mode, handing each item of its result over through a Conduit,
     * then closing the Conduit with the error that stopped the evaluation, if any.
     */

    public static class EvaluationThread implements Runnable {

        /**
         * The inputs are kept in fields so that Consumer.getAnother can start a second evaluation
         * with exactly the same inputs.
         */
        private Expression action;
        private PipelineConfiguration pipe;
        private XPathContext context;
        private Conduit conduit;

        /**
         * Create the evaluation of one expression
         *
         * @param action  the expression to be evaluated
         * @param pipe    the pipeline configuration used to build any nodes that the expression constructs
         * @param context the dynamic context in which the expression is evaluated
         * @param conduit the conduit that receives the items of the result
         */

        public EvaluationThread(Expression action, PipelineConfiguration pipe, XPathContext context, Conduit conduit) {
            this.action = action;
            this.pipe = pipe;
            this.context = context;
            this.conduit = conduit;
        }

        public void run() {
            XPathException error = null;
            try {
                // write is overridden so that each item goes to the conduit as soon as it is
                // pushed, instead of being collected into a sequence.
                SequenceWriter out = new SequenceWriter(pipe) {
                    public void write(Item item) {
                        conduit.put(item);
                    }
                };
                // The receiver is set on a new minor context rather than on the context that was
                // supplied.
                XPathContext c2 = context.newMinorContext();
                c2.setReceiver(out);
                // The writer is opened before the expression pushes into it and closed after,
                // following the receiver protocol. An error thrown part way through skips the
                // close.
                out.open();
                action.process(c2);
                out.close();
            } catch (XPathException e) {
                error = e;
            } catch (RuntimeException e) {
                // A RuntimeException is wrapped, so the reader always receives an XPathException
                // and the conduit is still closed.
                error = new XPathException(e);
            }
            // The conduit is closed on success and on every caught failure. Without this call the
            // Consumer would wait in take forever.
            conduit.close(error);
        }
    }

    /**
     * Delivers the items that an EvaluationThread hands over, waiting for each until it is there.
     * An error that stopped the evaluation is thrown from next() where the items stop.
     */

    public static class Consumer implements SequenceIterator<Item> {

        private Conduit conduit;
        private EvaluationThread eval;
        private Item current = null;
        private int position = 0;

        /**
         * Create a Consumer of the items of an evaluation
         *
         * @param conduit the conduit that the evaluation writes to
         * @param eval    the evaluation, which getAnother() runs again
         */

        public Consumer(Conduit conduit, EvaluationThread eval) {
            this.conduit = conduit;
            this.eval = eval;
        }

        public Item next() throws XPathException {
            // Blocks until the evaluation thread has produced the next item, ended, or failed; a
            // failure is thrown here.
            current = conduit.take();
            // position counts from 1 while items are delivered and becomes -1 once the end is
            // reached.
            position = (current == null ? -1 : position + 1);
            return current;
        }

        public Item current() {
            return current;
        }

        public int position() {
            return position;
        }

        /**
         * Nothing is released here; the evaluation thread is not stopped and runs until its
         * expression finishes.
         */
        public void close() {
        }

        /**
         * Evaluate the same expression again, on a thread of its own
         */

        public SequenceIterator<Item> getAnother() {
            // The new Conduit keeps the two evaluations' items apart. The same action, pipeline
            // configuration and context objects are passed to the new evaluation.
            EvaluationThread again = new EvaluationThread(eval.action, eval.pipe, eval.context, new Conduit());
            new Thread(again).start();
            return new Consumer(again.conduit, again);
        }

        public int getProperties() {
            // No properties are claimed, so callers cannot ask this iterator for its length or a
            // lookahead.
            return 0;
        }
    }
}
