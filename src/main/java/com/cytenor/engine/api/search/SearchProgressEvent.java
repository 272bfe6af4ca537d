package com.cytenor.engine.api.search;

/**
 * How far the search has come: its generation, the candidates evaluated so far and the
 * size of the Pareto front.
 */
public record SearchProgressEvent(int generation, long candidatesEvaluated, int paretoSize) implements u {
}
