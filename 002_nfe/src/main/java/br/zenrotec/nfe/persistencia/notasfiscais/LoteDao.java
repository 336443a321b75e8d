/*
 * Keeps lot stock rows in EST_PROD_CPL_LOTE in step with lot movements, keying each row by
 * company, branch, product and lot code. Adding looks a lot up by its lot number: a found lot gets
 * its quantity increased and its dates overwritten, and a lot not found is inserted with a newly
 * generated code. Subtracting acts only on lots whose code is already set, reads the stored
 * quantity and caps the amount taken at that value. Every statement runs on the main connection
 * from the inherited conexao field, and no method here commits or rolls back.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Lote;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class LoteDao extends ObjetoDAO {

    public LoteDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Wraps the lot in a one-element list so that a single lot takes exactly the same
     * lookup-then-update-or-insert path as addAll.
     */
    public void add(Lote lote) throws RetornoException {

        Collection<Lote> lista = new ArrayList<>();
        lista.add(lote);

        addAll(lista);

    }

    /**
     * Wraps the lot in a one-element list so that a single lot takes the same capped subtraction
     * as subAll.
     */
    public void sub(Lote lote) throws RetornoException {

        Collection<Lote> lista = new ArrayList<>();
        lista.add(lote);

        subAll(lista);
    }

    /**
     * Unlike addAll, this does not look the code up by lot number, so callers must already have
     * set the lot code (for example with getCdLote).
     */
    public void subAll(Collection<Lote> lotes) throws RetornoException {

        for (Lote lote : lotes) {

            // Lots with a code of zero or less are skipped silently.
            if (lote.getCodigoLote() > 0) {

                long qtdeLote = getQtdeLote(lote);

                // Caps the subtraction so the result is never negative: with 10 stored, a request
                // for 15 subtracts 10 and leaves 0, while a request for 4 subtracts 4 and leaves
                // 6.
                if (lote.getQuantidade() > qtdeLote) {
                    updateQtdeLote(lote, -qtdeLote);
                } else {
                    updateQtdeLote(lote, -lote.getQuantidade());
                }

            }

        }

    }

    public void addAll(Collection<Lote> lotes) throws RetornoException {

        for (Lote lote : lotes) {

            // Any code the caller set is replaced by the lookup result, which is 0 when no row has
            // this lot number.
            lote.setCodigoLote(getCdLote(lote));

            if (lote.getCodigoLote() > 0) {

                updateQtdeLote(lote, lote.getQuantidade());

                // Validity and manufacture dates are overwritten with the incoming lot's values,
                // so the latest entry decides them.
                updateDatas(lote);

            } else {

                // Inserts with the full incoming quantity and writes the generated code back onto
                // the lot.
                addLote(lote);

            }

        }

    }

    /**
     * Finds the lot by its lot-number text within company, branch and product, and returns 0 when
     * no row matches.
     */
    public int getCdLote(Lote lote) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT CD_LOTE FROM EST_PROD_CPL_LOTE WHERE CD_EMP = ? AND ");
            sql.append("CD_FILIAL = ? AND CD_PROD = ? AND NR_LOTE = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, lote.getCodigoEmp());
            pstmt.setInt(2, lote.getCodigoFilial());
            pstmt.setInt(3, lote.getCodigoItem());
            pstmt.setString(4, lote.getNumeroLote());

            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {

                return resultSet.getInt("CD_LOTE");
            }

            return 0;

        } catch (SQLException ex) {

            throw new RetornoException("Erro ao incluir lotes do item", ex);

        } finally {

            // Runs after both the return and the exception paths, so the statement and result set
            // are closed in every case.
            super.fecharCursores(resultSet, pstmt);

        }

    }

    /**
     * Reads the stored quantity by lot code and returns 0 when the row is missing; a missing lot
     * therefore looks like an empty one to subAll.
     */
    public long getQtdeLote(Lote lote) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT QTDE_PROD FROM EST_PROD_CPL_LOTE WHERE CD_EMP = ? AND ");
            sql.append("CD_FILIAL = ? AND CD_PROD = ? AND CD_LOTE = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, lote.getCodigoEmp());
            pstmt.setInt(2, lote.getCodigoFilial());
            pstmt.setInt(3, lote.getCodigoItem());
            pstmt.setInt(4, lote.getCodigoLote());

            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {

                return resultSet.getLong("QTDE_PROD");
            }

            return 0;

        } catch (SQLException ex) {

            throw new RetornoException("Erro ao incluir lotes do item", ex);

        } finally {

            super.fecharCursores(resultSet, pstmt);

        }
    }

    /**
     * Sends one batch that computes the next code, inserts the row and selects the code back. The
     * first three parameters fill the SET statements and the next four fill the VALUES
     * placeholders in column order, while DT_CAD is taken from the database server clock.
     */
    public void addLote(Lote lote) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT;");
            sql.append("DECLARE @CD_FILIAL INT;");
            sql.append("DECLARE @CD_PROD INT;");
            sql.append("DECLARE @CD_LOTE INT;");
            sql.append("SET @CD_EMP = ?;");
            sql.append("SET @CD_FILIAL = ?;");
            sql.append("SET @CD_PROD = ?;");
            // The new code is the highest code for the company and branch across all products plus
            // one, so codes start at 1 when the branch has no lots. With a maximum of 41 the new
            // lot gets 42. The range stays locked until the transaction ends.
            sql.append("SET @CD_LOTE = ISNULL((SELECT MAX(CD_LOTE) FROM EST_PROD_CPL_LOTE WITH (UPDLOCK, HOLDLOCK) WHERE CD_EMP = ");
            sql.append("               @CD_EMP AND ");
            sql.append("               CD_FILIAL = @CD_FILIAL), 0) + 1;");
            sql.append("INSERT INTO [EST_PROD_CPL_LOTE] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_LOTE], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [NR_LOTE], ");
            sql.append("             [DT_VALID], ");
            sql.append("             [QTDE_PROD], ");
            sql.append("             [DT_FABR], ");
            sql.append("             [DT_CAD]) ");
            sql.append("VALUES      (@CD_EMP, @CD_FILIAL, @CD_LOTE, @CD_PROD, ?, ?, ?, ?, GETDATE()); SELECT @CD_LOTE AS CD_LOTE; ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, lote.getCodigoEmp());
            pstmt.setInt(2, lote.getCodigoFilial());
            pstmt.setInt(3, lote.getCodigoItem());
            pstmt.setString(4, lote.getNumeroLote());
            pstmt.setDate(5, super.toSqlDate(lote.getValidadeLote()));
            pstmt.setLong(6, lote.getQuantidade());
            pstmt.setDate(7, super.toSqlDate(lote.getFabricacaoLote()));

            // The generated code is read from the trailing SELECT in the batch. If no row comes
            // back, the lot keeps the code it had before the call.
            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {
                lote.setCodigoLote(resultSet.getInt("CD_LOTE"));
            }

        } catch (SQLException ex) {

            throw new RetornoException("Erro ao incluir lotes do item", ex);

        } finally {
            super.fecharCursores(resultSet, pstmt);

        }

    }

    /**
     * Applies a relative change in SQL (QTDE_PROD + ?), so a positive qtde adds stock and a
     * negative one removes it. When no row matches the key, nothing changes and no error is
     * raised.
     */
    public void updateQtdeLote(Lote lote, long qtde) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("UPDATE EST_PROD_CPL_LOTE  SET QTDE_PROD = QTDE_PROD + ? ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ? ");
            sql.append("AND CD_LOTE = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, qtde);
            pstmt.setInt(2, lote.getCodigoEmp());
            pstmt.setInt(3, lote.getCodigoFilial());
            pstmt.setInt(4, lote.getCodigoItem());
            pstmt.setInt(5, lote.getCodigoLote());

            pstmt.execute();

        } catch (SQLException ex) {

            throw new RetornoException("Erro ao alterar quantidade de lote", ex);

        } finally {

            super.fecharCursores(resultSet, pstmt);

        }

    }

    /**
     * Sets both dates on the row identified by company, branch, product and lot code. The code
     * must already be set, as addAll does before calling this.
     */
    public void updateDatas(Lote lote) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("UPDATE EST_PROD_CPL_LOTE  SET DT_VALID = ?, DT_FABR = ? ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ? ");
            sql.append("AND CD_LOTE = ?");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setDate(1, super.toSqlDate(lote.getValidadeLote()));
            pstmt.setDate(2, super.toSqlDate(lote.getFabricacaoLote()));
            pstmt.setInt(3, lote.getCodigoEmp());
            pstmt.setInt(4, lote.getCodigoFilial());
            pstmt.setInt(5, lote.getCodigoItem());
            pstmt.setInt(6, lote.getCodigoLote());

            pstmt.execute();

        } catch (SQLException ex) {

            throw new RetornoException("Erro ao alterar data de vencimento e fabricação do lote", ex);

        } finally {

            super.fecharCursores(resultSet, pstmt);

        }
    }

}
