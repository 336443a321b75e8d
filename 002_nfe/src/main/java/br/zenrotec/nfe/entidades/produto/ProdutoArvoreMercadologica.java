package br.zenrotec.nfe.entidades.produto;

/**
 * Posição do produto na árvore mercadológica.
 */
public class ProdutoArvoreMercadologica {

    private Produto produto;

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }
}
