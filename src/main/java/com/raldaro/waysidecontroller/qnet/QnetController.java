/*
 * Drives a remote wayside controller over HTTP. Control bits go out as a comma-separated hex POST,
 * and indications are polled with a GET, decoded and passed to registered listeners. Public
 * setters, timers and HTTP completions never touch control state directly; each offers a Runnable
 * onto a bounded queue that one worker thread drains, so the control BitSets and shutdown are
 * handled in a single order. start() must run before any setter has effect, since every setter
 * checks the running flag first. An inner link monitor turns the time since the last indication
 * response into an up/down state and reports changes to one listener.
 */
package com.raldaro.waysidecontroller.qnet;

import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.waysidecontroller.IndicationListener;
import com.raldaro.waysidecontroller.LinkStatusListener;
import com.raldaro.waysidecontroller.WaysideController;
import com.raldaro.waysidecontroller.config.WaysideControllerConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

public class QnetController implements WaysideController {
    private static final int HTTP_CONNECTION_TIMEOUT_S = 10;
    private static final int HTTP_REQUEST_TIMEOUT_S = 20;
    private final WaysideControllerConfig.Controller config;
    private final URI uri;
    private final BitSet controls;              // Controls currently active
    private final BitSet momentaryControls;     // Temporary controls that wil drop after one poll cycle
    private final LinkMonitor linkMonitor;
    private HttpClient httpClient;
    private final TaskScheduler scheduler;

    // Concurrency/threading stuff
    private static final int TASK_QUEUE_SIZE = 128;
    /**
     * Capacity is 128. offer() returns false on a full queue, so a task submitted then is dropped
     * without error instead of blocking the caller or the timer.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(TASK_QUEUE_SIZE);
    /**
     * Set true by start() and false only inside shutdown(), which runs on the worker thread; the
     * worker loop, the setters and the HTTP tasks all check it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Logger logger = LoggerFactory.getLogger("rra");
    private final Logger debugLogger = LoggerFactory.getLogger("rra.wayside");

    /**
     * Timer handles are kept so shutdown() can cancel them; thread holds the worker created by
     * handleEvents().
     */
    private ScheduledFuture<?> controlTimer;
    private ScheduledFuture<?> recallTimer;
    private Thread thread;

    public QnetController(WaysideControllerConfig.Controller config, TaskScheduler scheduler) {
        this.config = config;
        // Derived once from the configured URL; every HTTP path below is resolved against it.
        this.uri = getURIFromProtocolURL(config.getUrl());
        this.controls = new BitSet(config.getNumControlBits());
        this.momentaryControls = new BitSet(config.getNumControlBits());
        this.scheduler = scheduler;
        this.linkMonitor = new LinkMonitor(scheduler);
        if (!config.isEnabled()) {
            logger.info("QNET wayside controller disabled");
        }
    }

    private URI getURIFromProtocolURL(String protocolURL) {
        URI uri = null;
        try {
            uri = new URI(protocolURL.replace("qnet:", "http:"));
            uri = new URI(uri.getScheme(), uri.getAuthority(), null, null, null);
            // Make sure URI ends with "/"
            String uriString = uri.toString();
            // The trailing slash makes resolve("./indications") append to the root instead of
            // replacing the last path segment.
            if (!uriString.endsWith("/")) {
                uri = new URI(uriString + "/");
            }
        } catch (Exception e) {
            // On a parse error the method logs and returns whatever uri held, which is null if the
            // first constructor failed.
            logger.error("{} | URL error", config.getId(), e);
        }
        return uri;
    }

    @Override
    public String getId() {
        return config.getId();
    }

    @Override
    public String getUrl() {
        return config.getUrl();
    }

    @Override
    public String getProtocol() {
        return "qnet";
    }

    @Override
    public boolean isEnabled() {
        return config.isEnabled();
    }

    @Override
    public int getSlaveAddress() {
        // Always reports slave address 1; it is not read from config.
        return 1;
    }

    @Override
    public String getIpAddress() {
        return uri.getHost();
    }

    @Override
    public int getPort() {
        return uri.getPort();
    }

    @Override
    public int getPollInterval() {
        return config.getPollInterval();
    }

    @Override
    public int getRecallInterval() {
        int configInterval = config.getRecallInterval();
        // Zero or negative configured values fall back to 10000, which also sets the recall timer
        // period and the link timeout below.
        return (configInterval > 0) ? configInterval : 10000;
    }

