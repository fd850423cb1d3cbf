/*
 * Drains a MessageQueue's pending items on one background thread and hands each to the queue's
 * consumer outside the lock. enqueue starts this thread and notifies it. The thread waits on the
 * pending queue's monitor, and if a wait of waitTimeout ms ends with nothing queued, it clears
 * consumerThread and exits so the next enqueue starts a fresh thread.
 */
package com.cm.base.infoc.base;

import com.cm.base.infoc.util.Log;

final class ConsumerThread extends Thread {

    final MessageQueue queue;

    ConsumerThread(final MessageQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        Log.info("创建消费队列线程");
        // Only the first thread run for a queue sleeps 3000 ms before draining.
        if (queue.firstRun) {
            queue.firstRun = false;

            try {
                sleep(3000);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }

        while (true) {
            final Object message;

            synchronized (queue.pending) {
                if (queue.pending.isEmpty()) {
                    try {
                        queue.pending.wait(queue.waitTimeout);
                        // A timed-out or spurious wake with an empty queue ends the thread;
                        // clearing the field under the lock keeps enqueue from skipping a restart.
                        if (queue.pending.isEmpty()) {
                            // clear up
                            queue.consumerThread = null;
                            return;
                        }
                    } catch (final InterruptedException ie) {
                        queue.consumerThread = null;
                        return;
                    }
                }
                message = queue.pending.poll();
            }
            // A RuntimeException from the consumer is printed and the loop goes on.
            if (queue.consumer != null) {
                try {
                    queue.consumer.accept(message);
                } catch (final RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
