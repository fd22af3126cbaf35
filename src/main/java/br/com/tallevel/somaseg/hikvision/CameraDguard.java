/*
 * Adds server and receiver to the CameraHttp fields. Both are stored as "" when absent, so
 * LoadThumbFromWeb.acesso can compare them with "" to decide whether to append them.
 */
package br.com.tallevel.somaseg.hikvision;

/**
 * A camera reached through a D-Guard server. PlayerController polls its snapshot at
 * {@code <ip>:<port>/camera.cgi?resolucao=640x480&formato=jpg[&receiver=R][&server=S]&camera=<channel>}
 * (receiver and server only when not ""), with the username and password.
 */
public class CameraDguard extends CameraHttp {

    private final String server;
    private final String receiver;

    /** The channel is the D-Guard camera number, sent as "camera=". */
    public CameraDguard(String nome, String ip, int port, String username, String password, String channel,
                        String server, String receiver) {
        // The channel is kept as a string and is concatenated into the address unchanged.
        super(nome, ip, port, username, password, channel);
        this.server = naoNulo(server);
        this.receiver = naoNulo(receiver);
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
