package br.zenrotec.nfe.core.persistencia;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gerenciar as conexões no servidor web.
 *
 */
public class ConnectViaServer implements IConexao{

    /**
     * Referência à conexão principal assim que ela for criada.
     */
    private Connection conexaoPrincipal = null;
    /**
     * Informa se a conexão foi efetivamente comitada desde a última vez que foi entregue.
     */
    private boolean connectionCommited = false;
    /**
     * Referência à conexão de arquivo.
     */
    private Connection conexaoArquivos = null;
    /**
     * Informa se a conexão Arquivos foi efetivamente comitada.
     */
    private boolean connectionCommitedArq = false;

    /**
     * Opens the principal connection on first use only. Later calls return the same connection
     * until fecharConexao clears it. Work done through it after a commit counts as uncommitted.
     */
    @Override
    public Connection getConexaoPrincipal() throws RetornoException {
        if (conexaoPrincipal == null) {
            conexaoPrincipal = GerenteConexao.getConexaoPrincipal();
        }
        connectionCommited = false;
        return conexaoPrincipal;
    }

    @Override
    public void fecharConexao() {
        if (conexaoPrincipal != null) {
            try {
                // Work not passed to commit() since the connection was last handed out is rolled
                // back before closing, so it is discarded.
                if (!connectionCommited) {
                    conexaoPrincipal.rollback();
                }
            } catch (SQLException ex) {
                System.out.println("Erro ao efetuar rollback");
                ex.printStackTrace(System.out);
            } finally {
                // Close runs in finally so the connection is released even when the rollback
                // throws.
                try {
                    conexaoPrincipal.close();
                } catch (SQLException ex) {
                    System.out.println("Erro ao fechar conexao");
                    ex.printStackTrace(System.out);
                }
            }
        }
        // Both are reset so the next getConexaoPrincipal opens a fresh connection that starts
        // uncommitted.
        connectionCommited = false;
        conexaoPrincipal = null;
    }

    @Override
    public void commit() throws RetornoException {
        if (conexaoPrincipal != null) {
            try {
                conexaoPrincipal.commit();
                // Set only after a successful commit. If the commit fails, the flag stays false,
                // the caller gets the error and closing rolls back.
                connectionCommited = true;
            } catch (SQLException ex) {
                throw new RetornoException("Não foi possível efetuar commit.\nMotivo: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public Connection getConexaoArquivos() throws RetornoException {
        // Same lazy reuse as the principal connection, with its own commit flag.
        if (conexaoArquivos == null) {
            conexaoArquivos = GerenteConexao.getConexaoArquivos();
        }
        connectionCommitedArq = false;
        return conexaoArquivos;
    }

    public void commitArquivos() throws RetornoException {
        if (conexaoArquivos != null) {
            try {
                conexaoArquivos.commit();
                connectionCommitedArq = true;
            } catch (SQLException ex) {
                throw new RetornoException("Não foi possível efetuar commit Arquivos.\nMotivo: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Mirrors fecharConexao for the files connection: it rolls back unless committed, always
     * closes, then resets.
     */
    public void fecharConexaoArquivos() {
        if (conexaoArquivos != null) {
            try {
                if (!connectionCommitedArq) {
                    conexaoArquivos.rollback();
                }
            } catch (SQLException ex) {
                System.out.println("Erro ao efetuar rollback Arquivos");
                ex.printStackTrace(System.out);
            } finally {
                try {
                    conexaoArquivos.close();
                } catch (SQLException ex) {
                    System.out.println("Erro ao fechar conexao Arquivos");
                    ex.printStackTrace(System.out);
                }
            }
        }
        connectionCommitedArq = false;
        conexaoArquivos = null;
    }

    @Override
    public Connection getConexaoAutoCommit() throws RetornoException {
        // Not cached. Each call returns a new connection, which the caller must release with
        // fecharConexaoAutoCommit.
        return GerenteConexao.getConexaoAutoCommit();
    }

    @Override
    public void fecharConexaoAutoCommit(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ex) {
                System.out.println("Erro ao fechar conexao autocommit");
                ex.printStackTrace(System.out);
            }
        }
    }
}
