/*
 * Holds one invoice installment as mutable fields with plain getters and setters. The five amounts
 * vlrDp, vlrDesc, sldDp, vlrNf and vlrDespOutr start at BigDecimal.ZERO, the ints at 0, and the
 * Dates, Strings and cob at null. Nothing here keeps sldDp in step with vlrDp or vlrDesc.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Fatura (parcela a receber ou a pagar) de uma nota.
 */
public class DebitoCredito {

    /**
     * Null until set, as are dtCad and dtEmis; each setter keeps the Date reference it receives.
     */
    private Date dtVencto;
    private BigDecimal vlrDp = BigDecimal.ZERO;
    private int cdNf;
    /**
     * nrDoc, nrTit and nrBoleta are Strings, so their text, leading zeros included, is kept as
     * given.
     */
    private String nrDoc;
    private String nrTit;
    private int cdEmp;
    private int cdFilial;
    /**
     * One int serves for either party; the class holds no marker saying which kind of code it is.
     */
    private int codClienteOuFornecedor;
    private Date dtCad;
    private int cdUsu;
    private Date dtEmis;
    private BigDecimal vlrDesc = BigDecimal.ZERO;
    /**
     * Null until setCob runs, so calling a method on getCob() of a fresh object throws
     * NullPointerException.
     */
    private EPagamentoFormaCobranca cob;
    /**
     * An int starting at 0, with no range check.
     */
    private int parc;
    /**
     * Set on its own and never derived from vlrDp: after setVlrDp(100) a fresh object still
     * reports sldDp as 0.
     */
    private BigDecimal sldDp = BigDecimal.ZERO;
    private String nrBoleta;
    private BigDecimal vlrNf = BigDecimal.ZERO;
    private int cdHist;
    private int cdBc;
    /**
     * Like the other amounts, starts at ZERO so it can be added to a total before any setter runs.
     */
    private BigDecimal vlrDespOutr = BigDecimal.ZERO;

    public Date getDtVencto() {
        return dtVencto;
    }

    public void setDtVencto(Date dtVencto) {
        this.dtVencto = dtVencto;
    }

    public BigDecimal getVlrDp() {
        return vlrDp;
    }

    public void setVlrDp(BigDecimal vlrDp) {
        this.vlrDp = vlrDp;
    }

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

    public String getNrDoc() {
        return nrDoc;
    }

    public void setNrDoc(String nrDoc) {
        this.nrDoc = nrDoc;
    }

    public String getNrTit() {
        return nrTit;
    }

    public void setNrTit(String nrTit) {
        this.nrTit = nrTit;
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

    public int getCodClienteOuFornecedor() {
        return codClienteOuFornecedor;
    }

    public void setCodClienteOuFornecedor(int codClienteOuFornecedor) {
        this.codClienteOuFornecedor = codClienteOuFornecedor;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public Date getDtEmis() {
        return dtEmis;
    }

    public void setDtEmis(Date dtEmis) {
        this.dtEmis = dtEmis;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public EPagamentoFormaCobranca getCob() {
        return cob;
    }

    public void setCob(EPagamentoFormaCobranca cob) {
        this.cob = cob;
    }

    public int getParc() {
        return parc;
    }

    public void setParc(int parc) {
        this.parc = parc;
    }

    public BigDecimal getSldDp() {
        return sldDp;
    }

    public void setSldDp(BigDecimal sldDp) {
        this.sldDp = sldDp;
    }

    public String getNrBoleta() {
        return nrBoleta;
    }

    public void setNrBoleta(String nrBoleta) {
        this.nrBoleta = nrBoleta;
    }

    public BigDecimal getVlrNf() {
        return vlrNf;
    }

    public void setVlrNf(BigDecimal vlrNf) {
        this.vlrNf = vlrNf;
    }

    public int getCdHist() {
        return cdHist;
    }

    public void setCdHist(int cdHist) {
        this.cdHist = cdHist;
    }

    public int getCdBc() {
        return cdBc;
    }

    public void setCdBc(int cdBc) {
        this.cdBc = cdBc;
    }

    public BigDecimal getVlrDespOutr() {
        return vlrDespOutr;
    }

    public void setVlrDespOutr(BigDecimal vlrDespOutr) {
        this.vlrDespOutr = vlrDespOutr;
    }
}
