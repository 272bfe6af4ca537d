package com.cytenor.engine.api.search;

import java.util.List;

/**
 * The Pareto front changed; {@code solutions} is the whole new front.
 */
public record ParetoUpdateEvent(List<Solution> solutions) implements u {
}
