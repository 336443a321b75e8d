/*
 * Holds per-branch product values as mutable fields with paired getters and setters and no logic
 * between them. The five BigDecimal amounts start at BigDecimal.ZERO, the three int codes at 0 and
 * the two status flags at false, so a freshly built object already reads as zero cost and zero
 * quantity.
 */
package br.zenrotec.nfe.entidades;

import java.math.BigDecimal;

/**
 * Dados do produto na filial usados pela nota (custo médio).
 */
public class ProdutoComplFilial {

    /**
     * Starting at ZERO means arithmetic on this value works before any setter runs; passing null
     * to setVlrCustoMedioFilial removes that guarantee.
     */
    private BigDecimal vlrCustoMedioFilial = BigDecimal.ZERO;
    private int cdEmp;
    private int cdFilial;
    private int cdProd;
    /**
     * stsProdEmp and stsProdFilial are independent; setting one never changes the other.
     */
    private boolean stsProdEmp;
    private boolean stsProdFilial;
    private BigDecimal vlrTabela = BigDecimal.ZERO;
    private BigDecimal vlrCustoFilial = BigDecimal.ZERO;
    /**
     * Kept as a BigDecimal, so fractional quantities are held exactly rather than truncated as an
     * int would be.
     */
    private BigDecimal qtdeProdFilial = BigDecimal.ZERO;
    private BigDecimal vlrCustoGer = BigDecimal.ZERO;

    public BigDecimal getVlrCustoMedioFilial() {
        return vlrCustoMedioFilial;
    }

    public void setVlrCustoMedioFilial(BigDecimal vlrCustoMedioFilial) {
        this.vlrCustoMedioFilial = vlrCustoMedioFilial;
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

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public boolean isStsProdEmp() {
        return stsProdEmp;
    }

    public void setStsProdEmp(boolean stsProdEmp) {
        this.stsProdEmp = stsProdEmp;
    }

    public boolean isStsProdFilial() {
        return stsProdFilial;
    }

    public void setStsProdFilial(boolean stsProdFilial) {
        this.stsProdFilial = stsProdFilial;
    }

    public BigDecimal getVlrTabela() {
        return vlrTabela;
    }

    public void setVlrTabela(BigDecimal vlrTabela) {
        this.vlrTabela = vlrTabela;
    }

    public BigDecimal getVlrCustoFilial() {
        return vlrCustoFilial;
    }

    public void setVlrCustoFilial(BigDecimal vlrCustoFilial) {
        this.vlrCustoFilial = vlrCustoFilial;
    }

    public BigDecimal getQtdeProdFilial() {
        return qtdeProdFilial;
    }

    public void setQtdeProdFilial(BigDecimal qtdeProdFilial) {
        this.qtdeProdFilial = qtdeProdFilial;
    }

    public BigDecimal getVlrCustoGer() {
        return vlrCustoGer;
    }

    public void setVlrCustoGer(BigDecimal vlrCustoGer) {
        this.vlrCustoGer = vlrCustoGer;
    }
}
