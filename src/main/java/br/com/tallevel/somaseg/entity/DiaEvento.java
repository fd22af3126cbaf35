/*
 * Carries one entry of an event listing as a mutable bean with no logic: each accessor only reads
 * or writes its single field. Every field has a getter and a setter. The public fields can also be
 * touched directly, and both paths act on the same value. mesDiaAno, ultimaProvidencia and
 * cabecalho are private, so they are reachable only through their accessors. There is no
 * constructor, so Strings start as null and ints as 0 until set.
 */
package br.com.tallevel.somaseg.entity;

public class DiaEvento {

    public String dataHora;
    public String hora;
    public String descricaoEvento;
    public int numeroUsuario;
    public String nomeUsuario;
    public String alarmeMensagem;
    public int tipo;
    /**
     * idMsg and idConta are ints here, while Alarme keeps idMsg and idConta as Strings. Matching
     * an event to an alarm therefore needs a conversion between the two forms.
     */
    public int idMsg;
    public int idProvidencia;
    /**
     * setMesDiaAno accepts any string, with no format check.
     */
    private String mesDiaAno;
    private int ultimaProvidencia;
    /**
     * This is an int, unlike the Boolean cabecalho in EmpresaContas. Nothing in this class limits
     * its values.
     */
    private int cabecalho;
    public String nomeParticao;
    public int numeroParticao;
    public String nomeZona;
    public int numeroZona;
    public String falhaRestaura;
    public String categoriaEvento;
    public String usuarioZonaNulo;
    /**
     * This is an int here, but a String in Alarme and EmpresaContas.
     */
    public int idConta;
    public String traducaoEvento;

    public String getMesDiaAno() {
        return mesDiaAno;
    }

    public void setMesDiaAno(String mesDiaAno) {
        this.mesDiaAno = mesDiaAno;
    }

    public int getUltimaProvidencia() {
        return ultimaProvidencia;
    }

    public void setUltimaProvidencia(int ultimaProvidencia) {
        this.ultimaProvidencia = ultimaProvidencia;
    }

    public int getCabecalho() {
        return cabecalho;
    }

    public void setCabecalho(int cabecalho) {
        this.cabecalho = cabecalho;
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

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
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

    public String getFalhaRestaura() {
        return falhaRestaura;
    }

    public void setFalhaRestaura(String falhaRestaura) {
        this.falhaRestaura = falhaRestaura;
    }

    public String getCategoriaEvento() {
        return categoriaEvento;
    }

    public void setCategoriaEvento(String categoriaEvento) {
        this.categoriaEvento = categoriaEvento;
    }

    public String getUsuarioZonaNulo() {
        return usuarioZonaNulo;
    }

    public void setUsuarioZonaNulo(String usuarioZonaNulo) {
        this.usuarioZonaNulo = usuarioZonaNulo;
    }

    public int getIdConta() {
        return idConta;
    }

    public void setIdConta(int idConta) {
        this.idConta = idConta;
    }

    public String getTraducaoEvento() {
        return traducaoEvento;
    }

    public void setTraducaoEvento(String traducaoEvento) {
        this.traducaoEvento = traducaoEvento;
    }
}
