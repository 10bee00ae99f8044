/*
 * Runs a serial link to the RI. It builds framed request messages, sends them one at a time and
 * waits for each reply, with a timeout. It turns incoming escaped bytes back into frames and hands
 * each frame to the handler registered for its type. It also streams an audio file to the RI chunk
 * by chunk. One worker thread, created in start(), runs the Runnables in eventQueue in order. The
 * public send methods, the serial listener and the response timers post tasks there, so most
 * shared state (the receive parser, pending responses and the audio sender) is changed on that
 * thread. start() must run before any send, because the send methods do nothing while running is
 * false.
 */
package com.raldaro.rra.bsp;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListenerWithExceptions;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import io.netty.buffer.ByteBufUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

public class RiCommImpl implements RiComm
{
    /**
     * RI serial port device name
     */
    private final static String SERIAL_DEVICE = "/dev/ttymxc4";



    /**
     * RI serial port baud rate
     */
    private final static int SERIAL_BAUD = 115200;
    /**
     * Serial port object
     */
    private SerialPort serialPort;
    /**
     * Starts at 0, so the first number handed out is 1; getNextSequenceNumber handles the wrap.
     */
    private AtomicInteger sequenceNumber = new AtomicInteger();

    private ButtonPressMessageHandler
            buttonPressHandler;
    private RiVersionMessageHandler riVersionHandler;
    private RiAudioFileTOCMessageHandler riAudioTOCHandler;
    private RiMetricsHandler riMetricsHandler;
    /**
     * Its list of unanswered messages is what isReadyToSend checks, so it gates every normal
     * transmission.
     */
    protected final ResponseManager responseManager = new ResponseManager();

    private final static int MESSAGE_QUEUE_SIZE = 5;
    /**
     * Holds encoded messages that could not go out while a reply was pending or audio was being
     * sent. When five are already waiting, offer returns false and the new message is neither
     * queued nor sent.
     */
    private BlockingQueue<RiMessage> messageQueue = new LinkedBlockingQueue<>(MESSAGE_QUEUE_SIZE);


    private final static int EVENT_QUEUE_SIZE = 128;
    /**
     * Work list for the worker thread. Send requests, received byte batches, parsed frames and
     * timer expiries all become tasks here and run one at a time in the order they were offered.
     * With 128 tasks waiting, offer returns false and the new task is not run.
     */
    private BlockingQueue<Runnable> eventQueue = new LinkedBlockingQueue<>(EVENT_QUEUE_SIZE);
    /**
     * Set in start() before the worker thread begins and cleared by the shutdown task; the worker
     * loop and every send entry point check it.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True from the moment a start-audio-write message is transmitted until the transfer ends;
     * while it is set, sendMessage queues all other traffic.
     */
    private final AtomicBoolean sendingAudio = new AtomicBoolean(false);
    /**
     * Claimed by sendAudioFileToRI before the transfer task is queued. A second request is
     * therefore refused even before sendingAudio becomes true.
     */
    private final AtomicBoolean queuedSendAudio = new AtomicBoolean(false);
    private final static Logger logger = LoggerFactory.getLogger("rra");
    private final static Logger debugLogger = LoggerFactory.getLogger("rra.ricomm");
    private TaskScheduler taskScheduler;
    private final static int METRICS_REQUEST_PERIOD = 5;
    private Thread thread;


