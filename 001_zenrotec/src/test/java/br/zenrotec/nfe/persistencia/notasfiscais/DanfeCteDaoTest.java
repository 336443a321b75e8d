/*
 * Tests DanfeCteDao, which takes freight documents (CT-e) queued for branch 2 and records them as
 * entry notes. The shared setup seeds the branch, carrier 30, and movement 10 linked to nature 15
 * (CFOP 1352). It also seeds tax code 7 with PIS and COFINS CST 50. cte() then adds one queued
 * document and returns the DanfeProvisorioEtapa that processaDanfeCte consumes. Refusals are not
 * thrown; they are registered in RegistryErro under the stage's hashCode, or under the note's
 * getHashErro for the PIS/COFINS check, and a refused document writes nothing to EST_NF_ENT.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DanfeCteDaoTest extends BancoTeste {

    @BeforeEach
    void cadastros() throws Exception {
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP')");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CGC, CD_CID) VALUES (1, 2, 'LOJA 2', '11.222.333/0001-81', 10)");
        sql("INSERT INTO PG_FORN (CD_EMP, CD_FORN, RZ_FORN, CGC_CPF, CD_CID) VALUES (1, 30, 'TRANSPORTES', '11.444.777/0001-61', 10)");
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV) VALUES (10, 0, 1, 0)");
        sql("INSERT INTO GLB_NT_OP (CD_NT_OP, CFOP) VALUES (15, 1352)");
        sql("INSERT INTO GLB_MOV_OP_NT_OP (CD_MOV_OP, CD_NT_OP) VALUES (10, 15)");
        sql("INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC, CST_PIS, CST_COFINS) VALUES (7, 0, 50, 50)");
    }

    /** A CT-e of carrier 30 to branch 2: one freight item of the quantity and value. */
    private DanfeProvisorioEtapa cte(int cdCtr, String qtde, String valor) throws Exception {
        // The note number is 500 plus the control code, so control 5 becomes note 505; the value
        // serves as unit price, item total and note total alike.
        inserir("V_EST_NF_ENT_DANFE_CTE", "CD_CTR", cdCtr, "CD_EMP", 1, "CD_FILIAL", 2, "CD_FORN", 30, "CD_MOV_OP", 10, "CD_NF_SERIE", 20,
                "NR_NF", 500 + cdCtr, "DT_EMIS", java.sql.Date.valueOf("2026-12-01"), "VLR_NF", new BigDecimal(valor), "CD_PROD", 90, "QTDE_PROD", new BigDecimal(qtde),
                "VLR_PROD_UNIT", new BigDecimal(valor), "VLR_PROD_TOTAL", new BigDecimal(valor), "APRES_QT_CP", BigDecimal.ONE,
                "P_APRES_QT_CP", BigDecimal.ONE, "FLAG_USAR_EMB_DANFE", 1, "IND_TOTAL", 1);
        DanfeProvisorioEtapa etapa = new DanfeProvisorioEtapa();
        etapa.setCdEmp(1);
        etapa.setCdFilial(2);
        etapa.setCdCtr(cdCtr);
        etapa.setCdForn(30);
        // Both flags are set, matching what the queue read in filaEStatusDosConhecimentos returns.
        etapa.setDanfe(true);
        etapa.setCte(true);
        etapa.setVlrTotalDifEntrada(BigDecimal.ONE);
        return etapa;
    }

    @Test
    void filaEStatusDosConhecimentos() throws Exception {
        // Control 5 is pending; 6 is pending but already has a validation error row; 7 is already
        // processed (status 1).
        sql("INSERT INTO EST_NF_ENT_DANFE_CTE (CD_CTR, CD_EMP, CD_FILIAL, CD_FORN, NCT, STS_PROCESSAMENTO) VALUES (5, 1, 2, 30, 505, 0), (6, 1, 2, 30, 506, 0), (7, 1, 2, 30, 507, 1)");
        sql("INSERT INTO EST_NF_ENT_DANFE_CTE_ERROS_VALIDACAO (CD_CTR) VALUES (6)");
        DanfeCteDao dao = new DanfeCteDao(conexao);

        Collection<DanfeProvisorioEtapa> pendentes = dao.getDanfeCte();
        // Only control 5 qualifies, being pending with no error row.
        assertEquals(1, pendentes.size());
        DanfeProvisorioEtapa etapa = pendentes.iterator().next();
        assertEquals(505, etapa.getNrNf());
        assertTrue(etapa.isCte() && etapa.isDanfe());

        // Marking the stage processed removes it from the queue on the next read.
        dao.updateStsProcessamentoCte(etapa, 1);
        assertTrue(dao.getDanfeCte().isEmpty());
    }

    @Test
    void conhecimentoGravadoComoNotaDeEntrada() throws Exception {
        DanfeProvisorioEtapa etapa = cte(5, "1", "150");

        // The item is recorded under tax code 7 even though the queued row carries no tax code; 7
        // is the only code the setup seeds.
        new DanfeCteDao(conexao).processaDanfeCte(etapa);

        assertFalse(RegistryErro.isErrorForChave(etapa.hashCode()));
        assertEquals(505, valor("SELECT NR_NF FROM EST_NF_ENT WHERE CD_FORN = 30"));
        assertEquals(90, valor("SELECT CD_PROD FROM EST_NF_ENT_IT WHERE CD_TRIB = 7"));
    }

    @Test
    void conhecimentosRecusados() throws Exception {
        // A zero value on its own, and a zero quantity on its own, are each enough to refuse a
        // document.
        DanfeProvisorioEtapa semValor = cte(5, "1", "0");
        DanfeProvisorioEtapa semQuantidade = cte(6, "0", "150");
        DanfeCteDao dao = new DanfeCteDao(conexao);

        dao.processaDanfeCte(semValor);
        dao.processaDanfeCte(semQuantidade);

        assertTrue(RegistryErro.isErrorForChave(semValor.hashCode()));
        assertTrue(RegistryErro.isErrorForChave(semQuantidade.hashCode()));
        // Neither refusal leaves a partial entry note behind.
        assertEquals(0L, valor("SELECT COUNT(*) FROM EST_NF_ENT"));
    }

    @Test
    void pisECofinsDosItens() throws Exception {
        // Value 0 on this key keeps the PIS/COFINS check active, as the flagged note below shows.
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_NAO_VALIDAR_PIS_COFINS', '0')");
        DanfeCteDao dao = new DanfeCteDao(conexao);
        NotaFiscal comCst = nota(50);
        NotaFiscal semCst = nota(0);

        // Items with CST 50 pass, while CST 0 on PIS and COFINS is flagged.
        dao.validaItemTributacaoPisCofins(comCst);
        dao.validaItemTributacaoPisCofins(semCst);

        assertFalse(RegistryErro.isErrorForChave(comCst.getHashErro()));
        assertTrue(RegistryErro.isErrorForChave(semCst.getHashErro()));
    }

    /**
     * Builds a note with one item of product 90 under tax code 7, giving PIS and COFINS the same
     * CST.
     */
    private static NotaFiscal nota(int cst) {
        NotaFiscal nf = new NotaFiscal();
        NotaFiscalItem item = new NotaFiscalItem(90);
        item.setTributacao(new Tributacao(7));
        item.getTributacao().setParamImposto(new ParametroImposto());
        item.getTributacao().getParamImposto().setCstPis(cst);
        item.getTributacao().getParamImposto().setCstCofins(cst);
        nf.setNotaFiscalItens(new ArrayList<>(List.of(item)));
        return nf;
    }
}
