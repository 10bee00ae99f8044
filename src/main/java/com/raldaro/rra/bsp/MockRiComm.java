/*
 * Implements RiComm with every method left empty. Sends, start, stop and handler registration all
 * do nothing, registered handlers are dropped, and no callback is ever invoked.
 */
package com.raldaro.rra.bsp;

public class MockRiComm implements RiComm {
    @Override
    public void sendGetVersionInfoMessage() {

    }

    @Override
    public void sendRequestAudioFileTableOfContentsMessage() {

    }

    @Override
    public void sendPlayAudioFileMessage(int clipID) {

    }

    @Override
    public void sendStartAudioWriteMessage(int audioId, long fileLength) {

    }

    @Override
    public void sendAudioDataMessage(byte[] packet, int length) {

    }

    @Override
    public void sendDeleteAudioFileMessage(int clipID) {

    }

    @Override
    public void sendGetMetricsMessage() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void start() {

    }

    @Override
    public void registerButtonPressMessageHandler(ButtonPressMessageHandler handler) {

    }

    @Override
    public void registerRiVersionMessageHandler(RiVersionMessageHandler handler) {

    }

    @Override
    public void registerRiAudioFileTOCMessageHandler(RiAudioFileTOCMessageHandler handler) {

    }

    @Override
    public void registerRiMetricsHandler(RiMetricsHandler handler) {

    }

    /**
     * The listener is never notified of success or failure, so any caller waiting on it gets no
     * result.
     */
    @Override
    public void sendAudioFileToRI(int id, String filepath, SendAudioListener listener) {

    }
}
