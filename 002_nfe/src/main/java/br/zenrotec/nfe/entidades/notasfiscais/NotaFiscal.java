package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.INotaTributacao;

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
}
