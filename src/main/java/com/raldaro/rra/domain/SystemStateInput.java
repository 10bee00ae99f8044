/*
 * Represents one system-state input: its configuration, the bit numbers expanded from its bit
 * spec, and a current boolean state. The BitSet is built once in the constructor. Id and bit spec
 * are read from the config on each call. Equality and hashing use the id alone.
 */
package com.raldaro.rra.domain;

import com.raldaro.rra.config.RraConfig;
import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.rra.util.Range;

import java.util.BitSet;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SystemStateInput {
  private final RraConfig.SystemState config;
  private final BitSet bits;

  /**
   * False until setState is first called.
   */
  private boolean currentState;

  public SystemStateInput(RraConfig.SystemState config) {
    this.config = config;
    this.bits = new BitSet();

    // Each number from Range.expand is set in the BitSet; the set is fixed after construction.
    List<Integer> bitList = Range.expand(config.getBitSpec());

    bitList.stream().forEach(bit -> {
      BitSetUtil.set(this.bits, bit);
    });
  }

  public String getId() {
    return config.getId();
  }

  public String getBitSpec() {
    return config.getBitSpec();
  }

  public BitSet getBits() {
    return bits;
  }

  public boolean getState() {
    return currentState;
  }

  public void setState(boolean state) {
    currentState = state;
  }

  /**
   * Same id means equal, regardless of current state or bits.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }
    SystemStateInput input = (SystemStateInput) obj;
    return new EqualsBuilder()
        .append(this.getId(), input.getId())
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .append(getId())
        .toHashCode();
  }

  @Override
  public String toString() {
    return String.format(
        "SystemStateInput[id=%s, bitSpec='%s', state=%s]",
        getId(),
        getBitSpec(),
        getState());
  }
}
