/*
 * Tests DanfeDao, PreEntradaDao and NotaFiscalTrasferenciaDao, which link an entry invoice to the
 * records around it: provisional danfe, supplier validation, return items, pre-entry and transfer
 * exit note. The nota helper builds one complete NotaFiscal whose credit note gives invoice code
 * 700 and number 1234. Each test checks the link tables through those codes.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;

import java.sql.Date;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class DanfeDaoTest extends BancoTeste {

    /**
     * Fixed values: company 1, branch 2, user 4, provisional control 300, pre-entry 80, exit
     * branch 6 and supplier 30; the authorization info supplies digest 'abc=' and the receipt
     * time.
     */
    static NotaFiscal nota() {
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(2);
        nf.setCdUsu(4);
        nf.setCdCtrDanfeProvisorio(300);
        nf.setCdCtrPreEntrada(80);
        nf.setCdFilialNfSai(6);
        nf.setAplicativo("app");
        nf.setVersaoAplicativo("1.0");
        nf.setEmitente(new Pessoa(30));
        PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
        cnf.setCdNf(700);
        cnf.setNrNf(1234);
        cnf.setDtEmiNf(Timestamp.valueOf("2026-12-01 15:30:00"));
        nf.setCreditoNotaFiscal(cnf);
        NotaNfeInfo info = new NotaNfeInfo();
        info.setNrAutorizador("35261200000000000000550010000012341000012345");
        info.setNrProtocolo("135260000000001");
        info.setDgValidador("abc=");
        info.setDtRecbto(Timestamp.valueOf("2026-12-01 16:00:00"));
        nf.setNfeInfo(info);
        return nf;
    }

    @Test
    void vinculoAoDanfeProvisorioUmaVez() throws Exception {
        DanfeDao dao = new DanfeDao(conexao);

        // The call runs twice, yet one link row remains for invoice 700 and control 300.
        dao.addDanfeProvisorio(nota());
        dao.addDanfeProvisorio(nota());

        assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT WHERE CD_NF = 700 AND CD_CTR = 300 AND APLICATIVO = 'app'")).longValue());
    }

    @Test
    void validacaoDoFornecedor() throws Exception {
        DanfeDao dao = new DanfeDao(conexao);
        NotaFiscal nf = nota();

        // addDanfeFornValid creates the validation row that the following calls link to the
        // invoice; two link calls still leave one link.
        dao.addDanfeFornValid(nf);
        dao.addDanfeFornValidFornValid(nf);
        dao.addDanfeFornValidFornValid(nf);

        Object cdCtr = valor("SELECT CD_CTR FROM EST_NF_ENT_NFE_FORN_VALID WHERE CD_FORN = 30 AND NR_NF = 1234 AND VALIDACAO = 1 AND DIG_VALIDACAO = 'abc='");
        assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM EST_NF_ENT_EST_NF_ENT_NFE_FORN_VALID WHERE CD_NF = 700 AND CD_CTR = ?", cdCtr)).longValue());

        // After the issue date changes, the link call still succeeds; once the supplier is set to
        // demand validation, it fails with 'Nota fiscal não foi validada'.
        nf.getCreditoNotaFiscal().setDtEmiNf(Date.valueOf("2026-12-02"));
        dao.addDanfeFornValidFornValid(nf);
        nf.getEmitente().setValidaNfe(true);
        assertTrue(assertThrows(RetornoException.class, () -> dao.addDanfeFornValidFornValid(nf)).getMessage().startsWith("Nota fiscal não foi validada"));
    }

    @Test
    void itensParaDevolucao() throws Exception {
        // Control 300 has one undated return item and one already dated; control 301 belongs to
        // another provisional danfe.
        sql("INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_ITENS_DEVOLUCAO (CD_EMP, CD_CTR, CD_PROD, QTDE_PROD, DT_DEVOLUCAO) VALUES (1, 300, 10, 2, NULL), (1, 300, 11, 1, '2026-11-30'), (1, 301, 12, 9, NULL)");
        // Invoice 700 already holds a product 99 return row before the call.
        sql("INSERT INTO EST_NF_ENT_IT_DEVOLUCAO (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, QTDE_PROD) VALUES (1, 2, 700, 99, 1)");

        new DanfeDao(conexao).addDanfeProvisorioDevolucao(nota());

        // Both control 300 rows land on invoice 700 with zero generated return and a date, and the
        // product 99 row is gone, so the call replaces the invoice's list.
        assertEquals(2L, ((Number) valor("SELECT COUNT(*) FROM EST_NF_ENT_IT_DEVOLUCAO WHERE CD_NF = 700 AND QTDE_PROD_DEVO_GERADA = 0 AND DT_DEVOLUCAO IS NOT NULL")).longValue());
        assertEquals(0L, ((Number) valor("SELECT COUNT(*) FROM EST_NF_ENT_IT_DEVOLUCAO WHERE CD_PROD = 99")).longValue());
    }

    @Test
    void preEntradaETransferencia() throws Exception {
        // Called twice, yet one pre-entry link remains for control 80.
        new PreEntradaDao(conexao).addPreEntrada(nota());
        new PreEntradaDao(conexao).addPreEntrada(nota());
        new NotaFiscalTrasferenciaDao(conexao).vincularNotaSaidaTransf(nota());

        assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM EST_NF_ENT_PRE_ENTRADA_EST_NF_ENT WHERE CD_NF = 700 AND CD_CTR_PRE_ENTRADA = 80")).longValue());
        // The transfer link ties destination branch 2, origin branch 6 and entry 700 to exit note
        // 300, the value nota sets as the provisional danfe control.
        assertEquals(300, valor("SELECT CD_NF_SAI FROM EST_NF_ENT_EST_NF_SAI_TRANSF WHERE CD_FIL_DEST = 2 AND CD_FIL_ORIG = 6 AND CD_NF_ENT = 700"));
    }
}
