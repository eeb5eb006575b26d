/*
 * Bridges the Android step-counter sensor to a Flutter event stream through one shared singleton.
 * A Flutter listener attaches through onListen, which stores the sink. startStepSensor must then
 * be called separately with an activity to register for sensor events, and on Android 10 and above
 * the activity-recognition permission is checked or requested first. Each changed reading updates
 * the cached count and is pushed to the sink as an Int. onCancel clears the sink and unregisters
 * the sensor.
 */
package pedometer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.EventChannel

object StepCounter : SensorEventListener, EventChannel.StreamHandler {
    lateinit var sensorManager: SensorManager
    var stepSensor: Sensor? = null
    private var steps: Float = 0f

    /**
     * Becomes true only after a successful registerListener and returns to false in
     * stopStepSensor.
     */
    var isListening: Boolean = false
        private set

    var eventSink: EventChannel.EventSink? = null

    fun hasActivityRecognitionPermission(activity: Activity?): Boolean {
        // Below Android 10 no runtime permission is checked, so true is returned; from Android 10
        // on, a null activity gives false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (activity == null) {
                false
            } else {
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACTIVITY_RECOGNITION
                )
            }
        } else {
            true
        }
    }

    fun getSteps(): Int {
        return steps.toInt()
    }

    fun startStepSensor(activity: Activity?): Boolean {
        // Repeated calls return early, so the listener is never registered twice.
        if (isListening) return true
        if (activity == null) return false
        sensorManager =
            activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // On a device without a step counter, isListening stays false and the method returns
        // false.
        if (stepSensor != null) {
            sensorManager.registerListener(
                this,
                stepSensor,
                SensorManager.SENSOR_DELAY_GAME
            ) // 注册传感器监听事件
            isListening = true
        }

        Log.d("SensorUtil", "initStepSensor: $isListening")
        return isListening
    }


    fun stopStepSensor() {
        // stepSensor is only non-null once startStepSensor has assigned sensorManager, so the
        // lateinit field is initialized by the time it is used here.
        if (stepSensor != null) {
            sensorManager.unregisterListener(this)
            isListening = false
        }
    }

    fun requestActivityRecognitionPermission(activity: Activity?) {
        // Android 10 以上需要申请 ACTIVITY RECOGNITION PERMISSION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (activity != null)
            // 没有权限就申请权限
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.ACTIVITY_RECOGNITION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                        0x13
                    )
                }
        }
    }

    // 监听回调函数，这里把 step count 传递给前面的插件平台
    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor == stepSensor) {
            val count = event?.values?.get(0) ?: 0f
            // Repeated readings are dropped, e.g. 1200.0 then 1200.0 sends 1200 once.
            if (steps == count) {
                return
            }
            steps = count
            Log.d("SensorUtil", "onSensorChanged: $count")
            // The Float is truncated to an Int. With no sink attached, steps is still updated, so
            // getSteps stays current.
            eventSink?.success(steps.toInt())//往前推动事件
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.d("SensorUtil", "onAccuracyChanged: $accuracy")
    }

    override fun onCancel(arguments: Any?) {
        // The sink is cleared and the sensor stopped, so startStepSensor registers it again.
        eventSink = null

        stopStepSensor()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.d("SensorUtil", "onListen: $events")
        // Storing the sink does not start the sensor; startStepSensor must still be called.
        eventSink = events
    }
}
