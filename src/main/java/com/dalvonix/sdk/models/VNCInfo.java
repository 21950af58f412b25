/*
 * Immutable connection details for a sandbox desktop: URL, password and port.
 */
package com.dalvonix.sdk.models;

/**
 * How to reach a sandbox's desktop over VNC.
 */
public class VNCInfo {
    private final String url;
    private final String password;
    private final int port;

    public VNCInfo(String url, String password, int port) {
        this.url = url;
        this.password = password;
        this.port = port;
    }

    public String getUrl() {
        return url;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    /**
     * Leaves out the password, so printing or logging a VNCInfo shows only the url and port.
     */
    @Override
    public String toString() {
        return "VNCInfo{" +
                "url='" + url + '\'' +
                ", port=" + port +
                '}';
    }
}
