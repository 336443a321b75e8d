package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Identificação da nota no sistema (código, número, valor e emissão) e o seu banco.
 */
public class PagamentoCreditoNotaFiscal extends DocumentoPagementoRecebimento {

    private int cdBc;
    private BigDecimal vlrOriginalFatura = BigDecimal.ZERO;

    public int getCdBc() {
        return cdBc;
    }

    public void setCdBc(int cdBc) {
        this.cdBc = cdBc;
    }

    public BigDecimal getVlrOriginalFatura() {
        return vlrOriginalFatura;
    }

    public void setVlrOriginalFatura(BigDecimal vlrOriginalFatura) {
        this.vlrOriginalFatura = vlrOriginalFatura;
    }
}
