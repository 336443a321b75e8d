/*
 * Describes one pending entry of a transfer: int codes, a SerieNotaFiscal for the document's
 * series, a diferenca flag and one CheckOutItem. Each field has a plain getter and setter, and
 * none is checked against another.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Pendência de entrada de uma transferência (nota de saída ou ressuprimento).
 */
public class PendenciaEntrada {

    /**
     * Every int field starts at 0, so an unset code cannot be told apart from a stored 0.
     */
    private int cdCtr;
    private int cdFilialOrg;
    private int tpDoc;
    private int cdFilialLogada;
    private int cdMovOp;
    private int cdUsu;
    private int nrDoc;
    /**
     * Null until set. The object is shared by reference, so changing its series through
     * getSerieNotaFiscal changes it for every holder.
     */
    private SerieNotaFiscal serieNotaFiscal;
    /**
     * False by default, so it holds only after setDiferenca(true).
     */
    private boolean diferenca;
    /**
     * Holds a single item, not a list as PedidoRessuprimento does, and is null until set.
     */
    private CheckOutItem checkOutItem;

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

    public int getCdFilialLogada() {
        return cdFilialLogada;
    }

    public void setCdFilialLogada(int cdFilialLogada) {
        this.cdFilialLogada = cdFilialLogada;
    }

    public int getCdMovOp() {
        return cdMovOp;
    }

    public void setCdMovOp(int cdMovOp) {
        this.cdMovOp = cdMovOp;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public int getNrDoc() {
        return nrDoc;
    }

    public void setNrDoc(int nrDoc) {
        this.nrDoc = nrDoc;
    }

    public SerieNotaFiscal getSerieNotaFiscal() {
        return serieNotaFiscal;
    }

    public void setSerieNotaFiscal(SerieNotaFiscal serieNotaFiscal) {
        this.serieNotaFiscal = serieNotaFiscal;
    }

    public boolean isDiferenca() {
        return diferenca;
    }

    public void setDiferenca(boolean diferenca) {
        this.diferenca = diferenca;
    }

    public CheckOutItem getCheckOutItem() {
        return checkOutItem;
    }

    public void setCheckOutItem(CheckOutItem checkOutItem) {
        this.checkOutItem = checkOutItem;
    }
}
