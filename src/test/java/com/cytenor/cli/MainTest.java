/*
 * Runs Main end to end over JSON-RPC lines from an in-memory input and parses each output line as
 * JSON. serve expects exit status 0 even when every request fails, so bad requests must be
 * answered with errors without ending the run.
 */
package com.cytenor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    private static List<JsonNode> serve(String input, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = Main.run(args, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8), System.err);
        assertEquals(0, status);
        List<JsonNode> messages = new ArrayList<>();
        // \R splits on any line break, so the lines parse the same whatever the platform separator
        // is.
        for (String line : out.toString(StandardCharsets.UTF_8).split("\\R")) {
            messages.add(ProtocolJson.MAPPER.readTree(line));
        }
        return messages;
    }

    @Test
    void searchAnswersWithTheFrontAfterItsNotificationsAndLogsTheEvents(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("run.jsonl");
        // The rows follow y = 2x + 1 exactly, so a fitted line through them has zero training
        // error.
        List<JsonNode> messages = serve("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"search\",\"params\":"
                + "{\"columns\":[\"x\",\"y\"],\"rows\":[[0,1],[1,3],[2,5],[3,7]]}}\n", "--events", log.toString());
        // Notifications come before the response to the same request: the state change first, then
        // the front, and the result last.
        assertEquals("stateChanged", messages.get(0).path("method").asText());
        assertEquals("paretoUpdated", messages.get(1).path("method").asText());
        JsonNode response = messages.get(messages.size() - 1);
        assertEquals(1, response.path("id").asInt());
        JsonNode front = response.path("result").path("solutions");
        assertEquals(2, front.size());
        // The simplest solution is the mean of the targets: (1 + 3 + 5 + 7) / 4 = 4.0.
        assertEquals("4.0", front.get(0).path("expression").asText());
        assertEquals("2.0 * x + 1.0", front.get(1).path("expression").asText());
        assertEquals(0.0, front.get(1).path("trainingError").asDouble(), 1e-12);
        // With --events the log file also gets the events, in its own event and data form.
        String events = Files.readString(log);
        assertTrue(events.startsWith("{\"event\":\"stateChanged\""));
        assertTrue(events.contains("{\"event\":\"paretoUpdated\""));
    }

    @Test
    void badRequestsGetTheirErrors() throws Exception {
        // Three lines, each answered in order: text that is not JSON, an unknown method, and a
        // search naming only one column.
        List<JsonNode> messages = serve("not json\n{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"fit\"}\n"
                + "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"search\",\"params\":{\"columns\":[\"x\"]}}\n");
        // A line that does not parse has no id to echo, so the error carries a null id.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}",
                messages.get(0).toString());
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":2,\"error\":{\"code\":-32601,\"message\":\"Method not found\"}}",
                messages.get(1).toString());
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":3,\"error\":{\"code\":-32602,"
                + "\"message\":\"columns must name at least 2 columns\"}}", messages.get(2).toString());
    }
}
