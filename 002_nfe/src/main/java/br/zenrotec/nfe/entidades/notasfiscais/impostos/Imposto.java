/*
 * Collects the tax values of one item: BigDecimal fields that each start at BigDecimal.ZERO, plus
 * a boolean gerarDifal and a String cst. No value is computed here. Each setter stores what it is
 * given and each getter returns it, so whoever fills the object decides every value and readers
 * only take the results.
 */
package br.zenrotec.nfe.entidades.notasfiscais.impostos;

import java.math.BigDecimal;

/**
 * Impostos calculados de um item.
 */
public class Imposto {

    /**
     * aliqIcms, vlrBaseIcms and vlrIcms are stored independently. Setting a base of 100 and a rate
     * of 18 does not update vlrIcms, which keeps whatever was set, zero by default.
     */
    private BigDecimal aliqIcms = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcms = BigDecimal.ZERO;
    private BigDecimal vlrIcms = BigDecimal.ZERO;
    /**
     * percIva, percRed and percRedSubs are plain stored values, and nothing here applies them to a
     * base.
     */
    private BigDecimal percIva = BigDecimal.ZERO;
    private BigDecimal percRed = BigDecimal.ZERO;
    private BigDecimal percRedSubs = BigDecimal.ZERO;
    /**
     * percIcmsSubs, vlrBaseIcmsSubs and vlrIcmsSubs are independent of aliqIcms, vlrBaseIcms and
     * vlrIcms. Filling one group leaves the other at its defaults.
     */
    private BigDecimal percIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
    /**
     * vlrIpi is a single value, with no base or rate field next to it in this class.
     */
    private BigDecimal vlrIpi = BigDecimal.ZERO;
    /**
     * The same holds for vlrBaseIcmsRetido, vlrIcmsRetido and percIcmsRet further down: they are
     * three separate fields with nothing linking them.
     */
    private BigDecimal vlrBaseIcmsRetido = BigDecimal.ZERO;
    private BigDecimal vlrIcmsRetido = BigDecimal.ZERO;
    /**
     * percCredSimpNac and vlrCredICMSSimpNac are independent, so a caller that sets one must set
     * the other itself.
     */
    private BigDecimal percCredSimpNac = BigDecimal.ZERO;
    private BigDecimal vlrCredICMSSimpNac = BigDecimal.ZERO;
    /**
     * Three groups follow, Fecop, FecopSt and FecopRet, each with a vlrBase, a perc and a vlr
     * field. Each group starts at zero and is filled independently of the others.
     */
    private BigDecimal vlrBaseFecop = BigDecimal.ZERO;
    private BigDecimal percFecop = BigDecimal.ZERO;
    private BigDecimal vlrFecop = BigDecimal.ZERO;
    private BigDecimal vlrBaseFecopSt = BigDecimal.ZERO;
    private BigDecimal percFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrBaseFecopRet = BigDecimal.ZERO;
    private BigDecimal percFecopRet = BigDecimal.ZERO;
    private BigDecimal vlrFecopRet = BigDecimal.ZERO;
    /**
     * Starts at ZERO like the other BigDecimal fields, so a sum over many items can add it without
     * a null check.
     */
    private BigDecimal vlrIsentas = BigDecimal.ZERO;
    private BigDecimal percIcmsDestinoDifal = BigDecimal.ZERO;
    private BigDecimal percIcmsOrigemDifal = BigDecimal.ZERO;
    /**
     * Defaults to false. The two Difal BigDecimal fields above keep whatever was set even while it
     * is false.
     */
    private boolean gerarDifal;
    private BigDecimal percIcmsRet = BigDecimal.ZERO;
    /**
     * The only String, and with gerarDifal the only field that does not default to ZERO. It is
     * null until setCst, so calling a method on getCst() before then throws a
     * NullPointerException.
     */
    private String cst;
    /**
     * Starts at ZERO. Comparing it with equals against a value such as new BigDecimal("0.00")
     * gives false, so use compareTo for zero checks.
     */
    private BigDecimal vlrCustoProd = BigDecimal.ZERO;

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public BigDecimal getVlrBaseIcms() {
        return vlrBaseIcms;
    }

