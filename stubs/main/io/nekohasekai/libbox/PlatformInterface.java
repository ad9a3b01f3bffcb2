package io.nekohasekai.libbox;

/** Stand-in for libbox (a Go library with native code, not served): what the running service asks of the platform. */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);

    void clearDNSCache();

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    NetworkInterfaceIterator getInterfaces();

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    int openTun(TunOptions options);

    WIFIState readWIFIState();

    void sendNotification(Notification notification);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    StringIterator systemCertificates();

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean useProcFS();
}
