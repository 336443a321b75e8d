package br.zenrotec.nfe.core.enums;

/**
 * Tipo da série da nota (EST_NF_SERIE.TP_SERIE): de produto ou de serviço.
 */
public enum ETipoSerie {

    PRODUTO(0),
    SERVICO(1);

    private final int codigo;

    ETipoSerie(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }
}
