/*
 * Checks the three outcomes of findCdCliConvenioPBM. Payment 7 reaches budget 20 through order 10
 * and gives PBM client 900. Payment 8's order 11 has no budget link, giving 0, and payment 9 has
 * no payment row at all, giving -1.
 */
package br.zenrotec.nfe.persistencia.read;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.nfe.BancoTeste;

import org.junit.jupiter.api.Test;

class VendaTelevendasDaoTest extends BancoTeste {

    @Test
    void clientePbmDoPagamento() throws Exception {
        sql("INSERT INTO EST_PED_VD_PAG (CD_EMP, CD_FILIAL, CD_PED, CD_ORC_PAG) VALUES (1, 2, 10, 7), (1, 2, 11, 8)");
        sql("INSERT INTO TELE_ORC_EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED, CD_ORC) VALUES (1, 2, 10, 20)");
        sql("INSERT INTO TELE_ORC (CD_EMP, CD_FILIAL, CD_ORC, CD_CLI_PBM) VALUES (1, 2, 20, 900)");
        VendaTelevendasDao dao = new VendaTelevendasDao(conexao);

        assertEquals(900, dao.findCdCliConvenioPBM(1, 2, 7));
        assertEquals(0, dao.findCdCliConvenioPBM(1, 2, 8));
        assertEquals(-1, dao.findCdCliConvenioPBM(1, 2, 9));
    }
}
