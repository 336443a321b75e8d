/*
 * Checks that PedidoVendaDao.add writes a sales order: the header, its items and the lots tied to
 * an item. The new order code is taken per branch. The observation text is filled from a template,
 * and a lot row is created and linked to its item with the lot's quantity.
 */
package br.zenrotec.nfe.persistencia.write;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.core.enums.ESituacaoPedido;
import br.zenrotec.nfe.core.enums.ETipoPedido;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.write.PedidoVenda;
import br.zenrotec.nfe.entidades.write.PedidoVendaItem;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PedidoVendaDaoTest extends BancoTeste {

    /**
     * Each item is in company 1, branch 2, with quantity 3, price 4.50 and tax code 5; only the
     * product and its lots vary.
     */
    private static PedidoVendaItem item(int cdProd, List<Lote> lotes) {
        PedidoVendaItem item = new PedidoVendaItem();
        item.setCdEmp(1);
        item.setCdFilial(2);
        item.setCdProd(cdProd);
        item.setQtIt(new BigDecimal("3"));
        item.setVlrIt(new BigDecimal("4.50"));
        item.setTributacao(new Tributacao(5));
        item.setLotes(lotes);
        return item;
    }

    @Test
    void pedidoComItensELotes() throws Exception {
        // Branch 2's highest order is 41 and branch 3's is 90, so a new code of 42 shows that
        // numbering is per branch.
        sql("INSERT INTO EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED) VALUES (1, 2, 41), (1, 3, 90)");
        Lote lote = new Lote();
        lote.setCodigoItem(10);
        lote.setNumeroLote("L-1");
        lote.setQuantidade(3);
        lote.setValidadeLote(Date.valueOf("2028-01-31"));
        PedidoVenda pv = new PedidoVenda();
        pv.setCdEmp(1);
        pv.setEmitente(new Pessoa(2));
        pv.setDestinatario(new Pessoa(50));
        pv.setMovimentoOperacao(new MovimentoOperacao(102));
        Transportadora transportadora = new Transportadora();
        transportadora.setTransportadora(new Pessoa(7));
        transportadora.getTransportadora().setRazaoSocial("TRANSPORTES");
        pv.setTransportadora(transportadora);
        pv.setDsRota("R1");
        // The two %s slots receive the route (R1) and the recipient code (50), and {nrPed}
        // receives the new order number, giving "Rota R1 cliente 50 pedido 42".
        pv.setObsNf1("Rota %s cliente %s pedido {nrPed}");
        pv.setStsPed(ESituacaoPedido.PENDENTE);
        pv.setTpPed(ETipoPedido.TRANSFERENCIA);
        pv.setVlrTotPed(new BigDecimal("27"));
        pv.setPedidoItens(new ArrayList<>(List.of(item(10, List.of(lote)), item(11, List.of()))));

        new PedidoVendaDao(conexao).add(pv);

        assertEquals(42, pv.getCdPed());
        // The row also holds the carrier's name and TP_PED 1 for ETipoPedido.TRANSFERENCIA.
        assertEquals("Rota R1 cliente 50 pedido 42", valor("SELECT OBS_NF1 FROM EST_PED_VD WHERE CD_FILIAL = 2 AND CD_PED = 42 AND NM_TRANSP = 'TRANSPORTES' AND TP_PED = 1"));
        // Both items are written, including product 11, which has no lots.
        assertEquals(2L, ((Number) valor("SELECT COUNT(*) FROM EST_PED_VD_IT WHERE CD_FILIAL = 2 AND CD_PED = 42 AND CD_TRIB = 5")).longValue());
        // The lot sets no branch of its own, yet its row is in branch 2 with product 10, the same
        // as its item.
        Object cdLote = valor("SELECT CD_LOTE FROM EST_PROD_CPL_LOTE WHERE CD_FILIAL = 2 AND CD_PROD = 10 AND NR_LOTE = 'L-1' AND QTDE_PROD = 3");
        // The link between item and lot uses the generated CD_LOTE and records the lot's quantity,
        // 3.
        assertEquals(3L, ((Number) valor("SELECT QTDE_PROD FROM EST_PED_VD_IT_EST_PROD_CPL_LOTE WHERE CD_PED = 42 AND CD_PROD = 10 AND CD_LOTE = ?", cdLote)).longValue());
    }
}
