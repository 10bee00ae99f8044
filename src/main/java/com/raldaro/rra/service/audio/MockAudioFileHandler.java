/*
 * Active under the development profile, this handler builds the AudioClip from the request and
 * reports success at once. It never stores, converts or sends any file.
 */
package com.raldaro.rra.service.audio;

import com.raldaro.rra.bsp.RiComm;
import com.raldaro.rra.domain.AudioClip;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.web.multipart.MultipartFile;

@Configuration
@Profile("development")
public class MockAudioFileHandler implements AudioFileHandler {
	@Autowired
	private TaskScheduler scheduler;	
	
	/**
	 * The link is ignored because nothing is sent.
	 */
	public void setRiCommLink(RiComm riCommLink) {
	}
	
	public void processAudioFile(int clipID, MultipartFile audioFile, String bitSpec, String diginId, String eventTrigger, int repeatPeriod, AudioFileCompletionListener listener)
	{
		// A diginId of "none", in any letter case, means no digital inputs; any other value gives
		// a list holding just that one ID.
		List<String> diginIds = diginId.equalsIgnoreCase("none") ?
				                  List.of() :
				                  List.of(diginId);
		
		AudioClip newClip = new AudioClip(String.valueOf(clipID), audioFile.getOriginalFilename(), bitSpec, diginIds, eventTrigger, repeatPeriod, scheduler);
		
		// A null listener means the clip is built and then dropped.
		if (listener != null)
			listener.onAudioFileStoreSucceeded(newClip);
	}
}
