/*
 * Persists and reads the links between incoming invoices, purchase orders and cross-docking work.
 * One method inserts an invoice-to-order link, one reads an order's header by company, branch and
 * order code, and one replaces the invoice's pending cross-docking row in a single
 * delete-then-insert batch. All of them use the main connection from the inherited conexao, wrap
 * SQLException in RetornoException and pass the statement to fecharCursores in finally.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pedido;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PedidoDao extends ObjetoDAO {

    public PedidoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Adiciona informacoes do pedido de compras associado a nota fiscal de
     * entrada de cross docking - CP
     *
     * @param pedido
     * @throws RetornoException
     */
    public void addNotaFiscalPedido(NotaFiscalPedido pedido) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Plain insert with no prior delete, so whether linking the same invoice and order
            // twice succeeds depends on the table's own constraints.
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_PED_CP] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PED]) ");
            sql.append("VALUES      (?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // Values bind in column order: company, branch, invoice, then order.
            pstmt.setInt(1, pedido.getCdEmp());
            pstmt.setInt(2, pedido.getCdFilial());
            pstmt.setInt(3, pedido.getCdNf());
            pstmt.setInt(4, pedido.getCdPed());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar vinculo da nota fiscal com o pedido", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Retornar o pedido de compra da nota fiscal de entrada CP
     *
     * @param pedido
     * @throws RetornoException
     */
    public Pedido getNotaFiscalPedido(NotaFiscalPedido pedido) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT [CD_EMP], ");
            sql.append("       [CD_FILIAL], ");
            sql.append("       [CD_PED], ");
            sql.append("       [CD_NT_MOV], ");
            sql.append("       [STS_PED], ");
            // ISNULL sets the flag to 0 in the SQL itself when the column is NULL. The alias keeps
            // the name FLAG_GERAR_CROSS, which setObjectPedido reads.
            sql.append("       ISNULL([FLAG_GERAR_CROSS],0) FLAG_GERAR_CROSS ");
            sql.append("FROM   [DBO].[EST_PED_CP] ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            // Only the company, branch and order code of the argument are used; its invoice code
            // plays no part in this query.
            pstmt.setInt(1, pedido.getCdEmp());
            pstmt.setInt(2, pedido.getCdFilial());
            pstmt.setInt(3, pedido.getCdPed());

            resultSet = pstmt.executeQuery();

            return setObjectPedido(resultSet);

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar nota entrada", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads at most the first row. When nothing matches it returns null, not an empty Pedido. The
     * column names read here must match the select list in getNotaFiscalPedido.
     */
    private Pedido setObjectPedido(ResultSet rs) throws SQLException {

        Pedido p = null;
        if (rs.next()) {
            p = new Pedido();
            p.setCdEmp(rs.getInt("CD_EMP"));
            p.setCdFilial(rs.getInt("CD_FILIAL"));
            p.setCdPed(rs.getInt("CD_PED"));
            p.setFlagGerarCross(rs.getInt("FLAG_GERAR_CROSS"));
            p.setCdNtMov(rs.getInt("CD_NT_MOV"));
            p.setStsPed(rs.getInt("STS_PED"));
        }

        return p;
    }

    /**
     * Adiciona pendência de processamento de CrossDocking na nota fiscal de
     * entrada pendente
     *
     * @param nfe
     * @throws RetornoException
     */
    public void addPedidoPendenciaCrossDocking(NotaFiscal nfe) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Taken before the try block, so an exception thrown by this call is not wrapped in
        // RetornoException.
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            // The delete and the insert are sent as one batch of two statements, so calling this
            // again for the same invoice replaces the pending row instead of adding a second one.
            sql.append("DELETE FROM EST_NF_ENT_CROSS_DOCKING_PENDENTE WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? ;");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_CROSS_DOCKING_PENDENTE] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // Parameters 1 to 3 belong to the DELETE and 4 to 8 to the INSERT. Both halves take
            // company and branch from the invoice and the invoice code from the credit record, so
            // they address the same row.
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, cnf.getCdNf());


            pstmt.setInt(4, nfe.getCdEmp());
            pstmt.setInt(5, nfe.getCdFilial());
            pstmt.setInt(6, cnf.getCdNf());
            // DT_CAD comes from the inherited getDateDB, converted by toTimestamp.
            pstmt.setTimestamp(7, super.toTimestamp(super.getDateDB()));
            pstmt.setInt(8, nfe.getCdUsu());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possivel adicionar pendência de geração de cross docking da nota fiscal", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
