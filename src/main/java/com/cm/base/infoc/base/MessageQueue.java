package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

public final class MessageQueue<E> {

    int waitTimeout = 17000; // 队列挂起超时时间
    boolean firstRun = true; // 线程首次运行标记

    public interface Consumer<E> {
        void accept(E e);
    }

    final Consumer<E> consumer;
    Thread consumerThread = null;
    final Queue<E> pending = new LinkedList<E>();

    /**
     * Only the consumer is copied from the holder, so a null consumer is allowed and messages are
     * then drained without being handled.
     */
    MessageQueue(final ConsumerHolder<E> consumerHolder) {
        this.consumer = consumerHolder.consumer;
    }

    static final class ConsumerHolder<E> {
        Consumer<E> consumer = null;
    }

    public final void enqueue(final E message) {
        if (message == null) {
            return;
        }

        synchronized (this.pending) {
            pending.offer(message);
            if (consumerThread == null) {
                // The single consumer thread starts lazily and stops after waitTimeout ms idle.
                // The next enqueue starts a new one.
                consumerThread = new ConsumerThread(this);
                consumerThread.start();
            }
            pending.notify();
        }
    }
}
