package br.zenrotec.nfe.core.enums;

/**
 * Tipo do pedido de venda (EST_PED_VD.TP_PED, gravado como a posição da constante).
 */
public enum ETipoPedido {

    VENDA,
    TRANSFERENCIA;

    /** A constante do código gravado (a sua posição). */
    public static ETipoPedido fromCode(int codigo) {
        return values()[codigo];
    }
}