    public RiCommImpl(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    /**
     * Encodes (if necessary) and transmits a Get Version Info msg to the RI.
     */
    @Override
    public void sendGetVersionInfoMessage()
    {
        // The sequence number is taken now, on the caller's thread, and the frame is built later
        // on the worker thread. The number therefore follows call order, not execution order.
        sendSimpleMessage((byte)RiMessage.GET_VERSION_INFO_MSG_TYPE, (short)(getNextSequenceNumber() & 0xFFFF), (short)0);
    }

    /**
     * Encodes (if necessary) and transmits a Request Audio File Table of Contents msg to the RI.
     */
    @Override
    public void sendRequestAudioFileTableOfContentsMessage()
    {
        // Same path as the version request: a header plus a type byte, with a zero correlation
        // field.
        sendSimpleMessage((byte)RiMessage.GET_AUDIO_TOC_MSG_TYPE, (short)(getNextSequenceNumber() & 0xFFFF), (short)0);
    }


    @Override
    public void sendPlayAudioFileMessage(int clipID)
    {
    	// The whole frame is built inside the task. Here the sequence number is drawn when the
    	// task runs, not when the method is called.
    	if(running.get()) {
    		eventQueue.offer(() -> {
    			debugLogger.debug("Task: sendPlayAudioFileMessage {}", clipID);
    			try (ByteArrayOutputStream out = new ByteArrayOutputStream();
    			        FrameOutputStream frame = new FrameOutputStream(out);
    			        DataOutputStream data = new DataOutputStream(frame))
    			{
    			    byte messageType = RiMessage.PLAY_AUDIO_FILE_MSG_TYPE; // 'P' 0x50
    			    short sequenceNumber = (short)(getNextSequenceNumber() & 0xFFFF);
    			    // The header is written before CRC is enabled, so the length and sequence
    			    // fields are not under the checksum.
    			    writeHeader(data, RiMessage.PLAY_AUDIO_FILE_MSG_LENGTH, // '3' : msg id byte + crc (2 bytes) | '2' : clip id (2 bytes)
    					            sequenceNumber, (short)0);
    				// Only the bytes written between the two enableCRC calls, the type byte and
    				// clip id here, are covered by the checksum.
    				frame.enableCRC(true);
    				data.writeByte(messageType);
    				// Only the low 16 bits of the clip id are sent; for example 70000 goes out as
    				// 4464.
    				data.writeShort((short) (clipID & 0xFFFF));
    				frame.enableCRC(false);
    				data.flush();
    				byte[] packedMsg = out.toByteArray();
    				// May be held in messageQueue instead of being written at once; see
    				// sendMessage.
    				sendMessage(packedMsg, messageType, sequenceNumber);
    			}
    			catch (IOException ioe)
    			{
    			    logger.error("RI communication error: {}", ioe);
    			}
    		});
    	}
    }


    @Override
    public void sendStartAudioWriteMessage(int audioId, long fileLength)
    {
        // Runs on the caller's thread, not as a task. AudioSender.send calls it from inside a
        // worker task.
        debugLogger.debug("sendStartAudioWriteMessage {} {}", audioId, fileLength);
            try (ByteArrayOutputStream out = new ByteArrayOutputStream();
            FrameOutputStream frame = new FrameOutputStream(out);
            DataOutputStream data = new DataOutputStream(frame))
        {
            byte messageType = RiMessage.START_AUDIO_FILE_WRITE_MSG_TYPE; // 'F' 0x46
            short sequenceNumber = (short)(getNextSequenceNumber() & 0xFFFF);
            writeHeader(data, RiMessage.START_AUDIO_FILE_WRITE_MSG_LENGTH, sequenceNumber, (short)0);
            frame.enableCRC(true);
            data.writeByte(messageType);
            data.writeShort((short) (audioId & 0xFFFF));
            // The file length is sent as a 32-bit big-endian int.
            data.writeInt((int)fileLength);
            frame.enableCRC(false);
            data.flush();
            byte[] packedMsg = out.toByteArray();
            // Goes through sendMessage, so if a reply is still pending the start message waits in
            // messageQueue. sendingAudio is set only when the message is actually transmitted.
            sendMessage(packedMsg, messageType, sequenceNumber);
        }
        catch (IOException ioe)
        {
            logger.error("RI communication error: {}", ioe);
        }
    }

    @Override
    public void sendAudioDataMessage(byte[] packet, int length)
    {
        debugLogger.debug("sendAudioDataMessage {}", length);
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             FrameOutputStream frame = new FrameOutputStream(out);
             DataOutputStream data = new DataOutputStream(frame))
        {
            byte messageType = RiMessage.AUDIO_FILE_DATA_PACKET_MSG_TYPE; // 'D' 0x44
            short sequenceNumber = (short)(getNextSequenceNumber() & 0xFFFF);
            // The length counts the type byte and CRC as well as the data: a full 264-byte chunk
            // gives 267.
            short payloadLength = (short)(length + 3); // '3' : msg id byte + crc (2 bytes)
            writeHeader(data, payloadLength,
                    sequenceNumber, (short)0);
            frame.enableCRC(true);
            data.writeByte(messageType);
            /* payload - packet */
            data.write(packet,0,length);
            frame.enableCRC(false);
            data.flush();
            byte[] packedMsg = out.toByteArray();
            // Written straight to the port because sendMessage would queue it while sendingAudio
            // is true, and a transfer needs its data packets to go out.
            transmitMessageToRI(packedMsg, messageType, sequenceNumber); // send packet to RI for writing
        }
        catch (IOException ioe)
        {
            logger.error("RI communication error: {}", ioe);
        }
    }

    @Override
    public void sendDeleteAudioFileMessage(int clipID)
    {
    	if(running.get()) {
    		// Same frame shape as the play request, with the erase type byte and a 16-bit clip id.
    		eventQueue.offer(() -> {
    			debugLogger.debug("Task: sendDeleteAudioFileMessage {}", clipID);
    			try (ByteArrayOutputStream out = new ByteArrayOutputStream();
    			        FrameOutputStream frame = new FrameOutputStream(out);
    			        DataOutputStream data = new DataOutputStream(frame))
    			{
    			    byte messageType = RiMessage.ERASE_AUDIO_FILE_MSG_TYPE; // 'E' 0x45
    			    short sequenceNumber = (short)(getNextSequenceNumber() & 0xFFFF);
    			    writeHeader(data, RiMessage.ERASE_AUDIO_FILE_MSG_LENGTH, // '3' : msg id byte + crc (2 bytes) | '2' : clip id (2 bytes)
    					            sequenceNumber, (short)0);
    				frame.enableCRC(true);
    				data.writeByte(messageType);
    				data.writeShort((short) (clipID & 0xFFFF));
    				frame.enableCRC(false);
    				data.flush();
    				byte[] packedMsg = out.toByteArray();
    				sendMessage(packedMsg, messageType, sequenceNumber);
    			}
    			catch (IOException ioe)
    			{
    			    logger.error("RI communication error: {}", ioe);
    			}
    		});
    	}
    }

    @Override
    public void sendGetMetricsMessage()
    {
        // A simple message like the version request; the reply arrives as a frame that
        // processReceivedFrame passes to riMetricsHandler.
        sendSimpleMessage((byte)RiMessage.GET_METRICS_MSG_TYPE, (short)(getNextSequenceNumber() & 0xFFFF), (short)0);
    }