    public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
        this.vlrBaseIcms = vlrBaseIcms;
    }

    public BigDecimal getVlrIcms() {
        return vlrIcms;
    }

    /**
     * Accepts null, which replaces the zero default, and later arithmetic on getVlrIcms() would
     * then throw.
     */
    public void setVlrIcms(BigDecimal vlrIcms) {
        this.vlrIcms = vlrIcms;
    }

    public BigDecimal getPercIva() {
        return percIva;
    }

    public void setPercIva(BigDecimal percIva) {
        this.percIva = percIva;
    }

    public BigDecimal getPercRed() {
        return percRed;
    }

    public void setPercRed(BigDecimal percRed) {
        this.percRed = percRed;
    }

    public BigDecimal getPercRedSubs() {
        return percRedSubs;
    }

    public void setPercRedSubs(BigDecimal percRedSubs) {
        this.percRedSubs = percRedSubs;
    }

    public BigDecimal getPercIcmsSubs() {
        return percIcmsSubs;
    }

    public void setPercIcmsSubs(BigDecimal percIcmsSubs) {
        this.percIcmsSubs = percIcmsSubs;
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

    public BigDecimal getVlrIpi() {
        return vlrIpi;
    }

    public void setVlrIpi(BigDecimal vlrIpi) {
        this.vlrIpi = vlrIpi;
    }

    public BigDecimal getVlrBaseIcmsRetido() {
        return vlrBaseIcmsRetido;
    }

    public void setVlrBaseIcmsRetido(BigDecimal vlrBaseIcmsRetido) {
        this.vlrBaseIcmsRetido = vlrBaseIcmsRetido;
    }

    public BigDecimal getVlrIcmsRetido() {
        return vlrIcmsRetido;
    }

    public void setVlrIcmsRetido(BigDecimal vlrIcmsRetido) {
        this.vlrIcmsRetido = vlrIcmsRetido;
    }

    public BigDecimal getPercCredSimpNac() {
        return percCredSimpNac;
    }

    public void setPercCredSimpNac(BigDecimal percCredSimpNac) {
        this.percCredSimpNac = percCredSimpNac;
    }

    public BigDecimal getVlrCredICMSSimpNac() {
        return vlrCredICMSSimpNac;
    }

    public void setVlrCredICMSSimpNac(BigDecimal vlrCredICMSSimpNac) {
        this.vlrCredICMSSimpNac = vlrCredICMSSimpNac;
    }

    public BigDecimal getVlrBaseFecop() {
        return vlrBaseFecop;
    }

    public void setVlrBaseFecop(BigDecimal vlrBaseFecop) {
        this.vlrBaseFecop = vlrBaseFecop;
    }

    public BigDecimal getPercFecop() {
        return percFecop;
    }

    public void setPercFecop(BigDecimal percFecop) {
        this.percFecop = percFecop;
    }

    public BigDecimal getVlrFecop() {
        return vlrFecop;
    }

    public void setVlrFecop(BigDecimal vlrFecop) {
        this.vlrFecop = vlrFecop;
    }

    public BigDecimal getVlrBaseFecopSt() {
        return vlrBaseFecopSt;
    }

    public void setVlrBaseFecopSt(BigDecimal vlrBaseFecopSt) {
        this.vlrBaseFecopSt = vlrBaseFecopSt;
    }

    public BigDecimal getPercFecopSt() {
        return percFecopSt;
    }

    public void setPercFecopSt(BigDecimal percFecopSt) {
        this.percFecopSt = percFecopSt;
    }

    public BigDecimal getVlrFecopSt() {
        return vlrFecopSt;
    }

    public void setVlrFecopSt(BigDecimal vlrFecopSt) {
        this.vlrFecopSt = vlrFecopSt;
    }

    public BigDecimal getVlrBaseFecopRet() {
        return vlrBaseFecopRet;
    }

    public void setVlrBaseFecopRet(BigDecimal vlrBaseFecopRet) {
        this.vlrBaseFecopRet = vlrBaseFecopRet;
    }

    public BigDecimal getPercFecopRet() {
        return percFecopRet;
    }

    public void setPercFecopRet(BigDecimal percFecopRet) {
        this.percFecopRet = percFecopRet;
    }

    public BigDecimal getVlrFecopRet() {
        return vlrFecopRet;
    }

    public void setVlrFecopRet(BigDecimal vlrFecopRet) {
        this.vlrFecopRet = vlrFecopRet;
    }

    public BigDecimal getVlrIsentas() {
        return vlrIsentas;
    }

    public void setVlrIsentas(BigDecimal vlrIsentas) {
        this.vlrIsentas = vlrIsentas;
    }

    public BigDecimal getPercIcmsDestinoDifal() {
        return percIcmsDestinoDifal;
    }

    public void setPercIcmsDestinoDifal(BigDecimal percIcmsDestinoDifal) {
        this.percIcmsDestinoDifal = percIcmsDestinoDifal;
    }

    public BigDecimal getPercIcmsOrigemDifal() {
        return percIcmsOrigemDifal;
    }

    public void setPercIcmsOrigemDifal(BigDecimal percIcmsOrigemDifal) {
        this.percIcmsOrigemDifal = percIcmsOrigemDifal;
    }

    public boolean isGerarDifal() {
        return gerarDifal;
    }

    public void setGerarDifal(boolean gerarDifal) {
        // Setting it does not clear or compute the Difal percentages, which are separate fields.
        this.gerarDifal = gerarDifal;
    }

    public BigDecimal getPercIcmsRet() {
        return percIcmsRet;
    }

    public void setPercIcmsRet(BigDecimal percIcmsRet) {
        this.percIcmsRet = percIcmsRet;
    }

    public String getCst() {
        return cst;
    }

    public void setCst(String cst) {
        this.cst = cst;
    }

    public BigDecimal getVlrCustoProd() {
        return vlrCustoProd;
    }

    public void setVlrCustoProd(BigDecimal vlrCustoProd) {
        this.vlrCustoProd = vlrCustoProd;
    }
}
