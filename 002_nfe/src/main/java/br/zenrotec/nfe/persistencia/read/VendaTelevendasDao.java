/*
 * Looks up the PBM agreement client code recorded on the telesales quote behind a sale-payment
 * row, using a single parameterized query on the main connection. It reads only the first matching
 * row, turns a missing row into -1, and wraps any SQLException in RetornoException after closing
 * the cursors.
 */
package br.zenrotec.nfe.persistencia.read;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VendaTelevendasDao extends ObjetoDAO {

    public VendaTelevendasDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * The payment row is found by company, branch and CD_ORC_PAG, then left-joined to the order
     * link and the quote. If the payment exists but has no linked quote, CD_CLI_PBM is SQL NULL
     * and getInt returns 0, so 0 and -1 mean different things.
     */
    public int findCdCliConvenioPBM(int cdEmpresa, int cdFilial, int cdOrcPag) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT O.CD_CLI_PBM ");
            sql.append("FROM   EST_PED_VD_PAG EPVP ");
            sql.append("       LEFT JOIN TELE_ORC_EST_PED_VD TOEPV ");
            sql.append("              ON EPVP.CD_PED = TOEPV.CD_PED ");
            sql.append("                 AND EPVP.CD_EMP = TOEPV.CD_EMP ");
            sql.append("                 AND EPVP.CD_FILIAL = TOEPV.CD_FILIAL ");
            sql.append("       LEFT JOIN TELE_ORC O ");
            sql.append("              ON TOEPV.CD_ORC = O.CD_ORC ");
            sql.append("                 AND TOEPV.CD_EMP = O.CD_EMP ");
            sql.append("                 AND TOEPV.CD_FILIAL = O.CD_FILIAL ");
            sql.append("WHERE  EPVP.CD_EMP = ? ");
            sql.append("  AND  EPVP.CD_FILIAL = ? ");
            sql.append("  AND  EPVP.CD_ORC_PAG = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmpresa);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdOrcPag);
            resultSet = pstmt.executeQuery();

            // -1 is returned only when no payment row matches. When several rows match, only the
            // first one is read.
            if (!resultSet.next()) {
                return -1;
            }

            return resultSet.getInt("CD_CLI_PBM");
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao Buscar Código do Cliente do Convênio PBM utilizando o Código OrcPag [%s]", cdOrcPag), ex);
        } finally {
            // Only the statement and result set are closed here. The connection comes from conexao
            // and stays open.
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
