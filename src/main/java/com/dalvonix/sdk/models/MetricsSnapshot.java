package com.dalvonix.sdk.models;

/**
 * Metrics snapshot for a sandbox.
 */
public class MetricsSnapshot {
    /**
     * This is a percentage as a double. No range is enforced, so values above 100 are kept as
     * given.
     */
    private final double cpuPercent;
    /**
     * Memory, disk and network figures are all whole megabytes held as long.
     */
    private final long memoryMb;
    private final long diskMb;
    /**
     * Rx is data received and Tx is data sent.
     */
    private final long networkRxMb;
    private final long networkTxMb;

    /**
     * Creates a new MetricsSnapshot.
     *
     * @param cpuPercent CPU usage percentage
     * @param memoryMb memory usage in MB
     * @param diskMb disk usage in MB
     * @param networkRxMb network receive in MB
     * @param networkTxMb network transmit in MB
     */
    public MetricsSnapshot(double cpuPercent, long memoryMb, long diskMb, long networkRxMb, long networkTxMb) {
        // All fields are final, so an instance does not change after construction.
        this.cpuPercent = cpuPercent;
        this.memoryMb = memoryMb;
        this.diskMb = diskMb;
        this.networkRxMb = networkRxMb;
        this.networkTxMb = networkTxMb;
    }

    /**
     * Gets the CPU usage percentage.
     *
     * @return the CPU percent
     */
    public double getCpuPercent() {
        return cpuPercent;
    }

    /**
     * Gets the memory usage in MB.
     *
     * @return the memory in MB
     */
    public long getMemoryMb() {
        return memoryMb;
    }

    /**
     * Gets the disk usage in MB.
     *
     * @return the disk in MB
     */
    public long getDiskMb() {
        return diskMb;
    }

    /**
     * Gets the network receive in MB.
     *
     * @return the network receive in MB
     */
    public long getNetworkRxMb() {
        return networkRxMb;
    }

    /**
     * Gets the network transmit in MB.
     *
     * @return the network transmit in MB
     */
    public long getNetworkTxMb() {
        return networkTxMb;
    }

    @Override
    public String toString() {
        return "MetricsSnapshot{" +
                "cpuPercent=" + cpuPercent +
                ", memoryMb=" + memoryMb +
                ", diskMb=" + diskMb +
                ", networkRxMb=" + networkRxMb +
                ", networkTxMb=" + networkTxMb +
                '}';
    }
}
