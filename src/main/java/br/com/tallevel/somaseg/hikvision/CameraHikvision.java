/*
 * Adds nothing to CameraHttp; the class alone selects its snapshot path in
 * LoadThumbFromWeb.acesso.
 */
package br.com.tallevel.somaseg.hikvision;

/**
 * A Hikvision camera. PlayerController polls its snapshot at
 * {@code http://<ip>:<port>/PSIA/Streaming/channels/<channel>01/picture} (no scheme is added when the
 * ip already has one), with the username and password.
 */
public class CameraHikvision extends CameraHttp {

    public CameraHikvision(String nome, String ip, int port, String username, String password, String channel) {
        super(nome, ip, port, username, password, channel);
    }
}
