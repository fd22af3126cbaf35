/*
 * Links a company to one account, its phone token and its panel as a bean with private fields.
 * Each getter and setter only reads or writes its field, and toString gives a text form of most of
 * them. There is no constructor, so every field starts as null until set.
 */
package br.com.tallevel.somaseg.entity;

public class EmpresaContas {

    private String idEmpresa;
    private String idTokenEmpresaContaFone;
    private String idConta;
    private String nomeEmpresa;
    private String nomeConta;
    /**
     * ativa and cabecalho are Boolean objects, so they are null until set. Unboxing an unset one
     * into a boolean throws NullPointerException.
     */
    private Boolean ativa;
    private String idPainel;
    private Boolean cabecalho;

    public String getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(String idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public String getIdTokenEmpresaContaFone() {
        return idTokenEmpresaContaFone;
    }

    public void setIdTokenEmpresaContaFone(String idTokenEmpresaContaFone) {
        this.idTokenEmpresaContaFone = idTokenEmpresaContaFone;
    }

    public String getIdConta() {
        return idConta;
    }

    public void setIdConta(String idConta) {
        this.idConta = idConta;
    }

    public String getNomeEmpresa() {
        return nomeEmpresa;
    }

    public void setNomeEmpresa(String nomeEmpresa) {
        this.nomeEmpresa = nomeEmpresa;
    }

    public String getNomeConta() {
        return nomeConta;
    }

    public void setNomeConta(String nomeConta) {
        this.nomeConta = nomeConta;
    }

    public String getIdPainel() {
        return idPainel;
    }

    public void setIdPainel(String idPainel) {
        this.idPainel = idPainel;
    }

    public Boolean getAtiva() {
        return ativa;
    }

    public void setAtiva(Boolean ativa) {
        this.ativa = ativa;
    }

    public Boolean getCabecalho() {
        return cabecalho;
    }

    public void setCabecalho(Boolean cabecalho) {
        this.cabecalho = cabecalho;
    }

    @Override
    public String toString() {
        // The text covers six of the eight fields and leaves out idPainel and cabecalho. Only
        // nomeEmpresa and nomeConta are wrapped in quotes.
        return "EmpresaContas{" +
                "idEmpresa=" + idEmpresa +
                ", idTokenEmpresaContaFone=" + idTokenEmpresaContaFone +
                ", idConta=" + idConta +
                ", nomeEmpresa='" + nomeEmpresa + '\'' +
                ", nomeConta='" + nomeConta + '\'' +
                ", ativa=" + ativa +
                '}';
    }
}
