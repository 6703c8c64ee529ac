package dravedor.os.domain;

/** Stand-in of the Dravedor platform: a domain, a named server of the platform. */
public class DomainInfo {

    private final String name;
    private final String ip;
    private final int port;

    public DomainInfo(String name, String ip, int port) {
        this.name = name;
        this.ip = ip;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
