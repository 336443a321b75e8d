/*
 * Keeps the validation errors of one document together with the values that place them: company,
 * branch, two control codes, a version text and the error type. It has no behaviour beyond getters
 * and setters, so whoever saves the errors must fill every key first.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ETipoErroValidacao;

import java.util.List;

/**
 * Erros de validação de um documento, gravados pelo tipo do documento.
 */
public class ErroValidacao {

    /**
     * Null until setTipoError runs; nothing in the class gives it a default.
     */
    private ETipoErroValidacao tipoError;
    /**
     * The int keys start at 0 and take any value, so a 0 can mean either an unset code or a real
     * one.
     */
    private int cdEmp;
    private int cdFilial;
    private int cdCtr;
    private int cdCtrErros;
    private String versao;
    /**
     * Null until setErros runs. The setter keeps the list it is given and getErros returns that
     * same list, so changes the caller makes later show up here.
     */
    private List<Erro> erros;

    public ETipoErroValidacao getTipoError() {
        return tipoError;
    }

    public void setTipoError(ETipoErroValidacao tipoError) {
        this.tipoError = tipoError;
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

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdCtrErros() {
        return cdCtrErros;
    }

    public void setCdCtrErros(int cdCtrErros) {
        this.cdCtrErros = cdCtrErros;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public List<Erro> getErros() {
        return erros;
    }

    public void setErros(List<Erro> erros) {
        this.erros = erros;
    }
}
