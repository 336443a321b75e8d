package br.zenrotec.nfe.core.enums;

/**
 * Tipo de substituição tributária de um item simulado na DARE (o ordinal é gravado em TP_SUBS).
 */
public enum ETipoSubstituicao {
    /** ICMS retido por substituição tributária. */
    SUBSTITUICAO,
    /** ICMS antecipado na entrada. */
    ANTECIPACAO
}
