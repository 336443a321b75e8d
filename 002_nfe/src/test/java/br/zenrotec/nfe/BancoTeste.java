package br.zenrotec.nfe;

import br.zenrotec.nfe.core.persistencia.ConnectViaServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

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
