package com.weltania.android.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.weltania.android.core.AppContext;

import java.util.function.Consumer;

/**
 * 浮窗恢复助手: once a ball is dropped on the hide target, answers true when the device is
 * shaken, or false at once where there is no accelerometer to listen to.
 */
public class FloatingRestoreHelper implements SensorEventListener {
    /**
     * Acceleration, in units of gravity, above which a reading counts as a shake.
     */
    private static final float SHAKE_THRESHOLD = 2.5f;

    private final Consumer<Boolean> callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so stop() can remove the posted answer.
     */
    private final Runnable noSensor = () -> answer(false);
    private SensorManager sensorManager;

    public FloatingRestoreHelper(Consumer<Boolean> callback) {
        this.callback = callback;
    }

    public void start() {
        // Stopping first means a second start never leaves two registrations or a stale posted
        // answer.
        stop();
        sensorManager = (SensorManager) AppContext.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (BRUtils.isEmpty(accelerometer)) {
            // Posted, so the answer comes after the caller has finished removing the ball.
            handler.post(noSensor);
        } else {
            // SENSOR_DELAY_UI delivers readings on the main thread's looper by default, so the
            // callback runs there.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        handler.removeCallbacks(noSensor);
        if (BRUtils.isNotEmpty(sensorManager)) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    private void answer(boolean shaken) {
        // The listener is removed and any pending post dropped before the callback runs, so one
        // start gives at most one answer and the callback may start again.
        stop();
        callback.accept(shaken);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The reading's magnitude in g. At rest this is about 1. The readings 30, 0, 9.8 give
        // sqrt(996.04) / 9.81, about 3.2, which is over the threshold.
        double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (force > SHAKE_THRESHOLD) {
            answer(true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
