/*
 * Groups the zones of one partition under its name and number.
 */
package br.com.tallevel.somaseg.entity;

import java.util.ArrayList;

public class ParticaoZona {
    public String nomeParticao;
    public int numeroParticao;
    public ArrayList<Zona> zonas; // Lista de Zonas por partição

    /**
     * This is an ordinary void method, not a constructor, so zonas stays null until it is called.
     */
    public void ParticaoZona(){
        nomeParticao = "";
        numeroParticao = 0;
        zonas = new ArrayList<>();
    }
}
