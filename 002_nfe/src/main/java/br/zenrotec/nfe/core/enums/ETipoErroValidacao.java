package br.zenrotec.nfe.core.enums;

/**
 * Tipo do documento a que um erro de validação pertence.
 */
public enum ETipoErroValidacao {
    ENTRADA_DANFE,
    GERACAO_IMPOSTO,
    TRANSFERENCIA,
    RESSUPRIMENTO,
    PEDIDO_VENDA,
    VALIDACAO_IMPOSTO_DANFE,
    ENTRADA_CTE
}
