/*
 * Holds six BigDecimal values of an entry-note item. Each starts at BigDecimal.ZERO and is set
 * independently of the others.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Custo e valores de ICMS de um item de nota de entrada, como gravados após o recálculo do custo.
 */
public class ValoresItem {

    private BigDecimal vlrPrcCusto = BigDecimal.ZERO;
    /**
     * A separate field, so storing vlrPrcCusto does not copy the earlier value into it. A caller
     * that needs both values must set both.
     */
    private BigDecimal vlrCustoAntRecalc = BigDecimal.ZERO;
    private BigDecimal vlrDescFinan = BigDecimal.ZERO;
    private BigDecimal vlrCustoGer = BigDecimal.ZERO;
    /**
     * vlrBaseIcms and vlrIcmsIt are not derived from each other, and nothing here multiplies a
     * base by a rate.
     */
    private BigDecimal vlrBaseIcms = BigDecimal.ZERO;
    /**
     * Compare with compareTo: under equals, a stored 0.00 is not equal to the default ZERO because
     * the scales differ.
     */
    private BigDecimal vlrIcmsIt = BigDecimal.ZERO;

    public BigDecimal getVlrPrcCusto() {
        return vlrPrcCusto;
    }

    public void setVlrPrcCusto(BigDecimal vlrPrcCusto) {
        this.vlrPrcCusto = vlrPrcCusto;
    }

    public BigDecimal getVlrCustoAntRecalc() {
        return vlrCustoAntRecalc;
    }

    public void setVlrCustoAntRecalc(BigDecimal vlrCustoAntRecalc) {
        this.vlrCustoAntRecalc = vlrCustoAntRecalc;
    }

    public BigDecimal getVlrDescFinan() {
        return vlrDescFinan;
    }

    public void setVlrDescFinan(BigDecimal vlrDescFinan) {
        this.vlrDescFinan = vlrDescFinan;
    }

    public BigDecimal getVlrCustoGer() {
        return vlrCustoGer;
    }

    public void setVlrCustoGer(BigDecimal vlrCustoGer) {
        this.vlrCustoGer = vlrCustoGer;
    }

    public BigDecimal getVlrBaseIcms() {
        return vlrBaseIcms;
    }

    public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
        this.vlrBaseIcms = vlrBaseIcms;
    }

    public BigDecimal getVlrIcmsIt() {
        return vlrIcmsIt;
    }

    public void setVlrIcmsIt(BigDecimal vlrIcmsIt) {
        this.vlrIcmsIt = vlrIcmsIt;
    }
}
