// Stand-in for CyberLink UPnP's (org.cybergarage.upnp, not served) device listener: told of each root device the ControlPoint finds.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
