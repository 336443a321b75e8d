package br.zenrotec.nfe.core.enums;

/**
 * Tipo do histórico financeiro das faturas de uma nota.
 */
public enum ETipoHistorico {
    COMPRAS,
    VENDAS
}
