package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;

import java.sql.SQLException;

/**
 * Gravação da nota fiscal de entrada (EST_NF_ENT) e do que pertence a ela.
 */
public class NotaFiscalEntradaDao extends NotaFiscalGravacaoDao {

    public NotaFiscalEntradaDao(IConexao conexao) throws RetornoException {
        super(conexao, "EST_NF_ENT");
    }

    /**
     * O cabeçalho da nota de entrada, do fornecedor emitente. O código da nota é o seguinte ao
     * maior da filial e passa para o crédito da nota, de onde os passos seguintes o leem.
     */
    public void add(NotaFiscal nf) throws RetornoException {
        try {
            nf.getCreditoNotaFiscal().setCdNf(getNextId("CD_NF", "EST_NF_ENT", "WHERE CD_EMP = ? AND CD_FILIAL = ?", nf.getCdEmp(), nf.getCdFilial()));
            addCabecalho(nf, nf.getCreditoNotaFiscal().getCdNf(), "CD_FORN", nf.getEmitente().getCodigo());
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao incluir a nota fiscal de entrada %d", nf.getCreditoNotaFiscal().getNrNf()), ex);
        }
    }

    /** O código da nota gravada no controle do seu número. */
    public void addControEstNfEnt(NotaFiscal nf) throws RetornoException {
        try {
            executar("UPDATE [EF_NF_CTR_NR] SET [CD_NF] = ? WHERE [CD_EMP] = ? AND [CD_FILIAL] = ? AND [NR_NF] = ? AND [TABELA] = 'EST_NF_ENT'",
                    nf.getCreditoNotaFiscal().getCdNf(), nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getNrNf());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao vincular a nota de entrada ao controle do número", ex);
        }
    }

    /** O controle da adjudicação do ICMS: a nota de entrada e a nota de saída que ela ajusta. */
    public void addAdjudicacaoControle(NotaFiscal nf) throws RetornoException {
        try {
            executar("INSERT INTO [EST_NF_ENT_ADJUDICACAO_CONTROLE] ([CD_EMP], [CD_FILIAL], [CD_NF], [CD_NF_SAI]) VALUES (?, ?, ?, ?)",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), nf.getCdNfSaida());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir o controle de adjudicação", ex);
        }
    }

    /** O vínculo da nota com o pedido de compra. */
    public void vincularPedido(NotaFiscalPedido pedido) throws RetornoException {
        new PedidoDao(conexao).addNotaFiscalPedido(pedido);
    }

    /** O vínculo com a nota de saída de origem, quando a nota traz uma (na tabela do sentido do vínculo). */
    public void vincularOrigem(NotaFiscal nf) throws RetornoException {
        if (nf.getCdNfToVinculo() == null || nf.getCdNfVinculo() <= 0) {
            return;
        }
        try {
            executar("INSERT INTO [" + nf.getCdNfToVinculo().name() + "] ([CD_EMP], [CD_FILIAL], [CD_NF_SAI], [CD_NF_ENT]) VALUES (?, ?, ?, ?)",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCdNfVinculo(), nf.getCreditoNotaFiscal().getCdNf());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao vincular a nota de entrada à nota de origem", ex);
        }
    }

    /** O PIS e a COFINS dos itens gravados. */
    public void updatePisCofinsItens(NotaFiscal nf) throws RetornoException {
        try {
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                executar("UPDATE [EST_NF_ENT_IT] SET [VLR_BASE_PIS] = ?, [VLR_PIS] = ?, [PERC_ALIQ_PIS] = ?, [VLR_BASE_COFINS] = ?, [VLR_COFINS] = ?, [PERC_ALIQ_COFINS] = ? "
                        + "WHERE [CD_EMP] = ? AND [CD_FILIAL] = ? AND [CD_NF] = ? AND [CD_PROD] = ?",
                        item.getVlrBasePis(), item.getVlrPis(), item.getPercAliqPis(), item.getVlrBaseCofins(), item.getVlrCofins(), item.getPercAliqCofins(),
                        nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), item.getCdProd());
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao alterar o PIS/COFINS dos itens", ex);
        }
    }

    /**
     * O crédito de ICMS-ST da entrada (EST_NF_ICMS_ST_RET, TP_NF 0): a quantidade, a base e o
     * ICMS de substituição e retido de cada item que os tem, para as saídas que os consomem.
     */
    public void addCreditoSubsTrib(NotaFiscal nf) throws RetornoException {
        try {
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                if (item.getVlrIcmsSubs().add(item.getVlrIcmsRet()).signum() > 0) {
                    executar("INSERT INTO [EST_NF_ICMS_ST_RET] ([CD_EMP], [CD_FILIAL], [TP_NF], [CD_NF], [CD_PROD], [QT_IT], [VLR_BASE_ICMS_RET], [VLR_ICMS_RET]) VALUES (?, ?, 0, ?, ?, ?, ?, ?)",
                            nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), item.getCdProd(), item.getQtIt(),
                            item.getVlrBaseSubs().add(item.getVlrBaseIcmsRet()), item.getVlrIcmsSubs().add(item.getVlrIcmsRet()));
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir o crédito de ICMS-ST da nota de entrada", ex);
        }
    }
}
