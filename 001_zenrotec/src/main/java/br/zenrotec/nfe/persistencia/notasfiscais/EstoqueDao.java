package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Estoque e custo dos produtos da filial (EST_PROD_CPL) movimentados pelas notas.
 */
public class EstoqueDao extends ObjetoDAO {

    public EstoqueDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /** Soma a quantidade dos itens ao estoque da filial quando a operação atualiza o estoque. */
    public void adicionarEstoque(NotaFiscal nf) throws RetornoException {
        if (nf.getMovimentoOperacao().getAtuEst() == 1) {
            movimentar(nf, BigDecimal.ONE);
        }
    }

    /** Baixa a quantidade dos itens do estoque da filial quando a operação baixa o estoque. */
    public void subtrairEstoque(NotaFiscal nf) throws RetornoException {
        if (nf.getMovimentoOperacao().getBxEst() == 1) {
            movimentar(nf, BigDecimal.ONE.negate());
        }
    }

    private void movimentar(NotaFiscal nf, BigDecimal sinal) throws RetornoException {
        try {
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                executar("UPDATE EST_PROD_CPL SET QT_EST = ISNULL(QT_EST, 0) + ? WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ?",
                        item.getQtIt().multiply(sinal), nf.getCdEmp(), nf.getCdFilial(), item.getCdProd());
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao movimentar o estoque da nota %d", nf.getCreditoNotaFiscal().getNrNf()), ex);
        }
    }

    /**
     * O último custo da filial passa a ser o custo do item; com custo médio na operação, o custo
     * médio pondera o estoque anterior à entrada pelo custo médio e a quantidade do item pelo seu
     * custo. Itens sem custo não mudam nada.
     */
    public void atualizarCusto(NotaFiscal nf) throws RetornoException {
        try {
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                if (item.getVlrPrcCusto().signum() <= 0) {
                    continue;
                }
                executar("UPDATE EST_PROD_CPL SET VLR_CUSTO = ?, VLR_CUSTO_GER = ? WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ?",
                        item.getVlrPrcCusto(), item.getVlrCustoGer(), nf.getCdEmp(), nf.getCdFilial(), item.getCdProd());
                if (nf.getMovimentoOperacao().isCalcCustoMedio()) {
                    // The parameters take the columns' type, so that a server which types a bare ?
                    // from the expression around it keeps the decimals of the division.
                    executar("UPDATE EST_PROD_CPL SET VLR_CUSTO_MD = (ISNULL(QT_EST, 0) * ISNULL(VLR_CUSTO_MD, 0) + CAST(? AS DECIMAL(18,4)) * CAST(? AS DECIMAL(18,4))) "
                            + "/ (ISNULL(QT_EST, 0) + CAST(? AS DECIMAL(18,4))) "
                            + "WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ? AND ISNULL(QT_EST, 0) + ? > 0",
                            item.getQtIt(), item.getVlrPrcCusto(), item.getQtIt(), nf.getCdEmp(), nf.getCdFilial(), item.getCdProd(), item.getQtIt());
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao atualizar o custo da nota %d", nf.getCreditoNotaFiscal().getNrNf()), ex);
        }
    }

    /** O último custo dos itens passa também às outras filiais do grupo econômico da filial (PRC_GRP_ECON_PRC_FILIAL). */
    public void addNotaFiscalEntradaItemsGrupoEconomico(NotaFiscal nf) throws RetornoException {
        try {
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                if (item.getVlrPrcCusto().signum() <= 0) {
                    continue;
                }
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE EST_PROD_CPL SET VLR_CUSTO = ? WHERE CD_EMP = ? AND CD_PROD = ? AND CD_FILIAL <> ? AND CD_FILIAL IN ");
                sql.append("(SELECT G.CD_FILIAL FROM PRC_GRP_ECON_PRC_FILIAL G INNER JOIN PRC_GRP_ECON_PRC_FILIAL F ON F.CD_GRP_ECON = G.CD_GRP_ECON WHERE F.CD_FILIAL = ?)");
                executar(sql.toString(), item.getVlrPrcCusto(), nf.getCdEmp(), item.getCdProd(), nf.getCdFilial(), nf.getCdFilial());
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao levar o custo da nota %d ao grupo econômico", nf.getCreditoNotaFiscal().getNrNf()), ex);
        }
    }
}
