/*
 * Acts as the GENISYS master for one station over UDP: it recalls the station's indications, then
 * alternates polls and periodic recalls, and sends the full control database whenever control data
 * changes or the station asks for it. Received datagrams, scheduler timeouts, control updates and
 * stop are all put on a bounded queue, and one task thread drains it, so after start the state
 * objects, bit sets and station flags change on that thread. The protocol is a chain of state
 * objects. Each activate sends a message or arms a timer, and each reply or timeout calls
 * transitionToState to pick the next state. Once retries run out, the link is marked down and the
 * chain restarts with a recall. Indications are merged into a local bit set and pushed to
 * registered listeners, and start must run before any task is accepted.
 */
package com.raldaro.waysidecontroller.genisys;

import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.waysidecontroller.IndicationListener;
import com.raldaro.waysidecontroller.LinkStatusListener;
import com.raldaro.waysidecontroller.WaysideController;
import com.raldaro.waysidecontroller.config.WaysideControllerConfig;
import com.raldaro.waysidecontroller.util.Bitfield;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

/*
 * This class implements a GENISYS controller
 *
 */
public class GenisysController implements WaysideController {
    
    // private state for the controller 
    private final WaysideControllerConfig.Controller config;
    /**
     * The single station this master talks to; it holds the link and control-database flags that
     * the state objects read and change.
     */
    private final GenisysStation station;
    /**
     * Parsed from the configured URL; it supplies the station host, the port used both for the
     * local bind and as the destination, and the slaveAddress query value. It stays null if
     * parsing fails.
     */
    private URI uri;
    /**
     * Messages built once for the station address and reused for every send and retry.
     */
    private final GenisysIndicationRecallMessage recallMessage;
    private final GenisysAckAndPollMessage ackMessage;
    private final GenisysPollMessage pollMessage;
    private final GenisysControlExecuteMessage controlExecuteMessage;
    /**
     * Local indication database, merged by mask from each valid indication message.
     */
    private final BitSet indications;
    /**
     * Maintained controls: bits stay set until a later setControls mask clears them.
     */
    private final BitSet controls;
    /**
     * Momentary controls accumulate by OR until the next control message carries them once; they
     * are then cleared.
     */
    private final BitSet momentaryControls;
    /**
     * The full set, maintained plus momentary, from the previous control message; it is kept only
     * to log which bits changed.
     */
    private BitSet lastSentControls;
    private Channel channel;
    private EventLoopGroup group;
    /**
     * The state that receives every decoded datagram; it is replaced only through
     * transitionToState.
     */
    private GenisysMasterState currentState;
    /**
     * Runs the response and poll timers; each timer only enqueues its handler, so the handler runs
     * on the task thread.
     */
    private final TaskScheduler scheduler;

    private static final int TASK_QUEUE_SIZE = 128;
    /**
     * Bounded to 128 tasks; offer does not block, so a full queue drops the task rather than
     * stalling the network or timer threads.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(TASK_QUEUE_SIZE);
    /**
     * True from start until shutdown finishes; it gates enqueueTask and keeps the task thread
     * looping.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    private final Logger logger = LoggerFactory.getLogger("rra"); 
    private final Logger mainLogger = LoggerFactory.getLogger("rra.main");
    private final Logger debugLogger = LoggerFactory.getLogger("rra.wayside");

    /**
     * How long the task thread waits for a task; a wait that ends empty is the idle point at which
     * pending controls may interrupt polling.
     */
    private static final long TASK_WAIT_TIMEOUT_MS = 50;

    /**
     * Per-station flags plus the address; it is an inner class so getConfigurationControlByte can
     * read the controller config.
     */
    final class GenisysStation {
        private final int stationAddress;
        /**
         * Link state, changed by setActive, which this class calls from onStationLinkStatus.
         */
        private boolean isActive;
        /**
         * Set when a full control message is sent and cleared on link loss; it is reported to the
         * station in the configuration byte.
         */
        private boolean isControlDatabaseComplete;
        /**
         * Starts true, so the first idle moment in PollingStation sends the full control database.
         */
        private boolean needsControlMessage;
        /**
         * Set by sendFullControlMessage to the BitSet it sends; null before the first send and
         * after link loss, which makes the next maintained update always request a send.
         */
        private BitSet lastSentMaintainedControls;

        GenisysStation(URI uri) {
            needsControlMessage = true;
            stationAddress = getStationAddressFromURI(uri);
        }

        public int getStationAddress() {
            return stationAddress;
        }

        public boolean isActive() {
            return isActive;
        }

        public boolean isControlDatabaseComplete() {
            return isControlDatabaseComplete;
        }

        public boolean needsControlMessage() {
            return needsControlMessage;
        }

        public void setActive(boolean isActive) {
            this.isActive = isActive;
        }

        public void setControlDatabaseComplete(boolean isComplete) {
            isControlDatabaseComplete = isComplete;
        }

        public void setNeedsControlMessage(boolean needsMessage) {
            needsControlMessage = needsMessage;
        }

        /**
         * Builds the byte by OR-ing one flag per enabled option; with the database complete,
         * secure poll on and checkback off, it is FLAG_DATABASE_COMPLETE |
         * FLAG_RESPOND_TO_SECURE_POLL_ONLY. It goes out with each full control message and is
         * compared with the byte the station reports in indications.
         */
        public byte getConfigurationControlByte() {
            byte controlByte = 0;
            if (isControlDatabaseComplete()) {
                controlByte |= GenisysUtils.FLAG_DATABASE_COMPLETE;
            }
            if (config.getUseSecurePoll()) {
                controlByte |= GenisysUtils.FLAG_RESPOND_TO_SECURE_POLL_ONLY;
            }
            if (config.getUseControlCheckback()) {
                controlByte |= GenisysUtils.FLAG_USE_CHECKBACK_CONTROL_DELIVERY;
            }
            return controlByte;
        }

        /**
         * Reads the slaveAddress query parameter, and the first occurrence wins because of the
         * break: a query of slaveAddress=5 gives 5. A missing parameter yields 1, and any
         * exception, such as a non-numeric value, is logged and also yields 1.
         */
        private int getStationAddressFromURI(URI uri) {
            int slaveAddress = 1;
            try {
                List<NameValuePair> params = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8);
                for (NameValuePair pair:params) {
                    if (pair.getName().equals("slaveAddress")) {
                        slaveAddress = Integer.parseInt(pair.getValue());
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("{} | Failure to determine station address. Using default (1). {}", config.getId(), e);
            }
            return slaveAddress;
        }
    }
    
