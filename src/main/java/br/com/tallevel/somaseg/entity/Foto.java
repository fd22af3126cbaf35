/*
 * Pairs a date-time string with a URL for one photo.
 */
package br.com.tallevel.somaseg.entity;

public class Foto {
    public String dataHora;
    public String url;

    public void Foto() {
        dataHora = "";
        url = "";
    }

}
