/*
 * Holds the three int codes cdEmp, cdFilial and cdNf of a nota pending cancellation as final
 * fields set once by the constructor and exposed only through getters, so an instance never
 * changes.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Nota fiscal pendente de cancelamento no ERP.
 */
public class NotaFiscalCancelamento {

    private final int cdEmp;
    private final int cdFilial;
    private final int cdNf;

    public NotaFiscalCancelamento(int cdEmp, int cdFilial, int cdNf) {
        this.cdEmp = cdEmp;
        this.cdFilial = cdFilial;
        this.cdNf = cdNf;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public int getCdNf() {
        return cdNf;
    }
}
