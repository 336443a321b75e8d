/*
 * Holds the tax parameters that a Tributacao points to through paramImposto. It has BigDecimal
 * values that start at BigDecimal.ZERO, int codes that start at 0 and one boolean flag, each with
 * a plain getter and setter.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Parâmetros de imposto da tributação.
 */
public class ParametroImposto {

    /**
     * Starting at ZERO lets callers use these values in arithmetic without a null check. Passing
     * null to a setter removes that guarantee.
     */
    private BigDecimal vlrIcmsOP = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubstituto = BigDecimal.ZERO;
    private BigDecimal percIcmsDestino = BigDecimal.ZERO;
    /**
     * These are plain ints with no range check, so any value, including a negative one, is stored.
     */
    private int tpSubs;
    private int tpSubsTribFecopSt;
    /**
     * Defaults to false, so it holds only after setGerarDarFecopSt(true).
     */
    private boolean gerarDarFecopSt;
    private int cstPis;
    private int cstCofins;
    /**
     * Compare these values with compareTo rather than equals: BigDecimal.ZERO.equals(new
     * BigDecimal("0.00")) is false although both are zero.
     */
    private BigDecimal vlrBasePis = BigDecimal.ZERO;
    private BigDecimal vlrBaseCofins = BigDecimal.ZERO;

    public BigDecimal getVlrIcmsOP() {
        return vlrIcmsOP;
    }

    public void setVlrIcmsOP(BigDecimal vlrIcmsOP) {
        this.vlrIcmsOP = vlrIcmsOP;
    }

    public BigDecimal getVlrIcmsSubstituto() {
        return vlrIcmsSubstituto;
    }

    public void setVlrIcmsSubstituto(BigDecimal vlrIcmsSubstituto) {
        this.vlrIcmsSubstituto = vlrIcmsSubstituto;
    }

    public BigDecimal getPercIcmsDestino() {
        return percIcmsDestino;
    }

    public void setPercIcmsDestino(BigDecimal percIcmsDestino) {
        this.percIcmsDestino = percIcmsDestino;
    }

    public int getTpSubs() {
        return tpSubs;
    }

    public void setTpSubs(int tpSubs) {
        this.tpSubs = tpSubs;
    }

    public int getTpSubsTribFecopSt() {
        return tpSubsTribFecopSt;
    }

    public void setTpSubsTribFecopSt(int tpSubsTribFecopSt) {
        this.tpSubsTribFecopSt = tpSubsTribFecopSt;
    }

    public boolean isGerarDarFecopSt() {
        return gerarDarFecopSt;
    }

    public void setGerarDarFecopSt(boolean gerarDarFecopSt) {
        this.gerarDarFecopSt = gerarDarFecopSt;
    }

    public int getCstPis() {
        return cstPis;
    }

    public void setCstPis(int cstPis) {
        this.cstPis = cstPis;
    }

    public int getCstCofins() {
        return cstCofins;
    }

    public void setCstCofins(int cstCofins) {
        this.cstCofins = cstCofins;
    }

    public BigDecimal getVlrBasePis() {
        return vlrBasePis;
    }

    public void setVlrBasePis(BigDecimal vlrBasePis) {
        this.vlrBasePis = vlrBasePis;
    }

    public BigDecimal getVlrBaseCofins() {
        return vlrBaseCofins;
    }

    public void setVlrBaseCofins(BigDecimal vlrBaseCofins) {
        this.vlrBaseCofins = vlrBaseCofins;
    }
}
