/*
 * Checks Util4Parse, which resolves the codes an incoming invoice refers to. Parties are found by
 * CNPJ/CPF, operations and series through the GLB_DEPARA and SAP mapping tables, and unknown
 * products are created. The tests also cover how ICMS values are moved when the operation
 * generates no ICMS. Every test shares the client, supplier, branch and operation rows seeded
 * before it. The notes are built in memory and then passed through the resolver methods.
 */
package br.zenrotec.nfe.persistencia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class Util4ParseTest extends BancoTeste {

    private Util4Parse util;

    @BeforeEach
    void cadastros() throws Exception {
        // Documents are stored formatted with dots, slashes and dashes, while the tests pass bare
        // digits, so the lookups must match across that formatting.
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, CGC_CPF) VALUES (1, 50, '123.456.789-09')");
        sql("INSERT INTO PG_FORN (CD_EMP, CD_FORN, CGC_CPF) VALUES (1, 30, '12.345.678/0001-90')");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, CGC) VALUES (1, 2, '11.222.333/0001-44'), (1, 3, '55.666.777/0001-88')");
        // Operations 101, 102 and 103 differ in DEST_ORIG (1, 0, 2), which decides where each
        // party of a note is looked up.
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV, ALQ_ICMS, GERA_ICMS_SUBS) VALUES "
                + "(101, 'COMPRA', 0, 1, 0, 1, 1), (102, 'VENDA', 1, 0, 0, 0, 0), (103, 'TRANSF', 1, 2, 0, 1, 1)");
        util = new Util4Parse(conexao);
    }

    /**
     * Builds a note that holds only the company, the operation code and the two party documents,
     * with party codes left at 0 for the resolver to fill in.
     */
    private static NotaFiscal nota(int cdMovOp, String emitente, String destinatario) {
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setMovimentoOperacao(new MovimentoOperacao(cdMovOp));
        nf.setEmitente(new Pessoa(0));
        nf.getEmitente().setCnpj(emitente);
        nf.setDestinatario(new Pessoa(0));
        nf.getDestinatario().setCnpj(destinatario);
        return nf;
    }

    @Test
    void pessoasPeloCnpjCpf() throws Exception {
        // Operation 101: the issuer resolves to supplier 30 and the recipient to branch 2, which
        // also becomes the note's branch.
        NotaFiscal compra = nota(101, "12345678000190", "11222333000144");
        util.setCdEmitenteDestinatarioByCnpjCpf(compra);
        assertEquals(30, compra.getEmitente().getCodigo());
        assertEquals(2, compra.getDestinatario().getCodigo());
        assertEquals(2, compra.getCdFilial());

        // Operation 102: the recipient's CPF resolves to client 50.
        NotaFiscal venda = nota(102, "11222333000144", "12345678909");
        util.setCdEmitenteDestinatarioByCnpjCpf(venda);
        assertEquals(50, venda.getDestinatario().getCodigo());

        // Operation 103: both parties are branches, and here the note's branch is the issuing
        // branch 3, not the recipient branch 2.
        NotaFiscal transferencia = nota(103, "55666777000188", "11222333000144");
        util.setCdEmitenteDestinatarioByCnpjCpf(transferencia);
        assertEquals(2, transferencia.getDestinatario().getCodigo());
        assertEquals(3, transferencia.getCdFilial());

        // A supplier document with no row makes the whole resolution throw instead of leaving a
        // code of 0.
        assertThrows(RetornoException.class, () -> util.setCdEmitenteDestinatarioByCnpjCpf(nota(101, "99999999000199", "11222333000144")));
        Pessoa desconhecida = new Pessoa(0);
        desconhecida.setCnpj("00000000000000");
        // Each of the three single-party lookups throws when the document is not registered in its
        // table.
        assertThrows(RetornoException.class, () -> util.setCdDestinatarioRemetenteCliente(desconhecida));
        assertThrows(RetornoException.class, () -> util.setCdDestinatarioRemetenteFornecedor(desconhecida));
        assertThrows(RetornoException.class, () -> util.setCdDestinatarioRemetenteEmitenteFilial(desconhecida));
    }

    @Test
    void deParaSap() throws Exception {
        // The series mapping is stored with FK_REG '0710' and PK_REG ' 1 '.
        sql("INSERT INTO GLB_DEPARA (TP_REG, PK_REG, FK_REG) VALUES ('SAP_SERIE', ' 1 ', '0710')");

        util.addProdutoDepara(4711, 10, "7891234567890");

        assertEquals(10, util.getCdProdutoDepara(4711));
        // An unmapped SAP product returns 0, while an unmapped series throws.
        assertEquals(0, util.getCdProdutoDepara(4712));
        assertEquals("7891234567890", valor("SELECT CPL1 FROM GLB_DEPARA WHERE TP_REG = 'SAP_PROD' AND PK_REG = '10'"));
        // 710 still matches the stored '0710', and the series comes back with its spaces kept.
        assertEquals(" 1 ", util.getCdSerieDepara(710));
        assertThrows(RetornoException.class, () -> util.getCdSerieDepara(711));
    }

    /**
     * Each item carries the fields setCdProdutos resolves from: SAP code, EAN, description, NCM,
     * CFOP 5102 and the tax code "60".
     */
    private static NotaFiscalItem item(int cdProdSap, String ean, String ds) {
        NotaFiscalItem item = new NotaFiscalItem();
        item.setCdProd(cdProdSap);
        item.setEan(ean);
        item.setDsProd(ds);
        item.setNcm("30049099");
        item.setCfop(5102);
        item.setTributacao(new Tributacao());
        item.getTributacao().setCdTribFc("60");
        return item;
    }

    @Test
    void produtosDaNota() throws Exception {
        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 10, 'DIPIRONA')");
        // Only SAP product 4711 is mapped, to product 10; tax code 60 maps to CD_TRIB 7 and CFOP
        // 5102 to CD_NT_OP 15.
        sql("INSERT INTO GLB_DEPARA (TP_REG, PK_REG, FK_REG) VALUES ('SAP_PROD', '10', '4711')");
        sql("INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC) VALUES (7, 60)");
        sql("INSERT INTO GLB_NT_OP (CD_NT_OP, CFOP) VALUES (15, 5102)");
        NotaFiscal nf = nota(102, "", "");
        nf.setCdFilial(2);
        // Three cases: a mapped SAP code, an unmapped SAP code with an EAN, and no SAP code (0)
        // with only an EAN.
        nf.setNotaFiscalItens(List.of(item(4711, "", "DIPIRONA"), item(4800, "7890000000099", "NOVO PRODUTO"), item(0, "7890000000105", "NOVO POR EAN")));

        util.setCdProdutos(nf);

        List<NotaFiscalItem> itens = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
        // The mapped item keeps product 10, and the two unknown items become new products 11 and
        // 12, after the existing 10.
        assertEquals(10, itens.get(0).getCdProd());
        assertEquals(11, itens.get(1).getCdProd());
        assertEquals(7, itens.get(0).getTributacao().getCdTrib());
        assertEquals(15, itens.get(1).getCdNtOp());
        // Branch-2 complement rows with TP_PROD 7 exist for the mapped product 10 and the created
        // product 11.
        assertEquals(2L, ((Number) valor("SELECT COUNT(*) FROM EST_PROD_CPL WHERE CD_FILIAL = 2 AND CD_PROD IN (10, 11) AND TP_PROD = 7")).longValue());
        assertEquals("NOVO PRODUTO", valor("SELECT DS_USUAL FROM EST_PROD WHERE CD_PROD = 11"));
        assertEquals(11, valor("SELECT CD_PROD FROM EST_PROD_CD_BARRA WHERE CD_BARRA = '7890000000099'"));
        assertEquals(12, itens.get(2).getCdProd());
        assertEquals(12, valor("SELECT CD_PROD FROM EST_PROD_CD_BARRA WHERE CD_BARRA = '7890000000105'"));
        // Creating product 11 also recorded the SAP mapping 4800 -> 11, its barcode and its
        // product tree entry.
        assertEquals(11, util.getCdProdutoDepara(4800));
        assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM EST_PROD_ARVORE_MERCADOLOGICA WHERE CD_PROD = 11")).longValue());
        assertEquals(2, util.parseProduto(nf).get(1).getCdFilial());
    }

    @Test
    void operacaoESerie() throws Exception {
        // SAP description 'Venda Sap' maps to operation 102.
        sql("INSERT INTO SAP_GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP_SAP) VALUES (102, 'Venda Sap')");
        sql("INSERT INTO EST_NF_SERIE (CD_EMP, CD_NF_SERIE, SERIE, TP_SERIE, TP_SR_NFE) VALUES (1, 20, '1', 0, 1), (1, 21, '5', 0, 1), (1, 22, '5', 1, 1)");
        sql("INSERT INTO GLB_DEPARA (TP_REG, PK_REG, FK_REG) VALUES ('SAP_SERIE', '1 ', '710')");
        NotaFiscal nf = nota(0, "", "");
        nf.getMovimentoOperacao().setTpMovOpTransa(1);
        nf.getMovimentoOperacao().setDsMovOp("VENDA SAP");

        // The note's "VENDA SAP" matches 'Venda Sap' regardless of case, and the description is
        // replaced by operation 102's own description, "VENDA".
        util.setNaturezaOperacao(nf);
        assertEquals(102, nf.getMovimentoOperacao().getCdMovOp());
        assertEquals("VENDA", nf.getMovimentoOperacao().getDsMovOp());
        nf.getMovimentoOperacao().setDsMovOp("OUTRA");
        // A description with no SAP mapping throws.
        assertThrows(RetornoException.class, () -> util.setNaturezaOperacao(nf));

        nf.setCdNfSerie(710);
        // 710 maps through GLB_DEPARA to series '1 ', which resolves to the series row with SERIE
        // '1', code 20.
        util.setSerie(nf);
        assertEquals(20, nf.getCdNfSerie());
        nf.setCdNfSerie(5);
        nf.setModNota(55);
        // Series '5' exists twice; model 55 picks the TP_SERIE 0 row (21) and model 65 the
        // TP_SERIE 1 row (22).
        util.setSerie(nf);
        assertEquals(21, nf.getCdNfSerie());
        nf.setCdNfSerie(5);
        nf.setModNota(65);
        util.setSerie(nf);
        assertEquals(22, nf.getCdNfSerie());
    }

    /**
     * Builds a note with ICMS 18 and ICMS ST 5, both on the note and on its single item; only the
     * operation's GERA_ICMS flag varies.
     */
    private static NotaFiscal notaComImposto(boolean geraIcms) {
        NotaFiscal nf = new NotaFiscal();
        nf.setMovimentoOperacao(new MovimentoOperacao(1));
        nf.getMovimentoOperacao().setGeraIcms(geraIcms ? 1 : 0);
        nf.setIcms(new Icms());
        nf.getIcms().setVlrIcms(new BigDecimal("18"));
        nf.getIcms().setVlrIcmsSubs(new BigDecimal("5"));
        NotaFiscalItem item = new NotaFiscalItem();
        item.setVlrIcmsIt(new BigDecimal("18"));
        item.setImposto(new Imposto());
        item.getImposto().setVlrIcms(new BigDecimal("18"));
        item.getImposto().setVlrIcmsSubs(new BigDecimal("5"));
        nf.setNotaFiscalItens(List.of(item));
        return nf;
    }

    @Test
    void saidaEAjusteDoIcms() {
        NotaFiscal semIcms = notaComImposto(false);
        // With GERA_ICMS 0, ajusteIcms zeroes the ICMS on the note and on the item, and the ST
        // value 5 appears as other costs on both.
        util.setDadosSaida(semIcms);
        util.ajusteIcms(semIcms);
        NotaFiscalItem itemSemIcms = semIcms.getNotaFiscalItens().iterator().next();
        assertNotNull(semIcms.getNotaSaida());
        assertEquals(0, BigDecimal.ZERO.compareTo(semIcms.getIcms().getVlrIcms()));
        assertEquals(0, BigDecimal.ZERO.compareTo(itemSemIcms.getImposto().getVlrIcms()));
        assertEquals(0, new BigDecimal("5").compareTo(semIcms.getVlrOutros()));
        assertEquals(0, new BigDecimal("5").compareTo(itemSemIcms.getVlrOutrasDespesas()));

        NotaFiscal comIcms = notaComImposto(true);
        comIcms.getMovimentoOperacao().setGeraIcmsSubs(1);
        // With GERA_ICMS and GERA_ICMS_SUBS both 1, the ICMS 18 and the item's ST 5 stay as they
        // were.
        util.ajusteIcms(comIcms);
        assertEquals(0, new BigDecimal("18").compareTo(comIcms.getIcms().getVlrIcms()));
        assertEquals(0, new BigDecimal("5").compareTo(comIcms.getNotaFiscalItens().iterator().next().getImposto().getVlrIcmsSubs()));
    }
}
