/*
 * Holds a camera's display name and its stream link for libVLC playback. The link goes through
 * Camera's naoNulo once in the constructor and is returned unchanged by getUrl.
 */
package br.com.tallevel.somaseg.hikvision;

/**
 * A camera played as a stream through libVLC. The link is used as is (rtsp://..., possibly with
 * the credentials inside it).
 */
public class CameraRtsp extends Camera {

    private final String url;

    public CameraRtsp(String nome, String link) {
        super(nome);
        this.url = naoNulo(link);
    }

    /** The stream link from the camera's "link" field. */
    public String getUrl() {
        return url;
    }
}
