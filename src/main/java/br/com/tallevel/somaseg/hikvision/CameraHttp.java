/*
 * Holds the immutable connection fields shared by the HTTP camera types. Every string is stored as
 * "" when null, so snapshot addresses and logins can be concatenated and length-checked without
 * null checks.
 */
package br.com.tallevel.somaseg.hikvision;

/**
 * A camera polled for HTTP snapshots (CameraHikvision, CameraIntelbras, CameraDguard): its
 * address (host or address, possibly already with "http://" or "https://"), port, login and
 * channel, each brand building its own snapshot path from them.
 */
public abstract class CameraHttp extends Camera {

    private final String ip;
    private final int port;
    private final String usrName;
    private final String password;
    /**
     * The channel is a string and is concatenated, not added: "1" followed by "01" gives "101".
     */
    private final String channel;

    protected CameraHttp(String nome, String ip, int port, String username, String password, String channel) {
        super(nome);
        this.ip = naoNulo(ip);
        // The port is kept as given, with no range check, and is written into the address as its
        // decimal text.
        this.port = port;
        this.usrName = naoNulo(username);
        this.password = naoNulo(password);
        this.channel = naoNulo(channel);
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUsrName() {
        return usrName;
    }

    public String getPassword() {
        return password;
    }

    public String getChannel() {
        return channel;
    }
}
