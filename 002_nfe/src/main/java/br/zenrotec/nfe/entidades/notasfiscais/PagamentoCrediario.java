/*
 * Extends DocumentoPagementoRecebimento with the same qtdeParc, percJuro, percMulta and
 * primeroVenc fields as PagamentoConvenio, without cdConv, plus diaProximoVenc and
 * fechamentoImediato. No payment schedule is computed here.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Pagamento em crediário.
 */
public class PagamentoCrediario extends DocumentoPagementoRecebimento {

    private int qtdeParc;
    /**
     * Both percentages default to BigDecimal.ZERO, so an unset one contributes nothing when
     * summed.
     */
    private BigDecimal percJuro = BigDecimal.ZERO;
    private BigDecimal percMulta = BigDecimal.ZERO;
    private int primeroVenc;
    /**
     * No range check, so values such as 0 or 31 are stored as given.
     */
    private int diaProximoVenc;
    /**
     * Stays false until set, since boolean fields default to false.
     */
    private boolean fechamentoImediato;

    public int getQtdeParc() {
        return qtdeParc;
    }

    public void setQtdeParc(int qtdeParc) {
        this.qtdeParc = qtdeParc;
    }

    public BigDecimal getPercJuro() {
        return percJuro;
    }

    public void setPercJuro(BigDecimal percJuro) {
        this.percJuro = percJuro;
    }

    public BigDecimal getPercMulta() {
        return percMulta;
    }

    public void setPercMulta(BigDecimal percMulta) {
        this.percMulta = percMulta;
    }

    public int getPrimeroVenc() {
        return primeroVenc;
    }

    public void setPrimeroVenc(int primeroVenc) {
        this.primeroVenc = primeroVenc;
    }

    public int getDiaProximoVenc() {
        return diaProximoVenc;
    }

    public void setDiaProximoVenc(int diaProximoVenc) {
        this.diaProximoVenc = diaProximoVenc;
    }

    public boolean isFechamentoImediato() {
        // This boolean getter uses the is prefix instead of get.
        return fechamentoImediato;
    }

    public void setFechamentoImediato(boolean fechamentoImediato) {
        this.fechamentoImediato = fechamentoImediato;
    }
}
