/*
 * Checks that ClienteDao maps a marketplace id to its RC_CLI client code and returns the given
 * fallback code, here 7, when no client has that id.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.nfe.BancoTeste;

import org.junit.jupiter.api.Test;

class ClienteDaoTest extends BancoTeste {

    @Test
    void clienteDoMarketPlaceOuOCodigoInformado() throws Exception {
        sql("INSERT INTO RC_CLI (CD_EMP, CD_CLI, MARKETPLACE_ID) VALUES (1, 501, 'LOJA-A'), (1, 502, 'LOJA-B')");
        ClienteDao dao = new ClienteDao(conexao);

        assertEquals(502, dao.getClienteByMarketPlaceId("LOJA-B", 7));
        assertEquals(7, dao.getClienteByMarketPlaceId("LOJA-X", 7));
    }
}
