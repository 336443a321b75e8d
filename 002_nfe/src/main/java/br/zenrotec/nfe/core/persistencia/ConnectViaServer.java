package br.zenrotec.nfe.core.persistencia;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds one connection, opened on first request and reused until fecharConexao.
 */
public class ConnectViaServer implements IConexao {

    private Connection conexaoPrincipal = null;
    private boolean connectionCommited = false;
    
    @Override
    public Connection getConexaoPrincipal() throws RetornoException{
        if(conexaoPrincipal == null) {
            conexaoPrincipal = GerenteConexao.getConexaoPrincipal();
        }
        return conexaoPrincipal;
    }

    @Override
    public void fecharConexao() {
        if(conexaoPrincipal != null) {
            try {
                // Rolls back unless a commit succeeded; the finally still closes if rollback
                // fails.
                if(!connectionCommited) {
                    conexaoPrincipal.rollback();
                }
            } catch (SQLException ex) {
                System.out.println("Erro ao efetuar rollback");
                ex.printStackTrace(System.out);
            } finally {
                try {
                    conexaoPrincipal.close();
                } catch (SQLException ex) {
                    System.out.println("Erro ao fechar conexao");
                    ex.printStackTrace(System.out);
                }
            }
        }
        // Reset so the next getConexaoPrincipal opens a new connection.
        connectionCommited = false;
        conexaoPrincipal = null;
    }

    @Override
    public void commit() {
        if(conexaoPrincipal != null) {
            try {
                conexaoPrincipal.commit();
                // A failed commit is only printed, leaving the flag false so closing rolls back.
                connectionCommited = true;
            } catch (SQLException ex) {
                System.out.println("Erro ao fazer commit");
                ex.printStackTrace(System.out);
            }
        }
    }
}
