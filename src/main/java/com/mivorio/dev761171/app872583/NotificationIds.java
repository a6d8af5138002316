package com.mivorio.dev761171.app872583;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from every one handed out before in this process.
 */
final class NotificationIds {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return last.incrementAndGet();
    }
}
