package br.zenrotec.nfe.core.persistencia;

import br.zenrotec.core.exececao.RetornoException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * Controla as conexões com o banco de dados para operações dentro do pacote de
 * persistência.
 *
 */
public class GerenteConexao {

    /**
     * Obtém uma nova conexão principal com o banco de dados e inicia a
     * transação.
     *
     * @return Conexão para o banco de dados
     * @throws RetornoException em caso de e não for possível abrir uma nova
     * conexão com o banco de dados.
     */
    public static Connection getConexaoPrincipal() throws RetornoException {
        // Wait for the Spring context to be loaded
        WebApplicationContext context = null;
        int tentativas = 0;
        // Polls once per second, so it gives up after about 60 attempts × 1000 ms = 60 s.
        final int maxTentativas = 60; // 60 segundos

        while (context == null && tentativas < maxTentativas) {
            // Returns null until the Spring root web context has been loaded, for example during
            // startup.
            context = ContextLoader.getCurrentWebApplicationContext();
            if (context == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting.
                    Thread.currentThread().interrupt();
                    throw new RetornoException("Espera pelo contexto Spring interrompida.", e);
                }
                tentativas++;
            }
        }

        if (context == null) {
            // Reached only when the context never appeared within maxTentativas attempts.
            throw new RetornoException("Contexto Spring não carregado após " + maxTentativas + " segundos.");
        }

        try {
            // Provide SQLException handling similar to getConexaoArquivos
            DataSource dataSourcePrincipal = (DataSource) context.getBean("dataSource");
            Connection connection = dataSourcePrincipal.getConnection();
            // Isolation is set explicitly so it does not depend on the data source default.
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            // Auto-commit is disabled so the caller controls the transaction. ConnectViaServer
            // rolls back anything left uncommitted when closing.
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
            }
            return connection;
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível abrir conexão com o banco.\nMotivo: " + ex.getMessage(), ex);
        }
    }

    /**
     * Obtém uma nova conexão com o banco de dados e inicia a transação.
     *
     * @return banco de dados
     * @throws RetornoException em caso de e não for possível abrir uma nova
     * conexão com o banco de dados.
     */
    public static Connection getConexaoArquivos() throws RetornoException {
        try {
            // Unlike getConexaoPrincipal, this does not wait. It expects the Spring context to be
            // loaded already.
            WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
            DataSource dataSourceArquivos = (DataSource) context.getBean("dataSourceArquivos");
            Connection connection = dataSourceArquivos.getConnection();
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
            }
            return connection;
        } catch (SQLException ex) {
            throw new RetornoException(
                    "Não foi possóvel abrir nova conexão com o banco de dados Arquivos.\nMotivo:" + ex.getMessage(), ex);
        }
    }

    /**
     * Obtém uma conexão com transação do tipo AutoCommit.
     *
     * @return conexão com o banco de dados.
     * @throws RetornoException em caso de e não for possível abrir uma nova
     * conexão com o banco de dados.
     */
    public static Connection getConexaoAutoCommit() throws RetornoException {
        try {
            WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
            DataSource dataSourcePrincipal = (DataSource) context.getBean("dataSource");
            Connection connection = dataSourcePrincipal.getConnection();
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            // Set unconditionally, so each statement commits on its own, although it uses the same
            // "dataSource" bean as the principal connection.
            connection.setAutoCommit(true);
            return connection;
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível abrir nova conexão autocommit.\nMotivo:" + ex.getMessage(), ex);
        }
    }
}
