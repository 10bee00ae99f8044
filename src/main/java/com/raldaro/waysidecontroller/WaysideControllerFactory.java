/*
 * Builds a WaysideController from one configuration entry, choosing the implementation by the
 * scheme before the first colon in its URL.
 */
package com.raldaro.waysidecontroller;

import com.raldaro.waysidecontroller.config.WaysideControllerConfig;
import com.raldaro.waysidecontroller.genisys.GenisysController;
import com.raldaro.waysidecontroller.qnet.QnetController;

import org.springframework.scheduling.TaskScheduler;

public final class WaysideControllerFactory {

    public static final String PROTOCOL_GENISYS = "genisys";
    public static final String PROTOCOL_QNET = "qnet";

    public static WaysideController createController(WaysideControllerConfig.Controller config, TaskScheduler scheduler) {
        String controllerProtocol = getProtocolFromURL(config.getUrl());

        // The String switch matches case-sensitively, so a URL starting GENISYS: is rejected like
        // any unknown scheme.
        switch(controllerProtocol) {
            case PROTOCOL_GENISYS:
                return new GenisysController(config, scheduler);
            case PROTOCOL_QNET:
                return new QnetController(config, scheduler);
            default:
                throw new IllegalArgumentException("unsupported controller protocol: " + controllerProtocol);
        }
    }

    private static String getProtocolFromURL(String url) {
        int colonIndex = url.indexOf(":");
        return colonIndex != -1 ? url.substring(0, colonIndex) : "";
    }

}
