/*
 * Holds one row of a payment condition with its installment data as mutable fields and plain
 * getters and setters. Ints start at 0, dsCondPgto at null, and percDesc and qtParc at
 * BigDecimal.ZERO.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Parcela de uma condição de pagamento (GLB_COND_PGTO e GLB_COND_PGTO_CPL).
 */
public class CondicaoPagamento {

    private int cdCondPgto;
    private String dsCondPgto;
    private int diasVencto;
    private int nrVencto;
    /**
     * Starting at ZERO lets callers multiply or compare without a null check until a setter passes
     * null.
     */
    private BigDecimal percDesc = BigDecimal.ZERO;
    /**
     * qtParc is a BigDecimal while nrVencto and diasVencto are ints; the class does not relate
     * them to each other.
     */
    private BigDecimal qtParc = BigDecimal.ZERO;

    public int getCdCondPgto() {
        return cdCondPgto;
    }

    public void setCdCondPgto(int cdCondPgto) {
        this.cdCondPgto = cdCondPgto;
    }

    public String getDsCondPgto() {
        return dsCondPgto;
    }

    public void setDsCondPgto(String dsCondPgto) {
        this.dsCondPgto = dsCondPgto;
    }

    public int getDiasVencto() {
        return diasVencto;
    }

    public void setDiasVencto(int diasVencto) {
        this.diasVencto = diasVencto;
    }

    public int getNrVencto() {
        return nrVencto;
    }

    public void setNrVencto(int nrVencto) {
        this.nrVencto = nrVencto;
    }

    public BigDecimal getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(BigDecimal percDesc) {
        this.percDesc = percDesc;
    }

    public BigDecimal getQtParc() {
        return qtParc;
    }

    public void setQtParc(BigDecimal qtParc) {
        this.qtParc = qtParc;
    }
}
