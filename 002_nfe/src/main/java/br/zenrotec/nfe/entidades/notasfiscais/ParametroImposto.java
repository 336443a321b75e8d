package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Parâmetros de imposto da tributação.
 */
public class ParametroImposto {

    private BigDecimal vlrIcmsOP = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubstituto = BigDecimal.ZERO;
    private BigDecimal percIcmsDestino = BigDecimal.ZERO;

    public BigDecimal getVlrIcmsOP() {
        return vlrIcmsOP;
    }

    public void setVlrIcmsOP(BigDecimal vlrIcmsOP) {
        this.vlrIcmsOP = vlrIcmsOP;
    }

    public BigDecimal getVlrIcmsSubstituto() {
        return vlrIcmsSubstituto;
    }

    public void setVlrIcmsSubstituto(BigDecimal vlrIcmsSubstituto) {
        this.vlrIcmsSubstituto = vlrIcmsSubstituto;
    }

    public BigDecimal getPercIcmsDestino() {
        return percIcmsDestino;
    }

    public void setPercIcmsDestino(BigDecimal percIcmsDestino) {
        this.percIcmsDestino = percIcmsDestino;
    }
}
