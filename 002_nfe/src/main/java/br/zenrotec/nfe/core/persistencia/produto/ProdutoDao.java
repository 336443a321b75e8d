package br.zenrotec.nfe.core.persistencia.produto;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.produto.ProdutoBasico;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Persistência dos produtos (EST_PROD e tabelas do produto).
 */
public class ProdutoDao extends ObjetoDAO {

    private static final String MSG = "Não foi possível {acao}";

    public ProdutoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Código do produto ativo da empresa marcado para o ressarcimento de saída e/ou de entrada,
     * ou 0 quando não há.
     */
    public int getProdutoRessarcimento(int cdEmp, int flagSaida, int flagEntrada) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 CD_PROD FROM EST_PROD ");
            sql.append("WHERE CD_EMP = ? AND FLAG_RESSARCIMENTO_SAIDA = ? AND FLAG_RESSARCIMENTO_ENTRADA = ? AND STS_PROD = 0 ");
            sql.append("ORDER BY CD_PROD");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, flagSaida);
            pstmt.setInt(3, flagEntrada);
            resultSet = pstmt.executeQuery();
            return resultSet.next() ? resultSet.getInt("CD_PROD") : 0;
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "obter o produto de ressarcimento"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Dados básicos do produto cadastrado na filial, ou null quando não está.
     */
    public ProdutoBasico getProdutoRessarcimentoByProduto(int cdEmp, int cdFilial, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_PROD.CD_PROD, EST_PROD.DS_PROD FROM EST_PROD ");
            sql.append("INNER JOIN EST_PROD_CPL ON EST_PROD_CPL.CD_EMP = EST_PROD.CD_EMP AND EST_PROD_CPL.CD_PROD = EST_PROD.CD_PROD ");
            sql.append("WHERE EST_PROD.CD_EMP = ? AND EST_PROD_CPL.CD_FILIAL = ? AND EST_PROD.CD_PROD = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdProd);
            resultSet = pstmt.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            ProdutoBasico produto = new ProdutoBasico();
            produto.setCdProd(resultSet.getInt("CD_PROD"));
            produto.setDsProd(resultSet.getString("DS_PROD"));
            return produto;
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "obter o produto " + cdProd), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
