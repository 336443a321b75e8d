package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Parâmetros de imposto da tributação.
 */
public class ParametroImposto {

    private BigDecimal vlrIcmsOP = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubstituto = BigDecimal.ZERO;
    private BigDecimal percIcmsDestino = BigDecimal.ZERO;
    private int tpSubs;
    private int tpSubsTribFecopSt;
    private boolean gerarDarFecopSt;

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

    public int getTpSubs() {
        return tpSubs;
    }

    public void setTpSubs(int tpSubs) {
        this.tpSubs = tpSubs;
    }

    public int getTpSubsTribFecopSt() {
        return tpSubsTribFecopSt;
    }

    public void setTpSubsTribFecopSt(int tpSubsTribFecopSt) {
        this.tpSubsTribFecopSt = tpSubsTribFecopSt;
    }

    public boolean isGerarDarFecopSt() {
        return gerarDarFecopSt;
    }

    public void setGerarDarFecopSt(boolean gerarDarFecopSt) {
        this.gerarDarFecopSt = gerarDarFecopSt;
    }
}
