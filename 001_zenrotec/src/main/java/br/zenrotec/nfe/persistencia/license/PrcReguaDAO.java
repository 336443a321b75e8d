/*
 * Persists license status rows of table PRC_REGUA, keyed by company, branch and CNPJ, and reads
 * them back as PrcRegua objects. The numeric status codes in CD_STATUS and ULT_CD_STATUS are
 * stored encrypted through CryptoUtil. The key is built from the branch code and the text of the
 * row's DT_ULT_STATUS date, so insertOrUpdatePrcRegua and both row mappers must derive it the same
 * way. Each write sets DT_ULT_STATUS to the date used for the key, and an update first moves the
 * previous status into the ULT_* columns, re-encrypting the old code under the new key. Two more
 * methods read and stamp a job execution date in the same table, and each public method takes its
 * connection from the inherited conexao and wraps SQL failures in RetornoException.
 */
package br.zenrotec.nfe.persistencia.license;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.license.PrcRegua;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrcReguaDAO extends ObjetoDAO {
	
    /**
     * Message template shared by the error paths; each catch replaces the {acao} placeholder with
     * the action that failed, such as "atualizar PrcRegua".
     */
    private static final String MSG = "Não foi possível {acao}";

    /**
     * The connection holder is handed to ObjetoDAO, which exposes it as this.conexao for every
     * query below.
     */
    public PrcReguaDAO(IConexao conexao) throws RetornoException {
        super(conexao);
    }
    
    /**
     * Insere a lista de PrcRegua, caso não exita, e realiza update caso exista.
     */
    public void insertOrUpdatePrcRegua(List<PrcRegua> listaPrcRegua) throws RetornoException {
        // Three statements are prepared once and reused for every list item, with their parameters
        // overwritten on each pass; all are closed in the finally block.
        PreparedStatement pstmtSelect = null;
        PreparedStatement pstmtUpdate = null;
        PreparedStatement pstmtInsert = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            // Prepara o PreparedStatement para buscar os dados atuais (gravados depois
            // nos campos ULT_*)
            StringBuilder sqlSelect = new StringBuilder();
            sqlSelect.append("SELECT CD_STATUS, DS_STATUS, MENSAGEM, DT_ULT_STATUS ");
            sqlSelect.append("FROM PRC_REGUA ");
            sqlSelect.append("WHERE CD_EMP = ? ");
            sqlSelect.append("AND CD_FILIAL = ? ");
            sqlSelect.append("AND CNPJ = ?");
            pstmtSelect = connection.prepareStatement(sqlSelect.toString());

            // Prepara o PreparedStatement para atualizar os dados do registro
            StringBuilder sqlUpdate = new StringBuilder();
            sqlUpdate.append("UPDATE PRC_REGUA ");
            sqlUpdate.append("SET CD_STATUS = ?, ");
            sqlUpdate.append("DS_STATUS = ?, ");
            sqlUpdate.append("MENSAGEM = ?, ");
            sqlUpdate.append("MENSAGEM_ERRO = ?, ");
            sqlUpdate.append("ULT_CD_STATUS = ?, ");
            sqlUpdate.append("ULT_DS_STATUS = ?, ");
            sqlUpdate.append("ULT_MENSAGEM = ?, ");
            sqlUpdate.append("DT_ULT_STATUS = ?, ");
            sqlUpdate.append("JSON_RECEBIDO = ?, ");
            sqlUpdate.append("VERSAO = ? ");
            sqlUpdate.append("WHERE CD_EMP = ? ");
            sqlUpdate.append("AND CD_FILIAL = ? ");
            sqlUpdate.append("AND CNPJ = ?");
            pstmtUpdate = connection.prepareStatement(sqlUpdate.toString());

            // Prepara o PreparedStatement para inserir um novo registro
            StringBuilder sqlInsert = new StringBuilder();
            sqlInsert.append("INSERT INTO PRC_REGUA ");
            sqlInsert.append("(CD_EMP, CD_FILIAL, CNPJ, CD_STATUS, DS_STATUS, ");
            sqlInsert.append("MENSAGEM, MENSAGEM_ERRO, DT_ULT_STATUS, JSON_RECEBIDO, VERSAO) ");
            sqlInsert.append("VALUES (?, ?, ?, ?, ?, ");
            sqlInsert.append("?, ?, ?, ?, ?)");
            pstmtInsert = connection.prepareStatement(sqlInsert.toString());

            // For each item, a SELECT on the triple (CD_EMP, CD_FILIAL, CNPJ) decides between
            // UPDATE and INSERT. An empty list prepares the statements and writes nothing.
            for (PrcRegua prcRegua : listaPrcRegua) {
                // Obtém a data de hoje para a chave
                Date dataDeHoje = super.getDateDBTIME();
                String cdFilial = String.valueOf(prcRegua.getCdFilial());
                String cnpj = prcRegua.getCnpj();
                // Key text is the branch code followed by the date's toString text, for example
                // branch 3 gives "3" plus that text. The mappers rebuild it the same way, so
                // changing this format makes existing rows undecryptable.
                String chave = cdFilial + dataDeHoje.toString(); // Usar a data de hoje

                try {
	
	                // Verifica se a linha já existe na tabela (SELECT)
	                pstmtSelect.setInt(1, prcRegua.getCdEmp());
	                // CD_EMP, CD_FILIAL and CNPJ must follow the order of the ? markers in
	                // sqlSelect.
	                pstmtSelect.setInt(2, prcRegua.getCdFilial());
	                pstmtSelect.setString(3, cnpj);
	                ResultSet rs = pstmtSelect.executeQuery();
	
	                // A found row means the key already exists; only the first matching row is
	                // used.
	                if (rs.next()) {
	                    // --- UPDATE ---
	                    // Pega a data do último status e a chave para o ciclo de criptografia ANTIGO
	                    Date dataUltStatus = new Date(rs.getTimestamp("DT_ULT_STATUS").getTime());
	                    // The stored CD_STATUS was encrypted with the key of its own DT_ULT_STATUS
	                    // date, so it can only be decrypted with a key rebuilt from that old date,
	                    // not from today's.
	                    String chaveAntiga = cdFilial + dataUltStatus.toString();
	
	                    // Pega os dados antigos (criptografados) do BD
	                    String ultCdStatus = CryptoUtil.decrypt(rs.getString("CD_STATUS"), chaveAntiga);
	                    // DS_STATUS and MENSAGEM are stored in plain text and are copied unchanged
	                    // into the ULT_* columns.
	                    String ultDsStatus = rs.getString("DS_STATUS");
	                    String ultMensagem = rs.getString("MENSAGEM");
	
	                    // Seta os parâmetros do UPDATE
	                    pstmtUpdate.setString(1, CryptoUtil.encrypt(String.valueOf(prcRegua.getCdStatus()), chave)); // Novo Status
	                    // DS_STATUS holds code and description joined by " - ", e.g. status 2 with
	                    // description "desc" is stored as "2 - desc".
	                    pstmtUpdate.setString(2, prcRegua.getCdStatus() + " - " + prcRegua.getDsStatus());
	                    pstmtUpdate.setString(3, prcRegua.getMensagem());
	                    pstmtUpdate.setString(4, prcRegua.getMensagemErro());
	                    // The old code is re-encrypted with today's key because DT_ULT_STATUS is
	                    // about to become today, and readers derive the key for ULT_CD_STATUS from
	                    // that same column.
	                    pstmtUpdate.setString(5, CryptoUtil.encrypt(ultCdStatus, chave)); // Status Antigo (migrado)
	                    pstmtUpdate.setString(6, ultDsStatus);
	                    pstmtUpdate.setString(7, ultMensagem);
	                    pstmtUpdate.setTimestamp(8, super.toTimestamp(dataDeHoje)); // Nova Data
	                    pstmtUpdate.setString(9, prcRegua.getJsonRecebido());
	                    pstmtUpdate.setString(10, UtilVersion.getVersao());
	                    // The WHERE parameters (11 to 13) must match the triple used in the
	                    // SELECT, or the update would hit a different row.
	                    pstmtUpdate.setInt(11, prcRegua.getCdEmp()); 
	                    pstmtUpdate.setInt(12, prcRegua.getCdFilial()); 
	                    pstmtUpdate.setString(13, cnpj); 
	
	                    int updateCount = pstmtUpdate.executeUpdate();
	                    // If no row is updated, the item fails; the exception is rewrapped below
	                    // with the item's CNPJ.
	                    if (updateCount == 0) {
	                        throw new RetornoException("Não foi possível atualizar PrcRegua para o item: " + prcRegua.toString());
	                    }
	
	                } else {
	                    // --- INSERT ---
	                	// Sete os parâmetros do INSERT
	                	pstmtInsert.setInt(1, prcRegua.getCdEmp());
	                	// The insert leaves the ULT_* columns unset, so they are null until a
	                	// later update; the mappers skip decryption when ULT_CD_STATUS is null.
	                	pstmtInsert.setInt(2, prcRegua.getCdFilial());
	                	pstmtInsert.setString(3, cnpj);
	                	pstmtInsert.setString(4, CryptoUtil.encrypt(String.valueOf(prcRegua.getCdStatus()), chave));
	                	pstmtInsert.setString(5, prcRegua.getCdStatus() + " - " + prcRegua.getDsStatus());
	                	pstmtInsert.setString(6, prcRegua.getMensagem());
	                	pstmtInsert.setString(7, prcRegua.getMensagemErro());
	                	pstmtInsert.setTimestamp(8, super.toTimestamp(dataDeHoje));
	                	pstmtInsert.setString(9, prcRegua.getJsonRecebido());
	                	pstmtInsert.setString(10, UtilVersion.getVersao());
	
	                    int insertCount = pstmtInsert.executeUpdate();
	                    if (insertCount == 0) {
	                        throw new RetornoException("Não foi possível inserir PrcRegua para o item: " + prcRegua.toString());
	                    }
	                }
	
	                // Each executeQuery opens a new ResultSet, so it is closed at the end of every
	                // successful pass.
	                rs.close(); // Fecha o ResultSet do SELECT
                } catch (Exception e) {
                    // Captura o erro para informar qual CNPJ falhou e relançar
                    String errorMsg = "Erro ao processar CNPJ: " + cnpj + " - " + e.getMessage();
                    // Any failure inside one item, including the zero-count checks and decryption
                    // errors, stops the loop at that item with its CNPJ in the message; later
                    // items are not processed.
                    throw new RetornoException(errorMsg, e);
                }
            }
        } catch (SQLException ex) {
            // Reached for SQL errors outside the per-item try, such as obtaining the connection or
            // preparing the statements.
            throw new RetornoException(MSG.replace("{acao}", "atualizar PrcRegua"), ex);
        } finally {
            // Statements are closed on both success and failure; the outer resultSet variable is
            // only passed along with the select statement.
            super.fecharCursores(resultSet, pstmtSelect);
            super.fecharCursores(null, pstmtUpdate);
            super.fecharCursores(null, pstmtInsert);
        }
    }

    /**
     * Retorna o objeto PrcRegua com o CNPJ informado
     */
    public PrcRegua getPrcReguaByCNPJ(String cnpj) throws RetornoException {
        // Filters by CNPJ alone, so rows of different companies or branches sharing a CNPJ all
        // reach the mapper.
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("    CD_EMP ");
            sql.append("    ,CD_FILIAL ");
            sql.append("    ,CNPJ ");
            sql.append("    ,CD_STATUS ");
            sql.append("    ,DS_STATUS ");
            sql.append("    ,MENSAGEM ");
            sql.append("    ,MENSAGEM_ERRO ");
            sql.append("    ,DT_ULT_STATUS ");
            sql.append("    ,ULT_CD_STATUS ");
            sql.append("    ,ULT_DS_STATUS ");
            sql.append("    ,ULT_MENSAGEM ");
            sql.append("FROM PRC_REGUA ");
            sql.append("WHERE ");
            sql.append("    CNPJ = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, cnpj);
            resultSet = pstmt.executeQuery();
            // Returns null when no row matches; a decryption failure arrives here as SQLException
            // and becomes a RetornoException.
            return setObjetoPrcRegua(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "buscar PrcRegua por CNPJ"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Maps every row in turn and returns the object of the last row read. With two rows for the
     * same CNPJ, the second overwrites the first; with no rows, the result is null.
     */
    private PrcRegua setObjetoPrcRegua(ResultSet resultSet) throws SQLException {
        PrcRegua prcRegua = null;
        while (resultSet.next()) {
            // 1. Pega a data salva na linha
            Date dataUltStatus = new Date(resultSet.getTimestamp("DT_ULT_STATUS").getTime());
            String cnpj = resultSet.getString("CNPJ");
            Integer cdFilial = resultSet.getInt("CD_FILIAL");
            // 2. Recria a chave da mesma forma que foi salva
            String chave = cdFilial + dataUltStatus.toString();
            try {
                prcRegua = new PrcRegua();
                prcRegua.setCdEmp(resultSet.getInt("CD_EMP"));
                prcRegua.setCdFilial(cdFilial);
                prcRegua.setCnpj(cnpj);

                // 3. Descriptografa os dados recebendo a chave correta
                String strCdStatus = CryptoUtil.decrypt(resultSet.getString("CD_STATUS"), chave);
                // CD_STATUS decrypts to the decimal text of the code, which is parsed back to an
                // integer; text that is not a number throws NumberFormatException, caught below.
                prcRegua.setCdStatus(Integer.parseInt(strCdStatus));

                prcRegua.setDsStatus(resultSet.getString("DS_STATUS"));
                prcRegua.setMensagem(resultSet.getString("MENSAGEM"));
                prcRegua.setMensagemErro(resultSet.getString("MENSAGEM_ERRO"));
                prcRegua.setDtUltStatus(dataUltStatus);
                
                //o campo ULT_CD_STATUS só é preenchido se ele foi salvo
                String ultCdStatusEncrypted = resultSet.getString("ULT_CD_STATUS");
				// ULT_CD_STATUS stays null after an insert, so decryption runs only when a
				// previous status was migrated by an update.
				if (ultCdStatusEncrypted != null) {
					String strUltCdStatus = CryptoUtil.decrypt(ultCdStatusEncrypted, chave);
					prcRegua.setUltCdStatus(Integer.parseInt(strUltCdStatus));
				}		
                prcRegua.setUltDsStatus(resultSet.getString("ULT_DS_STATUS"));
                prcRegua.setUltMensagem(resultSet.getString("ULT_MENSAGEM"));

            } catch (Exception e) {
                // Captura erros (ex: NumberFormatException, NullPointerException) causados por
                // descriptografia
                String errorMsg = "Erro de descriptografia ao processar CNPJ: " + cnpj + " - " + e.getMessage();
                // Lança como SQLException para ser pego pelo handler no método getPrcReguaByCNPJ
                throw new SQLException(errorMsg, e);
            }
        }
        return prcRegua;
    }
    
    /**
     * Retorna a lista de PrcRegua cadastrados
     */
    public List<PrcRegua> getListaPrcRegua() throws RetornoException {
        // A null filter makes the overload return every row.
        return getListaPrcRegua(null);
    }

    /**
     * Retorna a lista de PrcRegua cadastrados de acordo com a lista de CdStatus filtrados
     *
     * @param listaFiltroCdStatus Lista de CdStatus a filtrar, podendo ser nula.
     */
    public List<PrcRegua> getListaPrcRegua(List<Integer> listaFiltroCdStatus) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("    CD_EMP ");
            sql.append("    ,CD_FILIAL ");
            sql.append("    ,CNPJ ");
            sql.append("    ,CD_STATUS ");
            sql.append("    ,DS_STATUS ");
            sql.append("    ,MENSAGEM ");
            sql.append("    ,MENSAGEM_ERRO ");
            sql.append("    ,DT_ULT_STATUS ");
            sql.append("    ,ULT_CD_STATUS ");
            sql.append("    ,ULT_DS_STATUS ");
            sql.append("    ,ULT_MENSAGEM ");
            sql.append("FROM PRC_REGUA ");
            // The query has no WHERE clause, because CD_STATUS is encrypted and can only be
            // filtered after decryption in the mapper.
            pstmt = connection.prepareStatement(sql.toString());            
            resultSet = pstmt.executeQuery();
            return setObjetoListaPrcReguaPorFiltro(resultSet, listaFiltroCdStatus);
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "buscar lista de PrcRegua"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Filters after decrypting each row. A null list keeps all rows, while an empty list keeps
     * none; e.g. with filter [1, 2], a row whose status decrypts to 3 is skipped.
     */
    private List<PrcRegua> setObjetoListaPrcReguaPorFiltro(ResultSet resultSet, List<Integer> listaFiltroCdStatus) throws SQLException {
        List<PrcRegua> listaPrcRegua = new ArrayList<>();
        while (resultSet.next()) {
            // 1. Pega a data salva na linha
            Date dataUltStatus = new Date(resultSet.getTimestamp("DT_ULT_STATUS").getTime());
            Integer cdFilial = resultSet.getInt("CD_FILIAL");
            String cnpj = resultSet.getString("CNPJ");
            // 2. Recria a chave da mesma forma que foi salva
            String chave = cdFilial + dataUltStatus.toString();
            try {
                PrcRegua prcRegua = new PrcRegua();
                prcRegua.setCdEmp(resultSet.getInt("CD_EMP"));
                prcRegua.setCdFilial(cdFilial);
                prcRegua.setCnpj(cnpj);

                // 3. Descriptografa os dados recebendo a chave correta
                String strCdStatus = CryptoUtil.decrypt(resultSet.getString("CD_STATUS"), chave);
                // The decryption runs before the filter check, so a row that cannot be decrypted
                // fails the whole call even if its status would have been filtered out.
                Integer cdStatus = Integer.parseInt(strCdStatus);

                if (listaFiltroCdStatus != null && !listaFiltroCdStatus.contains(cdStatus)) {
                    continue; // Pula para o próximo se o status não conter na lista
                }
                prcRegua.setCdStatus(cdStatus);
                prcRegua.setDsStatus(resultSet.getString("DS_STATUS"));
                prcRegua.setMensagem(resultSet.getString("MENSAGEM"));
                prcRegua.setMensagemErro(resultSet.getString("MENSAGEM_ERRO"));
                prcRegua.setDtUltStatus(dataUltStatus);
                
                //o campo ULT_CD_STATUS só é preenchido se ele foi salvo
                String ultCdStatusEncrypted = resultSet.getString("ULT_CD_STATUS");
				if (ultCdStatusEncrypted != null) {
					String strUltCdStatus = CryptoUtil.decrypt(ultCdStatusEncrypted, chave);
					prcRegua.setUltCdStatus(Integer.parseInt(strUltCdStatus));
				}		
                prcRegua.setUltDsStatus(resultSet.getString("ULT_DS_STATUS"));
                prcRegua.setUltMensagem(resultSet.getString("ULT_MENSAGEM"));

                listaPrcRegua.add(prcRegua);
            } catch (Exception e) {
                // Captura erros (ex: NumberFormatException, NullPointerException) causados por
                // descriptografia
                String errorMsg = "Erro de descriptografia ao processar CNPJ: " + cnpj + " - " + e.getMessage();
                // Lança como SQLException para ser pego pelo handler no método getListaPrcRegua
                throw new SQLException(errorMsg, e);
            }
        }
        return listaPrcRegua;
    }

    /**
     * Retorna a última execução do JOB diário em forma de String
     */
    public String getUltimaExecucaoJob() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
        	String lista = null;
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            
            // TOP 1 with descending order returns the greatest DT_EXEC_JOB across all rows, so the
            // result is the latest stamp written by atualizaDataUltimaExecucaoJob.
            sql.append("SELECT TOP 1 DT_EXEC_JOB FROM PRC_REGUA ORDER BY DT_EXEC_JOB DESC ");
            
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                lista = resultSet.getString("DT_EXEC_JOB");
            }
            // Null when the table has no rows; otherwise the date as text, in the form the driver
            // renders it.
            return lista;
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "buscar data última execução do JOB diário"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }	

    /**
     * Atualiza a data da última execução do JOB diário
     */
    public void atualizaDataUltimaExecucaoJob() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            
            // GETDATE() takes the timestamp from the database server, not the application. Every
            // row with CD_EMP = 1 is stamped, and an update count of zero is not treated as an
            // error.
            sql.append("UPDATE PRC_REGUA SET DT_EXEC_JOB = GETDATE(), VERSAO = ? WHERE CD_EMP = 1 ");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, UtilVersion.getVersao());
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            throw new RetornoException(MSG.replace("{acao}", "atualizar data da última execução do JOB diário"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
