/*
 * Upserts and reads key/value message pairs in table PRC_REGUA_MSG_INI, where CHAVE holds the key
 * and MENSAGEM the value of each MensagemIni. Writing sends a single database-side batch per item
 * that updates the row when the key exists and inserts it otherwise, so no separate lookup is done
 * in Java. Reading maps every row back into a MensagemIni list. Both methods take their connection
 * from the inherited conexao and wrap SQL errors in RetornoException built from the MSG template.
 */
package br.zenrotec.nfe.persistencia.license;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.license.MensagemIni;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PrcReguaMsgIniDAO extends ObjetoDAO {
	
    /**
     * Error template whose {acao} placeholder is replaced with the failing action.
     */
    private static final String MSG = "Não foi possível {acao}";

    public PrcReguaMsgIniDAO(IConexao conexao) throws RetornoException {
        super(conexao);
    }
    
    /**
     * Insere a lista de MensagemIni, caso a chave não exita e realiza update caso exista.<br>
     * (chave, valor)
     */
    public void insertOrUpdatePrcReguaMsgIni(List<MensagemIni> listaMensagemIni) throws RetornoException {
        // One statement is prepared and reused for every item, with its seven parameters rebound
        // on each pass.
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The IF EXISTS/ELSE batch decides update versus insert on the server, by CHAVE only.
            sql.append("IF EXISTS ( ");
            sql.append("            SELECT TOP 1 * ");
            sql.append("            FROM PRC_REGUA_MSG_INI ");
            sql.append("            WHERE CHAVE = ? ");
            sql.append("          ) ");
            sql.append("    BEGIN ");
            sql.append("        UPDATE PRC_REGUA_MSG_INI ");
            sql.append("        SET MENSAGEM = ?, ");
            sql.append("            DT_ATUALIZACAO = ? ");
            sql.append("        WHERE CHAVE = ? ");
            sql.append("    END ");
            sql.append("ELSE ");
            sql.append("    BEGIN ");
            sql.append("        INSERT INTO PRC_REGUA_MSG_INI ");
            sql.append("        (CHAVE, MENSAGEM, DT_ATUALIZACAO) ");
            sql.append("        VALUES (?, ?, ?) ");
            sql.append("    END ");
            pstmt = connection.prepareStatement(sql.toString());
            for (MensagemIni item : listaMensagemIni) {
                // CHAVE appears three times in the batch (parameters 1, 4 and 5), MENSAGEM twice
                // (2 and 6) and the date twice (3 and 7); all must be bound for either branch to
                // run.
                pstmt.setString(1, item.getChave());
                pstmt.setString(2, item.getValor());
                // getDateDBTIME is called separately for the update and insert timestamps, though
                // only one of them is written.
                pstmt.setTimestamp(3, super.toTimestamp(super.getDateDBTIME()));
                pstmt.setString(4, item.getChave());
                pstmt.setString(5, item.getChave());
                pstmt.setString(6, item.getValor());
                pstmt.setTimestamp(7, super.toTimestamp(super.getDateDBTIME()));
                int insertCount = pstmt.executeUpdate();
                // The count is that of whichever branch ran, so zero means no row was written.
                // That RetornoException is not an SQLException, so it leaves the method without
                // being rewrapped.
                if (insertCount == 0) {
                    throw new RetornoException("Não foi possível cadastrar MensagemIni para o item: " + item.toString());
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "cadastrar MensagemIni"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
	}

    /**
     * Retorna a lista de MensagemIni cadastrados
     */
    public List<MensagemIni> getListaMensagemIni() throws RetornoException {

        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            connection = this.conexao.getConexaoPrincipal();
	        sql = new StringBuffer();
	
	        sql.append("SELECT ");
	        sql.append("    CHAVE ");
	        sql.append("    ,MENSAGEM ");
	        sql.append("FROM PRC_REGUA_MSG_INI ");
	        
	        pstmt = connection.prepareStatement(sql.toString());
	        resultSet = pstmt.executeQuery();
            // Returns an empty list when the table has no rows.
            return setObjetoListaMensagemIni(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "buscar lista de MensagemIni"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

	/**
	 * Maps CHAVE to chave and MENSAGEM to valor, one object per row, in the order the query
	 * returns them.
	 */
	private List<MensagemIni> setObjetoListaMensagemIni(ResultSet resultSet) throws SQLException {
	    List<MensagemIni> lista = new ArrayList<MensagemIni>();
	    while (resultSet.next()) {
	        MensagemIni item = new MensagemIni();
	        item.setChave(resultSet.getString("CHAVE"));
	        item.setValor(resultSet.getString("MENSAGEM"));
	
	        lista.add(item);
	    }
	    return lista;
	}

}
