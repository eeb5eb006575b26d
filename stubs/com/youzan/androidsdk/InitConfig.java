// Stand-in for the Youzan shop SDK (not served): what YouzanSDK.init is given.
package com.youzan.androidsdk;

public final class InitConfig {
    /** Told whether the SDK became ready, and why not. */
    public interface InitCallBack {
        void readyCallBack(boolean ready, String message);
    }

    final String clientId;
    final String appKey;
    final Object adapter;
    final InitCallBack initCallBack;
    final LogCallback logCallback;
    final boolean advanceHideX5Loading;

    private InitConfig(Builder builder) {
        clientId = builder.clientId;
        appKey = builder.appKey;
        adapter = builder.adapter;
        initCallBack = builder.initCallBack;
        logCallback = builder.logCallback;
        advanceHideX5Loading = builder.advanceHideX5Loading;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String clientId;
        private String appKey;
        private Object adapter;
        private InitCallBack initCallBack;
        private LogCallback logCallback;
        private boolean advanceHideX5Loading;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder appkey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder adapter(Object adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder initCallBack(InitCallBack initCallBack) {
            this.initCallBack = initCallBack;
            return this;
        }

        public Builder logCallback(LogCallback logCallback) {
            this.logCallback = logCallback;
            return this;
        }

        public Builder advanceHideX5Loading(boolean hide) {
            this.advanceHideX5Loading = hide;
            return this;
        }

        public InitConfig build() {
            return new InitConfig(this);
        }
    }
}
