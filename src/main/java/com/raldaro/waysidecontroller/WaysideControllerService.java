/*
 * Holds the wayside controllers keyed by configuration id, building them from
 * WaysideControllerConfig with WaysideControllerFactory and the shared taskScheduler. Controllers
 * are created when the config is injected but only run after start is called. refresh replaces
 * them all with a fresh set built from the current configuration.
 */
package com.raldaro.waysidecontroller;

import com.raldaro.waysidecontroller.config.WaysideControllerConfig;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;

@Configuration
public class WaysideControllerService {

    private WaysideControllerConfig controllerConfig;

    @Autowired
    @Qualifier("taskScheduler")
    private TaskScheduler taskScheduler;

    private final Logger logger = LoggerFactory.getLogger("rra");

    /**
     * Replaced as a whole by refresh rather than edited in place.
     */
    private Map<String, WaysideController> controllerMap;

    @Autowired
    public void setControllerConfig(WaysideControllerConfig config) {
        controllerConfig = config;

        // Controllers receive whatever taskScheduler holds at this point; Collectors.toMap throws
        // IllegalStateException if two controllers share an id.
        controllerMap = config.getControllers().stream().
                collect(Collectors.toMap(c -> c.getId(),
                                         c -> WaysideControllerFactory.createController(c, taskScheduler)));
    }

    public void start() {
        logger.info("Starting Wayside Controller Service...");
        controllerMap.values().stream().forEach(controller -> controller.start());
    }

    public void stopController(String id) {
        WaysideController controller = controllerMap.get(id);

        // Unknown ids are ignored, and a stopped controller stays in the map.
        if (controller != null) {
            controller.stop();
        }
    }

    public synchronized void refresh() {
        logger.info("Refreshing Wayside Controller Service...");
        // Old controllers are stopped before the new set is built, so the old and new instance for
        // an id are not both running during the swap.
        controllerMap.values().stream().forEach(controller -> controller.stop());
        controllerMap = controllerConfig.getControllers().stream().
                collect(Collectors.toMap(c -> c.getId(),
                         c -> WaysideControllerFactory.createController(c, taskScheduler)));
        controllerMap.values().stream().forEach(controller -> controller.start());
    }

    public String getConfigId() {
        return controllerConfig.getMD5();
    }

    public WaysideController getWaysideController(String id) {
        return controllerMap.get(id);
    }

    /**
     * Does not touch controllerMap; only refresh re-reads the controller list from
     * controllerConfig.
     */
    public void updateWaysideController(String id, Map<String, String> params) throws ConfigurationException {
        controllerConfig.updateController(id, params);
    }
}
