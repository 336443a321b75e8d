package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ESituacaoPedido;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Gravação da nota fiscal de saída (EST_NF_SAI) e do que pertence a ela, e as consultas do
 * televendas que a gravação usa.
 */
public class NotaFiscalSaidaDao extends NotaFiscalGravacaoDao {

    public NotaFiscalSaidaDao(IConexao conexao) throws RetornoException {
        super(conexao, "EST_NF_SAI");
    }

    /** O primeiro inteiro da consulta do televendas, ou o padrão quando não há linha. */
    private int consultar(String sql, int padrao, Object... parametros) throws RetornoException {
        try {
            return getInt(sql, padrao, parametros);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao consultar a venda da nota de saída", ex);
        }
    }

    /** O cabeçalho da nota de saída, com o código reservado e o cliente destinatário. */
    public void add(NotaFiscal nf) throws RetornoException {
        try {
            addCabecalho(nf, nf.getCreditoNotaFiscal().getCdNf(), "CD_CLI", nf.getDestinatario().getCodigo());
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao incluir a nota fiscal de saída %d", nf.getCreditoNotaFiscal().getNrNf()), ex);
        }
    }

    /** A filial de destino, quando a nota vai para uma filial (transferência). */
    public void vincularDestino(NotaFiscal nf) throws RetornoException {
        if (nf.getDestinatario().getTipoPessoa() != ETipoPessoa.FILIAL) {
            return;
        }
        try {
            executar("UPDATE [EST_NF_SAI] SET [CD_FILIAL_DEST] = ? WHERE [CD_EMP] = ? AND [CD_FILIAL] = ? AND [CD_NF] = ?",
                    nf.getDestinatario().getCodigo(), nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao vincular a nota de saída à filial de destino", ex);
        }
    }

    /** Uma venda (operação que gera contas a receber) entra na fila do cálculo da média de vendas da filial. */
    public void verificaNFVendaCalculoMediaF(NotaFiscal nf) throws RetornoException {
        if (nf.getMovimentoOperacao().getDestOrig() != 0 || nf.getMovimentoOperacao().getGeraDp() != 1) {
            return;
        }
        try {
            executar("INSERT INTO [EST_NF_SAI_CALC_MEDIA] ([CD_EMP], [CD_FILIAL], [CD_NF], [DT_CAD]) VALUES (?, ?, ?, GETDATE())",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir a nota no cálculo da média de vendas", ex);
        }
    }

    /** O débito de ICMS-ST (EST_NF_ICMS_ST_RET, TP_NF 1) dos itens que usaram o crédito das entradas. */
    public void addDebitoSubsTrib(NotaFiscal nf) throws RetornoException {
        try {
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                if (item.getCreditoIcmsST() != null && item.getVlrIcmsRet().signum() > 0) {
                    executar("INSERT INTO [EST_NF_ICMS_ST_RET] ([CD_EMP], [CD_FILIAL], [TP_NF], [CD_NF], [CD_PROD], [QT_IT], [VLR_BASE_ICMS_RET], [VLR_ICMS_RET]) VALUES (?, ?, 1, ?, ?, ?, ?, ?)",
                            nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), item.getCdProd(), item.getQtIt(),
                            item.getVlrBaseIcmsRet(), item.getVlrIcmsRet());
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir o débito de ICMS-ST da nota de saída", ex);
        }
    }

    /**
     * O crédito unitário de ICMS-ST do produto na filial: a base e o ICMS retidos da última
     * entrada que o creditou, divididos pela quantidade; null quando não há crédito.
     */
    public Imposto getCreditoIcmsSubstTributaria(NotaFiscalItem item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT QT_IT, VLR_BASE_ICMS_RET, VLR_ICMS_RET FROM EST_NF_ICMS_ST_RET ");
            sql.append("WHERE  CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ? AND TP_NF = 0 AND QT_IT > 0 ORDER BY CD_NF DESC");
            pstmt = conexao.getConexaoPrincipal().prepareStatement(sql.toString());
            pstmt.setInt(1, item.getCdEmp());
            pstmt.setInt(2, item.getCdFilial());
            pstmt.setInt(3, item.getCdProd());
            resultSet = pstmt.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            BigDecimal qtde = resultSet.getBigDecimal("QT_IT");
            Imposto credito = new Imposto();
            credito.setVlrBaseIcmsRetido(resultSet.getBigDecimal("VLR_BASE_ICMS_RET").divide(qtde, 4, RoundingMode.HALF_UP));
            credito.setVlrIcmsRetido(resultSet.getBigDecimal("VLR_ICMS_RET").divide(qtde, 4, RoundingMode.HALF_UP));
            return credito;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar o crédito de ICMS-ST do produto %d", item.getCdProd()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /** O vínculo com a nota da outra ponta, na tabela do sentido do vínculo. */
    public void vincNotaSaida(NotaFiscal nf) throws RetornoException {
        try {
            executar("INSERT INTO [" + nf.getCdNfToVinculo().name() + "] ([CD_EMP], [CD_FILIAL], [CD_NF_SAI], [CD_NF_ENT]) VALUES (?, ?, ?, ?)",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), nf.getCdNfVinculo());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao vincular a nota de saída", ex);
        }
    }

    /** A devolução de todos os itens da nota à nota de entrada vinculada (EST_NF_ENT_IT_DEVOLUCAO). */
    public void vincularDevolucao(NotaFiscal nf) throws RetornoException {
        NotaFiscalDao notaFiscalDao = new NotaFiscalDao(conexao);
        int cdNfEnt = nf.getCdNfVinculo();
        for (NotaFiscalItem nfi : nf.getNotaFiscalItens()) {
            ItemVinculoNota item = new ItemVinculoNota();
            item.setCdEmp(nf.getCdEmp());
            item.setCdFilial(nf.getCdFilial());
            item.setCdNfEnt(cdNfEnt);
            item.setCdProd(nfi.getCdProd());
            item.setQtIt(nfi.getQtIt());
            if (notaFiscalDao.existeVincularDevolucao(cdNfEnt, item)) {
                notaFiscalDao.vincularDevolucaoUpdate(cdNfEnt, item);
            } else {
                notaFiscalDao.vincularDevolucaoAdd(cdNfEnt, item);
            }
        }
    }

    /** O crédito do fornecedor destinatário da devolução: o valor da nota (PG_FORN_CREDITO). */
    public void addCreditoFornecedor(NotaFiscal nf) throws RetornoException {
        try {
            executar("INSERT INTO [PG_FORN_CREDITO] ([CD_EMP], [CD_FILIAL], [CD_FORN], [CD_NF], [VLR_CREDITO], [DT_CAD]) VALUES (?, ?, ?, ?, ?, GETDATE())",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getDestinatario().getCodigo(), nf.getCreditoNotaFiscal().getCdNf(), nf.getCreditoNotaFiscal().getVlrNf());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir o crédito do fornecedor", ex);
        }
    }

    /** O orçamento do televendas do pedido da nota (TELE_ORC_EST_PED_VD), 0 quando não é uma venda do televendas. */
    public int getVendaTelevendas(NotaFiscal nf) throws RetornoException {
        if (nf.getNotaSaida() == null) {
            return 0;
        }
        return consultar("SELECT CD_ORC FROM TELE_ORC_EST_PED_VD WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?", 0,
                nf.getCdEmp(), nf.getCdFilial(), nf.getNotaSaida().getCdPed());
    }

    /** Se o orçamento é faturado fora do sistema (TELE_ORC.FLAG_FATURAMENTO_EXTERNO 1). */
    public boolean isFaturamentoExterno(int vendaTelevendas) throws RetornoException {
        return consultar("SELECT FLAG_FATURAMENTO_EXTERNO FROM TELE_ORC WHERE CD_ORC = ?", 0, vendaTelevendas) == 1;
    }

    /** Se o orçamento veio do e-commerce (TELE_ORC.FLAG_ECOMMERCE 1). */
    public boolean isVendaOrigemEcommerce(int cdOrc) throws RetornoException {
        return consultar("SELECT FLAG_ECOMMERCE FROM TELE_ORC WHERE CD_ORC = ?", 0, cdOrc) == 1;
    }

    /** Se algum pedido do orçamento ainda está pendente de faturamento. */
    public boolean isNotaPendenteEmissao(int vendaTelevendas) throws RetornoException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) FROM TELE_ORC_EST_PED_VD T ");
        sql.append("       INNER JOIN EST_PED_VD P ON P.CD_EMP = T.CD_EMP AND P.CD_FILIAL = T.CD_FILIAL AND P.CD_PED = T.CD_PED ");
        sql.append("WHERE  T.CD_ORC = ? AND P.STS_PED = ?");
        return consultar(sql.toString(), 0, vendaTelevendas, ESituacaoPedido.PENDENTE.ordinal()) > 0;
    }

