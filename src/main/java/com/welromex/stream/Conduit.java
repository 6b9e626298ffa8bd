/*
 * Written by one producer, which calls put for each item and then close once, and read by one
 * consumer through take. An unbounded LinkedBlockingQueue keeps items in FIFO order and lets put
 * return at once. After the terminal object has been read, take answers from the remembered field
 * instead of the queue.
 */
package com.welromex.stream;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A Conduit hands the items of a sequence over from the thread that produces them to the thread
 * that consumes them, in the order they were produced. The producer never waits; the consumer waits
 * for each item until it has been produced, or until the producer has ended or failed.
 */

public class Conduit {

    /**
     * Holds items, then either the end marker or the XPathException that ended the production.
     */
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
    /**
     * A private marker that cannot be an Item or an exception, so take can tell a normal end apart
     * from data and from a failure.
     */
    private static final Object END = new Object();
    /**
     * What ended the sequence, once the consumer has reached it: END or an XPathException.
     */
    private Object last = null;

    /**
     * Hand over the next item of the sequence
     *
     * @param item the item produced
     */

    public void put(Item item) {
        // Must not be called after close, or the item would sit behind the terminal object and
        // never be delivered.
        queue.add(item);
    }

    /**
     * Mark the end of the sequence: either normal completion, or a failure
     *
     * @param error the error that ended the production, or null if it completed normally
     */

    public void close(XPathException error) {
        queue.add(error == null ? END : error);
    }

    /**
     * Get the next item, waiting until it has been produced
     *
     * @return the next item, or null once the sequence has ended
     * @throws XPathException the error that ended the production, when it is reached, or if the
     *                        waiting thread is interrupted
     */

    public Item take() throws XPathException {
        // Once the end has been reached, every later call returns null again or rethrows the same
        // error, instead of blocking on an empty queue.
        Object next = last;
        if (next == null) {
            try {
                next = queue.take();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that BlockingQueue.take cleared, so code further up
                // the consumer's thread can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new XPathException("Interrupted while waiting for the next item", e);
            }
        }
        if (next instanceof Item) {
            return (Item) next;
        }
        // Only the end marker or an error reaches this point, and it is remembered for later
        // calls.
        last = next;
        if (next instanceof XPathException) {
            throw (XPathException) next;
        }
        return null;
    }
}
