/*
 * Checks ValidacaoImpostoDao, which loads pending inbound invoices for tax validation. Each
 * invoice is loaded with its items and with both parties, the supplier as issuer and the branch as
 * recipient. The DAO then stores the computed item taxes and flags divergences from the declared
 * values. The setup seeds two cities, two operations and one supplier and one branch, plus the two
 * views the DAO reads. Invoice 300 is the valid case, 301 has errors, and 302 uses an operation
 * with DEST_ORIG 9.
 */
package br.zenrotec.nfe.persistencia.validacao.imposto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.entidades.validacao.imposto.DanfeValidacaoImposto;
import br.zenrotec.nfe.entidades.validacao.imposto.DanfeValidacaoImpostoEtapa;
import br.zenrotec.nfe.entidades.validacao.imposto.DanfeValidacaoImpostoItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ValidacaoImpostoDaoTest extends BancoTeste {

    private ValidacaoImpostoDao dao;

    @BeforeEach
    void nota() throws Exception {
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP'), (20, 'RECIFE', 'PE')");
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG, STS_MOV) VALUES (101, 0, 10, 1, 0), (102, 0, 10, 9, 0)");
        sql("INSERT INTO PG_FORN (CD_FORN, RZ_FORN, CGC_CPF, CD_CID, FLAG_VALIDA_NFE, TP_SUBS_TRIB, PRECO_BASE_SUBS) VALUES (30, 'FORNECEDOR SA', '12.345.678/0001-90', 20, 1, 2, 1)");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CGC, CD_CID, REGIME_TRIBUTARIO) VALUES (1, 2, 'LOJA 2', '11.222.333/0001-44', 10, 4)");
        // Invoice 300 has ERROS 0 and 301 has ERROS 2; only the first is listed as pending.
        sql("INSERT INTO V_EST_NF_ENT_DANFE_PROVISORIO_VALIDACAO_IMPOSTO_PENDENTE (CD_CTR, CD_EMP, CD_FILIAL, CD_FORN, NR_NF, VLR_NF, ERROS) VALUES (300, 1, 2, 30, 1234, 110, 0), (301, 1, 2, 30, 1235, 1, 2)");
        // Invoice 300 has two items, with ICMS 9 and 10.8, and item 1 carries motive '7'. Invoice
        // 302's single item uses operation 102.
        sql("INSERT INTO V_EST_NF_ENT_DANFE_PROVISORIO_VALIDACAO_IMPOSTO_PROCESSAR (CD_CTR, CD_EMP, CD_FILIAL, CD_FORN, CD_CTR_IT, CD_PROD, VLR_PROD_UNIT, QTDE_PROD, "
                + "VLR_PROD_TOTAL, VLR_PROD_ICMS, VLR_PROD_ICMS_ST, APRES_EMB_CP, APRES_QT_CP, CD_MOV_OP, ICMS_DESONERADO_MOTIVO) VALUES "
                + "(300, 1, 2, 30, 1, 10, 5, 10, 50, 9, 0, 1, 12, 101, '7'), (300, 1, 2, 30, 2, 11, 60, 1, 60, 10.8, 0, 1, 1, 101, NULL), "
                + "(302, 1, 2, 30, 1, 10, 5, 1, 5, 0, 0, 1, 1, 102, NULL)");
        dao = new ValidacaoImpostoDao(conexao);
    }

    @Test
    void pendentesENotaComPessoas() throws Exception {
        Collection<DanfeValidacaoImpostoEtapa> pendentes = dao.getDanfeValidacaoImpostoEtapa();
        assertEquals(1, pendentes.size());
        assertEquals(1234, pendentes.iterator().next().getNrNf());

        DanfeValidacaoImposto dvi = dao.getDanfeValidacaoImposto(300);
        assertEquals(2, dvi.getItensValidacao().size());
        DanfeValidacaoImpostoItem primeiro = dvi.getItensValidacao().iterator().next();
        // The text motive '7' comes back as the number 7, and APRES_QT_CP 12 as a BigDecimal.
        assertEquals(7, primeiro.getIcmsDesoneradoMotivo());
        assertEquals(0, new BigDecimal("12").compareTo(primeiro.getItemApres().getApresQtCp()));
        assertEquals("FORNECEDOR SA", dvi.getEmitente().getRazaoSocial());
        // The supplier's formatted CNPJ comes back as digits only, and its UF comes from city 20.
        assertEquals("12345678000190", dvi.getEmitente().getCnpj());
        assertTrue(dvi.getEmitente().isValidaNfe());
        assertEquals("PE", dvi.getEmitente().getUf());
        assertEquals("LOJA 2", dvi.getDestinatario().getRazaoSocial());
        assertEquals("CAMPINAS", dvi.getDestinatario().getCidade());
        // The branch's REGIME_TRIBUTARIO 4 maps to LUCRO_REAL.
        assertEquals("LUCRO_REAL", dvi.getDestinatario().getRegimeTributario().name());
        // An unknown invoice gives null, but invoice 302, whose operation has DEST_ORIG 9, throws.
        assertNull(dao.getDanfeValidacaoImposto(999));
        assertThrows(RetornoException.class, () -> dao.getDanfeValidacaoImposto(302));
    }

    @Test
    void gravaItensEApontaDivergencias() throws Exception {
        // Registers operation 101 as an accepted nature, which hasNaturezaOperacao checks below.
        sql("INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_NATUREZA_DANFE (CD_MOV_OP) VALUES (101)");
        DanfeValidacaoImposto dvi = dao.getDanfeValidacaoImposto(300);
        List<DanfeValidacaoImpostoItem> itens = new ArrayList<>(dvi.getItensValidacao());
        for (int i = 0; i < itens.size(); i++) {
            Tributacao t = new Tributacao();
            t.setCdTrib(5);
            Imposto imposto = new Imposto();
            // The computed ICMS equals what each item declares (9 and 10.80 against 9 and 10.8),
            // so no divergence is expected.
            imposto.setVlrIcms(new BigDecimal(i == 0 ? "9" : "10.80"));
            itens.get(i).setTributacao(t);
            itens.get(i).setImpostoItem(imposto);
            itens.get(i).setVlrIcmsOP(new BigDecimal("1.5"));
        }
        ParametroImposto parametro = new ParametroImposto();
        parametro.setVlrIcmsOP(new BigDecimal("2.5"));
        // Only item 2 gets a tax parameter, with ICMS OP 2.5, while both items carry their own
        // 1.5.
        itens.get(1).getTributacao().setParamImposto(parametro);

        dao.add(dvi);

        // Item 1 stores its own 1.5, while item 2 stores 2.5 from the parameter, so the
        // parameter's value takes precedence.
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) valor("SELECT VLR_ICMS_OP FROM EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_IMPOSTO WHERE CD_CTR = 300 AND CD_CTR_IT = 1 AND CD_TRIB = 5")));
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) valor("SELECT VLR_ICMS_OP FROM EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_IMPOSTO WHERE CD_CTR = 300 AND CD_CTR_IT = 2")));
        assertTrue(dao.hasNaturezaOperacao(101));
        assertFalse(dao.hasNaturezaOperacao(102));
        assertFalse(dao.notaFiscalContemDivergencias(300));

        // Changing item 2's stored ICMS to 11, against the computed 10.80, is enough to make the
        // invoice divergent.
        sql("UPDATE EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_IMPOSTO SET VLR_PROD_ICMS = 11 WHERE CD_CTR = 300 AND CD_CTR_IT = 2");
        assertTrue(dao.notaFiscalContemDivergencias(300));
    }
}
