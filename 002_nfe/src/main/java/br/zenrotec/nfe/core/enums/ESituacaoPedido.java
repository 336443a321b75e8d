package br.zenrotec.nfe.core.enums;

/**
 * Situação do pedido de venda (EST_PED_VD.STS_PED, gravado como a posição da constante).
 */
public enum ESituacaoPedido {

    PENDENTE,
    FATURADO;

    /** A constante do código gravado (a sua posição). */
    public static ESituacaoPedido fromCode(int codigo) {
        return values()[codigo];
    }
}
