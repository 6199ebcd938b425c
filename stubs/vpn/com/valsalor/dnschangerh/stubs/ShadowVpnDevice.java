// Stand-in for the VPN device, which the Robolectric host lacks: a Robolectric shadow of VpnService
// and its Builder, registered in src/test/resources/robolectric.properties. Only the members
// VPNService calls.
package com.valsalor.dnschangerh.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * protect answers true: there is no real network to keep a socket out of.
 */
@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
    /**
     * The DNS servers of the last interface established, in the order they were added.
     */
    public static List<String> dnsServers = new ArrayList<>();

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    /**
     * Records the DNS servers; establish gives a descriptor of a plain file as the
     * interface.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder realBuilder;
        private final List<String> builderDnsServers = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Accepts any address; the real Builder throws IllegalArgumentException for invalid
            // ones.
            return realBuilder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            builderDnsServers.add(address);
            return realBuilder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Always a temporary file, never null; the real call gives a tun descriptor, or null
            // when the app is not prepared.
            File device = File.createTempFile("vpn", ".tun");
            device.deleteOnExit();
            dnsServers = new ArrayList<>(builderDnsServers);
            return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
