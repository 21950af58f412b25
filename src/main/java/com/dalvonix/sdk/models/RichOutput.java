package com.dalvonix.sdk.models;

/**
 * One rich output of a code execution: its MIME format and its data.
 */
public class RichOutput {
    private final String format;
    private final String data;

    public RichOutput(String format, String data) {
        this.format = format;
        this.data = data;
    }

    public String getFormat() {
        return format;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RichOutput{" +
                "format='" + format + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
