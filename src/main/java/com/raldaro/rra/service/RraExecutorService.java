/*
 * Spring configuration providing two named beans: a fixed pool of five worker threads, and a task
 * scheduler with twenty threads running on a UTC clock.
 */
package com.raldaro.rra.service;

import java.time.Clock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class RraExecutorService {
		
	@Bean(name="threadPool")
	public ExecutorService threadPool() {
		return Executors.newFixedThreadPool(5);
	}
	
	@Bean(name="taskScheduler")
	public TaskScheduler taskScheduler() {
	    ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
	    scheduler.setClock(Clock.systemUTC());
	    scheduler.setPoolSize(20);
	    // Cancelled scheduled tasks leave the queue at once instead of waiting until their due
	    // time.
	    scheduler.setRemoveOnCancelPolicy(true);
	    return scheduler;
	}

}
