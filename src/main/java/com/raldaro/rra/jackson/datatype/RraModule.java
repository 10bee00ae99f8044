/*
 * Jackson module, created as a Spring component, that ties each of the three mix-in classes to its
 * domain type when a mapper registers it. The mix-ins change field order and hide properties in
 * the JSON without touching the domain classes.
 */
package com.raldaro.rra.jackson.datatype;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.raldaro.rra.domain.DigitalInput;
import com.raldaro.rra.domain.DigitalOutput;
import com.raldaro.waysidecontroller.WaysideController;

import org.springframework.stereotype.Component;

@Component
public class RraModule extends SimpleModule {

	private static final long serialVersionUID = 6345933309738324486L;

	public RraModule() {
		super("RraModule", new Version(0, 0, 1, null, null, null));
	}
	
	// Registers the mix-in annotations for the domain classes.
	public void setupModule(com.fasterxml.jackson.databind.Module.SetupContext context){
		context.setMixInAnnotations(DigitalInput.class, DigitalInputMixin.class);
		context.setMixInAnnotations(DigitalOutput.class, DigitalOutputMixin.class);
		context.setMixInAnnotations(WaysideController.class, WaysideControllerMixin.class);
	}

	/**
	 * Equality is identity while the hash is per class, so two separate instances are unequal yet
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return (this == o);
	}
}
