/*
 * Tests incluirVendaConvenio on the BancoTeste database: a one-installment and a three-installment
 * sale for one client, the rows, note links and balance they leave, and a rejected date format
 * that writes nothing.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.RcVdConv;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class VendaConvenioDaoTest extends BancoTeste {

    /**
     * Only the installment count and the date vary between sales; ECF 700 is the note code the
     * link rows are checked against.
     */
    private static RcVdConv venda(int parcelas, String dtVd) {
        RcVdConv venda = new RcVdConv();
        venda.setCdEmp(1);
        venda.setCdFilial(2);
        venda.setCdCli(60);
        venda.setCdConv(8);
        venda.setNrEcf(700);
        venda.setDtVd(dtVd);
        venda.setVlrConv(new BigDecimal("100.00"));
        venda.setParc(parcelas);
        venda.setQtProrrog(5);
        return venda;
    }

    @Test
    void vendaEmUmaETresParcelas() throws Exception {
        // The client row must exist first, because the balance asserted below is read from RC_CLI.
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI) VALUES (1, 60)");
        VendaConvenioDao dao = new VendaConvenioDao(conexao);

        assertTrue(dao.incluirVendaConvenio(List.of(venda(1, "10/12/2026"))));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) valor("SELECT VLR_SALDO_CONV FROM RC_CLI WHERE CD_CLI = 60")));

        dao.incluirVendaConvenio(List.of(venda(3, "10/12/2026")));

        // 100.00 does not split evenly in three (33.33 × 3 = 99.99), and the row read here is
        // expected to hold 33.34.
        assertEquals(0, new BigDecimal("33.34").compareTo((BigDecimal) valor("SELECT VLR_CONV FROM RC_VD_CONV WHERE CD_CLI = 60 AND PARC = 3")));
        assertEquals(Date.valueOf("2027-02-15").getTime(), ((java.util.Date) valor("SELECT DT_FECHA FROM RC_VD_CONV WHERE CD_CLI = 60 AND PARC = 3")).getTime());
        // One row from the first sale and three from the second give 4 distinct controls, with
        // four link rows to note 700, and the balance reaches 100 + 100 = 200.
        assertEquals(4L, ((Number) valor("SELECT COUNT(DISTINCT CD_CTR) FROM RC_VD_CONV WHERE CD_CLI = 60 AND ORIG_CONS = 1")).longValue());
        assertEquals(4L, ((Number) valor("SELECT COUNT(*) FROM EST_NF_SAI_RC_VD_CONV WHERE CD_NF = 700 AND CD_CTR IN (SELECT CD_CTR FROM RC_VD_CONV)")).longValue());
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) valor("SELECT VLR_SALDO_CONV FROM RC_CLI WHERE CD_CLI = 60")));

        // A yyyy-MM-dd date is rejected, and the count staying at 4 shows none of its rows were
        // kept.
        assertThrows(RetornoException.class, () -> dao.incluirVendaConvenio(List.of(venda(2, "2026-12-10"))));
        assertEquals(4L, ((Number) valor("SELECT COUNT(*) FROM RC_VD_CONV WHERE CD_CLI = 60")).longValue());
    }
}