    /**
     * Writes a standard framed message header to the stream.
     * @param out Stream where header is to be written
     * @param msgLength Length of the payload that follows the header.
     * @param sequenceNumber
     * @param correlationId Correlation id of the response message unless this is already a response message.
     * @throws IOException
     */
    private void writeHeader(DataOutputStream out, short msgLength, short sequenceNumber, short correlationId)
            throws IOException
    {
        // Seven bytes, big-endian as DataOutputStream writes them: offset 0 holds 2, offsets 1–2
        // the length, 3–4 the sequence number and 5–6 the correlation id. The type byte follows at
        // offset 7, which is why processReceivedFrame needs at least 8 bytes.
        out.writeByte(2); // Start of message
        out.writeShort(msgLength); // Length of message.
        out.writeShort(sequenceNumber);
        out.writeShort(correlationId);
    }

    /**
     * Sends a simple message consisting of message id, payload length,
     * sequence number, correlation id followed by a crc. Going to the RI.
     * @param messageType to send to the RI.
     * @param sequenceNumber for the message.
     * @param correlationId for the message.
     */
    private void sendSimpleMessage(byte messageType, short sequenceNumber, short correlationId)
    {
    	// The sequence and correlation values are fixed by the caller before queueing; only the
    	// encoding and the transmission happen on the worker thread.
    	if(running.get()) {
    		eventQueue.offer(() -> {
    			debugLogger.debug("Task: sendSimpleMessage {} {} {}", messageType, sequenceNumber, correlationId);
    			try (ByteArrayOutputStream out = new ByteArrayOutputStream();
    			        FrameOutputStream frame = new FrameOutputStream(out);
    			        DataOutputStream data = new DataOutputStream(frame))
    			{
    			    writeHeader(data, RiMessage.SIMPLE_MESSAGE_LENGTH, // message id, crc(2 bytes)
    					            sequenceNumber, correlationId);
    				frame.enableCRC(true);
    				data.writeByte(messageType);
    				frame.enableCRC(false);
    				data.flush();
    				byte[] packedMsg = out.toByteArray();
    				// Passing the sequence number lets ResponseManager match the reply, whose
    				// correlation id must equal it.
    				sendMessage(packedMsg, messageType, sequenceNumber);
    			}
    			catch (IOException ioe)
    			{
    			    logger.error("RI communication error: {}", ioe);
    			}
    		});
    	}
    }


    private boolean isReadyToSend()
    {
        // Normal traffic is one message at a time: a message goes out only when no earlier message
        // still awaits a reply and no audio transfer is running.
        return !responseManager.isWaitingForResponse() && (!sendingAudio.get());
    }


    private void sendMessage(byte[] message, byte messageType, short sequenceNumber)
    {
        if (isReadyToSend())
        {
            transmitMessageToRI(message, messageType, sequenceNumber);
        }
        else
        {
            debugLogger.trace("Queueing message of type: {}", (char)(messageType & 0xFF));
            // Keeps the fully encoded bytes, so a later transmission sends exactly this frame with
            // its original sequence number.
            messageQueue.offer(new RiMessage((char)(messageType & 0xFF), sequenceNumber, message));
        }
    }

    private void transmitMessageToRI(byte[] message, byte messageType, short sequenceNumber)
    {
        if (debugLogger.isTraceEnabled())
        {
            debugLogger.trace(
                    "TX: [{}] {} {} {}",
                    sequenceNumber,
                    (char)(messageType & 0xFF),
                    ByteBufUtil.hexDump(message),
                    message.length);
        }
        // The message is recorded as awaiting a reply before the write, so its timeout is already
        // running when the bytes leave. Its sequence number becomes the correlation id the reply
        // must carry.
        responseManager.onMessageTransmission(message, messageType, sequenceNumber);
        serialPort.writeBytes(message, message.length);
    }


    private void shutdown()
    {
        logger.info("RI communication manager shutting down...");
        // The worker loop sees this only after the current task returns; it then exits and closes
        // the port. Tasks still queued behind are not run.
        running.set(false);
    }

    @Override
    public void stop()
    {
    	if(running.get()) {
    		// Queued instead of run directly, so tasks already waiting, such as sends, finish
    		// before the loop stops.
    		eventQueue.offer(() -> {
    			shutdown();
    		});
    	}
    }

    @Override
    public void start()
    {
    	// A second call while the link is running does nothing.
    	if(!running.get()) {
    		logger.info("RI communication manager starting up...");
    		// May leave serialPort null when the port cannot be opened; the null checks below
    		// depend on that.
    		initializeLinkToRadioInterface();
    		// The listener is attached before the thread starts. Data arriving in between waits in
    		// eventQueue. A port that failed to open gets none.
    		if (serialPort != null) {
    			serialPort.addDataListener(new SerialDataListener());
    		}
    		// Must be true before the thread starts, or the loop condition would fail at once and
    		// the thread would exit.
    		running.set(true);
    		
    		thread = new Thread(() -> {
    			while(running.get()) { 
    				try {
    					// take blocks until a task arrives. An interrupt is swallowed and the loop
    					// re-checks running.
    					eventQueue.take().run();
    				}catch(InterruptedException e) {
    					//ignore...
    				}catch(Exception e) {
    					// Any other failure inside a task is logged and the loop continues, so one
    					// bad task does not stop the link.
    					logger.error("RIComm: Unhandled processing error: {}", e);
    				}
    			}
    			if(serialPort != null) {
    				// The port is closed on the worker thread, after the last task has run.
    				serialPort.closePort();
    			}
    		});
    		thread.start();
    	}
    }

