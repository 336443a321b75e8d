package br.zenrotec.nfe.entidades;

import java.math.BigDecimal;

/**
 * Dados do produto na filial usados pela nota (custo médio).
 */
public class ProdutoComplFilial {

    private BigDecimal vlrCustoMedioFilial = BigDecimal.ZERO;

    public BigDecimal getVlrCustoMedioFilial() {
        return vlrCustoMedioFilial;
    }

    public void setVlrCustoMedioFilial(BigDecimal vlrCustoMedioFilial) {
        this.vlrCustoMedioFilial = vlrCustoMedioFilial;
    }
}
