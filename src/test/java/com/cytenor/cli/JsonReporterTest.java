/*
 * Checks the JSON-RPC 2.0 lines JsonReporter writes: results and errors for a request id,
 * notifications without one, and what replaces a message over the maximum size. written runs one
 * call against a reporter on a byte buffer and returns the text with its line separator trimmed.
 */
package com.cytenor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class JsonReporterTest {

    /**
     * 1,048,576 characters, which both oversized tests expect to exceed the maximum message size.
     */
    private static final String TOO_LONG = "x".repeat(1_048_576);

    private static String written(Consumer<JsonReporter> use) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        use.accept(new JsonReporter(new PrintStream(out, true, StandardCharsets.UTF_8)));
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    private static ObjectNode object(String json) throws Exception {
        return (ObjectNode) ProtocolJson.MAPPER.readTree(json);
    }

    @Test
    void writesResultErrorAndNotificationMessages() throws Exception {
        ObjectNode result = object("{\"solutions\":[]}");
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"solutions\":[]}}",
                written(reporter -> reporter.report(IntNode.valueOf(1), result)));
        // A null id is written as JSON null, a null message becomes "Unknown error", and null data
        // leaves the data member out.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32700,\"message\":\"Unknown error\"}}",
                written(reporter -> reporter.report(null, -32700, null, null)));
        JsonNode data = object("{\"field\":\"rows\"}");
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":2,\"error\":{\"code\":-32602,\"message\":\"bad\","
                + "\"data\":{\"field\":\"rows\"}}}", written(reporter -> reporter.report(IntNode.valueOf(2), -32602, "bad", data)));
        ObjectNode params = object("{\"generation\":1}");
        // Notifications carry method and params and have no id member.
        assertEquals("{\"jsonrpc\":\"2.0\",\"method\":\"progress\",\"params\":{\"generation\":1}}",
                written(reporter -> reporter.recordEvent("progress", params)));
    }

    @Test
    void oversizedResultBecomesResultTooLarge() throws Exception {
        ObjectNode result = ProtocolJson.objectNode().put("text", TOO_LONG);
        // The oversized result is not written; the same id gets error -32001 with a fixed reason
        // in data instead.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":3,\"error\":{\"code\":-32001,\"message\":\"Result too large\","
                + "\"data\":{\"reason\":\"result exceeds the maximum message size\"}}}",
                written(reporter -> reporter.report(IntNode.valueOf(3), result)));
    }

    @Test
    void oversizedStateNotificationBecomesStateTruncatedKeepingTheState() throws Exception {
        ObjectNode params = ProtocolJson.objectNode().put("state", "RUNNING").put("message", TOO_LONG);
        // The oversized message is dropped, but the state is kept in a stateTruncated warning that
        // names the event it replaces.
        assertEquals("{\"jsonrpc\":\"2.0\",\"method\":\"stateTruncated\",\"params\":{\"state\":\"RUNNING\","
                + "\"severity\":\"warning\",\"event\":\"stateChanged\","
                + "\"message\":\"Notification 'stateChanged' exceeds the maximum message size\"}}",
                written(reporter -> reporter.recordEvent("stateChanged", params)));
    }
}
