/*
 * Immutable result of a shell command: both output streams, the exit code and a success flag, all
 * stored exactly as passed to the constructor.
 */
package com.dalvonix.sdk.models;

/**
 * The result of a shell command run in the sandbox.
 */
public class CommandResult {
    private final String stdout;
    private final String stderr;
    private final int exitCode;
    /**
     * Kept as given rather than derived from exitCode, so the flag only matches a zero exit code
     * if whoever builds the result sets it that way.
     */
    private final boolean success;

    public CommandResult(String stdout, String stderr, int exitCode, boolean success) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitCode = exitCode;
        this.success = success;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "CommandResult{" +
                "stdout='" + stdout + '\'' +
                ", stderr='" + stderr + '\'' +
                ", exitCode=" + exitCode +
                ", success=" + success +
                '}';
    }
}
