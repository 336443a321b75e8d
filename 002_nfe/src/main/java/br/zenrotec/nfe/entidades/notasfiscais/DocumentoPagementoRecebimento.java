/*
 * Holds the note data behind a payment or receipt document as mutable fields with plain getters
 * and setters. The ints start at 0, vlrNf at BigDecimal.ZERO and dtEmiNf at null.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Documento de pagamento ou recebimento: a nota a que se refere.
 */
public class DocumentoPagementoRecebimento {

    private int cdEmp;

    private int cdNf;
    private int nrNf;
    /**
     * Starting at ZERO means a fresh object sums as zero; setVlrNf(null) removes that.
     */
    private BigDecimal vlrNf = BigDecimal.ZERO;
    /**
     * The Date passed to setDtEmiNf is kept by reference; ano is a separate int and is not derived
     * from it.
     */
    private Date dtEmiNf;
    private int cdFilial;
    private int nrDp;
    private int ano;

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

    public int getNrNf() {
        return nrNf;
    }

    public void setNrNf(int nrNf) {
        this.nrNf = nrNf;
    }

    public BigDecimal getVlrNf() {
        return vlrNf;
    }

    public void setVlrNf(BigDecimal vlrNf) {
        this.vlrNf = vlrNf;
    }

    public Date getDtEmiNf() {
        return dtEmiNf;
    }

    public void setDtEmiNf(Date dtEmiNf) {
        this.dtEmiNf = dtEmiNf;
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

    public int getNrDp() {
        return nrDp;
    }

    public void setNrDp(int nrDp) {
        this.nrDp = nrDp;
    }

    public int getAno() {
        return ano;
    }

    public void setAno(int ano) {
        this.ano = ano;
    }
}
