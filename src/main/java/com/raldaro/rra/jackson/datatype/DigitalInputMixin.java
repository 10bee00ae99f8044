/*
 * Jackson mix-in that writes id and mnemonic first in DigitalInput JSON and leaves out bits.
 */
package com.raldaro.rra.jackson.datatype;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.BitSet;

@JsonPropertyOrder({ "id", "mnemonic" })
abstract class DigitalInputMixin {
	@JsonIgnore
	abstract BitSet getBits();
}
