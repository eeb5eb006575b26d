// Stand-in for the Garmin Connect IQ SDK: it stands for the phone app that reaches the watch, and
// for one simulated watch that is paired and connected. Initialising reports ready through the
// listener, getConnectedDevices lists the watch, sendMessage sends a message to an app on it (kept,
// with its app id, and answered with a status), and shutdown reports that the SDK shut down.
package com.garmin.android.connectiq;

import android.content.Context;

import com.garmin.android.connectiq.exception.InvalidStateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectIQ {
    public enum IQConnectType { WIRELESS }

    /** Why initialising failed; the stand-in always initialises. */
    public enum IQSdkErrorStatus { SERVICE_ERROR }

    public enum IQMessageStatus { SUCCESS, FAILURE_DEVICE_NOT_CONNECTED }

    /** Listener of the SDK's state. */
    public interface ConnectIQListener {
        void onSdkShutDown();

        void onInitializeError(IQSdkErrorStatus status);

        void onSdkReady();
    }

    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }

    /** A message the watch received. */
    public static final class Message {
        public final IQDevice device;
        public final String applicationId;
        public final Object payload;

        Message(IQDevice device, String applicationId, Object payload) {
            this.device = device;
            this.applicationId = applicationId;
            this.payload = payload;
        }
    }

    private static ConnectIQ instance;

    private final IQDevice watch = new IQDevice(3943270817L, "Simulated watch");
    private final List<Message> received = new ArrayList<>();
    private ConnectIQListener listener;
    private boolean initialized;

    public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
        if (instance == null) {
            instance = new ConnectIQ();
        }
        return instance;
    }

    public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
        this.listener = listener;
        initialized = true;
        listener.onSdkReady();
    }

    /** The connected watches. */
    public List<IQDevice> getConnectedDevices() throws InvalidStateException {
        checkInitialized();
        return Collections.singletonList(watch);
    }

    public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener callback)
            throws InvalidStateException {
        checkInitialized();
        IQMessageStatus status = IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED;
        if (device.getDeviceIdentifier() == watch.getDeviceIdentifier()) {
            synchronized (received) {
                received.add(new Message(device, app.getApplicationId(), message));
            }
            status = IQMessageStatus.SUCCESS;
        }
        callback.onMessageStatus(device, app, status);
    }

    /** Drops the app and device listeners. */
    public void unregisterAllForEvents() throws InvalidStateException {
        checkInitialized();
    }

    /** Shuts the SDK down. */
    public void shutdown(Context context) throws InvalidStateException {
        checkInitialized();
        initialized = false;
        listener.onSdkShutDown();
    }

    /** What the watch received, oldest first. */
    public List<Message> getReceivedMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void checkInitialized() throws InvalidStateException {
        if (!initialized) {
            throw new InvalidStateException("SDK not initialized");
        }
    }
}
