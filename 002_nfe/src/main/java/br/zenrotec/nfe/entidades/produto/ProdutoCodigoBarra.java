/*
 * Holds one barcode string and its owning Produto. The owner stays null until
 * Produto.setCodigoBarras or a direct setProduto call links it.
 */
package br.zenrotec.nfe.entidades.produto;

/**
 * Código de barras do produto (EST_PROD_CD_BARRA).
 */
public class ProdutoCodigoBarra {

    private Produto produto;
    private String cdBarra;

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public String getCdBarra() {
        return cdBarra;
    }

    public void setCdBarra(String cdBarra) {
        this.cdBarra = cdBarra;
    }
}
