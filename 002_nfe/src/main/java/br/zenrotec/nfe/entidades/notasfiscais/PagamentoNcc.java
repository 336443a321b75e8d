/*
 * Adds one int, cdCtrNcc, which starts at 0, to a DocumentoPagementoRecebimento so an NCC payment
 * can join the payment lists.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Pagamento com nota de crédito (NCC)..
 */
public class PagamentoNcc extends DocumentoPagementoRecebimento {

    private int cdCtrNcc;

    public int getCdCtrNcc() {
        return cdCtrNcc;
    }

    public void setCdCtrNcc(int cdCtrNcc) {
        this.cdCtrNcc = cdCtrNcc;
    }
}
