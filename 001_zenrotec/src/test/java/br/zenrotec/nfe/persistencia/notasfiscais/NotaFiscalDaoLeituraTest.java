/*
 * Checks the reading side of NotaFiscalDao, which builds a NotaFiscal from the provisional DANFE
 * view, from the automatic transfer view, from a saved entry note and from a sales order.
 * cadastros seeds the shared records these readers join to: city 10, branch 2, supplier 30,
 * operation 10 linked to nature 15 with CFOP 1102, series 20 and a tax-code map. In the tested
 * cases a failed resolution throws nothing; it shows as a null part of the note plus an error
 * registered under a key the caller supplies, which the tests read with
 * RegistryErro.isErrorForChave.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The loading side of NotaFiscalDao: notes read from the DANFE, transfer, entry and order views. */
class NotaFiscalDaoLeituraTest extends BancoTeste {

    @BeforeEach
    void cadastros() throws Exception {
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP')");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CGC, CD_CID) VALUES (1, 2, 'LOJA 2', '11.222.333/0001-81', 10)");
        sql("INSERT INTO PG_FORN (CD_EMP, CD_FORN, RZ_FORN, CGC_CPF, CD_CID) VALUES (1, 30, 'DISTRIBUIDORA', '11.444.777/0001-61', 10)");
        // Operation 10 has TP_MOV_OP_TRANSA 0, and its nature 15 gives CFOP 1102.
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV) VALUES (10, 0, 1, 0)");
        sql("INSERT INTO GLB_NT_OP (CD_NT_OP, CFOP) VALUES (15, 1102)");
        sql("INSERT INTO GLB_MOV_OP_NT_OP (CD_MOV_OP, CD_NT_OP) VALUES (10, 15)");
        // Series code 20 has the series text '1', which is what the DANFE rows name.
        sql("INSERT INTO EST_NF_SERIE (CD_EMP, CD_NF_SERIE, SERIE, TP_SERIE, TP_SR_NFE) VALUES (1, 20, '1', 0, 1)");
        // Tax code 7 is registered under CD_TRIB_FC 60, the code that the DANFE view carries in
        // CD_TRIB.
        sql("INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC) VALUES (7, 60)");
    }

    /** One item row of the provisional DANFE view: supplier 30 to branch 2, series 1, under operation 10. */
    private void danfe(int cdProd, int cst, String qtde, String valor, int usarEmbDanfe) throws Exception {
        // Line total is quantity times unit value, for example 3 × 10 = 30 for product 10.
        BigDecimal total = new BigDecimal(qtde).multiply(new BigDecimal(valor));
        // Every row shares control 5 and the header values. FLAG_USAR_EMB_DANFE 1 keeps the
        // packaging on the row, and 0 leaves it to the product record.
        inserir("V_EST_NF_ENT_DANFE_PROVISORIO", "CD_CTR", 5, "CD_EMP", 1, "CD_FILIAL", 2, "CD_FORN", 30, "CD_MOV_OP", 10, "SERIE", "1",
                "NR_NF", 1234, "VLR_NF", new BigDecimal("50"), "VLR_PROD_TOT", new BigDecimal("50"), "CD_PROD", cdProd, "DS_PROD", "PRODUTO " + cdProd,
                "CD_TRIB", cst, "QTDE_PROD", new BigDecimal(qtde), "APRES_QT_CP", BigDecimal.ONE, "P_APRES_QT_CP", BigDecimal.ONE,
                "FLAG_USAR_EMB_DANFE", usarEmbDanfe, "VLR_PROD_UNIT", new BigDecimal(valor), "VLR_PROD_TOTAL", total, "CFOP", 5102, "IND_TOTAL", 1,
                "FLAG_LIBERA_ENTRADA_SEM_PEDIDO", 1);
    }

    @Test
    void notaDoDanfeProvisorio() throws Exception {
        danfe(10, 60, "3", "10", 1);
        // Product 11 takes its packaging from the product record: packaging 1 of 2 units.
        danfe(11, 10, "2", "10", 0);
        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD, APRES_EMB_CP, APRES_QT_CP, CD_UN_VD) VALUES (1, 11, '1', 2, 1)");
        sql("INSERT INTO EST_PROD_UN_MED (CD_EMP, CD_CTR_UN, DS_UN) VALUES (1, 1, 'UN')");
        DanfeProvisorioEtapa etapa = new DanfeProvisorioEtapa();
        // The reader finds the rows by control 5 alone.
        etapa.setCdCtr(5);

        NotaFiscal nf = new NotaFiscalDao(conexao).getNotaFiscal(etapa);

        List<NotaFiscalItem> itens = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
        assertEquals(2, itens.size());
        assertEquals(20, nf.getCdNfSerie());
        assertEquals(1234, nf.getCreditoNotaFiscal().getNrNf());
        assertEquals("DISTRIBUIDORA", nf.getEmitente().getRazaoSocial());
        // CST 60 maps to tax 7 through CD_TRIB_FC. Product 11's CST 10 has no mapping, so its tax
        // is null and an error is registered under the etapa's hash code.
        assertEquals(7, itens.get(0).getTributacao().getCdTrib());
        assertNull(itens.get(1).getTributacao());
        assertTrue(RegistryErro.isErrorForChave(etapa.hashCode()));
        // The CFOP comes from operation 10's nature (1102), not from the 5102 on the view row.
        assertEquals(1102, itens.get(0).getCfop());
        // The unit comes through CD_UN_VD 1, and the packaging of 1 comes from the product record.
        assertEquals("UN", itens.get(1).getUn());
        assertEquals(0, BigDecimal.ONE.compareTo(itens.get(1).getItemApres().getApresEmbCp()));
    }

    @Test
    void notaDeTransferenciaParaEntrada() throws Exception {
        // Branch 3 is the origin, and operation 11 is the entry movement that the transfer row
        // names in CD_NT_MOV_ENTRADA.
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CGC, CD_CID) VALUES (1, 3, 'CD 3', '11.444.777/0001-61', 10)");
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV) VALUES (11, 0, 2, 0)");
        sql("INSERT INTO GLB_MOV_OP_NT_OP (CD_MOV_OP, CD_NT_OP) VALUES (11, 15)");
        sql("INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC) VALUES (5, 0)");
        inserir("V_EST_NF_SAI_TRANSF_AUTOMATICA", "CD_EMP", 1, "CD_FILIAL", 3, "CD_NF", 900, "CD_FORN", 3, "CD_CLI", 2, "NF_NF", 77, "CD_NF_SERIE", 20,
                "TP_SR_NFE", 1, "CD_NT_MOV_ENTRADA", 11, "VLR_NF", new BigDecimal("30"), "CD_PROD", 10, "QT_IT", new BigDecimal("3"),
                "VLR_IT", new BigDecimal("10"), "VLR_TOT_IT", new BigDecimal("30"), "CD_TRIB", 5, "APRES_EMB_CP", "1");
        // Lot L10 and its link to outgoing note 900 give the item its lot.
        sql("INSERT INTO EST_PROD_CPL_LOTE (CD_EMP, CD_FILIAL, CD_LOTE, CD_PROD, NR_LOTE, DT_VALID, DT_FABR) VALUES (1, 3, 1, 10, 'L10', '2028-12-31', '2026-01-01')");
        sql("INSERT INTO EST_NF_SAI_IT_EST_PROD_CPL_LOTE (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, CD_LOTE, QTDE_PROD) VALUES (1, 3, 900, 10, 1, 3)");
        DanfeProvisorioEtapa etapa = new DanfeProvisorioEtapa();
        etapa.setCdEmp(1);
        etapa.setCdForn(3);
        etapa.setCdCtr(900);
        NotaFiscalDao dao = new NotaFiscalDao(conexao);

        // The transfer is found by company, supplier branch 3 and control 900, which is the
        // outgoing note code.
        NotaFiscal nf = dao.getNotaFiscalTransf(etapa);

        assertEquals(77, nf.getCreditoNotaFiscal().getNrNf());
        assertEquals(3, nf.getCdFilialNfSai());
        // The origin branch's trade name fills the emitter's corporate name.
        assertEquals("CD 3", nf.getEmitente().getRazaoSocial());
        assertEquals(5, nf.getNotaFiscalItens().iterator().next().getTributacao().getCdTrib());
        // The item carries the lots the outgoing note left with.
        assertEquals("L10", nf.getNotaFiscalItens().iterator().next().getLotes().iterator().next().getNumeroLote());
        assertFalse(RegistryErro.isErrorForChave(etapa.hashCode()));
        // A control with no row returns null and registers an error under the etapa's hash code.
        etapa.setCdCtr(901);
        assertNull(dao.getNotaFiscalTransf(etapa));
        assertTrue(RegistryErro.isErrorForChave(etapa.hashCode()));
    }

    @Test
    void notaDeEntradaGravada() throws Exception {
        sql("INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC) VALUES (5, 0)");
        // Tax 7 is in the DARE-generation list and tax 5 is not.
        sql("INSERT INTO EST_TRIB_DARE_GERACAO (CD_TRIB) VALUES (7)");
        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD) VALUES (1, 10), (1, 11)");
        sql("INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD) VALUES (1, 2, 10), (1, 2, 11)");
        inserir("EST_NF_ENT", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", 40, "NR_NF", 1234, "CD_FORN", 30, "CD_NT_MOV", 10, "CD_NF_SERIE", 20, "VLR_NF", new BigDecimal("50"));
        for (int cdProd : new int[] {10, 11}) {
            inserir("EST_NF_ENT_IT", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", 40, "CD_PROD", cdProd, "CD_TRIB", cdProd == 10 ? 7 : 5, "CD_TRIB_CST_DEST", null,
                    "QT_IT", BigDecimal.ONE, "VLR_IT", new BigDecimal("25"), "VLR_TOT_IT", new BigDecimal("25"));
        }

        // Called with true, the reader returns only item 10, which has tax 7, and writes
        // FLAG_N_GERAR_DAR 1 to item 11's row, so this read also writes.
        NotaFiscal nf = new NotaFiscalDao(conexao).getNotaFiscalEntrada(77, 2, 40, true);

        assertEquals(1234, nf.getCreditoNotaFiscal().getNrNf());
        assertEquals(10, nf.getNotaFiscalItens().iterator().next().getCdProd());
        assertEquals(1, nf.getNotaFiscalItens().size());
        assertEquals(1, valor("SELECT FLAG_N_GERAR_DAR FROM EST_NF_ENT_IT WHERE CD_PROD = 11"));
        // The first argument is the error key: for the missing note 41, the call with 78 returns
        // null and registers its error under 78.
        assertNull(new NotaFiscalDao(conexao).getNotaFiscalEntrada(78, 2, 41, true));
        assertTrue(RegistryErro.isErrorForChave(78));
    }

    @Test
    void pedidoDeVendaComoNota() throws Exception {
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV) VALUES (102, 1, 0, 0)");
        sql("INSERT INTO GLB_MOV_OP_NT_OP (CD_MOV_OP, CD_NT_OP) VALUES (102, 15)");
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID) VALUES (1, 50, 'CLIENTE', '529.982.247-25', 10)");
        // The branch's series 20, set here, becomes the note's series. The note then reports as an
        // NF-e, and series 20 is the one set up with TP_SR_NFE 1.
        sql("UPDATE PRC_FILIAL SET CD_NF_SERIE = 20 WHERE CD_FILIAL = 2");
        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD, CD_UN_VD) VALUES (1, 10, 'DIPIRONA', 1)");
        sql("INSERT INTO EST_PROD_UN_MED (CD_EMP, CD_CTR_UN, DS_UN) VALUES (1, 1, 'UN')");
        inserir("EST_PED_VD", "CD_EMP", 1, "CD_FILIAL", 2, "CD_PED", 70, "CD_CLI", 50, "CD_NT_MOV", 102, "VLR_TOT_PED", new BigDecimal("20"));
        inserir("EST_PED_VD_IT", "CD_EMP", 1, "CD_FILIAL", 2, "CD_PED", 70, "CD_PROD", 10, "QT_IT", new BigDecimal("2"), "VLR_IT", BigDecimal.TEN, "CD_TRIB", 7);

        // Reads order 70 of branch 2 as an outgoing note to client 50, whose unit UN comes from
        // CD_UN_VD 1.
        NotaFiscal nf = new NotaFiscalDao(conexao).getNotaFiscalSaidaPedido(2, 70);

        assertEquals(20, nf.getCdNfSerie());
        assertTrue(nf.isNotaNFE());
        assertEquals("CLIENTE", nf.getDestinatario().getRazaoSocial());
        assertEquals("UN", nf.getNotaFiscalItens().iterator().next().getUn());
    }
}
