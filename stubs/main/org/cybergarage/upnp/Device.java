// Stand-in for CyberLink UPnP's (org.cybergarage.upnp, not served) device: one <device> of a fetched description, with its services and embedded devices.
package org.cybergarage.upnp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class Device {
    static final int TIMEOUT_MS = 5000;

    private final Element element;
    private final String location;
    /** Base for relative service URLs: the description's URLBase, else its location. */
    private final String baseUrl;

    Device(Element element, String location, String baseUrl) {
        this.element = element;
        this.location = location;
        this.baseUrl = baseUrl;
    }

    /** Fetches and parses the description at location; returns its root device. */
    static Device load(String location) throws Exception {
        Element root = fetchXml(location, null, null);
        String urlBase = childText(root, "URLBase");
        return new Device(child(root, "device"), location, urlBase.isEmpty() ? location : urlBase);
    }

    public String getDeviceType() {
        return childText(element, "deviceType");
    }

    public String getLocation() {
        return location;
    }

    public String getFriendlyName() {
        return childText(element, "friendlyName");
    }

    public String getManufacture() {
        return childText(element, "manufacturer");
    }

    /** Finds a service by serviceType or serviceId, here or in an embedded device; null if none. */
    public Service getService(String name) {
        for (Element service : children(child(element, "serviceList"), "service")) {
            if (name.equals(childText(service, "serviceType")) || name.equals(childText(service, "serviceId"))) {
                return new Service(service, baseUrl);
            }
        }
        for (Element embedded : children(child(element, "deviceList"), "device")) {
            Service service = new Device(embedded, location, baseUrl).getService(name);
            if (service != null) {
                return service;
            }
        }
        return null;
    }

    /**
     * GETs (body null) or POSTs an XML document and returns its root element; an error answer
     * throws HttpError holding the answered root, if any.
     */
    static Element fetchXml(String url, String soapAction, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                conn.setRequestProperty("SOAPACTION", soapAction);
                conn.getOutputStream().write(body.getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            Element root = null;
            if (in != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                try {
                    root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                } catch (Exception e) {
                    if (code < 400) {
                        throw e;
                    }
                } finally {
                    in.close();
                }
            }
            if (code >= 300) {
                throw new HttpError(code + " " + conn.getResponseMessage(), root);
            }
            return root;
        } finally {
            conn.disconnect();
        }
    }

    /** Resolves a service URL against the base, as URLs in a description may be relative. */
    static String resolve(String base, String url) throws Exception {
        return new URL(new URL(base), url).toString();
    }

    static Element child(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        if (parent == null) {
            return found;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                found.add((Element) n);
            }
        }
        return found;
    }

    static String childText(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    static class HttpError extends Exception {
        final Element answer;

        HttpError(String message, Element answer) {
            super(message);
            this.answer = answer;
        }
    }
}
