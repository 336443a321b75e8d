package br.zenrotec.nfe.core.persistencia;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Base for DAOs sharing one IConexao; the helpers below close only statements and result sets,
 * never the connection, which stays owned by the IConexao.
 */
public abstract class ObjetoDAO {

    protected IConexao conexao;
    protected Connection conPrincipal;
    
    public ObjetoDAO(IConexao conexao) throws RetornoException{
        setConexao(conexao);
    }
    
    /**
     * A null conexao leaves conPrincipal null; the query helpers then fail at
     * conexao.getConexaoPrincipal().
     */
    private void setConexao(IConexao conexao) throws RetornoException {
        this.conexao = conexao;
        if (this.conexao != null) {
             conPrincipal = this.conexao.getConexaoPrincipal();
        } 
    }

    /**
     * Fechar muitos cursores<br>
     * Essa rotina fecha todos os cursores que foram enviados por parâmetro,
     * ignorando erros ao fechar
     *
     * @param cursores
     */
    protected void fecharCursores(AutoCloseable... cursores) {
        if (cursores != null) {
            for (AutoCloseable cursor : cursores) {
                try {
                    // A null entry throws here and is skipped by the catch, so nulls may be
                    // passed.
                    cursor.close();
                } catch (Exception ex) {
                }
            }
        }
    }
    
    /**
     * Fechar cursores JDBC<br>
     * Os cursores passados nos parâmetros serão fechados na ordem
     * ResultSet -> Statement/PreparedStatement<br>
     * <code>
     * ...<br>
     * try{
     *   connection = conectar();<br>
     *   String query = "SELECT * FROM TABELA";<br>
     *   try(PreparedStatement ps = connection.prepareStatement(query)){<br>
     *     try(ResultSet rs = ps.executeQuery()){<br>
     *       // Faz alguma coisa aqui como atribuir dados ao objeto<br>
     *     }catch(SQLException ex){<br>
     *       throw ex;<br>
     *     }<br>
     *   }catch(SQLException ex){<br>
     *     throw ex;<br>
     *    }<br>
     * }catch(SQLException ex){<br>
     * ...<br>
     * }finally{<br>
     *   // Nota: Se a conexão for mantida e não quiser que feche pois utilizará depois, não altere o método fecharCursores <br>
     *   fecharCursores(rs,ps);<br>
     * }<br>
     * </code>
     *
     * @param pstmt
     * @param resultSet
     */
    protected void fecharCursores(ResultSet resultSet, PreparedStatement pstmt) {
        try {
            // The result set closes before its statement; either may be null.
            if (resultSet != null) {
                resultSet.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
        } catch (java.sql.SQLException e) {
        }
    }

    protected java.sql.Date toSqlDate(java.util.Date data) {
        if (data == null) {
            return null;
        }
        // Keeps the full millisecond value, time of day included; null maps to SQL NULL.
        return new java.sql.Date(data.getTime());
    }

    protected java.sql.Timestamp toTimestamp(java.util.Date data) {
        if (data == null) {
            return null;
        }
        return new java.sql.Timestamp(data.getTime());
    }

    /**
     * Obter Date do servidor
     *
     * @return data do servidor
     */
    protected java.util.Date getDateDB() {
        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        // Any failure, or no row, falls back to the application clock instead of throwing.
        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            sql.append("SELECT GETDATE() AS DATE");
            pstmt = connection.prepareStatement(sql.toString());

            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {
                return resultSet.getDate(1);
            }

            return new java.util.Date();
        } catch (Exception ex) {
            return new java.util.Date();
        } finally {
            fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Obter Date do servidor com TIME.
     *
     * @return Date com DateTime do servidor
     */
    protected java.util.Date getDateDBTIME() {
        // Filial 0 is passed to the time zone function.
        return this.getDateDBTIME(0);
    }

    /**
     * Obter Date do servidor com TIME.
     *
     * @param cdFilial utilizado para ajustes de fuso horário caso a filial seja
     * de outro local
     *
     * @return Date com DateTime do servidor
     */
    protected java.util.Date getDateDBTIME(int cdFilial) {
        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        java.util.Date date = new java.util.Date();

        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            // Only a ConnectViaServer connection gets the database function that adjusts for the
            // filial's time zone; other connections use now() and ignore cdFilial.
            if (conexao instanceof ConnectViaServer) {
                    sql.append("SELECT DBO.GETDATE_FUSO_HORARIO(?) AS DATETIME");
                    pstmt = connection.prepareStatement(sql.toString());
                    pstmt.setInt(1, cdFilial);
            } else {
                sql.append("SELECT now()");
                pstmt = connection.prepareStatement(sql.toString());
            }
           
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // A null timestamp throws here and is caught, returning the application clock.
                date = new java.util.Date(resultSet.getTimestamp(1).getTime());
            }

            return date;
        } catch (Exception ex) {
            return new java.util.Date();
        } finally {
            fecharCursores(resultSet, pstmt);
        }
    }

