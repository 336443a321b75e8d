/*
 * Links an entry invoice to provisional DANFE and supplier-validation records in SQL Server
 * tables, using T-SQL features such as IF NOT EXISTS, GETDATE, ISNULL and CONVERT. Each method
 * takes the main connection from the inherited conexao, builds one statement, binds values from
 * the NotaFiscal and its PagamentoCreditoNotaFiscal, executes it, wraps any SQLException in a
 * RetornoException and closes cursors in finally. A row written by addDanfeFornValid has VALIDACAO
 * 1, so addDanfeFornValidFornValid can find it when company, branch, note number, supplier and
 * emission date agree.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Relies on ObjetoDAO for the conexao field and the fecharCursores, toSqlDate and toTimestamp
 * helpers.
 */
public class DanfeDao extends ObjetoDAO {
    
    
    public DanfeDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Records that the entry note's code is tied to the provisional DANFE control number,
     * inserting only when that exact link is absent.
     */
    public void addDanfeProvisorio(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            // The existence guard makes repeated calls harmless: a second call with the same four
            // keys inserts nothing.
            sql.append("IF NOT EXISTS(SELECT * FROM EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? AND CD_CTR = ?) ");
            sql.append("BEGIN ");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_CTR], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?) ");
            sql.append("END ");
            pstmt = connection.prepareStatement(sql.toString());
            // Ten placeholders in total. Parameters 1 to 4 feed the EXISTS check and 5 to 10 feed
            // the INSERT, so the same four keys are bound twice. For example, with company 3,
            // branch 1, note 500 and control 77, both groups get 3, 1, 500, 77, followed by the
            // application name and version.
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, cnf.getCdNf());
            pstmt.setLong(4, nfe.getCdCtrDanfeProvisorio());
            pstmt.setInt(5, nfe.getCdEmp());
            pstmt.setInt(6, nfe.getCdFilial());
            pstmt.setInt(7, cnf.getCdNf());
            pstmt.setLong(8, nfe.getCdCtrDanfeProvisorio());
            pstmt.setString(9, nfe.getAplicativo());
            pstmt.setString(10, nfe.getVersaoAplicativo());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possivel vincular a nota fiscal de entrada ao danfe", ex);
        }finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * Inserts a supplier NF-e validation row built from the note's emitter, number, emission date
     * and the authorisation data in NotaNfeInfo.
     */
    public void addDanfeFornValid(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            NotaNfeInfo nfeInfo = nfe.getNfeInfo();
            sql.append("INSERT INTO EST_NF_ENT_NFE_FORN_VALID ( ");
            sql.append("CD_EMP, ");
            sql.append("CD_FILIAL, ");
            sql.append("CD_FORN, ");
            sql.append("NR_NF, ");
            sql.append("DT_EMI_NF, ");
            sql.append("NR_AUTORIZADOR, ");
            sql.append("NR_PROTOCOLO, ");
            sql.append("DIG_VALIDACAO, ");
            sql.append("DT_VALIDACAO, ");
            sql.append("VALIDACAO, ");
            sql.append("CD_USU, ");
            sql.append("DT_CAD, ");
            sql.append("ERR_VALIDACAO, ");
            sql.append("CANCELADA_SEFAZ) ");
            // Only nine values are bound. VALIDACAO and CD_USU are fixed at 1, DT_CAD takes the
            // server clock, and ERR_VALIDACAO and CANCELADA_SEFAZ are fixed at 0.
            sql.append("VALUES(?,?,?,?,?,?,?,?,?,1,1,GETDATE(),0,0)");           
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, nfe.getEmitente().getCodigo());
            pstmt.setInt(4, cnf.getNrNf());
            // The emission date is stored as a date only, while the receipt moment keeps its time
            // part as a timestamp.
            pstmt.setDate(5,super.toSqlDate(cnf.getDtEmiNf()));
            pstmt.setString(6, nfeInfo.getNrAutorizador());
            pstmt.setString(7, nfeInfo.getNrProtocolo());
            pstmt.setString(8, nfeInfo.getDgValidador());
            pstmt.setTimestamp(9, super.toTimestamp(nfeInfo.getDtRecbto()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar danfe validação", ex);
        }finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Looks up a validation row for this supplier note and, when found, points the entry note at
     * it; when none exists, entry is refused only if the supplier requires validation.
     */
    public void addDanfeFornValidFornValid(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            sql.append("SELECT CD_CTR FROM EST_NF_ENT_NFE_FORN_VALID ");
            // VALIDACAO must be 1 or 4. Style 112 renders DT_EMI_NF as yyyymmdd text, so the time
            // of day is ignored.
            sql.append(" WHERE CD_EMP=? AND CD_FILIAL = ? AND NR_NF = ? AND CD_FORN = ? AND CONVERT(VARCHAR(8), DT_EMI_NF, 112) = ? AND VALIDACAO IN(1,4) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, cnf.getNrNf());
            pstmt.setInt(4, nfe.getEmitente().getCodigo());
            pstmt.setDate(5,super.toSqlDate(cnf.getDtEmiNf()));
            resultSet = pstmt.executeQuery();
            // Only the first matching row is used, even when several validations match.
            if(resultSet.next()) {
                // The lookup's cursors are closed before its statement is replaced by the link's.
                long cdCtr = resultSet.getInt("CD_CTR");
                super.fecharCursores(resultSet, pstmt);
                sql = new StringBuilder();
                // Deleting the link before inserting it turns the pair into a replace, so a rerun
                // leaves exactly one link for these keys.
                sql.append("DELETE FROM EST_NF_ENT_EST_NF_ENT_NFE_FORN_VALID WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? AND CD_CTR = ? ;");
                sql.append("INSERT INTO [DBO].[EST_NF_ENT_EST_NF_ENT_NFE_FORN_VALID] ");
                sql.append("            ([CD_EMP], ");
                sql.append("             [CD_FILIAL], ");
                sql.append("             [CD_NF], ");
                sql.append("             [CD_CTR]) ");
                sql.append("VALUES      (?, ?, ?, ?) ");
                pstmt = connection.prepareStatement(sql.toString());
                // Parameters 1 to 4 go to the DELETE and 5 to 8 to the INSERT, with identical
                // values.
                pstmt.setInt(1, nfe.getCdEmp());
                pstmt.setInt(2, nfe.getCdFilial());
                pstmt.setInt(3, cnf.getCdNf());
                pstmt.setLong(4, cdCtr);
                pstmt.setInt(5, nfe.getCdEmp());
                pstmt.setInt(6, nfe.getCdFilial());
                pstmt.setInt(7, cnf.getCdNf());
                pstmt.setLong(8, cdCtr);
                pstmt.execute();
            }else {
                // With no validation found and the supplier not requiring one, the method returns
                // without writing anything. The RetornoException thrown here is not an
                // SQLException, so it reaches the caller without being rewrapped.
                if(nfe.getEmitente().isValidaNfe()) {
                    StringBuilder sb = new StringBuilder("Nota fiscal não foi validada. Não será possivel efetuar a entrada desta nota fiscal.\n");
                    sb.append("Está sendo exigido no cadastro do fornecedor a validação de notas fiscais eletrônica.\n");
                    sb.append("Valide esta nota fiscal na opção 'Validação NFE do fornecedor'.");
                    throw new RetornoException(sb.toString());
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possivel vincular a nota fiscal de entrada ao danfe validação", ex);
        }finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Rebuilds the entry note's list of items to return to the supplier by copying them from the
     * provisional DANFE's devolution items.
     */
    public void addDanfeProvisorioDevolucao(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            // Clearing the note's existing devolution rows first means each call replaces the list
            // instead of adding duplicates.
            sql.append("DELETE FROM EST_NF_ENT_IT_DEVOLUCAO WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? ;");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_IT_DEVOLUCAO] (CD_EMP,CD_FILIAL,CD_NF, CD_PROD, QTDE_PROD, QTDE_PROD_DEVO_GERADA, DT_DEVOLUCAO) ");
            // Branch and note code come from the bound parameters rather than the source row. The
            // generated quantity starts at 0, and a missing devolution date becomes the current
            // server time.
            sql.append("SELECT CD_EMP, ?, ? , CD_PROD, QTDE_PROD, 0, ISNULL(DT_DEVOLUCAO, GETDATE()) FROM EST_NF_ENT_DANFE_PROVISORIO_ITENS_DEVOLUCAO ");
            sql.append("WHERE   CD_EMP = ? AND CD_CTR = ?  ");
            pstmt = connection.prepareStatement(sql.toString());
            // Binding order is 1 to 3 for the DELETE, 4 and 5 for the branch and note in the
            // SELECT list, and 6 and 7 for the company and provisional control number in the WHERE
            // clause.
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, cnf.getCdNf());
            pstmt.setInt(4, nfe.getCdFilial());
            pstmt.setInt(5, cnf.getCdNf());
            pstmt.setInt(6, nfe.getCdEmp());
            pstmt.setLong(7, nfe.getCdCtrDanfeProvisorio());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possivel vincular a nota fiscal de entrada aos itens para devolução ao fornecedor", ex);
        }finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
