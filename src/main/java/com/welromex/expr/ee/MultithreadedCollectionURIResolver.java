package com.welromex.expr.ee;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.URIQueryParameters;
import net.sf.saxon.lib.CollectionURIResolver;
import net.sf.saxon.lib.StandardCollectionURIResolver;
import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

import org.xml.sax.XMLReader;

/**
 * CollectionURIResolver that expands directories by finding the files in the
 * directory (and, if requested, its subdirectories) and parsing them in parallel
 * using a pool of threads.
 * <p>The onError query parameter controls whether parse errors are ignored or
 * reported as warnings, in which case the document is excluded from the collection.
 * </p>
 * <p>Query Parameters are also supported.
 */

public class MultithreadedCollectionURIResolver extends StandardCollectionURIResolver
        implements CollectionURIResolver {

    /**
     * Recursively expands all files in the folder and subfolders.
     *
     * @param list      a list that stores all files and folders in the directory.
     * @param file      a folder that might contain files and subfolders.
     * @param recurse   a flag to determine whether to expand the folders in the sub directories
     * @param filter    a filter on different files/folders
     */
    private void expandedDirectory(List<File> list, File file, boolean recurse, FilenameFilter filter) {
        // Only ordinary files are collected; a directory is descended into only when recurse is
        // set, and is otherwise dropped.
        if (file.isDirectory()){
            if (recurse) {
                File[] files;
                if (filter == null) {
                    files = file.listFiles();
                } else {
                    files = file.listFiles(filter);
                }
                for (File f : files) {
                    this.expandedDirectory(list, f, recurse, filter);
                }
            }
        } else {
            list.add(file);
        }
    }

    @Override
    protected SequenceIterator<DocumentInfo> directoryContents(File directory, URIQueryParameters params,
                                                               XPathContext context) {
        return new CollectionIterator(directory, params, context);
    }

    /**
     * Inner class to iterate over the contents of a directory
     */

    private class CollectionIterator<T extends Item> implements SequenceIterator, LastPositionFinder{

        /**
         * iterates through the current list of files in the directory - the Item being returned in each case
         * is the result of parsing one of the files in the directory.
         */

        private int position;
        private int taken = 0;
        private Item current = null;
        private URIQueryParameters params;
        private XPathContext context;
        private ThreadPoolExecutor threadPool = null;
        private List<File> files = null;
        private int nextFile = 0;
        private File directory = null;
        private PipelineConfiguration newPipe = null;
        private BlockingQueue<Item> queue = null;
        private int fileLength = 0;
        private int onError = URIQueryParameters.ON_ERROR_FAIL;

        /**
         * Create a CollectionIterator for the contents of a single directory
         *
         * @param directory the directory to be read
         */

        public CollectionIterator(File directory, URIQueryParameters params, XPathContext context) {
            this.params = params;
            this.context = context;
            this.directory = directory;
            FilenameFilter filter = null;
            boolean recurse = false;
            if (params != null) {
                filter = params.getFilenameFilter();
                Boolean b = params.getRecurse();
                if (b != null) {
                    recurse = b;
                }
            }
            // The same filter is applied to each subdirectory listing, so a subdirectory is
            // entered only if its own name passes the filter.
            File[] filesArr;
            if (filter == null) {
                filesArr = directory.listFiles();
            } else {
                filesArr = directory.listFiles(filter);
            }
            this.files = new ArrayList<File>();
            for (File f : filesArr) {
                MultithreadedCollectionURIResolver.this.expandedDirectory(files, f, recurse, filter);
            }

            if (params != null && params.getOnError() != null) {
                onError = params.getOnError();
            }
            final Controller controller = context.getController();
            PipelineConfiguration oldPipe = context.getConfiguration().makePipelineConfiguration();
            oldPipe.setController(context.getController());
            newPipe = new PipelineConfiguration(oldPipe);
            // Without a controller, warnings go to a StandardErrorListener.
            final ErrorListener oldErrorListener = (controller == null ? new StandardErrorListener() : controller.getErrorListener());
            // With the default, fail, the copied pipeline keeps its own error listener and parse
            // errors are not intercepted here.
            if (onError == URIQueryParameters.ON_ERROR_IGNORE) {
                newPipe.setErrorListener(new ErrorListener() {
                    public void warning(TransformerException exception) {}   // ignore

                    public void error(TransformerException exception) {}    // ignore

                    public void fatalError(TransformerException exception) {}    // ignore
                });
            } else if (onError == URIQueryParameters.ON_ERROR_WARNING) {
                newPipe.setErrorListener(new ErrorListener() {
                    public void warning(TransformerException exception) throws TransformerException {
                        oldErrorListener.warning(exception);
                    }

                    // An error is passed on as a warning, followed by a second warning, at the
                    // same location, saying the document is excluded.
                    public void error(TransformerException exception) throws TransformerException {
                        oldErrorListener.warning(exception);
                        XPathException supp = new XPathException("The document will be excluded from the collection");
                        supp.setLocator(exception.getLocator());
                        oldErrorListener.warning(supp);
                    }

                    // Fatal errors produce the same pair of warnings as ordinary errors.
                    public void fatalError(TransformerException exception) throws TransformerException {
                        error(exception);
                    }
                });
            }

            this.fileLength = this.files.size();
            // queue capacities must be at least 1, even for an empty directory
            this.queue = new ArrayBlockingQueue<Item>(Math.max(fileLength, 1));
            context = context.newContext();
            // One worker per available processor, at least one; core and maximum sizes are equal,
            // and idle workers end after 50 seconds because core threads may time out.
            int maxThreads = Runtime.getRuntime().availableProcessors();
            maxThreads = (maxThreads > 0) ? maxThreads : 1;
            RejectedExecutionHandler executionHandler = new MyRejectedExecutionHandlerImpl();
            this.threadPool = new ThreadPoolExecutor(maxThreads,
                    maxThreads, 50, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(Math.max(fileLength, 1), true), executionHandler);
            threadPool.allowCoreThreadTimeOut(true);
            // At most maxThreads files are submitted up front; next submits one more per item
            // taken. With 8 processors and 100 files, 8 start and the rest follow one per take.
            for(int f =0; f<maxThreads; f++) {
                if (f == fileLength){
                    break;
                }
                nextFile ++;
                File file = this.files.get(f);
                EvaluationThread eval = new EvaluationThread(params, context, newPipe, file, queue);
                this.threadPool.execute(eval);
            }

            this.position = 0;
        }

        /**
         * Get the next item in the sequence. <BR>
         *
         * @return the next Item. If there are no more items, return null.
         */

        public Item next() throws XPathException {
            while (true) {
                if (position == -1 || taken >= fileLength) {
                    position = -1;
                    this.shutdown();
                    return null;
                }

                try {
                    // Blocks until some worker delivers a document; items arrive in completion order,
                    // not in directory order.
                    current = queue.take();
                    taken++;
                    if (nextFile < fileLength){
                        File file = files.get(nextFile);
                        EvaluationThread eval = new EvaluationThread(params, context, newPipe, file, queue);
                        nextFile ++;
                        threadPool.execute(eval);
                    }
                } catch (InterruptedException e) {
                    position = -1;
                    this.shutdown();
                    return null;
                }
                // A worker hands on an ObjectValue in place of a document: holding the parse error
                // when onError is fail, or the file when the document is excluded.
                if (!(current instanceof ObjectValue)) {
                    position++;
                    return current;
                } else if (((ObjectValue) current).getObject() instanceof XPathException) {
                    position = -1;
                    this.shutdown();
                    throw (XPathException) ((ObjectValue) current).getObject();
                }
            }
        }

        /**
         * Get the current Item in the sequence.
         *
         * @return the current item, the one most recently returned by next(). <BR>
         */

        public Item current() {
            return current;
        }

        public int position() {
            return position;
        }

        /**
         * Clears this iterator's queue, discarding parsed documents not yet taken.
         */
        public void close() {
            queue.clear();
        }

        public SequenceIterator getAnother() throws XPathException {
            return new CollectionIterator(directory, params, context);
        }

        /**
         * Reports the flag that goes with implementing LastPositionFinder, so callers may ask
         * getLength for the file count, only when onError is fail: otherwise a document may be
         * excluded, and the count is known only after reading to the end.
         */
        public int getProperties() {
            return (onError == URIQueryParameters.ON_ERROR_FAIL ? SequenceIterator.LAST_POSITION_FINDER : 0);
        }

        public int getLength() throws XPathException {
            return fileLength;
        }

        public class MyRejectedExecutionHandlerImpl implements RejectedExecutionHandler {
            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                // rejected tasks are ignored
            }
        }

        /**
         * Orderly shutdown first, forced after 10 seconds; if interrupted while waiting, the pool
         * is forced down and the interrupt status is restored.
         */
        public void shutdown(){
            threadPool.shutdown();
            try {
                if (!threadPool.awaitTermination(10, TimeUnit.SECONDS)) {
                    threadPool.shutdownNow();
                }
                threadPool.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                threadPool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    private class EvaluationThread implements Runnable{


        FileExpander expander;
        boolean failing;
        File file;
        XPathContext context;
        PipelineConfiguration pipe;
        BlockingQueue<Item> queue;


        public EvaluationThread(URIQueryParameters params, XPathContext context, PipelineConfiguration pipe,
                                 File file, BlockingQueue<Item> queue ){

            // Every task parses with the shared pipeline configuration. The expander does not
            // report parse errors to the pipeline's error listener, chosen by onError, so it is
            // made to fail on each one, and run() hands the error to that listener.
            this.failing = (params == null || params.getOnError() == null ||
                    params.getOnError() == URIQueryParameters.ON_ERROR_FAIL);
            this.expander = new FileExpander(failing ? params : new FailingParameters(params, pipe), pipe);
            this.file = file;
            this.context = context;
            this.pipe = pipe;
            this.queue = queue;
        }

        public void run(){
            Item result;
            try {
                result = expander.map(new ObjectValue(file)).next();
            } catch (XPathException e) {
                // With warning or ignore, the error goes to the listener that onError chose and the
                // document is excluded; with fail, the error is handed on.
                try {
                    if (!failing) {
                        pipe.getErrorListener().fatalError(e);
                    }
                    result = new ObjectValue(failing ? e : file);
                } catch (TransformerException err) {
                    result = new ObjectValue(XPathException.makeXPathException(err));
                }
            }
            // add does not block; capacity is provided by the one-slot-per-file queue.
            queue.add(result);
        }
    }

    /**
     * The query parameters of a collection, except that a parse error always fails
     */

    private static class FailingParameters extends URIQueryParameters {

        private URIQueryParameters params;

        public FailingParameters(URIQueryParameters params, PipelineConfiguration pipe) {
            super("", pipe.getConfiguration());
            this.params = params;
        }

        public Integer getOnError() {
            return ON_ERROR_FAIL;
        }

        public int getStripSpace() {
            return params.getStripSpace();
        }

        public Integer getValidationMode() {
            return params.getValidationMode();
        }

        public Boolean getXInclude() {
            return params.getXInclude();
        }

        public boolean isUnparsed() {
            return params.isUnparsed();
        }

        public XMLReader getXMLReader() {
            return params.getXMLReader();
        }
    }
}