    @Override
    public void registerButtonPressMessageHandler(
            ButtonPressMessageHandler handler)
    {
        // Until a handler is registered, frames of its type are still matched as replies but are
        // otherwise dropped.
        buttonPressHandler = handler;
    }

    @Override
    public void registerRiVersionMessageHandler(RiVersionMessageHandler handler)
    {
        riVersionHandler = handler;
    }

    @Override
    public void registerRiAudioFileTOCMessageHandler(RiAudioFileTOCMessageHandler handler)
    {
        riAudioTOCHandler = handler;
    }

    @Override
    public void registerRiMetricsHandler(RiMetricsHandler handler) {
        riMetricsHandler = handler;
    }

    @Override
    public void sendAudioFileToRI(int id, String filepath, SendAudioListener listener) {

    	// While the link is not running the call does nothing and the listener is not called.
    	if(running.get()) {

    		/* If not already sending/queued */
    		if(queuedSendAudio.compareAndSet(false, true)) {
    			eventQueue.offer(() -> {
    				debugLogger.debug("Task: send audio file to RI: {} {}", id, filepath);

    				try {
    					// The constructor opens the file; a missing or unreadable file throws and
    					// lands in the catch below.
    					audioSender = new AudioSender(id, filepath, listener);
    					// Only sends the start message. The rest of the transfer is driven by
    					// replies from the RI: ready-for-next prompts, ACKs, NAKs or a timeout.
    					audioSender.send();
    				} catch(Exception e) {

    					// A failure here clears all three transfer flags, so the next request can
    					// be accepted.
    					logger.trace("Error sending audio file {} : {}", id, e);
    					if(listener != null) {
    						listener.onAudioFileStoreFailed(id, 0);
    					}

    					audioSender = null;
    					sendingAudio.set(false);
    					queuedSendAudio.set(false);
    				}
    			});
    		} else {
    			// Reached when another transfer is queued or running; the listener hears of the
    			// failure at once, with a zero code.
    			logger.trace("Cannot send audio file {}. Send in progress.", id);
    			if(listener != null) {
    				listener.onAudioFileStoreFailed(id, 0);
    			}
    		}
    	}
    }

    /**
     * Initializes the Serial Port for communication with the RI
     */
    private void initializeLinkToRadioInterface()
    {
        try
        {
            // An invalid device name throws here; the catch below logs it and start() carries on.
            serialPort = SerialPort.getCommPort(SERIAL_DEVICE);
            serialPort.setBaudRate(SERIAL_BAUD);
            serialPort.setNumDataBits(8);
            serialPort.setParity(SerialPort.NO_PARITY);
            serialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
            serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            // Open the port
            if (!serialPort.openPort())
            {
                logger.error(
                        "Failure to open serial port with parameters: {} {} {} {}",
                        SERIAL_BAUD,
                        8,
                        'N',
                        1);

                // Cleared so that start() attaches no listener and the worker skips closing the
                // port.
                serialPort = null;
            }

        }
        catch(SerialPortInvalidPortException e)
        {
            logger.error("Failure to get serial port for communication with RRA-RI: {}",
                    e.getMessage());
        }
    }

    /**
     * Receive-parser state. processReceivedByte is only called from worker tasks, so only the
     * worker thread touches these fields.
     */
    private boolean isCharEscape = false;
    private byte[] receiveBuffer = new byte[100];
    /**
     * Non-null only while a transfer is set up or running; every way a transfer ends sets it back
     * to null.
     */
    private AudioSender audioSender;

    /**
     * Event Listener for the Serial Port
     */
    private class SerialDataListener implements SerialPortDataListenerWithExceptions
    {
        @Override
        public int getListeningEvents()
        {
            // Only data-available events are requested, so serialEvent sees no other event types.
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
        }

        @Override
        public void serialEvent(SerialPortEvent event)
        {
            if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
            {
            	// Runs on the serial library's event thread. The bytes are read here and handed to
            	// the worker as a task, so the parser state is only touched on one thread.
            	byte[] newData = new byte[serialPort.bytesAvailable()];
                final int numBytesRead = serialPort.readBytes(newData, newData.length);
                eventQueue.offer(() -> {
                	debugLogger.trace("Task: RX Bytes: {}", numBytesRead);
                    // Bounded by numBytesRead rather than the array length, so only bytes actually
                    // read are parsed.
                    for(int ii=0; ii < numBytesRead; ii++) {
                        processReceivedByte(newData[ii]);
                    }
                });
            }
        }
        @Override
        public void catchException(Exception e)
        {
            logger.error("Failure listening on serial link with RRA-RI: {}", 
            		e);
        }
    }    

    /**
     * Frame delimiters and escape byte on the wire; the frame content between STX and ETX starts
     * with the header written by writeHeader.
     */
    private static final byte STX = (byte)0xF5;
    private static final byte ETX = (byte)0xF6;
    private static final byte ESCAPE_CHAR = (byte)0xF0;

    private int rxIndex;

