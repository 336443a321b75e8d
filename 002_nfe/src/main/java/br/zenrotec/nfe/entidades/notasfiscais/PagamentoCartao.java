/*
 * Adds card-specific fields to DocumentoPagementoRecebimento as plain getters and setters, with no
 * validation.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Pagamento em cartão.
 */
public class PagamentoCartao extends DocumentoPagementoRecebimento {

    private int cdTipoCartao;
    /**
     * nrCartao, cdSeguranca and validade are Strings stored exactly as set, so leading zeros
     * survive and no format or length is checked.
     */
    private String nrCartao;
    private String cdSeguranca;
    private String validade;
    private String nrAutorizacao;
    /**
     * An int defaulting to 0; nothing here rejects zero or negative counts.
     */
    private int qtdeParc;
    private int trnPos;
    /**
     * nsu and bandeira are free Strings stored as given.
     */
    private String nsu;
    private String bandeira;

    public int getCdTipoCartao() {
        return cdTipoCartao;
    }

    public void setCdTipoCartao(int cdTipoCartao) {
        this.cdTipoCartao = cdTipoCartao;
    }

    public String getNrCartao() {
        return nrCartao;
    }

    public void setNrCartao(String nrCartao) {
        this.nrCartao = nrCartao;
    }

    public String getCdSeguranca() {
        return cdSeguranca;
    }

    public void setCdSeguranca(String cdSeguranca) {
        this.cdSeguranca = cdSeguranca;
    }

    public String getValidade() {
        return validade;
    }

    public void setValidade(String validade) {
        this.validade = validade;
    }

    public String getNrAutorizacao() {
        return nrAutorizacao;
    }

    public void setNrAutorizacao(String nrAutorizacao) {
        this.nrAutorizacao = nrAutorizacao;
    }

    public int getQtdeParc() {
        return qtdeParc;
    }

    /**
     * No lower bound, so setQtdeParc(0) stores 0.
     */
    public void setQtdeParc(int qtdeParc) {
        this.qtdeParc = qtdeParc;
    }

    public int getTrnPos() {
        return trnPos;
    }

    public void setTrnPos(int trnPos) {
        this.trnPos = trnPos;
    }

    public String getNsu() {
        return nsu;
    }

    public void setNsu(String nsu) {
        this.nsu = nsu;
    }

    public String getBandeira() {
        return bandeira;
    }

    public void setBandeira(String bandeira) {
        this.bandeira = bandeira;
    }
}
