/*
 * Checks defaultValue: a nonzero code (9) comes back unchanged. With 0, the shelf table is
 * searched for 'GERAL' and its code 4 is returned, while the drawer table has no matching row and
 * stays 0.
 */
package br.zenrotec.nfe.persistencia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.core.enums.EDefaultTables;

import org.junit.jupiter.api.Test;

class UtilProdutoTest extends BancoTeste {

    @Test
    void codigoPadraoDaTabela() throws Exception {
        sql("INSERT INTO EST_PROD_PRT (CD_EMP, CD_PRT, DS_PRT) VALUES (1, 4, 'PRATELEIRA GERAL')");
        UtilProduto util = new UtilProduto(conexao);

        assertEquals(9, util.defaultValue(EDefaultTables.PRATELEIRA, 9, "GERAL"));
        assertEquals(4, util.defaultValue(EDefaultTables.PRATELEIRA, 0, "GERAL"));
        assertEquals(0, util.defaultValue(EDefaultTables.GAVETA, 0, "GERAL"));
    }
}
