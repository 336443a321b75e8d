/*
 * Tests FaturamentoNotaFiscalDao, which turns pending pre-invoices into NotaFiscal objects: the
 * queue of pending orders, the note built from the pre-invoice view with its items, recipient,
 * carrier, payments and return links, the order status and note lookup after invoicing, and
 * finally saving a built note through NotaFiscalDao. Each test seeds only the tables its
 * assertions read, with enterprise 1, branch 2 and client 50 throughout.
 */
package br.zenrotec.nfe.persistencia.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCartao;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalDao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FaturamentoNotaFiscalDaoTest extends BancoTeste {

    /** One item row of the pre-invoice view, with the header columns the code reads. */
    private void linha(int cdPed, int cdProd, String dsProd, Map<String, Object> extra) throws Exception {
        // A LinkedHashMap keeps column names and values in the same order; putAll(extra) replaces
        // a default in place when the key repeats and appends any new column at the end.
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("CD_EMP", 1);
        c.put("CD_FILIAL", 2);
        c.put("CD_PED", cdPed);
        c.put("CD_CLI", 50);
        c.put("CD_NF_SERIE", 1);
        c.put("CD_NT_MOV", 102);
        c.put("DT_EMI_NF", "20261201");
        c.put("DT_CAD", "20261201");
        c.put("NR_AUTORIZADOR", "");
        c.put("NR_ECF", 0);
        c.put("END_DESTINATARIO", "RUA B");
        c.put("BAIRRO_DESTINATARIO", "CENTRO");
        c.put("NR_END_DESTINATARIO", "10");
        c.put("PONTO_REF_DESTINATARIO", "");
        c.put("CIDADE_DESTINATARIO", "CAMPINAS");
        c.put("UF_DESTINATARIO", "SP");
        c.put("CEP_DESTINATARIO", "13000-000");
        c.put("CD_TRANSP", 7);
        c.put("DS_TRANSP", "TRANSPORTES");
        c.put("PESO_VOL", 0);
        c.put("PESO_PROD_VD", new BigDecimal("0.5"));
        c.put("PESO_PROD_VD_LIQ", new BigDecimal("0.4"));
        c.put("TIPO_RESSARC_ADJUDICACAO", 0);
        c.put("CD_NF_ENT", 0);
        c.put("CD_NF_SAI", 0);
        c.put("OBS1", "pedido " + cdPed);
        c.put("CD_PROD", cdProd);
        c.put("DS_PROD", dsProd);
        c.put("QT_IT", new BigDecimal("2"));
        c.put("VLR_IT", new BigDecimal("10"));
        c.put("VLR_TOT_IT", new BigDecimal("20"));
        c.put("CD_TRIB", 5);
        c.put("CD_IT", cdProd);
        c.putAll(extra);
        // One placeholder per column, so the statement matches whatever extra added.
        sql("INSERT INTO V_EST_PED_VD_FATURAMENTO_AUTOMATICO (" + String.join(", ", c.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(c.size(), "?")) + ")", c.values().toArray());
    }

    /**
     * The tests pass only enterprise, branch and order code as the key of a pre-invoice.
     */
    private static NotaFiscal preFatura(int cdPed) {
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(2);
        nf.setNotaSaida(new NotaSaida());
        nf.getNotaSaida().setCdPed(cdPed);
        return nf;
    }

    @Test
    void filaDePreFaturas() throws Exception {
        // Five queue rows each differ in a field: branch 3 for order 72, TP_TRANSF 1 for 73,
        // enterprise 2 for 74, and the priority flag on 71, 73 and 74. A cap of 2 must return 71
        // then 72, and a cap of 10 returns only three, so two rows do not qualify.
        sql("INSERT INTO V_EST_PED_VD_FATURAMENTO_AUTOMATICO_PENDENTE (CD_EMP, CD_FILIAL, CD_PED, TP_TRANSF, NF_COMPARTILHADA, FLAG_PRIORIDADE) VALUES "
                + "(1, 2, 70, 0, 0, 0), (1, 2, 71, 0, 0, 1), (1, 3, 72, 0, 0, 0), (1, 2, 73, 1, 0, 1), (2, 2, 74, 0, 0, 1)");
        FaturamentoNotaFiscalDao dao = new FaturamentoNotaFiscalDao(conexao);

        List<NotaFiscal> duas = dao.getListaPreFatura(2);

        assertEquals(2, duas.size());
        assertEquals(71, duas.get(0).getNotaSaida().getCdPed());
        assertEquals(72, duas.get(1).getNotaSaida().getCdPed());
        assertEquals(3, dao.getListaPreFatura(10).size());
    }

    @Test
    void notaDaPreFaturaComDinheiroECartao() throws Exception {
        // Order 70 has two lines, 2 × 10 = 20 and 1 × 5 = 5; the payments of 15 in currency 0 and
        // 10 in currency 2 also total 25, and only the second has a card row, linked through
        // PAG_CD_CTR 2.
        linha(70, 10, "DIPIRONA", Map.of());
        linha(70, 11, "ALCOOL", Map.of("QT_IT", new BigDecimal("1"), "VLR_IT", new BigDecimal("5"), "VLR_TOT_IT", new BigDecimal("5")));
        sql("INSERT INTO EST_PED_VD_PAG (CD_EMP, CD_FILIAL, CD_PED, CD_CTR, CD_ORC_PAG, VLR_PAG, CD_TIPO_MOEDA) VALUES (1, 2, 70, 1, 1, 15, 0), (1, 2, 70, 2, 2, 10, 2)");
        sql("INSERT INTO EST_PED_VD_PAG_CARTAO (PAG_CD_CTR, NR_AUTORIZACAO, PARCELA, BANDEIRA) VALUES (2, 'AUT1', 1, 'VISA')");
        sql("INSERT INTO EST_NF_SERIE_FILIAL (CD_EMP, CD_FILIAL, CD_NF_SERIE, MENSAGEM) VALUES (1, 2, 1, 'MENSAGEM DA SERIE')");
        // The prescription is keyed by product 11, so it must land on the second item, numbered 2.
        sql("INSERT INTO EST_PED_VD_IT_RECEITA (CD_EMP, CD_FILIAL, CD_PED, CD_PROD, NR_RECEITA, CD_MEDICO_REC) VALUES (1, 2, 70, 11, 123, 9)");

        NotaFiscal nf = new FaturamentoNotaFiscalDao(conexao).getNotaFiscalByPreFatura(preFatura(70));

        List<NotaFiscalItem> itens = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
        assertEquals(2, itens.size());
        assertEquals(2, itens.get(1).getSeqItem());
        assertEquals(123L, itens.get(1).getReceita().getNumeroReceita());
        assertEquals(50, nf.getDestinatario().getCodigo());
        assertEquals("RUA B", nf.getDestinatario().getEndereco());
        assertEquals(102, nf.getMovimentoOperacao().getCdMovOp());
        assertEquals("MENSAGEM DA SERIE", nf.getObservacoes().getObs8());
        assertEquals("TRANSPORTES", nf.getTransportadora().getTransportadora().getRazaoSocial());
        // Gross weight 1.5 is PESO_PROD_VD 0.5 times the quantities 2 + 1.
        assertEquals(0, new BigDecimal("1.5").compareTo(nf.getTransportadora().getPesoBrt()));
        List<PagamentoTelevendas> pagamentos = new ArrayList<>(nf.getPagamentoTelevendas());
        assertEquals(2, pagamentos.size());
        // The cash payment has an empty document list, while the card payment carries its VISA
        // record.
        assertTrue(pagamentos.get(0).getPagamentos().isEmpty());
        assertEquals("VISA", ((PagamentoCartao) pagamentos.get(1).getPagamentos().get(0)).getBandeira());
        // An order with no view rows yields null instead of an empty note.
        assertNull(new FaturamentoNotaFiscalDao(conexao).getNotaFiscalByPreFatura(preFatura(79)));
    }

    @Test
    void notaDaPreFaturaEmDuplicataComBoletos() throws Exception {
        linha(71, 10, "DIPIRONA", Map.of());
        // Both lines sell product 10 but differ in CD_IT, so they stay two items.
        linha(71, 10, "DIPIRONA", Map.of("CD_IT", 20));
        sql("INSERT INTO EST_PED_VD_PAG (CD_EMP, CD_FILIAL, CD_PED, CD_CTR, CD_ORC_PAG, VLR_PAG, CD_TIPO_MOEDA) VALUES (1, 2, 71, 3, 1, 40, 4)");
        // The duplicate row belongs to payment 3 and has control 30, which both boleto rows point
        // to; its PARCELA 2 becomes the installment count.
        sql("INSERT INTO EST_PED_VD_PAG_DUPLICATA (CD_EMP, PAG_CD_CTR, CD_CTR, PARCELA, ADQUIRENTE) VALUES (1, 3, 30, 2, 'LOJA-A')");
        sql("INSERT INTO EST_PED_VD_PAG_DUPLICATA_BOLETO (PAG_DUPLICATA_CD_CTR, NOSSO_NUMERO, NUMERO_DOCUMENTO) VALUES (30, 'N1', 'D1'), (30, 'N2', 'D2')");
        NotaFiscal preFatura = preFatura(71);

        NotaFiscal nf = new FaturamentoNotaFiscalDao(conexao).getNotaFiscalByPreFatura(preFatura);

        PagamentoDuplicata duplicata = (PagamentoDuplicata) nf.getPagamentoTelevendas().iterator().next().getPagamentos().get(0);
        assertEquals(2, duplicata.getQtdeParc());
        assertEquals(2, duplicata.getBoletos().size());
        assertEquals(2, nf.getNotaFiscalItens().size());
        // The note is still built, while an error is expected to be registered under the
        // pre-invoice's hash key.
        assertTrue(RegistryErro.isErrorForChave(preFatura.getHashErro()));
    }

    @Test
    void notaDaPreFaturaComVinculoDeDevolucao() throws Exception {
        // The line points at entry note 500, whose link row, entry item and IBS/CBS row are seeded
        // below.
        linha(72, 10, "DIPIRONA", Map.of("CD_NF_ENT", 500, "NR_AUTORIZADOR", "35261200000000000000550010000012341000012345"));
        sql("INSERT INTO EST_NF_ENT_EST_PED_VD_EST_PROD (CD_EMP, CD_FILIAL, CD_PED, CD_NF, CD_PROD, QT_IT) VALUES (1, 2, 72, 500, 10, 2)");
        // Two references belong to order 72: one by access key with ECF 0, one with an empty key
        // and ECF 15.
        sql("INSERT INTO EST_PED_VD_DEVOLUCAO_NFE_CHAVE_REFERENCIA (CD_EMP, CD_FILIAL, CD_PED, NR_AUTORIZADOR, NR_ECF) VALUES "
                + "(1, 2, 72, '35261200000000000000550010000012341000012345', 0), (1, 2, 72, '', 15)");
        sql("INSERT INTO EST_NF_ENT_IT (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, VLR_IT, QT_IT) VALUES (1, 2, 500, 10, 9, 2)");
        sql("INSERT INTO EST_NF_ENT_IT_IBS_CBS (CD_FILIAL, CD_NF, CD_PROD, CST_IBS_CBS, CLASS_TRIB_IBS_CBS, VLR_CBS) VALUES (2, 500, 10, '000', '000001', 1.5)");
        FaturamentoNotaFiscalDao dao = new FaturamentoNotaFiscalDao(conexao);

        NotaFiscal nf = dao.getNotaFiscalByPreFatura(preFatura(72));
        // A later pre-invoice linked to another entry note leaves this note's link as it was.
        linha(76, 10, "DIPIRONA", Map.of("CD_NF_ENT", 600));
        dao.getNotaFiscalByPreFatura(preFatura(76));

        // Entry note 500 as link source, both references, and the entry item's value 9 and CBS 1.5
        // are checked on the note built before order 76 was read.
        assertEquals(ECdNfToVinculo.EST_NF_ENT_NF_SAI, nf.getCdNfToVinculo());
        assertEquals(500, nf.getItemVinculoNota().iterator().next().getCdNfEnt());
        assertEquals(2, nf.getDevolucaoNfeChaveReferencias().size());
        NotaFiscalItem entrada = dao.buscarItemIbsCbsEntrada(nf, nf.getNotaFiscalItens().iterator().next());
        assertEquals(0, new BigDecimal("1.5").compareTo(entrada.getIbsCbs().getVlrCbs()));
        assertEquals(0, new BigDecimal("9").compareTo(entrada.getVlrIt()));
        // Product 11 has no entry item on note 500, so the lookup returns null.
        assertNull(dao.buscarItemIbsCbsEntrada(nf, new NotaFiscalItem(11)));
    }

    @Test
    void depoisDoFaturamento() throws Exception {
        sql("INSERT INTO EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED, STS_PED) VALUES (1, 2, 73, 0)");
        sql("INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, CD_PED) VALUES (1, 2, 900, 73)");
        FaturamentoNotaFiscalDao dao = new FaturamentoNotaFiscalDao(conexao);
        NotaFiscal faturada = preFatura(73);
        // With transaction type 1, existeNotaFiscal is expected to find note 900; after the type
        // is set to 0 below, the same lookup returns 0.
        faturada.setMovimentoOperacao(new MovimentoOperacao(102));
        faturada.getMovimentoOperacao().setTpMovOpTransa(1);
        NotaFiscal pendente = preFatura(74);
        // Both notes share one MovimentoOperacao instance, so changing its type affects both.
        pendente.setMovimentoOperacao(faturada.getMovimentoOperacao());

        dao.updateStatusPedido(faturada);

        // updateStatusPedido moves order 73 from status 0 to 1.
        assertEquals(1, valor("SELECT STS_PED FROM EST_PED_VD WHERE CD_PED = 73"));
        assertEquals(900, dao.existeNotaFiscal(faturada));
        // Order 74 has no EST_NF_SAI row, so 0 means no note was found.
        assertEquals(0, dao.existeNotaFiscal(pendente));
        faturada.getMovimentoOperacao().setTpMovOpTransa(0);
        assertEquals(0, dao.existeNotaFiscal(faturada));
        assertFalse(RegistryErro.isErrorForChave(faturada.getHashErro()));
    }

    @Test
    void preFaturaGravadaComoNotaDeSaida() throws Exception {
        // Order 75 has one line of 2 × 10 = 20, paid 20 in currency 0; the movement, city, client,
        // branch, one-installment condition and stock of 5 are seeded so saving can produce a debt
        // and a stock drop.
        linha(75, 10, "DIPIRONA", Map.of());
        sql("INSERT INTO EST_PED_VD_PAG (CD_EMP, CD_FILIAL, CD_PED, CD_CTR, CD_ORC_PAG, VLR_PAG, CD_TIPO_MOEDA) VALUES (1, 2, 75, 1, 1, 20, 0)");
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, GERA_DP, BX_EST, STS_MOV) VALUES (102, 1, 0, 1, 1, 0)");
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP')");
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID) VALUES (1, 50, 'CLIENTE', '529.982.247-25', 10)");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CGC, CD_CID) VALUES (1, 2, 'LOJA 2', '11.222.333/0001-81', 10)");
        sql("INSERT INTO GLB_COND_PGTO (CD_EMP, CD_COND_PGTO, QT_PARC, PERC_DESC, DS_COND_PGTO) VALUES (1, 9, 1, 0, 'A VISTA')");
        sql("INSERT INTO GLB_COND_PGTO_CPL (CD_EMP, CD_COND_PGTO, NR_VENCTO, DIAS_VENCTO) VALUES (1, 9, 1, 0)");
        sql("INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, QT_EST) VALUES (1, 2, 10, 5)");
        NotaFiscal nf = new FaturamentoNotaFiscalDao(conexao).getNotaFiscalByPreFatura(preFatura(75));
        // The movement read from GLB_MOV_OP, with GERA_DP and BX_EST set to 1, replaces the one
        // taken from the pre-invoice before saving.
        nf.setMovimentoOperacao(new MovimentoOperacaoDao(conexao).getMovimentoOperacaoByMovimentacao(102, false));
        nf.setIcms(new Icms());
        // The note value 20 matches the single line and the debt asserted below.
        nf.getCreditoNotaFiscal().setVlrNf(new BigDecimal("20"));

        assertTrue(new NotaFiscalDao(conexao).addNotaFiscal(nf));

        int cdNf = nf.getCreditoNotaFiscal().getCdNf();
        // Saving assigns both the internal code and the note number, and the number is stored in
        // NF_NF.
        assertTrue(cdNf > 0 && nf.getCreditoNotaFiscal().getNrNf() > 0);
        assertEquals(nf.getCreditoNotaFiscal().getNrNf(), valor("SELECT NF_NF FROM EST_NF_SAI WHERE CD_FILIAL = 2 AND CD_NF = ?", cdNf));
        assertEquals(1L, valor("SELECT COUNT(*) FROM EST_NF_SAI_IT WHERE CD_FILIAL = 2 AND CD_NF = ?", cdNf));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) valor("SELECT D.VLR_DP FROM RC_DEB D INNER JOIN RC_DEB_EST_NF_SAI N ON N.NR_DP = D.NR_DP AND N.ANO = D.ANO WHERE N.CD_NF = ?", cdNf)));
        // Stock drops from 5 by the line quantity 2 to 3.
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) valor("SELECT QT_EST FROM EST_PROD_CPL WHERE CD_FILIAL = 2 AND CD_PROD = 10")));
    }
}
