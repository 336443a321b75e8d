/*
 * Holds an int product type and its owning Produto. The owner stays null until
 * Produto.setComplemento or a direct setProduto call fills it.
 */
package br.zenrotec.nfe.entidades.produto;

/**
 * Complemento do produto na filial (EST_PROD_CPL).
 */
public class ProdutoComplemento {

    private Produto produto;
    private int tpProd;

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public int getTpProd() {
        return tpProd;
    }

    public void setTpProd(int tpProd) {
        this.tpProd = tpProd;
    }
}