    /**
     * Byte-level decoder: STX starts a frame, ETX ends it, and ESCAPE_CHAR marks the next byte as
     * escaped.
     */
    private void processReceivedByte(byte newByte)
    {
        // A new STX discards any partly received frame.
        if (newByte == STX)
        {
            rxIndex = 0;
            return;
        }
        if (newByte == ETX)
        {
            // An ETX that arrives straight after an escape byte drops the frame: the index is
            // reset and nothing is queued.
            if(isCharEscape) {
            	isCharEscape = false;
            }else {            
            	// Copied out because receiveBuffer is reused for the next frame while this one
            	// waits in the queue.
            	final byte[] frame = new byte[rxIndex];
                System.arraycopy(receiveBuffer, 0, frame, 0, rxIndex);
                // Queued at the tail, so byte batches already waiting in eventQueue run before
                // this frame is handled.
                eventQueue.offer(() -> {
                	debugLogger.debug("Task: processReceivedFrame {}", frame.length);
                    processReceivedFrame(frame);
                });
            }
            rxIndex = 0;
            return;
        }

        if(isCharEscape) {
            isCharEscape = false;
            // Escaped bytes are restored by setting the high nibble: F0 05 decodes to F5 (STX), F0
            // 06 to F6 and F0 00 to F0.
            newByte = (byte)(0xF0 | newByte);
        }else {
            if(newByte == ESCAPE_CHAR) {
                isCharEscape = true;
                return;
            }
        }
        receiveBuffer[rxIndex] = newByte;
        rxIndex++;
        // At 100 stored bytes the index wraps to zero and later bytes overwrite the start of the
        // buffer.
        if(rxIndex == receiveBuffer.length)
        {
            rxIndex = 0; // just re-using buffer to be safe.
        }
    }

    private void processReceivedFrame(byte[] frame)
    {
        if (debugLogger.isTraceEnabled())
        {
            debugLogger.trace("RX: {} {}", ByteBufUtil.hexDump(frame), frame.length);
        }
        // Eight bytes is the seven-byte header plus the type byte. A frame that is too short, or
        // does not start with 2, is logged and does not drain messageQueue.
        if((frame.length < 8) // Size header info
                || (frame[0] != 0x02))
        {
            if (logger.isWarnEnabled())
            {
                logger.warn("Invalid Message: {}", ByteBufUtil.hexDump(frame));
            }
        }
        else
        {
            // Reply matching runs before the dispatch, so the pending entry is already gone when a
            // handler runs and when processMessageQueue checks readiness.
            responseManager.onResponseReception(frame);
            switch (RiMessage.getMessageType(frame))
            {
            case RiMessage.BUTTON_PRESSED_MSG_TYPE:
                if (buttonPressHandler != null)
                {
                    buttonPressHandler.handleButtonPressMessage(frame, frame.length);
                }
                break;
            case RiMessage.REPORT_VERSION_INFO_MSG_TYPE:
                if (riVersionHandler != null)
                {
                    riVersionHandler.handleVersionMessage(frame, frame.length);
                }
                break;
            case RiMessage.AUDIO_FILE_TOC_MSG_TYPE:
                if (riAudioTOCHandler != null)
                {
                    riAudioTOCHandler.handleAudioFileTOCMessage(frame, frame.length);
                }
                break;
            case RiMessage.REPORT_METRICS_MSG_TYPE:
                if (riMetricsHandler != null)
                {
                    riMetricsHandler.handleMetricsMessage(frame, frame.length);
                }
                break;
                // Ready prompts drive the audio transfer; outside a transfer audioSender is null
                // and the prompt is ignored.
                case RiMessage.READY_FOR_NEXT_AUDIO_DATA_MSG_TYPE:
                    if (audioSender != null) {
                        audioSender.handleReadyForNextAudioDataMessage(frame, frame.length);
                    }
                    break;

            default:
                // Types not listed here, ACK and NAK among them, were still matched as replies
                // above.
                logger.warn("Unhandled RI message type: {}",
                        RiMessage.getMessageType(frame));
                break;
            }
            // Each valid frame may free the link, so one queued message is released after every
            // one.
            processMessageQueue();
        }
    }

    private void processMessageQueue()
    {
        // Releases at most one message per call; the next stays queued until its reply arrives or
        // its timer expires.
        if (isReadyToSend() && !messageQueue.isEmpty())
        {
            try
            {
                // This blocks when the queue is empty. Don't deploy with code that removes
                // the 'isEmpty()' check unless going to another thread.
                RiMessage nextMessage = messageQueue.take();
                // Transmission happens in a separate task, not inline in the frame handling.
                eventQueue.offer(() -> {
                    debugLogger.debug("Task: transmit queued message: {}", nextMessage.sequenceNumber);
                    transmitMessageToRI(
                            nextMessage.encodedMsg,
                            (byte)nextMessage.messageType,
                            nextMessage.sequenceNumber);
                });
            }
            catch (InterruptedException e)
            {
                // Not much to do here.
            }
        }
    }
    
    private static final int SEQUENCE_NUMBER_MIN = 1;
    private static final int SEQUENCE_NUMBER_MAX = 0xFFFF; // 65535

    /**
     * Counts 1 to 65535 and wraps back to 1, skipping 0. Senders keep the low 16 bits as a short,
     * so 40000 goes out as -25536 and 65535 as -1; the bits on the wire are unchanged.
     */
    private int getNextSequenceNumber()
    {
        return sequenceNumber.updateAndGet(n -> (n >= SEQUENCE_NUMBER_MAX ? SEQUENCE_NUMBER_MIN : n + 1));
    }
    /**
     * Keeps unanswered messages in transmission order, with one timer for the oldest. Replies,
     * NAKs and timeouts remove entries, and the timer is re-armed whenever the head changes.
     */
    public final class ResponseManager
    {
        /**
         * One transmitted message awaiting its reply; its correlationId is the sequence number it
         * was sent with.
         */
        public final class PendingResponse
        {
            public byte[] message;
            public final byte messageType;
            public final short correlationId;
            public Instant responseTimeout;
            public int retransmits = 0;

