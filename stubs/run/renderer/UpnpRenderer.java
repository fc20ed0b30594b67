// Stand-in for a DLNA renderer on the network (runs only): answers SSDP M-SEARCH on this host's loopback, serves its description and AVTransport SCPD on 127.0.0.1 and records the SetAVTransportURI/Play calls.
package renderer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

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
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpnpRenderer {
    public static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    /** "GET /description.xml" etc. of every device, in arrival order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** SOAPACTION header, a newline, then the body, of each control call (CurrentURI included). */
    public static final List<String> soapCalls = new CopyOnWriteArrayList<>();

    private static final List<UpnpRenderer> devices = new CopyOnWriteArrayList<>();

    private final String deviceType;
    private final String udn = "uuid:" + UUID.randomUUID();
    private MulticastSocket ssdp;
    private final NanoHTTPD http = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession session) {
            return UpnpRenderer.this.serve(session);
        }
    };

    private UpnpRenderer(String deviceType) {
        this.deviceType = deviceType;
    }

    /** Starts one device of the given type; returns its base URL (description at /description.xml). */
    public static String start(String deviceType) throws IOException {
        UpnpRenderer device = new UpnpRenderer(deviceType);
        device.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        device.ssdp = new MulticastSocket(1900);
        device.ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByInetAddress(loopback));
        Thread thread = new Thread(device::answerSearches, "renderer-ssdp");
        thread.setDaemon(true);
        thread.start();
        devices.add(device);
        return "http://127.0.0.1:" + device.http.getListeningPort();
    }

    public static void stop() {
        for (UpnpRenderer device : devices) {
            device.ssdp.close();
            device.http.stop();
        }
        devices.clear();
        requests.clear();
        soapCalls.clear();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                // Loopback only: nothing is ever sent off this host.
                if (!message.startsWith("M-SEARCH") || !packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                // Every M-SEARCH gets the same answer with ST upnp:rootdevice, whatever target it
                // searched for, and without CACHE-CONTROL, EXT or SERVER headers. UPnP requires a
                // device to echo the searched target and to send those headers.
                byte[] answer = ("HTTP/1.1 200 OK\r\n"
                        + "LOCATION: http://127.0.0.1:" + http.getListeningPort() + "/description.xml\r\n"
                        + "ST: upnp:rootdevice\r\n"
                        + "USN: " + udn + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private Response serve(IHTTPSession session) {
        requests.add(session.getMethod() + " " + session.getUri());
        switch (session.getUri()) {
            case "/description.xml":
                // The description has no specVersion or UDN and lists only AVTransport. UPnP
                // requires both elements, and a MediaRenderer:1 also has RenderingControl and
                // ConnectionManager services.
                return xml("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<deviceType>" + deviceType + "</deviceType>"
                        + "<friendlyName>Stand-in " + deviceType.split(":")[3] + "</friendlyName>"
                        + "<manufacturer>Renderer Works</manufacturer>"
                        + "<serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                        + "<SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                        + "<controlURL>/AVTransport/control</controlURL></service></serviceList>"
                        + "</device></root>");
            case "/AVTransport/scpd.xml":
                // The SCPD has no serviceStateTable and its arguments have no
                // relatedStateVariable, though UPnP service descriptions require both.
                return xml("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>"
                        + action("SetAVTransportURI", "InstanceID", "CurrentURI", "CurrentURIMetaData")
                        + action("Play", "InstanceID", "Speed")
                        + "</actionList></scpd>");
            case "/AVTransport/control":
                return control(session);
            default:
                return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
        }
    }

    private Response control(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | NanoHTTPD.ResponseException e) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
        }
        String soapAction = session.getHeaders().get("soapaction");
        soapCalls.add(soapAction + "\n" + files.get("postData"));
        // "urn:...:AVTransport:1#Play" (quoted) answers with a PlayResponse.
        String action = soapAction.substring(soapAction.indexOf('#') + 1, soapAction.length() - 1);
        return xml("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body></s:Envelope>");
    }

    private static String action(String name, String... inArguments) {
        StringBuilder xml = new StringBuilder("<action><name>" + name + "</name><argumentList>");
        for (String argument : inArguments) {
            xml.append("<argument><name>").append(argument).append("</name><direction>in</direction></argument>");
        }
        return xml.append("</argumentList></action>").toString();
    }

    private static Response xml(String body) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
    }
}
