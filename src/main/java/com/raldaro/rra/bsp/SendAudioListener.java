/*
 * Reports whether storing the audio clip with a given id succeeded or failed, with an error code.
 */
package com.raldaro.rra.bsp;

public interface SendAudioListener
{
    void onAudioFileStoreSucceeded(int audioId);
    void onAudioFileStoreFailed(int audioId, int errorCode);
}