            public PendingResponse(byte[] msg,
                    byte messageType,
                    short correlationId, int timeoutInMillis)
            {
                // Cloned, so later changes to the caller's array do not alter the stored copy.
                message = msg.clone();
                this.messageType = messageType;
                this.correlationId = correlationId;
                // An absolute deadline, used directly when the timer is scheduled.
                responseTimeout = Instant.now(Clock.systemUTC()).plusMillis(timeoutInMillis);
            }

            @Override
            public int hashCode()
            {
                // hashCode and equals use only correlationId, so removeFirstOccurrence removes
                // whichever entry carries the same id.
                return Long.hashCode(correlationId);
            }

            @Override
            public boolean equals(Object obj)
            {
                if (this == obj)
                {
                    return true;
                }
                if (obj == null)
                {
                    return false;
                }
                if (getClass() != obj.getClass())
                {
                    return false;
                }
                PendingResponse other = (PendingResponse) obj;
                return correlationId == other.correlationId;
            }
        }

        /**
         * Head is the oldest unanswered message; a retransmission is moved to the tail.
         */
        private final Deque<PendingResponse> pendingResponses =
                new ConcurrentLinkedDeque<>();
        /**
         * Armed for the head's deadline only; at most one timer is scheduled at a time.
         */
        private ScheduledFuture<?> responseTimeoutTimer;
        private final static int RX_TIMEOUT = 5000;

        public boolean isWaitingForResponse()
        {
            return !pendingResponses.isEmpty();
        }

        private int getResponseTimeout()
        {
            return RX_TIMEOUT;
        }

        public void onMessageTransmission(byte[] msg,
                byte messageType,
                short correlationId)
        {
            // The timer is re-armed when nothing was pending, or when the head itself is being
            // retransmitted. For example, if head id 5 is sent again, it moves to the tail and a
            // different entry becomes the head.
            boolean updateTimer =
                    pendingResponses.isEmpty()
                            || (pendingResponses.peek().correlationId == correlationId);
            PendingResponse pendingResponse = new PendingResponse(
                    msg,
                    messageType,
                    correlationId, getResponseTimeout());
            // A retransmission with the same id replaces the old entry and carries its retransmit
            // count plus one.
            Iterator<PendingResponse> i = pendingResponses.iterator();
            while (i.hasNext())
            {
                PendingResponse foundResponse = i.next();
                if (foundResponse.correlationId == correlationId)
                {
                    pendingResponse.retransmits = foundResponse.retransmits + 1;
                    i.remove();
                    break;
                }
            }
            pendingResponses.add(pendingResponse);

            if (updateTimer)
            {
                updateResponseTimer();
            }

            // Setting the flag here, on actual transmission, makes isReadyToSend queue all other
            // traffic for the whole transfer.
            if(messageType == RiMessage.START_AUDIO_FILE_WRITE_MSG_TYPE) {
            	sendingAudio.set(true);
            }
        }

        private void updateResponseTimer()
        {
            if (responseTimeoutTimer != null)
            {
                // cancel(false) does not interrupt a callback that is already running; that
                // callback only queues a task, which finds the entry by id.
                responseTimeoutTimer.cancel(false);
                responseTimeoutTimer = null;
            }
            if (!pendingResponses.isEmpty())
            {
                PendingResponse oldestMessage = pendingResponses.peek();
                // The callback runs on the scheduler's thread and only queues a task; the matching
                // is done on the worker thread.
                responseTimeoutTimer = taskScheduler.schedule(
                        () -> onTerminationTimerExpiration(oldestMessage),
                        oldestMessage.responseTimeout);
            }
        }

        public void onResponseReception(byte[] responseMsg)
        {
            // Takes the first pending entry, in transmission order, that satisfies
            // isResponseForMessage.
            PendingResponse msgAwaitingResponse = pendingResponses
                    .stream()
                    .filter(msg -> isResponseForMessage(responseMsg, msg))
                    .findFirst()
                    .orElse(null);
            if (msgAwaitingResponse != null)
            {
                if (RiMessage.getMessageType(responseMsg) != RiMessage.NAK_MSG_TYPE)
                {
                    debugLogger.debug("Response received for message with ID {}",
                            RiMessage.getCorrelationId(responseMsg));
                    // The timer follows the head, so it needs re-arming only when the removed
                    // entry was the head.
                    boolean updateTimer =
                            msgAwaitingResponse.equals(pendingResponses.peek());
                    pendingResponses.removeFirstOccurrence(msgAwaitingResponse);
                    if (updateTimer)
                    {
                        updateResponseTimer();
                    }
                    /* Audio File transfers use ack messages within the stream. */
                    if ((audioSender != null)
                            && (RiMessage.getMessageType(responseMsg) == RiMessage.ACK_MSG_TYPE)
                            && (msgAwaitingResponse.messageType == RiMessage.AUDIO_FILE_DATA_PACKET_MSG_TYPE)) {
                        audioSender.handleAckMessage(responseMsg, responseMsg.length);
                    }

                }
                else
                {
                    onNAKReception(responseMsg, msgAwaitingResponse);
                }
            }
            else
            {
                debugLogger.debug(
                        "Unexpected response. ID: {} Type: {}",
                        RiMessage.getCorrelationId(responseMsg),
                        RiMessage.getMessageType(responseMsg));
                // A NAK whose correlation id matches nothing is charged to the head when the head
                // is an audio data packet; otherwise it is only logged.
                msgAwaitingResponse =
                        pendingResponses.peek();
                if ((msgAwaitingResponse != null)
                        && (audioSender != null)
                        && (RiMessage.getMessageType(responseMsg) == RiMessage.NAK_MSG_TYPE)
                        && (msgAwaitingResponse.messageType == RiMessage.AUDIO_FILE_DATA_PACKET_MSG_TYPE))
                {
                    onNAKReception(responseMsg, msgAwaitingResponse);
                }
            }
        }

