/*
 * Wraps one digital input's configuration and adds the bit numbers expanded from its bit spec,
 * plus a current on/off state. The BitSet is built once in the constructor. Id, mnemonic and bit
 * spec are read from the config on every call. Equality and hashing use the id alone.
 */
package com.raldaro.rra.domain;

import com.raldaro.rra.config.RraConfig;
import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.rra.util.Range;

import java.util.BitSet;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DigitalInput {
  private final RraConfig.DigitalInput config;
  private final BitSet bits;

  /**
   * False until setState is first called.
   */
  private boolean currentState;

  public DigitalInput(RraConfig.DigitalInput config) {
    this.config = config;
    this.bits = new BitSet();

    // Each returned number is set in the BitSet; the set is built only here and is not recomputed
    // from the config later.
    List<Integer> bitList = Range.expand(config.getBitSpec());

    bitList.stream().forEach(bit -> {
      BitSetUtil.set(this.bits, bit);
    });
  }

  public String getId() {
    return config.getId();
  }

  public String getMnemonic() {
    return config.getMnemonic();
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
   * Two inputs with the same id are equal whatever their state or bits.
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
    DigitalInput input = (DigitalInput) obj;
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
        "DigitalInput[id=%s, mnemonic=%s, bitSpec='%s', state=%s]",
        getId(),
        getMnemonic(),
        getBitSpec(),
        getState());
  }
}
