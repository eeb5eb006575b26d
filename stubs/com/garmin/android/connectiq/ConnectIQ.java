// Stand-in for the Garmin Connect IQ SDK (not served here under the names GarminManager calls):
// it stands for the phone app that reaches the watch, and for one simulated watch that is
// paired and connected. Initialising reports ready through the listener (c), f lists the watch,
// t sends a message to an app on it (kept, with its app id, and answered with a status), y and
// x shut it down (a).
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

    /** Listener of the SDK's state: a shut down, b failed to initialise, c ready. */
    public interface d_2 {
        void a();

        void b(IQSdkErrorStatus status);

        void c();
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
    private d_2 listener;
    private boolean initialized;

    public static synchronized ConnectIQ i(Context context, IQConnectType type) {
        if (instance == null) {
            instance = new ConnectIQ();
        }
        return instance;
    }

    public void l(Context context, boolean autoUI, d_2 listener) {
        this.listener = listener;
        initialized = true;
        listener.c();
    }

    /** The connected watches. */
    public List<IQDevice> f() throws InvalidStateException {
        checkInitialized();
        return Collections.singletonList(watch);
    }

    public void t(IQDevice device, IQApp app, Object message, IQSendMessageListener callback)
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
    public void y() throws InvalidStateException {
        checkInitialized();
    }

    /** Shuts the SDK down. */
    public void x(Context context) throws InvalidStateException {
        checkInitialized();
        initialized = false;
        listener.a();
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
