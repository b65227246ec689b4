package com.torsatec.android;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the device's VPN interface, which Robolectric lacks: records the addresses, routes
 * and DNS servers a tunnel asks for, and establish() gives a real descriptor of a file.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>();
    @RealObject private VpnService.Builder builder;

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { addresses.add(address + "/" + prefix); return builder; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { routes.add(address + "/" + prefix); return builder; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { dns.add(address); return builder; }

    @Implementation protected ParcelFileDescriptor establish() throws Exception {
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
