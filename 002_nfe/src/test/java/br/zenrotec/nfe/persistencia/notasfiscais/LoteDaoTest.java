/*
 * Tests LoteDao, which keeps batch rows in EST_PROD_CPL_LOTE by company, branch, product and batch
 * number and adds to, subtracts from or sets their quantity. The lote helper fixes company 1,
 * branch 7 and both dates, so the tests vary only product, number and quantity.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.Lote;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoteDaoTest extends BancoTeste {

    private static Lote lote(int cdProd, String numero, int quantidade) {
        Lote lote = new Lote();
        lote.setCodigoEmp(1);
        lote.setCodigoFilial(7);
        lote.setCodigoItem(cdProd);
        lote.setNumeroLote(numero);
        lote.setQuantidade(quantidade);
        lote.setValidadeLote(Date.valueOf("2027-05-31"));
        lote.setFabricacaoLote(Date.valueOf("2026-05-31"));
        return lote;
    }

    @Test
    void addLoteNumeraPelaFilial() throws Exception {
        // An existing batch with code 41 in branch 7 makes the next codes 42 and 43.
        sql("INSERT INTO EST_PROD_CPL_LOTE (CD_EMP, CD_FILIAL, CD_LOTE, CD_PROD, NR_LOTE, QTDE_PROD) VALUES (1, 7, 41, 99, 'X', 1)");
        LoteDao dao = new LoteDao(conexao);
        Lote a = lote(10, "A1", 5);
        Lote b = lote(11, "B1", 3);

        dao.addLote(a);
        dao.addLote(b);

        // addLote writes the new code back into each object.
        assertEquals(42, a.getCodigoLote());
        assertEquals(43, b.getCodigoLote());
        assertEquals(43, dao.getCdLote(lote(11, "B1", 0)));
        // An unknown batch number gives code 0.
        assertEquals(0, dao.getCdLote(lote(11, "NAO-EXISTE", 0)));
        assertEquals(3L, dao.getQtdeLote(b));
        assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM EST_PROD_CPL_LOTE WHERE CD_LOTE = 42 AND DT_CAD IS NOT NULL AND NR_LOTE = 'A1'")).longValue());
    }

    @Test
    void entradasESaidasDeQuantidade() throws Exception {
        LoteDao dao = new LoteDao(conexao);
        dao.add(lote(10, "A1", 5));
        Lote existente = lote(10, "A1", 4);
        existente.setValidadeLote(Date.valueOf("2028-01-31"));
        // A1 already exists, so addAll adds 4 to its 5 and replaces the validity date, while C1 is
        // created with 2.
        dao.addAll(List.of(existente, lote(12, "C1", 2)));

        assertEquals(9L, dao.getQtdeLote(existente));
        assertEquals(Date.valueOf("2028-01-31").getTime(),
                ((java.util.Date) valor("SELECT DT_VALID FROM EST_PROD_CPL_LOTE WHERE CD_FILIAL = 7 AND NR_LOTE = 'A1'")).getTime());

        // sub needs the batch code, which is copied from the existing batch; 9 minus 3 leaves 6.
        Lote saida = lote(10, "A1", 3);
        saida.setCodigoLote(existente.getCodigoLote());
        dao.sub(saida);
        assertEquals(6L, dao.getQtdeLote(existente));

        // Subtracting 50 from 6 leaves 0, not -44; the second batch has no code set, and C1 keeps
        // its 2.
        saida.setQuantidade(50);
        dao.subAll(List.of(saida, lote(12, "SEM-CODIGO", 1)));
        assertEquals(0L, dao.getQtdeLote(existente));

        // updateQtdeLote sets 8 outright, and updateDatas stores the new manufacturing date.
        dao.updateQtdeLote(existente, 8);
        existente.setFabricacaoLote(Date.valueOf("2026-01-01"));
        dao.updateDatas(existente);
        assertEquals(8L, dao.getQtdeLote(existente));
        assertEquals(Date.valueOf("2026-01-01").getTime(),
                ((java.util.Date) valor("SELECT DT_FABR FROM EST_PROD_CPL_LOTE WHERE CD_FILIAL = 7 AND NR_LOTE = 'A1'")).getTime());
        assertEquals(2L, ((Number) valor("SELECT QTDE_PROD FROM EST_PROD_CPL_LOTE WHERE CD_FILIAL = 7 AND NR_LOTE = 'C1'")).longValue());
    }
}
