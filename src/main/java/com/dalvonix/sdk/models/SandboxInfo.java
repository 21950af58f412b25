/*
 * Holds one sandbox's identity, state and resources in final fields that the constructor sets
 * once, with getters that return each value as stored. The nested ResourceInfo and AgentInfo
 * objects are kept by reference, not copied.
 */
package com.dalvonix.sdk.models;

/**
 * Information about a sandbox including its status, resources, and configuration.
 */
public class SandboxInfo {
    private final String sandboxId;
    private final String status;
    private final String template;
    private final String agentUrl;
    private final ResourceInfo resources;
    private final AgentInfo agent;
    private final String createdAt;

    /**
     * No argument is checked, so a null passes straight through to its getter and shows as "null"
     * in toString.
     */
    public SandboxInfo(String sandboxId, String status, String template, String agentUrl,
                      ResourceInfo resources, AgentInfo agent, String createdAt) {
        this.sandboxId = sandboxId;
        this.status = status;
        this.template = template;
        this.agentUrl = agentUrl;
        this.resources = resources;
        this.agent = agent;
        this.createdAt = createdAt;
    }

    public String getSandboxId() {
        return sandboxId;
    }

    public String getStatus() {
        return status;
    }

    public String getTemplate() {
        return template;
    }

    public String getAgentUrl() {
        return agentUrl;
    }

    public ResourceInfo getResources() {
        return resources;
    }

    public AgentInfo getAgent() {
        return agent;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        // resources is printed through ResourceInfo's own toString, for example
        // "resources=ResourceInfo{vcpu=2, memoryMb=512, diskGb=10}".
        return "SandboxInfo{" +
                "sandboxId='" + sandboxId + '\'' +
                ", status='" + status + '\'' +
                ", template='" + template + '\'' +
                ", agentUrl='" + agentUrl + '\'' +
                ", resources=" + resources +
                ", createdAt=" + createdAt +
                '}';
    }
}
