/*
 * Checks that SerieNotaFiscalDao sorts series by species and then by series text, so rows inserted
 * as 3, 1, 2 come back as 1 (NFCE/1), 2 (NFE/1), 3 (NFE/2).
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;

import java.util.List;

import org.junit.jupiter.api.Test;

class SerieNotaFiscalDaoTest extends BancoTeste {

    @Test
    void seriesOrdenadasPorEspecieESerie() throws Exception {
        sql("INSERT INTO EST_NF_SERIE (CD_EMP, CD_NF_SERIE, ESPC, SERIE) VALUES (1, 3, 'NFE', '2'), (1, 1, 'NFCE', '1'), (1, 2, 'NFE', '1')");

        List<SerieNotaFiscal> series = new SerieNotaFiscalDao(conexao).getSerieNotaFiscal();

        assertEquals(List.of(1, 2, 3), series.stream().map(SerieNotaFiscal::getCdNfSerie).toList());
        // The third element is NFE because NFCE sorts before NFE.
        assertEquals("NFE", series.get(2).getEspc());
    }
}
