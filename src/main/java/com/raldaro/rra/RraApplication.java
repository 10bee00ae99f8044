/*
 * Starts the Spring Boot application, which also scans the extra package, and then sets the health
 * LED to its timer trigger so it flashes while the application runs. When the context is
 * destroyed, the LED trigger is set back to none. If startup fails, the cause chain is searched
 * for a ConfigurationException so that only its message is logged; any other failure is logged
 * with its full stack trace. LED errors are swallowed in both places, so LED trouble never stops
 * startup or shutdown.
 */
package com.raldaro.rra;

import com.raldaro.rra.bsp.util.SysFsLedDevice;

import javax.annotation.PreDestroy;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * The extra package "com.raldaro.waysidecontroller" is scanned as well as this one, so beans in
 * either package are created at startup.
 */
@SpringBootApplication

@ComponentScan({"com.raldaro.rra", "com.raldaro.waysidecontroller"})

public class RraApplication {

    private static final String HEALTH_LED_NAME = "green-led";
	private static final Logger logger = LoggerFactory.getLogger("rra");

    public static void main(String[] args) {
    	
    	try {
    		logger.info("Remote Radio Activator Application starting up...");
    		// The LED is set only after run returns, so a failed startup goes straight to the
    		// outer catch and leaves the LED untouched.
    		SpringApplication.run(RraApplication.class, args);

            // start flashing LED to indicate application is running
            try {
                SysFsLedDevice ledDev = new SysFsLedDevice(HEALTH_LED_NAME);
                ledDev.setTrigger(SysFsLedDevice.SYSFS_LED_TRIGGER_TIMER);
            } catch (Exception e) { }

        } catch (Exception e) {
        	if (!walkExceptionTree(e)) {
        		//log everything that didn't bubble up
        		logger.error("Remote Radio Activator Application Startup Failure.\n{}", ExceptionUtils.getStackTrace(e));
        	}
        }
    }
    
    // Runs as the Spring context closes.
    @PreDestroy
    public void onExit() {
    	logger.info("Remote Radio Activator Application shutting down...");
        // stop flashing the LED
        try {
            SysFsLedDevice ledDev = new SysFsLedDevice(HEALTH_LED_NAME);
            ledDev.setTrigger(SysFsLedDevice.SYSFS_LED_TRIGGER_NONE);
        } catch (Exception e) { }
    }
    
    // Returns true only when a ConfigurationException is found, and stops there. Example: a
    // RuntimeException wrapping a ConfigurationException, which wraps an IOException, logs the
    // configuration message and the IOException message, then returns true.
    private static boolean walkExceptionTree(Exception e) {
    	boolean foundInnerException = false;
    	
    	Throwable exc = e;
    	while (exc != null) {
    		if (exc instanceof ConfigurationException) {
    			logger.error("Invalid configuration file.\n {}", exc.getMessage());
    			exc = exc.getCause();
    			if (exc != null) {
    				logger.error("{}", exc.getMessage());
    			}
    			foundInnerException = true;
    			break;
    		} else {
    			exc = exc.getCause();
    		}
    	}
    	
    	return foundInnerException;
    }
    
}
