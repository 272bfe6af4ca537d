/*
 * Reads JSON-RPC requests from the input stream one line at a time, answers each through a
 * JsonReporter on the output stream and returns a process exit status. run first checks the
 * optional --events argument and opens an EventWriter, then passes each non-blank line, in order,
 * to handle. handle parses the line, accepts only the search method, builds a SearchRequest with
 * SearchRequestFactory and runs a new SearchEngine while events reach both the EventWriter and a
 * ProtocolEventDispatcher. It then reports either the solutions or a JSON-RPC error code.
 */
package com.cytenor.cli;

import com.cytenor.engine.SearchEngine;
import com.cytenor.engine.api.search.SearchRequest;
import com.cytenor.engine.api.search.Solution;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The program's start: a JSON-RPC 2.0 server that reads one request a line from standard
 * input, runs each {@code search} and answers on standard output.
 */
final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        System.exit(run(args, System.in, System.out, System.err));
    }

    /** Serves the requests of {@code in} until its end; returns the exit status. */
    static int run(String[] args, InputStream in, PrintStream out, PrintStream console) throws IOException {
        String destination = null;
        if (args.length == 2 && "--events".equals(args[0])) {
            destination = "-".equals(args[1]) ? "" : args[1];
        } else if (args.length != 0) {
            // Any other argument list, such as a lone --events or an unknown flag, is refused with
            // exit status 2 before any input is read.
            console.println("Usage: java -jar cytenor-cli.jar [--events PATH | --events -]");
            return 2;
        }
        JsonReporter reporter = new JsonReporter(out);
        // Both resources are closed when the input ends or when reading throws.
        try (EventWriter eventWriter = EventWriter.open(destination, out, console);
             BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                // Blank lines get no response at all, not even an error.
                if (!line.isBlank()) {
                    handle(line, reporter, eventWriter);
                }
            }
        }
        return 0;
    }

    private static void handle(String line, JsonReporter reporter, EventWriter eventWriter) {
        JsonNode request;
        try {
            request = ProtocolJson.MAPPER.readTree(line);
        } catch (JsonProcessingException notJson) {
            // The id cannot be read from text that does not parse, so the error is sent with a
            // null id.
            reporter.report(null, -32700, "Parse error", null);
            return;
        }
        JsonNode id = request.get("id");
        // path yields a missing node whose text is empty, so a request with no method gets -32601
        // like an unknown one.
        if (!"search".equals(request.path("method").asText())) {
            reporter.report(id, -32601, "Method not found", null);
            return;
        }
        SearchRequest search;
        try {
            // Without params, path yields a missing node and the columns check fails, which comes
            // back as -32602 with that message.
            search = SearchRequestFactory.create(request.path("params"));
        } catch (IllegalArgumentException badParams) {
            reporter.report(id, -32602, badParams.getMessage(), null);
            return;
        }
        List<Solution> solutions = new SearchEngine().run(search,
                eventWriter.andThen(new ProtocolEventDispatcher(reporter)));
        ObjectNode result = ProtocolJson.objectNode();
        // The answer has the shape {"solutions": [...]}, with the list converted by the shared
        // mapper.
        result.set("solutions", ProtocolJson.MAPPER.valueToTree(solutions));
        reporter.report(id, result);
    }
}
