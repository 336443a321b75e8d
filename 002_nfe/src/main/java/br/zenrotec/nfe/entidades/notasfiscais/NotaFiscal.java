/*
 * Holds an invoice's header data, parties, operation, totals and many flags, along with its child
 * collections: items, return key references, order links, telesales payments and invoices. The
 * item list feeds the derived methods: the item total, the DIFAL and service checks, and the
 * ICMS-ST and FECOP-ST sums all stream over notaFiscalItens. That list has no default, so
 * setNotaFiscalItens must run before any of those methods or clone is called. clone copies the
 * note and its items but shares the other collections with the original. getValorSaldoTelevendas
 * works out a balance from the note passed to it, using that note's credit total and its telesales
 * payments.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.enums.EMoeda;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.NotaSaida;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Nota fiscal de entrada ou de saída.
 */
public class NotaFiscal implements INotaTributacao, Cloneable {

    /**
     * The int keys start at 0 until set, and no setter checks its value.
     */
    private int cdEmp;
    private int cdFilial;
    private int cdUsu;
    private String aplicativo;
    private String versaoAplicativo;
    private int cdCtrDanfeProvisorio;
    private int cdCtrPreEntrada;
    private int cdFilialNfSai;
    /**
     * Null until set. getValorSaldoTelevendas reads vlrNf through the credit without a check, so
     * this must be set on the note passed to that method.
     */
    private PagamentoCreditoNotaFiscal creditoNotaFiscal;
    private Pessoa emitente;
    private Pessoa destinatario;
    private MovimentoOperacao movimentoOperacao;
    private NotaNfeInfo nfeInfo;
    private int cdNfSerie;
    private int modNota;
    /**
     * Like dtEntradaEst and dtContabilizar, this Date is stored and returned by reference, so a
     * caller who changes it changes the note too.
     */
    private Date dtCad;
    /**
     * The BigDecimal amounts start at BigDecimal.ZERO, so they can be added to without null checks
     * unless a setter replaces one with null.
     */
    private BigDecimal vlrOutros = BigDecimal.ZERO;
    /**
     * Unlike the BigDecimal totals, icms has no initializer and stays null until setIcms runs; so
     * do the party, operation, NF-e info, order, observation and carrier objects.
     */
    private Icms icms;
    private NotaSaida notaSaida;
    /**
     * No default: this stays null until setNotaFiscalItens runs. While it is null, clone,
     * getNotaFiscalItemTotal, the DIFAL and service checks and both total sums throw
     * NullPointerException, and getItens returns null.
     */
    private Collection<NotaFiscalItem> notaFiscalItens;
    private int flagPrioridade;
    private boolean validaValoresPeloImposto;
    private Date dtEntradaEst;
    private NotaFiscalPedido pedido;
    private String hrEmiNf;
    private String cdPedWms;
    private int cdRessup;
    private boolean ctrLoteFilial;
    private int flagNfProdTotalBruto;
    private String ipServidor;
    private boolean naoRecalcularImposto;
    private BigDecimal vlrRessarcimentoBaseSubst = BigDecimal.ZERO;
    private BigDecimal vlrRessarcimentoIcmsSubst = BigDecimal.ZERO;
    private BigDecimal vlrAdjBaseIcms = BigDecimal.ZERO;
    private BigDecimal vlrAdjIcms = BigDecimal.ZERO;
    private boolean flagFreteBaseIcms;
    private BigDecimal vlrFecop = BigDecimal.ZERO;
    private BigDecimal vlrFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrFecopStRet = BigDecimal.ZERO;
    private int flagNaoAbaterIcmsDesonerado;
    private BigDecimal vlrSubsidioMarketplace = BigDecimal.ZERO;
    private boolean aplicarDescontoIcmsDesoneradoTotalNf;
    private String nrPedForn;
    private ECdNfToVinculo cdNfToVinculo;
    private int cdNfVinculo;
    private BigDecimal vlrIpi = BigDecimal.ZERO;
    private BigDecimal vlrFrete = BigDecimal.ZERO;
    private int tpRessarcAdjudicacao;
    private int cdCtrRessarcAdjudicacao;
    private String cpfCnpjEntrega;
    private Observacoes observacoes;
    private BigDecimal vlrIcmsSubstitutoCab = BigDecimal.ZERO;
    private Transportadora transportadora;
    private boolean cte;
    private boolean flagIcmsRetidoCalculado;
    private boolean danfe;
    private boolean notaEmRegimeSimplesNacional;
    private boolean tpTransfVendaGrupo;
    private boolean flagLiberaEntradaSemPedido;
    private boolean flagGrpEcon;
    private boolean xmlTransf;
    private boolean nfeValidada;
    private boolean flagReposicaoPbm;
    private boolean notaNFE;
    private BigDecimal vlrTotProd = BigDecimal.ZERO;
    private BigDecimal vlrDesc = BigDecimal.ZERO;
    private String hist;
    private String hist2;
    private int tpNf;
    private String infDesconto;
    private Date dtContabilizar;
    private int flagIcmsSubstPagoAnterior;
    private boolean flagNaoBarrarPbmCriticasEntrada;
    private boolean flagNaoBarrarErrosNotaFiscal;
    private int cdNfSaida;
    private BigDecimal vlrTotalDifEntrada = BigDecimal.ZERO;
    private boolean adjucacaoIcms;
    private boolean controlaNrNota;
    private boolean ignorarValidacao;
    private boolean integracao;
    private boolean validaCabecalhoItens;
    /**
     * Starts at 0 until a caller records who approved the cost variation.
     */
    private int cdUsuLiberouCustoVariacao;
    /**
     * Set from hashCode() while the object is being built. NotaFiscal does not override hashCode,
     * so this is the identity hash of the new instance, and identity hashes are not guaranteed to
     * be unique. A clone gets this value copied by super.clone, because field initializers do not
     * run for clones. The original and the copy therefore share hashErro until setHashErro changes
     * one of them.
     */
    private int hashErro = hashCode();
    /**
     * These four collections start as empty ArrayLists, so their getters and addFaturas work on a
     * new note. Their setters accept any collection, including null or one that rejects additions.
     */
    private Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias = new ArrayList<>();
    private Collection<ItemVinculoNota> itemVinculoNota = new ArrayList<>();
    private Collection<PagamentoTelevendas> pagamentoTelevendas = new ArrayList<>();
    private Collection<DebitoCredito> faturas = new ArrayList<>();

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

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public String getAplicativo() {
        return aplicativo;
    }

