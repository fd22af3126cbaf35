/*
 * Base of every camera type, holding only the display name. Null strings are turned into "" on
 * construction, so subclasses and callers never see a null field.
 */
package br.com.tallevel.somaseg.hikvision;

/**
 * A camera of the account, as listed in the "cameras" JSON array. The subclass is the camera
 * type: CameraRtsp streams through libVLC, while CameraHikvision, CameraIntelbras and
 * CameraDguard (each a CameraHttp) are polled for HTTP snapshots. Callers tell them apart with
 * instanceof or getClass().equals(...), so no type extends another of them.
 */
public abstract class Camera {

    private final String nome;

    protected Camera(String nome) {
        this.nome = naoNulo(nome);
    }

    /** The name shown on the camera's card and in the title. */
    public String getNome() {
        return nome;
    }

    /**
     * Callers compare these strings with "" and concat them into URLs, so a missing value is
     * kept as "" instead of null.
     */
    protected static String naoNulo(String valor) {
        return valor == null ? "" : valor;
    }
}
