package com.raldaro.rra.bsp;

import com.raldaro.rra.bsp.util.SysFsGpioDevice;
import com.raldaro.rra.bsp.util.SysFsLedDevice;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

public class ResetToDefaultButtonMonitor
{
    /**
     * Every 50 ms sample adds 50 to the hold timer, so the 2000 ms threshold takes 40 counted
     * samples.
     */
    private static final int BUTTON_SAMPLE_PERIOD_MS = 50;
    private static final int BUTTON_PRESSED_THRESHOLD_MIN_MS = 2000;   // 2 seconds minimum hold down time
    /**
     * The timer is not reset on entering TRIGGERED, so this 10 s limit counts from the start of
     * the hold, not from the trigger.
     */
    private static final int BUTTON_PRESSED_THRESHOLD_MAX_MS = 10000;   // 10 seconds max hold down time
    private static final int RESET_TO_DEFAULT_BUTTON_GPIO_NUM = 146;
    private static final String HEALTH_LED_NAME = "green-led";
    private static final int FAST_FLASH_DELAY = 100;
    private static final int NORMAL_FLASH_DELAY = 500;

    // indicates when the monitor is enabled, disabled or when requesting a reset
    enum MonitorState
    {
        DISABLED,
        WAITING_FOR_TRIGGER,
        TRIGGERED
    }

    private final AtomicBoolean running = new AtomicBoolean(false);
    private static final Logger logger = LoggerFactory.getLogger("rra");
    private ScheduledFuture<?> buttonReadTimer;
    private final TaskScheduler taskScheduler;
    private DefaultButtonPressHandler buttonPressHandler;
    private boolean lastButtonState;
    private long buttonPressedTimer;
    private MonitorState monitorState;

    public ResetToDefaultButtonMonitor(TaskScheduler taskScheduler)
    {
        lastButtonState = false;
        buttonPressedTimer = 0;
        monitorState = MonitorState.DISABLED;
        this.taskScheduler = taskScheduler;
    }

    public void start()
    {
        // compareAndSet makes a repeated start() schedule only one task and a repeated stop()
        // cancel only once.
        if (running.compareAndSet(false, true))
        {
            logger.info("Starting Reset to Default Button Monitor...");
            buttonReadTimer = taskScheduler.scheduleAtFixedRate(this::readButtonState, BUTTON_SAMPLE_PERIOD_MS);
            // Starting in DISABLED means a button already held at start is ignored until it has
            // been seen released once.
            monitorState = MonitorState.DISABLED;
        }
    }

    public void stop()
    {
        if (running.compareAndSet(true, false))
        {
            buttonReadTimer.cancel(true);
        }
    }

    public void registerButtonPressHandler(DefaultButtonPressHandler buttonPressHandler)
    {
        this.buttonPressHandler = buttonPressHandler;
    }

    /**
     * State machine that controls what happens when the reset to default button is pressed.
     *
     * If the button is held down for 2 seconds or more, the button is considered triggered
     * and the request to reset to default is signaled by flashing the LED at a higher rate.
     *
     * If the remote unit is listening, the user can release the button to request that
     * the unit reset to default.  If the remote unit does not hear the request it stops
     * flashing the LED at the faster rate and goes back to a normal flash rate.  The user
     * can then try again to reset to default.
     *
     * If the button is still held down after 10 seconds, the remote unit considers the
     * button triggered in error and goes back to the normal flash rate.
     */
    private void readButtonState()
    {
        // The GPIO device is opened and closed on every sample. On IOException the sample is
        // skipped and both the state and lastButtonState are left as they were.
        try (SysFsGpioDevice gpioDev = new SysFsGpioDevice(RESET_TO_DEFAULT_BUTTON_GPIO_NUM)) {
        boolean currentButtonState = gpioDev.getValue();
        switch (monitorState)
        {
            case DISABLED:
                if (!currentButtonState)
                {
                    buttonPressedTimer = 0;
                    monitorState = MonitorState.WAITING_FOR_TRIGGER;
                }
                break;

            case WAITING_FOR_TRIGGER:
                // if req to default trigger threshold breeched switch to a faster flash rate
                // if button released during this time, no action
                if (currentButtonState && lastButtonState)
                {
                    buttonPressedTimer += BUTTON_SAMPLE_PERIOD_MS;
                    if (buttonPressedTimer >= BUTTON_PRESSED_THRESHOLD_MIN_MS)
                    {
                        try {
                            SysFsLedDevice ledDev = new SysFsLedDevice(HEALTH_LED_NAME);
                            ledDev.setDelay(FAST_FLASH_DELAY);
                        } catch (Exception e) { }
                        monitorState = MonitorState.TRIGGERED;
                    }
                }
                else
                {
                    buttonPressedTimer = 0;
                }
                break;

            case TRIGGERED:
                // once triggered button release resets to default
                // hold down for extended time is ignored and goes back to waiting state
                // if neither of these happen no state change occurs right now
                if (!currentButtonState)
                {
                    // request a reset to default
                    try {
                        SysFsLedDevice ledDev = new SysFsLedDevice(HEALTH_LED_NAME);
                        // The LED is returned to the normal rate before the handler runs.
                        ledDev.setDelay(NORMAL_FLASH_DELAY);    // if req is ignored will go back to a normal flash rate
                    } catch (Exception e) { }
                    // A handler must be registered before a hold can reach this point.
                    buttonPressHandler.handleButtonPress();
                    buttonPressedTimer = 0;
                    // The monitor returns to WAITING_FOR_TRIGGER, so another 2 s hold can request
                    // a reset again.
                    monitorState = MonitorState.WAITING_FOR_TRIGGER;
                }
                else
                {
                    buttonPressedTimer += BUTTON_SAMPLE_PERIOD_MS;
                    if (buttonPressedTimer >= BUTTON_PRESSED_THRESHOLD_MAX_MS)
                    {
                        try {
                            SysFsLedDevice ledDev = new SysFsLedDevice(HEALTH_LED_NAME);
                            ledDev.setDelay(NORMAL_FLASH_DELAY);    // if req is ignored go back to a normal flash rate
                        } catch (Exception e) { }
                        buttonPressedTimer = 0;
                        // DISABLED rather than WAITING_FOR_TRIGGER forces a release first, and
                        // that release does not request a reset.
                        monitorState = MonitorState.DISABLED;
                    }
                }
                break;
        }
        // This must run after the switch so that the next sample compares against this one.
        lastButtonState = currentButtonState;
        } catch (IOException ioe) {
            logger.error("Error reading Reset to Default Button state", ioe);
        }
    }
}
