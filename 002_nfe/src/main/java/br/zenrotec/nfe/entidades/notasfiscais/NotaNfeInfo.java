/*
 * Holds the authorization data of one NF-e as plain fields with no logic: three Strings, a receipt
 * Date, a lot code and cStat, each null or 0 until a setter runs.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Date;

/**
 * Dados da NF-e: autorização, protocolo e validação.
 */
public class NotaNfeInfo {

    private String nrAutorizador;
    private String nrProtocolo;
    private String dgValidador;
    private Date dtRecbto;
    private int cdNfeLote;
    private int cStat;

    public String getNrAutorizador() {
        return nrAutorizador;
    }

    public void setNrAutorizador(String nrAutorizador) {
        this.nrAutorizador = nrAutorizador;
    }

    public String getNrProtocolo() {
        return nrProtocolo;
    }

    public void setNrProtocolo(String nrProtocolo) {
        this.nrProtocolo = nrProtocolo;
    }

    public String getDgValidador() {
        return dgValidador;
    }

    public void setDgValidador(String dgValidador) {
        this.dgValidador = dgValidador;
    }

    public Date getDtRecbto() {
        return dtRecbto;
    }

    public void setDtRecbto(Date dtRecbto) {
        // Stores the given Date reference itself, so later changes the caller makes to that Date
        // object also show here.
        this.dtRecbto = dtRecbto;
    }

    public int getCdNfeLote() {
        return cdNfeLote;
    }

    public void setCdNfeLote(int cdNfeLote) {
        this.cdNfeLote = cdNfeLote;
    }

    /**
     * The getter and setter names keep the lowercase c of cStat.
     */
    public int getcStat() {
        return cStat;
    }

    public void setcStat(int cStat) {
        this.cStat = cStat;
    }
}