    /**
     * Builds the bit sets, station and prebuilt messages and, when enabled, binds the UDP channel;
     * no traffic is handled until start sets running.
     */
    public GenisysController(WaysideControllerConfig.Controller config, TaskScheduler scheduler) {
        this.config = config;

        try {
            // A bad URL is logged and leaves uri null rather than failing construction.
            uri = new URI(config.getUrl());
        }  catch (Exception ioe) {
            logger.error("{} | URL error : {}", config.getId(), ioe);
        }

        // BitSet sizes here are only capacity hints; the message lengths come from the config
        // counts used elsewhere.
        indications = new BitSet(config.getNumIndicationBits());
        controls = new BitSet(config.getNumControlBits());
        momentaryControls = new BitSet(config.getNumControlBits());
        lastSentControls = new BitSet(config.getNumControlBits());
        this.scheduler = scheduler;

        // Must follow URI parsing, because the station address comes from the URI, and must come
        // before the message builders below, which embed that address.
        station = new GenisysStation(uri);

        // Gives the handler and shutdown a current state before start; datagrams arriving now are
        // dropped anyway, because enqueueTask refuses tasks while not running.
        transitionToState(new MasterStoppedState());
        // set up the channel handlers and listeners
        if (config.isEnabled()) {
            group = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group)
                    .channel(NioDatagramChannel.class)
                    // A restarted controller binds the port while the stopped one still closes it.
                    .option(ChannelOption.SO_REUSEADDR, true)
                    .handler(new GenisysHandler());
            try {
                // Binds locally to the same port number that transmitGenisysMessage sends to; sync
                // blocks until the bind completes, and a failure leaves channel null.
                channel = bootstrap.bind(uri.getPort()).sync().channel();
            } catch (Exception e) {
                logger.error("{} | GENISYS channel setup error: {}", config.getId(), e);
            }
        } else {
            logger.info("{} | GENISYS controller disabled", config.getId());
        }
        recallMessage = new GenisysIndicationRecallMessage((byte) station.getStationAddress());
        ackMessage = new GenisysAckAndPollMessage((byte) station.getStationAddress());
        // The poll message carries the secure-poll option from the config.
        pollMessage = new GenisysPollMessage((byte) station.getStationAddress(), config.getUseSecurePoll());
        controlExecuteMessage = new GenisysControlExecuteMessage((byte) station.getStationAddress());

    }


    /**
     * Leaves every final field null, so only members that touch none of them, such as getProtocol,
     * getLinkTimeout and getMessageRetryLimit, can run on this instance.
     */
    GenisysController() {
        config = null;
        station = null;
        recallMessage = null;
        ackMessage = null;
        pollMessage = null;
        controlExecuteMessage = null;
        indications = null;
        controls = null;
        momentaryControls = null;
        lastSentControls = null;
        scheduler = null;
    }

    GenisysStation getStation() {
        return station;
    }

