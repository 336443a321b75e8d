package br.zenrotec.nfe.core.enums;

/**
 * Lista do produto para o PIS/COFINS (NotaFiscalItem.listaProd): positiva, negativa ou neutra.
 */
public enum ETipoListaProduto {
    NAO_INFORMADA(0),
    POSITIVA(1),
    NEGATIVA(2),
    NEUTRA(3);

    private final int codigo;

    ETipoListaProduto(int codigo) {
        this.codigo = codigo;
    }

    /** A lista do código, NAO_INFORMADA para um código desconhecido. */
    public static ETipoListaProduto fromCode(int codigo) {
        for (ETipoListaProduto lista : values()) {
            if (lista.codigo == codigo) {
                return lista;
            }
        }
        return NAO_INFORMADA;
    }
}
