/*
 * Checks how SearchRequestFactory splits five rows into training and test rows for each split
 * mode, and the messages for splits out of range.
 */
package com.cytenor.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cytenor.engine.api.search.SearchRequest;

import org.junit.jupiter.api.Test;

class SearchRequestFactoryTest {

    /**
     * split is a JSON fragment spliced in before the closing brace; an empty one gives the
     * default, with no test rows.
     */
    private static SearchRequest create(String split) throws Exception {
        return SearchRequestFactory.create(ProtocolJson.MAPPER.readTree("{\"columns\":[\"x\",\"y\"],"
                + "\"rows\":[[0,1],[1,3],[2,5],[3,7],[4,9]]" + split + "}"));
    }

    @Test
    void eachSplitModeTakesItsTrainingRowsFirst() throws Exception {
        SearchRequest all = create("");
        assertEquals(5, all.trainingRows().length);
        assertEquals(0, all.testRows().length);
        // 0.4 of 5 rows is 2 test rows, leaving 3 training rows; the test rows follow them, so the
        // first is [3, 7].
        SearchRequest fraction = create(",\"split\":\"FRACTION\",\"testFraction\":0.4");
        assertEquals(3, fraction.trainingRows().length);
        assertArrayEquals(new double[] {3, 7}, fraction.testRows()[0]);
        SearchRequest fixed = create(",\"split\":\"FIXED_TRAINING_ROWS\",\"trainingRows\":4");
        assertEquals(4, fixed.trainingRows().length);
        assertArrayEquals(new double[] {4, 9}, fixed.testRows()[0]);
    }

    @Test
    void rejectsSplitsOutsideTheirRange() {
        // A fraction of 1 would leave no training rows, and 6 training rows exceeds the 5 rows
        // given.
        assertEquals("testFraction must be between 0 and 1 and leave at least 1 training row",
                assertThrows(IllegalArgumentException.class,
                        () -> create(",\"split\":\"FRACTION\",\"testFraction\":1")).getMessage());
        assertEquals("trainingRows must be between 1 and 5", assertThrows(IllegalArgumentException.class,
                () -> create(",\"split\":\"FIXED_TRAINING_ROWS\",\"trainingRows\":6")).getMessage());
    }
}