    public void setAplicativo(String aplicativo) {
        this.aplicativo = aplicativo;
    }

    public String getVersaoAplicativo() {
        return versaoAplicativo;
    }

    public void setVersaoAplicativo(String versaoAplicativo) {
        this.versaoAplicativo = versaoAplicativo;
    }

    public int getCdCtrDanfeProvisorio() {
        return cdCtrDanfeProvisorio;
    }

    public void setCdCtrDanfeProvisorio(int cdCtrDanfeProvisorio) {
        this.cdCtrDanfeProvisorio = cdCtrDanfeProvisorio;
    }

    public int getCdCtrPreEntrada() {
        return cdCtrPreEntrada;
    }

    public void setCdCtrPreEntrada(int cdCtrPreEntrada) {
        this.cdCtrPreEntrada = cdCtrPreEntrada;
    }

    public int getCdFilialNfSai() {
        return cdFilialNfSai;
    }

    public void setCdFilialNfSai(int cdFilialNfSai) {
        this.cdFilialNfSai = cdFilialNfSai;
    }

    public PagamentoCreditoNotaFiscal getCreditoNotaFiscal() {
        return creditoNotaFiscal;
    }

    public void setCreditoNotaFiscal(PagamentoCreditoNotaFiscal creditoNotaFiscal) {
        this.creditoNotaFiscal = creditoNotaFiscal;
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

    public MovimentoOperacao getMovimentoOperacao() {
        return movimentoOperacao;
    }

    public void setMovimentoOperacao(MovimentoOperacao movimentoOperacao) {
        this.movimentoOperacao = movimentoOperacao;
    }

    public NotaNfeInfo getNfeInfo() {
        return nfeInfo;
    }

    public void setNfeInfo(NotaNfeInfo nfeInfo) {
        this.nfeInfo = nfeInfo;
    }

    public int getCdNfSerie() {
        return cdNfSerie;
    }

    public void setCdNfSerie(int cdNfSerie) {
        this.cdNfSerie = cdNfSerie;
    }

    public int getModNota() {
        return modNota;
    }

    public void setModNota(int modNota) {
        this.modNota = modNota;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public BigDecimal getVlrOutros() {
        return vlrOutros;
    }

    public void setVlrOutros(BigDecimal vlrOutros) {
        this.vlrOutros = vlrOutros;
    }

    public Icms getIcms() {
        return icms;
    }

    public void setIcms(Icms icms) {
        this.icms = icms;
    }

    public NotaSaida getNotaSaida() {
        return notaSaida;
    }

    public void setNotaSaida(NotaSaida notaSaida) {
        this.notaSaida = notaSaida;
    }

    /**
     * Returns the list itself rather than a copy, so adding or removing through it changes this
     * note's items.
     */
    public Collection<NotaFiscalItem> getNotaFiscalItens() {
        return notaFiscalItens;
    }

    /**
     * Keeps the collection it is given. Later changes the caller makes show in the note, in
     * getItens and in every method that sums the items.
     */
    public void setNotaFiscalItens(Collection<NotaFiscalItem> notaFiscalItens) {
        this.notaFiscalItens = notaFiscalItens;
    }

    public Collection<DevolucaoNfeChaveReferencia> getDevolucaoNfeChaveReferencias() {
        return devolucaoNfeChaveReferencias;
    }

    public void setDevolucaoNfeChaveReferencias(Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias) {
        this.devolucaoNfeChaveReferencias = devolucaoNfeChaveReferencias;
    }

    public Collection<ItemVinculoNota> getItemVinculoNota() {
        return itemVinculoNota;
    }

    public void setItemVinculoNota(Collection<ItemVinculoNota> itemVinculoNota) {
        this.itemVinculoNota = itemVinculoNota;
    }

    public Collection<PagamentoTelevendas> getPagamentoTelevendas() {
        return pagamentoTelevendas;
    }

    public void setPagamentoTelevendas(Collection<PagamentoTelevendas> pagamentoTelevendas) {
        this.pagamentoTelevendas = pagamentoTelevendas;
    }

    public Collection<DebitoCredito> getFaturas() {
        return faturas;
    }

    public void setFaturas(Collection<DebitoCredito> faturas) {
        this.faturas = faturas;
    }

    public int getFlagPrioridade() {
        return flagPrioridade;
    }

    public void setFlagPrioridade(int flagPrioridade) {
        this.flagPrioridade = flagPrioridade;
    }

    public boolean isValidaValoresPeloImposto() {
        return validaValoresPeloImposto;
    }

    public void setValidaValoresPeloImposto(boolean validaValoresPeloImposto) {
        this.validaValoresPeloImposto = validaValoresPeloImposto;
    }

    public Date getDtEntradaEst() {
        return dtEntradaEst;
    }

    public void setDtEntradaEst(Date dtEntradaEst) {
        this.dtEntradaEst = dtEntradaEst;
    }

    public NotaFiscalPedido getPedido() {
        return pedido;
    }

    public void setPedido(NotaFiscalPedido pedido) {
        this.pedido = pedido;
    }

    public String getHrEmiNf() {
        return hrEmiNf;
    }

    public void setHrEmiNf(String hrEmiNf) {
        this.hrEmiNf = hrEmiNf;
    }

    public String getCdPedWms() {
        return cdPedWms;
    }

    public void setCdPedWms(String cdPedWms) {
        this.cdPedWms = cdPedWms;
    }

    public int getCdRessup() {
        return cdRessup;
    }

    public void setCdRessup(int cdRessup) {
        this.cdRessup = cdRessup;
    }

    public boolean isCtrLoteFilial() {
        return ctrLoteFilial;
    }

    public void setCtrLoteFilial(boolean ctrLoteFilial) {
        this.ctrLoteFilial = ctrLoteFilial;
    }

    public int getFlagNfProdTotalBruto() {
        return flagNfProdTotalBruto;
    }

    public void setFlagNfProdTotalBruto(int flagNfProdTotalBruto) {
        this.flagNfProdTotalBruto = flagNfProdTotalBruto;
    }

    public String getIpServidor() {
        return ipServidor;
    }

    public void setIpServidor(String ipServidor) {
        this.ipServidor = ipServidor;
    }

    public boolean isNaoRecalcularImposto() {
        return naoRecalcularImposto;
    }

    public void setNaoRecalcularImposto(boolean naoRecalcularImposto) {
        this.naoRecalcularImposto = naoRecalcularImposto;
    }

    public BigDecimal getVlrRessarcimentoBaseSubst() {
        return vlrRessarcimentoBaseSubst;
    }

    public void setVlrRessarcimentoBaseSubst(BigDecimal vlrRessarcimentoBaseSubst) {
        this.vlrRessarcimentoBaseSubst = vlrRessarcimentoBaseSubst;
    }

    public BigDecimal getVlrRessarcimentoIcmsSubst() {
        return vlrRessarcimentoIcmsSubst;
    }

    public void setVlrRessarcimentoIcmsSubst(BigDecimal vlrRessarcimentoIcmsSubst) {
        this.vlrRessarcimentoIcmsSubst = vlrRessarcimentoIcmsSubst;
    }

    public BigDecimal getVlrAdjBaseIcms() {
        return vlrAdjBaseIcms;
    }

    public void setVlrAdjBaseIcms(BigDecimal vlrAdjBaseIcms) {
        this.vlrAdjBaseIcms = vlrAdjBaseIcms;
    }

    public BigDecimal getVlrAdjIcms() {
        return vlrAdjIcms;
    }

    public void setVlrAdjIcms(BigDecimal vlrAdjIcms) {
        this.vlrAdjIcms = vlrAdjIcms;
    }

    public boolean isFlagFreteBaseIcms() {
        return flagFreteBaseIcms;
    }

    public void setFlagFreteBaseIcms(boolean flagFreteBaseIcms) {
        this.flagFreteBaseIcms = flagFreteBaseIcms;
    }

    public BigDecimal getVlrFecop() {
        return vlrFecop;
    }

    public void setVlrFecop(BigDecimal vlrFecop) {
        this.vlrFecop = vlrFecop;
    }

    public BigDecimal getVlrFecopSt() {
        return vlrFecopSt;
    }

    public void setVlrFecopSt(BigDecimal vlrFecopSt) {
        this.vlrFecopSt = vlrFecopSt;
    }

    public BigDecimal getVlrFecopStRet() {
        return vlrFecopStRet;
    }

    public void setVlrFecopStRet(BigDecimal vlrFecopStRet) {
        this.vlrFecopStRet = vlrFecopStRet;
    }

    public int getFlagNaoAbaterIcmsDesonerado() {
        return flagNaoAbaterIcmsDesonerado;
    }

    public void setFlagNaoAbaterIcmsDesonerado(int flagNaoAbaterIcmsDesonerado) {
        this.flagNaoAbaterIcmsDesonerado = flagNaoAbaterIcmsDesonerado;
    }

    public BigDecimal getVlrSubsidioMarketplace() {
        return vlrSubsidioMarketplace;
    }

    public void setVlrSubsidioMarketplace(BigDecimal vlrSubsidioMarketplace) {
        this.vlrSubsidioMarketplace = vlrSubsidioMarketplace;
    }

    public boolean isAplicarDescontoIcmsDesoneradoTotalNf() {
        return aplicarDescontoIcmsDesoneradoTotalNf;
    }

    public void setAplicarDescontoIcmsDesoneradoTotalNf(boolean aplicarDescontoIcmsDesoneradoTotalNf) {
        this.aplicarDescontoIcmsDesoneradoTotalNf = aplicarDescontoIcmsDesoneradoTotalNf;
    }

    public String getNrPedForn() {
        return nrPedForn;
    }

    public void setNrPedForn(String nrPedForn) {
        this.nrPedForn = nrPedForn;
    }

    public ECdNfToVinculo getCdNfToVinculo() {
        return cdNfToVinculo;
    }

    public void setCdNfToVinculo(ECdNfToVinculo cdNfToVinculo) {
        this.cdNfToVinculo = cdNfToVinculo;
    }

    public int getCdNfVinculo() {
        return cdNfVinculo;
    }

    public void setCdNfVinculo(int cdNfVinculo) {
        this.cdNfVinculo = cdNfVinculo;
    }

    public BigDecimal getVlrIpi() {
        return vlrIpi;
    }

    public void setVlrIpi(BigDecimal vlrIpi) {
        this.vlrIpi = vlrIpi;
    }

    public BigDecimal getVlrFrete() {
        return vlrFrete;
    }

    public void setVlrFrete(BigDecimal vlrFrete) {
        this.vlrFrete = vlrFrete;
    }

    public int getTpRessarcAdjudicacao() {
        return tpRessarcAdjudicacao;
    }

    public void setTpRessarcAdjudicacao(int tpRessarcAdjudicacao) {
        this.tpRessarcAdjudicacao = tpRessarcAdjudicacao;
    }

    public int getCdCtrRessarcAdjudicacao() {
        return cdCtrRessarcAdjudicacao;
    }

    public void setCdCtrRessarcAdjudicacao(int cdCtrRessarcAdjudicacao) {
        this.cdCtrRessarcAdjudicacao = cdCtrRessarcAdjudicacao;
    }

    public String getCpfCnpjEntrega() {
        return cpfCnpjEntrega;
    }

    public void setCpfCnpjEntrega(String cpfCnpjEntrega) {
        this.cpfCnpjEntrega = cpfCnpjEntrega;
    }

    public Observacoes getObservacoes() {
        return observacoes;
    }

    public void setObservacoes(Observacoes observacoes) {
        this.observacoes = observacoes;
    }

    public BigDecimal getVlrIcmsSubstitutoCab() {
        return vlrIcmsSubstitutoCab;
    }

    public void setVlrIcmsSubstitutoCab(BigDecimal vlrIcmsSubstitutoCab) {
        this.vlrIcmsSubstitutoCab = vlrIcmsSubstitutoCab;
    }

    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Transportadora transportadora) {
        this.transportadora = transportadora;
    }

    /**
     * hashErro holds the identity hash taken at construction unless setHashErro has replaced it; a
     * clone reports the original's value.
     */
    public int getHashErro() {
        return hashErro;
    }

    public void setHashErro(int hashErro) {
        this.hashErro = hashErro;
    }

    /** Os itens da nota vistos como itens: a mesma lista de getNotaFiscalItens. */
    @SuppressWarnings("unchecked")
    public Collection<Item> getItens() {
        // The cast goes through Collection<?> so the same list can be returned with the wider
        // element type. Nothing is copied, so the result reflects later changes to the items, and
        // it is null while notaFiscalItens is null.
        return (Collection<Item>) (Collection<?>) notaFiscalItens;
    }

    /** Cópia da nota, com cópias dos itens numa lista própria. */
    @Override
    public NotaFiscal clone() {
        try {
            // super.clone copies every field as it stands: the scalar values, the references to
            // emitente, destinatario, icms and the other objects, and the four collections set up
            // at construction. The copy and the original then share those collections, so a fatura
            // added to one shows in both.
            NotaFiscal copia = (NotaFiscal) super.clone();
            // Gives the copy a fresh ArrayList in place of the shared item list, so adding or
            // removing items on the copy leaves the original's list alone. Each item is cloned in
            // iteration order, so a note with 3 items yields a copy with 3 new item objects. This
            // throws NullPointerException if the item list was never set.
            copia.notaFiscalItens = new ArrayList<>();
            for (NotaFiscalItem item : notaFiscalItens) {
                copia.notaFiscalItens.add((NotaFiscalItem) item.clone());
            }
            return copia;
        } catch (CloneNotSupportedException ex) {
            // Object.clone throws this only for classes that do not implement Cloneable, and this
            // class does implement it. Wrapping the exception keeps the override free of a throws
            // clause.
            throw new IllegalStateException(ex);
        }
    }

    public boolean isCte() {
        return cte;
    }

    public void setCte(boolean cte) {
        this.cte = cte;
    }

    public boolean isFlagIcmsRetidoCalculado() {
        return flagIcmsRetidoCalculado;
    }

    public void setFlagIcmsRetidoCalculado(boolean flagIcmsRetidoCalculado) {
        this.flagIcmsRetidoCalculado = flagIcmsRetidoCalculado;
    }

    public boolean isDanfe() {
        return danfe;
    }

    public void setDanfe(boolean danfe) {
        this.danfe = danfe;
    }

    public boolean isNotaEmRegimeSimplesNacional() {
        return notaEmRegimeSimplesNacional;
    }

    public void setNotaEmRegimeSimplesNacional(boolean notaEmRegimeSimplesNacional) {
        this.notaEmRegimeSimplesNacional = notaEmRegimeSimplesNacional;
    }

    public boolean isTpTransfVendaGrupo() {
        return tpTransfVendaGrupo;
    }

    public void setTpTransfVendaGrupo(boolean tpTransfVendaGrupo) {
        this.tpTransfVendaGrupo = tpTransfVendaGrupo;
    }

    public boolean isFlagLiberaEntradaSemPedido() {
        return flagLiberaEntradaSemPedido;
    }

    public void setFlagLiberaEntradaSemPedido(boolean flagLiberaEntradaSemPedido) {
        this.flagLiberaEntradaSemPedido = flagLiberaEntradaSemPedido;
    }

    public boolean isFlagGrpEcon() {
        return flagGrpEcon;
    }

    public void setFlagGrpEcon(boolean flagGrpEcon) {
        this.flagGrpEcon = flagGrpEcon;
    }

    public boolean isXmlTransf() {
        return xmlTransf;
    }

    public void setXmlTransf(boolean xmlTransf) {
        this.xmlTransf = xmlTransf;
    }

    public boolean isNfeValidada() {
        return nfeValidada;
    }

    public void setNfeValidada(boolean nfeValidada) {
        this.nfeValidada = nfeValidada;
    }

    public boolean isFlagReposicaoPbm() {
        return flagReposicaoPbm;
    }

    public void setFlagReposicaoPbm(boolean flagReposicaoPbm) {
        this.flagReposicaoPbm = flagReposicaoPbm;
    }

    public boolean isNotaNFE() {
        return notaNFE;
    }

    public void setNotaNFE(boolean notaNFE) {
        this.notaNFE = notaNFE;
    }

    public BigDecimal getVlrTotProd() {
        return vlrTotProd;
    }

    public void setVlrTotProd(BigDecimal vlrTotProd) {
        this.vlrTotProd = vlrTotProd;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public String getHist() {
        return hist;
    }

    public void setHist(String hist) {
        this.hist = hist;
    }

    public String getHist2() {
        return hist2;
    }

    public void setHist2(String hist2) {
        this.hist2 = hist2;
    }

    public int getTpNf() {
        return tpNf;
    }

    public void setTpNf(int tpNf) {
        this.tpNf = tpNf;
    }

    public String getInfDesconto() {
        return infDesconto;
    }

    public void setInfDesconto(String infDesconto) {
        this.infDesconto = infDesconto;
    }

    public Date getDtContabilizar() {
        return dtContabilizar;
    }

    public void setDtContabilizar(Date dtContabilizar) {
        this.dtContabilizar = dtContabilizar;
    }

    public int getFlagIcmsSubstPagoAnterior() {
        return flagIcmsSubstPagoAnterior;
    }

    public void setFlagIcmsSubstPagoAnterior(int flagIcmsSubstPagoAnterior) {
        this.flagIcmsSubstPagoAnterior = flagIcmsSubstPagoAnterior;
    }

    public boolean isFlagNaoBarrarPbmCriticasEntrada() {
        return flagNaoBarrarPbmCriticasEntrada;
    }

    public void setFlagNaoBarrarPbmCriticasEntrada(boolean flagNaoBarrarPbmCriticasEntrada) {
        this.flagNaoBarrarPbmCriticasEntrada = flagNaoBarrarPbmCriticasEntrada;
    }

    public boolean isFlagNaoBarrarErrosNotaFiscal() {
        return flagNaoBarrarErrosNotaFiscal;
    }

    public void setFlagNaoBarrarErrosNotaFiscal(boolean flagNaoBarrarErrosNotaFiscal) {
        this.flagNaoBarrarErrosNotaFiscal = flagNaoBarrarErrosNotaFiscal;
    }

    public int getCdNfSaida() {
        return cdNfSaida;
    }

    public void setCdNfSaida(int cdNfSaida) {
        this.cdNfSaida = cdNfSaida;
    }

    public BigDecimal getVlrTotalDifEntrada() {
        return vlrTotalDifEntrada;
    }

    public void setVlrTotalDifEntrada(BigDecimal vlrTotalDifEntrada) {
        this.vlrTotalDifEntrada = vlrTotalDifEntrada;
    }

    public boolean isAdjucacaoIcms() {
        return adjucacaoIcms;
    }

    public void setAdjucacaoIcms(boolean adjucacaoIcms) {
        this.adjucacaoIcms = adjucacaoIcms;
    }

    public boolean isControlaNrNota() {
        return controlaNrNota;
    }

    public void setControlaNrNota(boolean controlaNrNota) {
        this.controlaNrNota = controlaNrNota;
    }

    public boolean isIgnorarValidacao() {
        return ignorarValidacao;
    }

    public void setIgnorarValidacao(boolean ignorarValidacao) {
        this.ignorarValidacao = ignorarValidacao;
    }

    public boolean isIntegracao() {
        return integracao;
    }

    public void setIntegracao(boolean integracao) {
        this.integracao = integracao;
    }

    public boolean isValidaCabecalhoItens() {
        return validaCabecalhoItens;
    }

    public void setValidaCabecalhoItens(boolean validaCabecalhoItens) {
        this.validaCabecalhoItens = validaCabecalhoItens;
    }

    public void addFaturas(Collection<DebitoCredito> novas) {
        // Appends to whatever collection faturas holds at the moment: the initial empty list or
        // the one passed to setFaturas. A null argument makes addAll throw NullPointerException,
        // and so does a null faturas; on a clone the list is shared with the original.
        faturas.addAll(novas);
    }

    /** Os totais dos itens, para a conferência com os totais da nota. */
    public NotaFiscalItemTotal getNotaFiscalItemTotal() {
        // Builds a new NotaFiscalItemTotal on every call, passing it the current item list.
        return new NotaFiscalItemTotal(notaFiscalItens);
    }

    /** Se algum item gera DARE de DIFAL. */
    public boolean isItemForDareDifal() {
        // anyMatch stops at the first item that returns true, and returns false for an empty list.
        return notaFiscalItens.stream().anyMatch(NotaFiscalItem::isGerarDifal);
    }

    /** Se algum item é um serviço. */
    public boolean isExisteServico() {
        // Works the same way: it stops at the first service item, and an empty list gives false.
        return notaFiscalItens.stream().anyMatch(NotaFiscalItem::isProdutoServico);
    }

    public BigDecimal totalVlrIcmsSubs() {
        // Adds up every item's ICMS-ST value, starting from ZERO, so an empty list gives 0; for
        // example, items holding 10.00 and 2.50 give 12.50. A null value on any item makes
        // BigDecimal.add throw NullPointerException.
        return notaFiscalItens.stream().map(NotaFiscalItem::getVlrIcmsSubs).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal totalVlrFecopSt() {
        // Reduces over the items' FECOP-ST values in the same way; the header field vlrFecopSt is
        // neither read nor updated here.
        return notaFiscalItens.stream().map(NotaFiscalItem::getVlrFecopSt).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * O valor da nota que os pagamentos de televendas não quitam com um documento próprio: o
     * crediário, as duplicatas, o PBM, o convênio (a não ser que gere duplicata) e o cartão da
     * venda de e-commerce; o que sobra vira recebíveis do PDV.
     */
    public BigDecimal getValorSaldoTelevendas(NotaFiscal nf, boolean isVendaEcommerce, boolean teleGeraDupPagConvenio) {
        // Works on the note passed in, not on this one. It starts from that note's credit total,
        // so a note with no credit set throws NullPointerException.
        BigDecimal saldo = nf.getCreditoNotaFiscal().getVlrNf();
        for (PagamentoTelevendas pagamento : nf.getPagamentoTelevendas()) {
            // Only five payment kinds lower the balance. Crediário, duplicata and PBM always
            // count. Convênio counts only when teleGeraDupPagConvenio is false, and cartão only
            // when isVendaEcommerce is true. Every other payment leaves the balance unchanged.
            if (EMoeda.CREDIARIO.isMoeda(pagamento) || EMoeda.DUPLICATA.isMoeda(pagamento) || EMoeda.PBM.isMoeda(pagamento)
                    || (EMoeda.CONVENIO.isMoeda(pagamento) && !teleGeraDupPagConvenio) || (EMoeda.CARTAO.isMoeda(pagamento) && isVendaEcommerce)) {
                // Each payment that counts lowers the balance by the amount paid minus its change.
                // For example, with a total of 100.00, a crediário payment of 40.00 with 10.00
                // change and a cartão payment of 50.00 outside e-commerce, the balance is 100.00 -
                // 30.00 = 70.00. Nothing stops the result going below zero.
                saldo = saldo.subtract(pagamento.getVlrPag().subtract(pagamento.getVlrTroco()));
            }
        }
        return saldo;
    }

    public int getCdUsuLiberouCustoVariacao() {
        return cdUsuLiberouCustoVariacao;
    }

    public void setCdUsuLiberouCustoVariacao(int cdUsuLiberouCustoVariacao) {
        this.cdUsuLiberouCustoVariacao = cdUsuLiberouCustoVariacao;
    }
}
