/*
 * Holds one sales-order item: its keys, product data, control flags, taxation and tax objects,
 * quantities, values and rates, and the lots it is drawn from. Most members only store and return
 * fields. The last two methods derive results from lotes: getQtdeItensLote adds up the lot
 * quantities, and isQtdeLoteValido compares that sum with qtIt. Both require setLotes to have been
 * called first.
 */
package br.zenrotec.nfe.entidades.write;

import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Item do pedido de venda, com os seus lotes.
 */
public class PedidoVendaItem {

    /**
     * Company, branch and order codes repeat those of the owning PedidoVenda and must be set
     * separately on each item.
     */
    private int cdEmp;
    private int cdFilial;
    private int cdPed;
    private int cdProd;
    /**
     * Description and ncm are kept on the item itself; nothing here reads them from a Produto.
     */
    private String dsProd;
    private String ncm;
    private int tpUnid;
    /**
     * ordGrava and validade are plain ints with no range check, 0 until set.
     */
    private int ordGrava;
    private int validade;
    private int icmsDesoneradoMotivo;
    /**
     * cdBenef is a String, null until set, with no format check.
     */
    private String cdBenef;
    /**
     * The three control flags start false, and nothing in this class acts on them. In particular,
     * getQtdeItensLote runs whether or not ctrLoteProd is true.
     */
    private boolean ctrLoteProd;
    private boolean ctrPmc;
    private boolean controleSngpc;
    /**
     * tributacao and imposto start null, and their setters replace them whole.
     */
    private Tributacao tributacao;
    private Imposto imposto;
    /**
     * qtIt is the quantity that isQtdeLoteValido compares with the sum of lot quantities.
     */
    private BigDecimal qtIt = BigDecimal.ZERO;
    /**
     * qtEst and qtEstAnt are separate numbers, and neither setter updates the other. Keeping a
     * previous value is left to the caller.
     */
    private BigDecimal qtEst = BigDecimal.ZERO;
    private BigDecimal qtEstAnt = BigDecimal.ZERO;
    /**
     * vlrTotalProd is not derived from vlrIt and qtIt here. A unit value of 2.50 for 4 units
     * leaves it at 0 until a caller sets 10.00.
     */
    private BigDecimal vlrIt = BigDecimal.ZERO;
    private BigDecimal vlrTotalProd = BigDecimal.ZERO;
    private BigDecimal vlrDesc = BigDecimal.ZERO;
    /**
     * Rates are stored as given, with no range or scale check.
     */
    private BigDecimal percDesc = BigDecimal.ZERO;
    private BigDecimal percDescCtr = BigDecimal.ZERO;
    private BigDecimal percComi = BigDecimal.ZERO;
    private BigDecimal percComiCtr = BigDecimal.ZERO;
    private BigDecimal percIpi = BigDecimal.ZERO;
    private BigDecimal vlrFreteIt = BigDecimal.ZERO;
    private BigDecimal vlrOutrosIt = BigDecimal.ZERO;
    private BigDecimal vlrPmc = BigDecimal.ZERO;
    private BigDecimal vlrIcmsIt = BigDecimal.ZERO;
    /**
     * vlrIcmsSubs and vlrIcmsSubsFut are stored apart, and neither is added into the other here.
     */
    private BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubsFut = BigDecimal.ZERO;
    private BigDecimal vlrIcmsRet = BigDecimal.ZERO;
    private BigDecimal vlrImpostoRea = BigDecimal.ZERO;
    private BigDecimal vlrSuframa = BigDecimal.ZERO;
    /**
     * vlrCustoAcerto and vlrCustoProdOrig are independent amounts, both zero until set.
     */
    private BigDecimal vlrCustoAcerto = BigDecimal.ZERO;
    private BigDecimal vlrIcmsDesonerado = BigDecimal.ZERO;
    private BigDecimal aliqIcmsEntrada = BigDecimal.ZERO;
    private BigDecimal vlrCustoProdOrig = BigDecimal.ZERO;
    /**
     * Starts null. getQtdeItensLote and isQtdeLoteValido throw NullPointerException until setLotes
     * supplies a collection.
     */
    private Collection<Lote> lotes;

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

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public int getTpUnid() {
        return tpUnid;
    }

