/*
 * Groups a provisional DANFE under tax validation: its control, company and branch codes,
 * operation, issuer, recipient and item collection, usable wherever INotaTributacao is expected.
 * Items are either supplied as a whole through setItensValidacao or appended one at a time with
 * add, which writes into that same collection.
 */
package br.zenrotec.nfe.entidades.validacao.imposto;

import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;

import java.util.Collection;

/**
 * DANFE provisório em validação de impostos, com os seus itens.
 */
public class DanfeValidacaoImposto implements INotaTributacao {

    private int cdCtr;
    private int cdEmp;
    private int cdFilial;
    private MovimentoOperacao movimentoOperacao;
    private Pessoa emitente;
    private Pessoa destinatario;
    /**
     * Starts null, so setItensValidacao must run with a modifiable collection before any call to
     * add.
     */
    private Collection<DanfeValidacaoImpostoItem> itensValidacao;

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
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

    public MovimentoOperacao getMovimentoOperacao() {
        return movimentoOperacao;
    }

    public void setMovimentoOperacao(MovimentoOperacao movimentoOperacao) {
        this.movimentoOperacao = movimentoOperacao;
    }

    public Pessoa getEmitente() {
        return emitente;
    }

    public void setEmitente(Pessoa emitente) {
        this.emitente = emitente;
    }

    public Pessoa getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(Pessoa destinatario) {
        this.destinatario = destinatario;
    }

    public Collection<DanfeValidacaoImpostoItem> getItensValidacao() {
        return itensValidacao;
    }

    public void setItensValidacao(Collection<DanfeValidacaoImpostoItem> itensValidacao) {
        // Keeps the caller's collection itself rather than a copy, so later changes on either side
        // are seen by both.
        this.itensValidacao = itensValidacao;
    }

    public void add(DanfeValidacaoImpostoItem item) {
        // Throws NullPointerException if no collection has been set, and
        // UnsupportedOperationException if the collection does not support add. Whether a
        // duplicate item is kept is decided by that collection.
        itensValidacao.add(item);
    }
}
