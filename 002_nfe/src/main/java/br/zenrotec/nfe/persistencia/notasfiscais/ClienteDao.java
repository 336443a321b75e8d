/*
 * Looks up which client code is linked to a marketplace identifier, reading from the principal
 * connection of the inherited conexao and closing the statement and result set in finally.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ClienteDao extends ObjetoDAO {
    public ClienteDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    public int getClienteByMarketPlaceId(String marketPlace, int codigo) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT CD_CLI ");
            sql.append("FROM   RC_CLI  ");
            // The company code is fixed at 1, so only that company's clients are searched,
            // whatever the caller's context.
            sql.append("WHERE  CD_EMP = 1 AND MARKETPLACE_ID = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, marketPlace);

            resultSet = pstmt.executeQuery();
            // With no match the caller's codigo comes back unchanged, e.g. codigo 42 returns 42;
            // when several rows match, only the first one read is used.
            return resultSet.next() ? resultSet.getInt("CD_CLI") : codigo;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao Cliente responsável pelo MarketPlace [%s]", marketPlace), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

}
