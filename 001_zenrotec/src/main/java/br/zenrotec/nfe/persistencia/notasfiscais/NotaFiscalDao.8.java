package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads lots and installments for a NotaFiscal, either from a provisional Danfe entry or from the
 * outgoing transfer note, using the main connection. SQL errors are rethrown as RetornoException,
 * and cursors are always closed in finally.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Folds each product's indTotal=0 line into its indTotal=1 line, summing quantity and all
     * value fields, then drops the folded lines. The list must be mutable because it is edited in
     * place. Products with a single line, or with lines of only one indTotal value, are left as
     * they are.
     */
    private void ajustarItensIndTotalDiferentes(List<NotaFiscalItem> items) {
        // Agrupa os itens pelo código do produto (cdProd)
        Map<Integer, List<NotaFiscalItem>> agrupados = items.stream().
                collect(Collectors.groupingBy(Item::getCdProd));

        List<NotaFiscalItem> itensParaRemover = new ArrayList<>();

        for (Map.Entry<Integer, List<NotaFiscalItem>> entry : agrupados.entrySet()) {
            List<NotaFiscalItem> grupo = entry.getValue();

            if (grupo.size() < 2) {
                continue; // Pular grupos com menos de 2 itens
            }

            // Verificar se existe pelo menos um item com indTotal=1 e um com indTotal=0
            NotaFiscalItem itemInd1 = grupo.stream()
                    .filter(i -> i.getIndTotal() == 1)
                    .findFirst()
                    .orElse(null);

            // Only the first indTotal=1 item and the first indTotal=0 item of each product are
            // merged; any further indTotal=0 items for the same cdProd stay in the list untouched.
            NotaFiscalItem itemInd0 = grupo.stream()
                    .filter(i -> i.getIndTotal() == 0)
                    .findFirst()
                    .orElse(null);

            // Se existem ambos os tipos dentro do mesmo grupo
            if (itemInd1 != null && itemInd0 != null) {
                // Mover qtIt do item indTotal=0 para qtItIndTotalZero no item indTotal=1
                itemInd1.setQtItIndTotalZero(itemInd0.getQtIt());

                // Somar a quantidade do item indTotal=0 no item indTotal=1
                itemInd1.setQtIt(itemInd1.getQtIt().add(itemInd0.getQtIt()));

                // Somar os valores de despesas, descontos e impostos
                itemInd1.setVlrOutrasDespesas(itemInd1.getVlrOutrasDespesas().add(itemInd0.getVlrOutrasDespesas()));
                // add is called on and with each value of both items, so none of these fields may
                // be null.
                itemInd1.setVlrDesc(itemInd1.getVlrDesc().add(itemInd0.getVlrDesc()));
                itemInd1.setVlrDescFinan(itemInd1.getVlrDescFinan().add(itemInd0.getVlrDescFinan()));
                itemInd1.setVlrBaseIcms(itemInd1.getVlrBaseIcms().add(itemInd0.getVlrBaseIcms()));
                itemInd1.setVlrBaseSubs(itemInd1.getVlrBaseSubs().add(itemInd0.getVlrBaseSubs()));
                itemInd1.setVlrIcmsSubs(itemInd1.getVlrIcmsSubs().add(itemInd0.getVlrIcmsSubs()));
                itemInd1.setVlrIcmsIt(itemInd1.getVlrIcmsIt().add(itemInd0.getVlrIcmsIt()));
                itemInd1.setVlrIpi(itemInd1.getVlrIpi().add(itemInd0.getVlrIpi()));
                itemInd1.setVlrFreteIt(itemInd1.getVlrFreteIt().add(itemInd0.getVlrFreteIt()));
                itemInd1.setVlrBasePis(itemInd1.getVlrBasePis().add(itemInd0.getVlrBasePis()));
                itemInd1.setVlrPis(itemInd1.getVlrPis().add(itemInd0.getVlrPis()));
                itemInd1.setVlrCredBaseSn(itemInd1.getVlrCredBaseSn().add(itemInd0.getVlrCredBaseSn()));
                itemInd1.setVlrCredIcmsSn(itemInd1.getVlrCredIcmsSn().add(itemInd0.getVlrCredIcmsSn()));
                itemInd1.setVlrIcmsRet(itemInd1.getVlrIcmsRet().add(itemInd0.getVlrIcmsRet()));
                itemInd1.setVlrBaseIcmsRet(itemInd1.getVlrBaseIcmsRet().add(itemInd0.getVlrBaseIcmsRet()));
                itemInd1.setVlrBaseCofins(itemInd1.getVlrBaseCofins().add(itemInd0.getVlrBaseCofins()));
                itemInd1.setVlrCofins(itemInd1.getVlrCofins().add(itemInd0.getVlrCofins()));
                itemInd1.setVlrIcmsDesonerado(itemInd1.getVlrIcmsDesonerado().add(itemInd0.getVlrIcmsDesonerado()));
                itemInd1.setVlrIcmsOP(itemInd1.getVlrIcmsOP().add(itemInd0.getVlrIcmsOP()));
                itemInd1.setVlrIcmsDiferimento(itemInd1.getVlrIcmsDiferimento().add(itemInd0.getVlrIcmsDiferimento()));
                itemInd1.setVlrBaseFecop(itemInd1.getVlrBaseFecop().add(itemInd0.getVlrBaseFecop()));
                itemInd1.setVlrBaseFecopSt(itemInd1.getVlrBaseFecopSt().add(itemInd0.getVlrBaseFecopSt()));
                itemInd1.setVlrBaseFecopStRet(itemInd1.getVlrBaseFecopStRet().add(itemInd0.getVlrBaseFecopStRet()));
                itemInd1.setVlrFecop(itemInd1.getVlrFecop().add(itemInd0.getVlrFecop()));
                itemInd1.setVlrFecopSt(itemInd1.getVlrFecopSt().add(itemInd0.getVlrFecopSt()));
                itemInd1.setVlrFecopStRet(itemInd1.getVlrFecopStRet().add(itemInd0.getVlrFecopStRet()));
                itemInd1.setVlrIcmsSubstituto(itemInd1.getVlrIcmsSubstituto().add(itemInd0.getVlrIcmsSubstituto()));

                // Juntar as conversões e os lotes, sem repetir os já presentes
                itemInd0.getConversaoEmb().forEach(conv -> {
                    // Duplicates are detected with equals, so only entries not already on the
                    // indTotal=1 item are appended.
                    if (!itemInd1.getConversaoEmb().contains(conv)) {
                        itemInd1.getConversaoEmb().add(conv);
                    }
                });

                itemInd0.getLotes().forEach(l -> {
                    if (!itemInd1.getLotes().contains(l)) {
                        itemInd1.getLotes().add(l);
                    }
                });

                // Marcar o item indTotal=0 para remoção
                itensParaRemover.add(itemInd0);
            }
        }

        // Remover todos os itens indTotal=0 que foram mesclados
        items.removeAll(itensParaRemover);
    }

    /**
     * Pega lotes de saída à transferência no banco de dados.
     *
     * @throws RetornoException Se houver erro ao pegar lotes de saída
     */
    private List<Lote> getLotesSaidaTransf(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP, ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL, ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE, ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_PROD, ");
            sql.append("\tEST_PROD_CPL_LOTE.NR_LOTE, ");
            sql.append("\tEST_PROD_CPL_LOTE.DT_VALID, ");
            sql.append("\tEST_PROD_CPL_LOTE.DT_FABR, ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.QTDE_PROD ");
            sql.append(" FROM ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE ");
            sql.append("\tINNER JOIN EST_PROD_CPL_LOTE ON ");
            sql.append("\t\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = EST_PROD_CPL_LOTE.CD_EMP ");
            sql.append("\t\tAND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = EST_PROD_CPL_LOTE.CD_FILIAL ");
            sql.append("\t\tAND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE = EST_PROD_CPL_LOTE.CD_LOTE ");
            sql.append(" WHERE ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = ? ");
            sql.append("\tAND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = ? ");
            sql.append("\tAND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setLong(2, nf.getCdFilialNfSai());
            // CD_NF is bound from the provisional Danfe control number, as in getFaturasTransf,
            // while the filial comes from the outgoing note.
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            // The rows are copied into a list before returning, because the finally block closes
            // the result set.
            return setObjetoLotesSaida(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar os lotes da saída de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Column names must match the aliases in getLotesSaidaTransf. Returns an empty list when there
     * are no rows.
     */
    private List<Lote> setObjetoLotesSaida(ResultSet rs) throws SQLException {
        List<Lote> lotesSaida = new ArrayList<>();

        while (rs.next()) {
            Lote lote = new Lote();
            lote.setCodigoEmp(rs.getInt("CD_EMP"));
            lote.setCodigoFilial(rs.getInt("CD_FILIAL"));
            lote.setCodigoLote(rs.getInt("CD_LOTE"));
            lote.setCodigoItem(rs.getInt("CD_PROD"));
            lote.setNumeroLote(rs.getString("NR_LOTE"));
            lote.setValidadeLote(rs.getDate("DT_VALID"));
            lote.setFabricacaoLote(rs.getDate("DT_FABR"));
            lote.setQuantidade(rs.getInt("QTDE_PROD"));
            lotesSaida.add(lote);
        }
        return lotesSaida;
    }

    /**
     * Pega lotes da entrada da Danfe provisório no banco de dados.
     *
     * @throws RetornoException Se houver erro ao pegar lotes do Danfe provisório
     */
    private List<Lote> getLotesEntradaDanfe(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        List<Lote> retorno = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("\tDANFE.CD_EMP, DANFE.CD_FILIAL, ");
            sql.append("        NULL as CD_LOTE,");
            // DT_FABRIC and LOTE_QLOTE differ from the names read by setObjetoLotesSaida, so this
            // loop reads its own columns instead of sharing that mapper.
            sql.append("\tITENS.CD_PROD, LOTE.NR_LOTE, LOTE.DT_VALID, ");
            sql.append("\tLOTE.DT_FABRIC, LOTE.LOTE_QLOTE");
            sql.append(" FROM ");
            sql.append("\tEST_NF_ENT_DANFE_PROVISORIO DANFE");

            sql.append("    INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS ITENS ");
            sql.append("\tON DANFE.CD_CTR = ITENS.CD_CTR");

            // Inner joins mean that items without lot rows produce no Lote at all.
            sql.append("    INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS_LOTE LOTE ");
            sql.append("\tON ITENS.CD_CTR = LOTE.CD_CTR_DANFE AND ITENS.CD_CTR_IT = LOTE.CD_CTR_IT");
            sql.append(" WHERE ");
            sql.append("\tDANFE.CD_EMP = ? ");
            sql.append("\tAND DANFE.CD_FILIAL = ? ");
            sql.append("\tAND DANFE.CD_CTR = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            // Unlike the transfer queries, this one filters by the note's own filial, not the
            // outgoing-note filial.
            pstmt.setLong(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            resultSet = pstmt.executeQuery();

            retorno = new ArrayList<>();

            while (resultSet.next()) {
                Lote lote = new Lote();
                lote.setCodigoEmp(resultSet.getInt("CD_EMP"));
                lote.setCodigoFilial(resultSet.getInt("CD_FILIAL"));
                // CD_LOTE is selected as NULL here, and getInt returns 0 for SQL NULL, so every
                // lot from this query has codigoLote 0.
                lote.setCodigoLote(resultSet.getInt("CD_LOTE"));
                lote.setCodigoItem(resultSet.getInt("CD_PROD"));
                lote.setNumeroLote(resultSet.getString("NR_LOTE"));
                lote.setValidadeLote(resultSet.getDate("DT_VALID"));
                lote.setFabricacaoLote(resultSet.getDate("DT_FABRIC"));
                lote.setQuantidade(resultSet.getInt("LOTE_QLOTE"));
                retorno.add(lote);
            }

            return retorno;

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar os lotes de Danfe Provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Pega as faturas do Danfe Provisório no banco de dados.
     *
     * @throws RetornoException Se houver erro ao obter Faturas.
     */
    private Collection<DebitoCredito> getFaturas(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The column aliases match those of getFaturasTransf so that setObjetoFaturas can map
            // both result sets.
            sql.append("SELECT CD_CTR_TITULO AS PARC, NR_TITULO, DT_VENCTO, VLR_TITULO, VLR_DESC, 0 AS COB,  ");
            // VLR_ORIGINAL falls back to VLR_TITULO when it is null or not positive. For example,
            // NULL original with a 150.00 title gives 150.00, while an original of 120.00 is kept.
            sql.append(" CASE WHEN ISNULL(VLR_ORIGINAL,0) > 0 THEN ISNULL(VLR_ORIGINAL,0) ELSE VLR_TITULO END AS VLR_ORIGINAL ");
            sql.append("  FROM EST_NF_ENT_DANFE_PROVISORIO_DUPLICATA ");
            // The filter is on the control number alone, and there is no ORDER BY, so installment
            // order depends on the database.
            sql.append("WHERE  CD_CTR = ?  ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoFaturas(resultSet, nf);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar faturas do danfe provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Pega as faturas da saída da nota à transferência.
     *
     * @throws RetornoException Se houver erro ao obter Faturas.
     */
    private Collection<DebitoCredito> getFaturasTransf(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT RC_DEB_EST_NF_SAI.CD_NF AS NR_TITULO, ");
            sql.append("       RC_DEB.PARC, ");
            sql.append("       RC_DEB.DT_VENCTO, ");
            sql.append("       RC_DEB.VLR_DP           AS VLR_TITULO, ");
            sql.append("       RC_DEB.COB, ");
            // Discount and original value are constant 0 here so that the column set matches
            // getFaturas.
            sql.append("       0                       AS VLR_DESC, ");
            sql.append("       0                       AS VLR_ORIGINAL ");
            sql.append("FROM   RC_DEB_EST_NF_SAI ");
            sql.append("       INNER JOIN RC_DEB_DUP_NR_CTR ");
            sql.append("               ON RC_DEB_EST_NF_SAI.CD_EMP = RC_DEB_DUP_NR_CTR.CD_EMP ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.CD_FILIAL = RC_DEB_DUP_NR_CTR.CD_FILIAL ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.NR_DP = RC_DEB_DUP_NR_CTR.NR_DP ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.ANO = RC_DEB_DUP_NR_CTR.ANO ");
            sql.append("       INNER JOIN RC_DEB ");
            sql.append("               ON RC_DEB_DUP_NR_CTR.CD_EMP = RC_DEB.CD_EMP ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.CD_FILIAL = RC_DEB.CD_FILIAL ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.NR_DP = RC_DEB.NR_DP ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.ANO = RC_DEB.ANO ");
            // The company code is fixed in the SQL rather than bound, so only two parameters
            // exist: filial at index 1 and note number at index 2.
            sql.append("WHERE  RC_DEB_EST_NF_SAI.CD_EMP = 1 ");
            sql.append("       AND RC_DEB_EST_NF_SAI.CD_FILIAL = ? ");
            sql.append("       AND RC_DEB_EST_NF_SAI.CD_NF = ? ");
            // Installments come back in PARC order.
            sql.append("ORDER  BY RC_DEB.PARC ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, nf.getCdFilialNfSai());
            pstmt.setLong(2, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoFaturas(resultSet, nf);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar faturas do danfe provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
