package com.cytenor.engine.api.search;

/**
 * The search entered a new state, such as {@code RUNNING} or {@code COMPLETED}.
 */
public record SearchStateChangedEvent(String currentState, String message) implements u {
}
