/*
 * Holds one record of GLB_MOV_OP as a flat set of fields with getters and setters: text
 * descriptions and a CFOP, two dates, a user code, many int switches, some boolean switches and a
 * collection of messages. Nothing here reads the switches or works out one field from another, so
 * any rule that ties fields together belongs to the code that loads and uses the record.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Collection;
import java.util.Date;

/**
 * Natureza de operação (GLB_MOV_OP).
 */
public class MovimentoOperacao {

    /**
     * cdMovOp is the only value a constructor can set. The no-argument constructor leaves it at 0,
     * like every other int field.
     */
    private int cdMovOp;
    /**
     * The String fields have no initializer and stay null until their setters run, so code that
     * shows or compares the descriptions must handle null.
     */
    private String dsMovOp;
    private String dsMovOpUsual;
    /**
     * The fields from here are plain ints, not booleans or enums. Each starts at 0, and its setter
     * accepts any int without a check. A caller testing one must compare against the values the
     * stored record actually uses, because the type does not limit them to 0 and 1.
     */
    private int tpMovOpTransa;
    private int tpMov;
    private int destOrig;
    private int grlFinan;
    private int bxEst;
    private int atuEst;
    private int geraComi;
    private int geraDp;
    private int geraDpPg;
    private int geraIcms;
    /**
     * calcCustoMedio is a boolean among the int switches. It starts false, and its getter is
     * isCalcCustoMedio rather than get.
     */
    private boolean calcCustoMedio;
    private int geraIcmsSubs;
    /**
     * cfop is kept here as a String, while NaturezaOperacao keeps its cfop as an int and compares
     * natures by it. Moving a value between the two classes needs an explicit conversion between
     * text and number.
     */
    private String cfop;
    /**
     * The Date setters store the object they are given, and the getters return that same object.
     * java.util.Date is mutable, so a caller who changes a returned date also changes this record.
     */
    private Date dtCad;
    /**
     * cdUsu starts at 0 until setCdUsu runs.
     */
    private int cdUsu;
    /**
     * dtUltAlt is not touched when other setters run; it changes only through setDtUltAlt.
     */
    private Date dtUltAlt;
    private int stsMov;
    private int clasMov;
    private int geraContrExpFut;
    private int tpPreco;
    private int possuiProd;
    private int ratDesp;
    private int tpTransa;
    private int tpEstq;
    private int bxEstFlut;
    private int atuEstFlut;
    private int permitAltPreco;
    /**
     * These three switches are separate ints with no link between them here, so setting one leaves
     * the other two as they were.
     */
    private int envioOperadorLog;
    private int flagRetornoOperadorLog;
    private int flagEntradaOperadorLog;
    private int flagNAparecerManutencao;
    private int flagDescTpListaLinha;
    private int flagDescTpListaNcm;
    private int flagMotivo;
    private int flagCustoZeroEnt;
    private int permiteAltBaseCalc;
    private int flagNaoCrossDocking;
    private int flagMovImportacao;
    private int flagMovOpNfeCpl;
    private int flagGerarIcmsRetido;
    private int flagContabilizarComoDespesas;
    /**
     * The field, its getter and its setter all use the spelling Depesas, so every reference to
     * them must match that exact spelling.
     */
    private int flagIcmsRetidoComoOutrasDepesas;
    private int flagNaoTributarPisCofins;
    /**
     * From here the switches are booleans, each false until set. Code that copies values into this
     * record must handle them apart from the int switches above, because 0 and false are different
     * types in Java.
     */
    private boolean flagNaoExigePedidoCompras;
    private boolean flagNaoRealizarProcAutomatico;
    /**
     * Stays null until setMessagens runs. The setter keeps the collection it is given and
     * getMessagens returns that same collection, so the caller and the record share it and
     * additions made by either show in both.
     */
    private Collection<String> messagens;
    private boolean flagGerarIcmsRetidoParaRessarcimento;
    private boolean flagNaoValidaVenctoLote;
    private boolean flagNaoAnalisarCustoNaEntrada;
    private boolean flagNaoCreditaImposto;
    private boolean flagNaoValidaLoteProduto;
    /**
     * flagRespeitarTribCadXml, like the other booleans, starts false and changes only through its
     * setter.
     */
    private boolean flagRespeitarTribCadXml;

