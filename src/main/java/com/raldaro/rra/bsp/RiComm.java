/*
 * Declares the link to the RI. Send methods issue individual requests, register methods attach the
 * handlers for incoming messages, and start and stop control the link. sendAudioFileToRI reports
 * its outcome through a SendAudioListener.
 */
package com.raldaro.rra.bsp;

/**
 * Interface to the RI Communication Handler
 *
 */
public interface RiComm
{
    void sendGetVersionInfoMessage();

    void sendRequestAudioFileTableOfContentsMessage();

    void sendPlayAudioFileMessage(int clipID);

    void sendStartAudioWriteMessage(int audioId, long fileLength);

    void sendAudioDataMessage(byte[] packet, int length);

    void sendDeleteAudioFileMessage(int clipID);

    void sendGetMetricsMessage();

    void stop();

    void start();

    void registerButtonPressMessageHandler(ButtonPressMessageHandler buttonPressMessageHandler);

    void registerRiVersionMessageHandler(RiVersionMessageHandler riVersionMessageHandler);

    void registerRiAudioFileTOCMessageHandler(RiAudioFileTOCMessageHandler riAudioFileTOCMessageHandler);

    void registerRiMetricsHandler(RiMetricsHandler riMetricsHandler);

    void sendAudioFileToRI(int id, String filepath, SendAudioListener listener);

}
