/*
 * Converts an audio file to headerless raw audio by running ffmpeg and writing the result under
 * the audio directory as <audioID>.raw. Success is reported as a boolean.
 */
package com.raldaro.rra.service.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioConverter {
	private static final long CONVERSION_MAX_WAIT_TIME = 30000; 
	/**
	 * One builder is shared by every call, and each call replaces its command and sets the
	 * report-file environment variable on it.
	 */
	private static final ProcessBuilder conversionProcessBuilder = new ProcessBuilder("/usr/local/bin/ffmpeg");
	
	private static final Logger logger = LoggerFactory.getLogger("rra");
	
	public static boolean convertToRaw(String wavFileName, int audioID) {
		boolean conversionSucceeded = false;
		List<String> args = new ArrayList<String>();
    	args.add("/usr/local/bin/ffmpeg");
    	args.add("-y");
    	args.add("-i");
    	args.add(wavFileName);
    	// Output is 16-bit unsigned little-endian PCM, mono, at 8000 Hz, and -y overwrites an
    	// existing file.
    	args.add("-f");
    	args.add("u16le");
    	args.add("-ar");
    	args.add("8000");
    	args.add("-ac");
    	args.add("1");
    	args.add("-acodec");
    	args.add("pcm_u16le");
    	// -report, together with FFREPORT, sends ffmpeg's log to the named file.
    	args.add("-report");
    	args.add("/var/opt/quest/rra/audio/" + audioID + ".raw");
    	conversionProcessBuilder.environment().put("FFREPORT", "file=/media/sdcard/logs/internal/audio_convert.log");
    	conversionProcessBuilder.command(args);
    	try
    	{
    		Process p = conversionProcessBuilder.start();
    		// Waits up to thirty seconds; on timeout the process is destroyed and false returned.
    		if (p.waitFor(CONVERSION_MAX_WAIT_TIME, TimeUnit.MILLISECONDS))
    			conversionSucceeded = (p.exitValue() == 0);
    		else
    			p.destroy();
    	} catch (Exception e) {
    		logger.error("Error converting audio file to raw audio: {}", e.getMessage());
    	}
    	return conversionSucceeded;
	}
}
