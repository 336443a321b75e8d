package br.zenrotec.nfe.entidades;

/**
 * Filial da empresa (PRC_FILIAL).
 */
public class Filial {

    private int cdFilial;
    private String nomeFantasia;

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public void setNomeFantasia(String nomeFantasia) {
        this.nomeFantasia = nomeFantasia;
    }
}
