package br.zenrotec.nfe.entidades;

/**
 * Médico que emitiu uma receita.
 */
public class Medico {

    private final int cdMedico;

    public Medico(int cdMedico) {
        this.cdMedico = cdMedico;
    }

    public int getCdMedico() {
        return cdMedico;
    }
}
