package com.cytenor.domain.dataset;

/**
 * How the rows of a data table are split into training and test rows.
 */
public enum SplitMode {
    NO_TEST,
    FRACTION,
    FIXED_TRAINING_ROWS
}