    @Override
    public synchronized void start() {
        // compareAndSet makes a second start() a no-op while running; a disabled config never
        // starts anything.
        if (config.isEnabled() && running.compareAndSet(false, true)) {
            logger.info("QNET wayside controller ({}) starting up...", getUrl());
            // Controls are re-sent every 5000 ms even without changes, and indications are
            // requested every recall interval. Both timers only enqueue work, so the HTTP calls
            // start on the worker thread.
            controlTimer = scheduler.scheduleAtFixedRate(() -> taskQueue.offer(this::pushControls), 5000);
            recallTimer = scheduler.scheduleAtFixedRate(() -> taskQueue.offer(this::requestIndications), getRecallInterval());
            linkMonitor.start();
            handleEvents();
        }
    }

    private void handleEvents() {
        thread = new Thread(() -> {
            // running is re-checked only after each task, so the loop exits right after the
            // shutdown task clears it; until then take() blocks with no timeout.
            while (running.get()) {
                try {
                    taskQueue.take().run();
                } catch (InterruptedException ignored) {
                    // Ignore this
                } catch (Exception e) {
                    // Catching every other exception keeps one failing task from ending the only
                    // worker.
                    logger.error("QnetController: Unhandled processing error", e);
                }
            }
        });
        thread.start();
    }

    /**
     * Runs as a queued task on the worker thread, so tasks ahead of it finish first and those
     * behind it are cleared. Listeners are dropped, so after a restart they must be registered
     * again.
     */
    private void shutdown() {
        if (running.get()) {
            logger.info("QNET wayside controller ({}) stopping...", getUrl());
            linkMonitor.stop();
            if (controlTimer != null) {
                controlTimer.cancel(false);
                controlTimer = null;
            }
            if (recallTimer != null) {
                recallTimer.cancel(false);
                recallTimer = null;
            }
            linkListener = null;
            indicationListeners.clear();
            taskQueue.clear();
            // Cleared last so the worker loop ends as soon as this task returns.
            running.set(false);
        }
    }

    @Override
    public synchronized void stop() {
        if (running.get()) {
            // Shutdown is queued instead of run here so it is ordered with pending control and
            // indication tasks; stop() returns before shutdown completes.
            taskQueue.offer(this::shutdown);
        }
    }

    @Override
    public int getNumControls() {
        return config.getNumControlBits();
    }

    @Override
    public int getNumIndications() {
        return config.getNumIndicationBits();
    }

    @Override
    public boolean getUseSecurePoll() {
        return config.getUseSecurePoll();
    }

    @Override
    public boolean getUseControlCheckback() {
        return config.getUseControlCheckback();
    }

    @Override
    public boolean getLinkStatus() {
        return linkMonitor.isLinkHealthy();
    }

    @Override
    public void setControls(BitSet momentaryControls, BitSet momentaryMask, BitSet maintainedControls, BitSet maintainedMask) {
        if (running.get()) {
            // Update and push run in one task, so a change goes out at once instead of waiting for
            // the next 5000 ms timer tick.
            taskQueue.offer(() -> {
                updateControls(momentaryControls, momentaryMask, maintainedControls, maintainedMask);
                pushControls();
            });
        }
    }

    @Override
    public void setMomentaryControls(BitSet controls, BitSet mask) {
        if (running.get()) {
            taskQueue.offer(() -> {
                // Empty maintained values and mask leave the maintained bits untouched.
                updateControls(controls, mask, new BitSet(), new BitSet());
                pushControls();
            });
        }
    }

    @Override
    public void setMaintainedControls(BitSet controls, BitSet mask) {
        if (running.get()) {
            taskQueue.offer(() -> {
                // An empty momentary mask means no momentary bits are added.
                updateControls(new BitSet(), new BitSet(), controls, mask);
                pushControls();
            });
        }
    }

    private void updateControls(BitSet momentaryControls, BitSet momentaryMask, BitSet maintainedControls, BitSet maintainedMask) {
        if (debugLogger.isDebugEnabled()) {
            debugLogger.debug("Task: updateControls {} {}", BitSetUtil.toString(momentaryControls), BitSetUtil.toString(maintainedControls));
        }
        // Masked maintained bits are cleared and then the new values are ORed in. Example:
        // controls {2,3}, mask {1,2}, new {1} gives {3} after andNot and {1,3} after or.
        this.controls.andNot(maintainedMask);
        this.controls.or(maintainedControls);
        // Momentary bits accumulate until the next push. The mask decides only whether anything is
        // added, not which bits, and pending bits are never cleared here.
        if (momentaryMask.cardinality() > 0) {
            this.momentaryControls.or(momentaryControls);
        }
    }

