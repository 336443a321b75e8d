package br.zenrotec.nfe.core.persistencia;

import br.zenrotec.core.exececao.RetornoException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class GerenteConexao {

    public static Connection getConexaoPrincipal() throws RetornoException {
        try {
            // Needs a current Spring web application context holding a "dataSource" bean.
            WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
            DataSource dataSourcePrincipal = (DataSource) context.getBean("dataSource");
            Connection connection  = dataSourcePrincipal.getConnection();
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            // Autocommit is turned off so statements stay uncommitted until IConexao.commit, or
            // are rolled back on close.
            if(connection.getAutoCommit())
                connection.setAutoCommit(false);
            return connection;
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possóvel abrir nova conexão com o banco de dados da matriz.\nMotivo:" + ex.getMessage(), ex);
        }
    }
}