    public void setTpUnid(int tpUnid) {
        this.tpUnid = tpUnid;
    }

    public int getOrdGrava() {
        return ordGrava;
    }

    public void setOrdGrava(int ordGrava) {
        this.ordGrava = ordGrava;
    }

    public int getValidade() {
        return validade;
    }

    public void setValidade(int validade) {
        this.validade = validade;
    }

    public int getIcmsDesoneradoMotivo() {
        return icmsDesoneradoMotivo;
    }

    public void setIcmsDesoneradoMotivo(int icmsDesoneradoMotivo) {
        this.icmsDesoneradoMotivo = icmsDesoneradoMotivo;
    }

    public String getCdBenef() {
        return cdBenef;
    }

    public void setCdBenef(String cdBenef) {
        this.cdBenef = cdBenef;
    }

    public boolean isCtrLoteProd() {
        return ctrLoteProd;
    }

    public void setCtrLoteProd(boolean ctrLoteProd) {
        this.ctrLoteProd = ctrLoteProd;
    }

    public boolean isCtrPmc() {
        return ctrPmc;
    }

    public void setCtrPmc(boolean ctrPmc) {
        this.ctrPmc = ctrPmc;
    }

    public boolean isControleSngpc() {
        return controleSngpc;
    }

    public void setControleSngpc(boolean controleSngpc) {
        this.controleSngpc = controleSngpc;
    }

    public Tributacao getTributacao() {
        return tributacao;
    }

    public void setTributacao(Tributacao tributacao) {
        this.tributacao = tributacao;
    }

    public Imposto getImposto() {
        return imposto;
    }

    public void setImposto(Imposto imposto) {
        this.imposto = imposto;
    }

    public BigDecimal getQtIt() {
        return qtIt;
    }

    public void setQtIt(BigDecimal qtIt) {
        // Replacing qtIt changes the outcome of isQtdeLoteValido without touching the lots.
        this.qtIt = qtIt;
    }

    public BigDecimal getQtEst() {
        return qtEst;
    }

    public void setQtEst(BigDecimal qtEst) {
        this.qtEst = qtEst;
    }

    public BigDecimal getQtEstAnt() {
        return qtEstAnt;
    }

    public void setQtEstAnt(BigDecimal qtEstAnt) {
        this.qtEstAnt = qtEstAnt;
    }

    public BigDecimal getVlrIt() {
        return vlrIt;
    }

    public void setVlrIt(BigDecimal vlrIt) {
        this.vlrIt = vlrIt;
    }

    public BigDecimal getVlrTotalProd() {
        return vlrTotalProd;
    }

