/*
 * Checks that EPItensDAO keeps one running conferred quantity in EST_PROD_TRANSF_CONF_FASES_ITENS
 * for control 60 and product 10. The test reads that quantity back after each persistir call
 * through the inherited valor helper.
 */
package br.zenrotec.nfe.core.persistencia.produto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import org.junit.jupiter.api.Test;

class EPItensDAOTest extends BancoTeste {

    /**
     * Builds an item for control 60 and product 10 with only the check-in count and product
     * quantity varying; the totals below show that both add to the stored quantity.
     */
    private static CheckOutItem item(int checkIn, int qtProd) {
        CheckOutItem item = new CheckOutItem();
        item.setCdEmp(1);
        item.setCdCtrFases(60);
        item.setCdProd(10);
        item.setCheckIn(checkIn);
        item.setQtProd(qtProd);
        return item;
    }

    @Test
    void incluiSomaERemoveOItemConferido() throws Exception {
        String quantidade = "SELECT QTDE_PROD_CONF FROM EST_PROD_TRANSF_CONF_FASES_ITENS WHERE CD_CONTROLE = 60 AND CD_PROD = 10";
        EPItensDAO dao = new EPItensDAO(conexao);

        // The first call creates the row with 3 from the check-in; adding 2 gives 5, and 1 more
        // from company 2 gives 6.
        dao.persistir(item(3, 0));
        assertEquals(3, ((Number) valor(quantidade)).intValue());

        dao.persistir(item(0, 2));
        assertEquals(5, ((Number) valor(quantidade)).intValue());

        // The row stands under company 1 whatever company the item carries.
        CheckOutItem outraEmpresa = item(0, 1);
        outraEmpresa.setCdEmp(2);
        dao.persistir(outraEmpresa);
        assertEquals(6, ((Number) valor(quantidade)).intValue());

        // Subtracting 6 brings the total to zero, and no row is left, so the query returns null.
        dao.persistir(item(0, -6));
        assertNull(valor(quantidade));
    }
}
