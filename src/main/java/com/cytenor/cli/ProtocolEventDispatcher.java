package com.cytenor.cli;

import com.cytenor.engine.api.search.u;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Sends search events to the client as JSON-RPC notifications, by their importance:
 * critical and high ones always, normal ones at most once per 100 ms, low ones not at all
 * (the event log still has them).
 */
final class ProtocolEventDispatcher implements Consumer<u> {

    /** Minimum interval between two forwarded normal notifications. */
    private static final long NORMAL_INTERVAL_NANOS = Duration.ofMillis(100).toNanos();

    private final JsonReporter reporter;

    private long lastNormalNanos;

    ProtocolEventDispatcher(JsonReporter reporter) {
        this.reporter = Objects.requireNonNull(reporter, "reporter");
    }

    @Override
    public synchronized void accept(u event) {
        ProtocolJson.Notification n = ProtocolJson.notification(event);
        switch (ProtocolEventDispatcher$1.$SwitchMap$com$cytenor$cli$ProtocolJson$Importance[n.importance().ordinal()]) {
            case 1, 2 -> reporter.recordEvent(n.method(), n.params());
            case 3 -> {
                long now = System.nanoTime();
                if (lastNormalNanos == 0L || now - lastNormalNanos >= NORMAL_INTERVAL_NANOS) {
                    lastNormalNanos = now;
                    reporter.recordEvent(n.method(), n.params());
                }
            }
            default -> {
            }
        }
    }
}
