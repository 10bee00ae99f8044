/*
 * Checks Range.expand, which reads a text list of numbers and dash ranges, and Range.extract,
 * which writes a list back, for blank, null, reversed and malformed input and for what Range.main
 * prints.
 */
package com.raldaro.rra.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class RangeTest {

    @Test
    void blankBadAndShortRangesFollowTheRules() {
        assertThat(Range.expand(" ")).isEmpty();
        assertThat(Range.expand(null)).isEmpty();
        assertThat(Range.expand("3-1")).isEmpty();
        assertThatThrownBy(() -> Range.expand("1,x")).isInstanceOf(NumberFormatException.class);
        // The round trip orders 2,1 as 1,2 and keeps 4-6. In the main output, 9,10 stays split
        // while 12-14 is dashed, so only runs of three or more become ranges.
        assertThat(Range.extract(Range.expand("2,1,4-6"))).isEqualTo("1,2,4-6");
        assertThat(Range.extract(List.of())).isEmpty();
    }

    @Test
    void mainPrintsTheExamples() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer, and System.out is restored in finally so later tests print
        // normally.
        System.setOut(new PrintStream(printed, true));
        try {
            Range.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertThat(printed.toString().lines()).containsExactly("[5, 11, 12, 13, 14, 15, 16, 17, 18, 19]", "0,9,10,12-14,66,100", "5,11-19");
    }
}
