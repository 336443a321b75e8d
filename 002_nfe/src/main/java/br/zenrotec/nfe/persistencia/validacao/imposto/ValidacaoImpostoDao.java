/*
 * Reads and writes tax-validation data for provisional incoming invoices (DANFE) on SQL Server
 * through JDBC. getDanfeValidacaoImpostoEtapa lists pending invoices with no errors, and
 * getDanfeValidacaoImposto loads one of them, by CD_CTR, as a header with its items. add later
 * writes the computed tax values for each item of such an object into the validation items table
 * as one JDBC batch. hasNaturezaOperacao and notaFiscalContemDivergencias are single yes/no checks
 * keyed by movement operation and by invoice. All queries run on the principal connection held by
 * the inherited conexao, and every SQLException is rethrown as RetornoException.
 */
package br.zenrotec.nfe.persistencia.validacao.imposto;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.ItemApresentacao;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.entidades.validacao.imposto.DanfeValidacaoImposto;
import br.zenrotec.nfe.entidades.validacao.imposto.DanfeValidacaoImpostoEtapa;
import br.zenrotec.nfe.entidades.validacao.imposto.DanfeValidacaoImpostoItem;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds no state of its own. Each public method opens its statement on
 * conexao.getConexaoPrincipal() and closes its cursors in a finally block, so calls need no
 * particular order.
 */
public class ValidacaoImpostoDao extends ObjetoDAO {

    /**
     * The connection wrapper is kept by ObjetoDAO as the conexao field, which every query here and
     * the helper DAOs created during loading use.
     */
    public ValidacaoImpostoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Returns pending invoices as light DanfeValidacaoImpostoEtapa objects with only header fields
     * and no items. An empty collection means nothing is pending; it is never null.
     */
    public Collection<DanfeValidacaoImpostoEtapa> getDanfeValidacaoImpostoEtapa() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // TOP is SQL Server syntax. It caps each call at 30 rows, and with no ORDER BY the
            // server chooses which 30.
            sql.append("SELECT TOP 30  [CD_CTR] ");
            sql.append("              ,[CD_EMP] ");
            sql.append("              ,[CD_FILIAL] ");
            sql.append("              ,[CD_FORN] ");
            sql.append("              ,[NR_NF] ");
            sql.append("              ,[VLR_NF] ");
            sql.append("              ,[DT_EMIS_NF] ");
            sql.append("              ,[DT_CAD] ");
            sql.append("FROM   [DBO].[V_EST_NF_ENT_DANFE_PROVISORIO_VALIDACAO_IMPOSTO_PENDENTE] ");
            // Only rows the view marks with zero errors are offered for validation.
            sql.append("WHERE ERROS = 0");

            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();

