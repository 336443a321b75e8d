/*
 * Checks the save paths of NotaFiscalDao: addNotaFiscal for a supplier's entry note, its
 * validation rules, addNotaFiscalAjuste for an outgoing note identified by document numbers, the
 * lot writers and the person loaders. entrada builds a fresh two-item note on each call, so one
 * test can save several notes, and the saved rows, stock, average cost and payables are read back
 * with SQL. A failed validation either refuses the save and returns false, or lets it through with
 * an error registered under the note's hash key; regrasDaValidacao shows which rule does which.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotaFiscalDaoTest extends BancoTeste {

    @BeforeEach
    void cadastros() throws Exception {
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP')");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CGC, CD_CID) VALUES (1, 2, 'LOJA 2', '11.222.333/0001-81', 10)");
        // Supplier 30 pays under condition 1 and has FLAG_GERA_PAGAR_NFE 1. The condition's two
        // due days, 30 and 60, give the two PG_CRED rows of a saved entry.
        sql("INSERT INTO PG_FORN (CD_EMP, CD_FORN, RZ_FORN, CGC_CPF, CD_CID, CD_COND_PGTO, FLAG_GERA_PAGAR_NFE) VALUES (1, 30, 'DISTRIBUIDORA', '11.444.777/0001-61', 10, 1, 1)");
        sql("INSERT INTO GLB_COND_PGTO (CD_EMP, CD_COND_PGTO, QT_PARC, PERC_DESC) VALUES (1, 1, 2, 0)");
        sql("INSERT INTO GLB_COND_PGTO_CPL (CD_EMP, CD_COND_PGTO, NR_VENCTO, DIAS_VENCTO) VALUES (1, 1, 1, 30), (1, 1, 2, 60)");
        // Product 10 starts with 5 in stock at cost 4 and product 11 starts empty; these are the
        // bases for the stock and average-cost checks.
        sql("INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, QT_EST, VLR_CUSTO, VLR_CUSTO_MD, STS_PROD) VALUES (1, 2, 10, 5, 4, 4, 0), (1, 2, 11, 0, 0, 0, 0)");
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV) VALUES (10, 0, 1, 0)");
    }

    private static Pessoa pessoa(int codigo, ETipoPessoa tipo) {
        Pessoa pessoa = new Pessoa(codigo);
        pessoa.setTipoPessoa(tipo);
        return pessoa;
    }

    /**
     * Product total is quantity times unit value, 3 × 10 = 30 for product 10. The lot list starts
     * empty and mutable so that lots can be added.
     */
    private static NotaFiscalItem item(int cdProd, String qtde, String valor) {
        NotaFiscalItem item = new NotaFiscalItem(cdProd);
        item.setDsProd("PRODUTO " + cdProd);
        item.setQtIt(new BigDecimal(qtde));
        item.setVlrIt(new BigDecimal(valor));
        item.setVlrTotalProd(new BigDecimal(qtde).multiply(new BigDecimal(valor)));
        item.setLotes(new ArrayList<>());
        return item;
    }

    /**
     * The manufacture date is fixed, and the validity is parsed from a yyyyMMdd string, which is
     * what the lot-validity rules compare.
     */
    private static Lote lote(String numero, int quantidade, String validade) throws Exception {
        Lote lote = new Lote();
        lote.setNumeroLote(numero);
        lote.setQuantidade(quantidade);
        lote.setFabricacaoLote(new SimpleDateFormat("yyyyMMdd").parse("20260101"));
        lote.setValidadeLote(new SimpleDateFormat("yyyyMMdd").parse(validade));
        return lote;
    }

    /** A supplier's DANFE entry of two items with lots, for branch 2 under operation 10. */
    private NotaFiscal entrada() throws Exception {
        MovimentoOperacao mo = new MovimentoOperacao(10);
        // gravaNotaDeEntrada checks the effects these flags name: payables, stock update and
        // average cost.
        mo.setDestOrig(1);
        mo.setGeraDpPg(1);
        mo.setAtuEst(1);
        mo.setCalcCustoMedio(true);
        mo.setTpMov(1);
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(2);
        nf.setCdUsu(1);
        nf.setMovimentoOperacao(mo);
        nf.setEmitente(pessoa(30, ETipoPessoa.FORNECEDOR));
        nf.setDestinatario(pessoa(2, ETipoPessoa.FILIAL));
        nf.setDanfe(true);
        nf.setFlagLiberaEntradaSemPedido(true);
        nf.setIcms(new Icms());
        nf.setNfeInfo(new NotaNfeInfo());
        nf.getNfeInfo().setNrAutorizador("35261211444777000161550010000012341000012345");
        PagamentoCreditoNotaFiscal credito = new PagamentoCreditoNotaFiscal();
        credito.setNrNf(1234);
        // The note value 50 is the sum of the two items, 30 + 20.
        credito.setVlrNf(new BigDecimal("50"));
        credito.setDtEmiNf(new SimpleDateFormat("yyyyMMdd").parse("20261201"));
        nf.setCreditoNotaFiscal(credito);
        List<NotaFiscalItem> itens = new ArrayList<>();
        itens.add(item(10, "3", "10"));
        itens.add(item(11, "2", "10"));
        itens.get(0).getLotes().add(lote("L10", 3, "20281231"));
        itens.get(1).getLotes().add(lote("L11", 2, "20281231"));
        nf.setNotaFiscalItens(itens);
        return nf;
    }

    @Test
    void gravaNotaDeEntrada() throws Exception {
        NotaFiscal nf = entrada();
        // The entry's cost as the caller hands it in: the save path computes none for entry notes.
        nf.getNotaFiscalItens().iterator().next().setVlrPrcCusto(new BigDecimal("10"));

        assertTrue(new NotaFiscalDao(conexao).addNotaFiscal(nf));

        // addNotaFiscal writes the generated note code back into the credit part, and that code
        // keys the checks below.
        int cdNf = nf.getCreditoNotaFiscal().getCdNf();
        assertEquals(1234, valor("SELECT NR_NF FROM EST_NF_ENT WHERE CD_FILIAL = 2 AND CD_NF = ?", cdNf));
        assertEquals(2L, valor("SELECT COUNT(*) FROM EST_NF_ENT_IT WHERE CD_FILIAL = 2 AND CD_NF = ?", cdNf));
        // A lot number is also assigned to the note and stored on its NF-e row.
        assertTrue(nf.getNfeInfo().getCdNfeLote() > 0);
        assertEquals(nf.getNfeInfo().getCdNfeLote(), valor("SELECT CD_NFE_LOTE FROM EST_NF_ENT_NFE WHERE CD_NF = ?", cdNf));
        assertEquals(2, valor("SELECT L.QTDE_PROD FROM EST_NF_ENT_IT_EST_PROD_CPL_LOTE L INNER JOIN EST_PROD_CPL_LOTE C ON C.CD_LOTE = L.CD_LOTE WHERE C.NR_LOTE = 'L11' AND L.CD_NF = ?", cdNf));
        // Stock of product 10 rises from 5 to 8.
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) valor("SELECT QT_EST FROM EST_PROD_CPL WHERE CD_FILIAL = 2 AND CD_PROD = 10")));
        // 5 in stock at 4 and 3 entered at 10 average (20 + 30) / 8.
        assertEquals(0, new BigDecimal("6.25").compareTo((BigDecimal) valor("SELECT VLR_CUSTO_MD FROM EST_PROD_CPL WHERE CD_FILIAL = 2 AND CD_PROD = 10")));
        // Two payables are written, one per installment of condition 1.
        assertEquals(2L, valor("SELECT COUNT(*) FROM PG_CRED WHERE CD_FORN = 30 AND CD_NF = ?", cdNf));
    }

    @Test
    void notaComCnpjInvalidoNaoGrava() throws Exception {
        // Changing the supplier's last digit makes the save fail: it returns false, registers an
        // error under the note's hash key, assigns no lot number and writes no EST_NF_ENT row.
        sql("UPDATE PG_FORN SET CGC_CPF = '11.444.777/0001-62' WHERE CD_FORN = 30");
        NotaFiscal nf = entrada();

        assertFalse(new NotaFiscalDao(conexao).addNotaFiscal(nf));

        assertTrue(RegistryErro.isErrorForChave(nf.getHashErro()));
        assertEquals(0, nf.getNfeInfo().getCdNfeLote());
        assertEquals(0L, valor("SELECT COUNT(*) FROM EST_NF_ENT"));

        NotaFiscal semValidar = entrada();
        // The supplier keeps the altered number, yet with false as the second argument the save
        // skips this validation, succeeds and registers nothing.
        assertTrue(new NotaFiscalDao(conexao).addNotaFiscal(semValidar, false));
        assertFalse(RegistryErro.isErrorForChave(semValidar.getHashErro()));
    }

    /** Registers each rule's error on a note of its own, so that nothing else could have. */
    @Test
    void regrasDaValidacao() throws Exception {
        NotaFiscalDao dao = new NotaFiscalDao(conexao);
        NotaFiscal totais = entrada();
        totais.setDanfe(false);
        totais.setValidaCabecalhoItens(true);
        // With the DANFE flag off and header checks on, a product total of 90 against the items'
        // 50 is refused, while 50 is accepted.
        totais.setVlrTotProd(new BigDecimal("90"));
        assertFalse(dao.addNotaFiscal(totais));
        totais = entrada();
        totais.setDanfe(false);
        totais.setValidaCabecalhoItens(true);
        totais.setVlrTotProd(new BigDecimal("50"));
        assertTrue(dao.addNotaFiscal(totais));

        // With lot-validity checking on, a lot that has already expired makes the save fail.
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'VALIDA_DIAS_DE_VALIDADE_DE_LOTE', '1')");
        NotaFiscal vencido = entrada();
        vencido.setValidaCabecalhoItens(true);
        vencido.setDanfe(false);
        vencido.setVlrTotProd(new BigDecimal("50"));
        ((List<NotaFiscalItem>) vencido.getNotaFiscalItens()).get(1).setLotes(new ArrayList<>(List.of(lote("L11", 2, "20200101"))));
        assertFalse(dao.addNotaFiscal(vencido));
        // A lot must stay valid for the minimum days after today.
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'QTDE_DIAS_MINIMA_VALIDADE_LOTE', '30')");
        NotaFiscal curto = entrada();
        curto.setValidaCabecalhoItens(true);
        curto.setDanfe(false);
        curto.setVlrTotProd(new BigDecimal("50"));
        ((List<NotaFiscalItem>) curto.getNotaFiscalItens()).get(1).setLotes(new ArrayList<>(List.of(lote("L11", 2,
                LocalDate.now().plusDays(10).format(DateTimeFormatter.BASIC_ISO_DATE)))));
        // A lot valid for 10 more days falls short of the 30-day minimum and is refused.
        assertFalse(dao.addNotaFiscal(curto));

        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD, STS_PROD) VALUES (1, 10, 0), (1, 11, 0)");
        sql("UPDATE EST_PROD_CPL SET VLR_CUSTO = 40 WHERE CD_PROD = 10");
        sql("UPDATE EST_PROD_CPL SET VLR_CUSTO = 10 WHERE CD_PROD = 11");
        // Product 10 enters at 10 against a stored cost of 40. The save still succeeds and only
        // registers an error, so entering below cost does not block the save.
        NotaFiscal abaixoDoCusto = entrada();
        assertTrue(dao.addNotaFiscal(abaixoDoCusto));
        assertTrue(RegistryErro.isErrorForChave(abaixoDoCusto.getHashErro()));

        sql("UPDATE EST_PROD_CPL SET VLR_CUSTO = 10");
        sql("UPDATE EST_PROD SET STS_PROD = 1 WHERE CD_PROD = 11");
        // An inactive product (STS_PROD 1) likewise saves, with an error registered.
        NotaFiscal inativo = entrada();
        assertTrue(dao.addNotaFiscal(inativo));
        assertTrue(RegistryErro.isErrorForChave(inativo.getHashErro()));
        sql("UPDATE EST_PROD SET STS_PROD = 0");
        // With the table price checked, a product that has no price row is not compared with one.
        sql("INSERT INTO PRC_FILIAL_CONFIG (CD_EMP, CD_FILIAL, CD_CHAVE, VALOR) VALUES (1, 2, 'FLAG_VALIDA_PRECO_ENTRADA', 'true')");
        // Costs now equal the unit values and both products are active, so no error is registered
        // even with the price check on.
        NotaFiscal semErro = entrada();
        assertTrue(dao.addNotaFiscal(semErro));
        assertFalse(RegistryErro.isErrorForChave(semErro.getHashErro()));
    }

    @Test
    void notaDeAjusteDoSap() throws Exception {
        // Operation 102 is outgoing and lowers stock (BX_EST 1).
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, BX_EST, STS_MOV) VALUES (102, 1, 0, 1, 0)");
        sql("INSERT INTO SAP_GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP_SAP) VALUES (102, 'VENDA SAP')");
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID) VALUES (1, 50, 'CLIENTE', '529.982.247-25', 10)");
        sql("INSERT INTO EST_NF_SERIE (CD_EMP, CD_NF_SERIE, SERIE, TP_SERIE, TP_SR_NFE) VALUES (1, 20, '1', 0, 1)");
        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 10, 'DIPIRONA')");
        sql("INSERT INTO GLB_DEPARA (TP_REG, PK_REG, FK_REG) VALUES ('SAP_PROD', '10', '4711')");
        sql("INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC) VALUES (7, 60)");
        sql("INSERT INTO GLB_NT_OP (CD_NT_OP, CFOP) VALUES (15, 5102)");
        // The note gives codes of 0 and is resolved by other means: the operation by its
        // description, emitter and recipient by document numbers, the series by its number 1, and
        // the product by the external code 4711, which GLB_DEPARA maps to 10.
        NotaFiscal nf = new NotaFiscal();
        nf.setMovimentoOperacao(new MovimentoOperacao(0));
        nf.getMovimentoOperacao().setTpMovOpTransa(1);
        nf.getMovimentoOperacao().setDsMovOp("VENDA SAP");
        nf.setEmitente(new Pessoa(0));
        nf.getEmitente().setCnpj("11222333000181");
        nf.setDestinatario(new Pessoa(0));
        nf.getDestinatario().setCnpj("52998224725");
        nf.setCdNfSerie(1);
        nf.setModNota(55);
        nf.setIcms(new Icms());
        nf.setCreditoNotaFiscal(entrada().getCreditoNotaFiscal());
        NotaFiscalItem item = item(4711, "2", "10");
        item.setTributacao(new Tributacao("060"));
        item.setImposto(new Imposto());
        item.setCfop(5102);
        nf.setNotaFiscalItens(new ArrayList<>(List.of(item)));

        assertTrue(new NotaFiscalDao(conexao).addNotaFiscalAjuste(nf));

        // The saved note resolved branch 2, client 50 and series 20, and stock of product 10 drops
        // by 2, from 5 to 3.
        assertEquals(20, valor("SELECT CD_NF_SERIE FROM EST_NF_SAI WHERE CD_FILIAL = 2 AND CD_CLI = 50"));
        assertEquals(10, valor("SELECT CD_PROD FROM EST_NF_SAI_IT WHERE CD_FILIAL = 2 AND CD_NF = ?", nf.getCreditoNotaFiscal().getCdNf()));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) valor("SELECT QT_EST FROM EST_PROD_CPL WHERE CD_FILIAL = 2 AND CD_PROD = 10")));
    }

    @Test
    void lotesDaNota() throws Exception {
        NotaFiscalDao dao = new NotaFiscalDao(conexao);
        NotaFiscal nf = entrada();
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            item.setCdEmp(1);
            item.setCdFilial(2);
            item.setCdNf(70);
        }

        // addLotesEntrada writes the lot rows with their quantities and links them to note 70,
        // which each item names.
        dao.addLotesEntrada(nf);
        assertEquals(3L, valor("SELECT QTDE_PROD FROM EST_PROD_CPL_LOTE WHERE NR_LOTE = 'L10'"));
        assertEquals(2L, valor("SELECT COUNT(*) FROM EST_NF_ENT_IT_EST_PROD_CPL_LOTE WHERE CD_NF = 70"));

        NotaFiscalItem item = nf.getNotaFiscalItens().iterator().next();
        item.getLotes().iterator().next().setQuantidade(1);
        ((List<NotaFiscalItem>) nf.getNotaFiscalItens()).get(1).setLotes(null);
        // For the outgoing write, item 10's lot takes 1, while item 11 has no lot list and is
        // skipped without failing. L10 falls from 3 to 2, and one link row holds 1.
        dao.addLotesSaida(nf);
        assertEquals(2L, valor("SELECT QTDE_PROD FROM EST_PROD_CPL_LOTE WHERE NR_LOTE = 'L10'"));
        assertEquals(1, valor("SELECT QTDE_PROD FROM EST_NF_SAI_IT_EST_PROD_CPL_LOTE WHERE CD_NF = 70"));

        // isQtdeLoteIgual compares the lots' quantity with the given one: 1 matches and 3 does
        // not.
        assertTrue(dao.isQtdeLoteIgual(item.getLotes(), 1));
        assertFalse(dao.isQtdeLoteIgual(item.getLotes(), 3));
    }

    @Test
    void pessoasDaNota() throws Exception {
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID) VALUES (1, 50, 'CLIENTE', '529.982.247-25', 10)");
        NotaFiscalDao dao = new NotaFiscalDao(conexao);
        Pessoa cliente = new Pessoa(50);
        Pessoa fornecedor = new Pessoa(30);
        Pessoa filial = new Pessoa(2);

        // Each loader fills the Pessoa from its own table by code. Client 50's CPF and branch 2's
        // CNPJ come back without punctuation, and the branch's UF comes from city 10.
        dao.setDestinatarioRemetenteCliente(cliente);
        dao.setDestinatarioRemetenteFornecedor(fornecedor);
        dao.setDestinatarioRemetenteEmitenteFilial(filial);

        assertEquals("52998224725", cliente.getCnpj());
        assertEquals("DISTRIBUIDORA", fornecedor.getRazaoSocial());
        assertEquals("11222333000181", filial.getCnpj());
        assertEquals("SP", filial.getUf());
    }
}
