/*
 * Reads, processes and clears the queues of outgoing and incoming invoices waiting for
 * cancellation, with one mirrored set of methods for each direction. Each direction has a read of
 * up to 100 queued rows from its pending table, a stored-procedure call that performs the
 * cancellation, and a delete of one queued row by company, branch and invoice code. All methods
 * take the main connection from the inherited conexao, wrap any SQLException in RetornoException,
 * and pass the statement to the inherited fecharCursores in finally. The class does not order
 * these calls itself, so pairing a cancel with the matching removal is left to the caller.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalCancelamento;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class NotaFiscalCancelamentoDao extends ObjetoDAO {

    public NotaFiscalCancelamentoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Cancelar a Nota Fiscal de Saida no ERP
     *
     * @param nfc
     * @throws RetornoException
     */
    public void cancelarSaida(NotaFiscalCancelamento nfc) throws RetornoException {

        // The procedure takes company, branch and invoice code as positional parameters, in that
        // order, so the bind order below must match the procedure's parameter list. The driver's
        // own message becomes the RetornoException text, so an error raised inside the procedure
        // reaches the caller with its database wording. The pending row is not touched here.
        StringBuffer sql = null;
        CallableStatement pstmt = null;
        // Never assigned in this method; it stays null and is passed to fecharCursores only
        // alongside the statement.
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            sql.append("{call P_EST_NF_SAI_CANCELAMENTO(?,?,?)}");
            pstmt = connection.prepareCall(sql.toString());

            pstmt.setInt(1, nfc.getCdEmp());
            pstmt.setInt(2, nfc.getCdFilial());
            pstmt.setInt(3, nfc.getCdNf());
            pstmt.execute();


        } catch (SQLException ex) {
            throw new RetornoException(ex.getMessage(), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Retornar nas Notas Fiscais pendentes de cancelamento
     *
     * @return
     * @throws RetornoException
     */
    public Collection<NotaFiscalCancelamento> getNotasSaida() throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            // TOP 100 is SQL Server syntax and caps each read at 100 rows. With no ORDER BY, the
            // database chooses which rows come back, so a queue with more than 100 rows is drained
            // over several calls only as rows are deleted.
            sql.append("SELECT TOP 100 * FROM EST_NF_SAI_CANCEL_PEND ");
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();

            // The whole list is built here, before the finally block hands the result set to
            // fecharCursores.
            return setObject(resultSet);

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao buscar pendencia de cancelamento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * remove a Notas Fiscais da tabela de pendencia de cancelamento
     *
     * @param nfc
     * @throws RetornoException
     */
    public void removeNotasSaidaPendencia(NotaFiscalCancelamento nfc) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            // Deletes by the full key of company, branch and invoice code. If no row matches,
            // execute still succeeds and nothing is removed.
            sql.append("DELETE FROM EST_NF_SAI_CANCEL_PEND ");
            sql.append(" WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nfc.getCdEmp());
            pstmt.setInt(2, nfc.getCdFilial());
            pstmt.setInt(3, nfc.getCdNf());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao remover pendencia de cancelamento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Cancelar a Nota Fiscal de Entrada no ERP
     *
     * @param nfc
     * @throws RetornoException
     */
    public void cancelarEntrada(NotaFiscalCancelamento nfc) throws RetornoException {

        StringBuffer sql = null;
        CallableStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            // Same flow as cancelarSaida but against the incoming-invoice procedure, with the same
            // company, branch, invoice parameter order.
            sql.append("{call P_EST_NF_ENT_CANCELAMENTO(?,?,?)}");
            pstmt = connection.prepareCall(sql.toString());

            pstmt.setInt(1, nfc.getCdEmp());
            pstmt.setInt(2, nfc.getCdFilial());
            pstmt.setInt(3, nfc.getCdNf());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException(ex.getMessage(), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Retornar nas Notas Fiscais pendentes de cancelamento
     *
     * @return
     * @throws RetornoException
     */
    public Collection<NotaFiscalCancelamento> getNotasEntrada() throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Same 100-row cap and unspecified row choice as the outgoing queue read.
            sql.append("SELECT TOP 100 * FROM EST_NF_ENT_CANCEL_PEND ");
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();

            return setObject(resultSet);

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao buscar pendencia de cancelamento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * remove a Notas Fiscais da tabela de pendencia de cancelamento
     *
     * @param nfc
     * @throws RetornoException
     */
    public void removeNotasEntradaPendencia(NotaFiscalCancelamento nfc) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Mirrors the outgoing delete on the incoming pending table, with the same
            // three-column key.
            sql.append("DELETE FROM EST_NF_ENT_CANCEL_PEND ");
            sql.append(" WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nfc.getCdEmp());
            pstmt.setInt(2, nfc.getCdFilial());
            pstmt.setInt(3, nfc.getCdNf());
            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao remover pendencia de cancelamento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Builds one NotaFiscalCancelamento per row from CD_EMP, CD_FILIAL and CD_NF. An empty result
     * gives an empty list, never null. A SQL NULL in any of these columns becomes 0, because
     * getInt returns 0 for NULL. The cursor is consumed, so the rows cannot be read again from the
     * same result set.
     */
    private Collection<NotaFiscalCancelamento> setObject(ResultSet rs) throws SQLException {

        Collection<NotaFiscalCancelamento> fiscalCancelamentos = new ArrayList<NotaFiscalCancelamento>();

        while (rs.next()) {

            fiscalCancelamentos.add(new NotaFiscalCancelamento(rs.getInt("CD_EMP"),
                    rs.getInt("CD_FILIAL"),
                    rs.getInt("CD_NF")));
        }
        return fiscalCancelamentos;
    }
}
