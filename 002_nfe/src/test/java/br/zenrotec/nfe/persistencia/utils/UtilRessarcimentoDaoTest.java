/*
 * Checks UtilRessarcimentoDao's lookups for the reimbursement and adjudication operations and for
 * the products flagged for reimbursement exit or entry.
 */
package br.zenrotec.nfe.persistencia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.zenrotec.nfe.BancoTeste;

import org.junit.jupiter.api.Test;

class UtilRessarcimentoDaoTest extends BancoTeste {

    @Test
    void operacoesEProdutosDoRessarcimento() throws Exception {
        // Operation 201 (TP_MOV 25) is the one returned for reimbursement, and 202 (TP_MOV 52) the
        // one for adjudication.
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG, STS_MOV) VALUES (201, 1, 25, 1, 0), (202, 0, 52, 2, 0)");
        // Product 22 also has the exit flag but STS_PROD 1, and only product 20 is returned for
        // exit, so the inactive one is not chosen.
        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD, STS_PROD, FLAG_RESSARCIMENTO_SAIDA, FLAG_RESSARCIMENTO_ENTRADA) VALUES "
                + "(1, 20, 'RESSARCIMENTO SAIDA', 0, 1, 0), (1, 21, 'RESSARCIMENTO ENTRADA', 0, 0, 1), (1, 22, 'INATIVO', 1, 1, 0)");
        sql("INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD) VALUES (1, 3, 20)");
        UtilRessarcimentoDao dao = new UtilRessarcimentoDao(conexao);

        assertEquals(201, dao.getMovimentoOperacaoRessarcimento().getCdMovOp());
        assertEquals(202, dao.getMovimentoOperacaoAdjudicacao().getCdMovOp());
        assertEquals(20, dao.getSaidaProdutoRessarcimento(1));
        assertEquals(21, dao.getEntradaProdutoRessarcimento(1));
        // Company 2 has no flagged product, giving 0.
        assertEquals(0, dao.getEntradaProdutoRessarcimento(2));
        // The three-argument forms need an EST_PROD_CPL row for that branch and product: branch 3
        // has one for product 20, branch 4 has none and yields null.
        assertEquals("RESSARCIMENTO SAIDA", dao.getSaidaProdutoRessarcimento(1, 3, 20).getDsProd());
        // Product 20, whose entry flag is 0, is still returned when asked for by code.
        assertEquals(20, dao.getEntradaProdutoRessarcimento(1, 3, 20).getCdProd());
        assertNull(dao.getSaidaProdutoRessarcimento(1, 4, 20));
    }
}
