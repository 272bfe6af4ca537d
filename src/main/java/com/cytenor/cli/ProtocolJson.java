package com.cytenor.cli;

import com.cytenor.engine.api.search.ParetoUpdateEvent;
import com.cytenor.engine.api.search.SearchProgressEvent;
import com.cytenor.engine.api.search.SearchStateChangedEvent;
import com.cytenor.engine.api.search.u;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Objects;

/**
 * The JSON side of the protocol: the shared mapper, and how a search event becomes a
 * notification with its method, parameters and importance.
 */
final class ProtocolJson {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private ProtocolJson() {
    }

    static ObjectNode objectNode() {
        return MAPPER.createObjectNode();
    }

    /** How much a notification matters to the client, most first. */
    enum Importance { CRITICAL, HIGH, NORMAL, LOW }

    /** A JSON-RPC notification made from a search event. */
    record Notification(String method, ObjectNode params, Importance importance) {
    }

    static Notification notification(u event) {
        Objects.requireNonNull(event, "event");
        ObjectNode params = objectNode();
        if (event instanceof SearchStateChangedEvent state) {
            params.put("state", state.currentState());
            params.put("message", state.message());
            return new Notification("stateChanged", params, Importance.CRITICAL);
        }
        if (event instanceof ParetoUpdateEvent pareto) {
            params.set("solutions", MAPPER.valueToTree(pareto.solutions()));
            return new Notification("paretoUpdated", params, Importance.HIGH);
        }
        if (event instanceof SearchProgressEvent progress) {
            params.put("generation", progress.generation());
            params.put("candidatesEvaluated", progress.candidatesEvaluated());
            params.put("paretoSize", progress.paretoSize());
            return new Notification("progress", params, Importance.NORMAL);
        }
        return new Notification(event.getClass().getSimpleName(), MAPPER.valueToTree(event), Importance.LOW);
    }
}
