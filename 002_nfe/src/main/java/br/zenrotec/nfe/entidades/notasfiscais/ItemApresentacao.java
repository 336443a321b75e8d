/*
 * Holds an item's purchase presentation as plain fields: packaging and quantity amounts, a unit
 * text, a code type, the item quantity and two boolean switches. No conversion is worked out here.
 * Code that uses these values has to read the switches and the amounts itself.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Apresentação de compra do item: embalagem e quantidade.
 */
public class ItemApresentacao {

    /**
     * The BigDecimal amounts, including qtdeItem, start at ZERO rather than null, so arithmetic on
     * an instance nobody has filled gives zero. Only a setter given null changes that.
     */
    private BigDecimal apresEmbCp = BigDecimal.ZERO;
    private BigDecimal apresQtCp = BigDecimal.ZERO;
    /**
     * Both boolean switches start false and change only through their setters; neither one is tied
     * to the other or to any amount here.
     */
    private boolean flagNaoConverterEmbalagem;
    private BigDecimal apresQtCad = BigDecimal.ZERO;
    private int tpCod;
    /**
     * tpCod is a plain int that starts at 0, and its setter accepts any value.
     */
    private boolean flagConversaoPorLitro;
    /**
     * dsUn has no initializer and stays null until setDsUn runs, so callers must check it before
     * use.
     */
    private String dsUn;
    private BigDecimal qtdeItem = BigDecimal.ZERO;

    public BigDecimal getApresEmbCp() {
        return apresEmbCp;
    }

    public void setApresEmbCp(BigDecimal apresEmbCp) {
        this.apresEmbCp = apresEmbCp;
    }

    public BigDecimal getApresQtCp() {
        return apresQtCp;
    }

    public void setApresQtCp(BigDecimal apresQtCp) {
        this.apresQtCp = apresQtCp;
    }

    public boolean isFlagNaoConverterEmbalagem() {
        return flagNaoConverterEmbalagem;
    }

    public void setFlagNaoConverterEmbalagem(boolean flagNaoConverterEmbalagem) {
        this.flagNaoConverterEmbalagem = flagNaoConverterEmbalagem;
    }

    public BigDecimal getApresQtCad() {
        return apresQtCad;
    }

    public void setApresQtCad(BigDecimal apresQtCad) {
        this.apresQtCad = apresQtCad;
    }

    public int getTpCod() {
        return tpCod;
    }

    public void setTpCod(int tpCod) {
        this.tpCod = tpCod;
    }

    public boolean isFlagConversaoPorLitro() {
        return flagConversaoPorLitro;
    }

    public void setFlagConversaoPorLitro(boolean flagConversaoPorLitro) {
        this.flagConversaoPorLitro = flagConversaoPorLitro;
    }

    public String getDsUn() {
        return dsUn;
    }

    public void setDsUn(String dsUn) {
        this.dsUn = dsUn;
    }

    public BigDecimal getQtdeItem() {
        return qtdeItem;
    }

    public void setQtdeItem(BigDecimal qtdeItem) {
        this.qtdeItem = qtdeItem;
    }
}
