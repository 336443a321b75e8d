/*
 * Tests FaturamentoDao on automatic resupply invoicing: one pending resupply is read, its view
 * rows are grouped into sales orders with carrier and operation, the orders are saved through
 * PedidoVendaDao, then linked back to the resupply, whose status is updated. The steps must run in
 * this order, since the link and the note text use the order codes that saving assigns.
 */
package br.zenrotec.nfe.persistencia.write;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.gestao.nfe.write.TratamentoPedido;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.write.Faturamento;
import br.zenrotec.nfe.entidades.write.PedidoVenda;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class FaturamentoDaoTest extends BancoTeste {

    @Test
    void ressuprimentoEmPreFaturas() throws Exception {
        sql("INSERT INTO V_EST_PROD_TRANSF_FATURAMENTO_AUTOMATICO_PENDENTE (CD_EMP, CD_FILIAL, CD_RESSUP) VALUES (1, 2, 40)");
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, STS_MOV) VALUES (102, 0)");
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP')");
        sql("INSERT INTO PG_FORN (CD_FORN, RZ_FORN, CD_CID) VALUES (7, 'TRANSPORTES', 10)");
        // Every row sets QTDE_ITENS_NF to 2, and the three products are expected to split into two
        // orders of 2 and 1 items; OBS_NF1 is a template with two %s slots and an {nrPed} marker.
        for (String[] it : new String[][] {{"10", "A", "2"}, {"11", "B", "1"}, {"12", "C", "4"}}) {
            sql("INSERT INTO V_EST_PROD_TRANSF_FATURAMENTO_AUTOMATICO (CD_EMP, CD_FILIAL, CD_RESSUP, QTDE_ITENS_NF, CTR_LOTE_FILIAL, GRUPO_ECON, DS_ROTA, "
                    + "OBS_NF1, CD_PED, CD_CLI, CD_NT_MOV, CD_TRANSP, DT_EMI_PED, DT_FAT, DT_VALID, DT_CAD, STS_PED, TP_PED, CD_PROD, DS_PROD, QT_IT, VLR_IT, "
                    + "CD_TRIB_IT, PESO_PROD_VD, PESO_PROD_VD_LIQ, CTR_LOTE_PROD, CTR_PMC, CONTROLE_SNGPC) VALUES "
                    + "(1, 2, 40, 2, 1, 0, 'R1', 'Rota %s cliente %s pedido {nrPed}', 0, 50, 102, 7, '20261201', '20261202', '20261231', '20261201', 0, 1, ?, ?, ?, 5, 5, 0.5, 0.4, 1, 0, 1)",
                    Integer.valueOf(it[0]), it[1], new BigDecimal(it[2]));
        }
        // Transfer 40 starts at status 0, so the later updateRessuprimento call setting 1 is
        // visible.
        sql("INSERT INTO EST_PROD_TRANSF (CD_EMP, CD_FILIAL, CD_CTR, STS_TRANSF) VALUES (1, 2, 40, 0)");
        FaturamentoDao dao = new FaturamentoDao(conexao);

        List<Faturamento> pendentes = dao.getListaRessuprimentoFaturamento();
        assertEquals(1, pendentes.size());
        Faturamento f = pendentes.get(0);
        dao.getPedidoVendaByFaturamento(f);

        List<PedidoVenda> pedidos = (List<PedidoVenda>) f.getPedidos();
        assertEquals(2, pedidos.size());
        assertEquals(2, pedidos.get(0).getPedidoItens().size());
        assertEquals(1, pedidos.get(1).getItens().size());
        // PESO_PROD_VD 0.5 times the first order's quantities 2 + 1 gives 1.5.
        assertEquals(0, new BigDecimal("1.5").compareTo(pedidos.get(0).getPesoVol()));
        assertEquals("TRANSPORTES", f.getTransportadora().getTransportadora().getRazaoSocial());
        assertEquals(102, pedidos.get(1).getMovimentoOperacao().getCdMovOp());

        new TratamentoPedido(conexao).buscaLotes(f);
        PedidoVendaDao pedidoVendaDao = new PedidoVendaDao(conexao);
        for (PedidoVenda pv : pedidos) {
            pedidoVendaDao.add(pv);
        }
        // The order code exists only after add, and the saved note text shows route R1, client 50
        // and this code filled into the template.
        int cdPed = pedidos.get(0).getCdPed();
        assertEquals("Rota R1 cliente 50 pedido " + cdPed, valor("SELECT OBS_NF1 FROM EST_PED_VD WHERE CD_FILIAL = 2 AND CD_PED = ?", cdPed));
        dao.addVinculoRessuprimentoPreFatura(f);
        dao.updateRessuprimento(1, 2, 40, 1);

        assertEquals(2L, ((Number) valor("SELECT COUNT(*) FROM EST_PROD_TRANSF_PED_VD WHERE CD_FILIAL = 2 AND CD_CTR = 40 AND CD_PED IN (?, ?)", cdPed, pedidos.get(1).getCdPed())).longValue());
        assertEquals(1, valor("SELECT STS_TRANSF FROM EST_PROD_TRANSF WHERE CD_CTR = 40"));
    }
}
