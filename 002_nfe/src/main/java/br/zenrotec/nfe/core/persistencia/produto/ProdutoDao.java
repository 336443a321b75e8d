/*
 * Reads and writes products in EST_PROD and its related tables (EST_PROD_CPL,
 * EST_PROD_ARVORE_MERCADOLOGICA, EST_PROD_CD_BARRA) through the main connection of the IConexao
 * given to the constructor. Each method prepares one statement, binds its parameters, closes its
 * cursors in finally with fecharCursores and turns any SQLException into a RetornoException whose
 * text comes from MSG. addProduto picks the new code and stores it in the Produto. It therefore
 * has to run before addProdutoComplemento, addProdutoArvoreMercadologica and
 * addProdutoCodigoBarra, which all read getCdProd from the product they reference. None of the
 * methods commits.
 */
package br.zenrotec.nfe.core.persistencia.produto;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.produto.Produto;
import br.zenrotec.nfe.entidades.produto.ProdutoArvoreMercadologica;
import br.zenrotec.nfe.entidades.produto.ProdutoBasico;
import br.zenrotec.nfe.entidades.produto.ProdutoCodigoBarra;
import br.zenrotec.nfe.entidades.produto.ProdutoComplemento;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Persistência dos produtos (EST_PROD e tabelas do produto).
 */
public class ProdutoDao extends ObjetoDAO {

    /**
     * Message template: each catch replaces {acao} with the failed action, so a failed lookup of
     * product 42 reads "Não foi possível obter o produto 42".
     */
    private static final String MSG = "Não foi possível {acao}";

    /**
     * The superclass receives the connection source, and the methods below reach it through the
     * inherited conexao, asking it for the main connection on every call.
     */
    public ProdutoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Código do produto ativo da empresa marcado para o ressarcimento de saída e/ou de entrada,
     * ou 0 quando não há.
     */
    public int getProdutoRessarcimento(int cdEmp, int flagSaida, int flagEntrada) throws RetornoException {
        // Declared before the try so the finally block can close whatever was opened. They stay
        // null when the failure comes first and are passed on as they are.
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // TOP 1 with ORDER BY CD_PROD returns the lowest matching code: if products 3 and 7
            // both match, the result is 3.
            sql.append("SELECT TOP 1 CD_PROD FROM EST_PROD ");
            // Both flags are compared for equality, so flagSaida 1 with flagEntrada 0 finds only
            // products marked for exit and not for entry. STS_PROD = 0 keeps only active products.
            sql.append("WHERE CD_EMP = ? AND FLAG_RESSARCIMENTO_SAIDA = ? AND FLAG_RESSARCIMENTO_ENTRADA = ? AND STS_PROD = 0 ");
            sql.append("ORDER BY CD_PROD");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, flagSaida);
            pstmt.setInt(3, flagEntrada);
            resultSet = pstmt.executeQuery();
            // No row yields 0, so callers have to read 0 as no product.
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
            // The inner join keeps the product only when EST_PROD_CPL has a row for it in the
            // requested filial, so a product that exists only in EST_PROD gives null.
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
            // Only CD_PROD and DS_PROD are read into the new ProdutoBasico; nothing else is set on
            // it.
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

