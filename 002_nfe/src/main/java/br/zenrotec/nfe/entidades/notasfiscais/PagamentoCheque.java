/*
 * Adds cheque fields to DocumentoPagementoRecebimento: cmc7, cpf, two dates and two text fields,
 * all stored without parsing or checking.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Date;

/**
 * Pagamento em cheque.
 */
public class PagamentoCheque extends DocumentoPagementoRecebimento {

    private String cmc7;
    private String cpf;
    /**
     * dtCheque and dtVencto hold the Date references passed to their setters, and no order between
     * the two dates is enforced.
     */
    private Date dtCheque;
    private Date dtVencto;
    /**
     * anoChq and mesAnoCntCqh are Strings, so no date arithmetic is done on them here.
     */
    private String anoChq;
    private String mesAnoCntCqh;

    public String getCmc7() {
        return cmc7;
    }

    public void setCmc7(String cmc7) {
        this.cmc7 = cmc7;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public Date getDtCheque() {
        return dtCheque;
    }

    public void setDtCheque(Date dtCheque) {
        this.dtCheque = dtCheque;
    }

    public Date getDtVencto() {
        return dtVencto;
    }

    public void setDtVencto(Date dtVencto) {
        this.dtVencto = dtVencto;
    }

    public String getAnoChq() {
        return anoChq;
    }

    public void setAnoChq(String anoChq) {
        this.anoChq = anoChq;
    }

    public String getMesAnoCntCqh() {
        return mesAnoCntCqh;
    }

    public void setMesAnoCntCqh(String mesAnoCntCqh) {
        this.mesAnoCntCqh = mesAnoCntCqh;
    }
}
