/*
 * Checks the DARE records that NotaFiscalDao writes for an entry note and the queue of notes
 * waiting for one. dareDaNotaDeEntrada calls each addDare variant once and reads back the
 * EST_NF_ENT_DAR rows, which are numbered 1 to 5 in call order. filaDaDare seeds the pending
 * table, checks which notes the queue look-up returns, and checks that deleting the note's
 * pendency empties the queue.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The DARE of entry notes (EST_NF_ENT_DAR) and its queue. */
class NotaFiscalDaoDareTest extends BancoTeste {

    /** Entry note 40 of branch 2, one item with ICMS-ST 30.00 and FECOP-ST 2.00. */
    private static NotaFiscal nota() {
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(2);
        // 40 is the note code that isDare(1, 2, 40) matches and that deletePendenciaGerarDare
        // removes from the queue.
        nf.setCdCtrDanfeProvisorio(40);
        nf.setCreditoNotaFiscal(new PagamentoCreditoNotaFiscal());
        NotaFiscalItem item = new NotaFiscalItem(10);
        item.setVlrIcmsSubs(new BigDecimal("30"));
        item.setVlrFecopSt(new BigDecimal("2"));
        item.setTributacao(new Tributacao(7));
        item.getTributacao().setParamImposto(new ParametroImposto());
        item.getTributacao().getParamImposto().setGerarDarFecopSt(true);
        item.setImposto(new Imposto());
        item.getImposto().setVlrIcmsSubs(new BigDecimal("30"));
        item.getImposto().setVlrFecopSt(new BigDecimal("2"));
        item.setTipoSubstituicao(ETipoSubstituicao.ANTECIPACAO);
        nf.setNotaFiscalItens(new ArrayList<>(List.of(item)));
        return nf;
    }

    /**
     * Casts the single value to BigDecimal so amounts can be compared with compareTo, which
     * ignores scale.
     */
    private BigDecimal decimal(String sql, Object... params) throws Exception {
        return (BigDecimal) valor(sql, params);
    }

    @Test
    void dareDaNotaDeEntrada() throws Exception {
        NotaFiscalDao dao = new NotaFiscalDao(conexao);
        NotaFiscal nf = nota();
        assertFalse(dao.isDare(1, 2, 40));

        // CD_DAR 1 totals ICMS-ST and FECOP-ST (30 + 2 = 32) and keeps the FECOP-ST per item. The
        // typed call gives TIPO_DARE 1, and the map call stores simulated items with TP_SUBS 1 for
        // SUBSTITUICAO. The ICMS call yields 30, and the FECOP call yields 2 with TIPO_DARE 3.
        dao.addDare(nf);
        dao.addDare(nf, 1);
        dao.addDare(nf, Map.of(ETipoSubstituicao.SUBSTITUICAO, nf.getNotaFiscalItens()), 0);
        dao.addDareIcms(nf, 2);
        dao.addDareFecop(nf, 3);

        assertTrue(dao.isDare(1, 2, 40));
        assertEquals(0, new BigDecimal("32").compareTo(decimal("SELECT VLR_DAR FROM EST_NF_ENT_DAR WHERE CD_DAR = 1")));
        assertEquals(1, valor("SELECT TIPO_DARE FROM EST_NF_ENT_DAR WHERE CD_DAR = 2"));
        assertEquals(0, new BigDecimal("2").compareTo(decimal("SELECT VLR_FECOP_ST FROM EST_NF_ENT_DAR_IT WHERE CD_DAR = 1")));
        assertEquals(1, valor("SELECT TP_SUBS FROM EST_NF_ENT_DAR_IT_SIMULADO WHERE CD_DAR = 3"));
        assertEquals(0, new BigDecimal("30").compareTo(decimal("SELECT VLR_DAR FROM EST_NF_ENT_DAR WHERE CD_DAR = 4")));
        assertEquals(0, new BigDecimal("30").compareTo(decimal("SELECT VLR_ICMS_SUBS FROM EST_NF_ENT_DAR_IT WHERE CD_DAR = 4")));
        assertEquals(0, new BigDecimal("2").compareTo(decimal("SELECT VLR_DAR FROM EST_NF_ENT_DAR WHERE CD_DAR = 5")));
        assertEquals(3, valor("SELECT TIPO_DARE FROM EST_NF_ENT_DAR WHERE CD_DAR = 5"));
    }

    @Test
    void filaDaDare() throws Exception {
        // Notes 40 and 41 entered now and note 42 two hundred days ago; note 41 also has a
        // validation-error row.
        sql("INSERT INTO EST_NF_ENT_DAR_PEND (CD_EMP, CD_FILIAL, CD_NF, DT_ENT) VALUES (1, 2, 40, CURRENT_TIMESTAMP), (1, 2, 41, CURRENT_TIMESTAMP), "
                + "(1, 2, 42, DATEADD(DAY, -200, CURRENT_TIMESTAMP))");
        sql("INSERT INTO EST_NF_ENT_DAR_ERROS_VALIDACAO (CD_EMP, CD_FILIAL, CD_NF) VALUES (1, 2, 41)");
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_TIPO_BASE_GERACAO_DARE', '1')");
        NotaFiscalDao dao = new NotaFiscalDao(conexao);

        // The default look-up returns only note 40, leaving out both the note with a validation
        // error and the older note. The company flag value 1 comes back on the header.
        List<NotaCabecalho> fila = dao.getNotaGeracaoImposto();
        assertEquals(1, fila.size());
        assertEquals(40, fila.get(0).getCdNf());
        assertEquals(1, fila.get(0).getFlagTipoDadosDare());
        // A 365-day window returns 2 notes.
        assertEquals(2, dao.getNotaGeracaoImposto(365).size());

        // Deleting the pendency of note 40 leaves the default queue empty.
        dao.deletePendenciaGerarDare(nota());
        assertEquals(0, dao.getNotaGeracaoImposto().size());
    }
}
