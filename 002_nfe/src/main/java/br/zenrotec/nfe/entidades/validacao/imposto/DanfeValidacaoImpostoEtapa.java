/*
 * Describes one provisional DANFE still waiting for tax validation. It carries control, company,
 * branch and supplier codes, the invoice number, its value and two dates, and holds data only,
 * with no behavior.
 */
package br.zenrotec.nfe.entidades.validacao.imposto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * DANFE provisório pendente de validação de impostos.
 */
public class DanfeValidacaoImpostoEtapa {

    private int cdCtr;
    private int cdEmp;
    private int cdFilial;
    private int cdForn;
    private int nrNf;
    /**
     * Starts at BigDecimal.ZERO so an unset value reads as zero. The setter still accepts null,
     * after which the getter returns null.
     */
    private BigDecimal vlrNf = BigDecimal.ZERO;
    /**
     * Both dates are null until set and are kept by reference. Changing the passed Date afterwards
     * changes this record too, since Date is mutable.
     */
    private Date dtEmisNf;
    private Date dtCad;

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

    public BigDecimal getVlrNf() {
        return vlrNf;
    }

    public void setVlrNf(BigDecimal vlrNf) {
        this.vlrNf = vlrNf;
    }

    public Date getDtEmisNf() {
        return dtEmisNf;
    }

    public void setDtEmisNf(Date dtEmisNf) {
        this.dtEmisNf = dtEmisNf;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }
}
