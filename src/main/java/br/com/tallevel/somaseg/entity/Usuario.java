/*
 * Identifies a user by number and name, together with its partition. Usuario() is a plain method,
 * so the fields start as null or 0.
 */
package br.com.tallevel.somaseg.entity;

public class Usuario {
    public int numero;
    public String nome;
    public String nomeParticao;
    public int numeroParticao;

    public void Usuario() {
        numero = 0;
        nome = "";
        nomeParticao = "";
        numeroParticao = 0;
    }
}