    /**
     * Cadastra o produto ativo com o próximo código da empresa, que fica no produto.
     */
    public void addProduto(Produto produto) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            // The code comes from getNextId over the CD_PROD values of the company's EST_PROD
            // rows. It is written into the product before the insert, so it stays there even if
            // the insert then fails, and callers read it back from the product.
            produto.setCdProd(getNextId("CD_PROD", "EST_PROD", "WHERE CD_EMP = ?", produto.getCdEmp()));
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD, DS_USUAL, NR_NCM, DT_CAD, CD_USU, STS_PROD) ");
            // STS_PROD is fixed at 0, the active status that the lookups above filter on.
            sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, 0)");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, produto.getCdEmp());
            pstmt.setInt(2, produto.getCdProd());
            pstmt.setString(3, produto.getDsProd());
            pstmt.setString(4, produto.getDsUsual());
            pstmt.setString(5, produto.getNrNcm());
            // DtCad goes through the inherited toTimestamp before being bound to the column.
            pstmt.setTimestamp(6, toTimestamp(produto.getDtCad()));
            pstmt.setInt(7, produto.getCdUsu());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "cadastrar o produto " + produto.getDsProd()), ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /**
     * Se o produto do complemento já está cadastrado na sua filial.
     */
    public boolean isExistProdutoFilial(ProdutoComplemento complemento) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Read before the try so the catch can name the product. Company, filial and code all come
        // from the product, not from the complement.
        Produto produto = complemento.getProduto();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            pstmt = connection.prepareStatement("SELECT COUNT(*) FROM EST_PROD_CPL WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ?");
            pstmt.setInt(1, produto.getCdEmp());
            pstmt.setInt(2, produto.getCdFilial());
            pstmt.setInt(3, produto.getCdProd());
            resultSet = pstmt.executeQuery();
            // COUNT(*) returns one row even when nothing matches, so the answer rests on the
            // count: 0 gives false, and 1 or more (duplicates included) gives true.
            return resultSet.next() && resultSet.getInt(1) > 0;
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "verificar o produto " + produto.getCdProd() + " na filial"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Cadastra o produto do complemento, ativo, na sua filial.
     */
    public void addProdutoComplemento(ProdutoComplemento complemento) throws RetornoException {
        PreparedStatement pstmt = null;
        Produto produto = complemento.getProduto();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            // Company, filial and code come from the linked product, so its code must already be
            // set, for example by addProduto. TP_PROD is the complement's own value, and STS_PROD
            // is written as 0.
            pstmt = connection.prepareStatement("INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, TP_PROD, STS_PROD) VALUES (?, ?, ?, ?, 0)");
            pstmt.setInt(1, produto.getCdEmp());
            pstmt.setInt(2, produto.getCdFilial());
            pstmt.setInt(3, produto.getCdProd());
            pstmt.setInt(4, complemento.getTpProd());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "cadastrar o produto " + produto.getCdProd() + " na filial"), ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /**
     * Inclui o produto na árvore mercadológica da empresa.
     */
    public void addProdutoArvoreMercadologica(ProdutoArvoreMercadologica arvore) throws RetornoException {
        PreparedStatement pstmt = null;
        Produto produto = arvore.getProduto();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            // Only company and product are written; the row carries no filial.
            pstmt = connection.prepareStatement("INSERT INTO EST_PROD_ARVORE_MERCADOLOGICA (CD_EMP, CD_PROD) VALUES (?, ?)");
            pstmt.setInt(1, produto.getCdEmp());
            pstmt.setInt(2, produto.getCdProd());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "incluir o produto " + produto.getCdProd() + " na árvore mercadológica"), ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /**
     * Cadastra os códigos de barras dos seus produtos; uma lista nula não cadastra nenhum.
     */
    public void addProdutoCodigoBarra(List<ProdutoCodigoBarra> codigos) throws RetornoException {
        // A null list does nothing. An empty list still gets a connection and runs an empty batch.
        if (codigos == null) {
            return;
        }
        PreparedStatement pstmt = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            pstmt = connection.prepareStatement("INSERT INTO EST_PROD_CD_BARRA (CD_EMP, CD_PROD, CD_BARRA) VALUES (?, ?, ?)");
            // Each code takes company and product from its own Produto, so one call can hold codes
            // of several products.
            for (ProdutoCodigoBarra codigo : codigos) {
                pstmt.setInt(1, codigo.getProduto().getCdEmp());
                pstmt.setInt(2, codigo.getProduto().getCdProd());
                pstmt.setString(3, codigo.getCdBarra());
                pstmt.addBatch();
            }
            // All rows go in one batch, and a failure of any row reaches the catch as an
            // SQLException reported for the whole list.
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "cadastrar os códigos de barras do produto"), ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }
}
