package br.zenrotec.nfe.core.enums;

/**
 * Forma de cobrança de uma fatura (COB).
 */
public enum EPagamentoFormaCobranca {
    CARTEIRA(0),
    BANCO(1);

    private final int codigo;

    EPagamentoFormaCobranca(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** A constante do código gravado, ou null para um código desconhecido. */
    public static EPagamentoFormaCobranca fromCode(int codigo) {
        for (EPagamentoFormaCobranca valor : values()) {
            if (valor.codigo == codigo) {
                return valor;
            }
        }
        return null;
    }
}
