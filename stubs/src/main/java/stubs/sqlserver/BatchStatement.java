/*
 * Only a batch that H2 can't take as it is gets this statement. Its JDBC surface is narrower than
 * the SQL Server driver's: any call not handled below throws SQLFeatureNotSupportedException,
 * where the real driver supports it.
 */
package stubs.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the SQL Server stand-in: the connection that SqlServerDriver hands out, and the
 * PreparedStatement of a T-SQL batch that H2 can't take as it is. A plain statement is prepared on
 * H2 unchanged; any other batch is kept, its parameters recorded as the caller binds them, and it
 * runs through TsqlBatch on each execute. As SQL Server's driver does, executeQuery gives the first
 * result set of the batch and executeUpdate the last update count.
 */
final class BatchStatement implements InvocationHandler {

    private final Connection proxy;
    private final Connection h2;
    private final TsqlBatch batch;
    private Map<Integer, TsqlBatch.Parametro> parametros = new HashMap<>();
    private final List<Map<Integer, TsqlBatch.Parametro>> lote = new ArrayList<>();
    private TsqlBatch.Execucao ultima;
    private boolean fechado;

    private BatchStatement(Connection proxy, Connection h2, TsqlBatch batch) {
        this.proxy = proxy;
        this.h2 = h2;
        this.batch = batch;
    }

    /** The stand-in's connection over an H2 connection. */
    static Connection conexao(Connection h2) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("prepareStatement")) {
                    TsqlBatch b = new TsqlBatch((String) args[0], h2);
                    if (!b.simples) {
                        return Proxy.newProxyInstance(BatchStatement.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                                new BatchStatement((Connection) proxy, h2, b));
                    }
                }
                return chamar(h2, m, args);
            }
        };
        return (Connection) Proxy.newProxyInstance(BatchStatement.class.getClassLoader(), new Class<?>[] {Connection.class}, handler);
    }

    private static Object chamar(Object alvo, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(alvo, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public Object invoke(Object self, Method m, Object[] args) throws Throwable {
        String nome = m.getName();
        if (nome.startsWith("set") && args != null && args.length >= 2 && m.getParameterTypes()[0] == int.class) {
            parametros.put((Integer) args[0], new TsqlBatch.Parametro(m, args.clone()));
            return null;
        }
        switch (nome) {
            case "execute":
                executar();
                return ultima.resultado != null;
            case "executeQuery":
                executar();
                if (ultima.resultado == null) {
                    throw new SQLException("The statement did not return a result set.");
                }
                return ultima.resultado;
            case "executeUpdate":
                executar();
                return Math.max(ultima.contagem, 0);
            case "addBatch":
                lote.add(parametros);
                parametros = new HashMap<>(parametros);
                return null;
            case "executeBatch":
                int[] contagens = new int[lote.size()];
                for (int i = 0; i < lote.size(); i++) {
                    parametros = lote.get(i);
                    executar();
                    contagens[i] = ultima.contagem;
                }
                lote.clear();
                return contagens;
            case "clearBatch":
                lote.clear();
                return null;
            case "clearParameters":
                parametros.clear();
                return null;
            case "getResultSet":
                return ultima == null ? null : ultima.resultado;
            case "getUpdateCount":
                return ultima == null || ultima.resultado != null ? -1 : ultima.contagem;
            // This always reports no further result and closes the current one. The SQL Server
            // driver would move on to the batch's next result set or update count; here only the
            // first result set and the last count can be seen.
            case "getMoreResults":
                fecharExecucao();
                return false;
            case "getConnection":
                return proxy;
            case "close":
                fecharExecucao();
                fechado = true;
                return null;
            case "isClosed":
                return fechado;
            case "getWarnings":
                return null;
            case "clearWarnings":
            // Timeout, fetch size, max rows and escape processing are accepted and ignored here.
            // The SQL Server driver applies them, for example cancelling on timeout or capping the
            // rows returned.
            case "setQueryTimeout":
            case "setFetchSize":
            case "setMaxRows":
            case "setEscapeProcessing":
                return null;
            case "toString":
                return Token.text(batch.tokens);
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            default:
                throw new SQLFeatureNotSupportedException(nome + " is not supported on a T-SQL batch by the SQL Server stand-in");
        }
    }

    private void executar() throws SQLException {
        if (fechado) {
            throw new SQLException("The statement is closed.");
        }
        fecharExecucao();
        ultima = batch.executar(h2, parametros);
    }

    private void fecharExecucao() throws SQLException {
        if (ultima != null) {
            for (PreparedStatement ps : ultima.abertos) {
                ps.close();
            }
            ultima = null;
        }
    }
}
