package br.zenrotec.nfe.core.enums;

/**
 * Tipo de substituição tributária de um item (o ordinal é gravado em TP_SUBS).
 */
public enum ETipoSubstituicao {
}
