/*
 * Exercises NotaFiscalDao against the test database that BancoTeste provides, using its inherited
 * conexao and its sql, inserir and valor helpers. Each test seeds only the rows it needs, calls
 * the DAO and reads the outcome back with SQL, so the assertions check what reached the tables and
 * not only what the DAO returned. The helpers item, transferencia and notaDeCusto build the
 * in-memory entities the DAO methods take, and custo wraps calculaCusto to return one item's unit
 * cost. abrirDao rebuilds the DAO before every test.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfel.core.registries.RegistryErro;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Check-in, re-supply, returns, look-ups, cancellation, cost and files of NotaFiscalDao. */
class NotaFiscalDaoCheckinTest extends BancoTeste {

    /**
     * The DAO under test, bound to the inherited connection and replaced before each test so no
     * state carries from one test to the next.
     */
    private NotaFiscalDao dao;

    @BeforeEach
    void abrirDao() throws Exception {
        dao = new NotaFiscalDao(conexao);
    }

    /**
     * Builds a check-out item for product cdProd. checkIn is the counted quantity that the
     * check-in tables record, as checkinDoDanfe reads 3 back as QT_PROD.
     */
    private static CheckOutItem item(int cdProd, int checkIn) {
        CheckOutItem item = new CheckOutItem();
        item.setCdProd(cdProd);
        item.setDsProd("PRODUTO " + cdProd);
        item.setCheckIn(checkIn);
        return item;
    }

    /**
     * Builds a pending entry from origin branch 3 into logged branch 2, with control 900, user 7,
     * series 20 and one item of product 10 counted 3. tpDoc chooses the path: 0 is a transfer note
     * whose temp check-in rows are keyed by CD_NF, and 1 is a resupply whose rows go to
     * EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP keyed by CD_CTR.
     */
    private static PendenciaEntrada transferencia(int tpDoc, int nrDoc) {
        PendenciaEntrada pe = new PendenciaEntrada();
        pe.setTpDoc(tpDoc);
        pe.setCdFilialOrg(3);
        pe.setCdFilialLogada(2);
        // For tpDoc 0 this is the note number, matched against NF_NF 77 in the transfer view; the
        // resupply tests pass the control 900 here.
        pe.setNrDoc(nrDoc);
        pe.setCdCtr(900);
        pe.setCdUsu(7);
        pe.setSerieNotaFiscal(new SerieNotaFiscal());
        pe.getSerieNotaFiscal().setCdNfSerie(20);
        pe.setCheckOutItem(item(10, 3));
        return pe;
    }

