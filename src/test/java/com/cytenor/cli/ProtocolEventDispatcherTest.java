/*
 * Checks which search events ProtocolEventDispatcher forwards as notifications: state changes and
 * front updates always, progress at most once per 100 ms, and any other event never.
 */
package com.cytenor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cytenor.engine.api.search.ParetoUpdateEvent;
import com.cytenor.engine.api.search.SearchProgressEvent;
import com.cytenor.engine.api.search.SearchStateChangedEvent;
import com.cytenor.engine.api.search.u;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class ProtocolEventDispatcherTest {

    /** An event that the protocol has no notification of its own for. */
    record OtherEvent(String note) implements u {
    }

    @Test
    void forwardsByImportance() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtocolEventDispatcher dispatcher = new ProtocolEventDispatcher(
                new JsonReporter(new PrintStream(out, true, StandardCharsets.UTF_8)));
        dispatcher.accept(new SearchStateChangedEvent("RUNNING", ""));
        dispatcher.accept(new ParetoUpdateEvent(List.of()));
        dispatcher.accept(new SearchProgressEvent(1, 1, 0));
        // Sent straight after generation 1, well inside 100 ms, so it is dropped; the test relies
        // on the two calls running that close together.
        dispatcher.accept(new SearchProgressEvent(2, 2, 0));
        dispatcher.accept(new OtherEvent("quiet"));
        assertEquals(String.join(System.lineSeparator(),
                "{\"jsonrpc\":\"2.0\",\"method\":\"stateChanged\",\"params\":{\"state\":\"RUNNING\",\"message\":\"\"}}",
                "{\"jsonrpc\":\"2.0\",\"method\":\"paretoUpdated\",\"params\":{\"solutions\":[]}}",
                "{\"jsonrpc\":\"2.0\",\"method\":\"progress\",\"params\":{\"generation\":1,"
                        + "\"candidatesEvaluated\":1,\"paretoSize\":0}}", ""),
                out.toString(StandardCharsets.UTF_8));
    }
}
