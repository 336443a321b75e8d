/*
 * Links an invoice, identified by cdEmp, cdFilial and cdNf, to one order cdPed, using four int
 * fields with getters and setters.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Vínculo da nota fiscal de entrada com o pedido de compra.
 */
public class NotaFiscalPedido {

    private int cdEmp;
    private int cdFilial;
    private int cdNf;
    private int cdPed;

    public NotaFiscalPedido() {
    }

    /**
     * Sets only cdPed; cdEmp, cdFilial and cdNf stay 0 until their setters run.
     */
    public NotaFiscalPedido(int cdPed) {
        this.cdPed = cdPed;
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

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

    public int getCdPed() {
        return cdPed;
    }

    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;
    }
}