            // Mapping happens before the finally block closes the ResultSet, so the whole result
            // is read while the cursor is still open.
            return setObjetoDanfeValidacaoImpostoEtapa(resultSet);

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar lista de danfe provisório para gerar validação de impostos", ex);
        } finally {
            // Runs on both return and exception. resultSet or pstmt may still be null here if the
            // failure came before they were assigned.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns null when the view has no row for cdCtr. It throws RetornoException when the rows
     * exist but the first row's CD_MOV_OP resolves to no movement operation.
     */
    public DanfeValidacaoImposto getDanfeValidacaoImposto(int cdCtr) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT  [CD_CTR] ");
            sql.append("              ,[CD_EMP]");
            sql.append("              ,[CD_FILIAL]");
            sql.append("              ,[CD_FORN]");
            sql.append("              ,[CD_CTR_IT]");
            sql.append("              ,[CD_PROD]");
            sql.append("              ,[CD_TRIB]");
            sql.append("              ,[VLR_PROD_UNIT]");
            sql.append("              ,[PERC_PROD_DESC]");
            sql.append("              ,[VLR_PROD_TOTAL]");
            sql.append("              ,[VLR_PROD_BASE_ICMS]");
            sql.append("              ,[VLR_PROD_ICMS]");
            sql.append("              ,[VLR_PROD_BASE_IPI]");
            sql.append("              ,[VLR_PROD_IPI]");
            sql.append("              ,[PERC_PROD_IPI]");
            sql.append("              ,[PERC_PROD_ICMS]");
            sql.append("              ,[VLR_PROD_PMC]");
            sql.append("              ,[VLR_PROD_BASE_ST]");
            sql.append("              ,[VLR_PROD_ICMS_ST]");
            sql.append("              ,[PERC_PROD_IVA_ST]");
            sql.append("              ,[PERC_PROD_RED_BASE_ICMS]");
            sql.append("              ,[PERC_PROD_RED_BASE_ST]");
            sql.append("              ,[PERC_PROD_ICMS_ST]");
            sql.append("              ,[VLR_PROD_FRETE]");
            sql.append("              ,[QTDE_PROD]");
            sql.append("              ,[VLR_PROD_DESC]");
            sql.append("              ,[APRES_EMB_CP]");
            sql.append("              ,[APRES_QT_CP]");
            sql.append("              ,[VLR_BASE_PIS]");
            sql.append("              ,[VLR_PIS]");
            sql.append("              ,[PERC_ALIQ_PIS]");
            sql.append("              ,[VLR_BASE_COFINS]");
            sql.append("              ,[VLR_COFINS]");
            sql.append("              ,[PERC_ALIQ_COFINS]");
            sql.append("              ,[VLR_BASE_ICMS_RET]");
            sql.append("              ,[VLR_ICMS_RET]");
            sql.append("              ,[VLR_CRED_BASE_SN]");
            sql.append("              ,[VLR_CRED_ICMS_SN]");
            sql.append("              ,[PERC_CRED_ICMS_SIMPLES]");
            sql.append("              ,[VLR_CRED_ICMS_SIMPLES]");
            sql.append("              ,[VLR_OUTRAS_DESPESAS]");
            sql.append("              ,[PERC_DESC_FINAN]");
            sql.append("              ,[VLR_DESC_FINAN]");
            sql.append("              ,[CD_MOV_OP]");
            sql.append("              ,[VLR_ICMS_DESONERADO]");
            sql.append("              ,[ICMS_DESONERADO_MOTIVO]");
            // The view returns one row per invoice item, and each row repeats the header columns.
            // For example, an invoice with three items yields three rows with the same CD_CTR.
            sql.append("FROM   [DBO].[V_EST_NF_ENT_DANFE_PROVISORIO_VALIDACAO_IMPOSTO_PROCESSAR] WHERE [CD_CTR] = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdCtr);
            resultSet = pstmt.executeQuery();

            // The cursor is still unread here; setObjetoDanfeValidacaoImposto makes the first
            // rs.next() call.
            return setObjetoDanfeValidacaoImposto(resultSet);

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar lista de danfe provisório para gerar validação de impostos", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Writes one row per item of dvi.getItensValidacao(). Each item must already carry a
     * Tributacao, an Imposto and an ItemApresentacao, because they are dereferenced without null
     * checks, so a missing one raises NullPointerException.
     */
    public void add(DanfeValidacaoImposto dvi) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            // Header values CD_CTR and CD_EMP come from dvi and are repeated on every item row.
            Collection<DanfeValidacaoImpostoItem> items = dvi.getItensValidacao();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [dbo].[EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_IMPOSTO] ");
            sql.append("            ([CD_CTR], ");
            sql.append("             [CD_CTR_IT], ");
            sql.append("             [CD_EMP], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [VLR_PROD_UNIT], ");
            sql.append("             [PERC_PROD_DESC], ");
            sql.append("             [VLR_PROD_TOTAL], ");
            sql.append("             [VLR_PROD_BASE_ICMS], ");
            sql.append("             [VLR_PROD_ICMS], ");
            sql.append("             [VLR_PROD_BASE_IPI], ");
            sql.append("             [VLR_PROD_IPI], ");
            sql.append("             [PERC_PROD_IPI], ");
            sql.append("             [PERC_PROD_ICMS], ");
            sql.append("             [VLR_PROD_PMC], ");
            sql.append("             [VLR_PROD_BASE_ST], ");
            sql.append("             [VLR_PROD_ICMS_ST], ");
            sql.append("             [PERC_PROD_IVA_ST], ");
            sql.append("             [PERC_PROD_RED_BASE_ICMS], ");
            sql.append("             [PERC_PROD_RED_BASE_ST], ");
            sql.append("             [PERC_PROD_ICMS_ST], ");
            sql.append("             [VLR_PROD_FRETE], ");
            sql.append("             [QTDE_PROD], ");
            sql.append("             [VLR_PROD_DESC], ");
            sql.append("             [APRES_EMB_CP], ");
            sql.append("             [APRES_QT_CP], ");
            sql.append("             [VLR_BASE_PIS], ");
            sql.append("             [VLR_PIS], ");
            sql.append("             [PERC_ALIQ_PIS], ");
            sql.append("             [VLR_BASE_COFINS], ");
            sql.append("             [VLR_COFINS], ");
            sql.append("             [PERC_ALIQ_COFINS], ");
            sql.append("             [VLR_BASE_ICMS_RET], ");
            sql.append("             [VLR_ICMS_RET], ");
            sql.append("             [VLR_CRED_BASE_SN], ");
            sql.append("             [VLR_CRED_ICMS_SN], ");
            sql.append("             [PERC_CRED_ICMS_SIMPLES], ");
            sql.append("             [VLR_CRED_ICMS_SIMPLES], ");
            sql.append("             [VLR_OUTRAS_DESPESAS], ");
            sql.append("             [PERC_DESC_FINAN], ");
            sql.append("             [VLR_DESC_FINAN], ");
            sql.append("             [VLR_BASE_ICMS_OP], ");
            sql.append("             [VLR_ICMS_OP], ");
            sql.append("             [PERC_ICMS_OP], ");
            sql.append("             [PERC_IVA_RET], ");
            sql.append("             [PERC_ICMS_RET], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST_RET], ");
            sql.append("             [PERC_FECOP_ST_RET], ");
            sql.append("             [VLR_FECOP_ST_RET], ");
            sql.append("             [VLR_FECOP], ");
            sql.append("             [VLR_BASE_FECOP], ");
            sql.append("             [PERC_FECOP], ");
            sql.append("             [VLR_ICMS_SUBSTITUTO]) ");
            // The placeholders run in the same order as the 56 listed columns. Adding a column
            // needs a column name, a placeholder and a setter index at the same position, or
            // values land in the wrong columns.
            sql.append("VALUES      (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ");
            sql.append("            ,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");

            pstmt = connection.prepareStatement(sql.toString());

            // The same PreparedStatement is reused: each pass overwrites all 56 parameters and
            // then queues them.
            for (DanfeValidacaoImpostoItem item : items) {

                Tributacao t = item.getTributacao();
                Imposto i = item.getImpostoItem();
                ItemApresentacao ia = item.getItemApres();
                // May be null, and that decides where columns 43 and 56 take their values from
                // below.
                ParametroImposto parametroImposto = t.getParamImposto();

                pstmt.setInt(1, dvi.getCdCtr());
                pstmt.setInt(2, item.getCdCtrIt());
                pstmt.setInt(3, dvi.getCdEmp());
                pstmt.setInt(4, item.getCdProd());
                // Stored as the item's tax code, CD_TRIB, so t cannot be null.
                pstmt.setInt(5, t.getCdTrib());
                pstmt.setBigDecimal(6, item.getVlrIt());
                pstmt.setBigDecimal(7, item.getPercDesc());
                pstmt.setBigDecimal(8, item.getVlrTotalProd());
                pstmt.setBigDecimal(9, i.getVlrBaseIcms());
                pstmt.setBigDecimal(10, i.getVlrIcms());
                // The IPI base column is always written as zero, while the IPI value and rate come
                // from i and item.
                pstmt.setBigDecimal(11, BigDecimal.ZERO);
                pstmt.setBigDecimal(12, i.getVlrIpi());
                pstmt.setBigDecimal(13, item.getPercIpi());
                pstmt.setBigDecimal(14, i.getAliqIcms());
                pstmt.setBigDecimal(15, item.getVlrPmc());
                pstmt.setBigDecimal(16, i.getVlrBaseIcmsSubs());
                pstmt.setBigDecimal(17, i.getVlrIcmsSubs());
                pstmt.setBigDecimal(18, i.getPercIva());
                pstmt.setBigDecimal(19, i.getPercRed());
                pstmt.setBigDecimal(20, i.getPercRedSubs());
                pstmt.setBigDecimal(21, i.getPercIcmsSubs());
                pstmt.setBigDecimal(22, item.getVlrFreteIt());
                pstmt.setBigDecimal(23, item.getQtIt());
                pstmt.setBigDecimal(24, item.getVlrDesc());
                pstmt.setBigDecimal(25, ia.getApresEmbCp());
                pstmt.setBigDecimal(26, ia.getApresQtCp());
                // Columns 27 to 32, the PIS and COFINS bases, values and rates, are always stored
                // as zero by this insert.
                pstmt.setBigDecimal(27, BigDecimal.ZERO);
                pstmt.setBigDecimal(28, BigDecimal.ZERO);
                pstmt.setBigDecimal(29, BigDecimal.ZERO);
                pstmt.setBigDecimal(30, BigDecimal.ZERO);
                pstmt.setBigDecimal(31, BigDecimal.ZERO);
                pstmt.setBigDecimal(32, BigDecimal.ZERO);
                pstmt.setBigDecimal(33, i.getVlrBaseIcmsRetido());
                pstmt.setBigDecimal(34, i.getVlrIcmsRetido());
                // Columns 35 and 36, the Simples Nacional credit base and value, are always zero.
                // The credit percentage and value that follow come from i.
                pstmt.setBigDecimal(35, BigDecimal.ZERO);
                pstmt.setBigDecimal(36, BigDecimal.ZERO);
                pstmt.setBigDecimal(37, i.getPercCredSimpNac());
                pstmt.setBigDecimal(38, i.getVlrCredICMSSimpNac());
                pstmt.setBigDecimal(39, item.getVlrOutrasDespesas());
                pstmt.setBigDecimal(40, item.getPercDescFinan());
                pstmt.setBigDecimal(41, item.getVlrDescFinan());
                pstmt.setBigDecimal(42, item.getVlrBaseIcmsOP());
                // When the tax has a ParametroImposto, its operation ICMS value takes precedence
                // over the item's own. Otherwise the item's value is stored.
                if (parametroImposto != null) {
                    pstmt.setBigDecimal(43, parametroImposto.getVlrIcmsOP());
                } else {
                    pstmt.setBigDecimal(43, item.getVlrIcmsOP());
                }
                pstmt.setBigDecimal(44, item.getPercIcmsOP());
                pstmt.setBigDecimal(45, item.getPercIvaRet());
                pstmt.setBigDecimal(46, item.getPercIcmsRet());
                pstmt.setBigDecimal(47, i.getVlrBaseFecopSt());
                pstmt.setBigDecimal(48, i.getPercFecopSt());
                pstmt.setBigDecimal(49, i.getVlrFecopSt());
                pstmt.setBigDecimal(50, i.getVlrBaseFecopRet());
                pstmt.setBigDecimal(51, i.getPercFecopRet());
                pstmt.setBigDecimal(52, i.getVlrFecopRet());
                pstmt.setBigDecimal(53, i.getVlrBaseFecop());
                pstmt.setBigDecimal(54, i.getPercFecop());
                pstmt.setBigDecimal(55, i.getVlrFecop());
                // Same precedence as column 43: ParametroImposto first, otherwise the item's
                // substitute ICMS value.
                if (parametroImposto != null) {
                    pstmt.setBigDecimal(56, parametroImposto.getVlrIcmsSubstituto());
                } else {
                    pstmt.setBigDecimal(56, item.getVlrIcmsSubstituto());
                }
                
                // Nothing reaches the database per item; rows are only queued here.
                pstmt.addBatch();
            }

            // Sends all queued rows at once. A SQLException here surfaces as RetornoException, but
            // this method does no commit or rollback of its own.
            pstmt.executeBatch();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar lista de danfe provisório para gerar validação de impostos", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads every remaining row into a new ArrayList, in the order the query returned them.
     */
    private Collection<DanfeValidacaoImpostoEtapa> setObjetoDanfeValidacaoImpostoEtapa(ResultSet rs) throws SQLException {
        Collection<DanfeValidacaoImpostoEtapa> dvis = new ArrayList<>();

        while (rs.next()) {
            DanfeValidacaoImpostoEtapa dvi = new DanfeValidacaoImpostoEtapa();
            // JDBC getInt returns 0 for SQL NULL, so a null key column becomes 0 rather than
            // failing. getBigDecimal and getDate return null instead.
            dvi.setCdCtr(rs.getInt("CD_CTR"));
            dvi.setCdEmp(rs.getInt("CD_EMP"));
            dvi.setCdFilial(rs.getInt("CD_FILIAL"));
            dvi.setCdForn(rs.getInt("CD_FORN"));
            dvi.setNrNf(rs.getInt("NR_NF"));
            dvi.setVlrNf(rs.getBigDecimal("VLR_NF"));
            dvi.setDtEmisNf(rs.getDate("DT_EMIS_NF"));
            dvi.setDtCad(rs.getDate("DT_CAD"));

            dvis.add(dvi);
        }

        return dvis;
    }

    /**
     * Builds the header from the first row and one DanfeValidacaoImpostoItem from every row, the
     * first included. The item tax objects (Tributacao, Imposto) are not filled here, so they must
     * be set before add is called.
     */
    private DanfeValidacaoImposto setObjetoDanfeValidacaoImposto(ResultSet rs)
            throws SQLException, RetornoException {
        // This first next() positions the cursor on row one. If there is no row, control falls
        // through to return null.
        if (rs.next()) {
            UtilDao ud = new UtilDao(conexao);
            MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);
            DanfeValidacaoImposto dvi = new DanfeValidacaoImposto();

            // The item list is created empty before the loop so that dvi.add can append to it.
            dvi.setItensValidacao(new ArrayList<DanfeValidacaoImpostoItem>());
            dvi.setCdEmp(rs.getInt("CD_EMP"));
            dvi.setCdCtr(rs.getInt("CD_CTR"));
            dvi.setCdFilial(rs.getInt("CD_FILIAL"));
            // The recipient is built from the branch code CD_FILIAL, and the issuer from the
            // supplier code CD_FORN, both taken from the first row only.
            dvi.setDestinatario(new Pessoa(rs.getInt("CD_FILIAL")));
            dvi.setEmitente(new Pessoa(rs.getInt("CD_FORN")));
            // Only the first row's CD_MOV_OP is looked up; the other rows are assumed to share it.
            dvi.setMovimentoOperacao(operacaoDao.getMovimentoOperacaoByMovimentacao(rs.getInt("CD_MOV_OP"), true));
            // Items are read only when a movement operation was found. Otherwise the else branch
            // throws, and no object is returned.
            if (dvi.getMovimentoOperacao() != null) {
                // Receives dvi after the recipient and issuer have been set, and runs before any
                // item is added.
                ud.setDadosPessoas(dvi);

                // do-while rather than while because the cursor already sits on the first row. A
                // plain while would call next() first and drop item one.
                do {
                    // Reset on every row, so a bad value on one item does not inherit the previous
                    // item's reason. For example, "7" gives 7, and a non-numeric text such as "A"
                    // keeps 0.
                    int icmsDesoneradoMotivo = 0;
                    try {
                        icmsDesoneradoMotivo = Integer
                                .parseInt(rs.getString("ICMS_DESONERADO_MOTIVO"));
                    } catch (NumberFormatException nfe) {
                        // missing or non-numeric reason keeps 0
                    }

                    // Only price, quantity, discount, freight, PMC and exempted-ICMS fields are
                    // mapped. The ICMS, IPI, ST and PIS/COFINS columns selected by the query are
                    // not read into the item.
                    DanfeValidacaoImpostoItem dvii = new DanfeValidacaoImpostoItem();
                    dvii.setCdCtrIt(rs.getInt("CD_CTR_IT"));
                    dvii.setCdProd(rs.getInt("CD_PROD"));
                    dvii.setVlrIt(rs.getBigDecimal("VLR_PROD_UNIT"));
                    dvii.setPercDesc(rs.getBigDecimal("PERC_PROD_DESC"));
                    dvii.setVlrTotalProd(rs.getBigDecimal("VLR_PROD_TOTAL"));
                    dvii.setVlrFreteIt(rs.getBigDecimal("VLR_PROD_FRETE"));
                    dvii.setQtIt(rs.getBigDecimal("QTDE_PROD"));
                    dvii.setVlrDesc(rs.getBigDecimal("VLR_PROD_DESC"));
                    dvii.setVlrOutrasDespesas(rs.getBigDecimal("VLR_OUTRAS_DESPESAS"));
                    dvii.setPercDescFinan(rs.getBigDecimal("PERC_DESC_FINAN"));
                    dvii.setVlrDescFinan(rs.getBigDecimal("VLR_DESC_FINAN"));
                    dvii.setVlrFreteIt(rs.getBigDecimal("VLR_PROD_FRETE"));
                    dvii.setVlrPmc(rs.getBigDecimal("VLR_PROD_PMC"));
                    dvii.setVlrIcmsDesonerado(rs.getBigDecimal("VLR_ICMS_DESONERADO"));
                    dvii.setIcmsDesoneradoMotivo(icmsDesoneradoMotivo);

                    // The packaging presentation values go into a fresh ItemApresentacao for each
                    // row, and add later reads them for columns 25 and 26.
                    ItemApresentacao ia = new ItemApresentacao();
                    ia.setApresEmbCp(rs.getBigDecimal("APRES_EMB_CP"));
                    ia.setApresQtCp(rs.getBigDecimal("APRES_QT_CP"));
                    dvii.setItemApres(ia);

                    dvi.add(dvii);
                } while (rs.next());
            } else {
                // The message is reached only after at least one row was found, so a missing
                // invoice returns null instead of throwing.
                throw new RetornoException("Danfe informado não tem uma movimentação selecionada");
            }

            return dvi;
        }

        // Reached only when the first next() returned false, meaning no rows for the given cdCtr.
        return null;
    }

    /**
     * Returns true when cdMovOp has at least one row in the nature-of-operation validation table.
     * Column values are not inspected.
     */
    public boolean hasNaturezaOperacao(int cdMovOp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_NATUREZA_DANFE WHERE CD_MOV_OP = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdMovOp);
            resultSet = pstmt.executeQuery();

            // Only the presence of a first row is checked; a false result means the operation is
            // not listed.
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar a natureza de operação da nota em validação", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns true when any validation step for cdCtr reports a mismatch between the XML values
     * and the registered data.
     */
    public boolean notaFiscalContemDivergencias(int cdCtr) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 CD_CTR ");
            // The FROM clause calls the table-valued function UFD_VALIDACAO_IMPOSTO_ETAPAS with
            // cdCtr as its single argument, bound as parameter 1.
            sql.append("FROM [UFD_VALIDACAO_IMPOSTO_ETAPAS](?) ET ");
            sql.append("WHERE ERRO_VALORES_XML_VERSUS_CADASTRO = 'SIM'");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdCtr);
            resultSet = pstmt.executeQuery();

            // TOP 1 ends the search at the first flagged step, so one 'SIM' row is enough to
            // return true.
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao avaliar se a nota fiscal contém divergências em comparação com os dados disponíveis na view", ex);
    } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
