package hu.weltarex.textlibapp;

/**
 * What the catalog server's discover request tells of it.
 */
public class ServerCapabilities {
    private final int version;

    public ServerCapabilities(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
