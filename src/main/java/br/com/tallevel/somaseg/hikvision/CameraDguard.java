package br.com.tallevel.somaseg.hikvision;

/**
 * A camera reached through a D-Guard server. PlayerController polls its snapshot at
 * {@code <ip>:<port>/camera.cgi?resolucao=640x480&formato=jpg[&receiver=R][&server=S]&camera=<channel>}
 * (receiver and server only when not ""), with the username and password.
 */
public class CameraDguard extends Camera {

    private final String ip;
    private final int port;
    private final String usrName;
    private final String password;
    private final String channel;
    private final String server;
    private final String receiver;

    public CameraDguard(String nome, String ip, int port, String username, String password, String channel,
                        String server, String receiver) {
        super(nome);
        this.ip = naoNulo(ip);
        this.port = port;
        this.usrName = naoNulo(username);
        this.password = naoNulo(password);
        this.channel = naoNulo(channel);
        this.server = naoNulo(server);
        this.receiver = naoNulo(receiver);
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

    /** The D-Guard camera number, sent as "camera=". */
    public String getChannel() {
        return channel;
    }

    /** "" when the camera has no server. */
    public String getServer() {
        return server;
    }

    /** "" when the camera has no receiver. */
    public String getReceiver() {
        return receiver;
    }
}
