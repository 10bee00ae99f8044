package com.raldaro.rra.service.audio;

import com.raldaro.rra.bsp.RiComm;
import com.raldaro.rra.bsp.SendAudioListener;
import com.raldaro.rra.domain.AudioClip;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.web.multipart.MultipartFile;

@Configuration
@ConfigurationProperties(prefix = "rra")
@Profile("production")
public class SystemAudioFileHandler implements AudioFileHandler
{
	private String audioDirectory;
	
	public void setAudioDirectory(String filename) {
		this.audioDirectory = filename;
	}
	
	public String getAudioDirectory() { return this.audioDirectory; }
	
	private RiComm riCommLink;
	private AtomicBoolean handlingAudio = new AtomicBoolean(false);
	private AudioFileCompletionListener listener;
	
	@Autowired
	@Qualifier("threadPool")
	private ExecutorService threadPool;
	
	@Autowired
	private TaskScheduler scheduler;	

	private static final Logger logger = LoggerFactory.getLogger("rra");
	
	public void setRiCommLink(RiComm riCommLink) {
		this.riCommLink = riCommLink;
	}
	
	/**
	 * Only one upload runs at a time. handlingAudio is claimed here and released by the first
	 * completion callback of that upload's processor. A call made while busy gets
	 * AUDIO_HANDLER_BUSY at once, with a clip built just for that report.
	 */
	public void processAudioFile(int clipID, MultipartFile audioFile, String bitSpec, String diginId, String eventTrigger, int repeatPeriod, AudioFileCompletionListener listener) {
		List<String> diginIds = diginId.equalsIgnoreCase("none") ?
				                  List.of() :
				                  List.of(diginId);
				                  
		AudioClip newClip = new AudioClip(String.valueOf(clipID), audioFile.getOriginalFilename(), bitSpec, diginIds, eventTrigger, repeatPeriod, scheduler);
		
		if (handlingAudio.compareAndSet(false, true)) {
			// Keep the listener for the completion callbacks; processing runs in the background
			this.listener = listener;			
			threadPool.submit(new AudioProcessor(clipID, audioFile, bitSpec, diginIds, eventTrigger, repeatPeriod));
		} else {
			if (listener != null)
				listener.onAudioFileStoreFailed(newClip, AudioFileCompletionListener.AUDIO_HANDLER_BUSY);
		}		                  
	}

	/**
	 * Five minutes, in milliseconds, for the send to the RI to finish.
	 */
	private static long MAX_UPLOAD_TIME = 300000;

	/**
	 * Handles one upload: save, convert, send to the RI, then wait for the send callback. It is
	 * also the send listener, so callbacks may arrive on another thread.
	 */
	public class AudioProcessor implements Runnable, SendAudioListener {
		
		int clipID;
		MultipartFile audioFile;
		String bitSpec; 
		AudioClip newClip;
		private boolean completed = false;
		private final Object completionLock = new Object()	;				
		
		AudioProcessor(int clipID, MultipartFile audioFile, String bitSpec, List<String> diginIds, String eventTrigger, int repeatPeriod) {
			this.clipID = clipID;
			this.audioFile = audioFile;
			this.bitSpec = bitSpec;
			
			newClip = new AudioClip(String.valueOf(clipID), audioFile.getOriginalFilename(), bitSpec, diginIds, eventTrigger, repeatPeriod, scheduler);
		}
				