    /**
     * Leaves every field at its Java default: 0 for ints, false for booleans and null for the
     * Strings, the Dates and the message collection.
     */
    public MovimentoOperacao() {
    }

    /**
     * Sets only cdMovOp and leaves every other field at its default. A record built this way has a
     * code but no descriptions, CFOP or switches until the setters fill them.
     */
    public MovimentoOperacao(int cdMovOp) {
        this.cdMovOp = cdMovOp;
    }

    public int getCdMovOp() {
        return cdMovOp;
    }

    public void setCdMovOp(int cdMovOp) {
        this.cdMovOp = cdMovOp;
    }

    public String getDsMovOp() {
        return dsMovOp;
    }

    public void setDsMovOp(String dsMovOp) {
        this.dsMovOp = dsMovOp;
    }

    public String getDsMovOpUsual() {
        return dsMovOpUsual;
    }

    public void setDsMovOpUsual(String dsMovOpUsual) {
        this.dsMovOpUsual = dsMovOpUsual;
    }

    public int getTpMovOpTransa() {
        return tpMovOpTransa;
    }

    public void setTpMovOpTransa(int tpMovOpTransa) {
        this.tpMovOpTransa = tpMovOpTransa;
    }

    public int getTpMov() {
        return tpMov;
    }

    public void setTpMov(int tpMov) {
        this.tpMov = tpMov;
    }

    public int getDestOrig() {
        return destOrig;
    }

    public void setDestOrig(int destOrig) {
        this.destOrig = destOrig;
    }

    public int getGrlFinan() {
        return grlFinan;
    }

    public void setGrlFinan(int grlFinan) {
        this.grlFinan = grlFinan;
    }

    public int getBxEst() {
        return bxEst;
    }

    public void setBxEst(int bxEst) {
        this.bxEst = bxEst;
    }

    public int getAtuEst() {
        return atuEst;
    }

    public void setAtuEst(int atuEst) {
        this.atuEst = atuEst;
    }

    public int getGeraComi() {
        return geraComi;
    }

    public void setGeraComi(int geraComi) {
        this.geraComi = geraComi;
    }

    public int getGeraDp() {
        return geraDp;
    }

    public void setGeraDp(int geraDp) {
        this.geraDp = geraDp;
    }

    public int getGeraDpPg() {
        return geraDpPg;
    }

    public void setGeraDpPg(int geraDpPg) {
        this.geraDpPg = geraDpPg;
    }

    public int getGeraIcms() {
        return geraIcms;
    }

    public void setGeraIcms(int geraIcms) {
        this.geraIcms = geraIcms;
    }

    public boolean isCalcCustoMedio() {
        return calcCustoMedio;
    }

    public void setCalcCustoMedio(boolean calcCustoMedio) {
        this.calcCustoMedio = calcCustoMedio;
    }

    public int getGeraIcmsSubs() {
        return geraIcmsSubs;
    }

    public void setGeraIcmsSubs(int geraIcmsSubs) {
        this.geraIcmsSubs = geraIcmsSubs;
    }

