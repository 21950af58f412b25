package com.dalvonix.sdk.models;

/**
 * Health status information for a sandbox agent.
 */
public class HealthStatus {
    private final String status;
    /**
     * healthy is stored separately from status, and nothing here derives one from the other, so
     * the two can disagree.
     */
    private final boolean healthy;
    private final String message;

    /**
     * Creates a new HealthStatus.
     *
     * @param status the health status
     * @param healthy whether the agent is healthy
     * @param message additional message
     */
    public HealthStatus(String status, boolean healthy, String message) {
        // All fields are final, so an instance does not change after construction.
        this.status = status;
        this.healthy = healthy;
        this.message = message;
    }

    /**
     * Gets the health status.
     *
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Gets whether the agent is healthy.
     *
     * @return true if healthy
     */
    public boolean isHealthy() {
        return healthy;
    }

    /**
     * Gets the additional message.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HealthStatus{" +
                "status='" + status + '\'' +
                ", healthy=" + healthy +
                ", message='" + message + '\'' +
                '}';
    }
}
