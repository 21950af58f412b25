/*
 * Immutable pair of an agent's version and status strings, with getters and a toString that quotes
 * both.
 */
package com.dalvonix.sdk.models;

/**
 * Version and status of a sandbox's agent.
 */
public class AgentInfo {
    private final String version;
    private final String status;

    public AgentInfo(String version, String status) {
        this.version = version;
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "AgentInfo{" +
                "version='" + version + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
