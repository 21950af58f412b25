package com.dalvonix.sdk.models;

import java.util.List;

/**
 * Represents the result of a code execution.
 */
public class ExecutionResult {
    /**
     * success is stored independently of exitCode and error, and nothing here ties them together.
     */
    private final boolean success;
    private final String stdout;
    private final String stderr;
    private final String error;
    /**
     * The list is kept by reference, so later changes to the caller's list show through
     * getRichOutputs.
     */
    private final List<RichOutput> richOutputs;
    /**
     * This is boxed, so it can be null. Callers must check it before unboxing it to int.
     */
    private final Integer exitCode;
    private final long executionTimeMs;

    /**
     * Creates a new ExecutionResult.
     *
     * @param success whether the execution was successful
     * @param stdout standard output
     * @param stderr standard error
     * @param error error message (if any)
     * @param richOutputs list of rich output items (e.g., images)
     * @param exitCode exit code (for bash execution)
     * @param executionTimeMs execution time in milliseconds
     */
    public ExecutionResult(boolean success, String stdout, String stderr, String error,
                          List<RichOutput> richOutputs, Integer exitCode, long executionTimeMs) {
        // Fields are final, but richOutputs is not copied, so only the reference is fixed.
        this.success = success;
        this.stdout = stdout;
        this.stderr = stderr;
        this.error = error;
        this.richOutputs = richOutputs;
        this.exitCode = exitCode;
        this.executionTimeMs = executionTimeMs;
    }

    /**
     * Gets whether the execution was successful.
     *
     * @return true if successful
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Gets the standard output.
     *
     * @return the stdout content
     */
    public String getStdout() {
        return stdout;
    }

    /**
     * Gets the error message.
     *
     * @return the error message
     */
    public String getError() {
        return error;
    }

    /**
     * Gets the standard error.
     *
     * @return the stderr content
     */
    public String getStderr() {
        return stderr;
    }

    /**
     * Gets the list of rich output items.
     *
     * @return the list of rich outputs
     */
    public List<RichOutput> getRichOutputs() {
        return richOutputs;
    }

    /**
     * Gets the exit code (for bash execution).
     *
     * @return the exit code
     */
    public Integer getExitCode() {
        return exitCode;
    }

    /**
     * Gets the execution time in milliseconds.
     *
     * @return the execution time
     */
    public long getExecutionTimeMs() {
        return executionTimeMs;
    }

    @Override
    public String toString() {
        // richOutputs is left out of the string.
        return "ExecutionResult{" +
                "success=" + success +
                ", stdout='" + stdout + '\'' +
                ", stderr='" + stderr + '\'' +
                ", error='" + error + '\'' +
                ", exitCode=" + exitCode +
                ", executionTimeMs=" + executionTimeMs +
                '}';
    }
}
