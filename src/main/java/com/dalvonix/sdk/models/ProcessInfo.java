package com.dalvonix.sdk.models;

/**
 * Information about a running process in the sandbox.
 */
public class ProcessInfo {
    /**
     * The process ID is held as an int.
     */
    private final int pid;
    private final String name;
    private final String cmdline;
    /**
     * No range is enforced, so a value above 100 is kept as given.
     */
    private final double cpuPercent;
    /**
     * This is whole megabytes only.
     */
    private final long memoryMb;
    /**
     * status and username are raw strings, and nothing here checks them against a fixed set.
     */
    private final String status;
    private final String username;

    /**
     * Creates a new ProcessInfo.
     *
     * @param pid the process ID
     * @param name the process name
     * @param cmdline the command line
     * @param cpuPercent CPU usage percentage
     * @param memoryMb memory usage in MB
     * @param status the process status
     * @param username the username running the process
     */
    public ProcessInfo(int pid, String name, String cmdline, double cpuPercent,
                      long memoryMb, String status, String username) {
        // All fields are final, so an instance does not change after construction.
        this.pid = pid;
        this.name = name;
        this.cmdline = cmdline;
        this.cpuPercent = cpuPercent;
        this.memoryMb = memoryMb;
        this.status = status;
        this.username = username;
    }

    /**
     * Gets the process ID.
     *
     * @return the PID
     */
    public int getPid() {
        return pid;
    }

    /**
     * Gets the process name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the command line.
     *
     * @return the command line
     */
    public String getCmdline() {
        return cmdline;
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
     * Gets the process status.
     *
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Gets the username running the process.
     *
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return "ProcessInfo{" +
                "pid=" + pid +
                ", name='" + name + '\'' +
                ", cmdline='" + cmdline + '\'' +
                ", cpuPercent=" + cpuPercent +
                ", memoryMb=" + memoryMb +
                ", status='" + status + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
