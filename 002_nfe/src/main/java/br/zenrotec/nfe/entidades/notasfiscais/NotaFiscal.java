package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.entidades.NotaSaida;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

/**
 * Nota fiscal de entrada ou de saída.
 */
public class NotaFiscal implements INotaTributacao {

    private int cdEmp;
    private int cdFilial;
    private int cdUsu;
    private String aplicativo;
    private String versaoAplicativo;
    private int cdCtrDanfeProvisorio;
    private int cdCtrPreEntrada;
    private int cdFilialNfSai;
    private PagamentoCreditoNotaFiscal creditoNotaFiscal;
    private Pessoa emitente;
    private Pessoa destinatario;
    private MovimentoOperacao movimentoOperacao;
    private NotaNfeInfo nfeInfo;
    private int cdNfSerie;
    private int modNota;
    private Date dtCad;
    private BigDecimal vlrOutros = BigDecimal.ZERO;
    private Icms icms;
    private NotaSaida notaSaida;
    private Collection<NotaFiscalItem> notaFiscalItens;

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

    public Collection<NotaFiscalItem> getNotaFiscalItens() {
        return notaFiscalItens;
    }

    public void setNotaFiscalItens(Collection<NotaFiscalItem> notaFiscalItens) {
        this.notaFiscalItens = notaFiscalItens;
    }
}
