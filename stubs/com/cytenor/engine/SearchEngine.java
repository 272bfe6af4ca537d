/*
 * STAND-IN: this is not the Cytenor search engine. No served package has the engine, and a
 * real one would outgrow all its callers, so this small replacement lets the command line
 * run a search for real: it tries the constant mean of the target and one least-squares
 * line per input column, and keeps their Pareto front of complexity against training error.
 */
package com.cytenor.engine;

import com.cytenor.engine.api.search.ParetoUpdateEvent;
import com.cytenor.engine.api.search.SearchProgressEvent;
import com.cytenor.engine.api.search.SearchRequest;
import com.cytenor.engine.api.search.SearchStateChangedEvent;
import com.cytenor.engine.api.search.Solution;
import com.cytenor.engine.api.search.u;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A stand-in for the search engine: evaluates the constant mean of the target (complexity 1),
 * then {@code a * x + b} fitted by least squares for each input column x (complexity 5), and
 * sends the state, Pareto and progress events as it goes.
 */
public final class SearchEngine {

    /** Runs the search and returns the final Pareto front, ordered by complexity. */
    public List<Solution> run(SearchRequest request, Consumer<u> events) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(events, "events");
        events.accept(new SearchStateChangedEvent("RUNNING", ""));
        int target = request.columns().size() - 1;
        double[][] training = request.trainingRows();
        double[][] test = request.testRows();
        double meanY = mean(training, target);
        List<Solution> front = new ArrayList<>();
        for (int candidate = 1; candidate <= target + 1; candidate++) {
            int x = candidate - 2;
            double slope = 0;
            double intercept = meanY;
            String expression = Double.toString(meanY);
            if (x >= 0) {
                double meanX = mean(training, x);
                double sxx = 0;
                double sxy = 0;
                for (double[] row : training) {
                    sxx += (row[x] - meanX) * (row[x] - meanX);
                    sxy += (row[x] - meanX) * (row[target] - meanY);
                }
                slope = sxx == 0 ? 0 : sxy / sxx;
                intercept = meanY - slope * meanX;
                expression = slope + " * " + request.columns().get(x) + " + " + intercept;
            }
            Solution solution = new Solution(expression, x < 0 ? 1 : 5,
                    meanSquaredError(training, x, target, slope, intercept),
                    test.length == 0 ? null : meanSquaredError(test, x, target, slope, intercept));
            if (front.stream().noneMatch(member -> dominates(member, solution))) {
                front.removeIf(member -> dominates(solution, member));
                front.add(solution);
                front.sort(Comparator.comparingInt(Solution::complexity));
                events.accept(new ParetoUpdateEvent(List.copyOf(front)));
            }
            events.accept(new SearchProgressEvent(candidate, candidate, front.size()));
        }
        events.accept(new SearchStateChangedEvent("COMPLETED", front.size() + " solutions"));
        return List.copyOf(front);
    }

    private static boolean dominates(Solution a, Solution b) {
        return a.complexity() <= b.complexity() && a.trainingError() <= b.trainingError();
    }

    private static double mean(double[][] rows, int column) {
        double sum = 0;
        for (double[] row : rows) {
            sum += row[column];
        }
        return sum / rows.length;
    }

    private static double meanSquaredError(double[][] rows, int x, int target, double slope, double intercept) {
        double sum = 0;
        for (double[] row : rows) {
            double error = (x < 0 ? intercept : slope * row[x] + intercept) - row[target];
            sum += error * error;
        }
        return sum / rows.length;
    }
}
