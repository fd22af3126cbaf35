/*
 * Describes one partition as public fields, each with a plain getter and setter that act on the
 * same value. There is no constructor, so Strings start as null and ints as 0.
 */
package br.com.tallevel.somaseg.entity;

public class Particao {

    public String nome;
    /**
     * The partition number is a String here, while ParticaoZona, Usuario and Zona keep
     * numeroParticao as an int.
     */
    public String noParticao;
    public String armadoDesarmado;
    public int quantidadeUsuarioParticao;
    public int numeroUsuario;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNoParticao() {
        return noParticao;
    }

    public void setNoParticao(String noParticao) {
        this.noParticao = noParticao;
    }

    public String getArmadoDesarmado() {
        return armadoDesarmado;
    }

    public void setArmadoDesarmado(String armadoDesarmado) {
        this.armadoDesarmado = armadoDesarmado;
    }

    public int getQuantidadeUsuarioParticao() {
        return quantidadeUsuarioParticao;
    }

    public void setQuantidadeUsuarioParticao(int quantidadeUsuarioParticao) {
        this.quantidadeUsuarioParticao = quantidadeUsuarioParticao;
    }

    public int getNumeroUsuario() {
        return numeroUsuario;
    }

    public void setNumeroUsuario(int numeroUsuario) {
        this.numeroUsuario = numeroUsuario;
    }
}
