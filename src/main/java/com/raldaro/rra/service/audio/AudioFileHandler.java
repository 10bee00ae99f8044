/*
 * Contract for taking an uploaded audio file with its playback settings and reporting the outcome
 * through a completion listener.
 */
package com.raldaro.rra.service.audio;

import com.raldaro.rra.bsp.RiComm;

import org.springframework.web.multipart.MultipartFile;

public interface AudioFileHandler {
	public void setRiCommLink(RiComm riCommLink);
	
	public void processAudioFile(int clipID, MultipartFile audioFile, String bitSpec, String diginId, String eventTrigger, int repeatPeriod, AudioFileCompletionListener listener);
}
