package br.zenrotec.nfe.core.enums;

/**
 * Regime tributário da filial (PRC_FILIAL.REGIME_TRIBUTARIO); 0 é a filial sem regime configurado.
 */
public enum ERegimeTributarioFilial {

    NAO_CONFIGURADO(0),
    SIMPLES_NACIONAL(1),
    SIMPLES_NACIONAL_EXCESSO(2),
    LUCRO_PRESUMIDO(3),
    LUCRO_REAL(4);

    private final int codigo;

    ERegimeTributarioFilial(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** A constante do código gravado, ou null para um código desconhecido. */
    public static ERegimeTributarioFilial fromCode(int codigo) {
        for (ERegimeTributarioFilial valor : values()) {
            if (valor.codigo == codigo) {
                return valor;
            }
        }
        return null;
    }
}
