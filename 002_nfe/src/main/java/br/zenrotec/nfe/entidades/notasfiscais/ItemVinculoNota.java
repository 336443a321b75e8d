/*
 * Ties one product quantity on an entry note to an order, through company, branch, note, product
 * and order codes. They are held as plain fields with getters and setters.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Item de nota de entrada vinculado a um pedido de venda ou devolução.
 */
public class ItemVinculoNota {

    /**
     * The int codes start at 0 and are not checked, so a 0 looks the same as a code that was never
     * set.
     */
    private int cdEmp;
    private int cdFilial;
    private int cdNfEnt;
    private int cdProd;
    /**
     * qtIt starts at BigDecimal.ZERO, so adding up the quantities of new instances needs no null
     * check.
     */
    private BigDecimal qtIt = BigDecimal.ZERO;
    private int cdPed;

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

    public int getCdNfEnt() {
        return cdNfEnt;
    }

    public void setCdNfEnt(int cdNfEnt) {
        this.cdNfEnt = cdNfEnt;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public BigDecimal getQtIt() {
        return qtIt;
    }

    public void setQtIt(BigDecimal qtIt) {
        this.qtIt = qtIt;
    }

    public int getCdPed() {
        return cdPed;
    }

    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;
    }
}
