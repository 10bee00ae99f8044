/*
 * Callback contract for audio uploads, with one method for a stored clip and one for a failure
 * that carries one of the codes 1 to 5 defined here.
 */
package com.raldaro.rra.service.audio;

import com.raldaro.rra.domain.AudioClip;

public interface AudioFileCompletionListener {
	public static final int AUDIO_HANDLER_BUSY = 1;
    public static final int AUDIO_UPLOAD_FAILED = 2;
	public static final int AUDIO_CONVERSION_FAILED = 3;
	public static final int AUDIO_SEND_TO_RI_FAILED = 4;
	public static final int AUDIO_SEND_TIMEOUT = 5;
	
	public void onAudioFileStoreSucceeded(AudioClip audioClip);
	
	public void onAudioFileStoreFailed(AudioClip audioClip, int errorCode);
}
