/*
 * Identifies a note awaiting tax (DARE) generation by company, branch and note code, and carries
 * an int flag about the DARE data type. It has only getters and setters.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Cabeçalho de uma nota pendente de geração de imposto (DARE).
 */
public class NotaCabecalho {

    private int cdEmp;
    private int cdFilial;
    private int cdNf;
    /**
     * Starts at 0 and accepts any int; the class gives none of its values a meaning.
     */
    private int flagTipoDadosDare;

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

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

    public int getFlagTipoDadosDare() {
        return flagTipoDadosDare;
    }

    public void setFlagTipoDadosDare(int flagTipoDadosDare) {
        this.flagTipoDadosDare = flagTipoDadosDare;
    }
}
