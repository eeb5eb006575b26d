/*
 * Hands every caller the same derived connection stream instead of building one per call. The
 * stream is kept in an atomic reference. The first call builds and stores it, and later calls
 * return it until the attached callback resets the reference to null.
 */
package app.rx;

import com.polidea.rxandroidble2.RxBleConnection;

import java.util.concurrent.atomic.AtomicReference;

import qm.e0;
import qm.f0_2;
import qm.z_2;
import vm.a_2;

@Deprecated
public class SharedConnectionTransformer implements f0_2<RxBleConnection, RxBleConnection> {

    public final AtomicReference<z_2<RxBleConnection>> cachedConnection = new AtomicReference<>();

    @Override
    public e0<RxBleConnection> a(z_2<RxBleConnection> upstreamConnection) {
        // Locking on the reference makes the check and the store one step, so two concurrent calls
        // cannot both build a stream.
        synchronized (cachedConnection) {
            z_2<RxBleConnection> connection = cachedConnection.get();
            if (connection == null) {
                // 共享同一个连接，连接结束后清空缓存
                connection = upstreamConnection
                        .O1(new a_2() {
                            @Override
                            public void run() {
                                cachedConnection.set(null);
                            }
                        })
                        .v4(1)
                        .m8();
                cachedConnection.set(connection);
            }
            return connection;
        }
    }
}
