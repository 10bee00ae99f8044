/*
 * Serves the service's Info object at GET /api/v0/rra/server and leaves Spring to serialize
 * whatever RraService.getInfo returns, which it fetches again on each call.
 */
package com.raldaro.rra.web;

import com.raldaro.rra.service.RraService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v0/rra/server")
public class RraController {

    @Autowired
    private RraService rraService;

    @RequestMapping(method = RequestMethod.GET)
    @CrossOrigin
    public RraService.Info getServerInfo() {
        return rraService.getInfo();
    }

}
