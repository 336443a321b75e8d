package br.zenrotec.nfe.core.enums;

/**
 * Tipo de documento da série (EST_NF_SERIE.TP_SR_NFE): 1 é NF-e.
 */
public enum ETipoNota {

    NFE(1);

    private final int codigo;

    ETipoNota(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }
}
