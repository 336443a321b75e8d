/*
 * Checks UsuarioDAO's login, password, discount, lookup and branch queries against three seeded
 * users. The users are ADMIN (1), ANA (10) and BIA (11), all of function 5, whose password
 * validity is 30 days. Each test starts from the passwords set in the setup, and these are then
 * copied into GLB_USU. BIA's password is 100 days old, so the expired-password paths can be
 * checked without waiting.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.BancoTeste;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.Usuario;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UsuarioDAOTest extends BancoTeste {

    private UsuarioDAO dao;

    @BeforeEach
    void usuarios() throws Exception {
        // Users 1 and 10 have USU_TELE 1 and user 11 has 0; PERC_DESC 10 for user 10 is the
        // discount limit checked in descontoDoSupervisor.
        sql("INSERT INTO GLB_USU (CD_USU, CD_CARGO, NM_USU, USU_TELE, SIT) VALUES (1, 1, 'ADMIN', 1, 0), (10, 2, 'ANA', 1, 0), (11, 3, 'BIA', 0, 0)");
        sql("INSERT INTO TELE_GLB_USU (CD_USU, STATUS, CD_FUNCAO, PERC_DESC, CD_CLASSIFICACAO, ENDERECO, CEP, TELEFONE) "
                + "VALUES (1, 0, 5, 100, 'A', 'RUA 1', '01000-000', '11'), (10, 0, 5, 10, 'A', 'RUA 2', '02000-000', '22'), (11, 0, 5, 0, 'A', 'RUA 3', '03000-000', '33')");
        sql("INSERT INTO TELE_GLB_USU_FUNCAO (CD_FUNCAO, VALIDADESENHA, DESCRICAO) VALUES (5, 30, 'CAIXA')");
        sql("INSERT INTO TELE_GLB_USU_CLASSIFICACAO (CD_CLASSIFICACAO, DESCRICAO) VALUES ('A', 'OURO')");
        dao = new UsuarioDAO(conexao);
        // Passwords go through AlterarSenha rather than plain inserts, so they are stored the way
        // the login methods compare them.
        dao.AlterarSenha(1, "admin");
        dao.AlterarSenha(10, "Segredo1");
        dao.AlterarSenha(11, "velha");
        // Ages only BIA's password date by 100 days, which puts her 70 days past the 30-day
        // validity.
        sql("UPDATE TELE_GLB_USU SET DT_ULT_SENHA = DATEADD(day, -100, GETDATE()) WHERE CD_USU = 11");
        // Copies each user's password from TELE_GLB_USU into GLB_USU, so both tables hold the same
        // value for the lookups that read either one.
        sql("UPDATE GLB_USU SET SENHA = (SELECT T.SENHA FROM TELE_GLB_USU T WHERE T.CD_USU = GLB_USU.CD_USU)");
    }

    @Test
    void login() throws Exception {
        // The password was set as "Segredo1" and is given here in lower case, so the comparison
        // ignores case.
        Usuario ana = dao.getUsuarioLogin(10, "segredo1");
        assertEquals("ANA", ana.getNmUsu());
        // A freshly set password reports the full validity of function 5, 30 days.
        assertEquals(30, ana.getDiasTrocarSenha());
        // The 100-day-old password gives a negative day count (30 - 100), yet the login still
        // returns the user.
        assertTrue(new UsuarioDAO(conexao).getUsuarioLogin(11, "velha").getDiasTrocarSenha() < 0);
        assertThrows(RetornoException.class, () -> dao.getUsuarioLogin(10, "errada"));
        assertThrows(RetornoException.class, () -> dao.getUsuarioLogin(99, "segredo1"));
        // User 1 is rejected even with the password just set for it; validaUsuarioLogin below
        // shows that its message starts with "senha do dia".
        assertThrows(RetornoException.class, () -> dao.getUsuarioLogin(1, "admin"));

        assertEquals("ANA", dao.getUsuarioLoginCheckin(10, "SEGREDO1").getNmUsu());
        assertThrows(RetornoException.class, () -> dao.getUsuarioLoginCheckin(10, "errada"));
        assertThrows(RetornoException.class, () -> dao.getUsuarioLoginCheckin(1, "admin"));

        assertTrue(dao.validaUsuarioLogin(10, "SEGREDO1"));
        // The three failures each carry a distinct message: a wrong password, an unknown user
        // ending in "cadastrado", and user 1 starting with "senha do dia".
        assertTrue(assertThrows(RetornoException.class, () -> dao.validaUsuarioLogin(10, "errada")).getMessage().startsWith("senha informada"));
        assertTrue(assertThrows(RetornoException.class, () -> dao.validaUsuarioLogin(99, "x")).getMessage().endsWith("cadastrado"));
        assertTrue(assertThrows(RetornoException.class, () -> dao.validaUsuarioLogin(1, "admin")).getMessage().startsWith("senha do dia"));
    }

    @Test
    void trocaDeSenha() throws Exception {
        // Returns true for an existing user and false for code 99, with no exception.
        assertTrue(dao.AlterarSenha(10, "NovaSenha"));
        assertFalse(dao.AlterarSenha(99, "x"));

        assertTrue(dao.validaUsuarioLogin(10, "novasenha"));
        // After the change, the old password no longer validates, while the new one matches in any
        // case.
        assertThrows(RetornoException.class, () -> dao.validaUsuarioLogin(10, "Segredo1"));
    }

    @Test
    void descontoDoSupervisor() throws Exception {
        // The limit is user 10's PERC_DESC of 10 and is inclusive: 9.5 and 10 pass, 10.5 fails. An
        // unknown user fails even at 0.
        assertTrue(dao.validarDescontoSupervisor(10, 9.5));
        assertTrue(dao.validarDescontoSupervisor(10, 10));
        assertFalse(dao.validarDescontoSupervisor(10, 10.5));
        assertFalse(dao.validarDescontoSupervisor(99, 0));
    }

    @Test
    void consultas() throws Exception {
        assertEquals(30, dao.getUsuarioById(10).getDiasTrocarSenha());
        // Worked value: validity 30 minus the 100 days since BIA's last change gives -70.
        assertEquals(-70, dao.getUsuarioGestaoById(11).getDiasTrocarSenha());

        Usuario tele = dao.getUsuarioTeleById(10);
        // The password goes out as stored, never deciphered.
        assertEquals(valor("SELECT SENHA FROM TELE_GLB_USU WHERE CD_USU = 10"), tele.getSenha());
        assertEquals("RUA 2", tele.getLogradouro().getDsCidLogra());
        assertEquals(10, tele.getPercDesc());
        assertTrue(tele.isStatus());
        // Unlike getUsuarioName, the tele lookup throws for an unknown user.
        assertThrows(RetornoException.class, () -> dao.getUsuarioTeleById(99));

        assertEquals("BIA", dao.getUsuarioName(11));
        // An unknown user yields an empty name rather than null or an exception.
        assertEquals("", dao.getUsuarioName(99));
        assertEquals(3, dao.getUsuariosTeleAll().size());
        List<Usuario> todos = dao.getUsuarioList();
        assertEquals(3, todos.size());
        assertEquals(valor("SELECT SENHA FROM TELE_GLB_USU WHERE CD_USU = 1"), todos.stream().filter(u -> u.getCdUsu() == 1).findFirst().get().getSenha());
    }

    @Test
    void filiaisDoUsuario() throws Exception {
        // Branch 4 has status 1; the other two have status 0.
        sql("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, STS_FILIAL) VALUES (1, 2, 'CENTRO', 0), (1, 3, 'NORTE', 0), (1, 4, 'FECHADA', 1)");
        sql("INSERT INTO GLB_USU_FILIAL (CD_EMP, CD_FILIAL, CD_USU) VALUES (1, 2, 10), (1, 3, 10), (1, 4, 10)");
        // Economic group 1 covers branches 2 and 4, and user 10 belongs to it; branch 3 is linked
        // to the user but not to the group.
        sql("INSERT INTO PRC_GRP_ECON_PRC_FILIAL (CD_FILIAL, CD_GRP_ECON) VALUES (2, 1), (4, 1)");
        sql("INSERT INTO GLB_USU_PRC_GRP_ECON (CD_GRP_ECON, CD_USU) VALUES (1, 10)");

        Filial filial = dao.getFilialUsuario(10);
        List<Filial> filiais = dao.getFiliaisUsu(10);

        assertEquals(2, filial.getCdFilial());
        assertNull(dao.getFilialUsuario(11));
        // Only branch 2 is linked to the user, in the user's group and with status 0, so only
        // CENTRO is listed.
        assertEquals(1, filiais.size());
        assertEquals("CENTRO", filiais.get(0).getNomeFantasia());
    }
}
