/*
 * Extends DocumentoPagementoRecebimento with a String cdValeCompra, null until set, and an int
 * tpOrigem, 0 until set. Neither value is validated.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Pagamento em vale compra.
 */
public class PagamentoValeCompra extends DocumentoPagementoRecebimento {

    private String cdValeCompra;
    private int tpOrigem;

    public String getCdValeCompra() {
        return cdValeCompra;
    }

    public void setCdValeCompra(String cdValeCompra) {
        this.cdValeCompra = cdValeCompra;
    }

    public int getTpOrigem() {
        return tpOrigem;
    }

    public void setTpOrigem(int tpOrigem) {
        this.tpOrigem = tpOrigem;
    }
}