    @Override
    public BitSet getIndications() {
        return null;
    }

    private List<IndicationListener> indicationListeners = new ArrayList<>();
    private LinkStatusListener linkListener = null;

    @Override
    public void registerIndicationListener(IndicationListener listener) {
        indicationListeners.add(listener);
    }

    private void pushControls() {
        if (running.get()) {
            if (debugLogger.isDebugEnabled()) {
                debugLogger.debug("Task: pushControls {}", BitSetUtil.toString(controls));
            }
            // Cloning keeps the maintained state intact while the momentary bits are merged only
            // into the copy. Clearing momentaryControls next means each momentary bit goes out in
            // exactly one push, whether from a setter or the timer.
            final BitSet currentControls = (BitSet) controls.clone();
            currentControls.or(momentaryControls);
            this.momentaryControls.clear();
            if (logger.isTraceEnabled()) {
                logger.trace("{} |  Controls : {}", getId(), BitSetUtil.toString(currentControls));
            }

            // toByteArray is little-endian and omits trailing zero bytes, so the copy into a
            // fixed-length array pads with zeros and drops bytes beyond the configured count. The
            // length is ceil(numControls / 8): 12 controls gives 11/8+1 = 2 bytes.
            final byte[] controlBytes = currentControls.toByteArray();
            final int controlBytesLength = (getNumControls() - 1) / 8 + 1;
            byte[] controlMsgDataBytes = new byte[controlBytesLength];
            System.arraycopy(controlBytes, 0, controlMsgDataBytes,0, Math.min(controlBytes.length, controlMsgDataBytes.length));
            final IntStream controlInts = IntStream.range(0, controlMsgDataBytes.length).map(idx -> controlMsgDataBytes[idx] & 0xFF);

            // Each byte becomes unpadded lowercase hex, byte 0 first: bits {0,2,13,15} give
            // "5,a0".
            String controlString = controlInts.mapToObj(Integer::toHexString).collect(Collectors.joining(","));
            debugLogger.trace("Controls: {}",controlString);

            // The response future is not observed, so control posts have no effect on link status.
            getHttpClient().sendAsync(getControlRequest(controlString), HttpResponse.BodyHandlers.ofString());
        }
    }

    private HttpRequest getControlRequest(String controlString) {
        return HttpRequest.newBuilder()
                .uri(uri.resolve("./controls/all"))
                .header("Content-Type", "text/plain")
                .header("Client-Role", "REMOTE")
                .POST(HttpRequest.BodyPublishers.ofString(controlString))
                .timeout(Duration.ofSeconds(HTTP_REQUEST_TIMEOUT_S))
                .build();
    }

    private void requestIndications() {
        if (running.get()) {
            debugLogger.debug("Task: requestIndications");
            // Completion runs on an HttpClient thread; handleIndicationResponse only enqueues
            // work, so listeners run on the worker thread.
            getHttpClient().sendAsync(getIndicationRequest(), HttpResponse.BodyHandlers.ofString()).whenComplete(this::handleIndicationResponse);
        }
    }

    private HttpRequest indicationRequest;
    private HttpRequest getIndicationRequest() {
        // Built lazily once and reused for every poll, since the request is immutable and the URI
        // never changes.
        if (indicationRequest == null) {
            indicationRequest = HttpRequest.newBuilder()
                    .uri(uri.resolve("./indications"))
                    .header("Content-Type", "text/plain")
                    .header("Client-Role", "REMOTE")
                    .GET()
                    .timeout(Duration.ofSeconds(HTTP_REQUEST_TIMEOUT_S))
                    .build();
        }
        return indicationRequest;
    }

