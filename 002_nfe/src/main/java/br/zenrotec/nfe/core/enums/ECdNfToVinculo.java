package br.zenrotec.nfe.core.enums;

/**
 * Sentido do vínculo da nota de saída com a nota de entrada, com o código da nota vinculada.
 */
public enum ECdNfToVinculo {
    EST_NF_ENT_NF_SAI,
    EST_NF_SAI_NF_ENT;

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