    /** Se o orçamento ainda está na etapa de faturamento (o parâmetro TELE_CD_ETAPA_FATURAMENTO). */
    public boolean isEtapaValida(int vendaTelevendas) throws RetornoException {
        int etapaFaturamento = new CadastraParAplicacao(conexao).getParamEmpresa(1, "TELE_CD_ETAPA_FATURAMENTO", 0);
        return consultar("SELECT CD_ETAPA FROM TELE_ORC WHERE CD_ORC = ?", -1, vendaTelevendas) == etapaFaturamento;
    }

    /** Passa o orçamento para a etapa de nota emitida (o parâmetro TELE_CD_ETAPA_NF_EMITIDA), com o histórico. */
    public void addNFVendaEtapaTelevendas(int vendaTelevendas, int cdUsu) throws RetornoException {
        int etapa = new CadastraParAplicacao(conexao).getParamEmpresa(1, "TELE_CD_ETAPA_NF_EMITIDA", 0);
        try {
            executar("UPDATE [TELE_ORC] SET [CD_ETAPA] = ? WHERE [CD_ORC] = ?", etapa, vendaTelevendas);
            executar("INSERT INTO [TELE_ORC_ETAPA] ([CD_ORC], [CD_ETAPA], [CD_USU], [DT_CAD]) VALUES (?, ?, ?, GETDATE())", vendaTelevendas, etapa, cdUsu);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao alterar a etapa do orçamento %d", vendaTelevendas), ex);
        }
    }

