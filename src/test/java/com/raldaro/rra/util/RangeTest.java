package com.raldaro.rra.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;

class RangeTest {

    @Test
    void expandSortsAndRemovesDuplicates() {
        assertThat(Range.expand("5,14-19, 11,12-15")).containsExactly(5, 11, 12, 13, 14, 15, 16, 17, 18, 19);
        assertThat(Range.expand(" ")).isEmpty();
        assertThat(Range.expand(null)).isEmpty();
        assertThatThrownBy(() -> Range.expand("1,x")).isInstanceOf(NumberFormatException.class);
    }

    @Test
    void extractJoinsRunsOfThreeOrMore() {
        assertThat(Range.extract(List.of(14, 9, 10, 100, 12, 66, 13, 0, 14))).isEqualTo("0,9,10,12-14,66,100");
        assertThat(Range.extract(List.of())).isEmpty();
    }
}