        public void onNAKReception(byte[] nakMessage, PendingResponse msgAwaitingResponse)
        {
            // The code byte is formatted as two hex digits; a frame too short to carry one shows
            // 0x00.
            String nakCodeStr = String.format("0x%02X", getNAKCode(nakMessage));
            logger.warn(
                    "NAK (Code {}) received for message with ID {}",
                    nakCodeStr,
                    msgAwaitingResponse.correlationId);
            debugLogger.debug(
                    "NAK (Code {}) received for message with ID {}",
                    nakCodeStr, msgAwaitingResponse.correlationId);

            boolean updateTimer = msgAwaitingResponse.equals(pendingResponses.peek());
            pendingResponses.removeFirstOccurrence(msgAwaitingResponse);
            if (updateTimer)
            {
                updateResponseTimer();
            }
            // Only NAKs to data packets reach the sender; a NAK to the start message only removes
            // the entry.
            if((audioSender != null) && (msgAwaitingResponse.messageType == RiMessage.AUDIO_FILE_DATA_PACKET_MSG_TYPE)) {
                audioSender.handleNakMessage(nakMessage, nakMessage.length);
            }
        }


        private boolean isResponseForMessage(byte[] response, PendingResponse message)
        {
            short correlationId = RiMessage.getCorrelationId(response);
            char messageType = RiMessage.getMessageType(response);
            // The ids must match, and the type must be the expected response type, a NAK, or an
            // ACK to an audio data packet.
            return (message.correlationId == correlationId)
                    && ((RiMessage.getResponseType((char)(message.messageType & 0xFF)) == messageType) || (messageType == RiMessage.NAK_MSG_TYPE) || 
                    (((char)(message.messageType & 0xFF) == RiMessage.AUDIO_FILE_DATA_PACKET_MSG_TYPE)&&(messageType == RiMessage.ACK_MSG_TYPE)));
        }

        protected void onTerminationTimerExpiration(PendingResponse oldestMessage)
        {
            // Runs on the scheduler thread, so all state changes are pushed onto the worker thread
            // as a task.
            eventQueue.offer(() -> {
                debugLogger.debug("Task: onTerminationTimerExpiration {}", oldestMessage.correlationId);
                // Searched by id because the entry may already have been answered or replaced by a
                // retransmission after this timer was armed.
                PendingResponse msgAwaitingResponse = pendingResponses
                		.stream()
                        .filter(msg -> msg.correlationId == oldestMessage.correlationId)
                        .findFirst()
                        .orElse(null);
                if (msgAwaitingResponse != null)
                {
                    logger.warn("Message response timer expired for id: {}",
                            oldestMessage.correlationId);
                    debugLogger.trace("Message response timer expired for id: {}",
                            oldestMessage.correlationId);
                    boolean updateTimer = msgAwaitingResponse.equals(pendingResponses.peek());
                    pendingResponses.removeFirstOccurrence(msgAwaitingResponse);
                    if (updateTimer)
                    {
                        updateResponseTimer();
                    }                

                }
                else
                {
                    debugLogger.trace("Response timer expired for previously handled msg with id: {}",
                            oldestMessage.correlationId);
                }
                // A timed-out start or data message ends the audio transfer as failed, before the
                // queue is drained, so that the link is free for the queued messages.
                if (audioSender != null && msgAwaitingResponse != null && (msgAwaitingResponse.messageType == RiMessage.START_AUDIO_FILE_WRITE_MSG_TYPE || msgAwaitingResponse.messageType == RiMessage.AUDIO_FILE_DATA_PACKET_MSG_TYPE)) {
                    audioSender.onRxTimerExpiration();
                }

                // Release a queued message now that the timed-out one no longer blocks the link.
                RiCommImpl.this.processMessageQueue();
            });
        }
    }

    /**
     * Sends one file: a start message, then one chunk per ready prompt from the RI. A matching ACK
     * ends it as a success; running out of data, exceeding the retries, a read error or a timeout
     * ends it as a failure. Every ending clears the three outer transfer fields.
     */
    public class AudioSender implements AckMessageHandler, RiAudioRxReadyHandler {
        /**
         * A chunk of 264 bytes gives a payload length field of 267.
         */
        private static final int AUDIO_CHUNK_SIZE = 264;
        /**
         * With a limit of 2 a chunk can be sent three times: the first NAK and the second NAK each
         * trigger a resend, and the third NAK fails the transfer.
         */
        private static final int MAX_RETRIES = 2;
        private int fileID;
        private long fileLength;
        private FileInputStream fileIn;
        private byte[] fileBuffer = new byte[AUDIO_CHUNK_SIZE];
        private int bytesRead;
        /**
         * Counts bytes sent so far; it is used only in the log line.
         */
        private long fileIndex;
        private int retryCounter;
        private SendAudioListener myListener;