    private void handleIndicationResponse(HttpResponse<String> response, Throwable error) {
        // If the queue is full, this response is discarded.
        taskQueue.offer(() -> {
            debugLogger.debug("Task: handleIndicationResponse");
            if (response != null) {
                // Any HTTP response, including non-200, counts as contact; only a transport error
                // or timeout does not.
                linkMonitor.onContact();
                int statusCode = response.statusCode();
                if (statusCode == 200) {
                    String indicationResponse = response.body();
                    debugLogger.debug("Indications: {}", indicationResponse);
                    // Reverses the control encoding: "5,a0" gives bytes 0x05 and 0xA0 and, through
                    // little-endian BitSet.valueOf, bits 0, 2, 13 and 15. A non-hex item throws
                    // NumberFormatException, which the worker loop logs.
                    int[] indicationInts = Arrays.stream(indicationResponse.split(",")).mapToInt(c -> Integer.parseInt(c, 16)).toArray();
                    byte[] indicationBytes = new byte[indicationInts.length];
                    for (int i = 0; i < indicationInts.length; i++) {
                        indicationBytes[i] = (byte) (indicationInts[i] & 0xff);
                    }
                    BitSet indicationBitSet = BitSet.valueOf(indicationBytes);
                    for (IndicationListener listener : indicationListeners) {
                        // Every listener gets the full indication set together with its own mask.
                        listener.onIndications(indicationBitSet, listener.getIndicationBitMask());
                    }
                } else {
                    logger.trace("Status code from QNET server in response to indication request: {}", statusCode);
                }
            } else if (error != null) {
                logger.trace("Error requesting indications from QNET controller", error);
            }
        });
    }

    /**
     * Tracks link health from the time of the last indication response, checked every 1000 ms by
     * its own timer. It notifies the outer linkListener only on transitions, using oldLinkHealthy
     * as the last reported state, and has its own running flag separate from the controller's.
     */
    private final class LinkMonitor {
        private static final int LINK_MONITORING_INTERVAL = 1000;
        /**
         * Starts at 0, so the link reads down until the first response arrives.
         */
        private final AtomicLong lastContactTime = new AtomicLong();
        private boolean isLinkHealthy = false;
        private boolean oldLinkHealthy = false;
        private final TaskScheduler scheduler;
        private ScheduledFuture<?> linkCheckTimer;
        private final AtomicBoolean running = new AtomicBoolean(false);

        LinkMonitor(TaskScheduler scheduler) {
            this.scheduler = scheduler;
        }

        public synchronized void start() {
            if (running.compareAndSet(false, true)) {
                linkCheckTimer = scheduler.scheduleAtFixedRate(this::checkLinkStatus, LINK_MONITORING_INTERVAL);
            }
        }

        public synchronized void stop() {
            if (running.compareAndSet(true, false)) {
                if (linkCheckTimer != null) {
                    linkCheckTimer.cancel(false);
                    linkCheckTimer = null;
                }
                // Only the current flag is reset; oldLinkHealthy and the listener are not touched
                // here.
                isLinkHealthy = false;
            }
        }

        public boolean isLinkHealthy() {
            return isLinkHealthy;
        }

        synchronized void checkLinkStatus() {
            if (running.get()) {
                long now = Clock.systemUTC().millis();
                // The link goes down once there has been no contact for the recall interval plus
                // 2000 ms; with the default 10000 that is 12000 ms, and the margin covers a slow
                // reply to the next poll.
                if (now - lastContactTime.get() >= getRecallInterval() + 2000) {
                    isLinkHealthy = false;
                    // Notifies and logs only on a transition, so repeated checks of a down link
                    // stay quiet.
                    if (oldLinkHealthy != isLinkHealthy) {
                        oldLinkHealthy = isLinkHealthy;
                        if (linkListener != null) {
                            linkListener.onLinkStatusChange(isLinkHealthy);
                        }
                        logger.info("{} | {} | Link state change for {} [Link Up={}]", getId(), "link", uri, isLinkHealthy);
                    }
                }
            }
        }

        synchronized void onContact() {
            if (running.get()) {
                // Every contact refreshes the timestamp, but the listener is called only on a
                // down-to-up change, while this monitor's lock is held.
                lastContactTime.set(Clock.systemUTC().millis());
                isLinkHealthy = true;
                if (oldLinkHealthy != isLinkHealthy) {
                    oldLinkHealthy = isLinkHealthy;
                    if (linkListener != null) {
                        linkListener.onLinkStatusChange(isLinkHealthy);
                    }
                    logger.info("{} | {} | Link state change for {} [Link Up={}]", getId(), "link", uri, isLinkHealthy);
                }
            }
        }
    }

    @Override
    public void registerLinkStatusListener(LinkStatusListener listener) {
        // Only one link listener is kept; a new registration replaces the previous one, and
        // shutdown() clears it.
        linkListener = listener;
    }

    private HttpClient getHttpClient() {
        // Created on first use by a push or poll and then reused; the 10 s connect timeout is
        // separate from the 20 s per-request timeout.
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(HTTP_CONNECTION_TIMEOUT_S)).build();
        }
        return httpClient;
    }
}