    @Test
    void buscas() throws Exception {
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT) VALUES (1, 2, 'LOJA 2')");
        // The entry note is found by its number, supplier 30, series 20 and emission date, all of
        // which nf repeats below. The outgoing table names its number column NF_NF.
        inserir("EST_NF_ENT", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", 40, "NR_NF", 1234, "CD_FORN", 30, "CD_NF_SERIE", 20, "DT_EMI_NF", java.sql.Date.valueOf("2026-12-01"));
        inserir("EST_NF_SAI", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", 41, "NF_NF", 1234, "CD_NF_SERIE", 20);
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(2);
        nf.setCdNfSerie(20);
        nf.setEmitente(new Pessoa(30));
        nf.setCreditoNotaFiscal(new PagamentoCreditoNotaFiscal());
        nf.getCreditoNotaFiscal().setNrNf(1234);
        nf.getCreditoNotaFiscal().setDtEmiNf(java.sql.Date.valueOf("2026-12-01"));

        // getCdNf and doGetNfEntrada both resolve to entry note 40, and doGetNfSaida resolves to
        // outgoing note 41, which has the same number and series.
        assertEquals(40, dao.getCdNf(nf));
        assertEquals(40, dao.doGetNfEntrada(nf));
        assertEquals(41, dao.doGetNfSaida(nf));
        assertEquals("LOJA 2", dao.getFilial(2).getNomeFantasia());
        // A number with no matching row yields 0 instead of an exception, for both the entry and
        // the outgoing look-up.
        nf.getCreditoNotaFiscal().setNrNf(1235);
        assertEquals(0, dao.getCdNf(nf));
        assertEquals(0, dao.doGetNfSaida(nf));
    }

    @Test
    void checkinDoDanfe() throws Exception {
        DanfeProvisorioEtapa etapa = new DanfeProvisorioEtapa();
        etapa.setCdFilial(2);
        etapa.setCdForn(30);
        etapa.setNrNf(1234);
        etapa.setCheckOutItem(item(10, 3));

        // addCheckinTemp reports through a result object, and the row it writes is keyed by
        // product and supplier.
        assertTrue(dao.addCheckinTemp(etapa).isSucesso());
        // compareTo is used because BigDecimal.equals also compares scale, so 3 and 3.00 would
        // differ.
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) valor("SELECT QT_PROD FROM EST_NF_ENT_CHECKIN_ENTRADA_TEMP WHERE CD_PROD = 10 AND CD_FORN = 30")));
        dao.DeleteCheckinTemp(etapa);
        assertEquals(0L, valor("SELECT COUNT(*) FROM EST_NF_ENT_CHECKIN_ENTRADA_TEMP"));
    }

    @Test
    void checkinDeTransferencia() throws Exception {
        // Transfer view row: note 900 from branch 3 to client branch 2, number 77, product 10 with
        // 3 units. The barcode row below is joined in by product.
        inserir("V_EST_NF_SAI_TRANSF", "CD_EMP", 1, "CD_FILIAL", 3, "CD_NF", 900, "CD_CLI", 2, "NF_NF", 77, "CD_NF_SERIE", 20, "CD_PROD", 10, "DS_PROD", "DIPIRONA", "QT_IT", 3);
        sql("INSERT INTO EST_PROD_CD_BARRA (CD_EMP, CD_PROD, CD_BARRA) VALUES (1, 10, '789')");
        PendenciaEntrada pe = transferencia(0, 77);

        // getItensNotaFiscalTransf returns one item per view row, carrying the quantity 3 and the
        // barcode 789.
        List<CheckOutItem> itens = dao.getItensNotaFiscalTransf(pe);
        assertEquals(1, itens.size());
        assertEquals(3, itens.get(0).getQtProd());
        assertEquals("789", itens.get(0).getCdBarra());

        dao.addCheckinTransfTemp(pe);
        assertEquals(1L, valor("SELECT COUNT(*) FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP WHERE CD_NF = 900"));
        dao.DeleteCheckinTransfTemp(pe);
        assertEquals(0L, valor("SELECT COUNT(*) FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP"));
        // The same entry as a resupply (tpDoc 1) writes to the resupply temp table instead, keyed
        // by control 900.
        PendenciaEntrada ressuprimento = transferencia(1, 900);
        dao.addCheckinTransfTemp(ressuprimento);
        assertEquals(1L, valor("SELECT COUNT(*) FROM EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP WHERE CD_CTR = 900"));

        // ValidaNotaFiscalTransf stays false until GravarNotaFiscalTransf writes the
        // EST_NF_SAI_CHECKIN_ENTRADA row. The difference flag set before the save is stored as
        // CHECKIN_DIVERGENCIA 1.
        assertFalse(dao.ValidaNotaFiscalTransf(pe));
        pe.setDiferenca(true);
        dao.GravarNotaFiscalTransf(pe);
        assertTrue(dao.ValidaNotaFiscalTransf(pe));
        assertEquals(1, valor("SELECT CHECKIN_DIVERGENCIA FROM EST_NF_SAI_CHECKIN_ENTRADA WHERE CD_NF = 900"));
        // After the save the item's validou value is 7, the cdUsu that transferencia set.
        assertEquals(7, dao.getItensNotaFiscalTransf(pe).get(0).getValidou());
    }

    @Test
    void volumesLacrados() throws Exception {
        // A sealed volume is addressed by origin branch 3, seal 55 and volume number 1. The item
        // look-up below takes those three values plus a product code.
        Volume v = new Volume();
        v.setCdFilialOrig(3);
        v.setCodigoLacre(55);
        v.setNumeroVolume(1);
        v.setCdCtr(900);
        v.setCdUsu(7);

        dao.addCheckinItensVolumeTemp(v, item(10, 2));
        assertEquals(2, dao.getItensNotaFiscalTransfLacre(3, 55, 1, 10));
        // With one item row written, nextCodItem answers 2.
        assertEquals(2, dao.nextCodItem());
        // upsert replaces the quantity instead of adding to it: product 10 goes from 2 to 5, not
        // 7. Product 11, absent before, is inserted with 1.
        dao.upsertCheckinItensVolumeTemp(v, item(10, 5));
        dao.upsertCheckinItensVolumeTemp(v, item(11, 1));
        assertEquals(5, dao.getItensNotaFiscalTransfLacre(3, 55, 1, 10));
        assertEquals(1, dao.getItensNotaFiscalTransfLacre(3, 55, 1, 11));
        // After product 10 is deleted, its look-up returns 0.
        dao.DeleteCheckinItensVolumeTemp(v, item(10, 0));
        assertEquals(0, dao.getItensNotaFiscalTransfLacre(3, 55, 1, 10));

        // Both checks are false until GravarVolumeCheckin records the volume.
        // GravarVolumeNaoCheckin then turns existeVolumeNaoCheckin true on its own.
        assertFalse(dao.ValidaNotaLacreTransf(v));
        assertFalse(dao.existeVolumeCheckin(v));
        dao.GravarVolumeCheckin(v);
        assertTrue(dao.ValidaNotaLacreTransf(v));
        assertTrue(dao.existeVolumeCheckin(v));
        assertFalse(dao.existeVolumeNaoCheckin(v));
        dao.GravarVolumeNaoCheckin(v);
        assertTrue(dao.existeVolumeNaoCheckin(v));
    }

    @Test
    void ressuprimento() throws Exception {
        // Control 900 of branch 3 is tied through sales order 70 to outgoing note 41, and
        // STS_TRANSF starts at 0.
        sql("INSERT INTO EST_PROD_TRANSF (CD_EMP, CD_FILIAL, CD_CTR, STS_TRANSF) VALUES (1, 3, 900, 0)");
        sql("INSERT INTO EST_PROD_TRANSF_PED_VD (CD_EMP, CD_FILIAL, CD_CTR, CD_PED) VALUES (1, 3, 900, 70)");
        sql("INSERT INTO EST_NF_SAI_PED_VD (CD_EMP, CD_FILIAL, CD_PED, CD_NF) VALUES (1, 3, 70, 41)");
        PendenciaEntrada pe = transferencia(1, 900);

        // Each resupply note comes back as a PendenciaEntrada whose cdCtr holds the outgoing note
        // code 41, not the control, and whose origin branch is 3.
        List<PendenciaEntrada> notas = dao.getNotasRessuprimento(pe);
        assertEquals(41, notas.get(0).getCdCtr());
        assertEquals(3, notas.get(0).getCdFilialOrg());
        // cancelarRessuprimento returns true and moves the transfer's status from 0 to 4.
        assertTrue(dao.cancelarRessuprimento(pe));
        assertEquals(4, valor("SELECT STS_TRANSF FROM EST_PROD_TRANSF WHERE CD_CTR = 900"));
    }

    @Test
    void vinculoDeDevolucao() throws Exception {
        ItemVinculoNota item = new ItemVinculoNota();
        item.setCdEmp(1);
        item.setCdFilial(2);
        item.setCdProd(10);
        item.setQtIt(new BigDecimal("2"));

        // The link for entry note 40 and product 10 does not exist until vincularDevolucaoAdd
        // writes it.
        assertFalse(dao.existeVincularDevolucao(40, item));
        dao.vincularDevolucaoAdd(40, item);
        assertTrue(dao.existeVincularDevolucao(40, item));
        item.setQtIt(new BigDecimal("3"));
        // The update overwrites the generated quantity with 3 instead of adding it to the earlier
        // 2.
        dao.vincularDevolucaoUpdate(40, item);
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) valor("SELECT QTDE_PROD_DEVO_GERADA FROM EST_NF_ENT_IT_DEVOLUCAO WHERE CD_NF = 40")));
    }

    @Test
    void cancelamentoPelaChave() throws Exception {
        // One outgoing note 41 of branch 2 and one entry note 40 of branch 3, each with its NF-e
        // key row. cancelaNotaFiscal finds a note by its key on either side.
        inserir("EST_NF_SAI", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", 41);
        inserir("EST_NF_SAI_NFE", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", 41, "NR_AUTORIZADOR", "CHAVE-SAIDA");
        inserir("EST_NF_ENT", "CD_EMP", 1, "CD_FILIAL", 3, "CD_NF", 40);
        inserir("EST_NF_ENT_NFE", "CD_EMP", 1, "CD_FILIAL", 3, "CD_NF", 40, "NR_AUTORIZADOR", "CHAVE-ENTRADA");

        NotaFiscal saida = dao.cancelaNotaFiscal("CHAVE-SAIDA");
        NotaFiscal entrada = dao.cancelaNotaFiscal("CHAVE-ENTRADA");

        // Both notes end with STS_NF 1. The outgoing note returns its code in the credit part, and
        // the entry note returns its branch 3.
        assertEquals(41, saida.getCreditoNotaFiscal().getCdNf());
        assertEquals(1, valor("SELECT STS_NF FROM EST_NF_SAI WHERE CD_NF = 41"));
        assertEquals(3, entrada.getCdFilial());
        assertEquals(1, valor("SELECT STS_NF FROM EST_NF_ENT WHERE CD_NF = 40"));
        // A key that matches neither table throws a RetornoException whose message quotes the key.
        RetornoException erro = assertThrows(RetornoException.class, () -> dao.cancelaNotaFiscal("OUTRA"));
        assertTrue(erro.getMessage().contains("chave 'OUTRA'"));
    }

    /**
     * Builds a note for branch 2 under operation 10, with one branch-type person as both emitter
     * and recipient, carrying the regime under test. Its single item has quantity 2, unit value
     * 50, product total 100, ICMS 18 and IPI 10. custo passes tpMovOpTransa 1, and the entry tests
     * pass 0.
     */
    private static NotaFiscal notaDeCusto(int tpMovOpTransa, ERegimeTributarioFilial regime) {
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(2);
        nf.setMovimentoOperacao(new MovimentoOperacao(10));
        nf.getMovimentoOperacao().setTpMovOpTransa(tpMovOpTransa);
        nf.setEmitente(new Pessoa(2));
        nf.getEmitente().setRegimeTributario(regime);
        nf.getEmitente().setTipoPessoa(ETipoPessoa.FILIAL);
        nf.setDestinatario(nf.getEmitente());
        NotaFiscalItem item = new NotaFiscalItem(10);
        item.setQtIt(new BigDecimal("2"));
        item.setVlrIt(new BigDecimal("50"));
        item.setVlrTotalProd(new BigDecimal("100"));
        item.setVlrIcmsIt(new BigDecimal("18"));
        item.setVlrIpi(BigDecimal.TEN);
        // Wrapped in an ArrayList because List.of returns an unmodifiable list.
        nf.setNotaFiscalItens(new ArrayList<>(List.of(item)));
        return nf;
    }

    /**
     * Runs calculaCusto on a fresh note of operation type 1 and returns the unit cost it set on
     * the single item.
     */
    private BigDecimal custo(ERegimeTributarioFilial regime) throws Exception {
        NotaFiscal nf = notaDeCusto(1, regime);
        dao.calculaCusto(nf);
        return nf.getNotaFiscalItens().iterator().next().getVlrPrcCusto();
    }

    @Test
    void custoPeloRegimeDaFilial() throws Exception {
        // Over the quantity of 2, the expected costs come from totals of 110, 128 and 92. That is
        // 100 of products plus 10 of IPI for Simples Nacional, the same plus the 18 of ICMS for
        // lucro presumido, and the same less that 18 for lucro real.
        assertEquals(0, new BigDecimal("55").compareTo(custo(ERegimeTributarioFilial.SIMPLES_NACIONAL)));
        assertEquals(0, new BigDecimal("64").compareTo(custo(ERegimeTributarioFilial.LUCRO_PRESUMIDO)));
        assertEquals(0, new BigDecimal("46").compareTo(custo(ERegimeTributarioFilial.LUCRO_REAL)));
        // With no configured regime calculaCusto does not throw; it registers an error under the
        // note's hash key.
        NotaFiscal semRegime = notaDeCusto(1, ERegimeTributarioFilial.NAO_CONFIGURADO);
        dao.calculaCusto(semRegime);
        assertTrue(RegistryErro.isErrorForChave(semRegime.getHashErro()));
    }

    /** An entry note under lucro real: TP_MOV 1 adds the item's ICMS-ST, the listed TP_MOV 11 deducts its ICMS. */
    @Test
    void custoDaEntradaPeloTipoDeMovimento() throws Exception {
        // Each pair is a TP_MOV and its expected unit cost: 58 is (100 + 10 + 6) / 2 and 46 is
        // (100 + 10 − 18) / 2, where 6 is the ICMS-ST set below.
        for (int[] tpMovECusto : new int[][] {{1, 58}, {11, 46}}) {
            NotaFiscal nf = notaDeCusto(0, ERegimeTributarioFilial.LUCRO_REAL);
            nf.getMovimentoOperacao().setTpMov(tpMovECusto[0]);
            NotaFiscalItem item = nf.getNotaFiscalItens().iterator().next();
            item.setVlrIcmsSubs(new BigDecimal("6"));

            dao.calculaCusto(nf);

            assertEquals(0, BigDecimal.valueOf(tpMovECusto[1]).compareTo(item.getVlrPrcCusto()));
        }
    }

    @Test
    void variacaoDoCusto() throws Exception {
        // Product 10 is active with a stored cost of 10 at branch 2. The item costs below are set
        // directly, without calculaCusto.
        sql("INSERT INTO EST_PROD (CD_EMP, CD_PROD, STS_PROD) VALUES (1, 10, 0)");
        sql("INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, STS_PROD, VLR_CUSTO) VALUES (1, 2, 10, 0, 10)");
        NotaFiscal dentro = notaDeCusto(0, ERegimeTributarioFilial.LUCRO_REAL);
        dentro.getNotaFiscalItens().iterator().next().setVlrPrcCusto(new BigDecimal("12"));
        NotaFiscal acima = notaDeCusto(0, ERegimeTributarioFilial.LUCRO_REAL);
        acima.getNotaFiscalItens().iterator().next().setVlrPrcCusto(new BigDecimal("20"));

        // A cost of 12 against the stored 10 registers no error, while 20 does, and neither call
        // throws.
        dao.validarVendaCusto(dentro);
        dao.validarVendaCusto(acima);

        assertFalse(RegistryErro.isErrorForChave(dentro.getHashErro()));
        assertTrue(RegistryErro.isErrorForChave(acima.getHashErro()));
    }

    @Test
    void integracaoDaManufaturaEPendencia() throws Exception {
        NotaFiscal nf = notaDeCusto(0, ERegimeTributarioFilial.LUCRO_REAL);
        nf.setCreditoNotaFiscal(new PagamentoCreditoNotaFiscal());
        nf.getCreditoNotaFiscal().setNrNf(1234);
        nf.getCreditoNotaFiscal().setCdNf(40);
        // existeItemInsumo stays false until an item carries product type 1.
        assertFalse(dao.existeItemInsumo(nf));
        nf.getNotaFiscalItens().iterator().next().setTpProd(1);
        assertTrue(dao.existeItemInsumo(nf));

        // The pending-integration header carries note number 1234, and its item rows join it
        // through ID_CTR.
        dao.addNotaFiscalPendenciaIntegracao(nf);
        assertEquals(1234, valor("SELECT NR_NF FROM EST_NF_ENT_PEND_ENV_INTEGRACAO"));
        assertEquals(10, valor("SELECT I.CD_PROD FROM EST_NF_ENT_PEND_ENV_INTEGRACAO_ITEM I INNER JOIN EST_NF_ENT_PEND_ENV_INTEGRACAO P ON P.ID_CTR = I.ID_CTR"));

        // The EST_NF_ENT row is inserted first because updatePendSoluc writes into the named
        // table's row for note 40.
        inserir("EST_NF_ENT", "CD_EMP", 1, "CD_FILIAL", 2, "CD_NF", 40);
        dao.updatePendSoluc(nf, "EST_NF_ENT", 1);
        assertEquals(1, valor("SELECT PEND_SOLUC FROM EST_NF_ENT WHERE CD_NF = 40"));
    }

    @Test
    void loteDaNfeEArquivos() throws Exception {
        NotaFiscal nf = notaDeCusto(1, ERegimeTributarioFilial.LUCRO_REAL);
        nf.getEmitente().setCnpj("11222333000181");
        nf.getEmitente().setUf("SP");
        nf.setCreditoNotaFiscal(new PagamentoCreditoNotaFiscal());
        nf.getCreditoNotaFiscal().setCdNf(41);
        nf.getCreditoNotaFiscal().setNrNf(77);
        nf.setNfeInfo(new NotaNfeInfo());
        nf.getNfeInfo().setCdNfeLote(5);
        nf.getNfeInfo().setNrAutorizador("CHAVE");
        nf.getNfeInfo().setcStat(100);

        // addEstNfNfeLote returns the generated ID_LOTE, which keys the lot-note row and the
        // checks below. The stored CD_LOTE is the note's cdNfeLote 5.
        int idLote = dao.addEstNfNfeLote(nf);
        dao.addEstNfNfeLoteNota(nf, idLote, new byte[] {1, 2});
        // The DANFE files for both sides are written through the separate files connection, keyed
        // by note 41.
        dao.addEntArqDanfe(nf, new byte[] {3});
        dao.addSaiArqDanfe(nf, new byte[] {4});

        assertEquals(5, valor("SELECT CD_LOTE FROM EST_NF_NFE_LOTE WHERE ID_LOTE = ?", idLote));
        assertEquals("CHAVE", valor("SELECT CHAVE_NFE FROM EST_NF_NFE_LOTE_NOTA WHERE ID_LOTE = ? AND NNF = 77", idLote));
        assertEquals(41, valor(conexao.getConexaoArquivos(), "SELECT CD_NF FROM EST_NF_ENT_ARQ_DANFE"));
        assertEquals(41, valor(conexao.getConexaoArquivos(), "SELECT CD_NF FROM EST_NF_SAI_ARQ_DANFE"));
    }
}
