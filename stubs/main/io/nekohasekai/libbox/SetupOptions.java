/*
 * Each setter only stores its value in a package-private field; nothing is checked or applied, and
 * Libbox.setup in this stub just keeps the object.
 */
package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): the paths and settings that Libbox.setup takes. */
public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    int commandServerListenPort;
    String commandServerSecret;
    int logMaxLines;
    boolean debug;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setCommandServerListenPort(int commandServerListenPort) {
        this.commandServerListenPort = commandServerListenPort;
    }

    public void setCommandServerSecret(String commandServerSecret) {
        this.commandServerSecret = commandServerSecret;
    }

    public void setLogMaxLines(int logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
