/*
 * Reads branch rows from the PRC_FILIAL table over the principal connection and maps each row to a
 * Filial. The public method builds the query, runs it and passes the result set to the private
 * mapper. Any SQLException is wrapped in a RetornoException, and the cursors are closed in
 * finally.
 */
package br.zenrotec.nfe.persistencia.license;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Filial;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FilialDAO extends ObjetoDAO {

    private static final String MSG = "Não foi possível {acao}";

    public FilialDAO(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    public List<Filial> getListaFilial(boolean incluirFiliaisInativas) throws RetornoException {
        // Declared outside the try so the finally block can reach them; either may still be null
        // there if preparing fails.
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_EMP, ");
            sql.append("       CD_FILIAL, ");
            sql.append("       RZ_FILIAL, ");
            sql.append("       CGC ");
            sql.append("FROM   PRC_FILIAL ");
            // When the flag is false, only rows with STS_FILIAL equal to 0 are selected; when
            // true, there is no WHERE clause and every row is read.
            if (!incluirFiliaisInativas) {
                sql.append("WHERE  STS_FILIAL = 0");
            }

            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();

            return getListaFilial(resultSet);
        } catch (SQLException ex) {
            // Produces "Não foi possível consultar lista de Filiais", keeping the SQLException as
            // the cause.
            throw new RetornoException(MSG.replace("{acao}", "consultar lista de Filiais"), ex);
        } finally {
            // Runs only after the mapper has finished reading the result set, so the rows are
            // fully consumed before the cursors close.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private List<Filial> getListaFilial(ResultSet rs) throws SQLException {
        List<Filial> lista = new ArrayList<>();

        // A query with no rows yields an empty list, never null.
        while (rs.next()) {
            Filial filial = new Filial();

            filial.setCdEmp(rs.getInt("CD_EMP"));
            filial.setCdFilial(rs.getInt("CD_FILIAL"));
            filial.setRzFilial(rs.getString("RZ_FILIAL"));
            filial.setCnpj(rs.getString("CGC"));

            lista.add(filial);
        }

        return lista;
    }
}