    /*
     * Implement WaysideController
     */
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
        return "genisys";
    }
    
    @Override
    public boolean isEnabled() {
        return config.isEnabled();
    }

    @Override
    public int getSlaveAddress() {
        return station.getStationAddress();
    }

    @Override
    public String getIpAddress() {
        // Throws NullPointerException when the URL failed to parse, since uri is then null.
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

    /**
     * Milliseconds that every response timer waits before its timeout handler is queued.
     */
    public int getLinkTimeout() {
        return 3000;
    }

    /**
     * Counts retries after the first send: with 2 retries and a 3000 ms timeout, a silent station
     * is declared down on the third timeout, about 9000 ms after the first send.
     */
    public int getMessageRetryLimit() {
        return 2;
    }

    @Override
    public int getRecallInterval() {
        // A non-positive configured interval falls back to five poll intervals, so a 200 ms poll
        // interval gives a 1000 ms recall interval.
        int configInterval = config.getRecallInterval();
        return configInterval > 0 ? configInterval : getPollInterval() * 5;
    }

    /* ***************************************************************
     * Start the controller.
     * Start the execution thread and run initialization code.
     *****************************************************************/
    @Override
    public synchronized void start() {
        // compareAndSet makes a second start do nothing; running must already be true here, or
        // enqueueTask would refuse the first task.
        if (config.isEnabled() && running.compareAndSet(false, true)) {
            logger.info("GENISYS wayside controller ({}) starting up...", getUrl());
            // Queued before the thread starts, so it is the first task the thread runs and the
            // link begins with a recall.
            enqueueTask(() -> transitionToState(new EstablishStationLink()), "establishLinkWithStation");
            startTaskHandler();
        }
    }

    /**
     * A thread that handles processing tasks on the event queue.
     *
     * <p>When the queue is full, new tasks are dropped and logged.
     */
    private void startTaskHandler() {
        // The only consumer of taskQueue, so queued tasks, timeouts and received datagrams never
        // run at the same time as each other.
        final Thread thread = new Thread(() -> {
            while (running.get()) {
                try {
                    final Runnable task = taskQueue.poll(TASK_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    // Rechecked after the wait, so a task dequeued after shutdown cleared running
                    // is skipped and the loop exits.
                    if (running.get()) {
                        if (task != null) {
                            task.run();
                        } else {
                            // After 50 ms with no task and controls pending, only PollingStation
                            // allows the interrupt; the transition deactivates it, which cancels
                            // its poll or recall timer.
                            if (station.needsControlMessage() && currentState.canControlMessageInterrupt()) {
                                transitionToState(new SendControlsToStation());
                            }
                        }
                    }
                } catch (InterruptedException loopShutdown) {
                } catch (Exception e) {
                    // Any other exception from a task is logged and the loop keeps going, so one
                    // failing task does not stop the controller.
                    logger.error("GenisysController: Unhandled processing error", e);
                }
            }
            logger.debug("GENISYS wayside controller ({}) shut down task handler", getUrl());
        });
        thread.start();
    }

    /**
     * Shutdown procedure for the wayside controller.
     */
    private void shutdown() {
        // Runs on the task thread through stop; entering MasterStoppedState deactivates the
        // current state, which cancels its timer, before the channel and event loop close.
        if (running.get()) {
            logger.info("GENISYS wayside controller ({}) stopping...", getUrl());
            transitionToState(new MasterStoppedState());
            channel.close();
            group.shutdownGracefully();
            linkListener = null;
            indicationListeners.clear();
            // Drops tasks queued behind shutdown so they never run.
            taskQueue.clear();
            // Set last, so the loop exits after this task returns and later enqueueTask calls are
            // refused.
            running.set(false);
        }
    }

    /*
     * Stop the controller
     * Queue the shutdown procedure on the execution thread.
     */
    @Override
    public synchronized void stop() {
        // Nothing happens if the controller is not running or the queue is full, because
        // enqueueTask then refuses the task.
        enqueueTask(this::shutdown, "shutdown");
    }

    /*
     * Implement WaysideController
     */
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
        return station.isActive();
    }
    
    /**
     * Update (momentary and maintained) control data base
     * Set control data to be sent to the field
     * 
     * @param momentaryControls
     * @param momentaryMask
     * @param maintainedControls
     * @param maintainedMask
     */
    @Override
    public void setControls(BitSet momentaryControls, BitSet momentaryMask, BitSet maintainedControls, BitSet maintainedMask) {
        // All merging happens on the task thread, so these bit sets are never written at the same
        // time a control message is being built.
        enqueueTask(() -> {
                    if (debugLogger.isDebugEnabled())
                        debugLogger.debug("Task: setControls {} {}", BitSetUtil.toString(momentaryControls), BitSetUtil.toString(maintainedControls));

                    if (maintainedControls != null) {
                        // save controls for sending to the field
                        controls.andNot(maintainedMask);
                        controls.or(maintainedControls);
                        // don't set the control database message flag if the maintained controls are the same as last sent
                        if (station.lastSentMaintainedControls == null || !controls.equals(station.lastSentMaintainedControls)) {
                            station.setNeedsControlMessage(true);
                        }
                    }
                    if (momentaryControls != null) {
                        // Any momentary request forces a send, even one identical to the last; the
                        // bits OR into the pending set until SendControlsToStation consumes them.
                        station.setNeedsControlMessage(true);
                        this.momentaryControls.or(momentaryControls);
                    }
                },
                "setControls");
        }

    /**
     * Set controls for momentary data
     * 
     * @param controls - set of data to momentarily turn on
     * @param mask
     */
    @Override
    public void setMomentaryControls(BitSet controls, BitSet mask) {
        // Checked on the caller's thread before queueing; while the link is down, the momentary
        // bits are logged and discarded rather than held for later.
        if(station.isActive()) {
            setControls(controls, mask, null, null);
        } else { // Momentary data is dropped, log the lost data for info
            if(logger.isWarnEnabled())
                logger.warn("{} | Momentary controls dropped due to link state: {}", getId(), BitSetUtil.toString(controls));
        }
    }

    /**
     * Set data for maintained data
     * 
     * @param controls - set of data to remain on until updated
     * @param mask
     */
    @Override
    public void setMaintainedControls(BitSet controls, BitSet mask) {
        // Maintained updates are queued whatever the link state, so they are sent once the link
        // returns and polling goes idle.
        setControls(null, null, controls, mask);
    }

    /**
     * Indications are not kept for callers here.
     * 
     * @return always null
     */
    @Override
    public BitSet getIndications() {
        return null;
    }

    /**
     * Called in registration order for each update; shutdown clears the list.
     */
    private List<IndicationListener> indicationListeners = new ArrayList<>();
    /**
     * Holds a single listener; a later registration replaces the earlier one.
     */
    private LinkStatusListener linkListener = null;
    /**
     * Resolved from the URI on the first transmit and reused afterwards.
     */
    private InetSocketAddress stationSocketAddress;
    /**
     * System.nanoTime readings of the last poll and recall sends; they live on the controller so
     * the schedule carries across PollingStation instances.
     */
    private long lastPollTime;
    private long lastRecallTime;

    @Override
    public void registerIndicationListener(IndicationListener listener) {
        indicationListeners.add(listener);
    }

    /**
     * Encodes controls as (byte index, data byte) pairs covering every control byte. With 20
     * controls, controlBytesLength is (19/8)+1 = 3, giving 0,b0,1,b1,2,b2. BitSet.toByteArray is
     * little-endian and omits trailing zero bytes, so missing bytes are sent as 0.
     * includeControlByte adds the station configuration byte.
     */
    private GenisysControlDataMessage buildControlsMessage(BitSet controls, boolean includeControlByte) {
        byte[] controlBytes = controls.toByteArray();
        int controlBytesLength = ((getNumControls() - 1) / 8) + 1;
        byte[] controlMsgDataBytes = new byte[2 * controlBytesLength];
        for (int i = 0, j = 0; i < controlBytesLength; i++, j += 2) {
            controlMsgDataBytes[j] = (byte) i;
            controlMsgDataBytes[j + 1] = (controlBytes.length > i) ? controlBytes[i] : 0;
        }
        return includeControlByte
                ? new GenisysControlDataMessage((byte) station.getStationAddress(), controlMsgDataBytes, station.getConfigurationControlByte())
                : new GenisysControlDataMessage((byte) station.getStationAddress(), controlMsgDataBytes);
    }

    /**
     * Send failures, including a null channel or an unresolvable host, are logged and swallowed,
     * so the caller's timer still fires and retries.
     */
    void transmitGenisysMessage(GenisysMessage message) {
        try {
            if (debugLogger.isTraceEnabled())
                debugLogger.trace("TX : {}", ByteBufUtil.hexDump(message.toByteArray()));
            if (stationSocketAddress == null) {
                stationSocketAddress = new InetSocketAddress(uri.getHost(), uri.getPort());
            }
            // copiedBuffer copies the bytes into a fresh buffer for each send, so the same message
            // object serves every retry.
            channel.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(message.toByteArray()), stationSocketAddress));
        } catch (Exception e) {
            logger.error("{} | GENISYS message send error: {}", getId(), e);
        }
    }

    /**
     * An acknowledgement carries nothing the master keeps; the calling state makes the transition.
     */
    private void handleAckMessage(ByteBuf ackMessage) {
        debugLogger.trace("{} | Received ACK message.", getId());
        // no-op
    }

    /**
     * Returns true only for a message that passed the length, framing, address and CRC checks; a
     * rejected message is neither applied nor acked, and the caller keeps its timer running.
     */
    private boolean handleIndicationMessage(ByteBuf indicationMessage) {
        debugLogger.trace("Received Indication Data message");
        ByteBuf indicationData = validateGenisysMessage(indicationMessage);
        if (indicationData != null) {
            // Bytes the message does not address stay clear in the mask, so only bytes present in
            // the message overwrite local indications.
            Bitfield stationIndications = toBitfield(indicationData, config.getNumIndicationBits());
            Optional<Byte> controlByte = GenisysUtils.getConfigurationControlByte(indicationData);

                if(logger.isTraceEnabled())
                    logger.trace("{} | Indication Update: Bytes : {}  Mask : {}", getId(), BitSetUtil.toString(stationIndications.bits), BitSetUtil.toString(stationIndications.mask));
                    
                // Listeners see the new indications first, then a control byte mismatch flags a
                // control send, then the link is marked up, all before the ack goes out.
                updateLocalIndicationDatabase(stationIndications);
                controlByte.ifPresent(this::handleConfigurationControlByte);
                onStationLinkStatus(true);
                // don't send ack until after we process and fire off the indication event
                transmitGenisysMessage(ackMessage);
            } else {
            debugLogger.trace("Failed to validate Indication Data message");
        }
        return indicationData != null;
    }

    /**
     * Replaces only the masked bits: with local {0,9}, a mask covering bits 0-7 and new bits {2},
     * the result is {2,9}.
     */
    private void updateLocalIndicationDatabase(Bitfield stationIndications) {
        indications.andNot(stationIndications.mask);
        indications.or(stationIndications.bits);
        if(logger.isTraceEnabled())
            logger.trace("{} | Indication Bytes : {}", getId(), BitSetUtil.toString(indications));

        // make defensive copy for listeners
        BitSet newIndications = (BitSet) indications.clone();
        for(IndicationListener listener : indicationListeners) {
            // Every listener gets the same copy together with its own mask from
            // getIndicationBitMask.
            listener.onIndications(newIndications, listener.getIndicationBitMask());
        }
    }

    /**
     * Any difference between the byte the station reports and the locally built byte requests a
     * full control send at the next idle point in polling.
     */
    private void handleConfigurationControlByte(byte controlByte) {
        if (controlByte != station.getConfigurationControlByte()) {
            station.setNeedsControlMessage(true);
        }
    }

    /**
     * Succeeds only when the echoed controls equal controlsSent exactly, and the execute message
     * goes out only then; a mismatch leaves the caller waiting, so its timeout resends the
     * controls.
     */
    private boolean handleDataControlCheckbackMessage(ByteBuf message, BitSet controlsSent) {
        debugLogger.trace("{} | Received Data Control Checkback message.", getId());
        boolean checkedControlsMatchSentControls = false;
        ByteBuf controlData = validateGenisysMessage(message);
        if (controlData != null) {
            Bitfield controlBits = toBitfield(controlData, config.getNumControlBits());
            if(logger.isTraceEnabled())
                logger.trace("{} | Checkback Controls: Bytes : {}", getId(), BitSetUtil.toString(controlBits.bits));
            // Bytes the checkback leaves out decode as zero, so a sent bit that is set in such a
            // byte makes the comparison fail.
            checkedControlsMatchSentControls = controlsSent != null && controlsSent.equals(controlBits.bits);
            if (checkedControlsMatchSentControls) {
                logger.trace("Confirming controls");
                transmitGenisysMessage(controlExecuteMessage);
            }
            else
                logger.trace("Rejecting controls");
        }
        return checkedControlsMatchSentControls;
    }

    /**
     * Turns (address, data) pairs into bits plus a mask of the bytes seen. With size 12 the
     * database is (11/8)+1 = 2 bytes, and a payload of 00 05 01 01 sets bits 0, 2 and 8 with mask
     * bits 0-15. Addresses past the database or above 223 are skipped, and an odd payload length
     * returns empty bits and mask.
     */
    private Bitfield toBitfield(ByteBuf dataPayload, int size) {
        BitSet bits = new BitSet(size);
        BitSet mask = new BitSet(size);
        if (dataPayload.readableBytes() % 2 == 0) {
            byte[] dataBytes = new byte[(size - 1) / 8 + 1];
            byte[] dataMask = new byte[dataBytes.length];
            // payload is a sequence of (byte address, data byte) pairs
            for (int i = 0; i < dataPayload.readableBytes(); i += 2) {
                // Masked to 0-255 so an address byte above 127 does not become negative.
                int address = dataPayload.getByte(i) & 0xFF;
                byte data = dataPayload.getByte(i + 1);
                if (address < dataBytes.length && address >= 0 && address <= 223) {
                    dataBytes[address] = data;
                    dataMask[address] = (byte) 0xFF;
                }
            }
            bits = BitSet.valueOf(dataBytes);
            mask = BitSet.valueOf(dataMask);
        } else {
            logger.warn("{} | Invalid message payload length: {}", getId(), dataPayload.readableBytes());
        }
        return new Bitfield(bits, mask);
    }

    /**
     * Returns the data payload, or null when the length, framing, station address or CRC check
     * fails; the checks run in that order, and the address and CRC are read only after escapes are
     * removed.
     */
    private ByteBuf validateGenisysMessage(ByteBuf message) {
        ByteBuf validatedMessage = null;
        if (GenisysUtils.isMessageOfMinimumLength(message) && GenisysUtils.isMessageFramedProperly(message)) {
            ByteBuf newBuffer = GenisysUtils.removeEscapeSequences(message);
            if (isGenisysMessageAddressedToStation(newBuffer, station)) {
                if (GenisysUtils.isMessageCRCCorrect(newBuffer)) {
                    // drop the first two bytes and the last three bytes, keeping only the data payload
                    newBuffer = newBuffer.slice(2, newBuffer.readableBytes() - 5);
                    validatedMessage = newBuffer;
                } else { // bad crc
                    if (logger.isDebugEnabled())
                        logger.debug("{} | Bad CRC: {}", getId(), ByteBufUtil.hexDump(newBuffer));
                }
            } else { // bad station address
                if (logger.isDebugEnabled())
                    logger.debug("{} | Bad Station Address: {}", getId(), ByteBufUtil.hexDump(newBuffer));
            }
        }
        return validatedMessage;
    }

    /**
     * Compares the low byte of the configured address with byte 1, so a configured address of 257
     * matches a message addressed to 1.
     */
    private static boolean isGenisysMessageAddressedToStation(ByteBuf message, GenisysStation station) {
        byte msgStationAddress = message.getByte(1);
        return station != null && (byte) station.getStationAddress() == msgStationAddress;
    }

    /**
     * Deactivates the old state before activating the new one. activate may itself call
     * transitionToState, as EstablishStationLink does, and the nested call works because
     * currentState is assigned before activate runs.
     */
    private void transitionToState(GenisysMasterState newState) {
        if (currentState != null) {
            currentState.deactivate();
        }
        currentState = newState;
        currentState.activate();
    }

    /**
     * Runs on the Netty event loop and only queues work, so the received data is interpreted on
     * the task thread by whichever state is current when the task runs.
     */
    public final class GenisysHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        @Override
        public void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
            // retain the packet content so it stays valid until the queued task has processed it
            ByteBuf message = msg.content();
            message.retain();
            boolean queued = enqueueTask(
                    () -> {
                        debugLogger.debug("Task: channelRead0");

                        if (debugLogger.isTraceEnabled()) {
                            debugLogger.trace("RX : {}", ByteBufUtil.hexDump(message));
                        }

                        try {
                            if (message.readableBytes() > 0) {
                                // The first byte is the header each state dispatches on.
                                byte controlCharacter = message.getByte(0);
                                debugLogger.debug("Received GENISYS message (Control:{})", String.format("%X", Byte.toUnsignedInt(controlCharacter)));
                                currentState.onMessageReception(controlCharacter, message);
                            }
                        } finally {
                            // Handlers copy what they need into BitSets before returning, so this
                            // release follows the last use of the content. Empty datagrams are
                            // skipped but still released, and so is the content of a handler that
                            // throws.
                            message.release();
                        }
                        },
                    "channelRead0");
            if (!queued) {
                // A task that was dropped never runs to release the content.
                message.release();
            }
        }
    }

    /**
     * Acts only on a change. Going down resets the station flags so the next link receives the
     * full control database, and the listener is told about changes in both directions.
     */
    private void onStationLinkStatus(boolean isActive) {
        if (station.isActive() != isActive) {
            station.setActive(isActive);
            if (!isActive) {
                station.setControlDatabaseComplete(false);
                station.setNeedsControlMessage(true);
                // Null makes the next maintained update request a send even if the controls are
                // unchanged.
                station.lastSentMaintainedControls = null;
            }
            if (linkListener != null) {
                linkListener.onLinkStatusChange(isActive);
            }
            logger.info("{} | Link state change for {} [Link Up={}}]", getId(), uri, isActive);
        }
    }

    @Override
    public void registerLinkStatusListener(LinkStatusListener listener) {
        linkListener = listener;
    }

    /**
     * Returns true only when the task was queued; it refuses tasks while not running and drops
     * them with a warning when 128 are already waiting.
     */
    private boolean enqueueTask(Runnable task, String taskId) {
        if (running.get()) {
            if (!taskQueue.offer(task)) {
                debugLogger.warn("{} | Genisys Controller event queue full. No space for: {}", getId(), taskId);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * activate runs on entry and sends a message or arms a timer, deactivate runs on exit, and
     * onMessageReception runs for each datagram on the task thread; only PollingStation overrides
     * canControlMessageInterrupt.
     */
    private interface GenisysMasterState {
        void activate();
        void deactivate();
        void onMessageReception(byte controlCharacter, ByteBuf message);
        default boolean canControlMessageInterrupt() {
            return false;
        }
    }

    /**
     * Current before start and after shutdown; it ignores every message.
     */
    private class MasterStoppedState implements GenisysMasterState {

        @Override
        public void activate() {
            debugLogger.trace("Enter State: MasterStopped");
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: MasterStopped");
        }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            debugLogger.debug("{} | Master stopped. Ignoring {} message", getId(), String.format("%X", Byte.toUnsignedInt(controlCharacter)));
        }
    }

    /**
     * A passing state: activate sends a recall and moves straight to WaitForRecallResponse, and
     * the flag makes a repeated activate do nothing.
     */
    private class EstablishStationLink implements GenisysMasterState {
        private final AtomicBoolean active = new AtomicBoolean();

        @Override
        public void activate() {
            if (active.compareAndSet(false, true)) {
                debugLogger.trace("Enter State: EstablishStationLink");
                transmitGenisysMessage(recallMessage);
                transitionToState(new WaitForRecallResponse());
            }
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: EstablishStationLink");
        }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            // ignore all messages in this state, since we're only waiting around to establish the link.
        }
    }

    /**
     * Waits for indications answering a recall. While the station is not active, each timeout
     * resends the recall without limit. Once it is active, as when PollingStation sends a periodic
     * recall, the third timeout, after two retries, declares the link down.
     */
    private class WaitForRecallResponse implements GenisysMasterState {
        private final AtomicBoolean active = new AtomicBoolean();
        private ScheduledFuture<?> recallResponseTimer;
        private long retryCounter;

        @Override
        public void activate() {
            if (active.compareAndSet(false, true)) {
                debugLogger.trace("Enter State: WaitForRecallResponse");
                setResponseTimer();
            }
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: WaitForRecallResponse");
            if (active.get()) {
                cancelResponseTimer();
            }
        }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            if (active.get()) {
                if (controlCharacter == GenisysUtils.INDICATION_DATA_HEADER) { // indication data
                    boolean validIndicationMessage = handleIndicationMessage(message);
                    if (validIndicationMessage) {
                        // Cleared before cancelling, so a timeout that was already queued finds
                        // this state inactive and does nothing.
                        active.set(false);
                        cancelResponseTimer();
                        // handleIndicationMessage has already sent the ack-and-poll, so the next
                        // state waits for its answer.
                        transitionToState(new WaitForAckAndPollResponse());
                    }
                } else {
                    debugLogger.debug("{} | Waiting for response to recall message. Ignoring {} message",
                    getId(), String.format("%X", Byte.toUnsignedInt(controlCharacter)));
                }
            }
        }

        private void setResponseTimer() {
            // The timer only queues onResponseTimeout; cancel(false) stops it if it has not fired
            // yet, and the active flag covers a timer that already has.
            recallResponseTimer = scheduler.schedule(
                    () -> enqueueTask(this::onResponseTimeout, "recallTimeout"),
                    Instant.now(Clock.systemUTC()).plusMillis(getLinkTimeout()));
        }

        private void cancelResponseTimer() {
            if (recallResponseTimer != null) {
                recallResponseTimer.cancel(false);
                recallResponseTimer = null;
            }
        }

        private void onResponseTimeout() {
            if (active.get()) {
                if (station.isActive() && retryCounter >= getMessageRetryLimit()) {
                    active.set(false);
                    debugLogger.debug("{} | Recall message retries exceeded.", getId());
                    onStationLinkStatus(false);
                    // A new EstablishStationLink sends a fresh recall at once.
                    transitionToState(new EstablishStationLink());
                } else {
                    retryCounter++;
                    debugLogger.debug("{} | Timeout waiting for response to recall message. Retry {}.", getId(), retryCounter);
                    transmitGenisysMessage(recallMessage);
                    setResponseTimer();
                }
            }
        }
    }

    /**
     * Waits for the answer to the ack-and-poll: more indications repeat this state with a fresh
     * retry count, and an acknowledge means polling resumes.
     */
    private class WaitForAckAndPollResponse implements GenisysMasterState{
        private final AtomicBoolean active = new AtomicBoolean();
        private ScheduledFuture<?> responseTimer;
        private long retryCounter;

        @Override
        public void activate() {
            if (active.compareAndSet(false, true)) {
                debugLogger.trace("Enter State: WaitForAckAndPollResponse");
                setResponseTimer();
            }
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: WaitForAckAndPollResponse");
            if (active.get()) {
                cancelResponseTimer();
            }
        }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            if (active.get()) {
                if (controlCharacter == GenisysUtils.INDICATION_DATA_HEADER) { // indication data
                    boolean validIndicationMessage = handleIndicationMessage(message);
                    if (validIndicationMessage) {
                        active.set(false);
                        cancelResponseTimer();
                        // A new instance restarts the timer and retry count for the ack just sent.
                        transitionToState(new WaitForAckAndPollResponse());
                    }
                } else if (controlCharacter == GenisysUtils.ACKNOWLEDGE_MASTER_HEADER) { // acknowledge
                    // Cleared before the transition, so deactivate skips the cancel already done
                    // here and any timeout queued earlier does nothing.
                    active.set(false);
                    cancelResponseTimer();
                    handleAckMessage(message);
                    transitionToState(new PollingStation());
                } else {
                    debugLogger.debug("{} | Waiting for response to ack/poll message. Ignoring {} message",
                            getId(), String.format("%X", Byte.toUnsignedInt(controlCharacter)));
                }
            }
        }

        private void setResponseTimer() {
            responseTimer = scheduler.schedule(
                    () -> enqueueTask(this::onResponseTimeout, "ackAndPollTimeout"),
                    Instant.now(Clock.systemUTC()).plusMillis(getLinkTimeout()));
        }

        private void cancelResponseTimer() {
            if (responseTimer != null) {
                responseTimer.cancel(false);
                responseTimer = null;
            }
        }

        /**
         * With a limit of 2 the ack is resent on the first two timeouts, and the third declares
         * the link down and restarts with a recall.
         */
        private void onResponseTimeout() {
            if (active.get()) {
                if (retryCounter < getMessageRetryLimit()) {
                retryCounter++;
                    debugLogger.debug("{} | Timeout waiting for response to ack/poll message. Retry {}.", getId(), retryCounter);
                    transmitGenisysMessage(ackMessage);
                    setResponseTimer();
            } else {
                    active.set(false);
                    debugLogger.debug("{} | Ack/Poll message retries exceeded.", getId());
                    onStationLinkStatus(false);
                    transitionToState(new EstablishStationLink());
                }
            }
        }
    }

    /**
     * Idle state between exchanges: one timer fires whichever of poll or recall is due first, and
     * this is the only state where pending controls may take over.
     */
    private class PollingStation implements GenisysMasterState {
        private final AtomicBoolean active = new AtomicBoolean();
        private ScheduledFuture<?> nextMessageTxTimer;

        @Override
        public void activate() {
            if (active.compareAndSet(false, true)) {
                debugLogger.trace("Enter State: PollingStation");
                setNextMessageTxTimer();
            }
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: PollingStation");
            if (active.get()) {
                cancelNextMessageTxTimer();
            }
        }

        @Override
        public boolean canControlMessageInterrupt() {
            return true;
        }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            if (active.get()) {
                debugLogger.debug("{} | Waiting to poll station. Ignoring {} message",
                        getId(), String.format("%X", Byte.toUnsignedInt(controlCharacter)));
            }
        }

        /**
         * Works in nanoseconds: with a 500 ms poll interval and the last poll 100 ms ago, the poll
         * is due in 400 ms. A tie goes to the recall.
         */
        private void setNextMessageTxTimer() {
            long now = System.nanoTime();
            // getRecallInterval is in milliseconds; multiplying by 1000L * 1000L converts to
            // nanoseconds in long arithmetic.
            long timeUntilNextRecallMessage = (lastRecallTime + (getRecallInterval() * 1000L * 1000L)) - now;
            long timeUntilNextPollMessage = (lastPollTime + (config.getPollInterval() * 1000L * 1000L)) - now;
            if (timeUntilNextRecallMessage <= timeUntilNextPollMessage) {
                nextMessageTxTimer = scheduler.schedule(
                        () -> enqueueTask(this::sendRecall, "sendRecall"),
                        Instant.now(Clock.systemUTC()).plusNanos(timeUntilNextRecallMessage));
            } else {
                nextMessageTxTimer = scheduler.schedule(
                        () -> enqueueTask(this::pollStation, "pollStation"),
                        Instant.now(Clock.systemUTC()).plusNanos(timeUntilNextPollMessage));
            }
        }

        private void cancelNextMessageTxTimer() {
            if (nextMessageTxTimer != null) {
                nextMessageTxTimer.cancel(false);
                nextMessageTxTimer = null;
            }
        }

        private void pollStation() {
            // compareAndSet lets only one of pollStation or sendRecall act for this instance, and
            // marks it inactive so deactivate skips the cancel.
            if (active.compareAndSet(true, false)) {
                transmitGenisysMessage(pollMessage);
                // Recorded after sending, so the next poll comes one full interval later;
                // sendRecall leaves lastPollTime alone.
                lastPollTime = System.nanoTime();
                transitionToState(new WaitForPollResponse());
            }
        }

        private void sendRecall() {
            if (active.compareAndSet(true, false)) {
                transmitGenisysMessage(recallMessage);
                lastRecallTime = System.nanoTime();
                transitionToState(new WaitForRecallResponse());
            }
        }
    }

    /**
     * Waits for the answer to a poll: indications are applied and acked, leading to
     * WaitForAckAndPollResponse, while an acknowledge returns to polling.
     */
    private class WaitForPollResponse implements GenisysMasterState {
        private final AtomicBoolean active = new AtomicBoolean();
        private ScheduledFuture<?> responseTimer;
        private long retryCounter;

        @Override
        public void activate() {
            if (active.compareAndSet(false, true)) {
                debugLogger.trace("Enter State: WaitForPollResponse");
                setResponseTimer();
            }
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: WaitForPollResponse");
            if (active.get()) {
                cancelResponseTimer();
            }
        }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            if (active.get()) {
                if (controlCharacter == GenisysUtils.INDICATION_DATA_HEADER) { // indication data
                    boolean validIndicationMessage = handleIndicationMessage(message);
                    if (validIndicationMessage) {
                        active.set(false);
                        cancelResponseTimer();
                        transitionToState(new WaitForAckAndPollResponse());
                    }
                } else if (controlCharacter == GenisysUtils.ACKNOWLEDGE_MASTER_HEADER) { // acknowledge
                    active.set(false);
                    cancelResponseTimer();
                    handleAckMessage(message);
                    transitionToState(new PollingStation());
                } else {
                    debugLogger.debug("{} | Waiting for response to poll message. Ignoring {} message",
                    getId(), String.format("%X", Byte.toUnsignedInt(controlCharacter)));
                }
            }
        }

        private void setResponseTimer() {
            responseTimer = scheduler.schedule(
                    () -> enqueueTask(this::onResponseTimeout, "pollTimeout"),
                    Instant.now(Clock.systemUTC()).plusMillis(getLinkTimeout()));
        }

        private void cancelResponseTimer() {
            if (responseTimer != null) {
                responseTimer.cancel(false);
                responseTimer = null;
            }
        }

        /**
         * Resends the poll on the first two timeouts; the third declares the link down and
         * restarts with a recall.
         */
        private void onResponseTimeout() {
            if (active.get()) {
                if (retryCounter < getMessageRetryLimit()) {
                    retryCounter++;
                    debugLogger.debug("{} | Timeout waiting for response to poll message. Retry {}.", getId(), retryCounter);
                    transmitGenisysMessage(pollMessage);
                    setResponseTimer();
                } else {
                    active.set(false);
                    debugLogger.debug("{} | Poll message retries exceeded.", getId());
                    onStationLinkStatus(false);
                    transitionToState(new EstablishStationLink());
                }
            }
        }
    }

    /**
     * A passing state: activate clears the pending flag, sends the full control database and moves
     * to WaitForControlResponse with the bits it sent.
     */
    private class SendControlsToStation implements GenisysMasterState {
        private final AtomicBoolean active = new AtomicBoolean();

        @Override
        public void activate() {
            if (active.compareAndSet(false, true)) {
                debugLogger.trace("Enter State: SendControlsToStation");
                // Cleared before sending, so a momentary send below can set it again and force one
                // more message.
                station.setNeedsControlMessage(false);
                BitSet controlsSent = sendFullControlMessage();
                // getUseControlCheckback decides whether the next state expects a checkback or a
                // plain acknowledge.
                transitionToState(new WaitForControlResponse(controlsSent, config.getUseControlCheckback()));
            }
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: SendControlsToStation");
        }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            // ignore all messages in this state, since we're only waiting around to send controls.
        }

        /**
         * Combines maintained and pending momentary controls. With maintained {2} and momentary
         * {5} it sends {2,5}, clears the momentary set and flags another send, so the next idle
         * point in polling sends {2} and the momentary bit is on for one message only.
         */
        private BitSet sendFullControlMessage() {
            debugLogger.debug("Task: sendFullControlMessage");

            // If sending full control database, flag that database is complete and send controls w/ appropriate control byte
            // Send Control Update to field
            station.setControlDatabaseComplete(true);

            // Prepare controls
            BitSet currentControls = (BitSet) controls.clone();

            // Remember the controls last sent to the station
            station.lastSentMaintainedControls = currentControls;

            // Finally, add Momentary Controls
            currentControls.or(momentaryControls);

            // If momentary data is not 0, then flag that another control command must be sent
            if(momentaryControls.cardinality() > 0) {
                // set flag
                station.setNeedsControlMessage(true);
                // clear momentary data after it's added in to the controls to send
                momentaryControls.clear();
            }

            if(logger.isTraceEnabled())
                logger.trace("{} |  Controls : {}", getId(), BitSetUtil.toString(currentControls));

            // Compared against the previous full set before lastSentControls is replaced below.
            logControlDifferences(lastSentControls, currentControls);

            // make a defensive copy for the way side controller to keep track of
            lastSentControls = (BitSet) currentControls.clone();

            // Send
            transmitGenisysMessage(buildControlsMessage(currentControls, true));
            return currentControls;
        }

        /**
         * The XOR of the two sets gives the changed bits, logged 1-based and six to a line: last
         * {0,4} and current {0,5} log Bit 5 = F and Bit 6 = T. Bits at or beyond the control count
         * are not logged.
         */
        private void logControlDifferences(BitSet lastSentControls, BitSet currentControls) {
            if (mainLogger.isInfoEnabled()) {
                BitSet changedControls = (BitSet) lastSentControls.clone();
                changedControls.xor(currentControls);
                if (changedControls.cardinality() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Changed Controls to Wayside Controller\n");
                    for (int i = changedControls.nextSetBit(0), j = 0; i >= 0 && i < getNumControls(); i = changedControls.nextSetBit(i + 1), j++) {
                        if (j >= 6) {
                            sb.append("\n");
                            j = 0;
                        }
                        sb.append(String.format("\tBit %d\t= %s", i + 1, currentControls.get(i) ? "T" : "F"));
                    }
                    mainLogger.info(sb.toString());
                }
            }
        }
    }

    /**
     * With checkback on, waits for the station to echo the controls and confirms only an exact
     * match; without it, an acknowledge returns to polling and indications are applied and acked.
     */
    private class WaitForControlResponse implements GenisysMasterState {
        private final AtomicBoolean active = new AtomicBoolean();
        private ScheduledFuture<?> responseTimer;
        private final BitSet controlsSent;
        private final boolean isCheckbackEnabled;
        private long retryCounter;
        
        public WaitForControlResponse(BitSet controlsSent, boolean isCheckbackEnabled) {
            // Cloned so later changes to the caller's set cannot alter what retries send or what
            // the checkback is compared with.
            this.controlsSent = (BitSet) controlsSent.clone();
            this.isCheckbackEnabled = isCheckbackEnabled;
        }

        @Override
        public void activate() {
            if (active.compareAndSet(false, true)) {
                debugLogger.trace("Enter State: WaitForControlResponse");
            setResponseTimer();
        }
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: WaitForControlResponse");
            if (active.get()) {
                cancelResponseTimer();
            }
            }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            if (active.get()) {
                if(isCheckbackEnabled) {
                    if (controlCharacter == GenisysUtils.CONTROL_DATA_CHECKBACK_HEADER) { // control data checkback
                        boolean validCheckbackMessage = handleDataControlCheckbackMessage(message, controlsSent);
                        if (validCheckbackMessage) {
                            active.set(false);
                            cancelResponseTimer();
                            // The execute message was already sent by
                            // handleDataControlCheckbackMessage, so this state waits for its
                            // answer.
                            transitionToState(new WaitForControlExecuteResponse());
                        }
                    } else {
                        debugLogger.debug("{} | Waiting for checkback to control message. Ignoring {} message",
                        getId(), String.format("%X", Byte.toUnsignedInt(controlCharacter)));
                    }
                } else {
                    if(controlCharacter == GenisysUtils.ACKNOWLEDGE_MASTER_HEADER) { // acknowledge
                        active.set(false);
                        cancelResponseTimer();
                        handleAckMessage(message);
                        transitionToState(new PollingStation());
                    } else if(controlCharacter == GenisysUtils.INDICATION_DATA_HEADER) { // indication data
                        boolean validIndicationMessage = handleIndicationMessage(message);
                        if (validIndicationMessage) {
                            active.set(false);
                            cancelResponseTimer();
                            transitionToState(new WaitForAckAndPollResponse());
                        }
                    } else {
                        debugLogger.debug("{} | Waiting for response to control message. Ignoring {} message",
                                getId(), String.format("%X", Byte.toUnsignedInt(controlCharacter)));
                    }
                }
            }
        }

        private void setResponseTimer() {
            responseTimer = scheduler.schedule(
                    () -> enqueueTask(this::onResponseTimeout, "controlTimeout"),
                    Instant.now(Clock.systemUTC()).plusMillis(getLinkTimeout()));
                 }

        private void cancelResponseTimer() {
            if (responseTimer != null) {
                responseTimer.cancel(false);
                responseTimer = null;
                }
            }

        private void onResponseTimeout() {
            if (active.get()) {
                if (retryCounter < getMessageRetryLimit()) {
                    retryCounter++;
                    debugLogger.debug("{} | Timeout waiting for response to control message. Retry {}.", getId(), retryCounter);
                    // Retries rebuild the message from the saved bits but recompute the
                    // configuration byte from the current station flags.
                    transmitGenisysMessage(buildControlsMessage(controlsSent, true));
                    setResponseTimer();
            } else {
                    active.set(false);
                    debugLogger.debug("{} | Control message retries exceeded.", getId());
                    onStationLinkStatus(false);
                    transitionToState(new EstablishStationLink());
                }
            }
        }
    }

    /**
     * Waits for the station's answer to the execute message: an acknowledge returns to polling,
     * and indications go on to the ack-and-poll exchange.
     */
    private class WaitForControlExecuteResponse implements GenisysMasterState {
        private final AtomicBoolean active = new AtomicBoolean();
        private ScheduledFuture<?> responseTimer;
        private long retryCounter;

        @Override
        public void activate() {
            if (active.compareAndSet(false, true)) {
                debugLogger.trace("Enter State: WaitForControlExecuteResponse");
            setResponseTimer();
            }
        }

        @Override
        public void deactivate() {
            debugLogger.trace("Exit State: WaitForControlExecuteResponse");
            if (active.get()) {
                cancelResponseTimer();
                }
            }

        @Override
        public void onMessageReception(byte controlCharacter, ByteBuf message) {
            if (active.get()) {
                if (controlCharacter == GenisysUtils.ACKNOWLEDGE_MASTER_HEADER) { // acknowledge
                    active.set(false);
                    cancelResponseTimer();
                    handleAckMessage(message);
                    transitionToState(new PollingStation());
                } else if (controlCharacter == GenisysUtils.INDICATION_DATA_HEADER) { // indication data
                    boolean validIndicationMessage = handleIndicationMessage(message);
                    if (validIndicationMessage) {
                        active.set(false);
                        cancelResponseTimer();
                        transitionToState(new WaitForAckAndPollResponse());
                    }
                } else {
                    debugLogger.debug("{} | Waiting for response to control execute message. Ignoring {} message",
                            getId(), String.format("%X", Byte.toUnsignedInt(controlCharacter)));
                }
            }
        }

        private void setResponseTimer() {
            responseTimer = scheduler.schedule(
                    () -> enqueueTask(this::onResponseTimeout, "controlExecuteTimeout"),
                    Instant.now(Clock.systemUTC()).plusMillis(getLinkTimeout()));
        }

        private void cancelResponseTimer() {
            if (responseTimer != null) {
                responseTimer.cancel(false);
                responseTimer = null;
            }
        }

        /**
         * Resends the execute message on the first two timeouts; the third declares the link down
         * and restarts with a recall.
         */
        private void onResponseTimeout() {
            if (active.get()) {
                if (retryCounter < getMessageRetryLimit()) {
                    retryCounter++;
                    debugLogger.debug("{} | Timeout waiting for response to control execute message. Retry {}.", getId(), retryCounter);
                    transmitGenisysMessage(controlExecuteMessage);
                    setResponseTimer();
                } else {
                    active.set(false);
                    debugLogger.debug("{} | Control execute message retries exceeded.", getId());
                    onStationLinkStatus(false);
                    transitionToState(new EstablishStationLink());
                }
            }
        }
    }
}
