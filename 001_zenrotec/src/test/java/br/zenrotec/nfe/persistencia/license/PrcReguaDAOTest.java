/*
 * Tests PrcReguaDAO against the BancoTeste database: its upsert of license status rows keyed by
 * CNPJ, its lookups by CNPJ and by status, and the timestamp of the last job run.
 */
package br.zenrotec.nfe.persistencia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.license.PrcRegua;

import java.util.List;

import org.junit.jupiter.api.Test;

class PrcReguaDAOTest extends BancoTeste {

    /**
     * Builds a row for company 1 whose message is "msg " plus the description, so a test can tell
     * which write a stored message came from.
     */
    private static PrcRegua regua(int cdFilial, String cnpj, int status, String ds) {
        PrcRegua r = new PrcRegua();
        r.setCdEmp(1);
        r.setCdFilial(cdFilial);
        r.setCnpj(cnpj);
        r.setCdStatus(status);
        r.setDsStatus(ds);
        r.setMensagem("msg " + ds);
        return r;
    }

    @Test
    void situacaoDaLicencaGravadaCifrada() throws Exception {
        PrcReguaDAO dao = new PrcReguaDAO(conexao);

        dao.insertOrUpdatePrcRegua(List.of(regua(1, "111", 1, "ATIVA"), regua(2, "222", 3, "BLOQUEADA")));
        // A second write for CNPJ 111 updates the row: the new status becomes current and the
        // earlier status, description and message move to the Ult fields.
        dao.insertOrUpdatePrcRegua(List.of(regua(1, "111", 2, "AVISO")));

        PrcRegua r = dao.getPrcReguaByCNPJ("111");
        assertEquals(2, r.getCdStatus());
        // Descriptions are read back as "code - text"; status 2 with AVISO gives "2 - AVISO".
        assertEquals("2 - AVISO", r.getDsStatus());
        assertEquals(1, r.getUltCdStatus());
        assertEquals("1 - ATIVA", r.getUltDsStatus());
        assertEquals("msg ATIVA", r.getUltMensagem());
        assertNull(dao.getPrcReguaByCNPJ("999"));
        // CNPJ 222 was written only once, so it has no previous status.
        assertNull(dao.getPrcReguaByCNPJ("222").getUltCdStatus());
        // The raw CD_STATUS column does not hold the plain 2 the DAO returns, so the DAO
        // transforms the value between storage and reading.
        assertNotEquals("2", valor("SELECT CD_STATUS FROM PRC_REGUA WHERE CNPJ = '111'"));

        assertEquals(2, dao.getListaPrcRegua().size());
        // Filtering by the status list [3] leaves only the BLOQUEADA row.
        List<PrcRegua> bloqueadas = dao.getListaPrcRegua(List.of(3));
        assertEquals(1, bloqueadas.size());
        assertEquals("222", bloqueadas.get(0).getCnpj());
    }

    @Test
    void dataDaUltimaExecucaoDoJob() throws Exception {
        PrcReguaDAO dao = new PrcReguaDAO(conexao);
        dao.insertOrUpdatePrcRegua(List.of(regua(1, "111", 1, "ATIVA")));
        // No timestamp exists until atualizaDataUltimaExecucaoJob records one.
        assertNull(dao.getUltimaExecucaoJob());

        dao.atualizaDataUltimaExecucaoJob();

        assertNotNull(dao.getUltimaExecucaoJob());
    }
}
