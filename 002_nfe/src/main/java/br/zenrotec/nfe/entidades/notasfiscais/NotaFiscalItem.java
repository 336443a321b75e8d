package br.zenrotec.nfe.entidades.notasfiscais;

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
}
