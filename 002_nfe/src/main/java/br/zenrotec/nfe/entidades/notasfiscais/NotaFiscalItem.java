/*
 * Extends Item with product, quantity, price, cost and tax values that callers fill through
 * setters and read back through getters. BigDecimal fields start at ZERO, so an untouched item
 * reads zero, while references start null and primitives 0 or false. A few members compute instead
 * of storing: the DIFAL flag and rates delegate to the Imposto inherited from Item, the lot checks
 * sum the inherited lot list against qtIt, and the retained ICMS totals scale the ICMS-ST credit
 * by qtIt. None of these caches a result, so each reflects whatever was last set, in any order.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import br.zenrotec.nfe.entidades.Receita;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;

/**
 * Item da nota fiscal.
 */
public class NotaFiscalItem extends Item {

    /**
     * These two codes and cdNf, declared last, are the same three int codes that
     * NotaFiscalCancelamento carries; all stay 0 until their setters are called.
     */
    private int cdEmp;
    private int cdFilial;
    /**
     * dsProd, ean and ncm start null and are stored as given, with no trimming or format check.
     */
    private String dsProd;
    private String ean;
    private String ncm;
    /**
     * cfop and cfopSaida are separate int fields; setting one never changes the other.
     */
    private int cfop;
    private int cdNtOp;
    private boolean produtoServico;
    /**
     * Null until set; the setter keeps the caller's Date object itself, not a copy, so mutating
     * that object afterwards changes this item.
     */
    private Date dtEnt;
    /**
     * Every BigDecimal field is initialised to BigDecimal.ZERO, so arithmetic on a value never set
     * works with zero; the setters, however, store whatever they are given, null included, with no
     * check.
     */
    private BigDecimal aliqIcmsInterno = BigDecimal.ZERO;
    private BigDecimal percReduBaseIcms = BigDecimal.ZERO;
    private BigDecimal percReduBaseSubs = BigDecimal.ZERO;
    private BigDecimal vlrBaseSubs = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrOutrasDespesas = BigDecimal.ZERO;
    /**
     * A plain int with no validation or uniqueness check in this class.
     */
    private int seqItem;
    private BigDecimal vlrIt = BigDecimal.ZERO;
    /**
     * Read through getQtIt by the lot checks and the retained-ICMS totals; with its default of
     * ZERO and a credit present, both totals come out as 0.00.
     */
    private BigDecimal qtIt = BigDecimal.ZERO;
    /**
     * Null until set; nothing here derives it from cdEmp or cdFilial.
     */
    private ProdutoComplFilial produtoCompl;
    /**
     * qtEstAnt is an int while qtEst below is a BigDecimal, so a fractional amount fits in qtEst
     * but not in qtEstAnt.
     */
    private int qtEstAnt;
    private BigDecimal qtEst = BigDecimal.ZERO;
    private String un;
    private int pisCofins;
    private int listaProd;
    private int tpProd;
    private int tpUnid;
    private int tipoTributacaoPisCofins;
    private boolean ctrLoteProd;
    /**
     * These values are independent: vlrIpi is not derived from percIpi, nor any cost from another,
     * anywhere in this class.
     */
    private BigDecimal vlrProdPed = BigDecimal.ZERO;
    private BigDecimal vlrCustoGer = BigDecimal.ZERO;
    private BigDecimal vlrIpi = BigDecimal.ZERO;
    private BigDecimal percIpi = BigDecimal.ZERO;
    private BigDecimal percDesc = BigDecimal.ZERO;
    private BigDecimal vlrPrcCusto = BigDecimal.ZERO;
    /**
     * The two modali codes are independent ints; no check ties their values to each other or to
     * any enum.
     */
    private int modaliBaseIcms;
    private int modaliBaseIcmsSubst;
    private boolean controleSngpc;
    private BigDecimal vlrCustoAcerto = BigDecimal.ZERO;
    /**
     * The desonerado value and its motive code are separate, and neither abaterIcmsDesoneradoItem
     * nor flagVlrIcmsDesoneradoDesconto is consulted when this value is set or read.
     */
    private BigDecimal vlrIcmsDesonerado = BigDecimal.ZERO;
    private int icmsDesoneradoMotivo;
    private BigDecimal vlrFreteIt = BigDecimal.ZERO;
    private BigDecimal vlrProdFrete = BigDecimal.ZERO;
    /**
     * vlrIcmsDiferimento is stored beside percDiferimento and is not computed from it in this
     * class.
     */
    private BigDecimal percDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrIcmsDiferimento = BigDecimal.ZERO;
    private int tipoOperacao;
    private BigDecimal aliqIcmsEntrada = BigDecimal.ZERO;
    private BigDecimal vlrCustoProdOrig = BigDecimal.ZERO;
    private String cdBenef;
    private String cdBenefRed;
    private int numItemPed;
    private int cdTribEntrada;
    private String obsContribuinte;
    private String obsFisco;
    private BigDecimal vlrIcmsSubstituto = BigDecimal.ZERO;
    /**
     * Kept as an int rather than a boolean, so any integer is accepted; no other member of this
     * class reads it.
     */
    private int flagVlrIcmsDesoneradoDesconto;
    private BigDecimal vlrIbsEstornado = BigDecimal.ZERO;
    private BigDecimal vlrCbsEstornado = BigDecimal.ZERO;
    /**
     * receita and ibsCbs are held by reference and start null.
     */
    private Receita receita;
    private NotaFiscalItemIbsCbs ibsCbs;
    /**
     * The DIFAL amounts are stored here, but the DIFAL flag and the two DIFAL rates are read from
     * the Imposto, so this class does not keep amounts and rates consistent with each other.
     */
    private BigDecimal valorIcmsDestinoDifal = BigDecimal.ZERO;
    private BigDecimal baseIcmsDestinoDifal = BigDecimal.ZERO;
    private BigDecimal vlrBaseFecop = BigDecimal.ZERO;
    private BigDecimal vlrFecop = BigDecimal.ZERO;
    /**
     * Read on every call by getTotalIcmsRetido and getTotalBaseIcmsRetido as a per-unit amount;
     * while it is null both totals are BigDecimal.ZERO.
     */
    private Imposto creditoIcmsST;
    private int indTotal;
    /**
     * Starts null, unlike the BigDecimal fields, so getConversaoEmb returns null until a
     * collection is set; the setter keeps the caller's collection itself, so later changes to it
     * show here.
     */
    private Collection<ConversaoEmbalagemItem> conversaoEmb;
    private boolean flagOrigProdNfEnt;
    private BigDecimal vlrIsento = BigDecimal.ZERO;
    /**
     * FECOP, FECOP-ST and retained FECOP-ST each keep separate base, value and percentage fields,
     * none computed from the others here.
     */
    private BigDecimal vlrBaseFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrBaseFecopStRet = BigDecimal.ZERO;
    private BigDecimal vlrFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrFecopStRet = BigDecimal.ZERO;
    private BigDecimal percFecop = BigDecimal.ZERO;
    private BigDecimal percFecopSt = BigDecimal.ZERO;
    private BigDecimal percFecopStRet = BigDecimal.ZERO;
    /**
     * prodLiberado and the boolean flags below default to false, and setting any of them alters no
     * other field.
     */
    private boolean prodLiberado;
    private boolean flagNaoCreditarImposto;
    /**
     * Neither ctrPmc nor flagIgnorarPmcSubst changes what getVlrPmc or getPercIva return; both
     * values are stored as given.
     */
    private BigDecimal vlrPmc = BigDecimal.ZERO;
    private BigDecimal percIva = BigDecimal.ZERO;
    /**
     * PIS and COFINS each keep base, value and rate in separate fields; vlrPis and vlrCofins are
     * not computed from their base and rate here.
     */
    private BigDecimal vlrBasePis = BigDecimal.ZERO;
    private BigDecimal vlrPis = BigDecimal.ZERO;
    private BigDecimal percAliqPis = BigDecimal.ZERO;
    private int cdSitOperaSimplesNacio;
    private BigDecimal vlrCredBaseSn = BigDecimal.ZERO;
    private BigDecimal vlrCredIcmsSn = BigDecimal.ZERO;
    private BigDecimal vlrBaseCofins = BigDecimal.ZERO;
    private BigDecimal vlrCofins = BigDecimal.ZERO;
    private BigDecimal percAliqCofins = BigDecimal.ZERO;
    private BigDecimal apresEmbCp = BigDecimal.ZERO;
    private BigDecimal apresQtCp = BigDecimal.ZERO;
    private boolean flagIgnorarPmcSubst;
    private boolean ctrPmc;
    private boolean flagNaoGerarImposto;
    private boolean subsTrib;
    private boolean subsTribAnt;
    /**
     * vlrDescFinan and percDescFinan are independent; neither setter updates the other.
     */
    private BigDecimal vlrDescFinan = BigDecimal.ZERO;
    private BigDecimal percDescFinan = BigDecimal.ZERO;
    private boolean flagPermiteRessarcimentoIcms;
    private int cfopSaida;
    private int abaterIcmsDesoneradoItem;
    private BigDecimal qtItIndTotalZero = BigDecimal.ZERO;
    private ItemApresentacao itemApres;
    private BigDecimal qtEmb = BigDecimal.ZERO;
    /**
     * Stored regardless of flagPermiteRessarcimentoIcms; no member here checks that flag.
     */
    private BigDecimal vlrRessarcimentoIcms = BigDecimal.ZERO;
    private BigDecimal qt4media = BigDecimal.ZERO;
    /**
     * Null until set, so code comparing it must allow for null.
     */
    private ETipoSubstituicao tipoSubstituicao;
    private BigDecimal vlrPmpf = BigDecimal.ZERO;
    private BigDecimal vlrPrcCustoAnt = BigDecimal.ZERO;
    /**
     * No constructor here fills it, so it stays 0 until setCdNf is called.
     */
    private int cdNf;

