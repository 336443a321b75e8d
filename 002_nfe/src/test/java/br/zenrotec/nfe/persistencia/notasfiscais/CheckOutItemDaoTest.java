/*
 * Tests CheckOutItemDao's read queries for checking goods in and out: product lookups by code and
 * barcode, temporary check-in counts, sale pre-invoice items and restock orders. The BeforeEach
 * seeds two company 1 products with barcodes, their branch 2 shelf and drawer positions and
 * descriptions, and it creates a fresh DAO on the inherited connection. Each test then inserts
 * only the rows its queries join.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.PedidoRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CheckOutItemDaoTest extends BancoTeste {

    /**
     * Recreated before each test, so no state carries between tests.
     */
    private CheckOutItemDao dao;

    @BeforeEach
    void produtos() throws Exception {
        // Product 10 has a restock unit of 6 and product 11 none; product 10 has two barcodes, one
        // of them zero-padded to 13 digits.
        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD, QT_UNI_RESSUPRIMENTO) VALUES (1, 10, 'DIPIRONA', 6), (1, 11, 'ALCOOL', NULL)");
        sql("INSERT INTO EST_PROD_CD_BARRA (CD_EMP, CD_PROD, CD_BARRA) VALUES (1, 10, '0007891234567'), (1, 10, '7890000000001'), (1, 11, '7890000000002')");
        sql("INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, PRAT, GAV) VALUES (1, 2, 10, 1, 1), (1, 2, 11, 1, 1)");
        sql("INSERT INTO EST_PROD_PRT (CD_EMP, CD_PRT, DS_PRT) VALUES (1, 1, 'P1')");
        sql("INSERT INTO EST_PROD_GVT (CD_EMP, CD_GVT, DS_GVT) VALUES (1, 1, 'G1')");
        dao = new CheckOutItemDao(conexao);
    }

    /**
     * Builds a pending entry for origin branch 2 and control 40. As the counts below show, tpDoc 0
     * reads the exit-invoice check-in table and tpDoc 1 the transfer one.
     */
    private static PendenciaEntrada pendencia(int tpDoc) {
        PendenciaEntrada pe = new PendenciaEntrada();
        pe.setTpDoc(tpDoc);
        pe.setCdFilialOrg(2);
        pe.setCdCtr(40);
        return pe;
    }

    @Test
    void produtoPorCodigoEPorBarra() throws Exception {
        CheckOutItem item = new CheckOutItem();
        item.setCdProd(11);
        assertEquals("ALCOOL", dao.getProdutoByCdProd(item).getDsProd());
        // An unknown product code gives null rather than an exception.
        item.setCdProd(99);
        assertNull(dao.getProdutoByCdProd(item));

        // 7891234567 finds product 10, whose stored barcode differs only by leading zeros.
        item.setCdBarra("7891234567");
        assertEquals(10, dao.getProdutoByCdBarra(item).getCdProd());
        assertEquals(11, dao.getProdutoByCdBarra("7890000000002").getCdProd());
        // A barcode with no row returns null.
        assertNull(dao.getProdutoByCdBarra("123"));

        // Sorted before comparing so the assertion does not depend on row order.
        assertEquals(List.of("0007891234567", "7890000000001"), dao.getCdBarraProduto(1, 10).stream().map(ProdutoCdBarra::getCdBarra).sorted().toList());
    }

    @Test
    void listasTemporariasDoCheckin() throws Exception {
        // Supplier 31 has the same branch and invoice number, yet only supplier 30's row with 4
        // units is expected back.
        sql("INSERT INTO EST_NF_ENT_CHECKIN_ENTRADA_TEMP (CD_FORN, CD_FILIAL, NR_NF, CD_PROD, QT_PROD) VALUES (30, 2, 500, 10, 4), (31, 2, 500, 11, 1)");
        sql("INSERT INTO EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, QT_IT_CHECK) VALUES (1, 2, 40, 10, 3)");
        sql("INSERT INTO EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_IT_CHECK) VALUES (1, 2, 40, 11, 7)");
        sql("INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_LACRE, NR_VOLUME, CD_PROD, QTDE_ITEM) VALUES (1, 2, 8, 1, 10, 5)");
        sql("INSERT INTO EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE) VALUES (1, 2, 40, 8), (1, 2, 40, 9)");
        // Seals 8 and 9 are linked to control 40 and seal 7 is not; product 12 on seal 8 has no
        // EST_PROD row.
        sql("INSERT INTO EST_PROD_TRANSF_LACRE_IT (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, CD_PROD, QTDE_ITEM) VALUES (1, 2, 40, 8, 10, 6), (1, 2, 40, 9, 10, 2), (1, 2, 40, 7, 11, 9), (1, 2, 40, 8, 12, 4)");
        sql("INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, CD_PROD, QTDE_ITEM) VALUES (1, 2, 40, 8, 10, 5), (1, 2, 40, 8, 12, 3)");
        // The danfe key is supplier 30, branch 2 and invoice 500; the volume is volume 1 of seal 8
        // from branch 2.
        DanfeProvisorioEtapa dpe = new DanfeProvisorioEtapa();
        dpe.setCdForn(30);
        dpe.setCdFilial(2);
        dpe.setNrNf(500);
        Volume volume = new Volume();
        volume.setCdFilialOrig(2);
        volume.setCodigoLacre(8);
        volume.setNumeroVolume(1);

        List<CheckOutItem> danfe = dao.getProdCheckTemp(dpe);
        assertEquals(1, danfe.size());
        assertEquals(4, danfe.get(0).getCheckIn());
        assertEquals(3, dao.getProdCheckTempTransf(pendencia(0)).get(0).getCheckIn());
        assertEquals(7, dao.getProdCheckTempTransf(pendencia(1)).get(0).getCheckIn());
        // Volume 1 of seal 8 has 5 units of product 10 in the temporary table.
        assertEquals(5, dao.getProdCheckLacreTemp(volume).get(0).getCheckIn());
        // Seal 8 holds products 10 and 12, each summed from its own check-in row.
        List<CheckOutItem> minuta = dao.getProdutosChekInMinuta(pendencia(1));
        // Only products 10 and 12 come back; product 11 appears only under seal 7, which has no
        // row in EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA.
        assertEquals(2, minuta.size());
        assertEquals(7, minuta.stream().filter(i -> i.getCdProd() == 10).findFirst().get().getCheckIn());
        assertEquals(3, minuta.stream().filter(i -> i.getCdProd() == 12).findFirst().get().getCheckIn());
    }

    @Test
    void itensDaPreFaturaEPendentes() throws Exception {
        // Order 70 has two items and a conference row; the view also lists orders 71 and 72.
        sql("INSERT INTO EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED, STS_PED) VALUES (1, 2, 70, 0)");
        sql("INSERT INTO EST_PED_VD_IT (CD_EMP, CD_FILIAL, CD_PED, CD_PROD, QT_IT) VALUES (1, 2, 70, 10, 2), (1, 2, 70, 11, 1)");
        sql("INSERT INTO EST_PED_VD_CONF (CD_EMP, CD_FILIAL, CD_PED) VALUES (1, 2, 70)");
        sql("INSERT INTO V_EST_PED_VD_FAT (CD_EMP, CD_FILIAL, CD_PED, NM_DEST, DS_MOV_OP, VLR_TOT_PED, FAT_LIBERADO, STS_PED, PRE_CONF) VALUES "
                + "(1, 2, 70, 'CLIENTE A', 'VENDA', 12.5, 0, 0, 0), (1, 2, 71, 'CLIENTE B', 'VENDA', 1, 0, 0, 0), (1, 2, 72, 'CLIENTE C', 'VENDA', 1, 1, 0, 0)");
        sql("INSERT INTO EST_PROD_REQ_TRANSF_LIB_EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED) VALUES (1, 2, 71)");
        DanfeProvisorioEtapa dpe = new DanfeProvisorioEtapa();
        dpe.setCdEmp(1);
        dpe.setCdFilial(2);
        dpe.setCdCtr(70);

        // The test expects items ordered by description, each carrying its quantity, both barcodes
        // and shelf text.
        List<CheckOutItem> itens = dao.getItensNotaFiscalSaida(dpe);
        assertEquals(List.of("ALCOOL", "DIPIRONA"), itens.stream().map(CheckOutItem::getDsProd).toList());
        assertEquals(2, itens.get(1).getQtProd());
        assertEquals(70, itens.get(1).getPreConf());
        assertEquals(2, itens.get(1).getProdutoCdBarra().size());
        assertEquals("P1", itens.get(1).getDsPrt());

        // Only 70 of the three view rows is returned; 71 has a row in
        // EST_PROD_REQ_TRANSF_LIB_EST_PED_VD and 72 has FAT_LIBERADO 1.
        List<CheckOutItem> pendentes = dao.getPreFaturasPendentes(2);
        assertEquals(1, pendentes.size());
        assertEquals(70, pendentes.get(0).getCdCtr());
        assertEquals(12.5, pendentes.get(0).getVlrTotPreFatura());
    }

    @Test
    void pedidoDeRessuprimento() throws Exception {
        // Branch 5 is the transfer destination, and its fantasy name becomes the order's name.
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT) VALUES (1, 5, 'LOJA 5')");
        sql("INSERT INTO EST_PROD_TRANSF (CD_EMP, CD_FILIAL, CD_CTR, CD_FIL_DEST, STS_TRANSF, DT_TRANSF) VALUES (1, 2, 40, 5, 0, GETDATE()), (1, 2, 41, 5, 2, GETDATE())");
        // Control 40 asks 3 of product 10 and 0 of product 11; control 41 has status 2.
        sql("INSERT INTO EST_PROD_TRANSF_IT (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_SOL, QT_UNI_RESSUPRIMENTO) VALUES (1, 2, 40, 10, 3, NULL), (1, 2, 40, 11, 0, NULL), (1, 2, 41, 10, 1, NULL)");
        sql("INSERT INTO V_EST_PROD_PRT_GVT (CD_EMP, CD_PRT, CD_GVT, DS_PRT, DS_GVT) VALUES (1, 1, 1, 'P1', 'G1')");
        sql("INSERT INTO EST_PROD_TRANSF_CONF_FASES (CD_EMP, CD_FILIAL, CD_CTR) VALUES (1, 2, 40)");

        PedidoRessuprimento pedido = dao.getPedidoRessuprimento(1, 2, 40);
        assertEquals("LOJA 5", pedido.getNmFant());
        // Only the item with a positive request is kept, and its 6 equals product 10's
        // QT_UNI_RESSUPRIMENTO, not the requested 3.
        assertEquals(1, pedido.getItens().size());
        assertEquals(6, pedido.getItens().get(0).getQtItNf());
        assertEquals(2, pedido.getItens().get(0).getProdutoCdBarra().size());
        // Control 41 is rejected with a message mentioning 'faturado', and the absent control 42
        // is rejected too.
        assertTrue(assertThrows(RetornoException.class, () -> dao.getPedidoRessuprimento(1, 2, 41)).getMessage().contains("faturado"));
        assertThrows(RetornoException.class, () -> dao.getPedidoRessuprimento(1, 2, 42));

        // Control 40 has a conference-phase row and reads as restocked; 41 has none.
        assertTrue(dao.isRessuprido(1, 2, 40));
        assertFalse(dao.isRessuprido(1, 2, 41));
    }
}
