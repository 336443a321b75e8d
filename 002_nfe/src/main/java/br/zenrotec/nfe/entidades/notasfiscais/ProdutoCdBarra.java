package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Código de barras de um produto.
 */
public class ProdutoCdBarra {

    private final String cdBarra;

    public ProdutoCdBarra(String cdBarra) {
        this.cdBarra = cdBarra;
    }

    public String getCdBarra() {
        return cdBarra;
    }
}
