package com.cytenor.engine.api.search;

import java.util.List;

/**
 * What to search: the column names, the last one the target, and the rows to train on and
 * to test with.
 */
public record SearchRequest(List<String> columns, double[][] trainingRows, double[][] testRows) {
}
