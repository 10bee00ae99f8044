/*
 * Asks the RI link to play a stored clip, given by its numeric ID.
 */
package com.raldaro.rra.service.audio;

import com.raldaro.rra.bsp.RiComm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AudioPlayer
{
	private RiComm riCommLink;

	private static final Logger logger = LoggerFactory.getLogger("rra");
	
	public void setRiCommLink(RiComm riCommLink) {
		this.riCommLink = riCommLink;
	}		
	
	public void playAudioClip(String clipId) {
		logger.info("Playing clip: {}", clipId);
		// With no link set the request is only logged; otherwise clipId must parse as an int, or
		// NumberFormatException is thrown.
		if (riCommLink != null)
			riCommLink.sendPlayAudioFileMessage(Integer.parseInt(clipId));
	}
	
}
