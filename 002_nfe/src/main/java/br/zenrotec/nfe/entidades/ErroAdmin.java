/*
 * Plain holder for one administrative error: the rotina and linha where it happened, its message,
 * the system and its version, the user, and, when there is one, the validation data of the
 * document involved. It carries no logic, and every field stays at its Java default until set.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacao;

/**
 * Erro administrativo (ADM_ERRO), com os dados de validação do documento quando houver.
 */
public class ErroAdmin {

    /**
     * codigo stays 0 until set; nothing in the class assigns it.
     */
    private int codigo;
    private String rotina;
    private int linha;
    private String mensagem;
    private String sistema;
    private String sistemaVersao;
    private int cdUsu;
    /**
     * Null when the error has no document validation data attached.
     */
    private ErroValidacao erroValidacao;

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getRotina() {
        return rotina;
    }

    public void setRotina(String rotina) {
        this.rotina = rotina;
    }

    public int getLinha() {
        return linha;
    }

    public void setLinha(int linha) {
        this.linha = linha;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getSistema() {
        return sistema;
    }

    public void setSistema(String sistema) {
        this.sistema = sistema;
    }

    public String getSistemaVersao() {
        return sistemaVersao;
    }

    public void setSistemaVersao(String sistemaVersao) {
        this.sistemaVersao = sistemaVersao;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public ErroValidacao getErroValidacao() {
        return erroValidacao;
    }

    public void setErroValidacao(ErroValidacao erroValidacao) {
        this.erroValidacao = erroValidacao;
    }
}
