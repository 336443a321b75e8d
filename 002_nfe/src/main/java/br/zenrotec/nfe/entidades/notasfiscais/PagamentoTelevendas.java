/*
 * Groups one payment of a televendas order: int codes, two amounts and a list of
 * DocumentoPagementoRecebimento subclasses. Entries are added one at a time through addPagamento
 * and read back through getPagamentos or getDocumentoCrediario.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Pagamento de um pedido de televendas: a moeda, o valor e o documento da forma de pagamento.
 */
public class PagamentoTelevendas {

    private int cdOrcPag;
    private int cdTipoPag;
    /**
     * Both amounts start at BigDecimal.ZERO, so they can be summed without a null check. A setter
     * given null removes that guarantee.
     */
    private BigDecimal vlrPag = BigDecimal.ZERO;
    private BigDecimal vlrTroco = BigDecimal.ZERO;
    private int cdTipoMoeda;

    /**
     * The list is final and created empty, so it is never null. It keeps insertion order and
     * accepts duplicates and null entries.
     */
    private final List<DocumentoPagementoRecebimento> pagamentos = new ArrayList<>();

    public void addPagamento(DocumentoPagementoRecebimento pagamento) {
        pagamentos.add(pagamento);
    }

    public List<DocumentoPagementoRecebimento> getPagamentos() {
        // Returns the live list, not a copy, so adding through it has the same effect as
        // addPagamento.
        return pagamentos;
    }

    /** O documento de crediário do pagamento, ou null quando não há. */
    public PagamentoCrediario getDocumentoCrediario() {
        // Scans in insertion order and returns the first match, so with two crediário documents
        // only the first is ever returned. Null entries fail instanceof and are skipped.
        for (DocumentoPagementoRecebimento pagamento : pagamentos) {
            if (pagamento instanceof PagamentoCrediario) {
                return (PagamentoCrediario) pagamento;
            }
        }
        return null;
    }

    public int getCdOrcPag() {
        return cdOrcPag;
    }

    public void setCdOrcPag(int cdOrcPag) {
        this.cdOrcPag = cdOrcPag;
    }

    public int getCdTipoPag() {
        return cdTipoPag;
    }

    public void setCdTipoPag(int cdTipoPag) {
        this.cdTipoPag = cdTipoPag;
    }

    public BigDecimal getVlrPag() {
        return vlrPag;
    }

    public void setVlrPag(BigDecimal vlrPag) {
        this.vlrPag = vlrPag;
    }

    public BigDecimal getVlrTroco() {
        return vlrTroco;
    }

    public void setVlrTroco(BigDecimal vlrTroco) {
        this.vlrTroco = vlrTroco;
    }

    public int getCdTipoMoeda() {
        return cdTipoMoeda;
    }

    public void setCdTipoMoeda(int cdTipoMoeda) {
        this.cdTipoMoeda = cdTipoMoeda;
    }
}
