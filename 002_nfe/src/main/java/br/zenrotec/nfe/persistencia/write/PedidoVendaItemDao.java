/*
 * Writes the items of one sales order and each item's lot allocations. add binds every item to one
 * prepared INSERT and sends them as a single batch, then calls addLotes. For each item, addLotes
 * first passes the lots to LoteDao.addAll through addLoteSistema, then records the item-to-lot
 * quantities with addLote. Company, branch, order number and product are read from each item, so
 * the caller must set cdPed on every item before add runs, as PedidoVendaDao does.
 */
package br.zenrotec.nfe.persistencia.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.write.PedidoVendaItem;
import br.zenrotec.nfe.persistencia.notasfiscais.LoteDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class PedidoVendaItemDao extends ObjetoDAO {

    public PedidoVendaItemDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * One statement is prepared and reused. Each loop pass rebinds all 30 parameters before
     * addBatch, so no value carries over from the previous item. Lots are written only after
     * executeBatch returns, so a failing item insert stops before any lot is written.
     */
    public void add(Collection<PedidoVendaItem> pvis) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO [dbo].[EST_PED_VD_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_PED], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [QT_IT], ");
            sql.append("             [VLR_IT], ");
            sql.append("             [VLR_DESC], ");
            sql.append("             [QT_EST_ANT], ");
            sql.append("             [PERC_IPI], ");
            sql.append("             [PERC_DESC], ");
            sql.append("             [VLR_ICMS_SUBS_FUT], ");
            sql.append("             [VLR_PROD_PED], ");
            sql.append("             [VLR_SUFRAMA], ");
            sql.append("             [ORD_GRAVA], ");
            sql.append("             [PERC_DESC_CTR], ");
            sql.append("             [PERC_COMI], ");
            sql.append("             [PERC_COMI_CTR], ");
            sql.append("             [VALIDADE], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_IMPOSTO_REA], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_OUTROS_IT], ");
            sql.append("             [VLR_CUSTO_ACERTO], ");
            sql.append("             VLR_ICMS_DESONERADO, ");
            sql.append("             ICMS_DESONERADO_MOTIVO, ");
            sql.append("             ALIQ_ICMS_ENTRADA,  ");
            sql.append("             VLR_CUSTO_PROD_ORIG,  ");
            sql.append("             CD_BENEF )");
            sql.append("VALUES      (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? )");

            pstmt = connection.prepareStatement(sql.toString());
            for (PedidoVendaItem pvi : pvis) {
                pstmt.setInt(1, pvi.getCdEmp());
                pstmt.setInt(2, pvi.getCdFilial());
                pstmt.setInt(3, pvi.getCdPed());
                pstmt.setInt(4, pvi.getCdProd());
                pstmt.setBigDecimal(5, pvi.getQtIt());
                pstmt.setBigDecimal(6, pvi.getVlrIt());
                pstmt.setBigDecimal(7, pvi.getVlrDesc());
                pstmt.setBigDecimal(8, pvi.getQtEstAnt());
                pstmt.setBigDecimal(9, pvi.getPercIpi());
                pstmt.setBigDecimal(10, pvi.getPercDesc());
                pstmt.setBigDecimal(11, pvi.getVlrIcmsSubsFut());
                // VLR_PROD_PED is bound from getVlrIt, the same value that goes into VLR_IT.
                pstmt.setBigDecimal(12, pvi.getVlrIt());
                pstmt.setBigDecimal(13, pvi.getVlrSuframa());
                pstmt.setInt(14, pvi.getOrdGrava());
                pstmt.setBigDecimal(15, pvi.getPercDescCtr());
                pstmt.setBigDecimal(16, pvi.getPercComi());
                pstmt.setBigDecimal(17, pvi.getPercComiCtr());
                pstmt.setInt(18, pvi.getValidade());
                // getTributacao must be non-null for every item, and only its tax code is stored.
                pstmt.setInt(19, pvi.getTributacao().getCdTrib());
                pstmt.setBigDecimal(20, pvi.getVlrPmc());
                pstmt.setBigDecimal(21, pvi.getVlrImpostoRea());
                pstmt.setBigDecimal(22, pvi.getVlrIcmsSubs());
                pstmt.setBigDecimal(23, pvi.getVlrIcmsRet());
                pstmt.setBigDecimal(24, pvi.getVlrOutrosIt());
                pstmt.setBigDecimal(25, pvi.getVlrCustoAcerto());

                pstmt.setBigDecimal(26, pvi.getVlrIcmsDesonerado());
                pstmt.setInt(27, pvi.getIcmsDesoneradoMotivo());

                pstmt.setBigDecimal(28, pvi.getAliqIcmsEntrada());
                pstmt.setBigDecimal(29, pvi.getVlrCustoProdOrig());

                pstmt.setString(30, pvi.getCdBenef());

                pstmt.addBatch();
            }

            pstmt.executeBatch();

            // Runs after the item batch so the lot rows refer to items already inserted.
            addLotes(pvis);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir itens do pedido", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Handles one item at a time, writing its system lot records before its link rows. Each call
     * opens and closes its own statement, so an order with n items makes n LoteDao.addAll calls
     * and n link batches.
     */
    public void addLotes(Collection<PedidoVendaItem> items) throws RetornoException {
        for (PedidoVendaItem nti : items) {
            addLoteSistema(nti);
            addLote(nti);
        }
    }

    /**
     * Stamps the item's company and branch onto each lot in place before saving, which modifies
     * the lots in the item's own collection. A fresh LoteDao is built per item on the same
     * conexao, and getLotes must not return null or the loop throws.
     */
    public void addLoteSistema(PedidoVendaItem item) throws RetornoException {
        LoteDao loteDao = new LoteDao(conexao);
        Collection<Lote> lotes = item.getLotes();
        for (Lote lote : lotes) {
            lote.setCodigoEmp(item.getCdEmp());
            lote.setCodigoFilial(item.getCdFilial());
        }

        loteDao.addAll(lotes);
    }

    /**
     * Inserts one row per lot with the lot's quantity. Every row of one call shares CD_EMP,
     * CD_FILIAL, CD_PED and CD_PROD taken from the item, and rows differ only in CD_LOTE and
     * QTDE_PROD.
     */
    public void addLote(PedidoVendaItem item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Collection<Lote> ls = item.getLotes();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO [EST_PED_VD_IT_EST_PROD_CPL_LOTE] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_PED], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_LOTE], ");
            sql.append("             [QTDE_PROD]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            for (Lote lote : ls) {
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, item.getCdPed());
                pstmt.setInt(4, item.getCdProd());
                pstmt.setInt(5, lote.getCodigoLote());
                // The quantity is bound with setLong, so the column receives a whole number.
                pstmt.setLong(6, lote.getQuantidade());
                pstmt.addBatch();
            }

            pstmt.executeBatch();

        } catch (SQLException ex) {
            // Any JDBC error here surfaces to add's caller as a RetornoException, after the item
            // rows have already been batched in.
            throw new RetornoException("Erro ao incluir lotes do item", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
