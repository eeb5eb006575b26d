package scan;

import java.util.UUID;

/** What a scan looks for: devices advertising any of the services (all devices when none), for timeout ms (no end when not positive). */
public final class ScanRequest {
    private final UUID[] services;
    private final long timeout;

    private ScanRequest(Builder builder) {
        services = builder.services;
        timeout = builder.timeout;
    }

    public UUID[] getServices() {
        return services;
    }

    public long getTimeout() {
        return timeout;
    }

    public static final class Builder {
        private UUID[] services;
        private long timeout = 10_000L;

        public Builder withServices(UUID[] services) {
            this.services = services;
            return this;
        }

        public Builder withTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public ScanRequest build() {
            return new ScanRequest(this);
        }
    }
}
