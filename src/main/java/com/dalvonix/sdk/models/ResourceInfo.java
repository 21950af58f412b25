package com.dalvonix.sdk.models;

/**
 * Information about sandbox resources.
 */
public class ResourceInfo {
    /**
     * This is a whole count of virtual CPUs.
     */
    private final int vcpu;
    /**
     * Memory is in megabytes but disk is in gigabytes. For example, memoryMb 2048 with diskGb 2
     * means equal amounts.
     */
    private final int memoryMb;
    private final int diskGb;

    /**
     * Creates a new ResourceInfo.
     *
     * @param vcpu number of virtual CPUs
     * @param memoryMb memory in megabytes
     * @param diskGb disk in gigabytes
     */
    public ResourceInfo(int vcpu, int memoryMb, int diskGb) {
        // All fields are final, so an instance does not change after construction.
        this.vcpu = vcpu;
        this.memoryMb = memoryMb;
        this.diskGb = diskGb;
    }

    /**
     * Gets the number of vCPUs.
     *
     * @return vCPU count
     */
    public int getVcpu() {
        return vcpu;
    }

    /**
     * Gets the memory in MB.
     *
     * @return memory in MB
     */
    public int getMemoryMb() {
        return memoryMb;
    }

    /**
     * Gets the disk in GB.
     *
     * @return disk in GB
     */
    public int getDiskGb() {
        return diskGb;
    }

    @Override
    public String toString() {
        return "ResourceInfo{" +
                "vcpu=" + vcpu +
                ", memoryMb=" + memoryMb +
                ", diskGb=" + diskGb +
                '}';
    }
}
