/*
 * Carries the data of one duplicata payment as a subclass of DocumentoPagementoRecebimento, so it
 * can sit in the payment lists of PagamentoTelevendas or Recebimento next to the other payment
 * kinds. Its boletos are PagamentoDuplicataBoleto objects.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Collection;

/**
 * Pagamento em duplicata.
 */
public class PagamentoDuplicata extends DocumentoPagementoRecebimento {

    /**
     * qtdeParc and boletos are set separately, and the class never checks one against the other.
     */
    private int qtdeParc;
    private int cdCondPgto;
    private String adquirente;
    /**
     * Null until setBoletos is called. The setter keeps the caller's collection without copying
     * it, so later changes to that collection show through getBoletos.
     */
    private Collection<PagamentoDuplicataBoleto> boletos;

    public int getQtdeParc() {
        return qtdeParc;
    }

    public void setQtdeParc(int qtdeParc) {
        this.qtdeParc = qtdeParc;
    }

    public int getCdCondPgto() {
        return cdCondPgto;
    }

    public void setCdCondPgto(int cdCondPgto) {
        this.cdCondPgto = cdCondPgto;
    }

    public String getAdquirente() {
        return adquirente;
    }

    public void setAdquirente(String adquirente) {
        this.adquirente = adquirente;
    }

    public Collection<PagamentoDuplicataBoleto> getBoletos() {
        return boletos;
    }

    public void setBoletos(Collection<PagamentoDuplicataBoleto> boletos) {
        this.boletos = boletos;
    }
}
