/*
 * Runs every output change on one worker thread fed by a bounded queue, tracks whether each output
 * is latched or held by a momentary timer, and forwards the resulting set and clear lists to an
 * OutputDriver. The public methods only enqueue tasks. The worker started by start() runs them one
 * at a time in order, so the tasks touch Output records only on that thread. A momentary set arms
 * a scheduler timer whose callback enqueues onMomentaryTimeout, and that task clears the output
 * unless setState latched it in the meantime. Outputs must be registered through
 * setDigitalOutputs; unknown IDs are skipped.
 */
package com.raldaro.rra.service.output;

import com.raldaro.rra.domain.DigitalOutput;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;

@Configuration
public class DigitalOutputs {
    /**
     * Per-output record: the domain object, the pending momentary timer (null when none is armed),
     * and whether the last setState drove the output on.
     */
    private static final class Output {
        private final DigitalOutput digitalOutput;
        private ScheduledFuture<?> momentarySetTimer;
        /**
         * When true, a momentary timeout leaves the output on instead of clearing it.
         */
        private boolean isLatched;
        Output(DigitalOutput digitalOutput) {
            this.digitalOutput = digitalOutput;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger("rra");
    private Map<String, Output> outputs = new HashMap<>();

    @Autowired
    private OutputDriver outputDriver;

    @Autowired
    @Qualifier("taskScheduler")
    private TaskScheduler taskScheduler;

    private static final int TASK_QUEUE_SIZE = 10;
    /**
     * Holds at most 10 tasks; enqueueTask uses offer, so extra tasks are dropped with a warning
     * rather than blocking the caller.
     */
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(TASK_QUEUE_SIZE);
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread thread;

    private static final int MOMENTARY_SET_TIME = 2000;  // 2 seconds

    /**
     * Entries with an existing key are replaced; outputs under other keys are kept.
     */
    public void setDigitalOutputs(Map<String, DigitalOutput> digitalOutputs) {
        digitalOutputs.entrySet().stream().forEach(entry -> outputs.put(entry.getKey(), new Output(entry.getValue())));
    }

    @PostConstruct
    public void start() {
        // compareAndSet lets only the first call create the worker thread, even if start() runs
        // twice.
        if (running.compareAndSet(false, true)) {
            logger.debug("Digital Output driver starting up...");
            handleEvents();
        }
    }

    private void handleEvents() {
        thread = new Thread(() -> {
            while (running.get()) {
                try {
                    // take() blocks until a task arrives; the interrupt sent by onExit wakes it so
                    // the loop can see running is false and end.
                    taskQueue.take().run();
                } catch (InterruptedException e) {
                    // ignore
                } catch (Exception e) {
                    logger.error("DigitalOutputs: Unhandled processing error", e);
                }
            }
        });
        thread.start();
    }

    public void setState(List<Pair<String, Boolean>> outputStates) {
        enqueueTask(() -> {
            List<String> setList = new ArrayList<String>();
            List<String> clearList = new ArrayList<String>();
            for(Pair<String, Boolean> outputState : outputStates) {
                String outputID = outputState.getLeft();
                Boolean driveState = outputState.getRight();
                Output output = outputs.get(outputID);
                if(output != null) {
                    output.digitalOutput.setState(driveState);
                    output.isLatched = driveState;
                    if(driveState) {
                        setList.add(outputID);
                    } else if(output.momentarySetTimer == null || output.momentarySetTimer.isDone()) {
                        clearList.add(outputID);
                    }
                }
            }
            // The driver is called even when both lists are empty.
            outputDriver.setState(setList, clearList);
        }, "setState");
    }

    public void setLinkState(boolean linkState) {
        enqueueTask(() -> {
            outputDriver.setLinkState(linkState);
        }, "setLinkState");
    }

    public void setStateMomentarily(List<String> outputsToSet) {
        enqueueTask(() -> {
            for(String outputID : outputsToSet) {
                Output output = outputs.get(outputID);
                // Outputs whose domain state is already true are skipped, so a latched output, or
                // one already held by a timer, does not get a new timer.
                if(output != null && !output.digitalOutput.getState()) {
                    output.digitalOutput.setState(true);
                    outputDriver.setState(List.of(output.digitalOutput.getId()), new ArrayList<>());
                    // The callback runs on the scheduler thread but only enqueues, so
                    // onMomentaryTimeout itself runs on the worker. If the queue is full or the
                    // worker has stopped, the timeout is lost and the output stays on.
                    output.momentarySetTimer = taskScheduler.schedule(() -> enqueueTask(() -> onMomentaryTimeout(output), "onMomentaryTimeout"),
                                                                      Instant.now(Clock.systemUTC()).plusMillis(MOMENTARY_SET_TIME));
                }
            }
        }, "setStateMomentarily");
    }

    private void onMomentaryTimeout(Output output) {
        // Clearing the field marks the timer as no longer pending for setState.
        output.momentarySetTimer = null;
        if(!output.isLatched) {
            output.digitalOutput.setState(false);
            outputDriver.setState(new ArrayList<>(), List.of(output.digitalOutput.getId()));
        }
    }

    public void clearAll() {
        enqueueTask(() -> {
            outputs.values().stream().forEach(output -> {
                output.digitalOutput.setState(false);
                output.isLatched = false;
                if(output.momentarySetTimer != null) {
                    // cancel(false) does not stop a timeout that has already been enqueued. That
                    // task still runs later, sees isLatched false, and clears an output that is
                    // already off.
                    output.momentarySetTimer.cancel(false);
                    output.momentarySetTimer = null;
                }
            });
            // Runs driver init(), which clears every named output in one call after all records
            // are reset.
            clearAllDigitalOutputs();
        }, "clearAll");
    }

    @PreDestroy
    public void onExit() {
        logger.info("Digital Output driver shutting down...");
        // Stopping the flag before the interrupt makes the worker exit instead of waiting for
        // another task. The final clear then runs directly on this thread, not through the queue.
        running.set(false);
        thread.interrupt();
        logger.info("Clearing all digital outputs...");
        clearAllDigitalOutputs();
    }

    private void clearAllDigitalOutputs() {
        outputDriver.init();
    }

    private void enqueueTask(Runnable task, String taskId) {
        // Once running is false, tasks are discarded without any warning.
        if(running.get() && !taskQueue.offer(task)) {
            logger.warn("DigitalOutputs task queue full. No space for: {}", taskId);
        }
    }
}