        public AudioSender(int id, String filepath, SendAudioListener myListener) throws IOException {
            fileID = id;
            this.myListener = myListener;
            logger.trace("Opening file for sending to RI: {}", filepath);
            fileIn = new FileInputStream(filepath);
            // The size is read from the channel at open time and sent in the start message.
            fileLength = fileIn.getChannel().size();
            logger.trace("Opened file for sending to RI: {}", filepath);

        }

        public void send() {
            logger.trace("Sending file to RI: {} : {} bytes", fileID, fileLength);
            RiCommImpl.this.sendStartAudioWriteMessage(fileID, fileLength);
        }

        public void cancel() {
            logger.trace("Cancelling file send to RI: {}", fileID, fileLength);
            if(fileIn != null) {
                try {fileIn.close();}catch(IOException e) {}
            }
            // Clearing these fields lets isReadyToSend pass again and lets sendAudioFileToRI
            // accept a new file.
            audioSender = null;
            sendingAudio.set(false);
            queuedSendAudio.set(false);
        }

        public void onRxTimerExpiration() {
            logger.trace("Audio file send timeout: {}", fileID);
            if (myListener != null) {
                // Called when the start message or a data packet gets no reply within the response
                // timeout.
                myListener.onAudioFileStoreFailed(fileID, 0);
            }
            cancel();
        }

        @Override
        public void handleAckMessage(byte[] message, int length)
        {
            logger.trace("Audio file ACK received from RI: {}. Transaction complete.", fileID);
           try {
               // When sendingAudio is false the ACK is only logged, but the cleanup in finally
               // still runs.
               if (sendingAudio.get()) {
                   if (myListener != null) {
                       myListener.onAudioFileStoreSucceeded(fileID);
                   }
               } else {
                   logger.trace("Received ACK. Not currently sending audio");
               }
           }finally {
               // State is cleared and the file closed even if the listener throws.
               try {fileIn.close();}catch(IOException e) {}
               audioSender = null;
               sendingAudio.set(false);
               queuedSendAudio.set(false);
           }
        }

        @Override
        public void handleNakMessage(byte[] message, int length)
        {
            logger.trace("Audio file NAK received from RI: {}", fileID);
            if(sendingAudio.get())
            {
                try {
                    String nakCodeStr = String.format("0x%02X", getNAKCode(message));
                    logger.trace("NAK error code from RI: {}", nakCodeStr);
                    // retryCounter is set to zero after each new chunk, so the limit applies per
                    // chunk.
                    if (retryCounter < MAX_RETRIES) {
                        logger.trace("Audio file {} send retry #{}", fileID, retryCounter + 1);
                        // Resends the last chunk from fileBuffer with its original length; it goes
                        // out under a new sequence number.
                        sendAudioDataMessage(fileBuffer, bytesRead);
                        retryCounter++;
                    }
                    else
                    {
                        logger.error("Retry limit exceeded for {}", fileID);
                        if (myListener != null) {
                            myListener.onAudioFileStoreFailed(fileID, 0);
                        }
                        cancel();
                    }
                } catch(Exception e) {

                    logger.error("Error sending audio file {} : {}", fileID, e);
                    if (myListener != null) {
                        myListener.onAudioFileStoreFailed(fileID, 0);
                    }
                    cancel();
                }
            } else {
                logger.trace("Received NAK. Not currently sending audio");
            }
        }

        @Override
        public void handleReadyForNextAudioDataMessage(byte[] message, int length)
        {
            /* Sends the next chunk of the file; a read of no data or an error ends the transfer as failed. */
            logger.trace("Received audio file RX ready from RI: {}", fileID);
            if(sendingAudio.get()) {
                try {
                    // Reads up to 264 bytes. A 600-byte file gives 264, 264 and 72; a fourth
                    // prompt reads -1.
                    bytesRead = fileIn.read(fileBuffer);
                    if(bytesRead > 0) {
                        logger.trace("Audio file {} send {} bytes @ index {}", fileID, bytesRead, fileIndex);
                        fileIndex += bytesRead;

                        sendAudioDataMessage(fileBuffer, bytesRead);
                        // Reset only after a successful send, so a failed read leaves the count
                        // unchanged.
                        retryCounter = 0;
                    } else {
                        if (myListener != null) {
                            myListener.onAudioFileStoreFailed(fileID, 0);
                        }
                        cancel();
                    }
                } catch(Exception e) {

                    logger.error("Error reading audio file {} : {}", fileID, e);
                    if (myListener != null) {
                        myListener.onAudioFileStoreFailed(fileID, 0);
                    }
                    cancel();
                }
            } else {
                logger.trace("Received prompt for next  packet. Not currently sending audio");
            }
        }
    }

    private static byte getNAKCode(byte[] nakMessage)
    {
        // Under writeHeader's layout, offset 8 is the first byte after the type. A null or shorter
        // frame yields 0.
        return ((nakMessage != null) && (nakMessage.length >= 9)) ? nakMessage[8] : 0;
    }
}
