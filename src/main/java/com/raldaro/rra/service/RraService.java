/*
 * Acts as the central coordinator of the radio activator server. It builds keyed maps of DTMF
 * commands, digital inputs, system state inputs, audio clips and digital outputs from the injected
 * configuration. Callbacks from the radio interface link, the DTMF and input monitors, the wayside
 * controller and the public API methods are turned into tasks on one bounded queue, which a single
 * thread drains, so most shared state changes in one order. Active inputs become maintained
 * control bits and matching DTMF commands become momentary control bits, both sent to the wayside
 * controller. Indications coming back drive digital outputs and start audio clips. Most public
 * methods return a future that the queued task completes.
 */
package com.raldaro.rra.service;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.raldaro.rra.bsp.DefaultButtonPressHandler;
import com.raldaro.rra.bsp.MockRiComm;
import com.raldaro.rra.bsp.ResetToDefaultButtonMonitor;
import com.raldaro.rra.bsp.RiAudioFileTOCMessageHandler;
import com.raldaro.rra.bsp.RiComm;
import com.raldaro.rra.bsp.RiCommImpl;
import com.raldaro.rra.bsp.RiMetricsHandler;
import com.raldaro.rra.bsp.RiVersionMessageHandler;
import com.raldaro.rra.config.AudioConfig;
import com.raldaro.rra.config.LogConfig;
import com.raldaro.rra.config.RraConfig;
import com.raldaro.rra.domain.AudioClip;
import com.raldaro.rra.domain.DigitalInput;
import com.raldaro.rra.domain.DigitalOutput;
import com.raldaro.rra.domain.DtmfCommand;
import com.raldaro.rra.domain.SystemStateInput;
import com.raldaro.rra.service.audio.AudioFileCompletionListener;
import com.raldaro.rra.service.audio.AudioFileHandler;
import com.raldaro.rra.service.audio.AudioPlayer;
import com.raldaro.rra.service.dtmf.DtmfCommandEventListener;
import com.raldaro.rra.service.dtmf.DtmfCommandMonitor;
import com.raldaro.rra.service.input.InputEventListener;
import com.raldaro.rra.service.input.InputMonitor;
import com.raldaro.rra.service.log.LogCleaner;
import com.raldaro.rra.service.output.DigitalOutputs;
import com.raldaro.rra.service.radio.RadioProgrammer;
import com.raldaro.rra.service.radio.RadioProgrammingCompletionListener;
import com.raldaro.rra.service.radio.RadioReadCompletionListener;
import com.raldaro.rra.service.radio.RadioReader;
import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.rra.util.Range;
import com.raldaro.waysidecontroller.IndicationListener;
import com.raldaro.waysidecontroller.LinkStatusListener;
import com.raldaro.waysidecontroller.WaysideController;
import com.raldaro.waysidecontroller.WaysideControllerService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Besides being a Spring bean, the class is the replay-timeout listener handed to every AudioClip
 * it builds, so replay timers call back into onAudioReplayTimeout.
 */
@Configuration
public class RraService implements AudioClip.AudioReplayTimeoutListener {
	/**
	 * Returned by Info.getComponentName.
	 */
	private static final String COMPONENT_NAME = "Remote Radio Activator Server";
	/**
	 * Two loggers are used: "rra" takes operational detail, and "rra.main" takes the formatted
	 * summary entries written at startup, on state changes and on indication changes.
	 */
	private static final Logger logger = LoggerFactory.getLogger("rra");
	private static final Logger mainLogger = LoggerFactory.getLogger("rra.main");

	// Configuration
	private RraConfig rraConfig; 
	/**
	 * Set through setAudioConfig, which also rebuilds audioClips from it.
	 */
	private AudioConfig audioConfig;
	@Autowired
	private LogConfig logConfig;
	@Autowired
	private DtmfCommandMonitor dtmfCommandMonitor;
	@Autowired
	private InputMonitor inputMonitor;
	/**
	 * Kept in a field because updateDigitalInput and updateSystemStateInput call its private
	 * helpers directly, on the event thread.
	 */
	private InputListener inputListener;
	@Autowired
	private AudioPlayer audioPlayer;
	@Autowired
	private WaysideControllerService waysideControllerService;
	@Autowired
	private AudioFileHandler audioFileHandler;
	/**
	 * Runs the RadioProgrammer, RadioReader and LogCleaner jobs, so long work stays off the event
	 * thread.
	 */
	@Autowired
	@Qualifier("threadPool")
	private ExecutorService threadPool;
	/**
	 * Used for the periodic radio-interface requests, the delayed startup jobs, the AudioClip
	 * replay timers, RiCommImpl and the reset button monitor.
	 */
	@Autowired
	@Qualifier("taskScheduler")
	private TaskScheduler taskScheduler;
	
	// Component Info
	private final Info info = new Info(this);
	
	// Radio Interface Comm Link
	private RiComm riCommLink;
	
	// Process Info
	private Instant startTime;
	
	// Managed objects
	private Map<String, DtmfCommand> dtmfCommands;
	/**
	 * Each map is a LinkedHashMap keyed by the configured id, so iteration follows configuration
	 * order. That order decides which audio clip wins when several match.
	 */
	private Map<String, DigitalInput> digitalInputs;
	private Map<String, SystemStateInput> stateInputs;
	/**
	 * Keys are the decimal string form of the numeric clip id, for example clip 7 is stored under
	 * "7".
	 */
	private Map<String, AudioClip> audioClips;
	private Map<String, DigitalOutput> digitalOutputs;
	
	/**
	 * Receives the digitalOutputs map in updateDigitalOutputSet and performs the actual output
	 * writes.
	 */
	@Autowired
	private DigitalOutputs outputs;
	
	// Audio File Table of Contents
	private List<Integer> audioFileIdList = new ArrayList<Integer>();
	
	// Wayside Controller
	private WaysideController waysideController;

	// Radio Programming
	private final AtomicBoolean interfacingWithRadio = new AtomicBoolean(false);
	/**
	 * Starts true, so getRadioProgramStatus reports "succeeded" before any programming attempt.
	 */
	private boolean lastRadioProgramStatus = true;
	/**
	 * A null value means the channel is unknown: either no read has succeeded yet, or a read is
	 * pending after programming. getCurrentRadioChannels reports null as "".
	 */
	private String radioRxChannel = null;
	private String radioTxChannel = null;
	/**
	 * Holds 0 whenever the radio parameters are unknown. programRadio compares against it to
	 * decide whether the squelch level must be programmed.
	 */
	private int radioSquelchLevel = 0;
	
	// system health status
	private boolean isHealthy = false;
	/**
	 * Raised whenever the health state or any bit assignment changes. The next onInputState clears
	 * it and adds the HEALTH bits to its mask, so those bits are sent again.
	 */
	private final AtomicBoolean needControlUpdateForHealth = new AtomicBoolean(false);

	// Event Queue
	private static final int EVENT_QUEUE_SIZE = 128;
	/**
	 * Every producer uses offer. When 128 tasks are already pending, a new task is not queued, and
	 * any future that task would complete stays pending.
	 */
	private final BlockingQueue<Runnable> eventQueue = new LinkedBlockingQueue<>(EVENT_QUEUE_SIZE);
	/**
	 * Guards start so its body runs once. It also keeps the event loop alive; shutdown clears it.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);
	
	/**
	 * Defaults to an empty string. The value "development" selects MockRiComm and skips the reset
	 * button monitor.
	 */
	@Value("${spring.profiles.active:}")
	private String activeProfile;
	
	/**
	 * Periods are in milliseconds: 67 s for version requests, 31 s for metrics and 37 s for the
	 * audio table of contents.
	 */
	private static final int VERSION_REQUEST_PERIOD = 67000;
	private static final int METRICS_REQUEST_PERIOD = 31000;
	private static final int AUDIO_TOC_REQUEST_PERIOD = 37000;
	/**
	 * The key used to look up, update, stop and refresh this service's controller in
	 * WaysideControllerService.
	 */
	private static final String CONTROLLER_ID = "rra_controller";
	/**
	 * The event-loop thread created in handleEvents; onExit interrupts it.
	 */
	private Thread thread;
	
	/**
	 * Called by Spring setter injection. It rebuilds four of the managed maps from the new config.
	 * updateDigitalOutputSet hands its map to outputs, so outputs must already be injected when
	 * this runs.
	 */
	@Autowired
	public void setRraConfig(RraConfig config) {
		// Later update methods persist through this reference and then rebuild their maps from it.
		this.rraConfig = config;
		this.info.serverVersion = config.getServerVersion();
		updateDtmfCommandSet(config);
		updateDigitalInputSet(config);
		updateSystemStateInputSet(config);
		updateDigitalOutputSet(config);
	}
	
	/**
	 * AudioClip objects are built with taskScheduler and this service as their replay listener, so
	 * taskScheduler must already be injected.
	 */
	@Autowired
	public void setAudioConfig(AudioConfig config) {
		this.audioConfig = config;
		updateAudioClipSet(config);
	}
	
	/**
	 * Each rebuild creates a new map object holding new domain objects, rather than changing the
	 * old map. A reference taken from the old map keeps the old objects. If two config entries
	 * share a key, the later put replaces the earlier one.
	 */
	private void updateDtmfCommandSet(RraConfig config) {
		this.dtmfCommands = config.getDtmfCommands().stream().collect(LinkedHashMap::new, 
				(map,item)-> map.put(item.getCommand(), new DtmfCommand(item)), Map::putAll);
	}
	
