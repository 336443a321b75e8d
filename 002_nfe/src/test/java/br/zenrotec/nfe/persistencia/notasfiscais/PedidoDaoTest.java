/*
 * Checks PedidoDao against the test database. A purchase order row is seeded, then linked to
 * invoice 700. The order is read back through that link, and a cross-docking pending entry is
 * recorded twice for the same invoice.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Pedido;

import org.junit.jupiter.api.Test;

class PedidoDaoTest extends BancoTeste {

    @Test
    void pedidoDeCompraDaNota() throws Exception {
        sql("INSERT INTO EST_PED_CP (CD_EMP, CD_FILIAL, CD_PED, CD_NT_MOV, STS_PED, FLAG_GERAR_CROSS) VALUES (1, 2, 900, 101, 3, 1)");
        NotaFiscalPedido np = new NotaFiscalPedido();
        np.setCdEmp(1);
        np.setCdFilial(2);
        np.setCdNf(700);
        np.setCdPed(900);
        PedidoDao dao = new PedidoDao(conexao);

        dao.addNotaFiscalPedido(np);
        Pedido pedido = dao.getNotaFiscalPedido(np);
        // Called twice on purpose: the count below expects exactly one pending row for invoice 700
        // and user 4, so the second call must not add a duplicate.
        dao.addPedidoPendenciaCrossDocking(DanfeDaoTest.nota());
        dao.addPedidoPendenciaCrossDocking(DanfeDaoTest.nota());

        assertEquals(900, valor("SELECT CD_PED FROM EST_NF_ENT_PED_CP WHERE CD_NF = 700"));
        assertEquals(1, pedido.getCdEmp());
        assertEquals(900, pedido.getCdPed());
        assertEquals(1, pedido.getFlagGerarCross());
        assertEquals(101, pedido.getCdNtMov());
        assertEquals(3, pedido.getStsPed());
        np.setCdPed(901);
        // Only the order code changes to 901, which has no row, so the lookup returns null instead
        // of throwing.
        assertNull(dao.getNotaFiscalPedido(np));
        assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM EST_NF_ENT_CROSS_DOCKING_PENDENTE WHERE CD_NF = 700 AND CD_USU = 4 AND DT_CAD IS NOT NULL")).longValue());
    }
}
