/*
 * Holds one event as public fields, each with a getter and setter that only read or write it. It
 * carries a subset of DiaEvento's fields, with the same names and types.
 */
package br.com.tallevel.somaseg.entity;

public class Evento {
    /**
     * idMsg is an int here, as in DiaEvento, while Alarme keeps its idMsg as a String.
     */
    public int idMsg;
    public int idProvidencia;
    public String dataHora;
    public String descricaoEvento;
    public int numeroUsuario;
    public String nomeUsuario;
    public int numeroZona;
    public String nomeZona;
    public int numeroParticao;
    public String nomeParticao;
    public String alarmeMensagem;
    public int tipo;

    /**
     * With a void return type, this is an ordinary method rather than a constructor. new Evento()
     * therefore leaves Strings null and ints 0. The empty strings and zeros below apply only after
     * an explicit call to Evento().
     */
    public void Evento() {
        idMsg = 0;
        idProvidencia = 0;
        dataHora = "";
        descricaoEvento = "";
        numeroUsuario = 0;
        nomeUsuario = "";
        numeroZona = 0;
        nomeZona = "";
        numeroParticao = 0;
        nomeParticao = "";
        alarmeMensagem = "";
        tipo = 0;
    }

    public int getIdMsg() {
        return idMsg;
    }

    public void setIdMsg(int idMsg) {
        this.idMsg = idMsg;
    }

    public int getIdProvidencia() {
        return idProvidencia;
    }

    public void setIdProvidencia(int idProvidencia) {
        this.idProvidencia = idProvidencia;
    }

    public String getDataHora() {
        return dataHora;
    }

    public void setDataHora(String dataHora) {
        this.dataHora = dataHora;
    }

    public String getDescricaoEvento() {
        return descricaoEvento;
    }

    public void setDescricaoEvento(String descricaoEvento) {
        this.descricaoEvento = descricaoEvento;
    }

    public int getNumeroUsuario() {
        return numeroUsuario;
    }

    public void setNumeroUsuario(int numeroUsuario) {
        this.numeroUsuario = numeroUsuario;
    }

    public String getNomeUsuario() {
        return nomeUsuario;
    }

    public void setNomeUsuario(String nomeUsuario) {
        this.nomeUsuario = nomeUsuario;
    }

    public int getNumeroZona() {
        return numeroZona;
    }

    public void setNumeroZona(int numeroZona) {
        this.numeroZona = numeroZona;
    }

    public String getNomeZona() {
        return nomeZona;
    }

    public void setNomeZona(String nomeZona) {
        this.nomeZona = nomeZona;
    }

    public int getNumeroParticao() {
        return numeroParticao;
    }

    public void setNumeroParticao(int numeroParticao) {
        this.numeroParticao = numeroParticao;
    }

    public String getNomeParticao() {
        return nomeParticao;
    }

    public void setNomeParticao(String nomeParticao) {
        this.nomeParticao = nomeParticao;
    }

    public String getAlarmeMensagem() {
        return alarmeMensagem;
    }

    public void setAlarmeMensagem(String alarmeMensagem) {
        this.alarmeMensagem = alarmeMensagem;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }
}
