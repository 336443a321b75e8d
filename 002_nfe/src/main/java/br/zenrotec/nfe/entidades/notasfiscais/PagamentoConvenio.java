/*
 * Adds a parcel count, cdConv, juro and multa percentages and primeroVenc to
 * DocumentoPagementoRecebimento, with no calculation.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Pagamento em convênio.
 */
public class PagamentoConvenio extends DocumentoPagementoRecebimento {

    private int qtdeParc;
    private int cdConv;
    /**
     * Both percentages start at BigDecimal.ZERO, so an unset one adds nothing to a sum; a setter
     * given null replaces that default.
     */
    private BigDecimal percJuro = BigDecimal.ZERO;
    private BigDecimal percMulta = BigDecimal.ZERO;
    /**
     * A plain int defaulting to 0; nothing here turns it into a date.
     */
    private int primeroVenc;

    public int getQtdeParc() {
        return qtdeParc;
    }

    public void setQtdeParc(int qtdeParc) {
        this.qtdeParc = qtdeParc;
    }

    public int getCdConv() {
        return cdConv;
    }

    public void setCdConv(int cdConv) {
        this.cdConv = cdConv;
    }

    public BigDecimal getPercJuro() {
        return percJuro;
    }

    public void setPercJuro(BigDecimal percJuro) {
        this.percJuro = percJuro;
    }

    public BigDecimal getPercMulta() {
        return percMulta;
    }

    public void setPercMulta(BigDecimal percMulta) {
        this.percMulta = percMulta;
    }

    public int getPrimeroVenc() {
        return primeroVenc;
    }

    public void setPrimeroVenc(int primeroVenc) {
        this.primeroVenc = primeroVenc;
    }
}
