/*
 * Carries one item of a DANFE under tax validation: item and product codes, quantity, unit and
 * total values, discounts, freight, other expenses, the PMC value, desonerated ICMS, the IPI rate,
 * the ICMS OP base, value and rate, and the IVA and ICMS retention rates. It also holds the
 * related ItemApresentacao, Tributacao and Imposto objects. It has no logic of its own; callers
 * fill and read the fields, and DanfeValidacaoImposto collects these items. Every BigDecimal field
 * starts at BigDecimal.ZERO, the three object references start null and the int fields start at 0.
 */
package br.zenrotec.nfe.entidades.validacao.imposto;

import br.zenrotec.nfe.entidades.notasfiscais.ItemApresentacao;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;

/**
 * Item do DANFE em validação de impostos: valores do XML e impostos calculados.
 */
public class DanfeValidacaoImpostoItem {

    /**
     * Item control code, 0 until set. Nothing here checks that it is unique within its DANFE.
     */
    private int cdCtrIt;
    private int cdProd;
    /**
     * Sharing the single BigDecimal.ZERO instance across fields and objects is harmless because
     * BigDecimal is immutable. Any arithmetic result is a new object that must be stored back
     * through a setter.
     */
    private BigDecimal vlrIt = BigDecimal.ZERO;
    /**
     * Percentages are kept exactly as passed, with no range or scale check. The caller decides
     * whether ten percent is stored as 10 or as 0.10.
     */
    private BigDecimal percDesc = BigDecimal.ZERO;
    /**
     * Not derived from vlrIt and qtIt in this class. A caller that changes either one must also
     * set this total itself.
     */
    private BigDecimal vlrTotalProd = BigDecimal.ZERO;
    private BigDecimal vlrFreteIt = BigDecimal.ZERO;
    private BigDecimal qtIt = BigDecimal.ZERO;
    private BigDecimal vlrDesc = BigDecimal.ZERO;
    private BigDecimal vlrOutrasDespesas = BigDecimal.ZERO;
    private BigDecimal percDescFinan = BigDecimal.ZERO;
    private BigDecimal vlrDescFinan = BigDecimal.ZERO;
    private BigDecimal vlrPmc = BigDecimal.ZERO;
    private BigDecimal vlrIcmsDesonerado = BigDecimal.ZERO;
    /**
     * Plain int, 0 when unset. Nothing ties it to vlrIcmsDesonerado being non-zero.
     */
    private int icmsDesoneradoMotivo;
    /**
     * These three references start null, so callers must set or test them before using their
     * members.
     */
    private ItemApresentacao itemApres;
    private Tributacao tributacao;
    private Imposto impostoItem;
    private BigDecimal percIpi = BigDecimal.ZERO;
    /**
     * Base, value and rate are three separate numbers, and none is computed from the others here.
     * For example, a base of 100 and a rate of 18 leave vlrIcmsOP at 0 until a caller sets it.
     */
    private BigDecimal vlrBaseIcmsOP = BigDecimal.ZERO;
    private BigDecimal vlrIcmsOP = BigDecimal.ZERO;
    private BigDecimal percIcmsOP = BigDecimal.ZERO;
    private BigDecimal percIvaRet = BigDecimal.ZERO;
    private BigDecimal percIcmsRet = BigDecimal.ZERO;
    /**
     * Like every value field, it reads as zero until set. It can still be set to null, and any
     * later BigDecimal arithmetic on it would then throw NullPointerException.
     */
    private BigDecimal vlrIcmsSubstituto = BigDecimal.ZERO;

    public int getCdCtrIt() {
        return cdCtrIt;
    }

