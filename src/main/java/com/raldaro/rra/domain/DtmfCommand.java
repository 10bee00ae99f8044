/*
 * Pairs a DTMF command string with the bit numbers expanded from its bit spec and the digital
 * output ids listed in its configuration. The BitSet is built once in the constructor, and
 * everything else is read from the config. Two commands are equal when their command strings
 * match.
 */
package com.raldaro.rra.domain;

import com.raldaro.rra.config.RraConfig;
import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.rra.util.Range;

import java.util.BitSet;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DtmfCommand {
  private final RraConfig.DtmfCommand config;
  private final BitSet bits;

  public DtmfCommand(RraConfig.DtmfCommand config) {
    this.config = config;
    this.bits = new BitSet();

    // Every number from Range.expand is set in the BitSet, which is not rebuilt later.
    List<Integer> bitList = Range.expand(config.getBitSpec());

    bitList.forEach(bit -> {
      BitSetUtil.set(this.bits, bit);
    });
  }

  public String getCommand() {
    return config.getCommand();
  }

  public String getBitSpec() {
    return config.getBitSpec();
  }

  public BitSet getBits() {
    return bits;
  }

  /**
   * Returns the config's list directly rather than a copy, so a null there comes back as null.
   */
  public List<String> getDigitalOutputs() {
    return config.getDigitalOutputs();
  }

  /**
   * Identity is the command string; bit spec and digital outputs are not compared.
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
    DtmfCommand input = (DtmfCommand) obj;
    return new EqualsBuilder()
        .append(this.getCommand(), input.getCommand())
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .append(getCommand())
        .toHashCode();
  }

  @Override
  public String toString() {
    return String.format(
        "DtmfCommand[cmd=%s, bitSpec='%s', digitalOutputs='%s']",
        getCommand(),
        getBitSpec(),
        getDigitalOutputs());
  }
}
