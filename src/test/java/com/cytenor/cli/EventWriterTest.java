/*
 * Checks where EventWriter.open sends search events, chosen by its destination string: a JSON
 * Lines file for a path, the given output stream for an empty string, and a short text summary on
 * the error stream for null. sendAll feeds the same five events each time, so outputs differ only
 * by destination; its two back-to-back progress events check that the quick second one is dropped.
 */
package com.cytenor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cytenor.engine.api.search.ParetoUpdateEvent;
import com.cytenor.engine.api.search.SearchProgressEvent;
import com.cytenor.engine.api.search.SearchStateChangedEvent;
import com.cytenor.engine.api.search.Solution;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventWriterTest {

    /**
     * Both test errors are null, and the file test expects testError written as an explicit null,
     * with fields in record order.
     */
    private static final List<Solution> FRONT = List.of(
            new Solution("2.5", 1, 1.25, null), new Solution("2.0 * x + 1.0", 5, 0.0, null));

    private static void sendAll(EventWriter writer) {
        writer.accept(new SearchStateChangedEvent("RUNNING", ""));
        writer.accept(new SearchProgressEvent(1, 1, 1));
        // Sent right after generation 1, so it is dropped in both the file and the console
        // summary, leaving 4 lines from 5 events.
        writer.accept(new SearchProgressEvent(2, 2, 1));
        writer.accept(new ParetoUpdateEvent(FRONT));
        writer.accept(new SearchStateChangedEvent("COMPLETED", "2 solutions"));
    }

    @Test
    void fileDestinationGetsOneLinePerEventAndDropsQuickProgress(@TempDir Path dir) throws IOException {
        // The logs folder is not in the fresh temporary directory, so open must create it for the
        // file to be read afterwards.
        Path log = dir.resolve("logs/run.jsonl");
        try (EventWriter writer = EventWriter.open(log.toString(), System.out, System.err)) {
            sendAll(writer);
        }
        List<String> lines = Files.readAllLines(log);
        assertEquals(4, lines.size());
        assertEquals("{\"event\":\"stateChanged\",\"data\":{\"state\":\"RUNNING\",\"message\":\"\"}}", lines.get(0));
        assertEquals("{\"event\":\"progress\",\"data\":{\"generation\":1,\"candidatesEvaluated\":1,\"paretoSize\":1}}",
                lines.get(1));
        assertEquals("{\"event\":\"paretoUpdated\",\"data\":{\"solutions\":[{\"expression\":\"2.5\",\"complexity\":1,"
                + "\"trainingError\":1.25,\"testError\":null},{\"expression\":\"2.0 * x + 1.0\",\"complexity\":5,"
                + "\"trainingError\":0.0,\"testError\":null}]}}", lines.get(2));
    }

    @Test
    void emptyDestinationWritesToTheGivenStream() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With an empty destination, the second argument receives the JSON lines, each ending with
        // the platform line separator.
        try (EventWriter writer = EventWriter.open("", new PrintStream(out, true, StandardCharsets.UTF_8), System.err)) {
            writer.accept(new SearchStateChangedEvent("COMPLETED", "2 solutions"));
        }
        assertEquals("{\"event\":\"stateChanged\",\"data\":{\"state\":\"COMPLETED\",\"message\":\"2 solutions\"}}"
                + System.lineSeparator(), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void noDestinationPrintsTheConsoleSummary() throws IOException {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try (EventWriter writer = EventWriter.open(null, System.out,
                new PrintStream(console, true, StandardCharsets.UTF_8))) {
            sendAll(writer);
        }
        // The empty last element makes the joined text end with a separator, so every summary
        // line, the last included, ends with one.
        assertEquals(String.join(System.lineSeparator(), "Search state RUNNING",
                "Generation 1: 1 candidates evaluated, Pareto front size 1",
                "Pareto front updated: 2 solutions", "Search state COMPLETED: 2 solutions", ""),
                console.toString(StandardCharsets.UTF_8));
    }

    @Test
    void destinationWithoutParentFolderFails() {
        // The root path has no parent folder, and open is expected to throw IOException there
        // rather than fall back to a stream.
        assertThrows(IOException.class, () -> EventWriter.open("/", System.out, System.err));
    }
}
