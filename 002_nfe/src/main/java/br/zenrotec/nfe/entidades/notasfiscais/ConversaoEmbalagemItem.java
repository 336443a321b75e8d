package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Lote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversão da embalagem do fornecedor para a unidade do produto, de um item da nota.
 */
public class ConversaoEmbalagemItem {

    private BigDecimal qtItem = BigDecimal.ZERO;
    private BigDecimal qtApreDanfe = BigDecimal.ZERO;
    private boolean usarDanfe;
    private final List<Lote> lotes = new ArrayList<>();

    public List<Lote> getLotes() {
        return lotes;
    }

    public void addLote(Lote lote) {
        lotes.add(lote);
    }

    /** Passa a quantidade dos lotes de embalagens para unidades: cada uma vezes o fator. */
    public void ajustaLote(BigDecimal fator) {
        for (Lote lote : lotes) {
            lote.setQuantidade(fator.multiply(BigDecimal.valueOf(lote.getQuantidade())).intValue());
        }
    }

    public BigDecimal getQtItem() {
        return qtItem;
    }

    public void setQtItem(BigDecimal qtItem) {
        this.qtItem = qtItem;
    }

    public BigDecimal getQtApreDanfe() {
        return qtApreDanfe;
    }

    public void setQtApreDanfe(BigDecimal qtApreDanfe) {
        this.qtApreDanfe = qtApreDanfe;
    }

    public boolean isUsarDanfe() {
        return usarDanfe;
    }

    public void setUsarDanfe(boolean usarDanfe) {
        this.usarDanfe = usarDanfe;
    }
}
