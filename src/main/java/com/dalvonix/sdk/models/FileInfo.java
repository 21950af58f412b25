package com.dalvonix.sdk.models;

/**
 * Information about a file in the sandbox filesystem.
 */
public class FileInfo {
    private final String name;
    private final String path;
    /**
     * The size is in bytes as a long, so files above 2 GB fit.
     */
    private final long size;
    private final boolean isDir;
    /**
     * modified and mode are kept as the raw strings given, and nothing here parses them.
     */
    private final String modified;
    private final String mode;

    /**
     * Creates a new FileInfo.
     *
     * @param name the file name
     * @param path the full file path
     * @param size the file size in bytes
     * @param isDir whether this is a directory
     * @param modified the last modified timestamp
     * @param mode the file mode/permissions
     */
    public FileInfo(String name, String path, long size, boolean isDir, String modified, String mode) {
        // All fields are final, so an instance does not change after construction.
        this.name = name;
        this.path = path;
        this.size = size;
        this.isDir = isDir;
        this.modified = modified;
        this.mode = mode;
    }

    /**
     * Gets the file name.
     *
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the full file path.
     *
     * @return the file path
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the file size in bytes.
     *
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * Gets whether this is a directory.
     *
     * @return true if directory
     */
    public boolean isDir() {
        return isDir;
    }

    /**
     * Gets the last modified timestamp.
     *
     * @return the modified timestamp
     */
    public String getModified() {
        return modified;
    }

    /**
     * Gets the file mode/permissions.
     *
     * @return the file mode
     */
    public String getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", isDir=" + isDir +
                ", modified='" + modified + '\'' +
                ", mode='" + mode + '\'' +
                '}';
    }
}
