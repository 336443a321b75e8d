/*
 * Checks that PrcReguaMsgIniDAO upserts messages by key: a new key is inserted and a repeated key
 * overwrites its value.
 */
package br.zenrotec.nfe.persistencia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.license.MensagemIni;

import java.util.List;

import org.junit.jupiter.api.Test;

class PrcReguaMsgIniDAOTest extends BancoTeste {

    private static MensagemIni mensagem(String chave, String valor) {
        MensagemIni m = new MensagemIni();
        m.setChave(chave);
        m.setValor(valor);
        return m;
    }

    @Test
    void incluiChaveNovaEAtualizaExistente() throws Exception {
        PrcReguaMsgIniDAO dao = new PrcReguaMsgIniDAO(conexao);

        dao.insertOrUpdatePrcReguaMsgIni(List.of(mensagem("AVISO", "primeira"), mensagem("BLOQUEIO", "b")));
        // Writing AVISO again updates that row instead of adding a third one, and BLOQUEIO stays
        // as first written.
        dao.insertOrUpdatePrcReguaMsgIni(List.of(mensagem("AVISO", "segunda")));

        List<MensagemIni> lista = dao.getListaMensagemIni();
        assertEquals(2, lista.size());
        assertEquals("segunda", lista.stream().filter(m -> m.getChave().equals("AVISO")).findFirst().get().getValor());
        // Both the inserted row and the updated row end up with DT_ATUALIZACAO set.
        assertEquals(2L, ((Number) valor("SELECT COUNT(*) FROM PRC_REGUA_MSG_INI WHERE DT_ATUALIZACAO IS NOT NULL")).longValue());
    }
}
