// Stand-in for CyberLink UPnP's (org.cybergarage.upnp, not served) action: posts one SOAP control request to its service.
package org.cybergarage.upnp;

import com.google.common.xml.XmlEscapers;

import org.w3c.dom.Element;

import java.util.HashMap;
import java.util.Map;

public class Action {
    private final Service service;
    private final Element element;
    private final Map<String, String> values = new HashMap<>();
    private final UPnPStatus status = new UPnPStatus();

    Action(Service service, Element element) {
        this.service = service;
        this.element = element;
    }

    public void setArgumentValue(String name, String value) {
        values.put(name, value);
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, String.valueOf(value));
    }

    /**
     * Sends the action with every "in" argument of the SCPD, in its order (unset ones empty);
     * true on HTTP 200, else false with the reason in getStatus.
     */
    public boolean postControlAction() {
        String name = Device.childText(element, "name");
        String type = service.getServiceType();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + name + " xmlns:u=\"" + type + "\">");
        for (Element argument : Device.children(Device.child(element, "argumentList"), "argument")) {
            if ("in".equalsIgnoreCase(Device.childText(argument, "direction"))) {
                String arg = Device.childText(argument, "name");
                body.append('<').append(arg).append('>')
                        .append(XmlEscapers.xmlContentEscaper().escape(values.getOrDefault(arg, "")))
                        .append("</").append(arg).append('>');
            }
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        try {
            // On success the answer is dropped, so no "out" argument is read back; CyberLink
            // instead copies the reply's "out" values into the action's arguments.
            Device.fetchXml(service.getControlURL(), "\"" + type + "#" + name + "\"", body.toString());
            return true;
        } catch (Device.HttpError e) {
            Element error = findUPnPError(e.answer);
            status.setDescription(error != null ? Device.childText(error, "errorDescription") : e.getMessage());
        } catch (Exception e) {
            status.setDescription(e.getMessage());
        }
        return false;
    }

    public UPnPStatus getStatus() {
        return status;
    }

    /** s:Envelope/s:Body/s:Fault/detail/UPnPError of an error answer, or null. */
    private static Element findUPnPError(Element envelope) {
        Element fault = Device.child(Device.child(envelope, "Body"), "Fault");
        return Device.child(Device.child(fault, "detail"), "UPnPError");
    }
}
