/*
 * Tests how ContaReceberPagarDao reads payment conditions and turns a note into DebitoCredito
 * receivables, in three ways: by the installments of a condition, by marketplace, and by boletos.
 * Each test starts from two seeded conditions. Condition 1 has one due date at day 0 and the
 * description 'A VISTA'. Condition 2 has due dates at 30, 60 and 90 days with a 2% discount. The
 * note from nota() is worth 100.00 and has number 1234. A split amount puts the rounding remainder
 * on the first installment, and an unknown condition or an empty boleto list raises
 * RetornoException.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.notasfiscais.CondicaoPagamento;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicataBoleto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ContaReceberPagarDaoTest extends BancoTeste {

    /**
     * Rebuilt before each test, after the conditions are seeded.
     */
    private ContaReceberPagarDao dao;

    @BeforeEach
    void condicoes() throws Exception {
        sql("INSERT INTO GLB_COND_PGTO (CD_EMP, CD_COND_PGTO, QT_PARC, PERC_DESC, DS_COND_PGTO) VALUES (1, 1, 1, 0, 'A VISTA'), (1, 2, 3, 2, '30/60/90')");
        sql("INSERT INTO GLB_COND_PGTO_CPL (CD_EMP, CD_COND_PGTO, NR_VENCTO, DIAS_VENCTO) VALUES (1, 1, 1, 0), (1, 2, 1, 30), (1, 2, 2, 60), (1, 2, 3, 90)");
        dao = new ContaReceberPagarDao(conexao);
    }

    /**
     * The argument is the condition stored on the note; with 0, the condition comes from the
     * client record, as faturasPelaCondicaoDePagamento shows.
     */
    private static NotaFiscal nota(int cdCondPgtoDaNota) {
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(2);
        nf.setCdNfSerie(3);
        nf.setEmitente(new Pessoa(2));
        nf.setDestinatario(new Pessoa(50));
        nf.setMovimentoOperacao(new MovimentoOperacao(102));
        nf.getMovimentoOperacao().setTpMovOpTransa(1);
        nf.setNotaSaida(new NotaSaida());
        nf.getNotaSaida().setCdConvPgto(cdCondPgtoDaNota);
        PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
        cnf.setCdNf(700);
        cnf.setNrNf(1234);
        cnf.setVlrNf(new BigDecimal("100.00"));
        cnf.setDtEmiNf(Date.valueOf("2026-12-01"));
        nf.setCreditoNotaFiscal(cnf);
        return nf;
    }

    @Test
    void condicoesDePagamento() throws Exception {
        CondicaoPagamento avista = dao.getCondicaoPagamentoAvista();
        assertEquals(1, avista.getCdCondPgto());
        assertEquals(0, avista.getDiasVencto());
        // Condition 2 yields one entry per due date in GLB_COND_PGTO_CPL, and an unknown condition
        // gives an empty collection rather than null.
        assertEquals(3, dao.getCondicaoPagamento(1, 2).size());
        assertEquals(0, dao.getCondicaoPagamento(1, 9).size());

        // The cash-condition lookup matches on the description text, so renaming it to 'AVISTA'
        // leaves nothing to find.
        sql("UPDATE GLB_COND_PGTO SET DS_COND_PGTO = 'AVISTA' WHERE CD_COND_PGTO = 1");
        assertNull(dao.getCondicaoPagamentoAvista());
    }

    @Test
    void faturasPelaCondicaoDePagamento() throws Exception {
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, CD_COND_PGTO) VALUES (1, 50, 2)");

        // The note carries condition 0, so the three installments come from client 50's condition
        // 2, found in RC_CLI through the table and key column passed in.
        List<DebitoCredito> faturas = new ArrayList<>(dao.gerarFaturas(nota(0), "RC_CLI", "CD_CLI"));

        assertEquals(3, faturas.size());
        // 100.00 over 3 is 33.33 with 0.01 left over, and that cent goes to the first installment:
        // 33.34, 33.33, 33.33.
        assertEquals(0, new BigDecimal("33.34").compareTo(faturas.get(0).getVlrDp()));
        assertEquals(0, new BigDecimal("33.33").compareTo(faturas.get(2).getVlrDp()));
        // The discount is 2% of the installment value, 33.34 × 0.02 = 0.6668, kept unrounded.
        assertEquals(0, new BigDecimal("0.6668").compareTo(faturas.get(0).getVlrDesc()));
        // The third due date is the 90th day after the issue date.
        assertEquals(Date.valueOf("2027-03-01").getTime(), faturas.get(2).getDtVencto().getTime());
        // The document number joins branch 2, series 3, client 50 and note 1234, each zero-padded,
        // then the first due date (30 days after issue) and installment 01.
        assertEquals("0002.003.00000050.000001234.20261231.01", faturas.get(0).getNrDoc());
        // The title number is the note number plus the installment as two digits.
        assertEquals("1234-03", faturas.get(2).getNrTit());
        assertEquals(50, faturas.get(1).getCodClienteOuFornecedor());

        Collection<DebitoCredito> avista = dao.gerarFaturas(nota(1), "RC_CLI", "CD_CLI");
        assertEquals(1, avista.size());
        assertEquals(0, new BigDecimal("100.00").compareTo(avista.iterator().next().getVlrDp()));
        // Condition 9 exists nowhere, so no installment can be built and the DAO throws.
        assertThrows(RetornoException.class, () -> dao.gerarFaturas(nota(9), "RC_CLI", "CD_CLI"));
    }

    @Test
    void faturasDoMarketplaceEDosBoletos() throws Exception {
        // Client 77 is found because its MARKETPLACE_ID matches the duplicata's adquirente, not
        // through the note's recipient 50.
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, MARKETPLACE_ID) VALUES (1, 77, 'LOJA-A')");
        PagamentoDuplicata duplicata = new PagamentoDuplicata();
        duplicata.setAdquirente("LOJA-A");
        duplicata.setQtdeParc(3);

        // Although three installments are requested, the marketplace path yields one receivable
        // for the whole amount, due 30 days after issue.
        Collection<DebitoCredito> marketplace = dao.doGerarFaturaByMarketPlace(nota(0), new BigDecimal("100.00"), duplicata);

        assertEquals(1, marketplace.size());
        DebitoCredito unica = marketplace.iterator().next();
        assertEquals(77, unica.getCodClienteOuFornecedor());
        assertEquals(Date.valueOf("2026-12-31").getTime(), unica.getDtVencto().getTime());

        List<PagamentoDuplicataBoleto> boletos = new ArrayList<>();
        for (String numero : new String[] {"N1", "N2", "N3"}) {
            PagamentoDuplicataBoleto boleto = new PagamentoDuplicataBoleto();
            boleto.setNossoNumero(numero);
            boleto.setNumeroDocumento("D" + numero);
            boletos.add(boleto);
        }
        duplicata.setBoletos(boletos);
        // With boletos, the installments follow the list: one receivable per boleto in order, each
        // carrying that boleto's nosso número, with the amount split as in the condition path.
        List<DebitoCredito> porBoleto = new ArrayList<>(dao.doGerarFaturaByBoletos(nota(0), new BigDecimal("100.00"), duplicata));
        assertEquals(3, porBoleto.size());
        assertEquals("N3", porBoleto.get(2).getNrBoleta());
        assertEquals(0, new BigDecimal("33.34").compareTo(porBoleto.get(0).getVlrDp()));
        duplicata.setBoletos(new ArrayList<>());
        // An empty boleto list is refused with RetornoException instead of yielding no
        // receivables.
        assertThrows(RetornoException.class, () -> dao.doGerarFaturaByBoletos(nota(0), new BigDecimal("100.00"), duplicata));
    }
}
