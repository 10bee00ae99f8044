/*
 * Holds one audio clip's settings (id, file, bit numbers, digital inputs, event trigger, repeat
 * period) and can fire a one-shot repeat callback once that period has elapsed. Both the
 * constructors and update() expand the bit spec into a BitSet, copy the digital input list, and
 * turn a null or empty event trigger into "none". The config-based paths also convert the
 * configured repeat period into whole minutes. resetReplayTimer() cancels any pending task and,
 * when the period is positive, schedules the listener on the shared TaskScheduler. Equality and
 * hashing use the id alone.
 */
package com.raldaro.rra.domain;

import com.raldaro.rra.config.AudioConfig;
import com.raldaro.rra.util.BitSetUtil;
import com.raldaro.rra.util.Range;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.springframework.scheduling.TaskScheduler;

public class AudioClip {
  private String id;
  private String filename;
  private String bitSpec;
  private List<String> digitalInputs;
  private String eventTrigger;
  /**
   * Whole minutes; resetReplayTimer multiplies by 60 to get seconds, and zero or less means no
   * timer is scheduled.
   */
  private int repeatPeriod;

  private BitSet bits;
  private boolean isLoadedOnRI;
  /**
   * Set true only by the config-based constructor; a clip built from plain values stays false
   * until setConfiguredOnRRA is called.
   */
  private boolean isConfiguredOnRRA;
  /**
   * The pending replay task, kept so resetReplayTimer can cancel it before scheduling the next
   * one.
   */
  private ScheduledFuture<?> replayTimer;
  private AudioReplayTimeoutListener replayTimeoutListener;
  private final TaskScheduler scheduler;

  public AudioClip(
      String id,
      String filename,
      String bitSpec,
      List<String> digitalInputs,
      String eventTrigger,
      int repeatPeriod,
      TaskScheduler scheduler) {
    this.id = id;
    this.filename = filename;
    this.bitSpec = bitSpec;
    // Null and "" both become "none", so getEventTrigger never returns null or an empty string.
    this.eventTrigger = (eventTrigger != null && !eventTrigger.equals(""))
        ? eventTrigger
        : "none";
    this.repeatPeriod = repeatPeriod;

    // Each number returned by Range.expand(bitSpec) is set in a fresh BitSet.
    this.bits = new BitSet();
    List<Integer> bitList = Range.expand(this.bitSpec);
    bitList.forEach(bit -> {
      BitSetUtil.set(this.bits, bit);
    });

    // Copies into a new list so later changes to the caller's list do not reach this clip; a null
    // argument gives an empty list.
    this.digitalInputs = new ArrayList<String>();
    if (digitalInputs != null) {
      this.digitalInputs.addAll(digitalInputs);
    }

    this.scheduler = scheduler;
  }

  public AudioClip(
      AudioConfig.AudioClip config,
      TaskScheduler scheduler,
      AudioReplayTimeoutListener replayListener) {
    // Integer division turns the configured value into minutes: 150 becomes 2, and anything below
    // 60 becomes 0, which leaves resetReplayTimer scheduling nothing.
    this(
        config.getId(),
        config.getFilename(),
        config.getBitSpec(),
        config.getDigitalInputs(),
        config.getEventTrigger(),
        config.getRepeatPeriod() / 60,
        scheduler);

    replayTimeoutListener = replayListener;
    isConfiguredOnRRA = true;
  }

  public AudioClip(AudioConfig.AudioClip config, TaskScheduler scheduler) {
    this(config, scheduler, null);
  }

  /**
   * Rebuilds every derived field from the config, replacing bits and digitalInputs rather than
   * changing them in place. The timer is reset only when the minute value changes: going from 150
   * to 200 (2 to 3) cancels and reschedules, while 150 to 170 (both 2) leaves the running timer
   * alone. The listener and scheduler are kept as they were.
   */
  public synchronized void update(AudioConfig.AudioClip config) {
    this.id = config.getId();
    this.filename = config.getFilename();
    this.bitSpec = config.getBitSpec();
    this.eventTrigger = (config.getEventTrigger() != null && !config.getEventTrigger().equals(""))
        ? config.getEventTrigger()
        : "none";

    this.bits = new BitSet();
    List<Integer> bitList = Range.expand(this.bitSpec);
    bitList.forEach(bit -> {
      BitSetUtil.set(this.bits, bit);
    });

    this.digitalInputs = new ArrayList<String>();
    if (config.getDigitalInputs() != null) {
      this.digitalInputs.addAll(config.getDigitalInputs());
    }

    if (this.repeatPeriod != (config.getRepeatPeriod() / 60)) {
      this.repeatPeriod = config.getRepeatPeriod() / 60;
      resetReplayTimer();
    }
  }

  public synchronized String getId() {
    return id;
  }

  public synchronized String getFilename() {
    return filename;
  }

  public synchronized String getBitSpec() {
    return bitSpec;
  }

  /**
   * Returns the internal BitSet itself, so changes made by the caller show up in this clip until
   * the next update replaces it.
   */
  public synchronized BitSet getBits() {
    return bits;
  }

  public synchronized List<String> getDigitalInputs() {
    return digitalInputs;
  }

  public synchronized String getEventTrigger() {
    return eventTrigger;
  }

  public synchronized int getRepeatPeriod() {
    return repeatPeriod;
  }

  public synchronized boolean isConfiguredOnRRA() {
    return isConfiguredOnRRA;
  }

  public synchronized boolean isLoadedOnRI() {
    return isLoadedOnRI;
  }

  public synchronized void setConfiguredOnRRA(boolean isConfigured) {
    this.isConfiguredOnRRA = isConfigured;
  }

  public synchronized void setLoadedOnRI(boolean isLoaded) {
    this.isLoadedOnRI = isLoaded;
  }

  public void registerReplayTimeoutListener(AudioReplayTimeoutListener listener) {
    replayTimeoutListener = listener;
  }

  /**
   * cancel(true) may interrupt a callback that is already running.
   */
  public synchronized void resetReplayTimer() {
    if (replayTimer != null) {
      replayTimer.cancel(true);
    }

    if (repeatPeriod > 0) {
      // Fires once, repeatPeriod * 60 seconds from now (2 minutes gives 120 s). The task reads the
      // listener and getId() only when it runs, so it reports the id current at that moment and
      // does nothing if no listener is registered by then. Another call is needed to schedule the
      // next replay.
      replayTimer = scheduler.schedule(() -> {
        if (replayTimeoutListener != null) {
          replayTimeoutListener.onAudioReplayTimeout(getId());
        }
      }, Instant.now(Clock.systemUTC()).plusSeconds(repeatPeriod * 60));
    }
  }

  /**
   * Compares ids only, so two clips with the same id but different files or bits are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }
    AudioClip input = (AudioClip) obj;
    return new EqualsBuilder()
        .append(this.getId(), input.getId())
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
        .append(getId())
        .toHashCode();
  }

  @Override
  public String toString() {
    return String.format(
        "AudioClip[id=%s, filename=%s, bitSpec='%s', digitalInputs='%s', eventTrigger='%s']",
        getId(),
        getFilename(),
        getBitSpec(),
        getDigitalInputs(),
        getEventTrigger());
  }

  public interface AudioReplayTimeoutListener {
    void onAudioReplayTimeout(String id);
  }
}