	/**
	 * Fresh DigitalInput objects start with whatever state their constructor gives. Callers that
	 * need the previous states, such as updateDigitalInput, copy them back afterwards.
	 */
	private void updateDigitalInputSet(RraConfig config) {
		this.digitalInputs = config.getDigitalInputs().stream().collect(LinkedHashMap::new, 
				(map,item)-> map.put(item.getId(), new DigitalInput(item)), Map::putAll);
	}
	
	private void updateSystemStateInputSet(RraConfig config) {
		this.stateInputs = config.getSystemStateInput().stream().collect(LinkedHashMap::new, 
				(map,item)-> map.put(item.getId(), new SystemStateInput(item)), Map::putAll);
	}
	
	/**
	 * Each clip receives the scheduler and this service, so its replay timer can call
	 * onAudioReplayTimeout.
	 */
	private void updateAudioClipSet(AudioConfig config) {
		this.audioClips = config.getAudioClips().stream().collect(LinkedHashMap::new, 
				(map,item)-> map.put(item.getId(), new AudioClip(item, taskScheduler, this)), Map::putAll);
	}
	
	/**
	 * The new map is passed to outputs at once, so later output writes look up the rebuilt
	 * objects.
	 */
	private void updateDigitalOutputSet(RraConfig config) {
		this.digitalOutputs = config.getDigitalOutputs().stream().collect(LinkedHashMap::new, 
				(map,item)-> map.put(item.getId(), new DigitalOutput(item)), Map::putAll);
		outputs.setDigitalOutputs(digitalOutputs);
	}
	
	/**
	 * Returns the one shared Info instance. Some of its getters read live service state at call
	 * time.
	 */
	public Info getInfo() {
		return info;
	}
	
