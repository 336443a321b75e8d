/*
 * Sums per-item values over a collection of NotaFiscalItem, and each public getter recomputes its
 * total on every call through the private soma helpers. The collection is kept by reference, so
 * items added or removed after construction change later results. Items whose
 * getAbaterIcmsDesoneradoItem is 1 count as "checado" and feed the filtered desoneração total and
 * the item count.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Os totais dos itens de uma nota, somados dos itens, para a conferência com os totais da nota.
 * Um item "checado" é o que abate o ICMS desonerado (ABATER_ICMS_DESONERADO_ITEM 1).
 */
public class NotaFiscalItemTotal {

    private final Collection<NotaFiscalItem> itens;

    public NotaFiscalItemTotal(Collection<NotaFiscalItem> itens) {
        this.itens = itens;
    }

    /**
     * Reduces from BigDecimal.ZERO, so an empty collection or a filter that matches nothing gives
     * ZERO. A null from the value getter makes BigDecimal.add throw NullPointerException.
     */
    private BigDecimal soma(Function<NotaFiscalItem, BigDecimal> valor, Predicate<NotaFiscalItem> filtro) {
        return itens.stream().filter(filtro).map(valor).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private BigDecimal soma(Function<NotaFiscalItem, BigDecimal> valor) {
        // Uses a filter that accepts every item, which gives the unfiltered total.
        return soma(valor, item -> true);
    }

    private static boolean isChecado(NotaFiscalItem item) {
        // Only exactly 1 counts; 0, 2 or negative flags are not checado.
        return item.getAbaterIcmsDesoneradoItem() == 1;
    }

    public BigDecimal getVlrTotalItem() {
        return soma(NotaFiscalItem::getVlrTotalProd);
    }

    public BigDecimal getVlrTotalBaseIcmsItem() {
        return soma(NotaFiscalItem::getVlrBaseIcms);
    }

    public BigDecimal getVlrTotalIcmsItItem() {
        return soma(NotaFiscalItem::getVlrIcmsIt);
    }

    public BigDecimal getVlrTotalBaseSubsItem() {
        return soma(NotaFiscalItem::getVlrBaseSubs);
    }

    public BigDecimal getVlrTotalIcmsSubsItem() {
        return soma(NotaFiscalItem::getVlrIcmsSubs);
    }

    public BigDecimal getVlrTotalFreteItItem() {
        return soma(NotaFiscalItem::getVlrFreteIt);
    }

    public BigDecimal getVlrTotalIpiItem() {
        return soma(NotaFiscalItem::getVlrIpi);
    }

    public BigDecimal getVlrTotalOutrasDespesasItem() {
        return soma(NotaFiscalItem::getVlrOutrasDespesas);
    }

    public BigDecimal getVlrTotalFecopSt() {
        return soma(NotaFiscalItem::getVlrFecopSt);
    }

    public BigDecimal getVlrTotalDesoneracao() {
        return soma(NotaFiscalItem::getVlrIcmsDesonerado);
    }

    public BigDecimal getVlrTotalDesoneracaoChecado() {
        // Example: desonerado values 10, 5 and 2 with flags 1, 0 and 1 give 12 here, 17 from
        // getVlrTotalDesoneracao and 2 from the count below.
        return soma(NotaFiscalItem::getVlrIcmsDesonerado, NotaFiscalItemTotal::isChecado);
    }

    public long getTotalItensDesoneradosChecado() {
        // Counts checado items even when their desonerado value is zero.
        return itens.stream().filter(NotaFiscalItemTotal::isChecado).count();
    }
}
