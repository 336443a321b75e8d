/*
 * Holds a product record together with three kinds of parts: a branch complement, a place in the
 * merchandise tree and a list of barcodes. Each part keeps a reference back to the product. The
 * three part setters first store the reference and then call setProduto(this) on each part, so
 * links work both ways as soon as a part is assigned. The other accessors only store and return
 * values. cdProd and dsProd are inherited from ProdutoBasico.
 */
package br.zenrotec.nfe.entidades.produto;

import java.util.Date;
import java.util.List;

/**
 * Produto (EST_PROD) com o complemento da filial, a árvore mercadológica e os códigos de barras;
 * cada parte, ao ser atribuída, passa a pertencer a este produto.
 */
public class Produto extends ProdutoBasico {

    private int cdEmp;
    private int cdFilial;
    private String dsUsual;
    private String nrNcm;
    private Date dtCad;
    private int cdUsu;
    private ProdutoComplemento complemento;
    private ProdutoArvoreMercadologica arvoreMercadologica;
    private List<ProdutoCodigoBarra> codigoBarras;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public String getDsUsual() {
        return dsUsual;
    }

    public void setDsUsual(String dsUsual) {
        this.dsUsual = dsUsual;
    }

    public String getNrNcm() {
        return nrNcm;
    }

    public void setNrNcm(String nrNcm) {
        this.nrNcm = nrNcm;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public ProdutoComplemento getComplemento() {
        return complemento;
    }

    public void setComplemento(ProdutoComplemento complemento) {
        this.complemento = complemento;
        // The argument must not be null. The field is assigned first, and this back-link call
        // would then throw NullPointerException, leaving the field holding null.
        complemento.setProduto(this);
    }

    public ProdutoArvoreMercadologica getArvoreMercadologica() {
        return arvoreMercadologica;
    }

    public void setArvoreMercadologica(ProdutoArvoreMercadologica arvoreMercadologica) {
        this.arvoreMercadologica = arvoreMercadologica;
        arvoreMercadologica.setProduto(this);
    }

    public List<ProdutoCodigoBarra> getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(List<ProdutoCodigoBarra> codigoBarras) {
        this.codigoBarras = codigoBarras;
        // Links only the elements present at this moment. An empty list links nothing. Elements
        // added to the same list later get no back-link. A null list fails here after the field
        // has already been set.
        for (ProdutoCodigoBarra codigoBarra : codigoBarras) {
            codigoBarra.setProduto(this);
        }
    }
}
