/*
 * Mirrors one RC_VD_CONV row as mutable fields, each read and written through its own getter and
 * setter with no logic between them. Int codes start at 0, vlrConv at BigDecimal.ZERO, and the
 * Strings and Dates at null, so a new instance is a blank row until a loader fills it. Date fields
 * store the reference they are given, so a caller that later changes that Date object also changes
 * what this object reports.
 */
package br.zenrotec.nfe.entidades;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Parcela de venda em convênio (RC_VD_CONV).
 */
public class RcVdConv {

    private int cdEmp;
    private int cdFilial;
    private int cdCtr;
    private int cdCx;
    private int nrEcf;
    private int cdCli;
    private int cdConv;
    private int cdUsu;
    /**
     * Unlike dtFecha, dtCad and dtAtual, this date is a String, so its format is whatever the
     * caller supplied and no date checking happens here.
     */
    private String dtVd;
    private Date dtFecha;
    private Date dtCad;
    private Date dtAtual;
    /**
     * Starts at ZERO so values can be summed over rows without null checks, unless setVlrConv is
     * handed null.
     */
    private BigDecimal vlrConv = BigDecimal.ZERO;
    private int stFechvdConv;
    private int tpLanc;
    /**
     * Like aplicacao and dtVd, this String is null until set, not empty.
     */
    private String nrAutorizacao;
    /**
     * Held as a plain int with no range check; 0 is both the default and a storable value.
     */
    private int parc;
    private int flagConvAfastado;
    private int qtProrrog;
    private String aplicacao;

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

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdCx() {
        return cdCx;
    }

    public void setCdCx(int cdCx) {
        this.cdCx = cdCx;
    }

    public int getNrEcf() {
        return nrEcf;
    }

    public void setNrEcf(int nrEcf) {
        this.nrEcf = nrEcf;
    }

    public int getCdCli() {
        return cdCli;
    }

    public void setCdCli(int cdCli) {
        this.cdCli = cdCli;
    }

    public int getCdConv() {
        return cdConv;
    }

    public void setCdConv(int cdConv) {
        this.cdConv = cdConv;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public String getDtVd() {
        return dtVd;
    }

    public void setDtVd(String dtVd) {
        this.dtVd = dtVd;
    }

    public Date getDtFecha() {
        return dtFecha;
    }

    /**
     * Keeps the caller's Date object itself, not a copy, so mutating it afterwards alters this
     * row's value.
     */
    public void setDtFecha(Date dtFecha) {
        this.dtFecha = dtFecha;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtAtual() {
        return dtAtual;
    }

    public void setDtAtual(Date dtAtual) {
        this.dtAtual = dtAtual;
    }

    public BigDecimal getVlrConv() {
        return vlrConv;
    }

    public void setVlrConv(BigDecimal vlrConv) {
        this.vlrConv = vlrConv;
    }

    public int getStFechvdConv() {
        return stFechvdConv;
    }

    public void setStFechvdConv(int stFechvdConv) {
        this.stFechvdConv = stFechvdConv;
    }

    public int getTpLanc() {
        return tpLanc;
    }

    public void setTpLanc(int tpLanc) {
        this.tpLanc = tpLanc;
    }

    public String getNrAutorizacao() {
        return nrAutorizacao;
    }

    public void setNrAutorizacao(String nrAutorizacao) {
        this.nrAutorizacao = nrAutorizacao;
    }

    public int getParc() {
        return parc;
    }

    public void setParc(int parc) {
        this.parc = parc;
    }

    public int getFlagConvAfastado() {
        return flagConvAfastado;
    }

    public void setFlagConvAfastado(int flagConvAfastado) {
        this.flagConvAfastado = flagConvAfastado;
    }

    public int getQtProrrog() {
        return qtProrrog;
    }

    public void setQtProrrog(int qtProrrog) {
        this.qtProrrog = qtProrrog;
    }

    public String getAplicacao() {
        return aplicacao;
    }

    public void setAplicacao(String aplicacao) {
        this.aplicacao = aplicacao;
    }
}
