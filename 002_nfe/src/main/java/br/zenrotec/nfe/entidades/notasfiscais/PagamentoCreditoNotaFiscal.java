package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Date;

/**
 * Identificação da nota no sistema: código, número e emissão.
 */
public class PagamentoCreditoNotaFiscal {

    private int cdNf;
    private int nrNf;
    private Date dtEmiNf;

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

    public Date getDtEmiNf() {
        return dtEmiNf;
    }

    public void setDtEmiNf(Date dtEmiNf) {
        this.dtEmiNf = dtEmiNf;
    }
}
