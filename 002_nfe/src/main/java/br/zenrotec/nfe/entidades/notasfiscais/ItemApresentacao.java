package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Apresentação de compra do item: embalagem e quantidade.
 */
public class ItemApresentacao {

    private BigDecimal apresEmbCp = BigDecimal.ZERO;
    private BigDecimal apresQtCp = BigDecimal.ZERO;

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
}
