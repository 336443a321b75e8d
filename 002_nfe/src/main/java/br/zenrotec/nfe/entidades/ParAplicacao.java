/*
 * Holds branch configuration values as plain fields, each filled through its setter and read back
 * through its getter with no checking or conversion. The type of each field decides what an
 * unloaded key reads as: the int flags read 0, flagValidaPrecoEntrada reads false and
 * alteraFluxoNfeGerarFinanceiro reads null. Nothing ties the fields together, so they may be set
 * in any order.
 */
package br.zenrotec.nfe.entidades;

/**
 * Parâmetros da filial: cada campo recebe a chave de PRC_FILIAL_CONFIG de mesmo nome (CD_CHAVE em camel case).
 */
public class ParAplicacao {

    /**
     * This and the other int flags default to 0, so a key stored as 0 and a key never loaded look
     * the same to a reader.
     */
    private int flagCtrlIcmsStRet;
    private int flagGeraRessarcimentoIcmsStRet;
    private int flagDeduzIcmsTransfFilialEntrada;
    private int flagValorCustoDevolucaoCompraIgualEntrada;
    private int flagRespeitarImpostoDanfe;
    /**
     * Also an int, so any value, not just 0 or 1, is kept exactly as given to
     * setHabilitarReformaTributaria.
     */
    private int habilitarReformaTributaria;
    /**
     * The only boolean setting: the stored key value has to become true or false before
     * setFlagValidaPrecoEntrada is called.
     */
    private boolean flagValidaPrecoEntrada;
    /**
     * The only String setting; it stays null until set, so callers comparing it must handle null.
     */
    private String alteraFluxoNfeGerarFinanceiro;
    private int flagNaoGerarOutrasDespesasItensSemDestaqueXml;

    public int getFlagCtrlIcmsStRet() {
        return flagCtrlIcmsStRet;
    }

    public void setFlagCtrlIcmsStRet(int flagCtrlIcmsStRet) {
        this.flagCtrlIcmsStRet = flagCtrlIcmsStRet;
    }

    public int getFlagGeraRessarcimentoIcmsStRet() {
        return flagGeraRessarcimentoIcmsStRet;
    }

    public void setFlagGeraRessarcimentoIcmsStRet(int flagGeraRessarcimentoIcmsStRet) {
        this.flagGeraRessarcimentoIcmsStRet = flagGeraRessarcimentoIcmsStRet;
    }

    public int getFlagDeduzIcmsTransfFilialEntrada() {
        return flagDeduzIcmsTransfFilialEntrada;
    }

    public void setFlagDeduzIcmsTransfFilialEntrada(int flagDeduzIcmsTransfFilialEntrada) {
        this.flagDeduzIcmsTransfFilialEntrada = flagDeduzIcmsTransfFilialEntrada;
    }

    public int getFlagValorCustoDevolucaoCompraIgualEntrada() {
        return flagValorCustoDevolucaoCompraIgualEntrada;
    }

    public void setFlagValorCustoDevolucaoCompraIgualEntrada(int flagValorCustoDevolucaoCompraIgualEntrada) {
        this.flagValorCustoDevolucaoCompraIgualEntrada = flagValorCustoDevolucaoCompraIgualEntrada;
    }

    public int getFlagRespeitarImpostoDanfe() {
        return flagRespeitarImpostoDanfe;
    }

    public void setFlagRespeitarImpostoDanfe(int flagRespeitarImpostoDanfe) {
        this.flagRespeitarImpostoDanfe = flagRespeitarImpostoDanfe;
    }

    public int getHabilitarReformaTributaria() {
        return habilitarReformaTributaria;
    }

    public void setHabilitarReformaTributaria(int habilitarReformaTributaria) {
        this.habilitarReformaTributaria = habilitarReformaTributaria;
    }

    public boolean isFlagValidaPrecoEntrada() {
        return flagValidaPrecoEntrada;
    }

    public void setFlagValidaPrecoEntrada(boolean flagValidaPrecoEntrada) {
        this.flagValidaPrecoEntrada = flagValidaPrecoEntrada;
    }

    public String getAlteraFluxoNfeGerarFinanceiro() {
        return alteraFluxoNfeGerarFinanceiro;
    }

    public void setAlteraFluxoNfeGerarFinanceiro(String alteraFluxoNfeGerarFinanceiro) {
        this.alteraFluxoNfeGerarFinanceiro = alteraFluxoNfeGerarFinanceiro;
    }

    public int getFlagNaoGerarOutrasDespesasItensSemDestaqueXml() {
        return flagNaoGerarOutrasDespesasItensSemDestaqueXml;
    }

    public void setFlagNaoGerarOutrasDespesasItensSemDestaqueXml(int flagNaoGerarOutrasDespesasItensSemDestaqueXml) {
        this.flagNaoGerarOutrasDespesasItensSemDestaqueXml = flagNaoGerarOutrasDespesasItensSemDestaqueXml;
    }
}
