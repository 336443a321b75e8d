/*
 * Holds six int fields of a purchase order with plain accessors. Every field starts at 0 and none
 * is validated.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Pedido de compra (EST_PED_CP).
 */
public class Pedido {

    /**
     * cdEmp, cdFilial and cdPed are stored separately. Pedido does not override equals or
     * hashCode, so two objects with the same codes are still different keys in a set or map.
     */
    private int cdEmp;
    private int cdFilial;
    private int cdPed;
    private int cdNtMov;
    private int stsPed;
    /**
     * An int, not a boolean, so any value is stored as given.
     */
    private int flagGerarCross;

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

    public int getCdPed() {
        return cdPed;
    }

    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;
    }

    public int getCdNtMov() {
        return cdNtMov;
    }

    public void setCdNtMov(int cdNtMov) {
        this.cdNtMov = cdNtMov;
    }

    public int getStsPed() {
        return stsPed;
    }

    public void setStsPed(int stsPed) {
        this.stsPed = stsPed;
    }

    public int getFlagGerarCross() {
        return flagGerarCross;
    }

    public void setFlagGerarCross(int flagGerarCross) {
        this.flagGerarCross = flagGerarCross;
    }
}