	/**
	 * The read runs on the event thread, so the result reflects every task queued before it. The
	 * value is the values view of the map that existed when the task ran.
	 */
	public Future<Iterable<DtmfCommand>> getDtmfCommands() {
		CompletableFuture<Iterable<DtmfCommand>> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			response.complete(dtmfCommands.values());
		});
		return response;
	}
	public Future<Iterable<DigitalInput>> getDigitalInputTriggers() {
		CompletableFuture<Iterable<DigitalInput>> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			response.complete(digitalInputs.values());
		});
		return response;
	}
	public Future<Iterable<SystemStateInput>> getSystemStateInputTriggers() {
		CompletableFuture<Iterable<SystemStateInput>> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			response.complete(stateInputs.values());
		});
		return response;
	}
	/**
	 * Refreshes each clip's loadedOnRI flag from the latest table-of-contents id list before
	 * returning the clips. For example, a table of contents of [3, 7] with clips "3" and "5" marks
	 * 3 as loaded and 5 as not loaded. Every configured clip is returned, whether loaded or not.
	 */
	public Future<List<AudioClip>> getAudioClips() {
		CompletableFuture<List<AudioClip>> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			List<AudioClip> activeAudioClips = new ArrayList<AudioClip>();
			for (AudioClip clip : audioClips.values()) {
				Integer matchingId = audioFileIdList.stream()
						.filter(id -> id.intValue() == Integer.parseInt(clip.getId())).findAny().orElse(null);
				clip.setLoadedOnRI(matchingId != null);
				activeAudioClips.add(clip);
			}
			response.complete(activeAudioClips);
		});
		return response;
	}
	/**
	 * Looks the clip up by its decimal string key. An unknown id completes the future with null.
	 */
	public Future<AudioClip> getAudioClip(long id) {
		CompletableFuture<AudioClip> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			response.complete(audioClips.get(String.valueOf(id)));
		});
		return response;
	}
	public Future<Iterable<DigitalOutput>> getDigitalOutputs() {
		CompletableFuture<Iterable<DigitalOutput>> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			response.complete(digitalOutputs.values());
		});
		return response;
	}
	
	/**
	 * Runs once after injection; compareAndSet makes a second call do nothing. Handlers and
	 * listeners are registered before the link and the monitors start, so the first messages are
	 * handled. Health is set after the maps exist. handleEvents comes last, so tasks queued before
	 * it wait in the queue until the loop starts.
	 */
	@PostConstruct
	public void start() {
		if (running.compareAndSet(false, true)) {
			logger.info("Remote Radio Activator Service starting up...Version {}", info.serverVersion);
			// The Info getters called here read rraConfig and waysideControllerService, so both
			// must be injected by now.
			mainLogger.info("Remote Radio Activator Service Starting Up...\n\tVersion:\t\t\t\t{}\n\tSystem Name:\t\t\t\t{}\n\tLocation Name:\t\t\t\t{}\n\tRailroad Name:\t\t\t\t{}\n\tSubdivision Name:\t\t\t{}\n\tMain Config ID (MD5):\t\t\t{}\n\tWayside Controller Config ID (MD5):\t{}",
					info.serverVersion, info.getSystemName(), info.getLocationName(), info.getRailroadName(), info.getSubdivisionName(),
					info.getRraConfigVersion(), info.getWaysideControllerConfigVersion());
			
			// Info.getStartTime and Info.getStartTimeUTC read this value; it stays null until
			// start runs.
			startTime = Instant.now();
			
			// Initialize Radio Interface Comm Link
			riCommLink = activeProfile.equals("development") ? new MockRiComm() : new RiCommImpl(taskScheduler);
			// Each handler only queues a task, so message parsing happens on the event thread.
			riCommLink.registerRiVersionMessageHandler(new RiVersionHandler());
			riCommLink.registerRiMetricsHandler(new MetricsHandler());
			riCommLink.registerRiAudioFileTOCMessageHandler(new RiAudioTOCMessageHandler());
			
			// Configure objects with interfaces that require Radio Interface Comm Link
			dtmfCommandMonitor.setRiCommLink(riCommLink);
			audioPlayer.setRiCommLink(riCommLink);
			audioFileHandler.setRiCommLink(riCommLink);
			
			// Register for DTMF command events
			dtmfCommandMonitor.registerCommandListener(new DtmfCommandListener());
			
			// Register for input events
			inputListener = new InputListener();
			inputMonitor.registerInputListener(inputListener);
			
			// Get Wayside Controller and register for events
			waysideController = waysideControllerService.getWaysideController(CONTROLLER_ID);
			// With no controller, no indication or link listeners exist, and
			// getWaysideControllerLinkStatus returns false. The WaysideIndicationListener
			// constructor reads the controller's indication count, so it can only be built in the
			// non-null branch.
			if (waysideController == null) {
				logger.error("No wayside controller found for RRA!");
			} else {
				waysideController.registerIndicationListener(new WaysideIndicationListener());
				waysideController.registerLinkStatusListener(new LinkListener());
			}
			
			// Start monitors/services
			dtmfCommandMonitor.start();
			inputMonitor.start();
			waysideControllerService.start();
			riCommLink.start();
			// The reset button monitor is started only outside the development profile.
			if (!activeProfile.equals("development")) {
				final ResetToDefaultButtonMonitor resetToDefaultMonitor = new ResetToDefaultButtonMonitor(taskScheduler);
				resetToDefaultMonitor.registerButtonPressHandler(new ResetToDefaultListener());
				resetToDefaultMonitor.start();
			}
			
			// Get the current radio channels
			determineCurrentRadioChannels();
			
			logger.debug("DTMF Commands: {}", dtmfCommands);
			logger.debug("Digital Inputs: {}", digitalInputs);
			logger.debug("State Inputs: {}", stateInputs);
			logger.debug("Audio Clips: {}", audioClips);
			logger.debug("Digital Outputs: {}", digitalOutputs);
			
			// isHealthy starts false, so this call always flips it. That raises
			// needControlUpdateForHealth and, when HEALTH has bits, forces an input scan that
			// sends them. This runs on the starting thread, not the event thread.
			setHealthStatus(true);
			
			// Set up recurring tasks
			taskScheduler.scheduleAtFixedRate(() -> { riCommLink.sendGetVersionInfoMessage(); }, VERSION_REQUEST_PERIOD);
			taskScheduler.scheduleAtFixedRate(() -> { riCommLink.sendGetMetricsMessage(); }, METRICS_REQUEST_PERIOD);
			taskScheduler.scheduleAtFixedRate(() -> { riCommLink.sendRequestAudioFileTableOfContentsMessage(); }, AUDIO_TOC_REQUEST_PERIOD);
			// Both one-shot jobs run on a scheduler thread one second after start, not on the
			// event thread.
			taskScheduler.schedule(this::getSerialNumber, Instant.now(Clock.systemUTC()).plusMillis(1000));
			taskScheduler.schedule(this::cleanupOldLogs, Instant.now(Clock.systemUTC()).plusMillis(1000));
			
			// Handle events on a separate thread
			handleEvents();
		}
	}
	
	/**
	 * A single consumer runs the queued tasks one at a time, in queue order. An interrupt is
	 * swallowed so the loop checks running again; after shutdown the loop ends on the next
	 * interrupt or task. Any other exception is logged and the loop goes on, but a future the
	 * failed task would have completed is left pending.
	 */
	private void handleEvents() {
		thread = new Thread(() -> {
			while (running.get()) {
				try {
					eventQueue.take().run();
				} catch (InterruptedException e) {
					// ignore
				} catch (Exception e) {
					logger.error("RRAService: Unhandled processing error", e);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Handles a decoded DTMF string. An exact match pulses the command's outputs. Then, if the
	 * link is down, the first LINKDOWN-triggered clip plays without a replay timer; otherwise the
	 * command's bits are sent as momentary controls. A string that matches no command is ignored.
	 */
	private class DtmfCommandListener implements DtmfCommandEventListener {
		@Override
		public void onCommandReceived(String newCommand) {
			eventQueue.offer(() -> {
				logger.trace("Task: onCommandReceived {}", newCommand);
				logger.debug("Received DTMF Command: {}", newCommand);
				DtmfCommand matchingCommand = dtmfCommands.get(newCommand);
				if (matchingCommand != null) {
					// Include digital outputs with all matching DTMF commands
					logger.info("Received supported DTMF command: {}", matchingCommand);
					mainLogger.info("Received supported DTMF command\n\tCommand:\t{}", matchingCommand.getCommand());
					List<String> digoutIds = matchingCommand.getDigitalOutputs();
					// Outputs are pulsed whatever the link state, before the link is checked.
					if (digoutIds.size() > 0) {
						logger.info("Driving digital outputs momentarily: {}", digoutIds);
						outputs.setStateMomentarily(matchingCommand.getDigitalOutputs());
					}
					if (!getWaysideControllerLinkStatus()) {
						logger.warn("Link with wayside controller down. Cannot send controls for command: {}", matchingCommand);
						
						// play audio if linkdown is a trigger
						for (AudioClip audioClip : audioClips.values()) {
							if (audioClip.getEventTrigger().equals("LINKDOWN")) {
								logger.info("Audio {} triggered by LINKDOWN condition", audioClip.getId());
								playAudioClip(audioClip.getId(), false);
								// The break means at most one LINKDOWN clip plays per command: the
								// first one in configuration order.
								break;
							}
						}
					} else {
						BitSet commandBitSet = matchingCommand.getBits();
						if (commandBitSet.cardinality() > 0) {
							logger.info("Sending controls to wayside controller: {}", BitSetUtil.toString(commandBitSet));
							// The same set serves as value and mask, so only the command's own
							// bits are pulsed. A command with no bits sends nothing.
							waysideController.setMomentaryControls(commandBitSet, commandBitSet);
						}
					}
				}
			});
		}
	}
	
	private class InputListener implements InputEventListener {
		@Override
		public void onInputState(List<Pair<String, Boolean>> inputStates) {
			eventQueue.offer(() -> {
				logger.trace("Task: onInputState");
				// The constructor argument only sizes the set; it does not limit which bits can be
				// set.
				BitSet controls = new BitSet(waysideController.getNumControls());
				BitSet mask = new BitSet(waysideController.getNumControls());
				boolean controlsUpdated = false;
				for (Pair<String, Boolean> inputState : inputStates) {
					String inputID = inputState.getLeft();
					boolean state = inputState.getRight();
					logger.debug("Input: {}  State: {}", inputID, state);
					DigitalInput matchingInput = digitalInputs.get(inputID);
					if (matchingInput != null) {
						// Logs only actual changes; repeated reports of the same state pass
						// silently.
						if (state != matchingInput.getState()) {
							logger.info("NV Input State Change: {}:{} [new state: {}]", matchingInput.getId(), matchingInput.getMnemonic(), state);
							mainLogger.info("NV Input State Change\n\t{} ({}) = {}", matchingInput.getId(), matchingInput.getMnemonic(), (state ? "T" : "F"));
						}
						
						if (state && !matchingInput.getState()) {
							// play audio if this is an off->on transition 
							for (AudioClip audioClip : audioClips.values()) {
								if (audioClip.getDigitalInputs().contains(inputID)) {
									logger.info("Audio {} triggered by input {}", audioClip.getId(), inputID);
									playAudioClip(audioClip.getId(), true);
									break;
								}
							}
						}
						matchingInput.setState(state);
						// Bits are added to the mask even when the state did not change, so each
						// report restates those bits.
						mask.or(matchingInput.getBits());
					}
				}
				// compareAndSet clears the flag, so the HEALTH bits join the mask once per raised
				// request.
				if (needControlUpdateForHealth.compareAndSet(true, false)) {
					SystemStateInput matchingInput = stateInputs.get("HEALTH");
					if (matchingInput != null && matchingInput.getBits().cardinality() > 0) {
						mask.or(matchingInput.getBits());
					}
				}
				// With an empty mask, nothing is sent. This happens when no reported input is
				// known and has bits, and health is not flagged.
				if (mask.cardinality() > 0) {
					controlsUpdated = true;
					digitalInputs.entrySet().stream().filter(e -> e.getValue().getState())
						.forEach(e -> controls.or(e.getValue().getBits()));
					stateInputs.entrySet().stream().filter(e -> e.getValue().getState())
						.forEach(e -> controls.or(e.getValue().getBits()));
				}
				if (controlsUpdated) {
					logger.info("New wayside controls: {}", BitSetUtil.toString(controls));
					waysideController.setMaintainedControls(controls, mask);
				}
			});
		}
		
		/**
		 * Called when an active input's bits are reassigned, with the bits it drove before. The
		 * mask covers only those old bits, so the controller clears the ones that no active input
		 * still drives, and keeps any still set by another input. For example, old {3} and new {4}
		 * with no other input on bit 3 clears bit 3. The new bits are left to later onInputState
		 * calls.
		 */
		private void onInputBitUpdate(String inputID, boolean state, BitSet oldBits) {
			BitSet controls = new BitSet(waysideController.getNumControls());
			BitSet mask = new BitSet(waysideController.getNumControls());
			// Looked up in the rebuilt map. An unknown id leaves the mask empty, so the send
			// changes no control.
			DigitalInput matchingInput = digitalInputs.get(inputID);
			if (matchingInput != null) {
				logger.info("NV Input Update: {}:{} [state: {}]", matchingInput.getId(), matchingInput.getMnemonic(), state);
				mask.or(oldBits);
			}
			digitalInputs.entrySet().stream().filter(e -> e.getValue().getState())
				.forEach(e -> controls.or(e.getValue().getBits()));
			stateInputs.entrySet().stream().filter(e -> e.getValue().getState())
				.forEach(e -> controls.or(e.getValue().getBits()));
			logger.info("New wayside controls: {}", BitSetUtil.toString(controls));
			waysideController.setMaintainedControls(controls, mask);
		}
		
		/**
		 * Works like onInputBitUpdate, but for a system state input: it clears the old bits that
		 * are no longer driven by any active input.
		 */
		private void onSystemStateInputBitUpdate(String inputID, boolean state, BitSet oldBits) {
			BitSet controls = new BitSet(waysideController.getNumControls());
			BitSet mask = new BitSet(waysideController.getNumControls());
		
			SystemStateInput matchingInput = stateInputs.get(inputID);
			if (matchingInput != null) { 
				logger.info("System State Input Update: {} [state: {}]", matchingInput.getId(), state);
				mask.or(oldBits);
			}
					
			digitalInputs.entrySet().stream().filter(e -> e.getValue().getState()).forEach(e -> controls.or(e.getValue().getBits()));
			stateInputs.entrySet().stream().filter(e -> e.getValue().getState()).forEach(e -> controls.or(e.getValue().getBits()));

			logger.info("New wayside controls: {}", BitSetUtil.toString(controls));
			waysideController.setMaintainedControls(controls, mask);
		}
	}
	
	/**
	 * The last known value of every indication bit, built up across partial updates. It is read by
	 * the indication listener and by isIndicationTriggerActive for replays.
	 */
	private final BitSet currentIndications = new BitSet();

	/**
	 * Registered once per controller instance. Its mask asks for every indication bit the
	 * controller has.
	 */
	private class WaysideIndicationListener implements IndicationListener {
		private final BitSet indicationBitMask;
		
		WaysideIndicationListener() {
			indicationBitMask = new BitSet(waysideController.getNumIndications());
			// Sets bits 0 to n-1, exclusive of n; a controller with zero indications gives an
			// empty mask.
			indicationBitMask.set(0, waysideController.getNumIndications());
		}
		
		@Override
		public BitSet getIndicationBitMask() {
			return indicationBitMask;
		}

		@Override
		public void onIndications(BitSet indicationBits, BitSet indicationMask) {
			eventQueue.offer(() -> {
				logger.trace("Task: onIndications: {} {}", BitSetUtil.toString(indicationBits), BitSetUtil.toString(indicationMask));
				logIndicationDifferences(currentIndications, indicationBits, indicationMask);
				indicationBits.and(indicationMask);
				
				// The snapshot must be taken before the merge below; afterwards the old values are
				// gone.
				BitSet currentIndicationSet = (BitSet)currentIndications.clone();

				// save indications
				currentIndications.andNot(indicationMask);
				currentIndications.or(indicationBits);
				
				// Build list of new output states
				List<Pair<String, Boolean>> outputChanges = new ArrayList<Pair<String, Boolean>>();
				for (DigitalOutput digitalOutput : digitalOutputs.values()) {
					// An output goes true when any of its bits is set in this update; otherwise it
					// goes false.
					if (digitalOutput.getBits().intersects(indicationBits)) {
						// Once shutdown has cleared running, the list stays empty, so setState
						// receives no changes.
						if (running.get()) {
							// only add output changes while running
							outputChanges.add(Pair.of(digitalOutput.getId(), true));
						}
					} else {
						if (running.get()) {
							// only add output changes while running
							outputChanges.add(Pair.of(digitalOutput.getId(), false));
						}
					}
				}
				
				// Apply new output states
				outputs.setState(outputChanges);
				
				for (AudioClip audioClip : audioClips.values()) {
					BitSet bitSet = audioClip.getBits();				
					if (bitSet.intersects(indicationBits)) {
						for(int i=bitSet.nextSetBit(0); i>=0; i=bitSet.nextSetBit(i+1)) {
							// Fires on the lowest clip bit that was clear and is now set. The
							// return ends the whole task, so at most one clip plays per update.
							// The log is 1-based: bit index 4 is reported as "bit 5".
							if (indicationBits.get(i) && !currentIndicationSet.get(i)) {
								logger.info("Audio {} triggered by bit {}", audioClip.getId(), i+1);
								playAudioClip(audioClip.getId(), true);
								return;
							}
						}
					}
				}
			});
		}
		
		/**
		 * XOR against the stored bits, limited to the mask, finds the changed positions. These are
		 * written 1-based, six per line. For example, changed indexes 0 and 9 give "Bit 1 = T" and
		 * "Bit 10 = F". The whole step is skipped when info logging is off.
		 */
		private void logIndicationDifferences(BitSet currentIndications, BitSet indicationBits, BitSet indicationMask) {
			if (mainLogger.isInfoEnabled()) {
				// determine indications that have changed
				BitSet changedIndications = (BitSet) currentIndications.clone();
				changedIndications.xor(indicationBits);
				changedIndications.and(indicationMask);
				if (changedIndications.cardinality() > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("Changed Indications from Wayside Controller\n");
					int j = 0;
					for(int i=changedIndications.nextSetBit(0); i>=0; i=changedIndications.nextSetBit(i+1)) {
						if (j >= 6) {
							sb.append("\n");
							j = 0;
						}
						sb.append(String.format("\tBit %d\t= %s", i+1, (indicationBits.get(i) ? "T" : "F")));
						j++;
					}
					mainLogger.info(sb.toString());
				}
			}
		}
	}
	
	/**
	 * Queues the new link state so outputs changes it in order with the other tasks.
	 */
	public class LinkListener implements LinkStatusListener {
		@Override
		public void onLinkStatusChange(boolean newStatus) {
			eventQueue.offer(() -> {
				logger.trace("Task: onLinkStatusChange {}", newStatus);
				logger.info("Wayside controller link status changed. New Status: {}", newStatus);
				outputs.setLinkState(newStatus);
			});
		}
	}
	
	/**
	 * Does nothing when the state is unchanged. The flag is set before forceScan, so the scan it
	 * causes includes the HEALTH bits in its mask. The flag is raised even without a HEALTH input;
	 * onInputState then finds none and skips it.
	 */
	private void setHealthStatus(boolean isHealthy) {
		// only modify system state input bits if state has changed
		if (isHealthy != this.isHealthy) {
			this.isHealthy = isHealthy;
			needControlUpdateForHealth.set(true);
			SystemStateInput matchingInput = stateInputs.get("HEALTH");
			if (matchingInput != null) {
				logger.info("System Health State Change: [new state: {}]", isHealthy);
				matchingInput.setState(isHealthy);
				if (matchingInput.getBits().cardinality() > 0) {
					inputMonitor.forceScan();
				}
			}
		}
	}
	
	/**
	 * Runs shutdown after every task already queued, unlike onExit, which calls it at once.
	 */
	public void stop() {
		eventQueue.offer(() -> {
			logger.trace("Task: shutdown");
			shutdown();
		});
	}
	
	/**
	 * Clearing running ends the event loop after the current task and stops indication updates
	 * from writing outputs. The outputs are then cleared. It may run twice, from stop and from
	 * onExit.
	 */
	public void shutdown() {
		logger.info("Remote Radio Activator Service shutting down...");
		mainLogger.info("Remote Radio Activator Service Shutting Down...");
		running.set(false);
		
		// Set all configured digital outputs to false
		logger.info("Clearing all digital outputs");
		outputs.clearAll();
	}
	
	/**
	 * Calls shutdown directly, then interrupts the thread so a blocked take returns and the loop
	 * sees running false.
	 */
	@PreDestroy
	public void onExit() {
		shutdown();
		thread.interrupt();
	}
	
	/**
	 * The only check is a length of exactly 17 bytes. Bytes 8, 9 and 10 are read as signed values,
	 * so bytes 1, 2 and 3 give "1.2.3", and a byte of 0xFF would show as -1. The version is stored
	 * on every message but logged at info level only once.
	 */
	public class RiVersionHandler implements RiVersionMessageHandler {
		private static final int RI_REPORT_VERSION_INFO_MSG_LENGTH = 17;
		private boolean hasLoggedVersion = false;
		
		@Override
		public void handleVersionMessage(byte[] message, int length) {
			eventQueue.offer(() -> {
				logger.trace("Task: handleVersionMessage");
				if (validateMessage(message, length)) {
					short majorVersion = message[8];
					short minorVersion = message[9];
					short patchVersion = message[10];
					String riVersion = majorVersion + "." + minorVersion + "." + patchVersion;
					if (!hasLoggedVersion) {
						mainLogger.info("Radio Interface Detected...\n\tVersion:\t{}", riVersion);
						logger.info("RI SW Version: {}", riVersion);
						hasLoggedVersion = true;
					}
					logger.trace("RI SW Version: {}", riVersion);
					info.setRiSwVersion(riVersion);
				}
			});
		}
		
		private boolean validateMessage(byte[] message, int length) {
			// message must be proper length
			if (length != RI_REPORT_VERSION_INFO_MSG_LENGTH) {
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Accepts only 43-byte messages. It reads three big-endian signed 16-bit values, at bytes
	 * 12-13, 18-19 and 24-25, scales them, and stores the results in Info.
	 */
	public class MetricsHandler implements RiMetricsHandler {
		private static final int RI_REPORT_METRICS_MSG_LENGTH = 43;
		
		@Override
		public void handleMetricsMessage(byte[] message, int length) {
			eventQueue.offer(() -> {
				logger.trace("Task: handleMetricsMessage");
				if (validateMessage(message, length)) {
					// The high byte keeps its sign and the low byte is masked to 0-255. For
					// example, bytes 0x08 and 0x00 give 2048.
					short adc1Average = (short) ((message[12] << 8) + (message[13] & 0xFF));
					short adc3Average = (short) ((message[18] << 8) + (message[19] & 0xFF));
					short adc4Average = (short) ((message[24] << 8) + (message[25] & 0xFF));
					// For example, a raw value of 2048 gives 2048 / 4096 * 3.3 * 11 = 18.15 for v1
					// and v2. v3 has no factor of 11, so 2048 gives 1.65.
					double v1 = ((double)adc1Average / 4096 * 3.3 * 11);
					double v2 = ((double)adc3Average / 4096 * 3.3 * 11);
					double v3 = ((double)adc4Average / 4096 * 3.3);
					info.setRiVoltages(v1, v2, v3);
					logger.trace("Received voltage info from RI: {} {} {}", v1, v2, v3);
				}
			});
		}
		
		private boolean validateMessage(byte[] message, int length) {
			// message must be proper length
			if (length != RI_REPORT_METRICS_MSG_LENGTH) {
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Reads an unsigned big-endian file count at bytes 10-11. The ids follow in 6-byte entries
	 * from byte 12, each id being that entry's first two bytes, big-endian. A count of 2 reads ids
	 * at bytes 12-13 and 18-19. A message shorter than 14 bytes is ignored and the previous list
	 * is kept.
	 */
	public class RiAudioTOCMessageHandler implements RiAudioFileTOCMessageHandler {
		private static final int RI_AUDIO_TOC_MIN_MSG_LENGTH = 14;
		private boolean hasLoggedTOC = false;
		
		@Override
		public void handleAudioFileTOCMessage(byte[] message, int length) {
			eventQueue.offer(() -> {
				logger.trace("Task: handleAudioFileTOCMessage");
				List<Integer> audioFileIDs = new ArrayList<Integer>();
				if (validateMessage(message, length)) {
					// use int as Java doesn't have unsigned short
					int numAudioFiles = ((message[10] & 0xFF) << 8) + (message[11] & 0xFF);
					for (int i = 0; i < numAudioFiles; i++) {
						// If the count points past the array, the read throws; the loop logs the
						// error and audioFileIdList keeps its previous contents.
						audioFileIDs.add(((message[12 + (6 * i)] & 0xFF) << 8) + (message[12 + (6 * i) + 1] & 0xFF));
					}
					if (!hasLoggedTOC) {
						logger.debug("RI Audio TOC: Num Files: {}, IDs: {}", numAudioFiles, audioFileIDs);
						hasLoggedTOC = true;
					}
					logger.trace("RI Audio TOC: Num Files: {}, IDs: {}", numAudioFiles, audioFileIDs);
					// The whole list is replaced rather than changed, so a task reading the old
					// list never sees a half-built one.
					audioFileIdList = audioFileIDs;
				}
			});
		}
		
		private boolean validateMessage(byte[] message, int length) {
			// length must be at least 14 bytes
			if (length < RI_AUDIO_TOC_MIN_MSG_LENGTH) {
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * False when no controller exists, as well as when its link is down.
	 */
	public boolean getWaysideControllerLinkStatus() {
		return waysideController != null && waysideController.getLinkStatus();
	}

	/**
	 * Result codes: 0 means added, 2 means a blank command or one not made only of digits, '#' and
	 * '*', 3 means the bit spec did not parse, 4 means the command already exists, and 1 means the
	 * config update failed. For example, " 12# " is trimmed to "12#" and accepted, while "12A"
	 * gives 2. A blank bit spec is stored as "".
	 */
	public Future<Integer> addDtmfCommand(String command, String bitSpec, String digoutId) {
		logger.info("Add DTMF Command: {} {} {}", command, bitSpec, digoutId); 
		CompletableFuture<Integer> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: addDtmfCommand {} {}", command.trim(), bitSpec);
			int returnValue = 0; 
			// validate properties of the new DTMF command
			String cmd = command.trim();
			if (cmd.length() == 0) {
				returnValue = 2;
			} else {
				Pattern commandPattern = Pattern.compile("^[\\d#*]+$");
				if (!commandPattern.matcher(cmd).matches()) {
					returnValue = 2;
				} 
			}
			if (returnValue == 0) {
				String bits = "";
				if (bitSpec.trim().length() > 0) {
					try {
						// expand followed by extract both checks and normalises the spec; any
						// exception counts as a bad spec.
						bits = Range.extract(Range.expand(bitSpec));
					} catch (Exception e) {
						returnValue = 3;
					}
				}
				if (returnValue == 0) {
					// validate if the new command exists
					if (dtmfCommands.containsKey(cmd)) {
						// command already exists
						returnValue = 4;
					} 
					if (returnValue == 0) {
						try {
							rraConfig.addDtmfCommand(cmd, bits, digoutId);
							// The map is rebuilt only after the config change succeeds, so a
							// failed persist leaves the in-memory set unchanged.
							updateDtmfCommandSet(rraConfig);
						} catch (Exception e) {
							logger.error("DTMF Command creation error: {}", e.getMessage());
							returnValue = 1;
						}
					}
				}
			}
			response.complete(returnValue);
		});
		return response;
	}
	
	/**
	 * The command is matched exactly, without trimming. The result is false when it is absent or
	 * when config deletion throws. On success the entry is removed from the current map rather
	 * than rebuilt.
	 */
	public Future<Boolean> deleteDtmfCommand(String command) {
		logger.info("Delete DTMF Command: {}", command);
		CompletableFuture<Boolean> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: deleteDtmfCommand {}", command);
			boolean deletedCommand = false;
			if (dtmfCommands.containsKey(command)) {
				// command exists, so process delete request
				try {
					rraConfig.deleteDtmfCommand(command);
					dtmfCommands.remove(command);
					deletedCommand = true;
				} catch (Exception e) {
					logger.error("DTMF Command deletion error: {}", e.getMessage());
				}
			}
			response.complete(deletedCommand);
		});
		return response;
	}
	
	/**
	 * Result codes: 0 means updated, 3 means a bad bit spec, 5 means no such command, and 1 means
	 * the config update failed. Unlike add, the command is neither trimmed nor pattern-checked; it
	 * must match an existing key exactly.
	 */
	public Future<Integer> updateDtmfCommand(String command, String bitSpec, String digoutId) {
		logger.info("Modify DTMF Command: {} {} {}", command, bitSpec, digoutId);
		CompletableFuture<Integer> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: updateDtmfCommand {} {}", command, bitSpec);
			int returnValue = 0; 
			String bits = "";
			if (bitSpec.trim().length() > 0) {
				try {
					bits = Range.extract(Range.expand(bitSpec));
				} catch (Exception e) {
					returnValue = 3;
				}
			}
			if (returnValue == 0) {
				// validate if the exist command exists
				if (!dtmfCommands.containsKey(command)) {
					// command doesn't exist
					returnValue = 5;
				} else {
					// process update request
					try {
						rraConfig.updateDtmfCommand(command, bits, digoutId);
						updateDtmfCommandSet(rraConfig);
					} catch (Exception e) {
						logger.error("DTMF Command update error: {}", e.getMessage());
						returnValue = 1;
					}
				}
			}
			response.complete(returnValue);
		});
		return response;
	}
	
	/**
	 * Result codes are the same as for updateDtmfCommand. After the config change, the map is
	 * rebuilt, each input's state is carried over from the old map by id, and the old bits are
	 * cleared if the input was active. Health is then flagged and a scan forced, so later scans
	 * send the current assignment.
	 */
	public Future<Integer> updateDigitalInput(String inputID, String mnemonic, String bitSpec) {
		logger.info("Modify Digital Input: {} {} {}", inputID, mnemonic, bitSpec);
		CompletableFuture<Integer> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: updateDigitalInput {} {} {}", inputID, mnemonic, bitSpec);
			int returnValue = 0; 
			String bits = "";
			if (bitSpec.trim().length() > 0) {
				try {
					bits = Range.extract(Range.expand(bitSpec));
				} catch (Exception e) {
					returnValue = 3;
				}
			}
			if (returnValue == 0) {
				DigitalInput matchingInput = digitalInputs.get(inputID);
				if (matchingInput == null) {
					// digital input doesn't exist
					returnValue = 5;
				} 
				if (returnValue == 0) {
					// process update request
					try {
						rraConfig.updateDigitalInput(inputID, mnemonic, bits);
						// State and bits are read before the rebuild, so they describe the
						// assignment that was in force.
						boolean currentState = matchingInput.getState();
						BitSet currentBits = matchingInput.getBits();
						Map<String, DigitalInput> previousInputs = digitalInputs;
						updateDigitalInputSet(rraConfig);
						// The copy assumes that every id in the rebuilt map existed before. A
						// missing id throws, and the result becomes 1.
						digitalInputs.forEach((id, input) -> input.setState(previousInputs.get(id).getState()));
						
						// Only an active input with bits can have set controls that now need
						// clearing.
						if (currentState && currentBits.cardinality() > 0) {
							inputListener.onInputBitUpdate(inputID, currentState, currentBits);
						}
						needControlUpdateForHealth.set(true);
						inputMonitor.forceScan();
					} catch (Exception e) {
						logger.error("Digital Input update error: {}", e.getMessage());
						returnValue = 1;
					}
				}
			}
			response.complete(returnValue);
		});
		return response;
	}
	
	/**
	 * Mirrors updateDigitalInput for system state inputs, with the same result codes and the same
	 * order of rebuild, state carry-over, bit clearing and forced scan.
	 */
	public Future<Integer> updateSystemStateInput(String inputID, String bitSpec) {
		logger.info("Modify System State Input: {} {}", inputID, bitSpec);
		CompletableFuture<Integer> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: updateSystemStateInput {} {}", inputID, bitSpec);
			int returnValue = 0;
			String bits = "";
			if (bitSpec.trim().length() > 0) {
				try {
					bits = Range.extract(Range.expand(bitSpec));
				} catch (Exception e) {
					returnValue = 3;	
				}
			} 
			if (returnValue == 0) {
				SystemStateInput matchingInput = stateInputs.get(inputID);
				if (matchingInput == null) {
					// system state input doesn't exist
					returnValue = 5;
				}
				if (returnValue == 0) {
					// process update request
					try {	
						rraConfig.updateSystemStateInput(inputID, bits);
						boolean currentState = matchingInput.getState();
						BitSet currentBits = matchingInput.getBits();
						Map<String, SystemStateInput> previousInputs = stateInputs;
						updateSystemStateInputSet(rraConfig);
						stateInputs.forEach((id, input) -> input.setState(previousInputs.get(id).getState()));
						
						if (currentState && currentBits.cardinality() > 0) {
							inputListener.onSystemStateInputBitUpdate(inputID, currentState, currentBits);
						}
						needControlUpdateForHealth.set(true);
						inputMonitor.forceScan();
					} catch (Exception e) {
						logger.error("System State Input update error: {}", e.getMessage());
						returnValue = 1;
					}
				}
			}
			response.complete(returnValue);
		});
		return response;
	}
	
	/**
	 * The first check rejects the request at once when an operation is already running. The
	 * compareAndSet on the event thread is the real claim, because another operation may start in
	 * between. The squelch level is sent only when it differs from the last one read. The future
	 * completes once the job is submitted, not when programming ends, so callers poll
	 * getRadioProgramStatus.
	 */
	public Future<Void> programRadio(int aarChannel, int squelchLevel) throws RraServiceException {
		logger.info("Program radio to AAR channel: {}  Squelch Level: {}", aarChannel, squelchLevel);
		CompletableFuture<Void> response = new CompletableFuture<>();
		if (interfacingWithRadio.get()) {
			response.completeExceptionally(new RraServiceException(4, "Radio programming operation in progress"));
			return response;
		}
		eventQueue.offer(() -> {
			logger.trace("Task: programRadio {} {}", aarChannel, squelchLevel);
			if (interfacingWithRadio.compareAndSet(false, true)) {
				if (squelchLevel != radioSquelchLevel) {
					threadPool.submit(new RadioProgrammer(aarChannel, squelchLevel, new RadioProgrammingListener()));
				} else {
					threadPool.submit(new RadioProgrammer(aarChannel, new RadioProgrammingListener()));
				}
				response.complete(null);
			} else {
				response.completeExceptionally(new RraServiceException(4, "Radio programming operation in progress"));
			}
		});
		return response;
	}
	
	/**
	 * "pending" covers radio reads as well as programming, since both hold interfacingWithRadio.
	 */
	public String getRadioProgramStatus() {
		if (interfacingWithRadio.get()) {
			return "pending";
		}
		return lastRadioProgramStatus ? "succeeded" : "failed";
	}
	
	public Pair<String, String> getCurrentRadioChannels() {
		return Pair.of(radioRxChannel != null ? radioRxChannel : "", 
				radioTxChannel != null ? radioTxChannel : "");
	}
	
	public Integer getCurrentRadioSquelchLevel() {
		return radioSquelchLevel;
	}
	
	/**
	 * Success and failure both record the outcome and clear the cached radio parameters. The flag
	 * is released before determineCurrentRadioChannels, because that method claims it again with
	 * compareAndSet to start a fresh read.
	 */
	public class RadioProgrammingListener implements RadioProgrammingCompletionListener {
		@Override
		public void onRadioProgramSucceeded() {
			eventQueue.offer(() -> {
				logger.trace("Task: onRadioProgramSucceeded");
				lastRadioProgramStatus = true;
				radioRxChannel = null;
				radioTxChannel = null;
				radioSquelchLevel = 0;
				interfacingWithRadio.set(false);
				determineCurrentRadioChannels();
			});
		}
		@Override
		public void onRadioProgramFailed(int errorCode) {
			eventQueue.offer(() -> {
				logger.trace("Task: onRadioProgramFailed {}", errorCode);
				lastRadioProgramStatus = false;
				radioRxChannel = null;
				radioTxChannel = null;
				radioSquelchLevel = 0;
				interfacingWithRadio.set(false);
				determineCurrentRadioChannels();
			});
		}
	}
	
	/**
	 * Stores the values read, or clears them on failure, and releases the flag claimed in
	 * determineCurrentRadioChannels.
	 */
	public class RadioReadListener implements RadioReadCompletionListener {
		@Override
		public void onRadioReadSucceeded(String rxChannel, String txChannel, int squelchLevel, int muteTurnOnTolerance) {
			eventQueue.offer(() -> {
				logger.trace("Task: onRadioReadSucceeded {} {} {} {}", rxChannel, txChannel, squelchLevel, muteTurnOnTolerance);
				logger.debug("Current radio params: RX:{} TX:{} Squelch:{}", rxChannel, txChannel, squelchLevel);
				radioRxChannel = rxChannel;
				radioTxChannel = txChannel;
				radioSquelchLevel = squelchLevel;
				interfacingWithRadio.set(false);
			});
		}

		@Override
		public void onRadioReadFailed(int errorCode) {
			eventQueue.offer(() -> {
				logger.trace("Task: onRadioReadFailed {}", errorCode);
				logger.debug("Failure reading current radio channels: {}", errorCode);
				radioRxChannel = null;
				radioTxChannel = null;
				radioSquelchLevel = 0;
				interfacingWithRadio.set(false);
			});
		}
	}
	
	/**
	 * Starts no read while another radio operation holds the flag; the read listener releases it.
	 */
	private void determineCurrentRadioChannels() {
		if (interfacingWithRadio.compareAndSet(false, true)) {
			threadPool.submit(new RadioReader(new RadioReadListener()));
		}
	}
	
	/**
	 * Result codes: 2 means an id outside 1 to 65534, 3 means a bad bit spec, and 4 means a
	 * duplicate id. On acceptance, 0 is pushed to the emitter at once and the emitter stays open
	 * for AudioCompletionListener. On rejection, the code is sent and the emitter is completed.
	 * The returned future reports only the start of processing, not the final store result.
	 */
	public Future<Integer> addAudioClip(int clipID, MultipartFile audioFile, String bitSpec,
			String diginId, String eventTrigger, int repeatPeriod, String transactionID,
			SseEmitter uploadTracker) {
		logger.info("Add Audio Clip: {} {} {} {}",
				clipID, audioFile.getOriginalFilename(), bitSpec, diginId); 
		CompletableFuture<Integer> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: addAudioClip: {} {} {} {} {}",
					clipID, audioFile.getOriginalFilename(), bitSpec, diginId, transactionID);
			int returnValue = 0; 
			try {
				// validate properties of the audio clip
				if (clipID <= 0 || clipID >= 65535) {
					returnValue = 2;
				}
				
				if (returnValue == 0) {
					if (bitSpec.trim().length() > 0) {
						try {
							// The parsed result is discarded; only parse success is checked, and
							// the raw bitSpec goes to the file handler.
							Range.extract(Range.expand(bitSpec));
						} catch (Exception e) {
							returnValue = 3;
						}
					}
				} 
				
				if (returnValue == 0) {
					// validate if audio clip exists
					if (audioClips.containsKey(String.valueOf(clipID))) {
						// audio clip ID already exists
						returnValue = 4;
					} 
					if (returnValue == 0) {
						// Return to the user immediately that operation started. The result is sent later when upload and processing completes
						if (uploadTracker != null) {
							uploadTracker.send(SseEmitter.event().name(transactionID).data(returnValue));
						}
						audioFileHandler.processAudioFile(clipID, audioFile, bitSpec, diginId, eventTrigger,
								repeatPeriod, new AudioCompletionListener(transactionID, uploadTracker));
					}
				} 
				
				// Issue encountered with adding the new clip
				if (returnValue != 0) {
					// Not an async process anymore, send response and complete connection
					if (uploadTracker != null) {
						uploadTracker.send(SseEmitter.event().name(transactionID).data(returnValue));
						uploadTracker.complete();
					}
				}
				response.complete(returnValue);
			} catch (Exception e) {
				if (uploadTracker != null) {
					uploadTracker.completeWithError(e);
				}
				response.completeExceptionally(e);
			}
		});
		return response;
	}
	
	/**
	 * Bound to one upload, so the final code reaches the same event name on the same emitter.
	 */
	public class AudioCompletionListener implements AudioFileCompletionListener {
		private final String transactionID;
		private final SseEmitter uploadTracker;
		
		public AudioCompletionListener(String transactionID, SseEmitter uploadTracker) {
			this.transactionID = transactionID;
			this.uploadTracker = uploadTracker;
		}
		
		@Override
		public void onAudioFileStoreSucceeded(AudioClip audioClip) {
			eventQueue.offer(() -> {
				logger.trace("Task: onAudioFileStoreSucceeded {}", audioClip.getId());
				logger.info("Upload of audio clip {} succeeded", audioClip.getId());
				int trackerCode = 42;
				try {
					audioConfig.addAudioClip(audioClip.getId(), audioClip.getFilename(),
						audioClip.getBitSpec(), audioClip.getDigitalInputs(), audioClip.getEventTrigger(), audioClip.getRepeatPeriod()); 
					audioClip.setConfiguredOnRRA(true);
					audioClip.registerReplayTimeoutListener(RraService.this);
					audioClips.put(audioClip.getId(), audioClip);
					audioFileIdList.add(Integer.parseInt(audioClip.getId()));
					riCommLink.sendRequestAudioFileTableOfContentsMessage();
				} catch (Exception e) {
					logger.error("Audio clip creation error: {}", e.getMessage());
					trackerCode = 43 + AudioFileCompletionListener.AUDIO_UPLOAD_FAILED;
				}
				
				if (uploadTracker != null) {
					try {
						uploadTracker.send(SseEmitter.event().name(transactionID).data(trackerCode));
					} catch (Exception e) {
						// ignore
					} finally {
						uploadTracker.complete();						
					}
				}
			});
		}

		@Override
		public void onAudioFileStoreFailed(AudioClip audioClip, int errorCode) {
			eventQueue.offer(() -> {
				logger.trace("Task: onAudioFileStoreFailed {}", audioClip.getId());
				logger.error("Upload of audio clip {} failed: {}", audioClip.getId(), errorCode);
				if (uploadTracker != null) {
					try {
						uploadTracker.send(SseEmitter.event().name(transactionID).data(43 + errorCode));
					} catch (Exception e) {
						// ignore
					} finally {
						uploadTracker.complete();						
					}
				}
			});
		}
	}
	
	/**
	 * The config is deleted first. If that throws, the radio interface is not told and the clip
	 * stays in the map, so the result is false. The id stays in audioFileIdList until the next
	 * table-of-contents reply replaces the list.
	 */
	public Future<Boolean> deleteAudioClip(int clipID) {
		logger.info("Delete Audio Clip: {}", clipID);
		CompletableFuture<Boolean> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: deleteAudioClip: {}", clipID);
			boolean deletedClip = false;
			if (audioClips.containsKey(String.valueOf(clipID))) {
				// audio clip exists, so process delete request
				try {
					audioConfig.deleteAudioClip(String.valueOf(clipID));
					riCommLink.sendDeleteAudioFileMessage(clipID);
					audioClips.remove(String.valueOf(clipID));
					deletedClip = true;
				} catch (Exception e) {
					logger.error("Audio clip deletion error: {}", e.getMessage());
				}
			}
			response.complete(deletedClip);
		});
		return response;
	}
	
	/**
	 * Result codes: 0 means updated, 3 means a bad bit spec, 5 means no such clip, and 1 means the
	 * update failed. The existing AudioClip is updated in place from the re-read config entry, so
	 * its replay-timer registration is kept.
	 */
	public Future<Integer> updateAudioClip(String clipID, String bitSpec,
			String diginId, String eventTrigger, int repeatPeriod) {
		logger.info("Modify Audio Clip: {} {} {} {} {}",
				clipID, bitSpec, diginId, eventTrigger, repeatPeriod);
		CompletableFuture<Integer> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: updateAudioClip: {} {} {} {} {}",
					clipID, bitSpec, diginId, eventTrigger, repeatPeriod);
			int returnValue = 0; 
			String bits = "";
			if (bitSpec.trim().length() > 0) {
				try {
					bits = Range.extract(Range.expand(bitSpec));
				} catch (Exception e) {
					returnValue = 3;
				}
			} 
			
			if (returnValue == 0) {
				// validate if the audio clip exists
				if (!audioClips.containsKey(clipID)) {
					// audio clip doesn't exist
					returnValue = 5;
				} 
				if (returnValue == 0) {
					// process update request
					try {
						audioConfig.updateAudioClip(clipID, bits, diginId, eventTrigger, repeatPeriod);
						AudioConfig.AudioClip updatedAudioClipConfig = audioConfig.getAudioClips()
							.stream().filter(clip -> clip.getId().equals(clipID)).findAny().orElse(null);
						audioClips.get(clipID).update(updatedAudioClipConfig);
					} catch (Exception e) {
						logger.error("Audio Clip update error: {}", e.getMessage());
						returnValue = 1;
					}
				}
			}
			response.complete(returnValue);
		});
		return response;
	}
	
    /**
     * A manual play: no replay timer is set. The future completes after audioPlayer has been
     * called.
     */
    public Future<Void> playAudioClip(int clipID) {
       	logger.info("Play Audio Clip: {}", clipID);
       	CompletableFuture<Void> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: playAudioClip {}", clipID);
	       	playAudioClip(String.valueOf(clipID), false);
	       	response.complete(null);
		});
       	return response;
    }
    
	/**
	 * Result codes as for the other updates. The matching DigitalOutput is updated in place, so
	 * the map that outputs holds sees the change. If the config holds no entry with this id after
	 * the update, get throws and the result is 1.
	 */
	public Future<Integer> updateDigitalOutput(String outputID, String mnemonic, String bitSpec) {
		logger.info("Modify Digital Output {} {} {}", outputID, mnemonic, bitSpec);
		CompletableFuture<Integer> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: updateDigitalOutput {} {} {}", outputID, mnemonic, bitSpec);
			int returnValue = 0; 
			String bits = "";
			if (bitSpec.trim().length() > 0) {
				try {
					bits = Range.extract(Range.expand(bitSpec));
				} catch (Exception e) {
					returnValue = 3;
				}
			}
			if (returnValue == 0) {
				DigitalOutput matchingOutput = digitalOutputs.get(outputID);
				// validate if the digital output exists
				if (matchingOutput == null) {
					// digital output doesn't exist
					returnValue = 5;
				} 
				if (returnValue == 0) {
					// process update request
					try {
						rraConfig.updateDigitalOutput(outputID, mnemonic, bits);
						RraConfig.DigitalOutput updatedOutputConfig = rraConfig.getDigitalOutputs()
							.stream().filter(output -> output.getId().equals(outputID)).findFirst().get();
						matchingOutput.update(updatedOutputConfig);
					} catch (Exception e) {
						logger.error("Digital Output update error: {}", e.getMessage());
						returnValue = 1;
					}
				}
			}
			response.complete(returnValue);
		});
		return response;
	}
	
	/**
	 * The press is queued so the reset runs on the event thread. Any failure is logged rather than
	 * passed on.
	 */
	public class ResetToDefaultListener implements DefaultButtonPressHandler {
		
		@Override
		public void handleButtonPress() {
			eventQueue.offer(() -> {
				logger.trace("Task: onDefaultButtonPressed");
				logger.info("Reset to Factory Default trigger detected");
				resetToFactoryDefaults();
			});			
		}

		private void resetToFactoryDefaults() {
			logger.info("Resetting network settings to factory default values");
			try {
				NetworkInterfaceManager.resetToFactoryDefault();
			} catch (Exception e) {
				logger.error("Error resetting network interfaces to factory default state", e);
			}			
		}
	}
	
	/**
	 * true keeps one day of logs and false keeps none. The work goes to LogCleaner on the thread
	 * pool, so failures inside the cleaner are not caught here.
	 */
	public void deleteOldLogs(boolean retainLogsFromLastDay) {
		logger.info("Delete Old Logs: {}", retainLogsFromLastDay);
		eventQueue.offer(() -> {
			logger.trace("Task: deleteOldLogs {}", retainLogsFromLastDay);
			try {
				cleanupOldLogs(retainLogsFromLastDay ? 1 : 0);
			} catch (Exception e) {
				logger.error("Error deleting old logs: {}", e.getMessage());
			}
		});
	}
	
	/**
	 * Both configuration types are checked against their schema. Every warning, error and fatal
	 * error is collected instead of stopping validation. Other file types skip validation. Any
	 * collected message fails the upload with code 2; a name resolving outside the update
	 * directory gives code 6; any other failure gives code 1.
	 */
	public Future<Void> addUpdateFile(MultipartFile updateFile, String fileType) {
		logger.info("Uploading {} file: {}", fileType, updateFile.getOriginalFilename());
		CompletableFuture<Void> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			List<SAXParseException> exceptions = new LinkedList<SAXParseException>();
			try {
				if (fileType != null) {
					if (fileType.equals("RRA Configuration")) {
						SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
						Schema schema = factory.newSchema(new StreamSource(new File("/opt/quest/rra/bin/rra-config.xsd")));
						Validator validator = schema.newValidator();
						// do not resolve external DTDs/entities from the uploaded document
						validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
						validator.setErrorHandler(new ErrorHandler() {
							@Override
							public void warning(SAXParseException exception) { exceptions.add(exception); }
							@Override
							public void fatalError(SAXParseException exception) { exceptions.add(exception); }
							@Override
							public void error(SAXParseException exception) { exceptions.add(exception); }
						});
						StreamSource xmlFile = new StreamSource(updateFile.getInputStream());
						validator.validate(xmlFile);
					} else if (fileType.equals("Wayside Controller Configuration")) {
						SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
						Schema schema = factory.newSchema(new StreamSource(new File("/opt/quest/rra/bin/wayside-controller-config.xsd")));
						Validator validator = schema.newValidator();
						// do not resolve external DTDs/entities from the uploaded document
						validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
						validator.setErrorHandler(new ErrorHandler() {
							@Override
							public void warning(SAXParseException exception) { exceptions.add(exception); }
							@Override
							public void fatalError(SAXParseException exception) { exceptions.add(exception); }
							@Override
							public void error(SAXParseException exception) { exceptions.add(exception); }
						});
						StreamSource xmlFile = new StreamSource(updateFile.getInputStream());
						validator.validate(xmlFile);
					}
				}
				
				// Warnings are collected in the same list, so a warning alone also rejects the
				// file.
				if (exceptions.size() != 0) {
					// error in the xml file
					StringBuilder xmlExceptions = new StringBuilder();
					for (SAXParseException exception : exceptions) {
						xmlExceptions.append(exception.getMessage()).append("\n");
					}
					throw new RraServiceException(2, xmlExceptions.toString());
				} else {
					// process file upload
					Path updateDirectory = Path.of(rraConfig.getUpdateDirectory()).toAbsolutePath().normalize();
					Path newFilePath = updateDirectory.resolve(updateFile.getOriginalFilename()).normalize();
					if (!newFilePath.startsWith(updateDirectory) || newFilePath.equals(updateDirectory)) {
						throw new RraServiceException(6, "Invalid Parameter(s): [File Name]");
					}
					updateFile.transferTo(newFilePath);
					response.complete(null);
				}
			} catch (RraServiceException rraException) {
				response.completeExceptionally(rraException);
			} catch (Exception e) {
				logger.error("RRA Software update error: {}", e.getMessage());
				response.completeExceptionally(new RraServiceException(1, e.getMessage()));
			}
		});
		return response;
	}

	/**
	 * The new parameters are persisted, the old controller is stopped, the service refreshed and
	 * the controller fetched again. Fresh listeners are registered on the new instance. Raising
	 * the health flag and forcing a scan lets the maintained controls be sent again. Invalid
	 * parameters give code 6 and list the failed fields; any exception during the update gives
	 * code 1.
	 */
	public Future<Void> updateWaysideController(Map<String, String> params) {
		logger.info("Update Wayside Controller {}", params);
		CompletableFuture<Void> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: updateWaysideController {}", params);
			List<String> invalidParams = validateWaysideControllerParameters(params);
			if (invalidParams.size() == 0) {
				try {
					// process update request
					logger.info("Updating wayside controller configuration");
					waysideControllerService.updateWaysideController(CONTROLLER_ID, params);
					
					// stop the wayside controller and restart
					logger.info("Stopping existing wayside controller");
					waysideControllerService.stopController(CONTROLLER_ID);
					
					logger.info("Starting new wayside controller");
					waysideControllerService.refresh();
					waysideController = waysideControllerService.getWaysideController(CONTROLLER_ID);
					if (waysideController == null) {
						logger.error("No wayside controller found for RRA!");
					} else {
						// Only re-register for events if wayside controller exists
						waysideController.registerIndicationListener(new WaysideIndicationListener());
						waysideController.registerLinkStatusListener(new LinkListener());
					}
					needControlUpdateForHealth.set(true);
					inputMonitor.forceScan();
					response.complete(null);
				} catch (Exception e) {
					logger.error("Wayside Controller update error: {}", e.getMessage());
					response.completeExceptionally(new RraServiceException(1, e.getMessage()));
				}
			} else {
				// invalid parameters specified
				response.completeExceptionally(new RraServiceException(6, "Invalid Parameter(s): " + invalidParams));
			}
		});
		return response;
	}
	
	/**
	 * Numeric fields must parse and fall in range: unit-addr 1 to 255, ip-port 1 to 65535, word
	 * counts 1 to 128, intervals 100 to 120000. A missing key passes null to parseInt, which
	 * throws, so that field is reported. ip-addr is checked only for presence.
	 */
	private List<String> validateWaysideControllerParameters(Map<String, String> params) {
		List<String> invalidParams = new ArrayList<String>();
		// validate unit address
		try {
			int newUnitAddress = Integer.parseInt(params.get("unit-addr"));
			if (newUnitAddress < 1 || newUnitAddress > 255) {
				invalidParams.add("Unit Address");
			}
		} catch (Exception e) {
			invalidParams.add("Unit Address");
		}
		// validate ip address
		if (!params.containsKey("ip-addr")) {
			invalidParams.add("IP Address");
		}
		// validate udp port
		try {
			int newUdpPort = Integer.parseInt(params.get("ip-port"));
			if (newUdpPort < 1 || newUdpPort > 65535) {
				invalidParams.add("UDP Port");
			}
		} catch (Exception e) {
			invalidParams.add("UDP Port");
		}
		// validate control words
		try {
			int newControlWords = Integer.parseInt(params.get("control-words"));
			if (newControlWords < 1 || newControlWords > 128) {
				invalidParams.add("Control Words");
			}
		} catch (Exception e) {
			invalidParams.add("Control Words");
		}
		// validate indication words
		try {
			int newIndicationWords = Integer.parseInt(params.get("indication-words"));
			if (newIndicationWords < 1 || newIndicationWords > 128) {
				invalidParams.add("Indication Words");
			}
		} catch (Exception e) {
			invalidParams.add("Indication Words");
		}
		// validate recall interval
		try {
			int newRecallInterval = Integer.parseInt(params.get("recall-interval"));
			if (newRecallInterval < 100 || newRecallInterval > 120000) {
				invalidParams.add("Recall Interval");
			}
		} catch (Exception e) {
			invalidParams.add("Recall Interval");
		}
		// validate poll interval
		try {
			int newPollInterval = Integer.parseInt(params.get("poll-interval"));
			if (newPollInterval < 100 || newPollInterval > 120000) {
				invalidParams.add("Poll Interval");
			}
		} catch (Exception e) {
			invalidParams.add("Poll Interval");
		}
		// validate secure poll mode
		try {
			Boolean.parseBoolean(params.get("secure-poll"));
		} catch (Exception e) {
			invalidParams.add("Secure Poll");
		}
		// validate control checkback mode
		try {
			Boolean.parseBoolean(params.get("control-checkback"));
		} catch (Exception e) {
			invalidParams.add("Control Checkback");
		}
		return invalidParams;
	}
	
	/**
	 * Persists the system information fields. Info's name getters read rraConfig live, so they
	 * show the change at once. A failure gives code 1.
	 */
	public Future<Void> updateSystemIdInformation(Map<String, String> params) {
		logger.debug("Modify System ID Information {}", params);
		CompletableFuture<Void> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			// process update request
			try {
				rraConfig.updateSystemInformation(params);
			} catch (Exception e) {
				logger.error("System ID info update error: {}", e);
				response.completeExceptionally(new RraServiceException(1, e.getMessage()));
			}
			response.complete(null);
		});
		return response;
	}
	
	/**
	 * device, ip-addr and netmask are required; gateway is optional and defaults to "". Missing
	 * fields give code 6 with the list, and a failed change gives code 1.
	 */
	public Future<Void> updateNetworkInterface(Map<String, String> params) {
		logger.debug("Modify Network Interface {}", params);
		CompletableFuture<Void> response = new CompletableFuture<>();
		eventQueue.offer(() -> {
			logger.trace("Task: updateNetworkInterface {}", params);
			List<String> invalidParams = validateNetworkInterfaceParameters(params);
			if (invalidParams.size() == 0) {
				try {
					String device = params.get("device");
					String ipAddress = params.get("ip-addr");
					String netmask = params.get("netmask");
					String gateway = params.getOrDefault("gateway", "");
					// process update request
					NetworkInterfaceManager.modifyInterfaceConfig(device, ipAddress, netmask, gateway);
					response.complete(null);
				} catch (Exception e) {
					logger.error("Network Interface update error", e);
					response.completeExceptionally(new RraServiceException(1, e.getMessage()));
				}
			} else {
				// invalid parameters specified
				response.completeExceptionally(new RraServiceException(6, "Invalid Parameter(s): " + invalidParams));
			}
		});
		return response;
	}
	
	/**
	 * Only the presence of each key is checked; the values are passed on unchanged.
	 */
	private List<String> validateNetworkInterfaceParameters(Map<String, String> params) {
		List<String> invalidParams = new ArrayList<String>();
		// validate device
		if (!params.containsKey("device")) {
			invalidParams.add("Network Interface");
		}
		// validate ip address
		if (!params.containsKey("ip-addr")) {
			invalidParams.add("IP Address");
		}
		// validate netmask
		if (!params.containsKey("netmask")) {
			invalidParams.add("Netmask");
		}
		return invalidParams;
	}

	/**
	 * Called from a clip's replay timer and queued. The clip replays and its timer restarts only
	 * while one of its triggers is still active; otherwise the replay chain ends.
	 */
	@Override
	public void onAudioReplayTimeout(String audioClipId) {
		eventQueue.offer(() -> {
			logger.trace("Task: onAudioClipReplayTimeout {}", audioClipId);
			if (isAudioTriggered(audioClipId)) {
				logger.info("Replaying audio clip {}", audioClipId);
				playAudioClip(audioClipId, true);
			}
		});
	}
	
	/**
	 * An unknown id, such as a clip deleted since its timer was set, gives false.
	 */
	private boolean isAudioTriggered(String audioClipId) {
		AudioClip audioClip = audioClips.get(audioClipId);
		if (audioClip != null) {
			return isDiginTriggerActive(audioClip) || isIndicationTriggerActive(audioClip);
		}
		return false;
	}
	
	/**
	 * True when any active digital input is listed by the clip.
	 */
	private boolean isDiginTriggerActive(AudioClip audioClip) {
		return digitalInputs.entrySet().stream().filter(e -> e.getValue().getState())
				.anyMatch(e -> audioClip.getDigitalInputs().contains(e.getKey()));
	}
	
	/**
	 * Uses the stored indication state, so bits last reported as set still count.
	 */
	private boolean isIndicationTriggerActive(AudioClip audioClip) {
		return audioClip.getBits().intersects(currentIndications);
	}
	
	/**
	 * The replay timer is reset only for triggered plays. A missing clip skips the reset but is
	 * still passed to the player.
	 */
	private void playAudioClip(String audioClipId, boolean setReplayTimer) {
		audioPlayer.playAudioClip(audioClipId);
		if (setReplayTimer) {
			AudioClip clip = audioClips.get(audioClipId);
			if (clip != null) {
				clip.resetReplayTimer();
			}
		}
	}
	
	/**
	 * Runs on a scheduler thread. A null serial number leaves the previous value in place.
	 */
	private void getSerialNumber() {
		String serialnumber = RraSystem.getSerialNumber();
		if (serialnumber != null) {
			info.setSerialnum(serialnumber);
		}
	}

	private void cleanupOldLogs(int logFileRetentionInDays) {
		threadPool.submit(new LogCleaner(logFileRetentionInDays));
	}

	/**
	 * Uses the maxHistory of the "global" logger entry as the retention in days; without that
	 * entry, nothing is cleaned.
	 */
	private void cleanupOldLogs() {
		LogConfig.LoggerConfig logParams = logConfig.getLoggerParams().get("global");
		if (logParams != null) {
			cleanupOldLogs(logParams.getMaxHistory());
		}
	}

	/**
	 * Serialised with Jackson, as the JsonFormat annotations show. It mixes cached values set by
	 * the message handlers with values read live from the service, its config and the JVM at call
	 * time.
	 */
	public static class Info {
		private String serverVersion;
		private String riSWVersion;
		private String serialnum;
		private double plus12VRVoltage;
		private double radioVoltage;
		private double voffsVoltage;
		private final RraService rraService;
		
		Info(RraService rraService) {
			this.rraService = rraService;
		}
		
	   public String getComponentName() { return COMPONENT_NAME; }
       public String getComponentVersion() { return serverVersion; }
       public void setRiSwVersion(String version) { riSWVersion = version; }
       /**
        * Shows "?.?.?" until the first valid version message.
        */
       public String getRiSwVersion() { return riSWVersion != null ? riSWVersion : "?.?.?"; }
       public void setSerialnum(String serialnum) { this.serialnum = serialnum; }
       public String getSerialnum() { return serialnum; }
       /**
        * These four read rraConfig at each call, so updates made through updateSystemIdInformation
        * appear at once.
        */
       public String getSystemName() { return rraService.rraConfig.getSystemInformation().getSystemName(); }
       public String getLocationName() { return rraService.rraConfig.getSystemInformation().getLocationName(); }
       public String getRailroadName() { return rraService.rraConfig.getSystemInformation().getRailroadName(); }
		public String getSubdivisionName() { return rraService.rraConfig.getSystemInformation().getSubdivisionName(); }
		public void setRiVoltages(double plus12VRVoltage, double radioVoltage, double voffsVoltage) {
			this.plus12VRVoltage = plus12VRVoltage;
			this.radioVoltage = radioVoltage;
			this.voffsVoltage = voffsVoltage;
		}
		public double getPlus12VRVoltage() { return plus12VRVoltage; }
		public double getRadioVoltage() { return radioVoltage; }
		public double getVoffsVoltage() { return voffsVoltage; }

		/**
		 * The same start instant is shown in the JVM default zone here and in UTC by
		 * getStartTimeUTC.
		 */
		@JsonFormat(pattern = "ddMMMyyyy HH:mm:ss")
		public ZonedDateTime getStartTime() { return rraService.startTime.atZone(ZoneId.systemDefault()); }
		@JsonFormat(pattern = "ddMMMyyyy HH:mm:ss", timezone = "UTC")
		public Instant getStartTimeUTC() { return rraService.startTime; }
		
		@JsonFormat(pattern = "ddMMMyyyy HH:mm:ss")
		public ZonedDateTime getCurrentTime() { return Instant.now().atZone(ZoneId.systemDefault()); }
		@JsonFormat(pattern = "ddMMMyyyy HH:mm:ss", timezone = "UTC")
		public Instant getCurrentTimeUTC() { return Instant.now(); }
		/**
		 * JVM uptime in whole seconds; integer division drops the remainder, so 90500 ms gives 90.
		 */
		public long getUptime() { return ManagementFactory.getRuntimeMXBean().getUptime()/1000; }
		
		/**
		 * Enabled is the controller's own setting, while the link status getter reports whether
		 * the link is currently up; both are false without a controller.
		 */
		public boolean isControllerLinkEnabled() { 
			return rraService.waysideController != null && rraService.waysideController.isEnabled(); 
		}
		public boolean getControllerLinkStatus() { 
			return rraService.waysideController != null && rraService.waysideController.getLinkStatus(); 
		}
       /**
        * The main config identifier, labelled MD5 in the startup log.
        */
       public String getRraConfigVersion() { return rraService.rraConfig.getMD5(); }
       public String getWaysideControllerConfigVersion() {return rraService.waysideControllerService.getConfigId(); }
       public String getTimezone() { return TimeZone.getDefault().getID(); }
	}
}
