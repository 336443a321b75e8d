/*
 * Holds four ICMS and ICMS-ST totals of a note, the base and the tax for each, as BigDecimal
 * fields with plain getters and setters.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Totais de ICMS e ICMS-ST da nota.
 */
public class Icms {

    /**
     * Each total starts at BigDecimal.ZERO, so sums over an instance nobody has filled work
     * without null checks. A setter given null removes that guarantee, and later arithmetic on the
     * field would throw NullPointerException.
     */
    private BigDecimal vlrBaseIcms = BigDecimal.ZERO;
    private BigDecimal vlrIcms = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubs = BigDecimal.ZERO;

    public BigDecimal getVlrBaseIcms() {
        return vlrBaseIcms;
    }

    public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
        this.vlrBaseIcms = vlrBaseIcms;
    }

    public BigDecimal getVlrIcms() {
        return vlrIcms;
    }

    public void setVlrIcms(BigDecimal vlrIcms) {
        this.vlrIcms = vlrIcms;
    }

    public BigDecimal getVlrBaseIcmsSubs() {
        return vlrBaseIcmsSubs;
    }

    public void setVlrBaseIcmsSubs(BigDecimal vlrBaseIcmsSubs) {
        this.vlrBaseIcmsSubs = vlrBaseIcmsSubs;
    }

    public BigDecimal getVlrIcmsSubs() {
        return vlrIcmsSubs;
    }

    public void setVlrIcmsSubs(BigDecimal vlrIcmsSubs) {
        this.vlrIcmsSubs = vlrIcmsSubs;
    }
}