    /**
     * Every field keeps its declared default: ZERO for BigDecimal values, null for references, 0
     * or false for primitives, plus whatever Item's no-arg constructor leaves.
     */
    public NotaFiscalItem() {
    }

    /**
     * Sets only the product code, through the setter inherited from Item; all other fields keep
     * the same defaults as the no-arg constructor.
     */
    public NotaFiscalItem(int cdProd) {
        setCdProd(cdProd);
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

    public String getDsProd() {
        return dsProd;
    }

    public void setDsProd(String dsProd) {
        this.dsProd = dsProd;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public int getCfop() {
        return cfop;
    }

    public void setCfop(int cfop) {
        this.cfop = cfop;
    }

    public int getCdNtOp() {
        return cdNtOp;
    }

    public void setCdNtOp(int cdNtOp) {
        this.cdNtOp = cdNtOp;
    }

    public boolean isProdutoServico() {
        return produtoServico;
    }

    public void setProdutoServico(boolean produtoServico) {
        this.produtoServico = produtoServico;
    }

    public Date getDtEnt() {
        return dtEnt;
    }

    public void setDtEnt(Date dtEnt) {
        this.dtEnt = dtEnt;
    }

    public BigDecimal getAliqIcmsInterno() {
        return aliqIcmsInterno;
    }

    public void setAliqIcmsInterno(BigDecimal aliqIcmsInterno) {
        this.aliqIcmsInterno = aliqIcmsInterno;
    }

    public BigDecimal getPercReduBaseIcms() {
        return percReduBaseIcms;
    }

    public void setPercReduBaseIcms(BigDecimal percReduBaseIcms) {
        this.percReduBaseIcms = percReduBaseIcms;
    }

    public BigDecimal getPercReduBaseSubs() {
        return percReduBaseSubs;
    }

    public void setPercReduBaseSubs(BigDecimal percReduBaseSubs) {
        this.percReduBaseSubs = percReduBaseSubs;
    }

    public BigDecimal getVlrBaseSubs() {
        return vlrBaseSubs;
    }

    public void setVlrBaseSubs(BigDecimal vlrBaseSubs) {
        this.vlrBaseSubs = vlrBaseSubs;
    }

    public BigDecimal getVlrIcmsSubs() {
        return vlrIcmsSubs;
    }

    public void setVlrIcmsSubs(BigDecimal vlrIcmsSubs) {
        this.vlrIcmsSubs = vlrIcmsSubs;
    }

    public BigDecimal getVlrOutrasDespesas() {
        return vlrOutrasDespesas;
    }

    public void setVlrOutrasDespesas(BigDecimal vlrOutrasDespesas) {
        this.vlrOutrasDespesas = vlrOutrasDespesas;
    }

    public int getSeqItem() {
        return seqItem;
    }

    public void setSeqItem(int seqItem) {
        this.seqItem = seqItem;
    }

    public BigDecimal getVlrIt() {
        return vlrIt;
    }

    /**
     * Stored as given; no product of vlrIt and qtIt is computed anywhere in this class.
     */
    public void setVlrIt(BigDecimal vlrIt) {
        this.vlrIt = vlrIt;
    }

    public BigDecimal getQtIt() {
        return qtIt;
    }

    /**
     * A new qtIt changes the results of both lot checks and both retained-ICMS totals on their
     * next call, since none of them caches anything.
     */
    public void setQtIt(BigDecimal qtIt) {
        this.qtIt = qtIt;
    }

    public ProdutoComplFilial getProdutoCompl() {
        return produtoCompl;
    }

    public void setProdutoCompl(ProdutoComplFilial produtoCompl) {
        this.produtoCompl = produtoCompl;
    }

    public int getQtEstAnt() {
        return qtEstAnt;
    }

    /**
     * Takes an int, so a caller holding a BigDecimal amount must convert it and loses any
     * fraction.
     */
    public void setQtEstAnt(int qtEstAnt) {
        this.qtEstAnt = qtEstAnt;
    }

    public BigDecimal getQtEst() {
        return qtEst;
    }

    public void setQtEst(BigDecimal qtEst) {
        this.qtEst = qtEst;
    }

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public int getPisCofins() {
        return pisCofins;
    }

    public void setPisCofins(int pisCofins) {
        this.pisCofins = pisCofins;
    }

    public int getListaProd() {
        return listaProd;
    }

    public void setListaProd(int listaProd) {
        this.listaProd = listaProd;
    }

    public int getTpProd() {
        return tpProd;
    }

    public void setTpProd(int tpProd) {
        this.tpProd = tpProd;
    }

    public int getTpUnid() {
        return tpUnid;
    }

    public void setTpUnid(int tpUnid) {
        this.tpUnid = tpUnid;
    }

    public int getTipoTributacaoPisCofins() {
        return tipoTributacaoPisCofins;
    }

    public void setTipoTributacaoPisCofins(int tipoTributacaoPisCofins) {
        this.tipoTributacaoPisCofins = tipoTributacaoPisCofins;
    }

    public boolean isCtrLoteProd() {
        return ctrLoteProd;
    }

    public void setCtrLoteProd(boolean ctrLoteProd) {
        this.ctrLoteProd = ctrLoteProd;
    }

    public BigDecimal getVlrProdPed() {
        return vlrProdPed;
    }

    public void setVlrProdPed(BigDecimal vlrProdPed) {
        this.vlrProdPed = vlrProdPed;
    }

    public BigDecimal getVlrCustoGer() {
        return vlrCustoGer;
    }

    public void setVlrCustoGer(BigDecimal vlrCustoGer) {
        this.vlrCustoGer = vlrCustoGer;
    }

    public BigDecimal getVlrIpi() {
        return vlrIpi;
    }

    public void setVlrIpi(BigDecimal vlrIpi) {
        this.vlrIpi = vlrIpi;
    }

    public BigDecimal getPercIpi() {
        return percIpi;
    }

    public void setPercIpi(BigDecimal percIpi) {
        this.percIpi = percIpi;
    }

    public BigDecimal getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(BigDecimal percDesc) {
        this.percDesc = percDesc;
    }

    public BigDecimal getVlrPrcCusto() {
        return vlrPrcCusto;
    }

    public void setVlrPrcCusto(BigDecimal vlrPrcCusto) {
        this.vlrPrcCusto = vlrPrcCusto;
    }

    public int getModaliBaseIcms() {
        return modaliBaseIcms;
    }

    public void setModaliBaseIcms(int modaliBaseIcms) {
        this.modaliBaseIcms = modaliBaseIcms;
    }

    public int getModaliBaseIcmsSubst() {
        return modaliBaseIcmsSubst;
    }

    public void setModaliBaseIcmsSubst(int modaliBaseIcmsSubst) {
        this.modaliBaseIcmsSubst = modaliBaseIcmsSubst;
    }

    public boolean isControleSngpc() {
        return controleSngpc;
    }

    public void setControleSngpc(boolean controleSngpc) {
        this.controleSngpc = controleSngpc;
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

    public int getIcmsDesoneradoMotivo() {
        return icmsDesoneradoMotivo;
    }

    public void setIcmsDesoneradoMotivo(int icmsDesoneradoMotivo) {
        this.icmsDesoneradoMotivo = icmsDesoneradoMotivo;
    }

    public BigDecimal getVlrFreteIt() {
        return vlrFreteIt;
    }

    public void setVlrFreteIt(BigDecimal vlrFreteIt) {
        this.vlrFreteIt = vlrFreteIt;
    }

    public BigDecimal getVlrProdFrete() {
        return vlrProdFrete;
    }

    public void setVlrProdFrete(BigDecimal vlrProdFrete) {
        this.vlrProdFrete = vlrProdFrete;
    }

    public BigDecimal getPercDiferimento() {
        return percDiferimento;
    }

    public void setPercDiferimento(BigDecimal percDiferimento) {
        this.percDiferimento = percDiferimento;
    }

    public BigDecimal getVlrIcmsDiferimento() {
        return vlrIcmsDiferimento;
    }

    public void setVlrIcmsDiferimento(BigDecimal vlrIcmsDiferimento) {
        this.vlrIcmsDiferimento = vlrIcmsDiferimento;
    }

    public int getTipoOperacao() {
        return tipoOperacao;
    }

    public void setTipoOperacao(int tipoOperacao) {
        this.tipoOperacao = tipoOperacao;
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

    public String getCdBenef() {
        return cdBenef;
    }

    public void setCdBenef(String cdBenef) {
        this.cdBenef = cdBenef;
    }

    public String getCdBenefRed() {
        return cdBenefRed;
    }

    public void setCdBenefRed(String cdBenefRed) {
        this.cdBenefRed = cdBenefRed;
    }

    public int getNumItemPed() {
        return numItemPed;
    }

    public void setNumItemPed(int numItemPed) {
        this.numItemPed = numItemPed;
    }

    public int getCdTribEntrada() {
        return cdTribEntrada;
    }

    public void setCdTribEntrada(int cdTribEntrada) {
        this.cdTribEntrada = cdTribEntrada;
    }

    public String getObsContribuinte() {
        return obsContribuinte;
    }

    public void setObsContribuinte(String obsContribuinte) {
        this.obsContribuinte = obsContribuinte;
    }

    public String getObsFisco() {
        return obsFisco;
    }

    public void setObsFisco(String obsFisco) {
        this.obsFisco = obsFisco;
    }

    public BigDecimal getVlrIcmsSubstituto() {
        return vlrIcmsSubstituto;
    }

    public void setVlrIcmsSubstituto(BigDecimal vlrIcmsSubstituto) {
        this.vlrIcmsSubstituto = vlrIcmsSubstituto;
    }

    public int getFlagVlrIcmsDesoneradoDesconto() {
        return flagVlrIcmsDesoneradoDesconto;
    }

    public void setFlagVlrIcmsDesoneradoDesconto(int flagVlrIcmsDesoneradoDesconto) {
        this.flagVlrIcmsDesoneradoDesconto = flagVlrIcmsDesoneradoDesconto;
    }

    public BigDecimal getVlrIbsEstornado() {
        return vlrIbsEstornado;
    }

    public void setVlrIbsEstornado(BigDecimal vlrIbsEstornado) {
        this.vlrIbsEstornado = vlrIbsEstornado;
    }

    public BigDecimal getVlrCbsEstornado() {
        return vlrCbsEstornado;
    }

    public void setVlrCbsEstornado(BigDecimal vlrCbsEstornado) {
        this.vlrCbsEstornado = vlrCbsEstornado;
    }

    public Receita getReceita() {
        return receita;
    }

    public void setReceita(Receita receita) {
        this.receita = receita;
    }

    public NotaFiscalItemIbsCbs getIbsCbs() {
        return ibsCbs;
    }

    public void setIbsCbs(NotaFiscalItemIbsCbs ibsCbs) {
        this.ibsCbs = ibsCbs;
    }

    /** The DIFAL flag and rates of the item are those of its Imposto; without one it generates no DIFAL. */
    public boolean isGerarDifal() {
        return getImposto() != null && getImposto().isGerarDifal();
    }

    /**
     * Writes through to the Imposto, so the item keeps no flag of its own; when getImposto() is
     * null the call is dropped and isGerarDifal stays false, so the Imposto must be set before
     * this.
     */
    public void setGerarDifal(boolean gerarDifal) {
        if (getImposto() != null) {
            getImposto().setGerarDifal(gerarDifal);
        }
    }

    public BigDecimal getValorIcmsDestinoDifal() {
        return valorIcmsDestinoDifal;
    }

    public void setValorIcmsDestinoDifal(BigDecimal valorIcmsDestinoDifal) {
        this.valorIcmsDestinoDifal = valorIcmsDestinoDifal;
    }

    public BigDecimal getBaseIcmsDestinoDifal() {
        return baseIcmsDestinoDifal;
    }

    public void setBaseIcmsDestinoDifal(BigDecimal baseIcmsDestinoDifal) {
        this.baseIcmsDestinoDifal = baseIcmsDestinoDifal;
    }

    public BigDecimal getVlrBaseFecop() {
        return vlrBaseFecop;
    }

    public void setVlrBaseFecop(BigDecimal vlrBaseFecop) {
        this.vlrBaseFecop = vlrBaseFecop;
    }

    public BigDecimal getVlrFecop() {
        return vlrFecop;
    }

    public void setVlrFecop(BigDecimal vlrFecop) {
        this.vlrFecop = vlrFecop;
    }

    public Imposto getCreditoIcmsST() {
        return creditoIcmsST;
    }

    /**
     * Replacing the credit, or clearing it with null, changes both retained-ICMS totals at once,
     * since they read this field on each call.
     */
    public void setCreditoIcmsST(Imposto creditoIcmsST) {
        this.creditoIcmsST = creditoIcmsST;
    }

    public int getIndTotal() {
        return indTotal;
    }

    /**
     * Stored as given; nothing in this class branches on it.
     */
    public void setIndTotal(int indTotal) {
        this.indTotal = indTotal;
    }

    public Collection<ConversaoEmbalagemItem> getConversaoEmb() {
        return conversaoEmb;
    }

    public void setConversaoEmb(Collection<ConversaoEmbalagemItem> conversaoEmb) {
        this.conversaoEmb = conversaoEmb;
    }

    public boolean isFlagOrigProdNfEnt() {
        return flagOrigProdNfEnt;
    }

    public void setFlagOrigProdNfEnt(boolean flagOrigProdNfEnt) {
        this.flagOrigProdNfEnt = flagOrigProdNfEnt;
    }

    public BigDecimal getVlrIsento() {
        return vlrIsento;
    }

    public void setVlrIsento(BigDecimal vlrIsento) {
        this.vlrIsento = vlrIsento;
    }

    public BigDecimal getVlrBaseFecopSt() {
        return vlrBaseFecopSt;
    }

    public void setVlrBaseFecopSt(BigDecimal vlrBaseFecopSt) {
        this.vlrBaseFecopSt = vlrBaseFecopSt;
    }

    public BigDecimal getVlrBaseFecopStRet() {
        return vlrBaseFecopStRet;
    }

    public void setVlrBaseFecopStRet(BigDecimal vlrBaseFecopStRet) {
        this.vlrBaseFecopStRet = vlrBaseFecopStRet;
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

    public BigDecimal getPercFecop() {
        return percFecop;
    }

    public void setPercFecop(BigDecimal percFecop) {
        this.percFecop = percFecop;
    }

    public BigDecimal getPercFecopSt() {
        return percFecopSt;
    }

    public void setPercFecopSt(BigDecimal percFecopSt) {
        this.percFecopSt = percFecopSt;
    }

    public BigDecimal getPercFecopStRet() {
        return percFecopStRet;
    }

    public void setPercFecopStRet(BigDecimal percFecopStRet) {
        this.percFecopStRet = percFecopStRet;
    }

    public boolean isProdLiberado() {
        return prodLiberado;
    }

    public void setProdLiberado(boolean prodLiberado) {
        this.prodLiberado = prodLiberado;
    }

    public boolean isFlagNaoCreditarImposto() {
        return flagNaoCreditarImposto;
    }

    public void setFlagNaoCreditarImposto(boolean flagNaoCreditarImposto) {
        this.flagNaoCreditarImposto = flagNaoCreditarImposto;
    }

    public BigDecimal getVlrPmc() {
        return vlrPmc;
    }

    public void setVlrPmc(BigDecimal vlrPmc) {
        this.vlrPmc = vlrPmc;
    }

    public BigDecimal getPercIva() {
        return percIva;
    }

    public void setPercIva(BigDecimal percIva) {
        this.percIva = percIva;
    }

    public BigDecimal getVlrBasePis() {
        return vlrBasePis;
    }

    public void setVlrBasePis(BigDecimal vlrBasePis) {
        this.vlrBasePis = vlrBasePis;
    }

    public BigDecimal getVlrPis() {
        return vlrPis;
    }

    public void setVlrPis(BigDecimal vlrPis) {
        this.vlrPis = vlrPis;
    }

    public BigDecimal getPercAliqPis() {
        return percAliqPis;
    }

    public void setPercAliqPis(BigDecimal percAliqPis) {
        this.percAliqPis = percAliqPis;
    }

    public int getCdSitOperaSimplesNacio() {
        return cdSitOperaSimplesNacio;
    }

    public void setCdSitOperaSimplesNacio(int cdSitOperaSimplesNacio) {
        this.cdSitOperaSimplesNacio = cdSitOperaSimplesNacio;
    }

    public BigDecimal getVlrCredBaseSn() {
        return vlrCredBaseSn;
    }

    public void setVlrCredBaseSn(BigDecimal vlrCredBaseSn) {
        this.vlrCredBaseSn = vlrCredBaseSn;
    }

    public BigDecimal getVlrCredIcmsSn() {
        return vlrCredIcmsSn;
    }

    public void setVlrCredIcmsSn(BigDecimal vlrCredIcmsSn) {
        this.vlrCredIcmsSn = vlrCredIcmsSn;
    }

    public BigDecimal getVlrBaseCofins() {
        return vlrBaseCofins;
    }

    public void setVlrBaseCofins(BigDecimal vlrBaseCofins) {
        this.vlrBaseCofins = vlrBaseCofins;
    }

    public BigDecimal getVlrCofins() {
        return vlrCofins;
    }

    public void setVlrCofins(BigDecimal vlrCofins) {
        this.vlrCofins = vlrCofins;
    }

    public BigDecimal getPercAliqCofins() {
        return percAliqCofins;
    }

    public void setPercAliqCofins(BigDecimal percAliqCofins) {
        this.percAliqCofins = percAliqCofins;
    }

    public BigDecimal getApresEmbCp() {
        return apresEmbCp;
    }

    public void setApresEmbCp(BigDecimal apresEmbCp) {
        this.apresEmbCp = apresEmbCp;
    }

    public BigDecimal getApresQtCp() {
        return apresQtCp;
    }

    public void setApresQtCp(BigDecimal apresQtCp) {
        this.apresQtCp = apresQtCp;
    }

    public boolean isFlagIgnorarPmcSubst() {
        return flagIgnorarPmcSubst;
    }

    public void setFlagIgnorarPmcSubst(boolean flagIgnorarPmcSubst) {
        this.flagIgnorarPmcSubst = flagIgnorarPmcSubst;
    }

    public boolean isCtrPmc() {
        return ctrPmc;
    }

    public void setCtrPmc(boolean ctrPmc) {
        this.ctrPmc = ctrPmc;
    }

    public boolean isFlagNaoGerarImposto() {
        return flagNaoGerarImposto;
    }

    public void setFlagNaoGerarImposto(boolean flagNaoGerarImposto) {
        this.flagNaoGerarImposto = flagNaoGerarImposto;
    }

    public boolean isSubsTrib() {
        return subsTrib;
    }

    public void setSubsTrib(boolean subsTrib) {
        this.subsTrib = subsTrib;
    }

    public boolean isSubsTribAnt() {
        return subsTribAnt;
    }

    public void setSubsTribAnt(boolean subsTribAnt) {
        this.subsTribAnt = subsTribAnt;
    }

    public BigDecimal getVlrDescFinan() {
        return vlrDescFinan;
    }

    public void setVlrDescFinan(BigDecimal vlrDescFinan) {
        this.vlrDescFinan = vlrDescFinan;
    }

    public BigDecimal getPercDescFinan() {
        return percDescFinan;
    }

    public void setPercDescFinan(BigDecimal percDescFinan) {
        this.percDescFinan = percDescFinan;
    }

    public boolean isFlagPermiteRessarcimentoIcms() {
        return flagPermiteRessarcimentoIcms;
    }

    public void setFlagPermiteRessarcimentoIcms(boolean flagPermiteRessarcimentoIcms) {
        this.flagPermiteRessarcimentoIcms = flagPermiteRessarcimentoIcms;
    }

    public int getCfopSaida() {
        return cfopSaida;
    }

    public void setCfopSaida(int cfopSaida) {
        this.cfopSaida = cfopSaida;
    }

    public int getAbaterIcmsDesoneradoItem() {
        return abaterIcmsDesoneradoItem;
    }

    public void setAbaterIcmsDesoneradoItem(int abaterIcmsDesoneradoItem) {
        this.abaterIcmsDesoneradoItem = abaterIcmsDesoneradoItem;
    }

    public BigDecimal getQtItIndTotalZero() {
        return qtItIndTotalZero;
    }

    public void setQtItIndTotalZero(BigDecimal qtItIndTotalZero) {
        this.qtItIndTotalZero = qtItIndTotalZero;
    }

    public ItemApresentacao getItemApres() {
        return itemApres;
    }

    public void setItemApres(ItemApresentacao itemApres) {
        this.itemApres = itemApres;
    }

    public BigDecimal getQtEmb() {
        return qtEmb;
    }

    public void setQtEmb(BigDecimal qtEmb) {
        // qtEmb is kept apart from the conversions in conversaoEmb; setting either does not update
        // the other.
        this.qtEmb = qtEmb;
    }

    public BigDecimal getVlrRessarcimentoIcms() {
        return vlrRessarcimentoIcms;
    }

    public void setVlrRessarcimentoIcms(BigDecimal vlrRessarcimentoIcms) {
        this.vlrRessarcimentoIcms = vlrRessarcimentoIcms;
    }

    /**
     * Reads the rate from the Imposto on each call and returns BigDecimal.ZERO when there is none,
     * so an item without Imposto reports a zero rate rather than failing.
     */
    public BigDecimal getPercIcmsDestinoDifal() {
        return getImposto() == null ? BigDecimal.ZERO : getImposto().getPercIcmsDestinoDifal();
    }

    /**
     * Both rates follow the current Imposto, so replacing it changes them without touching
     * valorIcmsDestinoDifal or baseIcmsDestinoDifal.
     */
    public BigDecimal getPercIcmsOrigemDifal() {
        return getImposto() == null ? BigDecimal.ZERO : getImposto().getPercIcmsOrigemDifal();
    }

    public BigDecimal getQt4media() {
        return qt4media;
    }

    public void setQt4media(BigDecimal qt4media) {
        this.qt4media = qt4media;
    }

    public ETipoSubstituicao getTipoSubstituicao() {
        return tipoSubstituicao;
    }

    public void setTipoSubstituicao(ETipoSubstituicao tipoSubstituicao) {
        this.tipoSubstituicao = tipoSubstituicao;
    }

    public BigDecimal getVlrPmpf() {
        return vlrPmpf;
    }

    public void setVlrPmpf(BigDecimal vlrPmpf) {
        this.vlrPmpf = vlrPmpf;
    }

    /** A soma das quantidades dos lotes do item. */
    public int getQtdeItensLote() {
        // Accumulates each lot's quantity as an int: lots of 3 and 2 give 5, and an empty lot list
        // gives 0.
        int total = 0;
        for (Lote lote : getLotes()) {
            total += lote.getQuantidade();
        }
        return total;
    }

    /** Se a soma das quantidades dos lotes é a quantidade do item. */
    public boolean isQtdeLoteValido() {
        // compareTo ignores scale, so a qtIt of 5.00 matches a lot total of 5 where equals would
        // not; since the lot total is whole, a fractional qtIt such as 2.5 is never valid.
        return getQtIt().compareTo(BigDecimal.valueOf(getQtdeItensLote())) == 0;
    }

    /** Se os lotes cobrem a quantidade do item: a soma dos lotes não é menor que ela. */
    public boolean isQtdeLoteMaiorQueItens() {
        // Lots of 3 and 3 against a qtIt of 5 give 6 >= 5, true; lots of 2 and 2 give 4, false. An
        // exact match also returns true, so whenever isQtdeLoteValido holds this does too.
        return BigDecimal.valueOf(getQtdeItensLote()).compareTo(getQtIt()) >= 0;
    }

    /** O ICMS retido da quantidade do item pelo crédito unitário de ICMS-ST (zero sem crédito). */
    public BigDecimal getTotalIcmsRetido() {
        // Multiplies the per-unit retained ICMS by qtIt, then rounds to two decimals half up:
        // 1.235 times 3 is 3.705, giving 3.71. Rounding comes after the multiplication, so the
        // result can differ from summing rounded unit values.
        return creditoIcmsST == null ? BigDecimal.ZERO : creditoIcmsST.getVlrIcmsRetido().multiply(getQtIt()).setScale(2, RoundingMode.HALF_UP);
    }

    /** A base do ICMS retido da quantidade do item pelo crédito unitário de ICMS-ST (zero sem crédito). */
    public BigDecimal getTotalBaseIcmsRetido() {
        // Same calculation for the base: 10.005 times a qtIt of 2 is 20.010, kept as 20.01;
        // without credit the result is the unscaled BigDecimal.ZERO, not 0.00.
        return creditoIcmsST == null ? BigDecimal.ZERO : creditoIcmsST.getVlrBaseIcmsRetido().multiply(getQtIt()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * vlrPrcCustoAnt sits beside vlrPrcCusto; this class never copies one into the other.
     */
    public BigDecimal getVlrPrcCustoAnt() {
        return vlrPrcCustoAnt;
    }

    public void setVlrPrcCustoAnt(BigDecimal vlrPrcCustoAnt) {
        this.vlrPrcCustoAnt = vlrPrcCustoAnt;
    }

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }
}
