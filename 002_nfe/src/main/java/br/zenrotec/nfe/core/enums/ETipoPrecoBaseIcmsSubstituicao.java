package br.zenrotec.nfe.core.enums;

/**
 * Preço que serve de base do ICMS-ST da pessoa (PRECO_BASE_SUBS): margem de valor agregado ou PMC.
 */
public enum ETipoPrecoBaseIcmsSubstituicao {

    MVA(0),
    PMC(1);

    private final int codigo;

    ETipoPrecoBaseIcmsSubstituicao(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** A constante do código gravado, ou null para um código desconhecido. */
    public static ETipoPrecoBaseIcmsSubstituicao fromCode(int codigo) {
        for (ETipoPrecoBaseIcmsSubstituicao valor : values()) {
            if (valor.codigo == codigo) {
                return valor;
            }
        }
        return null;
    }
}