    public void setVlrTotalProd(BigDecimal vlrTotalProd) {
        this.vlrTotalProd = vlrTotalProd;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public BigDecimal getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(BigDecimal percDesc) {
        this.percDesc = percDesc;
    }

    public BigDecimal getPercDescCtr() {
        return percDescCtr;
    }

    public void setPercDescCtr(BigDecimal percDescCtr) {
        this.percDescCtr = percDescCtr;
    }

    public BigDecimal getPercComi() {
        return percComi;
    }

    public void setPercComi(BigDecimal percComi) {
        this.percComi = percComi;
    }

    public BigDecimal getPercComiCtr() {
        return percComiCtr;
    }

    public void setPercComiCtr(BigDecimal percComiCtr) {
        this.percComiCtr = percComiCtr;
    }

    public BigDecimal getPercIpi() {
        return percIpi;
    }

    public void setPercIpi(BigDecimal percIpi) {
        this.percIpi = percIpi;
    }

    public BigDecimal getVlrFreteIt() {
        return vlrFreteIt;
    }

    public void setVlrFreteIt(BigDecimal vlrFreteIt) {
        this.vlrFreteIt = vlrFreteIt;
    }

    public BigDecimal getVlrOutrosIt() {
        return vlrOutrosIt;
    }

    public void setVlrOutrosIt(BigDecimal vlrOutrosIt) {
        this.vlrOutrosIt = vlrOutrosIt;
    }

    public BigDecimal getVlrPmc() {
        return vlrPmc;
    }

    public void setVlrPmc(BigDecimal vlrPmc) {
        this.vlrPmc = vlrPmc;
    }

    public BigDecimal getVlrIcmsIt() {
        return vlrIcmsIt;
    }

    public void setVlrIcmsIt(BigDecimal vlrIcmsIt) {
        this.vlrIcmsIt = vlrIcmsIt;
    }

    public BigDecimal getVlrIcmsSubs() {
        return vlrIcmsSubs;
    }

    public void setVlrIcmsSubs(BigDecimal vlrIcmsSubs) {
        this.vlrIcmsSubs = vlrIcmsSubs;
    }

    public BigDecimal getVlrIcmsSubsFut() {
        return vlrIcmsSubsFut;
    }

    public void setVlrIcmsSubsFut(BigDecimal vlrIcmsSubsFut) {
        this.vlrIcmsSubsFut = vlrIcmsSubsFut;
    }

    public BigDecimal getVlrIcmsRet() {
        return vlrIcmsRet;
    }

    public void setVlrIcmsRet(BigDecimal vlrIcmsRet) {
        this.vlrIcmsRet = vlrIcmsRet;
    }

    public BigDecimal getVlrImpostoRea() {
        return vlrImpostoRea;
    }

    public void setVlrImpostoRea(BigDecimal vlrImpostoRea) {
        this.vlrImpostoRea = vlrImpostoRea;
    }

    public BigDecimal getVlrSuframa() {
        return vlrSuframa;
    }

    public void setVlrSuframa(BigDecimal vlrSuframa) {
        this.vlrSuframa = vlrSuframa;
    }

    public BigDecimal getVlrCustoAcerto() {
        return vlrCustoAcerto;
    }

    public void setVlrCustoAcerto(BigDecimal vlrCustoAcerto) {
        this.vlrCustoAcerto = vlrCustoAcerto;
    }

    public BigDecimal getVlrIcmsDesonerado() {
        return vlrIcmsDesonerado;
    }

    public void setVlrIcmsDesonerado(BigDecimal vlrIcmsDesonerado) {
        this.vlrIcmsDesonerado = vlrIcmsDesonerado;
    }

    public BigDecimal getAliqIcmsEntrada() {
        return aliqIcmsEntrada;
    }

    public void setAliqIcmsEntrada(BigDecimal aliqIcmsEntrada) {
        this.aliqIcmsEntrada = aliqIcmsEntrada;
    }

    public BigDecimal getVlrCustoProdOrig() {
        return vlrCustoProdOrig;
    }

    public void setVlrCustoProdOrig(BigDecimal vlrCustoProdOrig) {
        this.vlrCustoProdOrig = vlrCustoProdOrig;
    }

    public Collection<Lote> getLotes() {
        return lotes;
    }

    public void setLotes(Collection<Lote> lotes) {
        // Keeps the caller's collection itself, so lots added to it later count in the next sum.
        this.lotes = lotes;
    }

    /** Soma das quantidades dos lotes do item. */
    public int getQtdeItensLote() {
        // The running sum is an int starting at 0, so an empty lot collection yields 0.
        int total = 0;
        // Visits every lot in the collection's iteration order. A null element throws
        // NullPointerException at getQuantidade.
        for (Lote lote : lotes) {
            total += lote.getQuantidade();
        }
        return total;
    }

    /** Se a soma das quantidades dos lotes é a quantidade do item. */
    public boolean isQtdeLoteValido() {
        // compareTo ignores scale, so a qtIt of 5.000 matches lots of 3 and 2 (sum 5), where
        // equals would not. With no lots and qtIt at its zero default the result is true. A
        // fractional qtIt such as 2.5 never matches the int sum.
        return qtIt.compareTo(BigDecimal.valueOf(getQtdeItensLote())) == 0;
    }
}
