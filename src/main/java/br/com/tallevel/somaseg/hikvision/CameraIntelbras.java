/*
 * A camera polled over HTTP that adds no state or behaviour of its own: it only passes its name,
 * address, port, credentials and channel up to CameraHttp.
 */
package br.com.tallevel.somaseg.hikvision;

/**
 * An Intelbras camera. PlayerController polls its snapshot at
 * {@code http://<ip>:<port>/cgi-bin/snapshot.cgi?channel=00<channel>&subtype=1} (no scheme is added when
 * the ip already has one), with the username and password.
 */
public class CameraIntelbras extends CameraHttp {

    public CameraIntelbras(String nome, String ip, int port, String username, String password, String channel) {
        super(nome, ip, port, username, password, channel);
    }
}
