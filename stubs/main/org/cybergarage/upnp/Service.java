// Stand-in for CyberLink UPnP's (org.cybergarage.upnp, not served) service: reads its SCPD on first use to offer its actions.
package org.cybergarage.upnp;

import org.w3c.dom.Element;

public class Service {
    private final Element element;
    private final String baseUrl;
    private Element scpd;

    Service(Element element, String baseUrl) {
        this.element = element;
        this.baseUrl = baseUrl;
    }

    String getServiceType() {
        return Device.childText(element, "serviceType");
    }

    String getControlURL() throws Exception {
        return Device.resolve(baseUrl, Device.childText(element, "controlURL"));
    }

    /** The named action of this service's SCPD (fetched over the network at first use), or null. */
    public Action getAction(String name) throws Exception {
        if (scpd == null) {
            scpd = Device.fetchXml(Device.resolve(baseUrl, Device.childText(element, "SCPDURL")), null, null);
        }
        for (Element action : Device.children(Device.child(scpd, "actionList"), "action")) {
            if (name.equals(Device.childText(action, "name"))) {
                return new Action(this, action);
            }
        }
        return null;
    }
}
