package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EDefaultTables;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Classe responsável por tratar os códigos padrão de produto.
 *
 */
public class UtilProduto extends ObjetoDAO {

    public UtilProduto(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * <p>
     * Verifica se existe algum valor de código para quando existir algum erro
     * usar apenas algum código comum a todos os produtos
     *
     * @param table Tipo de tabela
     * @param defaultValue valor do identificador para existir.
     * @param valuePesquisa Caso precise realizar uma pesquisa
     * @return Retorna o valor novo
     */
    public int defaultValue(EDefaultTables table, int defaultValue, String valuePesquisa) throws RetornoException {
        // Any positive code is returned as is; only 0 or a negative value triggers the lookup.
        if (defaultValue > 0) {
            return defaultValue;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            pstmt = connection.prepareStatement(table.getSQL());
            // The table's SQL must take exactly one parameter. The value is wrapped for a
            // substring match, e.g. "ABC" becomes "%ABC%". A null valuePesquisa makes concat throw
            // NullPointerException.
            pstmt.setString(1, "%".concat(valuePesquisa).concat("%"));
            resultSet = pstmt.executeQuery();

            // Only the first row's CODIGO is used; no match returns 0, like an unset code.
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt("CODIGO");
        } catch (SQLException ex) {
            throw new RetornoException("Não existe código padrão para ".concat(table.name()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
