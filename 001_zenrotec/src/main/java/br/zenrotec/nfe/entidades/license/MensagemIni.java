/*
 * Plain key and value holder with no checks: both fields start as null and each getter returns
 * what its setter last stored.
 */
package br.zenrotec.nfe.entidades.license;

/**
 * Mensagem de início (PRC_REGUA_MSG_INI): chave e valor.
 */
public class MensagemIni {

    private String chave;
    private String valor;

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
