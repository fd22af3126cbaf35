/*
 * Describes one zone, its partition and its anulada, violada and selecionada state as public
 * fields. Zona() is a void method that resets them only when it is called.
 */
package br.com.tallevel.somaseg.entity;

public class Zona {
    public int id;
    public int numero;
    public String nome;
    public String nomeParticao;
    public int numeroParticao;
    public int anulada;
    public int violada;
    public boolean selecionada;

    public void Zona()
    {
        id = 0;
        numero = 0;
        nome = "";
        anulada = 0;
        violada = 0;
        nomeParticao = "";
        numeroParticao = 0;
        selecionada = false;
    }
}
