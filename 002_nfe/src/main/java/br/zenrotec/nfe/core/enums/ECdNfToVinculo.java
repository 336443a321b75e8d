package br.zenrotec.nfe.core.enums;

/**
 * Sentido do vínculo da nota de saída com a nota de entrada; o código da nota vinculada fica na
 * própria nota (NotaFiscal.getCdNfVinculo).
 */
public enum ECdNfToVinculo {
    EST_NF_ENT_NF_SAI,
    EST_NF_SAI_NF_ENT;
}
