/*
 * Tests CadastraParAplicacao, which loads PRC_FILIAL_CONFIG key-value rows into a ParAplicacao and
 * reads and writes single keys for branches and companies. It also tests ParAplicacaoNeg, which
 * loads branch parameters through its own connection. Branch 0 serves as the default layer:
 * consultar for a branch is handed the default object and overrides only the keys that branch
 * defines.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.ParAplicacao;

import org.junit.jupiter.api.Test;

class CadastraParAplicacaoTest extends BancoTeste {

    /**
     * Branch 0 holds three defaults for company 1. Branch 5 overrides FLAG_CTRL_ICMS_ST_RET and
     * adds a non-numeric HABILITAR_REFORMA_TRIBUTARIA, a CHAVE_SEM_CAMPO key and a numeric QTDE.
     */
    private void parametros() throws Exception {
        sql("INSERT INTO PRC_FILIAL_CONFIG (CD_EMP, CD_FILIAL, CD_CHAVE, VALOR) VALUES "
                + "(1, 0, 'FLAG_CTRL_ICMS_ST_RET', '1'), (1, 0, 'ALTERA_FLUXO_NFE_GERAR_FINANCEIRO', 'A'), "
                + "(1, 0, 'FLAG_VALIDA_PRECO_ENTRADA', 'true'), (1, 5, 'FLAG_CTRL_ICMS_ST_RET', '0'), "
                + "(1, 5, 'HABILITAR_REFORMA_TRIBUTARIA', 'abc'), (1, 5, 'CHAVE_SEM_CAMPO', 'x'), (1, 5, 'QTDE', '12')");
    }

    @Test
    void parametrosDaFilialSobreOsDaFilialPadrao() throws Exception {
        parametros();
        CadastraParAplicacao dao = new CadastraParAplicacao(conexao);

        ParAplicacao padrao = dao.consultar(0, null, 1);
        // The branch 0 result is passed in, so branch 5 starts from those values.
        ParAplicacao filial = dao.consultar(5, padrao, 1);

        // 0 comes from branch 5, 'A' and the text true are inherited from branch 0, and 'abc' is
        // not a number, so it yields 0.
        assertEquals(0, filial.getFlagCtrlIcmsStRet());
        assertEquals("A", filial.getAlteraFluxoNfeGerarFinanceiro());
        assertTrue(filial.isFlagValidaPrecoEntrada());
        assertEquals(0, filial.getHabilitarReformaTributaria());
    }

    @Test
    void parAplicacaoNegAbreEFechaSuaConexao() throws Exception {
        try {
            parametros();
            // The rows are committed before the call, so the finally block deletes and commits
            // again to leave none behind for other tests.
            conexao.commit();

            // The result carries branch 5's 0 and branch 0's 'A', so this call merges both layers
            // as well.
            ParAplicacao filial = new ParAplicacaoNeg().getParAplicacao(5, 0);

            assertEquals(0, filial.getFlagCtrlIcmsStRet());
            assertEquals("A", filial.getAlteraFluxoNfeGerarFinanceiro());
        } finally {
            conexao.fecharConexao();
            sql("DELETE FROM PRC_FILIAL_CONFIG");
            conexao.commit();
        }
    }

    @Test
    void chaveValor() throws Exception {
        parametros();
        sql("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'MODO', 'Livre'), (1, 'DIAS', '7')");
        CadastraParAplicacao dao = new CadastraParAplicacao(conexao);

        // Overwrites QTDE 12 with 15 for branch 5 and MODO Livre with Restrito for the company.
        dao.setParamFilial(1, 5, "QTDE", "15");
        dao.setParamEmpresa(1, "MODO", "Restrito");

        assertEquals("15", dao.getParamFilial(1, 5, "QTDE"));
        // The int overloads parse the stored text: '15' gives 15, 'abc' falls back to the default
        // 0, and company DIAS '7' gives 7.
        assertEquals(15, dao.getParamFilial(1, 5, "QTDE", 0));
        assertEquals(0, dao.getParamFilial(1, 5, "HABILITAR_REFORMA_TRIBUTARIA", 0));
        // A missing key reads as an empty string, or as the default when one is passed.
        assertEquals("", dao.getParamFilial(1, 5, "AUSENTE"));
        assertEquals("padrao", dao.getParamFilial(1, 5, "AUSENTE", "padrao"));
        assertEquals("Restrito", dao.getParamEmpresa(1, "MODO"));
        assertEquals(7, dao.getParamEmpresa(1, "DIAS", 0));
        assertEquals("", dao.getParamEmpresa(1, "AUSENTE"));

        // Comparison is case-sensitive unless the trailing flag is true, and a missing key does
        // not match the empty string.
        assertTrue(dao.existeParamEquals(1, "MODO", "Restrito"));
        assertFalse(dao.existeParamEquals(1, "MODO", "restrito"));
        assertTrue(dao.existeParamEquals(1, "MODO", "restrito", true));
        assertFalse(dao.existeParamEquals(1, "AUSENTE", ""));
        assertTrue(dao.existeParamFilialEquals(1, 5, "CHAVE_SEM_CAMPO", "x"));
        assertTrue(dao.existeParamFilialEquals(1, 5, "CHAVE_SEM_CAMPO", "X", true));
        assertFalse(dao.existeParamFilialEquals(1, 5, "CHAVE_SEM_CAMPO", "X"));
        // Branch 0 has no CHAVE_SEM_CAMPO row, so the check is false there.
        assertFalse(dao.existeParamFilialEquals(1, 0, "CHAVE_SEM_CAMPO", "x"));
    }
}
