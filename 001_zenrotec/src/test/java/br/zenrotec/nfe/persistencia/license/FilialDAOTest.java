/*
 * Checks FilialDAO.getListaFilial against two seeded branches, one with STS_FILIAL 0 and one with
 * STS_FILIAL 1.
 */
package br.zenrotec.nfe.persistencia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.Filial;

import java.util.List;

import org.junit.jupiter.api.Test;

class FilialDAOTest extends BancoTeste {

    @Test
    void filiaisAtivasOuTodas() throws Exception {
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, RZ_FILIAL, CGC, STS_FILIAL) VALUES (1, 1, 'LOJA UM', '111', 0), (1, 2, 'LOJA DOIS', '222', 1)");
        FilialDAO dao = new FilialDAO(conexao);

        // With false, only the STS_FILIAL 0 branch comes back, and its CGC column is returned as
        // the CNPJ; with true, both rows come back.
        List<Filial> ativas = dao.getListaFilial(false);

        assertEquals(1, ativas.size());
        assertEquals("LOJA UM", ativas.get(0).getRzFilial());
        assertEquals("111", ativas.get(0).getCnpj());
        assertEquals(2, dao.getListaFilial(true).size());
    }
}
