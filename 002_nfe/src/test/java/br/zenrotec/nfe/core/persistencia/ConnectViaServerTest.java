/*
 * Tests ConnectViaServer's connections against the test database. Principal and file connections
 * keep only committed rows after closing, a commit on a closed connection raises RetornoException,
 * and the auto-commit connection writes each statement at once and is closed by
 * fecharConexaoAutoCommit.
 */
package br.zenrotec.nfe.core.persistencia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class ConnectViaServerTest extends BancoTeste {

    /**
     * CD_EMP 90 tags every row these tests write, so each finally block removes them with one
     * delete.
     */
    private static final String CONTA_CLI = "SELECT COUNT(*) FROM RC_CLI WHERE CD_EMP = 90 AND MARKETPLACE_ID = ?";
    private static final String CONTA_ARQ = "SELECT COUNT(*) FROM EST_NF_ENT_ARQ_DANFE WHERE CD_EMP = 90 AND CD_NF = ?";

    @Test
    void principalGuardaOQueFoiCommitadoEDescartaORestoAoFechar() throws Exception {
        try {
            sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, MARKETPLACE_ID) VALUES (90, 1, 'COMMIT')");
            conexao.commit();
            // The next insert relies on getConexaoPrincipal opening a new connection after
            // fecharConexao; that insert stays uncommitted, so this close must discard it.
            conexao.fecharConexao();
            sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, MARKETPLACE_ID) VALUES (90, 2, 'SEM-COMMIT')");
            conexao.fecharConexao();

            // Counted on another fresh connection: the committed row gives 1, the discarded one 0.
            assertEquals(1L, ((Number) valor(CONTA_CLI, "COMMIT")).longValue());
            assertEquals(0L, ((Number) valor(CONTA_CLI, "SEM-COMMIT")).longValue());
        } finally {
            // The committed row outlives the test's rollback, so it is deleted and committed here.
            sql("DELETE FROM RC_CLI WHERE CD_EMP = 90");
            conexao.commit();
        }
    }

    @Test
    void arquivosGuardaOQueFoiCommitadoEDescartaORestoAoFechar() throws Exception {
        try {
            sql(conexao.getConexaoArquivos(), "INSERT INTO EST_NF_ENT_ARQ_DANFE (CD_EMP, CD_FILIAL, CD_NF) VALUES (90, 1, 1)");
            conexao.commitArquivos();
            conexao.fecharConexaoArquivos();
            sql(conexao.getConexaoArquivos(), "INSERT INTO EST_NF_ENT_ARQ_DANFE (CD_EMP, CD_FILIAL, CD_NF) VALUES (90, 1, 2)");
            conexao.fecharConexaoArquivos();

            assertEquals(1L, ((Number) valor(conexao.getConexaoArquivos(), CONTA_ARQ, 1)).longValue());
            assertEquals(0L, ((Number) valor(conexao.getConexaoArquivos(), CONTA_ARQ, 2)).longValue());
        } finally {
            sql(conexao.getConexaoArquivos(), "DELETE FROM EST_NF_ENT_ARQ_DANFE WHERE CD_EMP = 90");
            conexao.commitArquivos();
        }
    }

    @Test
    void commitQueFalhaChegaAoChamador() throws Exception {
        // Closing the underlying connection directly makes the commit fail, and the test requires
        // that failure to reach the caller as RetornoException.
        conexao.getConexaoPrincipal().close();
        assertThrows(RetornoException.class, conexao::commit);
        conexao.getConexaoArquivos().close();
        assertThrows(RetornoException.class, conexao::commitArquivos);
    }

    @Test
    void autoCommitGravaCadaComandoEFecha() throws Exception {
        Connection autoCommit = conexao.getConexaoAutoCommit();
        try {
            sql(autoCommit, "INSERT INTO RC_CLI (CD_EMP, CD_CLI, MARKETPLACE_ID) VALUES (90, 3, 'AUTO')");
            // The principal connection sees the row with no commit, showing the auto-commit
            // connection already wrote it.
            assertEquals(1L, ((Number) valor(CONTA_CLI, "AUTO")).longValue());
        } finally {
            sql(autoCommit, "DELETE FROM RC_CLI WHERE CD_EMP = 90");
            conexao.fecharConexaoAutoCommit(autoCommit);
        }
        assertTrue(autoCommit.isClosed());
    }
}
