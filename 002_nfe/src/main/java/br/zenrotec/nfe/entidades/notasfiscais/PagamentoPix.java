/*
 * Extends DocumentoPagementoRecebimento with three strings for a Pix payment, each null until its
 * setter is called.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Pagamento em Pix..
 */
public class PagamentoPix extends DocumentoPagementoRecebimento {

    /**
     * Each value is stored as given, with no length or format check, so a blank or malformed
     * cnpjAdquirente is accepted.
     */
    private String nrTransacao;
    private String cdBanco;
    private String cnpjAdquirente;

    public String getNrTransacao() {
        return nrTransacao;
    }

    public void setNrTransacao(String nrTransacao) {
        this.nrTransacao = nrTransacao;
    }

    public String getCdBanco() {
        return cdBanco;
    }

    public void setCdBanco(String cdBanco) {
        this.cdBanco = cdBanco;
    }

    public String getCnpjAdquirente() {
        return cnpjAdquirente;
    }

    public void setCnpjAdquirente(String cnpjAdquirente) {
        this.cnpjAdquirente = cnpjAdquirente;
    }
}
