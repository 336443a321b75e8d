/*
 * Exercises TratamentoPedido against the BancoTeste database, which each test seeds with sql()
 * before calling it. Every case builds a Faturamento through faturamento(), holding one
 * PedidoVenda with one item from item(). The Consumer then alters it into the variant under test.
 * The loading steps (setPessoa, setImposto, buscaLotes) fill the order from the seeded rows. The
 * validation steps record failures in RegistryErro under the Faturamento's hashCode, and the
 * assertions query that registry instead of catching exceptions. For lots and for the payment
 * condition, the loading call runs before the validation call on the same Faturamento.
 */
package br.zenrotec.gestao.nfe.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.write.Faturamento;
import br.zenrotec.nfe.entidades.write.PedidoVenda;
import br.zenrotec.nfe.entidades.write.PedidoVendaItem;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class TratamentoPedidoTest extends BancoTeste {

    /**
     * Fixed figures the tests rely on: quantity 2 at 10 each gives the total 20, and the PMC of 15
     * sits above the unit value. The Tributacao carries only its code and an empty
     * ParametroImposto; the tests that need rates seed them per code in EST_TRIB.
     */
    private static PedidoVendaItem item(int cdProd, int cdTrib) {
        PedidoVendaItem item = new PedidoVendaItem();
        item.setCdProd(cdProd);
        item.setQtIt(new BigDecimal("2"));
        item.setVlrIt(new BigDecimal("10"));
        item.setVlrTotalProd(new BigDecimal("20"));
        item.setVlrPmc(new BigDecimal("15"));
        item.setTributacao(new Tributacao(cdTrib));
        item.getTributacao().setParamImposto(new ParametroImposto());
        return item;
    }

    /** A re-supply billed in one order of one item, changed by the given step. */
    private static Faturamento faturamento(Consumer<PedidoVenda> ajuste) {
        // Emitter 2, recipient 50 and movement 102 match the rows the tests insert into
        // PRC_FILIAL, RC_CLI and GLB_MOV_OP.
        PedidoVenda pv = new PedidoVenda();
        pv.setEmitente(new Pessoa(2));
        pv.setDestinatario(new Pessoa(50));
        MovimentoOperacao mo = new MovimentoOperacao(102);
        pv.setMovimentoOperacao(mo);
        pv.setPedidoItens(new ArrayList<>(List.of(item(10, 5))));
        // The adjustment runs before the order is wrapped, so it can replace people, movement or
        // Tributacao, or add items to the mutable list built just above.
        ajuste.accept(pv);
        Faturamento f = new Faturamento();
        f.setCdFilial(2);
        // Resupply 40 is the CD_CTR that the lot tests link to product 10 in
        // EST_PROD_TRANSF_IT_EST_PROD_CPL_LOTE; tests that need other lots override it afterwards.
        f.setCdRessuprimento(40);
        f.setCtrLoteFilial(true);
        f.setPedidos(new ArrayList<>(List.of(pv)));
        return f;
    }

    /**
     * Returns the item faturamento() put in, which is the first in iteration order when a test
     * adds more.
     */
    private static PedidoVendaItem primeiro(PedidoVenda pv) {
        return pv.getPedidoItens().iterator().next();
    }

    @Test
    void pessoasEImpostoDoPedido() throws Exception {
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV) VALUES (102, 1, 0, 0)");
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP')");
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CD_CID) VALUES (1, 50, 'CLIENTE', 10)");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CD_CID) VALUES (1, 2, 'LOJA 2', 10)");
        // Product 10 on code 5 gets plain ICMS at 18%, with no substitution.
        sql("INSERT INTO EST_TRIB (CD_TRIB, ICMS, SUBS_TRIB, ISENTO, PERC_ICMS) VALUES (5, 1, 0, 0, 18)");
        // Product 11 on code 6 adds substitution: IVA 40% and an ST rate of 18%, on top of its own
        // ICMS at 12%.
        sql("INSERT INTO EST_TRIB (CD_TRIB, ICMS, SUBS_TRIB, ISENTO, PERC_ICMS, PERC_IVA, PERC_ICMS_ST) VALUES (6, 1, 1, 0, 12, 40, 18)");
        Faturamento f = faturamento(pv -> pv.getPedidoItens().add(item(11, 6)));
        TratamentoPedido tp = new TratamentoPedido(conexao);

        // setPessoa replaces the bare Pessoa codes with names: the recipient's from RC_CLI.RZ_CLI
        // and the emitter's from the branch NM_FANT.
        tp.setPessoa(f);
        tp.setImposto(f);

        PedidoVenda pv = f.getPedidos().iterator().next();
        assertEquals("CLIENTE", pv.getDestinatario().getRazaoSocial());
        assertEquals("LOJA 2", pv.getEmitente().getRazaoSocial());
        // 18% of the item total 20 gives 3.60.
        assertEquals(0, new BigDecimal("3.60").compareTo(primeiro(pv).getImposto().getVlrIcms()));
        assertEquals(0, new BigDecimal("40").compareTo(pv.getVlrTotProd()));
        // The expected ST works out as follows: 20 raised by IVA 40% is 28, taxed at 18% is 5.04,
        // less own ICMS of 12% of 20 (2.40) gives 2.64; only item 11 has substitution.
        assertEquals(0, new BigDecimal("2.64").compareTo(pv.getVlrIcmsSubs()));
        // The order total 42.64 is the products 40 plus the ST 2.64; the own ICMS of 3.60 is not
        // added.
        assertEquals(0, new BigDecimal("42.64").compareTo(pv.getVlrTotPed()));
    }

    @Test
    void regrasDoPedido() throws Exception {
        TratamentoPedido tp = new TratamentoPedido(conexao);
        // The unmodified order passes all four checks with no seeded rows at all.
        Faturamento bom = faturamento(pv -> { });
        tp.validacaoMovimentacao(bom);
        tp.validaValorPMC(bom);
        tp.validaItem(bom);
        tp.validaItemTributacao(bom);
        assertFalse(RegistryErro.isErrorForChave(bom.hashCode()));

        // Each bad variant breaks one rule and goes only through the check for that rule: movement
        // code 0, PMC 8 below the unit value 10, fractional quantity 2.5, and an item with no
        // Tributacao.
        Faturamento semMovimentacao = faturamento(pv -> pv.setMovimentoOperacao(new MovimentoOperacao(0)));
        tp.validacaoMovimentacao(semMovimentacao);
        // The good order passes with PMC 15 even though its item total is 20, so the PMC is
        // compared with the unit value 10, not with the total.
        Faturamento acimaDoPmc = faturamento(pv -> primeiro(pv).setVlrPmc(new BigDecimal("8")));
        tp.validaValorPMC(acimaDoPmc);
        Faturamento fracionado = faturamento(pv -> primeiro(pv).setQtIt(new BigDecimal("2.5")));
        tp.validaItem(fracionado);
        Faturamento semTributacao = faturamento(pv -> primeiro(pv).setTributacao(null));
        tp.validaItemTributacao(semTributacao);
        for (Faturamento f : List.of(semMovimentacao, acimaDoPmc, fracionado, semTributacao)) {
            assertTrue(RegistryErro.isErrorForChave(f.hashCode()));
        }
    }

    /** The recipient's payment condition is the one of its client record. */
    @Test
    void condicaoDePagamentoDoCliente() throws Exception {
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV) VALUES (102, 1, 0, 0)");
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP')");
        // Client 50 has condition 3, while client 51 has a NULL condition.
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CD_CID, CD_COND_PGTO) VALUES (1, 50, 'CLIENTE', 10, 3), (1, 51, 'SEM CONDICAO', 10, NULL)");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CD_CID) VALUES (1, 2, 'LOJA 2', 10)");
        TratamentoPedido tp = new TratamentoPedido(conexao);
        Faturamento comCondicao = faturamento(pv -> { });
        Faturamento semCondicao = faturamento(pv -> pv.setDestinatario(new Pessoa(51)));

        for (Faturamento f : List.of(comCondicao, semCondicao)) {
            // setPessoa runs first in each pass, so the condition checked is the one from the
            // client row it just loaded.
            tp.setPessoa(f);
            tp.validacaoCondicaoPagamento(f);
        }

        assertFalse(RegistryErro.isErrorForChave(comCondicao.hashCode()));
        assertTrue(RegistryErro.isErrorForChave(semCondicao.hashCode()));
    }

    /** With a minimum validity of 30 days, a lot must still be valid 30 days from today. */
    @Test
    void validadeMinimaDoLote() throws Exception {
        // The first key turns the lot validity check on, and the second sets the minimum to 30
        // days.
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'VALIDA_DIAS_DE_VALIDADE_DE_LOTE', '1'), (1, 'QTDE_DIAS_MINIMA_VALIDADE_LOTE', '30')");
        // Lot 3 expires in 10 days and lot 4 in 60, both for product 10 at branch 2.
        sql("INSERT INTO EST_PROD_CPL_LOTE (CD_EMP, CD_FILIAL, CD_PROD, CD_LOTE, NR_LOTE, DT_VALID, DT_FABR) VALUES "
                + "(1, 2, 10, 3, 'L-10', DATEADD(day, 10, GETDATE()), GETDATE()), (1, 2, 10, 4, 'L-60', DATEADD(day, 60, GETDATE()), GETDATE())");
        // Each lot is linked to its own resupply, 43 or 44, which the faturamentos below select
        // through setCdRessuprimento.
        sql("INSERT INTO EST_PROD_TRANSF_IT_EST_PROD_CPL_LOTE (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, CD_LOTE, QTDE_PROD) VALUES (1, 2, 43, 10, 3, 2), (1, 2, 44, 10, 4, 2)");
        TratamentoPedido tp = new TratamentoPedido(conexao);
        // Lot control is switched on for the item, next to the ctrLoteFilial flag that
        // faturamento() already sets.
        Faturamento dezDias = faturamento(pv -> primeiro(pv).setCtrLoteProd(true));
        dezDias.setCdRessuprimento(43);
        Faturamento sessentaDias = faturamento(pv -> primeiro(pv).setCtrLoteProd(true));
        sessentaDias.setCdRessuprimento(44);

        for (Faturamento f : List.of(dezDias, sessentaDias)) {
            // buscaLotes runs before validaLotes, because validaLotes checks the lots buscaLotes
            // attaches to the items.
            tp.buscaLotes(f);
            tp.validaLotes(f);
        }

        assertTrue(RegistryErro.isErrorForChave(dezDias.hashCode()));
        assertFalse(RegistryErro.isErrorForChave(sessentaDias.hashCode()));
    }

    @Test
    void lotesDoRessuprimento() throws Exception {
        // Both lots are valid for a year and differ only in code, number and manufacture date: L-1
        // was made a month ago and L-ANTIGO years earlier.
        sql("INSERT INTO EST_PROD_CPL_LOTE (CD_EMP, CD_FILIAL, CD_PROD, CD_LOTE, NR_LOTE, DT_VALID, DT_FABR) VALUES "
                + "(1, 2, 10, 1, 'L-1', DATEADD(year, 1, GETDATE()), DATEADD(month, -1, GETDATE())), (1, 2, 10, 2, 'L-ANTIGO', DATEADD(year, 1, GETDATE()), '2010-01-01')");
        TratamentoPedido tp = new TratamentoPedido(conexao);
        Faturamento bom = faturamento(pv -> primeiro(pv).setCtrLoteProd(true));
        Faturamento semLote = faturamento(pv -> primeiro(pv).setCtrLoteProd(true));
        // Resupply 41 has no transfer row, so no lot exists for it.
        semLote.setCdRessuprimento(41);

        // The link for resupply 40 is inserted after the faturamentos are built; this works
        // because lots are read when buscaLotes runs.
        sql("INSERT INTO EST_PROD_TRANSF_IT_EST_PROD_CPL_LOTE (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, CD_LOTE, QTDE_PROD) VALUES (1, 2, 40, 10, 1, 2)");
        tp.buscaLotes(bom);
        tp.buscaLotes(semLote);
        tp.validaLotes(bom);

        assertEquals("L-1", primeiro(bom.getPedidos().iterator().next()).getLotes().iterator().next().getNumeroLote());
        assertFalse(RegistryErro.isErrorForChave(bom.hashCode()));
        // The missing lot is reported by buscaLotes itself, since validaLotes is never called for
        // semLote.
        assertTrue(RegistryErro.isErrorForChave(semLote.hashCode()));

        Faturamento loteAntigo = faturamento(pv -> primeiro(pv).setCtrLoteProd(true));
        loteAntigo.setCdRessuprimento(42);
        sql("INSERT INTO EST_PROD_TRANSF_IT_EST_PROD_CPL_LOTE (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, CD_LOTE, QTDE_PROD) VALUES (1, 2, 42, 10, 2, 2)");
        tp.buscaLotes(loteAntigo);
        // Fetching the old lot raises nothing, so the error that follows comes from validaLotes
        // alone; no validity config is seeded in this test.
        assertFalse(RegistryErro.isErrorForChave(loteAntigo.hashCode()));
        tp.validaLotes(loteAntigo);
        assertTrue(RegistryErro.isErrorForChave(loteAntigo.hashCode()));
    }
}