    /** O pedido de venda da nota. */
    public void vincPedidoNotaSaida(NotaFiscalPedido pedido) throws RetornoException {
        try {
            executar("UPDATE [EST_NF_SAI] SET [CD_PED] = ? WHERE [CD_EMP] = ? AND [CD_FILIAL] = ? AND [CD_NF] = ?",
                    pedido.getCdPed(), pedido.getCdEmp(), pedido.getCdFilial(), pedido.getCdNf());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao vincular a nota de saída ao pedido", ex);
        }
    }

    /** A nota na fila de emissão da NF-e (EST_NF_SAI_PEND). */
    public void addPendencia(NotaFiscal nf) throws RetornoException {
        try {
            executar("INSERT INTO [EST_NF_SAI_PEND] ([CD_EMP], [CD_FILIAL], [CD_NF], [DT_CAD]) VALUES (?, ?, ?, GETDATE())",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir a pendência de emissão da nota", ex);
        }
    }

    /** As duplicatas já geradas para o pedido da nota (RC_DEB_EST_PED_VD), vazias quando não há. */
    public Collection<DocumentoPagementoRecebimento> getDuplicatasPedidoAnterior(NotaFiscal nf) throws RetornoException {
        Collection<DocumentoPagementoRecebimento> duplicatas = new ArrayList<>();
        if (nf.getNotaSaida() == null) {
            return duplicatas;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            pstmt = conexao.getConexaoPrincipal().prepareStatement("SELECT NR_DP, ANO FROM RC_DEB_EST_PED_VD WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?");
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();
            while (resultSet.next()) {
                PagamentoDuplicata duplicata = new PagamentoDuplicata();
                duplicata.setCdEmp(nf.getCdEmp());
                duplicata.setCdFilial(nf.getCdFilial());
                duplicata.setNrDp(resultSet.getInt("NR_DP"));
                duplicata.setAno(resultSet.getInt("ANO"));
                duplicatas.add(duplicata);
            }
            return duplicatas;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao buscar as duplicatas do pedido da nota", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
