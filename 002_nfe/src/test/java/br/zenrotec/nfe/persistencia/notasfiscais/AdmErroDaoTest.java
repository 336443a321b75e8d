/*
 * Exercises AdmErroDao.addErroAdmin, which writes an ADM_ERRO row and, when the error carries
 * validation data, a link row in a table picked by the validation type. The erro helper gives
 * every error the same message, so counts filtered on 'falhou' add up across the calls of one
 * test. Single values are read back with the inherited valor helper, passing the generated error
 * code as a parameter where needed.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoErroValidacao;
import br.zenrotec.nfe.entidades.ErroAdmin;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacao;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdmErroDaoTest extends BancoTeste {

    /**
     * Builds an error for routine "rotina" and user 3; a null type leaves out the validation part.
     */
    private static ErroAdmin erro(ETipoErroValidacao tipo) {
        ErroAdmin erro = new ErroAdmin();
        erro.setRotina("rotina");
        erro.setMensagem("falhou");
        erro.setCdUsu(3);
        if (tipo != null) {
            // Otherwise the error gets company 1, branch 2, control 77 and one PRODUTO_INATIVO
            // entry, and each link table is expected to store 77.
            ErroValidacao validacao = new ErroValidacao();
            validacao.setTipoError(tipo);
            validacao.setCdEmp(1);
            validacao.setCdFilial(2);
            validacao.setCdCtr(77);
            validacao.setErros(List.of(new Erro(ECatalogoError.PRODUTO_INATIVO, "produto inativo")));
            erro.setErroValidacao(validacao);
        }
        return erro;
    }

    @Test
    void erroSemValidacaoGravaSoAdmErro() throws Exception {
        ErroAdmin erro = erro(null);

        new AdmErroDao(conexao).addErroAdmin(erro);

        // With no validation the error keeps code 0, and its row has a null XML_ERRO, status 0 and
        // a date set.
        assertEquals(0, erro.getCodigo());
        assertNull(valor("SELECT XML_ERRO FROM ADM_ERRO WHERE MENSAGEM = 'falhou' AND STS_ERRO = 0 AND DTERRO IS NOT NULL"));
        assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM ADM_ERRO WHERE MENSAGEM = 'falhou'")).longValue());
    }

    @Test
    void erroComValidacaoVinculadoPeloTipo() throws Exception {
        // Each pair maps a validation type name to the query that reads that type's link row by
        // the generated code.
        String[][] vinculos = {
            {"ENTRADA_DANFE", "SELECT CD_CTR FROM ADM_ERRO_EST_NF_ENT_DANFE_PROVISORIO WHERE CODIGO = ?"},
            {"TRANSFERENCIA", "SELECT CD_NF FROM ADM_ERRO_EST_NF_SAI WHERE CD_FILIAL = 2 AND CODIGO = ?"},
            {"RESSUPRIMENTO", "SELECT CD_CTR FROM ADM_ERRO_EST_PROD_TRANSF WHERE CD_FILIAL = 2 AND CODIGO = ?"},
            {"PEDIDO_VENDA", "SELECT CD_PED FROM ADM_ERRO_EST_PED_VD WHERE CD_FILIAL = 2 AND CODIGO = ?"},
            {"GERACAO_IMPOSTO", "SELECT CD_NF FROM ADM_ERRO_EST_NF_ENT WHERE CD_FILIAL = 2 AND CODIGO = ?"}};
        AdmErroDao dao = new AdmErroDao(conexao);
        for (String[] vinculo : vinculos) {
            ErroAdmin erro = erro(ETipoErroValidacao.valueOf(vinculo[0]));

            dao.addErroAdmin(erro);

            // The link row and the XML are both found by the code the call set, and the XML holds
            // the validation entry's text.
            assertEquals(77, valor(vinculo[1], erro.getCodigo()), vinculo[0]);
            assertTrue(((String) valor("SELECT XML_ERRO FROM ADM_ERRO WHERE CODIGO = ?", erro.getCodigo())).contains("produto inativo"));
        }

        // ENTRADA_CTE adds a sixth ADM_ERRO row but no row in any of the five link tables, so the
        // tables still sum to 5, one per type in the loop.
        dao.addErroAdmin(erro(ETipoErroValidacao.ENTRADA_CTE));
        assertEquals(6L, ((Number) valor("SELECT COUNT(*) FROM ADM_ERRO WHERE MENSAGEM = 'falhou'")).longValue());
        assertEquals(5L, ((Number) valor("SELECT (SELECT COUNT(*) FROM ADM_ERRO_EST_NF_ENT_DANFE_PROVISORIO) + (SELECT COUNT(*) FROM ADM_ERRO_EST_NF_SAI) "
                + "+ (SELECT COUNT(*) FROM ADM_ERRO_EST_PROD_TRANSF) + (SELECT COUNT(*) FROM ADM_ERRO_EST_PED_VD) + (SELECT COUNT(*) FROM ADM_ERRO_EST_NF_ENT)")).longValue());
    }
}
