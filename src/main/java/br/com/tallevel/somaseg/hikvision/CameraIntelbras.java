package br.com.tallevel.somaseg.hikvision;

/**
 * An Intelbras camera. PlayerController polls its snapshot at
 * {@code http://<ip>:<port>/cgi-bin/snapshot.cgi?channel=00<channel>&subtype=1} (no scheme is added when
 * the ip already has one), with the username and password.
 */
public class CameraIntelbras extends Camera {

    private final String ip;
    private final int port;
    private final String usrName;
    private final String password;
    private final String channel;

    public CameraIntelbras(String nome, String ip, int port, String username, String password, String channel) {
        super(nome);
        this.ip = naoNulo(ip);
        this.port = port;
        this.usrName = naoNulo(username);
        this.password = naoNulo(password);
        this.channel = naoNulo(channel);
    }

    /** Host or address, possibly already with "http://" or "https://". */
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
