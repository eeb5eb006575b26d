/*
 * Holds one process-wide manager that starts the SDK once. Companion.getInstance creates it
 * lazily, and initSdk calls Unicorn.initSdk only while the initialized flag is false. The flag is
 * set before the call and cleared if the call throws, so a failed start can be retried.
 */
package app.calrovel;

import android.util.Log;

import com.qiyukf.unicorn.api.Unicorn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QiyuManager {
    @NotNull
    public final String tag;
    public boolean initialized;
    @Nullable
    public static volatile QiyuManager instance;
    @NotNull
    public static final QiyuManager.Companion Companion = new Companion();

    public QiyuManager() {
        this.tag = "QiYuManager";
    }

    @NotNull
    public final String getTag() {
        return this.tag;
    }

    public final void initSdk() {
        try {
            if (!this.initialized) {
                this.initialized = true;
                Unicorn.initSdk();
            }

        } catch (Exception e) {
            this.initialized = false;
            Log.d(this.tag, "initSDK e=" + e.getMessage());
        }
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    public final void setInitialized(boolean value) {
        this.initialized = value;
    }

    public static final class Companion {
        public Companion() {
        }

        @NotNull
        public final QiyuManager getInstance() {

            QiyuManager result = QiyuManager.instance;
            if (result == null) {
                // Double-checked locking on the companion object. The volatile field lets the
                // unlocked first read see a fully built instance, and the second read inside the
                // lock stops two threads from both creating one.
                synchronized (this){
                    result = QiyuManager.instance;
                    if (result == null) {
                        result = new QiyuManager();
                        QiyuManager.instance = result;
                    }
                }
            }

            return result;
        }
    }
}
