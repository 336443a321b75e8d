package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import br.zenrotec.nfe.entidades.Receita;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Item da nota fiscal.
 */
public class NotaFiscalItem {

    private int cdEmp;
    private int cdFilial;
    private int cdProd;
    private String dsProd;
    private String ean;
    private String ncm;
    private int cfop;
    private int cdNtOp;
    private boolean produtoServico;
    private Date dtEnt;
    private Tributacao tributacao;
    private Imposto imposto;
    private BigDecimal aliqIcms = BigDecimal.ZERO;
    private BigDecimal aliqIcmsInterno = BigDecimal.ZERO;
    private BigDecimal percReduBaseIcms = BigDecimal.ZERO;
    private BigDecimal percReduBaseSubs = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcms = BigDecimal.ZERO;
    private BigDecimal vlrIcmsIt = BigDecimal.ZERO;
    private BigDecimal vlrBaseSubs = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrOutrasDespesas = BigDecimal.ZERO;
    private int seqItem;
    private BigDecimal vlrIt = BigDecimal.ZERO;
    private BigDecimal qtIt = BigDecimal.ZERO;
    private ProdutoComplFilial produtoCompl;
    private int qtEstAnt;
    private BigDecimal qtEst = BigDecimal.ZERO;
    private BigDecimal vlrTotalProd = BigDecimal.ZERO;
    private String un;
    private int pisCofins;
    private int listaProd;
    private int tpProd;
    private int tpUnid;
    private int tipoTributacaoPisCofins;
    private boolean ctrLoteProd;
    private BigDecimal vlrProdPed = BigDecimal.ZERO;
    private BigDecimal vlrCustoGer = BigDecimal.ZERO;
    private BigDecimal vlrIpi = BigDecimal.ZERO;
    private BigDecimal percIpi = BigDecimal.ZERO;
    private BigDecimal percDesc = BigDecimal.ZERO;
    private BigDecimal vlrDesc = BigDecimal.ZERO;
    private BigDecimal vlrPrcCusto = BigDecimal.ZERO;
    private int modaliBaseIcms;
    private int modaliBaseIcmsSubst;
    private boolean controleSngpc;
    private BigDecimal vlrCustoAcerto = BigDecimal.ZERO;
    private BigDecimal vlrIcmsDesonerado = BigDecimal.ZERO;
    private int icmsDesoneradoMotivo;
    private BigDecimal vlrFreteIt = BigDecimal.ZERO;
    private BigDecimal vlrProdFrete = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsOP = BigDecimal.ZERO;
    private BigDecimal vlrIcmsOP = BigDecimal.ZERO;
    private BigDecimal percIcmsOP = BigDecimal.ZERO;
    private BigDecimal percDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrIcmsDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsRet = BigDecimal.ZERO;
    private BigDecimal vlrIcmsRet = BigDecimal.ZERO;
    private int tipoOperacao;
    private BigDecimal aliqIcmsEntrada = BigDecimal.ZERO;
    private BigDecimal percIcmsRet = BigDecimal.ZERO;
    private BigDecimal vlrCustoProdOrig = BigDecimal.ZERO;
    private String cdBenef;
    private String cdBenefRed;
    private int numItemPed;
    private int cdTribEntrada;
    private String obsContribuinte;
    private String obsFisco;
    private BigDecimal vlrIcmsSubstituto = BigDecimal.ZERO;
    private int flagVlrIcmsDesoneradoDesconto;
    private BigDecimal vlrOutros = BigDecimal.ZERO;
    private BigDecimal vlrIbsEstornado = BigDecimal.ZERO;
    private BigDecimal vlrCbsEstornado = BigDecimal.ZERO;
    private Receita receita;
    private NotaFiscalItemIbsCbs ibsCbs;

    public NotaFiscalItem() {
    }

    public NotaFiscalItem(int cdProd) {
        this.cdProd = cdProd;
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

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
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

    public BigDecimal getVlrBaseIcms() {
        return vlrBaseIcms;
    }

    public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
        this.vlrBaseIcms = vlrBaseIcms;
    }

    public BigDecimal getVlrIcmsIt() {
        return vlrIcmsIt;
    }

    public void setVlrIcmsIt(BigDecimal vlrIcmsIt) {
        this.vlrIcmsIt = vlrIcmsIt;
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

    /** O imposto do item: o mesmo de getImposto. */
    public Imposto getImpostoItem() {
        return imposto;
    }

    /** Dois itens são iguais quando têm o mesmo produto. */
    @Override
    public boolean equals(Object outro) {
        return outro instanceof NotaFiscalItem && ((NotaFiscalItem) outro).cdProd == cdProd;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(cdProd);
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

    public void setVlrIt(BigDecimal vlrIt) {
        this.vlrIt = vlrIt;
    }

    public BigDecimal getQtIt() {
        return qtIt;
    }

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

    public void setQtEstAnt(int qtEstAnt) {
        this.qtEstAnt = qtEstAnt;
    }

    public BigDecimal getQtEst() {
        return qtEst;
    }

    public void setQtEst(BigDecimal qtEst) {
        this.qtEst = qtEst;
    }

    public BigDecimal getVlrTotalProd() {
        return vlrTotalProd;
    }

    public void setVlrTotalProd(BigDecimal vlrTotalProd) {
        this.vlrTotalProd = vlrTotalProd;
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

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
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

    public BigDecimal getVlrBaseIcmsRet() {
        return vlrBaseIcmsRet;
    }

    public void setVlrBaseIcmsRet(BigDecimal vlrBaseIcmsRet) {
        this.vlrBaseIcmsRet = vlrBaseIcmsRet;
    }

    public BigDecimal getVlrIcmsRet() {
        return vlrIcmsRet;
    }

    public void setVlrIcmsRet(BigDecimal vlrIcmsRet) {
        this.vlrIcmsRet = vlrIcmsRet;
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

    public BigDecimal getPercIcmsRet() {
        return percIcmsRet;
    }

    public void setPercIcmsRet(BigDecimal percIcmsRet) {
        this.percIcmsRet = percIcmsRet;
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

    public BigDecimal getVlrOutros() {
        return vlrOutros;
    }

    public void setVlrOutros(BigDecimal vlrOutros) {
        this.vlrOutros = vlrOutros;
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
}
