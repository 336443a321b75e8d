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
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotaFiscalDaoTest extends BancoTeste {

    @BeforeEach
    void cadastros() throws Exception {
        sql("INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (10, 'CAMPINAS', 'SP')");
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, CGC, CD_CID) VALUES (1, 2, 'LOJA 2', '11.222.333/0001-81', 10)");
        sql("INSERT INTO PG_FORN (CD_EMP, CD_FORN, RZ_FORN, CGC_CPF, CD_CID, CD_COND_PGTO, FLAG_GERA_PAGAR_NFE) VALUES (1, 30, 'DISTRIBUIDORA', '11.444.777/0001-61', 10, 1, 1)");
        sql("INSERT INTO GLB_COND_PGTO (CD_EMP, CD_COND_PGTO, QT_PARC, PERC_DESC) VALUES (1, 1, 2, 0)");
        sql("INSERT INTO GLB_COND_PGTO_CPL (CD_EMP, CD_COND_PGTO, NR_VENCTO, DIAS_VENCTO) VALUES (1, 1, 1, 30), (1, 1, 2, 60)");
        sql("INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, QT_EST, VLR_CUSTO, VLR_CUSTO_MD) VALUES (1, 2, 10, 5, 4, 4), (1, 2, 11, 0, 0, 0)");
    }

    private static Pessoa pessoa(int codigo, ETipoPessoa tipo) {
        Pessoa pessoa = new Pessoa(codigo);
        pessoa.setTipoPessoa(tipo);
        return pessoa;
    }

    private static NotaFiscalItem item(int cdProd, String qtde, String valor) {
        NotaFiscalItem item = new NotaFiscalItem(cdProd);
        item.setDsProd("PRODUTO " + cdProd);
        item.setQtIt(new BigDecimal(qtde));
        item.setVlrIt(new BigDecimal(valor));
        item.setVlrTotalProd(new BigDecimal(qtde).multiply(new BigDecimal(valor)));
        item.setLotes(new ArrayList<>());
        return item;
    }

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
        sql("INSERT INTO GLB_MOV_OP (CD_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, STS_MOV) VALUES (10, 0, 1, 0)");
        MovimentoOperacao mo = new MovimentoOperacao(10);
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

        assertTrue(new NotaFiscalDao(conexao).addNotaFiscal(nf));

        int cdNf = nf.getCreditoNotaFiscal().getCdNf();
        assertEquals(1234, valor("SELECT NR_NF FROM EST_NF_ENT WHERE CD_FILIAL = 2 AND CD_NF = ?", cdNf));
        assertEquals(2L, valor("SELECT COUNT(*) FROM EST_NF_ENT_IT WHERE CD_FILIAL = 2 AND CD_NF = ?", cdNf));
        assertTrue(nf.getNfeInfo().getCdNfeLote() > 0);
        assertEquals(nf.getNfeInfo().getCdNfeLote(), valor("SELECT CD_NFE_LOTE FROM EST_NF_ENT_NFE WHERE CD_NF = ?", cdNf));
        assertEquals(2, valor("SELECT L.QTDE_PROD FROM EST_NF_ENT_IT_EST_PROD_CPL_LOTE L INNER JOIN EST_PROD_CPL_LOTE C ON C.CD_LOTE = L.CD_LOTE WHERE C.NR_LOTE = 'L11' AND L.CD_NF = ?", cdNf));
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) valor("SELECT QT_EST FROM EST_PROD_CPL WHERE CD_FILIAL = 2 AND CD_PROD = 10")));
        assertEquals(2L, valor("SELECT COUNT(*) FROM PG_CRED WHERE CD_FORN = 30 AND CD_NF = ?", cdNf));
    }

    @Test
    void notaComCnpjInvalidoNaoGrava() throws Exception {
        sql("UPDATE PG_FORN SET CGC_CPF = '11.444.777/0001-62' WHERE CD_FORN = 30");
        NotaFiscal nf = entrada();

        assertFalse(new NotaFiscalDao(conexao).addNotaFiscal(nf));

        assertTrue(RegistryErro.isErrorForChave(nf.getHashErro()));
        assertEquals(0, nf.getNfeInfo().getCdNfeLote());
        assertEquals(0L, valor("SELECT COUNT(*) FROM EST_NF_ENT"));
    }
}
