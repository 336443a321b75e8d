/*
 * Pairs a final cdMedico, set only by the constructor, with a cdCtr that reads 0 until setCdCtr is
 * called.
 */
package br.zenrotec.nfe.entidades;

/**
 * Médico que emitiu uma receita.
 */
public class Medico {

    private final int cdMedico;
    private int cdCtr;

    public Medico(int cdMedico) {
        this.cdMedico = cdMedico;
    }

    public int getCdMedico() {
        return cdMedico;
    }

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }
}
