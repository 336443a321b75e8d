/*
 * Plain holder for one lot of a product in a branch: company, branch, item and lot codes, the lot
 * number, validity and manufacture dates, and quantity, with no logic or checks.
 */
package br.zenrotec.nfe.entidades;

import java.util.Date;

/**
 * Lote de um produto na filial (EST_PROD_CPL_LOTE).
 */
public class Lote {

    private int codigoEmp;
    private int codigoFilial;
    private int codigoItem;
    private int codigoLote;
    private String numeroLote;
    /**
     * Date objects are mutable and the getters return the stored object, so changing a returned
     * Date changes the lot too. Both dates are null until set.
     */
    private Date validadeLote;
    private Date fabricacaoLote;
    /**
     * An int, so quantities are whole numbers, and any int value, negative included, is accepted.
     */
    private int quantidade;

    public int getCodigoEmp() {
        return codigoEmp;
    }

    public void setCodigoEmp(int codigoEmp) {
        this.codigoEmp = codigoEmp;
    }

    public int getCodigoFilial() {
        return codigoFilial;
    }

    public void setCodigoFilial(int codigoFilial) {
        this.codigoFilial = codigoFilial;
    }

    public int getCodigoItem() {
        return codigoItem;
    }

    public void setCodigoItem(int codigoItem) {
        this.codigoItem = codigoItem;
    }

    public int getCodigoLote() {
        return codigoLote;
    }

    public void setCodigoLote(int codigoLote) {
        this.codigoLote = codigoLote;
    }

    public String getNumeroLote() {
        return numeroLote;
    }

    public void setNumeroLote(String numeroLote) {
        this.numeroLote = numeroLote;
    }

    public Date getValidadeLote() {
        return validadeLote;
    }

    public void setValidadeLote(Date validadeLote) {
        this.validadeLote = validadeLote;
    }

    public Date getFabricacaoLote() {
        return fabricacaoLote;
    }

    public void setFabricacaoLote(Date fabricacaoLote) {
        this.fabricacaoLote = fabricacaoLote;
    }

    public int getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }
}
