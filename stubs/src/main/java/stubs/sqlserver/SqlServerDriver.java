package stubs.sqlserver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Stand-in for Microsoft SQL Server and its JDBC driver, which can't run here: each database is an
 * in-memory H2 database in MSSQLServer mode, reached with a URL such as
 * {@code jdbc:sqlserver-standin:databaseName=NFE;schema=schema.sql}. The first connection to a
 * database creates it as the server would already hold it: schema DBO (the current schema of
 * every connection) with the server's procedures (procedures.sql) and the tables of the given
 * classpath script. Statements run through BatchStatement, which takes the T-SQL that H2 lacks.
 */
public class SqlServerDriver implements Driver {

    public static final String PREFIXO = "jdbc:sqlserver-standin:";

    private static final Set<String> BANCOS_CRIADOS = new HashSet<>();

    static {
        try {
            DriverManager.registerDriver(new SqlServerDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Map<String, String> parametros = new HashMap<>();
        for (String par : url.substring(PREFIXO.length()).split(";")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                parametros.put(par.substring(0, igual).trim(), par.substring(igual + 1).trim());
            }
        }
        String banco = parametros.getOrDefault("databaseName", "NFE");
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + banco + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", info);
        synchronized (BANCOS_CRIADOS) {
            if (!BANCOS_CRIADOS.contains(banco)) {
                try (Statement st = h2.createStatement()) {
                    st.execute("CREATE SCHEMA IF NOT EXISTS DBO");
                    st.execute("SET SCHEMA DBO");
                    st.execute("RUNSCRIPT FROM 'classpath:procedures.sql'");
                    if (parametros.containsKey("schema")) {
                        st.execute("RUNSCRIPT FROM 'classpath:" + parametros.get("schema") + "'");
                    }
                }
                BANCOS_CRIADOS.add(banco);
            }
        }
        h2.setSchema("DBO");
        return BatchStatement.conexao(h2);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIXO);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
