/*
 * Checks that DanfeErroValidacaoDao.addError writes each ETipoErroValidacao to its own table, one
 * row per call, with the error list stored as XML in ERROS_VALIDACAO. The loop goes through seven
 * types, each with the same company, branch, control 55, version and two catalog errors.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoErroValidacao;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacao;

import java.util.List;

import org.junit.jupiter.api.Test;

class DanfeErroValidacaoDaoTest extends BancoTeste {

    @Test
    void errosGravadosNaTabelaDoTipo() throws Exception {
        // Each row holds a type name, the table addError must write for that type, and the column
        // there that holds control 55.
        String[][] tabelas = {
            {"ENTRADA_DANFE", "EST_NF_ENT_DANFE_PROVISORIO_ERROS_VALIDACAO", "CD_CTR"},
            {"GERACAO_IMPOSTO", "EST_NF_ENT_DAR_ERROS_VALIDACAO", "CD_NF"},
            {"TRANSFERENCIA", "EST_NF_SAI_ERROS_VALIDACAO", "CD_NF"},
            {"RESSUPRIMENTO", "EST_PROD_TRANSF_ERROS_VALIDACAO", "CD_CTR"},
            {"PEDIDO_VENDA", "EST_PED_VD_ERROS_VALIDACAO", "CD_PED"},
            {"VALIDACAO_IMPOSTO_DANFE", "EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_IMPOSTO_ERROS_VALIDACAO", "CD_CTR"},
            {"ENTRADA_CTE", "EST_NF_ENT_DANFE_CTE_ERROS_VALIDACAO", "CD_CTR"}};
        DanfeErroValidacaoDao dao = new DanfeErroValidacaoDao(conexao);
        for (String[] tabela : tabelas) {
            ErroValidacao erro = new ErroValidacao();
            erro.setTipoError(ETipoErroValidacao.valueOf(tabela[0]));
            erro.setCdEmp(1);
            erro.setCdFilial(2);
            erro.setCdCtr(55);
            erro.setVersao("1.0");
            erro.setErros(List.of(new Erro(ECatalogoError.PRODUTO_INATIVO, "produto 9 inativo"), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, "total", true)));

            // addError fills getCdCtrErros, which the query below uses, together with version 1.0,
            // to find the row just written.
            dao.addError(erro);

            String xml = (String) valor("SELECT ERROS_VALIDACAO FROM " + tabela[1] + " WHERE " + tabela[2] + " = 55 AND CD_CTR_ERROS = ? AND VERSAO_APLIC = '1.0'", erro.getCdCtrErros());
            // The XML must carry both the free-text message and the catalog name of the second
            // error.
            assertTrue(xml.contains("produto 9 inativo") && xml.contains("NOTA_VALOR_DIVERGENTE_TOTAL"), tabela[0] + ": " + xml);
            // Each table holds exactly one row after its own pass, so no earlier type wrote into
            // it and no call wrote twice.
            assertEquals(1L, ((Number) valor("SELECT COUNT(*) FROM " + tabela[1])).longValue(), tabela[0]);
        }
    }
}
