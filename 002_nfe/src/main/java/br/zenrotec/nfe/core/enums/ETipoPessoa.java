package br.zenrotec.nfe.core.enums;

/**
 * Tipo da pessoa de um documento (TIPO_PESSOA): cliente, fornecedor ou filial.
 */
public enum ETipoPessoa {

    CLIENTE(0),
    FORNECEDOR(1),
    FILIAL(2);

    private final int codigo;

    ETipoPessoa(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    /** A constante do código gravado, ou null para um código desconhecido. */
    public static ETipoPessoa fromCode(int codigo) {
        for (ETipoPessoa valor : values()) {
            if (valor.codigo == codigo) {
                return valor;
            }
        }
        return null;
    }
}
