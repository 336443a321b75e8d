/*
 * Holds the header fields of a restocking transfer and its list of CheckOutItem, the same item
 * type that PendenciaEntrada refers to.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Date;
import java.util.List;

/**
 * Pedido de ressuprimento (EST_PROD_TRANSF) com os seus itens.
 */
public class PedidoRessuprimento {

    private int cdFilDest;
    /**
     * The Date is stored and returned by reference, so a caller that changes it also changes this
     * object.
     */
    private Date dtTrasf;
    private int stsTransf;
    private String nmFant;
    /**
     * Null until setItens is called. The caller's list is kept as is, not copied.
     */
    private List<CheckOutItem> itens;

    public int getCdFilDest() {
        return cdFilDest;
    }

    public void setCdFilDest(int cdFilDest) {
        this.cdFilDest = cdFilDest;
    }

    public Date getDtTrasf() {
        return dtTrasf;
    }

    public void setDtTrasf(Date dtTrasf) {
        this.dtTrasf = dtTrasf;
    }

    public int getStsTransf() {
        return stsTransf;
    }

    public void setStsTransf(int stsTransf) {
        this.stsTransf = stsTransf;
    }

    public String getNmFant() {
        return nmFant;
    }

    public void setNmFant(String nmFant) {
        this.nmFant = nmFant;
    }

    public List<CheckOutItem> getItens() {
        return itens;
    }

    public void setItens(List<CheckOutItem> itens) {
        this.itens = itens;
    }
}
