/*
 * Plain address holder with four text fields, all null until set and never checked.
 */
package br.zenrotec.nfe.entidades;

/**
 * Endereço.
 */
public class Logradouro {

    /**
     * A string keeps leading zeros and any separator exactly as given, which a numeric type would
     * lose.
     */
    private String cep;
    private String complemento;
    private String pontoReferencia;
    private String dsCidLogra;

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getPontoReferencia() {
        return pontoReferencia;
    }

    public void setPontoReferencia(String pontoReferencia) {
        this.pontoReferencia = pontoReferencia;
    }

    public String getDsCidLogra() {
        return dsCidLogra;
    }

    public void setDsCidLogra(String dsCidLogra) {
        this.dsCidLogra = dsCidLogra;
    }
}
