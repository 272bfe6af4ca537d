/*
 * Turns the params of a search request into a SearchRequest by checking the columns, then each row
 * against the column count, then the split mode, and finally cutting the rows at a training count.
 * Every problem is raised as an IllegalArgumentException whose message reaches the client. Because
 * the checks run in this fixed order, only the first failing field is reported.
 */
package com.cytenor.cli;

import com.cytenor.domain.dataset.SplitMode;
import com.cytenor.engine.api.search.SearchRequest;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a {@link SearchRequest} from the parameters of a {@code search} request: the
 * columns, the rows and how they are split into training and test rows.
 */
final class SearchRequestFactory {

    private SearchRequestFactory() {
    }

    /** Reads the parameters; an {@link IllegalArgumentException} names the field that is wrong. */
    static SearchRequest create(JsonNode params) {
        JsonNode columnsNode = params.path("columns");
        // An absent columns field is a missing node, which is not an array, and a single column is
        // refused too.
        if (!columnsNode.isArray() || columnsNode.size() < 2) {
            throw new IllegalArgumentException("columns must name at least 2 columns");
        }
        List<String> columns = new ArrayList<>();
        for (JsonNode column : columnsNode) {
            if (!column.isTextual()) {
                throw new IllegalArgumentException("columns must be strings");
            }
            columns.add(column.asText());
        }
        JsonNode rowsNode = params.path("rows");
        if (!rowsNode.isArray() || rowsNode.isEmpty()) {
            throw new IllegalArgumentException("rows must hold at least 1 row");
        }
        double[][] rows = new double[rowsNode.size()][columns.size()];
        for (int i = 0; i < rows.length; i++) {
            JsonNode row = rowsNode.get(i);
            // Each row must have exactly one value per column, so short and long rows are both
            // refused.
            if (!row.isArray() || row.size() != columns.size()) {
                throw new IllegalArgumentException("rows[" + i + "] must hold " + columns.size() + " numbers");
            }
            for (int j = 0; j < columns.size(); j++) {
                // Only JSON numbers pass; a quoted "1.5" is refused even though asDouble could
                // read it.
                if (!row.get(j).isNumber()) {
                    throw new IllegalArgumentException("rows[" + i + "] must hold " + columns.size() + " numbers");
                }
                rows[i][j] = row.get(j).asDouble();
            }
        }
        SplitMode mode;
        try {
            // An absent split falls back to the NO_TEST name; a misspelt or lower-case name makes
            // valueOf throw, and that is rethrown with the allowed names.
            mode = SplitMode.valueOf(params.path("split").asText(SplitMode.NO_TEST.name()));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("split must be one of " + Arrays.toString(SplitMode.values()));
        }
        int training;
        switch (SearchRequestFactory$1.$SwitchMap$com$cytenor$domain$dataset$SplitMode[mode.ordinal()]) {
            // Every row trains, so the test rows come out empty.
            case 1 -> training = rows.length;
            case 2 -> {
                JsonNode fraction = params.path("testFraction");
                double f = fraction.isNumber() ? fraction.asDouble() : Double.NaN;
                // With 10 rows and f = 0.25, round(7.5) gives 8 training rows and 2 test rows; f =
                // 0.99 gives round(0.1) = 0 and is refused. A missing fraction is NaN, which
                // rounds to 0 and also fails the check.
                training = (int) Math.round(rows.length * (1 - f));
                if (!(f > 0 && f < 1) || training < 1) {
                    throw new IllegalArgumentException(
                            "testFraction must be between 0 and 1 and leave at least 1 training row");
                }
            }
            case 3 -> {
                JsonNode count = params.path("trainingRows");
                // An absent, fractional or out-of-int-range count becomes 0 and is refused by the
                // range check.
                training = count.isIntegralNumber() && count.canConvertToInt() ? count.asInt() : 0;
                if (training < 1 || training > rows.length) {
                    throw new IllegalArgumentException("trainingRows must be between 1 and " + rows.length);
                }
            }
            default -> throw new IllegalArgumentException("split " + mode + " is not supported");
        }
        // The rows are not shuffled: the first training rows, in input order, are used for
        // training and the rest for testing.
        return new SearchRequest(List.copyOf(columns), Arrays.copyOfRange(rows, 0, training),
                Arrays.copyOfRange(rows, training, rows.length));
    }
}
