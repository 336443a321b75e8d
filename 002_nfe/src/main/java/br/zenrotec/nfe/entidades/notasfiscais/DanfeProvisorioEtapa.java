/*
 * Carries the data of one processing step as mutable fields with plain getters and setters. Int
 * codes start at 0, cdPedForn and checkOutItem at null, the danfe and cte flags at false and
 * vlrTotalDifEntrada at BigDecimal.ZERO.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Etapa de processamento de um DANFE (ou CT-e) provisório de entrada.
 */
public class DanfeProvisorioEtapa {

    private int cdCtr;
    private int cdEmp;
    private int cdFilial;
    private int cdForn;
    private int nrNf;
    /**
     * A String, unlike the int codes around it, so its text is kept as given, leading zeros
     * included.
     */
    private String cdPedForn;
    /**
     * Null until setCheckOutItem runs; the same CheckOutItem object is shared, so changes made
     * through either reference are visible to both.
     */
    private CheckOutItem checkOutItem;
    /**
     * danfe and cte are separate booleans and this class does not keep them exclusive; both may be
     * true or both false.
     */
    private boolean danfe;
    private boolean cte;
    private BigDecimal vlrTotalDifEntrada = BigDecimal.ZERO;

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getCdForn() {
        return cdForn;
    }

    public void setCdForn(int cdForn) {
        this.cdForn = cdForn;
    }

    public int getNrNf() {
        return nrNf;
    }

    public void setNrNf(int nrNf) {
        this.nrNf = nrNf;
    }

    public String getCdPedForn() {
        return cdPedForn;
    }

    public void setCdPedForn(String cdPedForn) {
        this.cdPedForn = cdPedForn;
    }

    public CheckOutItem getCheckOutItem() {
        return checkOutItem;
    }

    public void setCheckOutItem(CheckOutItem checkOutItem) {
        this.checkOutItem = checkOutItem;
    }

    public boolean isDanfe() {
        return danfe;
    }

    public void setDanfe(boolean danfe) {
        this.danfe = danfe;
    }

    public boolean isCte() {
        return cte;
    }

    public void setCte(boolean cte) {
        this.cte = cte;
    }

    public BigDecimal getVlrTotalDifEntrada() {
        return vlrTotalDifEntrada;
    }

    public void setVlrTotalDifEntrada(BigDecimal vlrTotalDifEntrada) {
        this.vlrTotalDifEntrada = vlrTotalDifEntrada;
    }
}
