/*
 * Hands records to a RecordSink either at once on the caller's thread or through an unbounded FIFO
 * queue that one background worker drains. The constructor starts that worker right away, so
 * records enqueued just after construction are already being consumed. Both dispatch and the
 * worker call the same sink, so sink implementations receive calls from more than one thread.
 */
package app.session;

import event.Event;

import utils.AppLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class EventDispatcher {
    private RecordSink sink;
    private QueueConsumer consumer;
    private ExecutorService executor;
    private LinkedBlockingQueue eventQueue;
    private Future consumerTask;

    public EventDispatcher(RecordSink sink) {
        this.eventQueue = new LinkedBlockingQueue();
        this.sink = sink;
        consumer = new QueueConsumer(eventQueue, this.sink);
        executor = Executors.newSingleThreadExecutor();
        consumerTask = executor.submit(consumer);
    }

    public void enqueue(Object record) {
        // offer never blocks. It fails only when the queue already holds Integer.MAX_VALUE
        // records, and in that case the record is dropped after a debug log.
        if (!eventQueue.offer(record)) {
            AppLog.debug("record error");
        }
    }

    public void dispatch(Event event) {
        sink.accept(event);
    }

    class QueueConsumer implements Runnable {

        private BlockingQueue queue;
        private RecordSink sink;


        QueueConsumer(BlockingQueue queue, RecordSink sink) {
            this.queue = queue;
            this.sink = sink;
        }

        private void deliver(Object record) {
            sink.accept(record);
        }

        public void run() {
            boolean quitted;
            do {
                quitted = false;
                try {
                    // take blocks until a record arrives, and the single-thread executor keeps
                    // delivery in enqueue order.
                    Object event = queue.take();
                    deliver(event);
                } catch (InterruptedException e) {
                    AppLog.error("CustomerRunnable take", e);
                    quitted = true;
                    // Restores the interrupt status that take cleared. The loop then ends, and no
                    // later record is delivered.
                    Thread.currentThread().interrupt();
                }
            } while (!quitted);
        }
    }
}
