/*
 * Tests MovimentoOperacaoDao's lookups of operation natures in GLB_MOV_OP: the incoming-transfer
 * nature, a nature by transaction and movement type, one by code, the ones a user may use and the
 * one named by a purchase order. Active observation texts from GLB_OBS_NF are attached to the
 * nature they belong to.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;

import java.util.List;

import org.junit.jupiter.api.Test;

class MovimentoOperacaoDaoTest extends BancoTeste {

    @Test
    void naturezasDeOperacao() throws Exception {
        // 101 is the transfer nature with DEST_ORIG 2; 102 is a sale with STS_MOV 0, and 103 one
        // with STS_MOV 1.
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, DS_MOV_OP_USUAL, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG, ATU_EST, STS_MOV, POSSUI_PROD, TP_ESTQ, CALC_CUSTO_MEDIO, "
                + "FLAG_NAO_EXIGE_PEDIDO_COMPRAS, FLAG_MOV_OP_NFE_CPL, CFOP) VALUES "
                + "(101, 'TRANSF ENTRADA', 'Transf', 0, 10, 2, 1, 0, 0, 0, 1, 1, 0, '1152'), "
                + "(102, 'VENDA', 'Venda', 1, 20, 0, 0, 0, 1, 0, 0, 0, 1, '5102'), "
                + "(103, 'VENDA ANTIGA', 'Antiga', 1, 20, 0, 0, 1, 1, 0, 0, 0, 0, '5102')");
        // Only observation 1 has status 0, so only its text is attached to 102.
        sql("INSERT INTO GLB_OBS_NF (CD_EMP, CD_OBS, CD_MOV_OP, STS_OBS) VALUES (1, 1, 102, 0), (1, 2, 102, 1)");
        sql("INSERT INTO GLB_OBS_NF_CPL (CD_EMP, CD_OBS, DS_OBS) VALUES (1, 1, 'Mensagem ativa'), (1, 2, 'Mensagem inativa')");
        sql("INSERT INTO GLB_USU_NT_MOV (CD_USU, CD_MOV_OP) VALUES (5, 101), (5, 102)");
        sql("INSERT INTO EST_PED_CP (CD_EMP, CD_FORN, CD_PED_FORN, CD_FILIAL, CD_PED, CD_NT_MOV) VALUES (1, 30, 'PC-9', 2, 900, 101)");
        MovimentoOperacaoDao dao = new MovimentoOperacaoDao(conexao);

        MovimentoOperacao transf = dao.getMovimentoOperacaoByTransferenciaEntrada();
        assertEquals(101, transf.getCdMovOp());
        assertTrue(transf.isCalcCustoMedio() && transf.isFlagNaoExigePedidoCompras());
        assertEquals("1152", transf.getCfop());

        // Arguments 0, 1 and 20 find 102; with 1 as the first argument nothing is found.
        MovimentoOperacao venda = dao.getMovimentoOperacaoByTipoMovimentacao(0, 1, 20);
        assertEquals(102, venda.getCdMovOp());
        assertEquals(List.of("Mensagem ativa"), venda.getMessagens());
        assertEquals(1, venda.getFlagMovOpNfeCpl());
        assertNull(dao.getMovimentoOperacaoByTipoMovimentacao(1, 1, 20));

        assertEquals(102, dao.getMovimentoOperacaoByMovimentacao(102, false).getCdMovOp());
        // 103 has STS_MOV 1: with true it is returned, with false it throws. An unknown code
        // throws with false and gives null with true.
        assertEquals(1, dao.getMovimentoOperacaoByMovimentacao(103, true).getStsMov());
        assertThrows(RetornoException.class, () -> dao.getMovimentoOperacaoByMovimentacao(103, false));
        assertThrows(RetornoException.class, () -> dao.getMovimentoOperacaoByMovimentacao(999, false));
        assertNull(dao.getMovimentoOperacaoByMovimentacao(999, true));

        // User 5 may use 101 and 102, yet only 101 comes back.
        List<MovimentoOperacao> doUsuario = dao.getNaturezaOperacaoAll(5);
        assertEquals(1, doUsuario.size());
        assertEquals("Transf", doUsuario.get(0).getDsMovOpUsual());

        DanfeProvisorioEtapa dpe = new DanfeProvisorioEtapa();
        dpe.setCdForn(30);
        dpe.setCdPedForn("PC-9");
        dpe.setCdFilial(2);
        // Supplier 30's order PC-9 in branch 2 names nature 101, and another order number gives
        // null.
        assertEquals(101, dao.getNaturezaOperacaoByID(dpe).getCdMovOp());
        dpe.setCdPedForn("OUTRO");
        assertNull(dao.getNaturezaOperacaoByID(dpe));
    }
}
