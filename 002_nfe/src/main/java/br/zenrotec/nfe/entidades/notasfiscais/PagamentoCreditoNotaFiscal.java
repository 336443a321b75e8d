package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Identificação da nota no sistema (código, número, valor e emissão) e o seu banco.
 */
public class PagamentoCreditoNotaFiscal extends DocumentoPagementoRecebimento {

    private int cdBc;

    public int getCdBc() {
        return cdBc;
    }

    public void setCdBc(int cdBc) {
        this.cdBc = cdBc;
    }
}
