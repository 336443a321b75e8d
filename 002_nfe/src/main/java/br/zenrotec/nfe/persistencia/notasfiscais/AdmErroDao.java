/*
 * Records an administrative error row in ADM_ERRO and, when the error carries validation details,
 * links it to the document it concerns. addErroAdmin inserts the main row, serialises the
 * validation object to XML, reads the generated key back into the ErroAdmin, then hands it to
 * addError, which picks one link table by error type. Each link insert reuses that generated key
 * as CODIGO, so the main insert must run first. All statements use the connection from
 * conexao.getConexaoPrincipal(), and each SQLException is rethrown as RetornoException after the
 * statement is closed in finally.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.ErroAdmin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class AdmErroDao extends ObjetoDAO {

    public AdmErroDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Inserts one ADM_ERRO row from erroAdmin; the error date comes from the database server's
     * GETDATE(), not from the object. The generated CODIGO is read, and the link row written, only
     * when getErroValidacao() is non-null; otherwise codigo on the object is left as it was.
     */
    public void addErroAdmin(ErroAdmin erroAdmin) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("    INSERT INTO ADM_ERRO ");
            sql.append("                (ROTINA, ");
            sql.append("                 LINHA, ");
            sql.append("                 MENSAGEM, ");
            sql.append("                 DTERRO, ");
            sql.append("                 SISTEMA, ");
            sql.append("                 SISTEMA_VERSAO, ");
            sql.append("                 STS_ERRO, ");
            sql.append("                 CD_USU, ");
            sql.append("                 XML_ERRO) ");
            sql.append("    VALUES      (?, ?, ?,GETDATE(), ?, ?, ?, ?, ?) ");
            // RETURN_GENERATED_KEYS is required so that getGeneratedKeys can supply the new CODIGO
            // after execute.
            pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            pstmt.setString(1, erroAdmin.getRotina());
            pstmt.setInt(2, erroAdmin.getLinha());
            pstmt.setString(3, erroAdmin.getMensagem());
            pstmt.setString(4, erroAdmin.getSistema());
            pstmt.setString(5, erroAdmin.getSistemaVersao());
            // STS_ERRO is always written as 0 for a new row.
            pstmt.setInt(6, 0);
            pstmt.setInt(7, erroAdmin.getCdUsu());
            // With no validation object XML_ERRO is stored as SQL NULL; otherwise it holds the
            // XmlParser.toXml serialisation of that object.
            if (erroAdmin.getErroValidacao() == null) {
                pstmt.setNull(8, Types.NULL);
            } else {
                pstmt.setString(8, XmlParser.toXml(erroAdmin.getErroValidacao()));
            }
            pstmt.execute();
            if (erroAdmin.getErroValidacao() != null) {
                rs = pstmt.getGeneratedKeys();
                // If the driver returns no key row, codigo is not set and no link row is written,
                // and no error is raised.
                if (rs.next()) {
                    erroAdmin.setCodigo(rs.getInt(1));
                    this.addError(erroAdmin);
                }
            }
        } catch (SQLException ex) {
            // Only SQLException is wrapped here; a RetornoException thrown by a link insert inside
            // addError passes through unchanged, carrying its own message.
            throw new RetornoException("Não foi possível adincionar erro adm ", ex);
        } finally {
            // Runs whether or not the insert succeeded; rs is still null here when no keys were
            // read.
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Routes to one link table by getTipoError(); any type not listed falls to default and gets no
     * link row. Precondition: getErroValidacao() is non-null and codigo is already set, as
     * addErroAdmin ensures; a null type would make the enum switch throw NullPointerException.
     */
    protected void addError(ErroAdmin erroAdmin) throws RetornoException {
        switch (erroAdmin.getErroValidacao().getTipoError()) {
            case ENTRADA_DANFE:
                addErroAdminDanfe(erroAdmin);
                break;
            case TRANSFERENCIA:
                addErroAdminTransf(erroAdmin);
                break;
            case RESSUPRIMENTO:
                addErroAdminRessuprimento(erroAdmin);
                break;
            case PEDIDO_VENDA:
                addErroAdminPedidoVenda(erroAdmin);
                break;
            case GERACAO_IMPOSTO:
                addErroAdminDare(erroAdmin);
                break;
            default:
                break;
        }
    }

    /**
     * Links the error to a provisional DANFE entry using only the error code and the control code
     * CD_CTR.
     */
    private void addErroAdminDanfe(ErroAdmin erro) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("    INSERT INTO ADM_ERRO_EST_NF_ENT_DANFE_PROVISORIO ");
            sql.append("                (CODIGO, CD_CTR) ");
            sql.append("    VALUES      (?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, erro.getCodigo());
            pstmt.setInt(2, erro.getErroValidacao().getCdCtr());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adincionar vinculoa do erro adm com DANFE PROVISORIO", ex);
        } finally {
            // rs is never opened in the link inserts, so null is passed and only the statement
            // needs closing.
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Links a transfer error to an outgoing note: company, branch, and the control code stored in
     * CD_NF.
     */
    private void addErroAdminTransf(ErroAdmin erro) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("    INSERT INTO ADM_ERRO_EST_NF_SAI ");
            sql.append("                (CODIGO, CD_EMP, CD_FILIAL, CD_NF) ");
            sql.append("    VALUES      (?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, erro.getCodigo());
            pstmt.setInt(2, erro.getErroValidacao().getCdEmp());
            pstmt.setInt(3, erro.getErroValidacao().getCdFilial());
            pstmt.setInt(4, erro.getErroValidacao().getCdCtr());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adincionar vinculoa do erro adm com NOTA TRANSFERÊNCIA", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Same shape as the transfer link, but into ADM_ERRO_EST_PROD_TRANSF with the control code in
     * CD_CTR.
     */
    private void addErroAdminRessuprimento(ErroAdmin erro) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("    INSERT INTO ADM_ERRO_EST_PROD_TRANSF ");
            sql.append("                (CODIGO, CD_EMP, CD_FILIAL, CD_CTR) ");
            sql.append("    VALUES      (?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, erro.getCodigo());
            pstmt.setInt(2, erro.getErroValidacao().getCdEmp());
            pstmt.setInt(3, erro.getErroValidacao().getCdFilial());
            pstmt.setInt(4, erro.getErroValidacao().getCdCtr());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adincionar vinculoa do erro adm com RESSUPRIMENTO", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * For sales orders the control code fills CD_PED alongside company and branch.
     */
    private void addErroAdminPedidoVenda(ErroAdmin erro) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("    INSERT INTO ADM_ERRO_EST_PED_VD ");
            sql.append("                (CODIGO, CD_EMP, CD_FILIAL, CD_PED) ");
            sql.append("    VALUES      (?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, erro.getCodigo());
            pstmt.setInt(2, erro.getErroValidacao().getCdEmp());
            pstmt.setInt(3, erro.getErroValidacao().getCdFilial());
            pstmt.setInt(4, erro.getErroValidacao().getCdCtr());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adincionar vinculoa do erro adm com PRE-FATURA", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Tax-generation errors are linked to an incoming note, with the control code going into
     * CD_NF.
     */
    private void addErroAdminDare(ErroAdmin erro) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("    INSERT INTO ADM_ERRO_EST_NF_ENT ");
            sql.append("                (CODIGO, CD_EMP, CD_FILIAL, CD_NF) ");
            sql.append("    VALUES      (?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, erro.getCodigo());
            pstmt.setInt(2, erro.getErroValidacao().getCdEmp());
            pstmt.setInt(3, erro.getErroValidacao().getCdFilial());
            pstmt.setInt(4, erro.getErroValidacao().getCdCtr());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adincionar vinculoa do erro adm com NOTA ENTRADA", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

}
