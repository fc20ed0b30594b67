// Stand-in for CyberLink UPnP's (org.cybergarage.upnp, not served) action status: why the last control action failed.
package org.cybergarage.upnp;

public class UPnPStatus {
    private String description;

    void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