		@Override
		public void run() {
			int errorCode = 0;
			try {
				
				// Set before saving, so an exception from here on is passed to
				// onAudioFileStoreFailed as AUDIO_UPLOAD_FAILED.
				errorCode = AudioFileCompletionListener.AUDIO_UPLOAD_FAILED;
				Path newFilePath = saveAudioFile(clipID, audioFile);
							
				if (!convertAudioFile(clipID, newFilePath))				
					onAudioFileStoreFailed(clipID, AudioFileCompletionListener.AUDIO_CONVERSION_FAILED);
				else
				{
					// Taken before the send, so the timeout covers the whole send.
					Instant uploadStartTime = Instant.now();
					sendAudioFileToRI(clipID, this);
			        
					synchronized(completionLock){
						
						// The loop guards against spurious wakeups. completed is only set while
						// holding completionLock.
						while (completed == false){
							try	{
								completionLock.wait(MAX_UPLOAD_TIME);
							} catch (InterruptedException ie) {
								// Restores the interrupt flag. The loop then keeps going until
								// completion or timeout.
								Thread.currentThread().interrupt();
							}
							Duration duration = Duration.between(uploadStartTime, Instant.now());															
							// abs() makes a backward clock step count as elapsed time too. A
							// timeout failure sets completed, which ends the loop.
							if (duration.abs().toMillis() >= MAX_UPLOAD_TIME)
								onAudioFileStoreFailed(clipID, AudioFileCompletionListener.AUDIO_SEND_TIMEOUT);
						}			           
					}
				}
			} catch (Exception e) {						
				logger.error("Audio file processing failure: {}", ExceptionUtils.getStackTrace(e));
				onAudioFileStoreFailed(clipID, errorCode);
			}
		}
		
		public void onAudioFileStoreSucceeded(int id)
		{
			synchronized (completionLock) 
			{
				// Only this processor's first completion counts, checked and set within the lock, so a
				// late callback of an upload that already failed leaves a newer upload alone.
				if (!completed) {
					// completed is set under the lock before notifyAll, so the waiting loop sees
					// it. The listener runs while the lock is held.
					completed = true;
					handlingAudio.set(false);
					listener.onAudioFileStoreSucceeded(newClip);
					completionLock.notifyAll();
				}
			}				
		}

		public void onAudioFileStoreFailed(int id, int errorCode)
		{
			synchronized (completionLock) 
			{
				// Only this processor's first completion counts, checked and set within the lock, so a
				// late callback of an upload that already failed leaves a newer upload alone.
			    if (!completed) {
				    completed = true;
				    handlingAudio.set(false);
				    // The RI link reports its failures with code 0.
				    listener.onAudioFileStoreFailed(newClip, errorCode == 0 ? AudioFileCompletionListener.AUDIO_SEND_TO_RI_FAILED : errorCode);
				    completionLock.notifyAll();
				}
			}
		}		
	}
	
	public Path saveAudioFile(int clipID, MultipartFile audioFile) throws IOException
	{
		 // getName is the form field name, not the uploaded file name.
		 logger.info("Saving audio file {} as ID {}", audioFile.getName(), clipID);
         Path docPath = Path.of(audioDirectory);
         // Creates only the last directory level, so its parent must already exist.
         if (!Files.exists(docPath))
             Files.createDirectory(docPath);
         
         // Only the file name part of the uploaded name is used, so the file stays in the audio directory
         Path newFilePath = Path.of(audioDirectory, Path.of(audioFile.getOriginalFilename()).getFileName().toString());
         audioFile.transferTo(newFilePath);
         return newFilePath;
	}
	
	public boolean convertAudioFile(int clipID, Path audioFile)
	{
		// ffmpeg gets an absolute, normalized path.
		String audioFileName = audioFile.toAbsolutePath().normalize().toString();
		logger.info("Converting audio file {} [{}] to RAW", audioFileName, clipID);
         
        boolean conversionSucceeded = AudioConverter.convertToRaw(audioFileName, clipID);
        if (conversionSucceeded)
        	logger.info("Conversion of {} [{}] succeeded", audioFileName, clipID);
        else
        	logger.error("Conversion of {} [{}] failed", audioFileName, clipID);
        return conversionSucceeded;
	}
	
	public void sendAudioFileToRI(int clipID, SendAudioListener sendListener) {
		// This path must match the one AudioConverter writes for the same clip ID.
		riCommLink.sendAudioFileToRI(clipID, "/var/opt/quest/rra/audio/" + clipID + ".raw", sendListener);		
	}
	   
}
