package br.zenrotec.nfe;

import br.zenrotec.nfe.core.persistencia.ConnectViaServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.Host;

/**
 * Base of the tests: the host started as a servlet container would start it, one ConnectViaServer
 * per test, and the rows a test writes rolled back when its connection closes uncommitted.
 */
public abstract class BancoTeste {

    protected ConnectViaServer conexao;

    @BeforeEach
    void abrir() throws Exception {
        Host.start();
        conexao = new ConnectViaServer();
    }

    @AfterEach
    void fechar() {
        conexao.fecharConexao();
        conexao.fecharConexaoArquivos();
    }

    /** Runs one statement on the test's principal connection. */
    protected void sql(String sql, Object... params) throws Exception {
        sql(conexao.getConexaoPrincipal(), sql, params);
    }

    protected static void sql(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = preparar(connection, sql, params)) {
            ps.execute();
        }
    }

    /**
     * Inserts one row of a table or view stand-in from column, value pairs; every other numeric
     * column gets 0 and every other text column '', as the views give them.
     */
    protected void inserir(String tabela, Object... colunasEValores) throws Exception {
        Map<String, Object> linha = new LinkedHashMap<>();
        try (PreparedStatement ps = preparar(conexao.getConexaoPrincipal(), "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?", tabela);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String tipo = rs.getString("DATA_TYPE");
                linha.put(rs.getString("COLUMN_NAME"), tipo.contains("CHAR") ? "" : tipo.contains("TIME") || tipo.contains("DATE") || tipo.contains("BINARY") ? null : 0);
            }
        }
        for (int i = 0; i < colunasEValores.length; i += 2) {
            linha.put((String) colunasEValores[i], colunasEValores[i + 1]);
        }
        sql("INSERT INTO " + tabela + " (" + String.join(", ", linha.keySet()) + ") VALUES (" + String.join(", ", Collections.nCopies(linha.size(), "?")) + ")",
                linha.values().toArray());
    }

    /** The first column of the first row, or null when no row comes back. */
    protected Object valor(String sql, Object... params) throws Exception {
        return valor(conexao.getConexaoPrincipal(), sql, params);
    }

    protected static Object valor(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = preparar(connection, sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static PreparedStatement preparar(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
