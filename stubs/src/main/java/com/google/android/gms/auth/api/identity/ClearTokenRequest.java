// Stand-in for Google Play services' ClearTokenRequest: the token to remove from the device's cache.
package com.google.android.gms.auth.api.identity;

public final class ClearTokenRequest {
    final String token;

    private ClearTokenRequest(String token) {
        this.token = token;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public ClearTokenRequest build() {
            return new ClearTokenRequest(token);
        }
    }
}
