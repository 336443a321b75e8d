/*
 * Groups a number, a date and a Medico object; all three start unset (0, null, null) and are
 * filled only through setters.
 */
package br.zenrotec.nfe.entidades;

import java.util.Date;

/**
 * Receita médica vinculada a um item.
 */
public class Receita {

    private long numeroReceita;
    private Date dataReceita;
    /**
     * Null until setMedicoReceita runs, so chaining getMedicoReceita().getCdMedico() on a fresh
     * object throws NullPointerException.
     */
    private Medico medicoReceita;

    public long getNumeroReceita() {
        return numeroReceita;
    }

    public void setNumeroReceita(long numeroReceita) {
        this.numeroReceita = numeroReceita;
    }

    public Date getDataReceita() {
        return dataReceita;
    }

    public void setDataReceita(Date dataReceita) {
        this.dataReceita = dataReceita;
    }

    public Medico getMedicoReceita() {
        return medicoReceita;
    }

    public void setMedicoReceita(Medico medicoReceita) {
        this.medicoReceita = medicoReceita;
    }
}
