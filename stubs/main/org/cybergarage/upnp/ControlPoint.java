// Stand-in for CyberLink UPnP's (org.cybergarage.upnp, not served) control point: SSDP M-SEARCH over multicast, then each new responder's description is fetched and its root device reported.
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Searches on the system's default multicast interface; the system property
 * "tplayer.ssdp.interface" (a local address, e.g. 127.0.0.1) makes it search on that interface's
 * network only.
 */
public class ControlPoint {
    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String M_SEARCH = "M-SEARCH * HTTP/1.1\r\n"
            + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
            + "MAN: \"ssdp:discover\"\r\n"
            + "MX: 3\r\n"
            + "ST: upnp:rootdevice\r\n\r\n";

    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** UDNs already reported (or being fetched), so each device is reported once. */
    private final Set<String> udns = ConcurrentHashMap.newKeySet();
    private volatile MulticastSocket socket;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /** Opens the search socket and starts reading answers; false if the socket cannot open. */
    public boolean start() {
        // Unlike CyberLink, start here opens no port-1900 listener and sends no search itself:
        // devices appear only after search(), and NOTIFY announcements are never heard.
        MulticastSocket s;
        try {
            String localAddress = System.getProperty("tplayer.ssdp.interface");
            if (localAddress == null) {
                s = new MulticastSocket();
            } else {
                InetAddress address = InetAddress.getByName(localAddress);
                s = new MulticastSocket(new InetSocketAddress(address, 0));
                s.setNetworkInterface(NetworkInterface.getByInetAddress(address));
            }
        } catch (IOException e) {
            return false;
        }
        socket = s;
        Thread receiver = new Thread(() -> receive(s), "ssdp-receiver");
        receiver.setDaemon(true);
        receiver.start();
        return true;
    }

    /** Sends one M-SEARCH; answers arrive on the receiving thread. */
    public void search() {
        byte[] message = M_SEARCH.getBytes(StandardCharsets.US_ASCII);
        MulticastSocket s = socket;
        if (s == null) {
            return;
        }
        try {
            s.send(new DatagramPacket(message, message.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Closes the socket, which ends the receiving thread; returns at once. */
    public boolean stop() {
        MulticastSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
        return true;
    }

    private void receive(MulticastSocket s) {
        byte[] buffer = new byte[4096];
        while (socket == s) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
            if (!lines[0].startsWith("HTTP/1.1 200")) {
                continue;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
                }
            }
            String location = headers.get("LOCATION");
            String usn = headers.get("USN");
            if (location == null || usn == null || !udns.add(usn.split("::")[0])) {
                continue;
            }
            try {
                Device device = Device.load(location);
                // deviceRemoved is never called here, whereas CyberLink reports devices that leave
                // or expire.
                for (DeviceChangeListener listener : listeners) {
                    listener.deviceAdded(device);
                }
            } catch (Exception e) {
                // Not reachable or not a description: a later answer may try again.
                udns.remove(usn.split("::")[0]);
            }
        }
    }
}