    protected boolean isValidaFilial(int cdFilial) throws RetornoException {
        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        // Unlike the date helpers, SQL errors here are rethrown as RetornoException.
        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            // Only filiais with ESPECIE_FILIAL = 1 count as valid.
            sql.append("SELECT COUNT(1) FROM PRC_FILIAL WHERE ESPECIE_FILIAL = 1 AND CD_FILIAL = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            resultSet = pstmt.executeQuery();

            // COUNT sempre retorna uma linha; a filial é válida se a contagem for positiva
            if (resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
            return false;
        } catch (java.sql.SQLException ex) {
            throw new RetornoException(ex.getMessage(), ex);
        } finally {
            fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * 
     * Método utilizado para retornar um valor numérico baseado em uma data do Banco de Dados
     * @return data convertida em número
     */
    protected long getDBToLong() {
        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        // Stays 0 if the query returns no row.
        long dateLong  = 0;
        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            sql.append("SELECT CAST({now()} AS NUMERIC) AS NUM_DAY");
            
            pstmt = connection.prepareStatement(sql.toString());
                       
            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {
                dateLong = resultSet.getLong("NUM_DAY");
            }
            
        } catch (RetornoException ex) {
            dateLong =new java.util.Date().getTime();
        }catch (java.sql.SQLException ex) {
            dateLong =new java.util.Date().getTime();
        } finally {
            fecharCursores(resultSet, pstmt);
        }
        return dateLong;
    }

     /**
     * Obter Próximo ID
     *
     * @param column
     * @param table
     * @return
     * @throws java.sql.SQLException
     * @throws RetornoException
     *
     */
    protected int getNextId(String column, String table) throws java.sql.SQLException, RetornoException {
        // Without a filter the next id is taken over the whole table.
        return getNextId(column, table, "");
    }

    /**
     * Obter Próximo ID
     *
     * @param column
     * @param table
     * @param where
     * @param params
     * @return
     * @throws SQLException
     */
    protected int getNextId(String column, String table, String where, Object... params) throws SQLException, RetornoException {
        // Column, table and where are written into the SQL text as given; only the ? placeholders
        // in where are bound, from params in order. Example: ("CD_ITEM", "ITENS", "WHERE CD_EMP =
        // ?", 1) runs SELECT COALESCE(MAX(CD_ITEM), 0) + 1 AS ID FROM ITENS WITH (UPDLOCK, HOLDLOCK)
        // WHERE CD_EMP = ?; with a max of 41 it returns 42, and with no matching row it returns 1.
        // The range stays locked until the transaction ends, so a concurrent caller waits.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT COALESCE(MAX(%s), 0) + 1 AS ID FROM %s WITH (UPDLOCK, HOLDLOCK) %s");
            ps = connection.prepareStatement(String.format(sb.toString(), column, table, where));

            for (int i = 0; i < params.length; i++) {
                ps.setObject((i + 1), params[i]);
            }

            rs = ps.executeQuery();
            return (rs.next() ? rs.getInt("ID") : 1);
        } finally {
            fecharCursores(rs, ps);
        }

    }

    /** Executa o comando com os parâmetros dados, na ordem dos ?. */
    protected void executar(String sql, Object... params) throws SQLException, RetornoException {
        PreparedStatement ps = null;
        try {
            ps = this.conexao.getConexaoPrincipal().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject((i + 1), params[i]);
            }
            ps.executeUpdate();
        } finally {
            fecharCursores(null, ps);
        }
    }

    /** O primeiro inteiro da consulta com os parâmetros dados, ou o padrão quando não há linha. */
    protected int getInt(String sql, int padrao, Object... params) throws SQLException, RetornoException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = this.conexao.getConexaoPrincipal().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject((i + 1), params[i]);
            }
            rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : padrao;
        } finally {
            fecharCursores(rs, ps);
        }
    }
}
