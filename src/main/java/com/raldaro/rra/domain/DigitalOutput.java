/*
 * Keeps a digital output's configuration, the bit numbers expanded from its bit spec, and a
 * current on/off state. The constructor goes through update(), so the first build and every later
 * reconfiguration replace the config and build a new BitSet in the same way, under the object's
 * lock. The synchronized getters each read the config or BitSet as left by the last update.
 * Equality and hashing use the id from the current config.
 */
package com.raldaro.rra.domain;

import com.raldaro.rra.config.RraConfig;
import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.rra.util.Range;

import java.util.BitSet;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DigitalOutput {
  private RraConfig.DigitalOutput config;
  private BitSet bits;

  /**
   * Not touched by update, so the on/off state survives reconfiguration.
   */
  private boolean currentState;

  public DigitalOutput(RraConfig.DigitalOutput config) {
    update(config);
  }

  public synchronized void update(RraConfig.DigitalOutput config) {
    this.config = config;
    // A new BitSet rather than clearing the old one, so a BitSet handed out earlier by getBits
    // keeps the previous bits.
    bits = new BitSet();

    List<Integer> bitList = Range.expand(config.getBitSpec());

    bitList.stream().forEach(bit -> {
      BitSetUtil.set(bits, bit);
    });
  }

  public synchronized String getId() {
    return config.getId();
  }

  public synchronized String getMnemonic() {
    return config.getMnemonic();
  }

  public synchronized String getBitSpec() {
    return config.getBitSpec();
  }

  public synchronized BitSet getBits() {
    return bits;
  }

  public boolean getState() {
    return currentState;
  }

  public void setState(boolean state) {
    currentState = state;
  }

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
    DigitalOutput input = (DigitalOutput) obj;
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
  public synchronized String toString() {
    return String.format(
        "DigitalOutput[id=%s, mnemonic=%s, bitSpec='%s', state=%s]",
        getId(),
        getMnemonic(),
        getBitSpec(),
        getState());
  }
}
