package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;

/**
 * Data access for fiscal notes. Each public operation wraps any SQLException in a RetornoException
 * with a message naming the note or item involved, and cursors are closed through fecharCursores
 * in finally.
 */
public class NotaFiscalDao extends ObjetoDAO {
    
    private void addReceitaItens(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO [EST_NF_SAI_IT_RECEITA] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_IT], ");
            sql.append("             [CD_MEDICO_REC], ");
            sql.append("             [NR_RECEITA], ");
            sql.append("             [DT_RECEITA]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            // Only items carrying a receita join the batch. If none do, an empty batch is
            // executed.
            for (NotaFiscalItem item : itens) {
                if (item.getReceita() != null) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    // CD_NF comes from the credit note (getCreditoNotaFiscal), not from a field of
                    // nf itself.
                    pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, item.getSeqItem());
                    pstmt.setInt(6, item.getReceita().getMedicoReceita().getCdCtr());
                    pstmt.setLong(7, item.getReceita().getNumeroReceita());
                    pstmt.setDate(8, this.toSqlDate(item.getReceita().getDataReceita()));

                    pstmt.addBatch();
                }
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir receita nos itens", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void vincularDevolucaoAdd(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Date dateDB = this.getDateDB();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PROD, ");
            sql.append("             QTDE_PROD, ");
            sql.append("             QTDE_PROD_DEVO_GERADA, ");
            sql.append("             DT_DEVOLUCAO) ");
            // QTDE_PROD is always written as 0. The returned quantity goes only into
            // QTDE_PROD_DEVO_GERADA.
            sql.append("VALUES     (?, ?, ?, ?, 0, ?, ?) ");

            PreparedStatement ps = connection.prepareStatement(sql.toString());
            ps.setInt(1, item.getCdEmp());
            ps.setInt(2, item.getCdFilial());
            ps.setInt(3, cdNf);
            ps.setInt(4, item.getCdProd());
            ps.setBigDecimal(5, item.getQtIt());
            ps.setDate(6, super.toSqlDate(dateDB));

            ps.execute();

        } catch (SQLException ex) {
            // For error code 547 the message says the returned product was not found in the entry
            // note, and the SQLException is not attached as the cause. Any other code keeps the
            // cause.
            if (ex.getErrorCode() == 547) {
                throw new RetornoException(String.format("Erro ao adicionar vinculo devolução com Nota de Entrada\n"
                        + "Produto devolvido[%s] não encontrado na nota de entrada", item));                       
            } else {
                throw new RetornoException(String.format("Erro ao adicionar vinculo devolução com Nota de Entrada\n"
                        + "Produto devolvido[%s]", item), ex);            
            }
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void vincularDevolucaoUpdate(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Date dateDB = this.getDateDB();
            StringBuilder sql = new StringBuilder();

            // The quantity is overwritten, not added to, and DT_DEVOLUCAO moves to the current
            // getDateDB date. No matching row means nothing is changed and no error is raised.
            sql.append("UPDATE EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("SET    QTDE_PROD_DEVO_GERADA = ?, ");
            sql.append("       DT_DEVOLUCAO = ? ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND CD_PROD = ? ");

            PreparedStatement ps = connection.prepareStatement(sql.toString());
            ps.setBigDecimal(1, item.getQtIt());
            ps.setDate(2, super.toSqlDate(dateDB));
            ps.setInt(3, item.getCdEmp());
            ps.setInt(4, item.getCdFilial());
            ps.setInt(5, cdNf);
            ps.setInt(6, item.getCdProd());

            ps.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar vinculo devolução com Nota de Entrada CD_NF[" + cdNf + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public boolean existeVincularDevolucao(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT 1 FROM EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND CD_PROD = ? ");

            PreparedStatement ps = connection.prepareStatement(sql.toString());
            ps.setInt(1, item.getCdEmp());
            ps.setInt(2, item.getCdFilial());
            ps.setInt(3, cdNf);
            ps.setInt(4, item.getCdProd());

            // True when at least one row matches. The values in the row are not read.
            return ps.executeQuery().next();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe vinculo devolução com Nota de Entrada CD_NF[" + cdNf + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void addItensVunculadoEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Collection<ItemVinculoNota> itemVinculoNota = nf.getItemVinculoNota();
            StringBuilder sql = new StringBuilder();

            // The same four values are bound twice: parameters 1 to 4 feed the existence check and
            // 5 to 8 feed the insert. Several items pointing to the same entry note therefore
            // still leave a single EST_NF_ENT_NF_SAI row per company, branch, outgoing note and
            // entry note.
            sql.append("IF NOT EXISTS (SELECT CD_EMP FROM EST_NF_ENT_NF_SAI WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF_SAI = ? AND CD_NF_ENT = ?) ");
            sql.append("BEGIN ");
            sql.append("INSERT INTO [EST_NF_ENT_NF_SAI] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF_SAI], ");
            sql.append("             [CD_NF_ENT]) ");
            sql.append("VALUES      (?, ?, ?, ?) ");
            sql.append("END ");

            pstmt = connection.prepareStatement(sql.toString());

            for (ItemVinculoNota item : itemVinculoNota) {
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(4, item.getCdNfEnt());

                pstmt.setInt(5, item.getCdEmp());
                pstmt.setInt(6, item.getCdFilial());
                pstmt.setInt(7, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(8, item.getCdNfEnt());

                pstmt.addBatch();
            }

            pstmt.executeBatch();

            // Adiciona previamente os itens vinculados por nota de entrada
            sql = new StringBuilder();
            sql.append("INSERT INTO [EST_NF_ENT_NF_SAI_EST_PROD] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF_ENT], ");
            sql.append("             [CD_NF_SAI], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [QT_IT]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.clearBatch();

            for (ItemVinculoNota item : itemVinculoNota) {
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, item.getCdNfEnt());
                pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(5, item.getCdProd());
                pstmt.setBigDecimal(6, item.getQtIt());

                pstmt.addBatch();
            }

            pstmt.executeBatch();

            // The two batches above used each item's own company and branch. From here on, the
            // note's values are written into the item objects and used for the return rows.
            for (ItemVinculoNota item : itemVinculoNota) {
                item.setCdEmp(nf.getCdEmp());
                item.setCdFilial(nf.getCdFilial());

                // Return rows are keyed by the entry note (getCdNfEnt), not by the outgoing note.
                // An existing row gets its quantity replaced; otherwise a new row is inserted.
                if (this.existeVincularDevolucao(item.getCdNfEnt(), item)) {
                    this.vincularDevolucaoUpdate(item.getCdNfEnt(), item);
                } else {
                    this.vincularDevolucaoAdd(item.getCdNfEnt(), item);
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir receita nos itens", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void deletePendenciaGerarDare(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("DELETE FROM EST_NF_ENT_DAR_PEND ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // The DELETE key is the note's getCdCtrDanfeProvisorio value, bound as a long.
            // Matching no row is not an error.
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao excluir nota de entrada da NFe CD_NF[" + cnf.getCdNf() + "] da pendênica de geração de dare", ex);

        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void doEnviarNotaIntegracaoManufatura(NotaFiscal nfe) throws RetornoException {        
        final CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        
        // The conditions are checked in order and stop at the first one that fails. The item scan
        // runs only when the first parameter equals "1" and the branch parameter is not equal to
        // "0".
        if (cpa.existeParamEquals(nfe.getCdEmp(), "UTILIZA_INTREGRACAO_PRODUCAO_TERCEIROS", "1") &&
            !cpa.existeParamEquals(nfe.getCdEmp(), "FILIAL_INTREGRACAO_PRODUCAO_TERCEIROS", "0") &&
            this.existeItemInsumo(nfe)) {
            
            long startTimeLocal = System.currentTimeMillis();
            
            this.addNotaFiscalPendenciaIntegracao(nfe);
            
            long endTimeLocal = System.currentTimeMillis();

            // Elapsed milliseconds over 1000 as float. For example, 1250 ms prints as [1.250]
            // seconds.
            System.out.println(String.format("Tempo gasto para adicionar nota fiscal para pendencia de integracao com manufatura - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        }
    }
    
    public boolean existeItemInsumo(NotaFiscal nfe) throws RetornoException {
        // Stops at the first item with tpProd 1. An empty item list returns false.
        for (NotaFiscalItem nfi : nfe.getNotaFiscalItens()) {
            if (nfi.getTpProd() == 1) {
                return true;
            }
        }
        return false;
    }

    public void addNotaFiscalPendenciaIntegracao(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        PreparedStatement pstmt1 = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO [DBO].[EST_NF_ENT_PEND_ENV_INTEGRACAO] ");
            sql.append("            ([DTHR_CAD], ");
            sql.append("             [NR_NF], ");
            sql.append("             [DTHR_ENT], ");
            sql.append("             [CD_FORN], ");
            sql.append("             [RZ_FORN], ");
            sql.append("             [CNPJ], ");
            sql.append("             [STS_PROCESSO]) ");
            // STS_PROCESSO always starts at 0. The header row's generated key (ID_CTR) ties the
            // item rows to it.
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, 0) ");

            pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            pstmt.setTimestamp(1, super.toTimestamp(super.getDateDBTIME()));
            pstmt.setInt(2, nfe.getCreditoNotaFiscal().getNrNf());
            pstmt.setTimestamp(3, super.toTimestamp(nfe.getDtEntradaEst()));
            pstmt.setInt(4, nfe.getEmitente().getCodigo());
            pstmt.setString(5, nfe.getEmitente().getRazaoSocial());
            pstmt.setString(6, nfe.getEmitente().getCnpj());
            pstmt.executeUpdate();

            resultSet = pstmt.getGeneratedKeys();

            // If the driver returns no generated key, the header stays without items and no error
            // is raised.
            if (resultSet.next()) {
                int cdCtr = resultSet.getInt(1);
                StringBuilder sql1 = new StringBuilder();
                sql1.append("INSERT INTO [DBO].[EST_NF_ENT_PEND_ENV_INTEGRACAO_ITEM] ");
                sql1.append("            ([ID_CTR], ");
                sql1.append("             [CD_PROD], ");
                sql1.append("             [EAN], ");
                sql1.append("             [DS_PROD], ");
                sql1.append("             [QTDE], ");
                sql1.append("             [VLR_CUSTO]) ");
                sql1.append("VALUES      (?, ?, ?, ?, ?, ?) ");

                pstmt1 = connection.prepareStatement(sql1.toString());

                for (NotaFiscalItem nfi : nfe.getNotaFiscalItens()) {
                    // Same filter as existeItemInsumo, so only items with tpProd 1 become item
                    // rows.
                    if (nfi.getTpProd() == 1) {
                        pstmt1.setInt(1, cdCtr);
                        pstmt1.setInt(2, nfi.getCdProd());
                        pstmt1.setString(3, nfi.getEan());
                        pstmt1.setString(4, nfi.getDsProd());
                        // Values are rounded half-even before sending. Quantity keeps 4 decimals,
                        // so 2.50005 becomes 2.5000. Cost keeps 2 decimals, so 10.125 becomes
                        // 10.12 and 10.135 becomes 10.14.
                        pstmt1.setBigDecimal(5, nfi.getQtIt().setScale(4, RoundingMode.HALF_EVEN));
                        pstmt1.setBigDecimal(6, nfi.getVlrPrcCusto().setScale(2, RoundingMode.HALF_EVEN));

                        pstmt1.addBatch();
                    }
                }

                pstmt1.executeBatch();
            }

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar nota fiscal para pendencia de integracao com manufatura", ex);

        } finally {
            super.fecharCursores(resultSet, pstmt, pstmt1);
        }
    }

    private void doRecalcularCusto(int cdEmp, int cdFilial, long cdNf) throws RetornoException {
        // The cost recalculation runs through UtilDao on the same connection holder as this DAO.
        UtilDao ud = new UtilDao(this.conexao);
        ud.doExecRecalcVlrCusto(cdEmp, cdFilial, cdNf);        
    }
    
    public void updatePendSoluc(NotaFiscal nf, String tabela, int pendSoluc) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // tabela is placed into the statement text as given, not bound as a parameter. It must
            // name a table that has PEND_SOLUC, CD_EMP, CD_FILIAL and CD_NF.
            sql.append("UPDATE " + tabela);
            sql.append( " SET    PEND_SOLUC = ? ");
            sql.append( " WHERE  CD_EMP = ? ");
            sql.append( "       AND CD_FILIAL = ? ");
            sql.append( "       AND CD_NF = ? ");
            
            PreparedStatement ps = connection.prepareStatement(sql.toString());
            ps.setInt(1, pendSoluc);
            ps.setInt(2, nf.getCdEmp());
            ps.setInt(3, nf.getCdFilial());
            ps.setInt(4, nf.getCreditoNotaFiscal().getCdNf());

            ps.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar pendência de solução -  CD_FILIAL[" + nf.getCdFilial() + "] - CD_NF[" + nf.getCreditoNotaFiscal().getCdNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    public int doGetNfSaida(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int valueReturn = 0;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // ISNULL around the subquery always yields exactly one row, so 0 means no outgoing
            // note matched. If the subquery matches more than one row, SQL Server raises an error,
            // which surfaces here as a RetornoException.
            sql.append("SELECT ISNULL((SELECT CD_NF FROM EST_NF_SAI ");

            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND NF_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ?), 0) AS CD_NF ");

            PreparedStatement ps = connection.prepareStatement(sql.toString());
            ps.setInt(1, nf.getCdEmp());
            ps.setInt(2, nf.getCdFilial());
            ps.setInt(3, nf.getCreditoNotaFiscal().getNrNf());
            ps.setInt(4, nf.getCdNfSerie());           
            resultSet = ps.executeQuery();
            
            if (resultSet.next()) {
                valueReturn = resultSet.getInt("CD_NF");
            }

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe NF de saída já cadastrada NF_NF[" + nf.getCreditoNotaFiscal().getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

        return valueReturn;
    }

    public int doGetNfEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int valueReturn = 0;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Same pattern as doGetNfSaida, but against the entry notes table on NR_NF. The return
            // is 0 when nothing matches.
            sql.append("SELECT ISNULL((SELECT CD_NF FROM EST_NF_ENT ");

            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND NR_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ?), 0 ) AS CD_NF ");

            PreparedStatement ps = connection.prepareStatement(sql.toString());
            ps.setInt(1, nf.getCdEmp());
            ps.setInt(2, nf.getCdFilial());
            ps.setInt(3, nf.getCreditoNotaFiscal().getNrNf());
            ps.setInt(4, nf.getCdNfSerie());           
            resultSet = ps.executeQuery();

            if (resultSet.next()) {
                valueReturn = resultSet.getInt("CD_NF");
            }

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe Nota de Entrada NR_NF[" + nf.getCreditoNotaFiscal().getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

        return valueReturn;
    }

    public int addEstNfNfeLote(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO NFE..EST_NF_NFE_LOTE ");
            sql.append("            (CD_LOTE, ");
            sql.append("             CNPJ, ");
            sql.append("             STS_LOTE, ");
            sql.append("             DH_RECIBO, ");
            sql.append("             QTDE_NOTAS, ");
            sql.append("             QTDE_AUTH, ");
            sql.append("             UF, ");
            sql.append("             IP) ");
            // STS_LOTE starts at 2, and both counters start at 0. CONVERT style 120 cut to 10
            // characters stores only the date part, in the form yyyy-mm-dd.
            sql.append("VALUES     (?,?,2,CONVERT(VARCHAR(10), GETDATE(), 120),0,0,?,?); ");
            // The identity is read in the same batch as the INSERT, which is why executeQuery is
            // used for an insert. SCOPE_IDENTITY returns the value generated by this statement's
            // scope.
            sql.append("SELECT SCOPE_IDENTITY() ID_LOTE;");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfeInfo.getCdNfeLote());
            pstmt.setString(2, nf.getEmitente().getCnpj());
            pstmt.setString(3, nf.getEmitente().getUf());
            pstmt.setString(4, UtilVersion.getIPServidor());

            resultSet = pstmt.executeQuery();           

            if (resultSet.next()) {
                return resultSet.getInt("ID_LOTE");
            } else {
                // 0 signals that no lot id came back.
                return 0;
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar lote para NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
