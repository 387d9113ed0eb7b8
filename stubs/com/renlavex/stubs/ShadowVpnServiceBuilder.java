/*
 * Stand-in for the TUN device: a Robolectric shadow of the VpnService.Builder calls that
 * SingboxVpnService makes. Like the platform, establish() gives no device while the VPN is not
 * prepared; otherwise it gives a real descriptor, one end of a pipe, that carries no traffic.
 */
package com.renlavex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The address and prefix length are ignored here, so a malformed one passes, unlike the
        // platform builder, which throws IllegalArgumentException for an invalid address.
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
