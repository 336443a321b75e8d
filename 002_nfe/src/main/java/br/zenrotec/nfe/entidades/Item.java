/*
 * Base item shared by documents and tax calculations. It holds the product code; its own ICMS; the
 * OP and Ret ICMS bases, rates and values; discount, other charges and product total; links to the
 * Imposto and Tributacao; and its lots. Every BigDecimal starts at ZERO, so sums work on a fresh
 * item, but the setters accept null. Equality and hash come from cdProd alone, and clone copies
 * fields without copying what they point to.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Item de um documento: o que as notas e os cálculos de imposto leem de qualquer item.
 */
public class Item implements Cloneable {

    /**
     * Starts as an empty ArrayList, so getLotes is not null unless setLotes is given null. The
     * same collection object is returned, so adding to it changes the item.
     */
    private Collection<Lote> lotes = new ArrayList<>();

    /**
     * Starts at ZERO, like the other BigDecimal fields; the setter stores whatever it gets, null
     * included.
     */
    private BigDecimal aliqIcms = BigDecimal.ZERO;
    private int cdProd;
    private Imposto imposto;
    private BigDecimal percIcmsOP = BigDecimal.ZERO;
    private BigDecimal percIcmsRet = BigDecimal.ZERO;
    /**
     * tributacao and imposto start null and are only set from outside.
     */
    private Tributacao tributacao;
    private BigDecimal vlrBaseIcms = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsOP = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsRet = BigDecimal.ZERO;
    private BigDecimal vlrDesc = BigDecimal.ZERO;
    private BigDecimal vlrIcmsIt = BigDecimal.ZERO;
    private BigDecimal vlrIcmsOP = BigDecimal.ZERO;
    private BigDecimal vlrIcmsRet = BigDecimal.ZERO;
    private BigDecimal vlrOutros = BigDecimal.ZERO;
    private BigDecimal vlrTotalProd = BigDecimal.ZERO;
    private BigDecimal percIvaRet = BigDecimal.ZERO;

    /**
     * super.clone copies fields one by one, so the clone shares lotes, imposto and tributacao with
     * the original, and a lot added through one shows in the other. BigDecimal values are
     * immutable, so sharing them has no such effect. The catch cannot be reached because Item
     * implements Cloneable.
     */
    @Override
    public Item clone() {
        try {
            return (Item) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public Imposto getImposto() {
        return imposto;
    }

    public void setImposto(Imposto imposto) {
        this.imposto = imposto;
    }

    public BigDecimal getPercIcmsOP() {
        return percIcmsOP;
    }

    public void setPercIcmsOP(BigDecimal percIcmsOP) {
        this.percIcmsOP = percIcmsOP;
    }

    public BigDecimal getPercIcmsRet() {
        return percIcmsRet;
    }

    public void setPercIcmsRet(BigDecimal percIcmsRet) {
        this.percIcmsRet = percIcmsRet;
    }

    public Tributacao getTributacao() {
        return tributacao;
    }

    public void setTributacao(Tributacao tributacao) {
        this.tributacao = tributacao;
    }

    public BigDecimal getVlrBaseIcms() {
        return vlrBaseIcms;
    }

    public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
        this.vlrBaseIcms = vlrBaseIcms;
    }

    public BigDecimal getVlrBaseIcmsOP() {
        return vlrBaseIcmsOP;
    }

    public void setVlrBaseIcmsOP(BigDecimal vlrBaseIcmsOP) {
        this.vlrBaseIcmsOP = vlrBaseIcmsOP;
    }

    public BigDecimal getVlrBaseIcmsRet() {
        return vlrBaseIcmsRet;
    }

    public void setVlrBaseIcmsRet(BigDecimal vlrBaseIcmsRet) {
        this.vlrBaseIcmsRet = vlrBaseIcmsRet;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public BigDecimal getVlrIcmsIt() {
        return vlrIcmsIt;
    }

    public void setVlrIcmsIt(BigDecimal vlrIcmsIt) {
        this.vlrIcmsIt = vlrIcmsIt;
    }

    public BigDecimal getVlrIcmsOP() {
        return vlrIcmsOP;
    }

    public void setVlrIcmsOP(BigDecimal vlrIcmsOP) {
        this.vlrIcmsOP = vlrIcmsOP;
    }

    public BigDecimal getVlrIcmsRet() {
        return vlrIcmsRet;
    }

    public void setVlrIcmsRet(BigDecimal vlrIcmsRet) {
        this.vlrIcmsRet = vlrIcmsRet;
    }

    public BigDecimal getVlrOutros() {
        return vlrOutros;
    }

    public void setVlrOutros(BigDecimal vlrOutros) {
        this.vlrOutros = vlrOutros;
    }

    public BigDecimal getVlrTotalProd() {
        return vlrTotalProd;
    }

    public void setVlrTotalProd(BigDecimal vlrTotalProd) {
        this.vlrTotalProd = vlrTotalProd;
    }

    /** O imposto do item: o mesmo de getImposto. */
    public Imposto getImpostoItem() {
        return imposto;
    }

    /** Dois itens são iguais quando têm o mesmo produto. */
    @Override
    public boolean equals(Object outro) {
        // Only cdProd counts: two items of product 15 with different values are equal, and two
        // fresh items are equal because both codes are 0. instanceof also accepts subclasses, so a
        // subclass item with the same code is equal too.
        return outro instanceof Item && ((Item) outro).cdProd == cdProd;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so a HashSet keeps one item per product.
        // Changing cdProd while an item is in such a set makes it unreachable by lookup.
        return Integer.hashCode(cdProd);
    }

    public Collection<Lote> getLotes() {
        return lotes;
    }

    /**
     * Replaces the collection reference; the given collection is stored, not copied.
     */
    public void setLotes(Collection<Lote> lotes) {
        this.lotes = lotes;
    }

    public BigDecimal getPercIvaRet() {
        return percIvaRet;
    }

    public void setPercIvaRet(BigDecimal percIvaRet) {
        this.percIvaRet = percIvaRet;
    }
}
