/*
 * Records confirmed product quantities per control code in EST_PROD_TRANSF_CONF_FASES_ITENS,
 * always under company 1. persistir looks the row up, then inserts it or adds to it, then deletes
 * it if its quantity has dropped to zero or below. Every statement runs on the principal
 * connection of the IConexao given to the constructor, and none of them commits. The caller owns
 * the transaction and must commit it, since ConnectViaServer rolls back uncommitted work when it
 * closes that connection.
 */
package br.zenrotec.nfe.core.persistencia.produto;

import br.zenrotec.core.exececao.RepositorioException;
import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Controla a persistência de CheckIn de itens
 */
public class EPItensDAO extends ObjetoDAO{

    public EPItensDAO (IConexao conexao) throws RetornoException {
        super (conexao);
    }

    /**
     * Order matters: remover runs last, so an insert or update that leaves the quantity at zero or
     * below drops the row in the same call. Example: a stored 5 with getQtProd of -5 becomes 0 in
     * alterar, and remover then deletes it. A new row inserted with a check-in of 0 is also
     * deleted at once.
     */
    public void persistir(CheckOutItem item) throws RetornoException {
        if (!this.consultar(item)) {
            this.cadastrar(item);
        } else {
            this.alterar(item);
        }
        this.remover(item);
    }

    /**
     * Inserts a new row with company 1 and phase 0. The item's getCdCtrFases goes into CD_CONTROLE
     * and its getCheckIn becomes the starting quantity.
     */
    private void cadastrar(CheckOutItem item) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();

            sql.append("INSERT INTO EST_PROD_TRANSF_CONF_FASES_ITENS ");
            sql.append("(CD_EMP, CD_CTR_FASES,CD_CONTROLE,CD_PROD, QTDE_PROD_CONF) ");
            sql.append("VALUES (?,0,?,?,?) ");

            pstmt = connection.prepareStatement(sql.toString());
            
            pstmt.setInt(1, 1);
            pstmt.setInt(2, item.getCdCtrFases());
            pstmt.setInt(3, item.getCdProd());
            pstmt.setDouble(4, item.getCheckIn());
            
            pstmt.execute();
        } catch (RepositorioException ex) {
            throw new RetornoException(ex);
        } catch (SQLException ex) {
            throw new RetornoException(ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /**
     * Adds getQtProd to the stored quantity instead of replacing it, so a negative value
     * subtracts. Each matching row for company 1, control and product is changed.
     */
    private void alterar(CheckOutItem item) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();

            sql.append("UPDATE EST_PROD_TRANSF_CONF_FASES_ITENS ");
            sql.append("SET QTDE_PROD_CONF = QTDE_PROD_CONF + ? ");
            sql.append("WHERE CD_EMP = ? AND CD_CONTROLE = ? AND CD_PROD = ? ");
            
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setDouble(1, item.getQtProd());
            // Company 1, as the row was inserted and found.
            pstmt.setInt(2, 1);
            pstmt.setInt(3, item.getCdCtrFases());
            pstmt.setInt(4, item.getCdProd());

            pstmt.executeUpdate();

        } catch (RepositorioException ex) {
            throw new RetornoException(ex);
        } catch (SQLException ex) {
            throw new RetornoException(ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /**
     * Deletes the item's row only when its quantity is zero or less. A positive quantity leaves it
     * untouched, and no matching row is not an error.
     */
    private void remover(CheckOutItem item) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM EST_PROD_TRANSF_CONF_FASES_ITENS ");
            sql.append("WHERE QTDE_PROD_CONF <= 0 AND CD_EMP = ? AND CD_CONTROLE = ? AND CD_PROD = ? ");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, 1);
            pstmt.setInt(2, item.getCdCtrFases());
            pstmt.setDouble(3, item.getCdProd());

            pstmt.executeUpdate();
        } catch (RepositorioException ex) {
            throw new RetornoException(ex);
        } catch (SQLException ex) {
            throw new RetornoException(ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /**
     * Returns true when at least one row matches company 1, phase 0 and the item's control and
     * product codes. COUNT(1) always yields exactly one row, so the result of next() is not
     * checked. SQL errors are rethrown wrapped in RetornoException.
     */
    private boolean consultar(CheckOutItem item) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();

            sql.append("SELECT COUNT(1) AS TOTAL FROM EST_PROD_TRANSF_CONF_FASES_ITENS ");
            sql.append("WHERE CD_EMP = 1 AND CD_CONTROLE = ? AND CD_PROD = ? AND CD_CTR_FASES = 0 ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, item.getCdCtrFases());
            pstmt.setDouble(2, item.getCdProd());

            ResultSet resultSet = pstmt.executeQuery();
            
            resultSet.next();

            return resultSet.getInt("TOTAL") > 0;
        } catch (RepositorioException ex) {
            throw new RetornoException(ex);
        } catch (SQLException ex) {
            throw new RetornoException(ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }
}
