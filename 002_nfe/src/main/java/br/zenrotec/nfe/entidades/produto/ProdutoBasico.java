/*
 * Holds the product code and description that Produto inherits. cdProd reads 0 and dsProd null
 * until they are set.
 */
package br.zenrotec.nfe.entidades.produto;

/**
 * Dados básicos de um produto.
 */
public class ProdutoBasico {

    private int cdProd;
    private String dsProd;

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public String getDsProd() {
        return dsProd;
    }

    public void setDsProd(String dsProd) {
        this.dsProd = dsProd;
    }
}
