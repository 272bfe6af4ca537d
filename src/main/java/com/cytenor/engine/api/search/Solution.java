package com.cytenor.engine.api.search;

/**
 * A formula found by the search, with its size and its mean squared errors on the training
 * rows and on the test rows ({@code null} when there are no test rows).
 */
public record Solution(String expression, int complexity, double trainingError, Double testError) {
}