    public void setCdCtrIt(int cdCtrIt) {
        this.cdCtrIt = cdCtrIt;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public BigDecimal getVlrIt() {
        return vlrIt;
    }

    public void setVlrIt(BigDecimal vlrIt) {
        // Stores the reference as given. Passing null replaces the zero default, and the getter
        // then returns null.
        this.vlrIt = vlrIt;
    }

    public BigDecimal getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(BigDecimal percDesc) {
        this.percDesc = percDesc;
    }

    public BigDecimal getVlrTotalProd() {
        return vlrTotalProd;
    }

    public void setVlrTotalProd(BigDecimal vlrTotalProd) {
        this.vlrTotalProd = vlrTotalProd;
    }

    public BigDecimal getVlrFreteIt() {
        return vlrFreteIt;
    }

    public void setVlrFreteIt(BigDecimal vlrFreteIt) {
        this.vlrFreteIt = vlrFreteIt;
    }

    public BigDecimal getQtIt() {
        return qtIt;
    }

    public void setQtIt(BigDecimal qtIt) {
        // Replacing the quantity does not touch vlrTotalProd or any tax value.
        this.qtIt = qtIt;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public BigDecimal getVlrOutrasDespesas() {
        return vlrOutrasDespesas;
    }

    public void setVlrOutrasDespesas(BigDecimal vlrOutrasDespesas) {
        this.vlrOutrasDespesas = vlrOutrasDespesas;
    }

    public BigDecimal getPercDescFinan() {
        return percDescFinan;
    }

    public void setPercDescFinan(BigDecimal percDescFinan) {
        this.percDescFinan = percDescFinan;
    }

    public BigDecimal getVlrDescFinan() {
        return vlrDescFinan;
    }

    public void setVlrDescFinan(BigDecimal vlrDescFinan) {
        this.vlrDescFinan = vlrDescFinan;
    }

    public BigDecimal getVlrPmc() {
        return vlrPmc;
    }

    public void setVlrPmc(BigDecimal vlrPmc) {
        this.vlrPmc = vlrPmc;
    }

    public BigDecimal getVlrIcmsDesonerado() {
        return vlrIcmsDesonerado;
    }

    public void setVlrIcmsDesonerado(BigDecimal vlrIcmsDesonerado) {
        this.vlrIcmsDesonerado = vlrIcmsDesonerado;
    }

    public int getIcmsDesoneradoMotivo() {
        return icmsDesoneradoMotivo;
    }

    public void setIcmsDesoneradoMotivo(int icmsDesoneradoMotivo) {
        this.icmsDesoneradoMotivo = icmsDesoneradoMotivo;
    }

    public ItemApresentacao getItemApres() {
        return itemApres;
    }

    public void setItemApres(ItemApresentacao itemApres) {
        this.itemApres = itemApres;
    }

    public Tributacao getTributacao() {
        return tributacao;
    }

    public void setTributacao(Tributacao tributacao) {
        this.tributacao = tributacao;
    }

    public Imposto getImpostoItem() {
        return impostoItem;
    }

    public void setImpostoItem(Imposto impostoItem) {
        // Replaces the Imposto reference outright; the object previously held is left unchanged.
        this.impostoItem = impostoItem;
    }

    public BigDecimal getPercIpi() {
        return percIpi;
    }

    public void setPercIpi(BigDecimal percIpi) {
        this.percIpi = percIpi;
    }

    public BigDecimal getVlrBaseIcmsOP() {
        return vlrBaseIcmsOP;
    }

    public void setVlrBaseIcmsOP(BigDecimal vlrBaseIcmsOP) {
        this.vlrBaseIcmsOP = vlrBaseIcmsOP;
    }

    public BigDecimal getVlrIcmsOP() {
        return vlrIcmsOP;
    }

    public void setVlrIcmsOP(BigDecimal vlrIcmsOP) {
        this.vlrIcmsOP = vlrIcmsOP;
    }

    public BigDecimal getPercIcmsOP() {
        return percIcmsOP;
    }

    public void setPercIcmsOP(BigDecimal percIcmsOP) {
        this.percIcmsOP = percIcmsOP;
    }

    public BigDecimal getPercIvaRet() {
        return percIvaRet;
    }

    public void setPercIvaRet(BigDecimal percIvaRet) {
        this.percIvaRet = percIvaRet;
    }

    public BigDecimal getPercIcmsRet() {
        return percIcmsRet;
    }

    public void setPercIcmsRet(BigDecimal percIcmsRet) {
        this.percIcmsRet = percIcmsRet;
    }

    public BigDecimal getVlrIcmsSubstituto() {
        return vlrIcmsSubstituto;
    }

    public void setVlrIcmsSubstituto(BigDecimal vlrIcmsSubstituto) {
        this.vlrIcmsSubstituto = vlrIcmsSubstituto;
    }
}
