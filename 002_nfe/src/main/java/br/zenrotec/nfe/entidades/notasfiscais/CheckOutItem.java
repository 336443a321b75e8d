/*
 * Holds one conferred item as mutable fields read and written through getters and setters with no
 * logic between them. Int counts and codes start at 0, booleans at false, and the Strings, the
 * Date and the ProdutoCdBarra collection at null. The setters store the references passed in, so a
 * collection or Date changed by the caller after setting also changes what this object returns.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Collection;
import java.util.Date;

/**
 * Item conferido no check-in ou no check-out.
 */
public class CheckOutItem {

    private int cdEmp;
    private int cdFilial;
    private int cdCtr;
    private int cdCtrFases;
    private int cdProd;
    private String dsProd;
    private String cdBarra;
    /**
     * qtProd, checkIn and qtItNf are separate ints; nothing here compares them or keeps one below
     * another.
     */
    private int qtProd;
    /**
     * An int rather than a boolean, so any number set is kept; the class gives no meaning to
     * particular values.
     */
    private int checkIn;
    private int qtItNf;
    private String dsPrt;
    private String dsGvt;
    private int stsPedido;
    /**
     * Null until set; the Date passed to setDtEmiPed is kept by reference, not copied.
     */
    private Date dtEmiPed;
    private int preConf;
    private String destinatario;
    private String tpMovimentacao;
    /**
     * A double, unlike the BigDecimal amounts in the other classes, so decimal values such as 0.1
     * are held only approximately and sums can drift in the last digits.
     */
    private double vlrTotPreFatura;
    /**
     * Null until setProdutoCdBarra runs, so iterating getProdutoCdBarra() on a fresh item throws
     * NullPointerException; the getter returns the same collection object, so adding to it changes
     * this item.
     */
    private Collection<ProdutoCdBarra> produtoCdBarra;
    /**
     * An int flag with no checked range; 0 is the default and cannot be told apart from an
     * explicit 0.
     */
    private int validou;
    private String origRessup;
    /**
     * Defaults to false, so an item is treated as not produtoControlado until the setter says
     * otherwise.
     */
    private boolean produtoControlado;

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

    public int getCdCtrFases() {
        return cdCtrFases;
    }

    public void setCdCtrFases(int cdCtrFases) {
        this.cdCtrFases = cdCtrFases;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public String getDsProd() {
        return dsProd;
    }

    public void setDsProd(String dsProd) {
        this.dsProd = dsProd;
    }

    public String getCdBarra() {
        return cdBarra;
    }

    public void setCdBarra(String cdBarra) {
        this.cdBarra = cdBarra;
    }

    public int getQtProd() {
        return qtProd;
    }

    public void setQtProd(int qtProd) {
        this.qtProd = qtProd;
    }

    public int getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(int checkIn) {
        this.checkIn = checkIn;
    }

    public int getQtItNf() {
        return qtItNf;
    }

    public void setQtItNf(int qtItNf) {
        this.qtItNf = qtItNf;
    }

    public String getDsPrt() {
        return dsPrt;
    }

    public void setDsPrt(String dsPrt) {
        this.dsPrt = dsPrt;
    }

    public String getDsGvt() {
        return dsGvt;
    }

    public void setDsGvt(String dsGvt) {
        this.dsGvt = dsGvt;
    }

    public int getStsPedido() {
        return stsPedido;
    }

    public void setStsPedido(int stsPedido) {
        this.stsPedido = stsPedido;
    }

    public Date getDtEmiPed() {
        return dtEmiPed;
    }

    public void setDtEmiPed(Date dtEmiPed) {
        this.dtEmiPed = dtEmiPed;
    }

    public int getPreConf() {
        return preConf;
    }

    public void setPreConf(int preConf) {
        this.preConf = preConf;
    }

    public String getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(String destinatario) {
        this.destinatario = destinatario;
    }

    public String getTpMovimentacao() {
        return tpMovimentacao;
    }

    public void setTpMovimentacao(String tpMovimentacao) {
        this.tpMovimentacao = tpMovimentacao;
    }

    public double getVlrTotPreFatura() {
        return vlrTotPreFatura;
    }

    public void setVlrTotPreFatura(double vlrTotPreFatura) {
        this.vlrTotPreFatura = vlrTotPreFatura;
    }

    public Collection<ProdutoCdBarra> getProdutoCdBarra() {
        return produtoCdBarra;
    }

    public void setProdutoCdBarra(Collection<ProdutoCdBarra> produtoCdBarra) {
        this.produtoCdBarra = produtoCdBarra;
    }

    public int getValidou() {
        return validou;
    }

    public void setValidou(int validou) {
        this.validou = validou;
    }

    public String getOrigRessup() {
        return origRessup;
    }

    public void setOrigRessup(String origRessup) {
        this.origRessup = origRessup;
    }

    public boolean isProdutoControlado() {
        return produtoControlado;
    }

    public void setProdutoControlado(boolean produtoControlado) {
        this.produtoControlado = produtoControlado;
    }
}
