/*
 * Tests NotaFiscalCancelamentoDao, which cancels exit and entry invoices and reads and deletes
 * their pending-cancellation lists. The assertions expect cancellation to move STS_NF from 0 to 1,
 * and an unknown invoice to raise RetornoException.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalCancelamento;

import java.util.Collection;

import org.junit.jupiter.api.Test;

class NotaFiscalCancelamentoDaoTest extends BancoTeste {

    @Test
    void cancelaPelasProcedures() throws Exception {
        sql("INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, STS_NF) VALUES (1, 3, 100, 0)");
        sql("INSERT INTO EST_NF_ENT (CD_EMP, CD_FILIAL, CD_NF, STS_NF) VALUES (1, 3, 200, 0)");
        NotaFiscalCancelamentoDao dao = new NotaFiscalCancelamentoDao(conexao);

        dao.cancelarSaida(new NotaFiscalCancelamento(1, 3, 100));
        dao.cancelarEntrada(new NotaFiscalCancelamento(1, 3, 200));
        // Invoice 999 has no row, and the error message must name it.
        RetornoException erro = assertThrows(RetornoException.class, () -> dao.cancelarEntrada(new NotaFiscalCancelamento(1, 3, 999)));

        assertEquals(1, valor("SELECT STS_NF FROM EST_NF_SAI WHERE CD_NF = 100"));
        assertEquals(1, valor("SELECT STS_NF FROM EST_NF_ENT WHERE CD_NF = 200"));
        assertTrue(erro.getMessage().contains("999"), erro.getMessage());
    }

    @Test
    void pendenciasLidasERemovidas() throws Exception {
        // Branch 3 has two pending exit invoices and branch 4 one pending entry invoice.
        sql("INSERT INTO EST_NF_SAI_CANCEL_PEND (CD_EMP, CD_FILIAL, CD_NF) VALUES (1, 3, 100), (1, 3, 101)");
        sql("INSERT INTO EST_NF_ENT_CANCEL_PEND (CD_EMP, CD_FILIAL, CD_NF) VALUES (1, 4, 200)");
        NotaFiscalCancelamentoDao dao = new NotaFiscalCancelamentoDao(conexao);

        // Both lists are read before any removal, and saidas is still expected to hold two entries
        // afterwards.
        Collection<NotaFiscalCancelamento> saidas = dao.getNotasSaida();
        Collection<NotaFiscalCancelamento> entradas = dao.getNotasEntrada();
        // A new object with company 1, branch 3 and invoice 100 is enough to remove that pending
        // row.
        dao.removeNotasSaidaPendencia(new NotaFiscalCancelamento(1, 3, 100));
        dao.removeNotasEntradaPendencia(entradas.iterator().next());

        assertEquals(2, saidas.size());
        assertEquals(4, entradas.iterator().next().getCdFilial());
        // Fresh reads show 101 as the only exit left and no entry pending.
        assertEquals(101, dao.getNotasSaida().iterator().next().getCdNf());
        assertTrue(dao.getNotasEntrada().isEmpty());
    }
}
