/*
 * Jackson mix-in that hides url and indications in WaysideController JSON.
 */
package com.raldaro.rra.jackson.datatype;

import com.fasterxml.jackson.annotation.JsonIgnore;

abstract class WaysideControllerMixin {
	@JsonIgnore
	abstract String getUrl();

	@JsonIgnore
	abstract String getIndications();

}
