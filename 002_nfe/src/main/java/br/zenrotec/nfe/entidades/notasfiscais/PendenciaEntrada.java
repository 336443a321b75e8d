package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Pendência de entrada de uma transferência (nota de saída ou ressuprimento).
 */
public class PendenciaEntrada {

    private int cdCtr;
    private int cdFilialOrg;
    private int tpDoc;

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdFilialOrg() {
        return cdFilialOrg;
    }

    public void setCdFilialOrg(int cdFilialOrg) {
        this.cdFilialOrg = cdFilialOrg;
    }

    public int getTpDoc() {
        return tpDoc;
    }

    public void setTpDoc(int tpDoc) {
        this.tpDoc = tpDoc;
    }
}