    public String getCfop() {
        return cfop;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public Date getDtUltAlt() {
        return dtUltAlt;
    }

    public void setDtUltAlt(Date dtUltAlt) {
        this.dtUltAlt = dtUltAlt;
    }

    public int getStsMov() {
        return stsMov;
    }

    public void setStsMov(int stsMov) {
        this.stsMov = stsMov;
    }

    public int getClasMov() {
        return clasMov;
    }

    public void setClasMov(int clasMov) {
        this.clasMov = clasMov;
    }

    public int getGeraContrExpFut() {
        return geraContrExpFut;
    }

    public void setGeraContrExpFut(int geraContrExpFut) {
        this.geraContrExpFut = geraContrExpFut;
    }

    public int getTpPreco() {
        return tpPreco;
    }

    public void setTpPreco(int tpPreco) {
        this.tpPreco = tpPreco;
    }

    public int getPossuiProd() {
        return possuiProd;
    }

    public void setPossuiProd(int possuiProd) {
        this.possuiProd = possuiProd;
    }

    public int getRatDesp() {
        return ratDesp;
    }

    public void setRatDesp(int ratDesp) {
        this.ratDesp = ratDesp;
    }

    public int getTpTransa() {
        return tpTransa;
    }

    public void setTpTransa(int tpTransa) {
        this.tpTransa = tpTransa;
    }

    public int getTpEstq() {
        return tpEstq;
    }

    public void setTpEstq(int tpEstq) {
        this.tpEstq = tpEstq;
    }

    public int getBxEstFlut() {
        return bxEstFlut;
    }

    public void setBxEstFlut(int bxEstFlut) {
        this.bxEstFlut = bxEstFlut;
    }

    public int getAtuEstFlut() {
        return atuEstFlut;
    }

    public void setAtuEstFlut(int atuEstFlut) {
        this.atuEstFlut = atuEstFlut;
    }

    public int getPermitAltPreco() {
        return permitAltPreco;
    }

    public void setPermitAltPreco(int permitAltPreco) {
        this.permitAltPreco = permitAltPreco;
    }

    public int getEnvioOperadorLog() {
        return envioOperadorLog;
    }

    public void setEnvioOperadorLog(int envioOperadorLog) {
        this.envioOperadorLog = envioOperadorLog;
    }

    public int getFlagRetornoOperadorLog() {
        return flagRetornoOperadorLog;
    }

    public void setFlagRetornoOperadorLog(int flagRetornoOperadorLog) {
        this.flagRetornoOperadorLog = flagRetornoOperadorLog;
    }

    public int getFlagEntradaOperadorLog() {
        return flagEntradaOperadorLog;
    }

    public void setFlagEntradaOperadorLog(int flagEntradaOperadorLog) {
        this.flagEntradaOperadorLog = flagEntradaOperadorLog;
    }

    public int getFlagNAparecerManutencao() {
        return flagNAparecerManutencao;
    }

    public void setFlagNAparecerManutencao(int flagNAparecerManutencao) {
        this.flagNAparecerManutencao = flagNAparecerManutencao;
    }

    public int getFlagDescTpListaLinha() {
        return flagDescTpListaLinha;
    }

    public void setFlagDescTpListaLinha(int flagDescTpListaLinha) {
        this.flagDescTpListaLinha = flagDescTpListaLinha;
    }

    public int getFlagDescTpListaNcm() {
        return flagDescTpListaNcm;
    }

    public void setFlagDescTpListaNcm(int flagDescTpListaNcm) {
        this.flagDescTpListaNcm = flagDescTpListaNcm;
    }

    public int getFlagMotivo() {
        return flagMotivo;
    }

    public void setFlagMotivo(int flagMotivo) {
        this.flagMotivo = flagMotivo;
    }

    public int getFlagCustoZeroEnt() {
        return flagCustoZeroEnt;
    }

    public void setFlagCustoZeroEnt(int flagCustoZeroEnt) {
        this.flagCustoZeroEnt = flagCustoZeroEnt;
    }

    public int getPermiteAltBaseCalc() {
        return permiteAltBaseCalc;
    }

    public void setPermiteAltBaseCalc(int permiteAltBaseCalc) {
        this.permiteAltBaseCalc = permiteAltBaseCalc;
    }

    public int getFlagNaoCrossDocking() {
        return flagNaoCrossDocking;
    }

    public void setFlagNaoCrossDocking(int flagNaoCrossDocking) {
        this.flagNaoCrossDocking = flagNaoCrossDocking;
    }

    public int getFlagMovImportacao() {
        return flagMovImportacao;
    }

    public void setFlagMovImportacao(int flagMovImportacao) {
        this.flagMovImportacao = flagMovImportacao;
    }

    public int getFlagMovOpNfeCpl() {
        return flagMovOpNfeCpl;
    }

    public void setFlagMovOpNfeCpl(int flagMovOpNfeCpl) {
        this.flagMovOpNfeCpl = flagMovOpNfeCpl;
    }

    public int getFlagGerarIcmsRetido() {
        return flagGerarIcmsRetido;
    }

    public void setFlagGerarIcmsRetido(int flagGerarIcmsRetido) {
        this.flagGerarIcmsRetido = flagGerarIcmsRetido;
    }

    public int getFlagContabilizarComoDespesas() {
        return flagContabilizarComoDespesas;
    }

    public void setFlagContabilizarComoDespesas(int flagContabilizarComoDespesas) {
        this.flagContabilizarComoDespesas = flagContabilizarComoDespesas;
    }

    public int getFlagIcmsRetidoComoOutrasDepesas() {
        return flagIcmsRetidoComoOutrasDepesas;
    }

    public void setFlagIcmsRetidoComoOutrasDepesas(int flagIcmsRetidoComoOutrasDepesas) {
        this.flagIcmsRetidoComoOutrasDepesas = flagIcmsRetidoComoOutrasDepesas;
    }

    public int getFlagNaoTributarPisCofins() {
        return flagNaoTributarPisCofins;
    }

    public void setFlagNaoTributarPisCofins(int flagNaoTributarPisCofins) {
        this.flagNaoTributarPisCofins = flagNaoTributarPisCofins;
    }

    public boolean isFlagNaoExigePedidoCompras() {
        return flagNaoExigePedidoCompras;
    }

    public void setFlagNaoExigePedidoCompras(boolean flagNaoExigePedidoCompras) {
        this.flagNaoExigePedidoCompras = flagNaoExigePedidoCompras;
    }

    public boolean isFlagNaoRealizarProcAutomatico() {
        return flagNaoRealizarProcAutomatico;
    }

    public void setFlagNaoRealizarProcAutomatico(boolean flagNaoRealizarProcAutomatico) {
        this.flagNaoRealizarProcAutomatico = flagNaoRealizarProcAutomatico;
    }

    /**
     * Returns the stored collection itself, or null, so callers that iterate it must check for
     * null first.
     */
    public Collection<String> getMessagens() {
        return messagens;
    }

    public void setMessagens(Collection<String> messagens) {
        this.messagens = messagens;
    }

    public boolean isFlagGerarIcmsRetidoParaRessarcimento() {
        return flagGerarIcmsRetidoParaRessarcimento;
    }

    public void setFlagGerarIcmsRetidoParaRessarcimento(boolean flagGerarIcmsRetidoParaRessarcimento) {
        this.flagGerarIcmsRetidoParaRessarcimento = flagGerarIcmsRetidoParaRessarcimento;
    }

    public boolean isFlagNaoValidaVenctoLote() {
        return flagNaoValidaVenctoLote;
    }

    public void setFlagNaoValidaVenctoLote(boolean flagNaoValidaVenctoLote) {
        this.flagNaoValidaVenctoLote = flagNaoValidaVenctoLote;
    }

    public boolean isFlagNaoAnalisarCustoNaEntrada() {
        return flagNaoAnalisarCustoNaEntrada;
    }

    public void setFlagNaoAnalisarCustoNaEntrada(boolean flagNaoAnalisarCustoNaEntrada) {
        this.flagNaoAnalisarCustoNaEntrada = flagNaoAnalisarCustoNaEntrada;
    }

    public boolean isFlagNaoCreditaImposto() {
        return flagNaoCreditaImposto;
    }

    public void setFlagNaoCreditaImposto(boolean flagNaoCreditaImposto) {
        this.flagNaoCreditaImposto = flagNaoCreditaImposto;
    }

    public boolean isFlagNaoValidaLoteProduto() {
        return flagNaoValidaLoteProduto;
    }

    public void setFlagNaoValidaLoteProduto(boolean flagNaoValidaLoteProduto) {
        this.flagNaoValidaLoteProduto = flagNaoValidaLoteProduto;
    }

    public boolean isFlagRespeitarTribCadXml() {
        return flagRespeitarTribCadXml;
    }

    public void setFlagRespeitarTribCadXml(boolean flagRespeitarTribCadXml) {
        this.flagRespeitarTribCadXml = flagRespeitarTribCadXml;
    }
}
