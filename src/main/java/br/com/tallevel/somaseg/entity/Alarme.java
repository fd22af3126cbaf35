/*
 * Holds one alarm notification as public, mutable fields that AlarmeManager copies to and from
 * JSON. Every String starts as an empty string and alarmeAceito starts at 0, so a fresh instance
 * has no nulls.
 */
package br.com.tallevel.somaseg.entity;

public class Alarme {

    public String tipoAlarme = "";
    public String idConta = "";
    public String temFotoInspecao = "";
    public String idTokenEmpresaContaFone = "";
    public String idEmpresa = "";
    public String mensagem = "";
    public String protocoloCodigoEvento = "";
    public String idMsg = "";
    public String idPainel = "";
    public String noParticao = "";
    public String nomeParticao = "";
    public String noZona = "";
    public String nomeZona = "";
    public String nomeConta = "";
    public String token = "";
    public String permiteArmar = "";
    /**
     * This is the only int field. It and tipoAlarme are the two fields AlarmeManager stores
     * without the push_ prefix.
     */
    public int alarmeAceito = 0;
    public String dadosParticao = "";
    public String latitudePanico = "";
    public String longitudePanico = "";
    public String ruaEstimadaPanico = "";
    public String numeroEstimadoPanico = "";
    public String bairroEstimadoPanico = "";
    public String cidadeEstimadaPanico = "";
    public String estadoEstimadoPanico = "";

    public Alarme() {

    }

}
