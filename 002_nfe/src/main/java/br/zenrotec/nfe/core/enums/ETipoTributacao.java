package br.zenrotec.nfe.core.enums;

/**
 * Coluna de EST_TRIB pela qual a tributação é procurada.
 */
public enum ETipoTributacao {

    CD_TRIB("CD_TRIB"),
    CD_TRIB_FC("CD_TRIB_FC");

    private final String coluna;

    ETipoTributacao(String coluna) {
        this.coluna = coluna;
    }

    public String getColuna() {
        return coluna;
    }
}
