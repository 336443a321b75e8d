/*
 * Reads and updates user records through the principal connection from IConexao, with one
 * PreparedStatement per call that is closed by fecharCursores in a finally block. Each public
 * method builds its SQL, binds the user code, and passes the ResultSet to a private mapper that
 * builds Usuario or Filial objects or lists of them. Any SQLException is wrapped in a
 * RetornoException built from the msg template. Passwords are written through Crypt and compared
 * after DeCrypt, except for user 1, which is checked against SenhaDia.getSenhaDia(). The login
 * methods store the typed password in the senha field, and setObjetoUsuario reads it from there.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.Logradouro;
import br.zenrotec.nfe.entidades.SenhaDia;
import br.zenrotec.nfe.entidades.Usuario;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance keeps the last login password in a field, so a login call and the mapping it
 * triggers depend on that shared state.
 */
public class UsuarioDAO extends ObjetoDAO {

    /**
     * Failure message template: each catch replaces the {acao} placeholder with the action that
     * failed, then wraps the SQLException.
     */
    String msg = "N\ufffdo foi poss\ufffdvel {acao}";
    /**
     * Set by getUsuarioLogin and getUsuarioLoginCheckin just before mapping. getUsuarioById and
     * getUsuarioGestaoById also map through setObjetoUsuario but do not set it, so their check
     * uses whatever the last login call on this instance stored. The check is skipped while the
     * field is still null.
     */
    private String senha;

    /**
     * The connection holder is passed to ObjetoDAO, which exposes it as conexao for every query
     * here.
     */
    public UsuarioDAO(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    // Cifra cada caractere com um deslocamento que depende da posição (ciclo de 6)
    private String Crypt(String senha) {

        // g cycles 1,2,3,4,5,0 as characters are read. Because salasana stays 0, each branch plus
        // the final X1 + g reduces to an offset of -4, +6, +1, +7, 0 or +2 for positions 1 to 6,
        // and the pattern repeats. Example: "AB" gives 65-4=61 and 66+6=72, so the result is "=H".
        int g = 0;
        int salasana = 0;
        String resultado;
        resultado = "";
        int X1 = 0;

        // tt runs from 1 to the length, so an empty input returns "" and a null input throws
        // NullPointerException.
        for (int tt = 1; senha.length() >= tt; tt++) {

            char[] aux;

            aux = senha.substring(tt - 1, tt).toCharArray();

            int sana;

            sana = aux[0];

            // Incrementing before the test makes the first character use g = 1, and the sixth
            // character resets g to 0.
            g = g + 1;

            if (g == 6) {
                g = 0;
            }

            if (g == 0) {
                X1 = sana - (salasana - 2);
            }

            if (g == 1) {
                X1 = sana + (salasana - 5);
            }

            if (g == 2) {
                X1 = sana - (salasana - 4);
            }

            if (g == 3) {
                X1 = sana + (salasana - 2);
            }

            if (g == 4) {
                X1 = sana - (salasana - 3);
            }

            if (g == 5) {
                X1 = sana + (salasana - 5);
            }

            X1 = X1 + g;

            // The cast keeps the low 16 bits, so a result below zero or above 65535 wraps around.
            // DeCrypt wraps the same way, so the round trip stays exact: char 2 at position 1
            // becomes 65534, and 65534+4 wraps back to 2.
            resultado += (char) X1;

        }
        return resultado;
    }

    // Inverso de Crypt
    public String DeCrypt(String senha) {
        // G follows the same 1..5,0 cycle as in Crypt. Each branch, with the final - G, applies
        // the opposite offset: +4, -6, -1, -7, 0, -2. Example: "=H" gives 61+4=65 and 72-6=66,
        // which restores "AB".
        int salasana = 0;
        String resultado;
        int G = 0;
        int X1 = 0;
        resultado = "";
        for (int tt = 1; senha.length() >= tt; tt++) {
            char[] aux;
            aux = senha.substring(tt - 1, tt).toCharArray();

            int sana;

            sana = aux[0];

            G = G + 1;

            if (G == 6) {
                G = 0;
            }

            // G is always in 0..5 at this point, so exactly one branch runs and X1 is reassigned
            // for every character.
            if (G == 0) {
                X1 = sana + (salasana - 2);
            } else if (G == 1) {
                X1 = sana - (salasana - 5);
            } else if (G == 2) {
                X1 = sana + (salasana - 4);
            } else if (G == 3) {
                X1 = sana - (salasana - 2);
            } else if (G == 4) {
                X1 = (sana + (salasana - 3));
            } else if (G == 5) {
                X1 = (sana - (salasana - 5));
            }

            X1 = X1 - G;

            resultado += (char) X1;
        }
        return resultado;
    }

    /**
     * Loads the user and checks the password in one step. The password is stored in the field, and
     * setObjetoUsuario compares it. A wrong password or a missing row both reach the caller as a
     * RetornoException with the same message. A null senha skips the check and returns the user.
     */
    public Usuario getUsuarioLogin(int cdUsu, String senha) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT TELE_GLB_USU.CD_USU, GLB_USU.CD_CARGO, GLB_USU.NM_USU, TELE_GLB_USU.SENHA, ");
            // DIAS_TROCAR_SENHA is the validity in days (90 when no function row joins) minus the
            // days since DT_ULT_SENHA. A change 30 days ago with no function row gives 90 - 30 =
            // 60, and the value goes negative once the password is overdue.
            sql.append(" GLB_USU.USU_TELE, TELE_GLB_USU.PERC_DESC , (ISNULL(FU.VALIDADESENHA, 90) - DATEDIFF(day,DT_ULT_SENHA,getDate()) ) 'DIAS_TROCAR_SENHA' , ");
            sql.append(" TELE_GLB_USU.CD_FUNCAO, ISNULL(FP_FUNC.CD_FUN,0) AS CD_FUN, DT_ULT_SENHA, ISNULL(FU.VALIDADESENHA, 90) VALIDADE_SENHA, FU.DESCRICAO ");
            sql.append(" FROM GLB_USU ");
            sql.append(" INNER JOIN TELE_GLB_USU ON GLB_USU.CD_USU = TELE_GLB_USU.CD_USU ");
            // Putting STATUS <> 1 in the inner join drops those users, so they end in the mapper's
            // no-row exception.
            sql.append(" AND TELE_GLB_USU.STATUS <> 1 ");
            sql.append(" LEFT OUTER JOIN FP_FUNC ON GLB_USU.CD_USU = FP_FUNC.CD_FUNC_USU ");
            sql.append(" LEFT OUTER JOIN TELE_GLB_USU_FUNCAO FU ON FU.CD_FUNCAO = TELE_GLB_USU.CD_FUNCAO ");
            // The function row joins only while the password age is within its validity. Outside
            // that window the FU columns are null and the ISNULL defaults of 90 apply.
            sql.append(" AND DATEDIFF(day,DT_ULT_SENHA,getDate()) <= ISNULL(FU.VALIDADESENHA, 90) ");
            sql.append(" WHERE GLB_USU.CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            // Must be assigned before mapping, because setObjetoUsuario reads this field rather
            // than a parameter.
            this.senha = senha;
            return setObjetoUsuario(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter informa\ufffd\ufffdes do usu\ufffdrio"), ex);
        } finally {
            // Runs on success and on every exception, so the statement is closed before the caller
            // sees the result or the error.
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Same flow as getUsuarioLogin but against GLB_USU only. The stored password comes from
     * GLB_USU.SENHA, only rows with SIT = 0 are found, and there is no status or validity join.
     */
    public Usuario getUsuarioLoginCheckin(int cdUsu, String senha) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT GLB_USU.CD_USU, GLB_USU.CD_CARGO, GLB_USU.NM_USU, GLB_USU.SENHA, GLB_USU.SIT ");
            sql.append(" FROM GLB_USU ");
            sql.append(" LEFT OUTER JOIN FP_FUNC ON GLB_USU.CD_USU = FP_FUNC.CD_FUNC_USU ");
            sql.append(" WHERE SIT = 0 AND  GLB_USU.CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            this.senha = senha;
            // The password field set just above drives the check inside setObjetoUsuarioCheckIn.
            return setObjetoUsuarioCheckIn(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter informa\ufffd\ufffdes do usu\ufffdrio"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Returns true or throws; it never returns false. A missing row, a wrong password or a wrong
     * day password each throw RetornoException. These are thrown inside the try but pass through
     * the catch, which only handles SQLException. senha must not be null, since equalsIgnoreCase
     * is called on it.
     */
    public boolean validaUsuarioLogin(int cdUsu, String senha) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT A.CD_USU, B.SENHA ");
            sql.append(" FROM GLB_USU A ");
            sql.append(" INNER JOIN TELE_GLB_USU B ON A.CD_USU=B.CD_USU ");
            sql.append(" AND B.STATUS <> 1 ");
            sql.append(" LEFT OUTER JOIN TELE_GLB_USU_FUNCAO FU ON FU.CD_FUNCAO = B.CD_FUNCAO ");
            sql.append(" AND DATEDIFF(day,DT_ULT_SENHA,getDate()) <= ISNULL(FU.VALIDADESENHA, 90)  ");
            sql.append(" WHERE A.CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // o usuário 1 entra com a senha do dia
                if (cdUsu == 1) {
                    // The day password is compared ignoring case here, while setObjetoUsuario uses
                    // case-sensitive equals for the same value.
                    if (senha.equalsIgnoreCase(SenhaDia.getSenhaDia())) {
                    } else {
                        throw new RetornoException("senha do dia informada \ufffd inv\ufffdlida");
                    }
                } else if (!senha.equalsIgnoreCase(DeCrypt(resultSet.getString("SENHA")))) {
                    throw new RetornoException("senha informada \ufffd inv\ufffdlida");
                }
                return true;
            } else {
                // No row also covers users with STATUS 1, which the inner join drops, and codes
                // without a TELE_GLB_USU row.
                throw new RetornoException("usu\ufffdrio n\ufffdo cadastrado");
            }
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "validar usu\ufffdrio e senha"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads only the first row and runs the password check before building anything, so no partial
     * Usuario is returned. A mismatch or an empty result throws SQLException, which the calling
     * method wraps. Used by getUsuarioLogin, getUsuarioById and getUsuarioGestaoById, whose
     * queries all supply the columns read below.
     */
    private Usuario setObjetoUsuario(ResultSet rs) throws java.sql.SQLException {
        Usuario usuario = null;
        boolean valid = true;
        if (rs.next()) {
            if (senha != null) {
                // The user-1 case is decided by the row's CD_USU, not by the requested code. User
                // 1 matches the day password case-sensitively; every other user matches the
                // decrypted SENHA ignoring case.
                valid = rs.getInt("CD_USU") == 1 ? senha.equals(SenhaDia.getSenhaDia())
                        : senha.equalsIgnoreCase(DeCrypt(rs.getString("SENHA")));
            }
            if (valid) {
                usuario = new Usuario();
                usuario.setCdUsu(rs.getInt("CD_USU"));
                usuario.setCdCargo(rs.getInt("CD_CARGO"));
                usuario.setNmUsu(rs.getString("NM_USU"));
                // The encrypted SENHA from the row is copied, not the decrypted text.
                usuario.setSenha(rs.getString("SENHA"));
                usuario.setUsuTele(rs.getInt("USU_TELE"));
                // getInt turns a SQL NULL into 0, so a null DT_ULT_SENHA yields 0 days here.
                usuario.setDiasTrocarSenha(rs.getInt("DIAS_TROCAR_SENHA"));
                usuario.setCdVendedor(rs.getInt("CD_FUN"));
                usuario.setDtUltSenha(rs.getDate("DT_ULT_SENHA"));
            } else {
                throw new SQLException("Usu\ufffdrio n\ufffdo confere!");
            }
        } else {
            throw new SQLException("Usu\ufffdrio n\ufffdo encontrado!");
        }
        return usuario;
    }

    /**
     * Same password rule as setObjetoUsuario, but it fills only the GLB_USU columns that
     * getUsuarioLoginCheckin selects.
     */
    private Usuario setObjetoUsuarioCheckIn(ResultSet rs) throws java.sql.SQLException {
        Usuario usuario = null;
        boolean valid = true;
        if (rs.next()) {
            if (senha != null) {
                valid = rs.getInt("CD_USU") == 1 ? senha.equals(SenhaDia.getSenhaDia())
                        : senha.equalsIgnoreCase(DeCrypt(rs.getString("SENHA")));
            }
            if (valid) {
                usuario = new Usuario();
                usuario.setCdUsu(rs.getInt("CD_USU"));
                usuario.setCdCargo(rs.getInt("CD_CARGO"));
                usuario.setNmUsu(rs.getString("NM_USU"));
                usuario.setSenha(rs.getString("SENHA"));
                // The query keeps only SIT = 0, and getBoolean reads 0 as false, so users found
                // here get status false.
                usuario.setStatus(rs.getBoolean("SIT"));
            } else {
                throw new SQLException("Usu\ufffdrio n\ufffdo confere!");
            }
        } else {
            throw new SQLException("Usu\ufffdrio n\ufffdo encontrado!");
        }
        return usuario;
    }

    /**
     * Writes Crypt(senha) and sets DT_ULT_SENHA to the database's current time, so the next load
     * reports the full validity in DIAS_TROCAR_SENHA. Returns false when no TELE_GLB_USU row has
     * the code. A null senha throws NullPointerException inside Crypt, outside the SQLException
     * catch.
     */
    public boolean AlterarSenha(int cdUsuario, String senha) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE TELE_GLB_USU");
            sql.append(" SET SENHA = ? , ");
            sql.append(" DT_ULT_SENHA = getDate() ");
            sql.append(" WHERE CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, Crypt(senha));
            pstmt.setInt(2, cdUsuario);
            return pstmt.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "alterar senha usu\ufffdrio"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * True when percDesc does not exceed the user's PERC_DESC: with 10 stored, 8.5 and 10 pass and
     * 12 fails. A missing user gives false. A NULL PERC_DESC reads as 0 through getDouble, so only
     * discounts of 0 or below pass.
     */
    public boolean validarDescontoSupervisor(int cdUsu, double percDesc) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT PERC_DESC ");
            sql.append(" FROM TELE_GLB_USU ");
            sql.append(" WHERE CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                return percDesc <= resultSet.getDouble("PERC_DESC");
            } else {
                return false;
            }

        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "validar desconto supervisor"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Uses a plain inner join with neither the status filter nor the validity condition on the
     * function join. It maps through setObjetoUsuario, so the password check runs whenever the
     * senha field holds a value from an earlier login call on this instance.
     */
    public Usuario getUsuarioById(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT TELE_GLB_USU.CD_USU, GLB_USU.CD_CARGO, GLB_USU.NM_USU, TELE_GLB_USU.SENHA, GLB_USU.USU_TELE, ");
            sql.append(" DT_ULT_SENHA, TELE_GLB_USU.PERC_DESC , (ISNULL(FU.VALIDADESENHA, 90) - DATEDIFF(day,TELE_GLB_USU.DT_ULT_SENHA,getDate()) ) AS 'DIAS_TROCAR_SENHA' ,");
            sql.append(" TELE_GLB_USU.CD_FUNCAO, ISNULL(FP_FUNC.CD_FUN,0) AS CD_FUN , ISNULL(FU.VALIDADESENHA, 90) VALIDADE_SENHA, FU.DESCRICAO");
            sql.append(" FROM GLB_USU ");
            sql.append(" JOIN TELE_GLB_USU ON GLB_USU.CD_USU = TELE_GLB_USU.CD_USU ");
            sql.append(" LEFT OUTER JOIN FP_FUNC ON GLB_USU.CD_USU = FP_FUNC.CD_FUNC_USU ");
            sql.append(" LEFT OUTER JOIN TELE_GLB_USU_FUNCAO FU ON FU.CD_FUNCAO = TELE_GLB_USU.CD_FUNCAO ");
            sql.append(" WHERE GLB_USU.CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            return setObjetoUsuario(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter dados do usu\ufffdrio: " + cdUsu), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Starts from GLB_USU with left joins, so a user without a TELE_GLB_USU row is still returned,
     * with ISNULL defaults in the tele columns. The row is mapped without any password check.
     */
    public Usuario getUsuarioTeleById(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT glb_usu.cd_usu, ");
            sql.append("       glb_usu.nm_usu, ");
            sql.append("       Isnull(tele_glb_usu_funcao.descricao, '')                    AS FUNCAO, ");
            sql.append("       Isnull(tele_glb_usu_classificacao.descricao, '')             AS ");
            sql.append("       CLASSIFICACAO, ");
            sql.append("       Isnull(endereco, '')                                         AS ENDERECO, ");
            sql.append("       Isnull(telefone, '')                                         AS TELEFONE, ");
            sql.append("       Isnull(celular, '')                                          AS CELULAR, ");
            sql.append("       Isnull(perc_desc, 0)                                         AS PERC_DESC ");
            sql.append("       , ");
            sql.append("       Isnull(tele_glb_usu.cd_funcao, 0)                            AS ");
            sql.append("       CD_FUNCAO, ");
            sql.append("       Isnull(tele_glb_usu.cd_classificacao, '')                    AS ");
            sql.append("       CD_CLASSIFICACAO, ");
            sql.append("       Isnull(cep, '')                                              AS CEP, ");
            sql.append("       Isnull(complemento, '')                                      AS ");
            sql.append("       COMPLEMENTO, ");
            sql.append("       Isnull(selecao, 0)                                           AS SELECAO, ");
            sql.append("       Isnull(ref, '')                                              AS ");
            sql.append("       REFERENCIA, ");
            sql.append("       Isnull(telefone, '')                                         AS TELEFONE, ");
            sql.append("       Isnull(tele_glb_usu.status, '')                              AS STATUS, ");
            sql.append("       Isnull(tele_glb_usu.senha, tele_glb_usu.senha)               AS SENHA, ");
            sql.append("       Isnull(tele_glb_usu.dt_cad, '')                              AS DT_CAD, ");
            sql.append("       Isnull(tele_glb_usu.dt_ult_alt, tele_glb_usu.dt_ult_alt)     AS ");
            sql.append("       DT_ULT_ALT, ");
            sql.append("       Isnull(tele_glb_usu.dt_ult_senha, tele_glb_usu.dt_ult_senha) AS ");
            sql.append("       DT_ULT_SENHA, ");
            sql.append("       USU_ALT.nm_usu                                               AS ");
            sql.append("       NM_USU_ALT ");
            sql.append("FROM   glb_usu ");
            sql.append("       LEFT JOIN tele_glb_usu ");
            sql.append("              ON glb_usu.cd_usu = tele_glb_usu.cd_usu ");
            sql.append("       LEFT JOIN tele_glb_usu_funcao ");
            sql.append("              ON tele_glb_usu.cd_funcao = tele_glb_usu_funcao.cd_funcao ");
            sql.append("       LEFT JOIN tele_glb_usu_classificacao ");
            sql.append("              ON tele_glb_usu.cd_classificacao = ");
            sql.append("                 tele_glb_usu_classificacao.cd_classificacao ");
            // A second GLB_USU alias supplies the name of the user stored in usu_ult_alt;
            // NM_USU_ALT is null when that code matches no user.
            sql.append("       LEFT JOIN glb_usu AS USU_ALT ");
            sql.append("              ON USU_ALT.cd_usu = tele_glb_usu.usu_ult_alt ");
            sql.append("WHERE  glb_usu.cd_usu = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            return setObjetoUsuarioTele(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter dados do usu\ufffdrio: " + cdUsu), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Maps only the first row; no row throws SQLException, which getUsuarioTeleById wraps.
     */
    private Usuario setObjetoUsuarioTele(ResultSet rs) throws java.sql.SQLException {
        Usuario usuario = null;
        if (rs.next()) {
            usuario = new Usuario();
            usuario.setCdUsu(rs.getInt("CD_USU"));
            usuario.setNmUsu(rs.getString("NM_USU"));
            usuario.setTel(rs.getString("TELEFONE"));
            usuario.setCel(rs.getString("CELULAR"));
            usuario.setPercDesc(rs.getInt("PERC_DESC"));
            usuario.setSelecao(rs.getInt("SELECAO"));
            // Status is true exactly when STATUS equals 0.
            usuario.setStatus(rs.getInt("STATUS") == 0);
            usuario.setSenha(rs.getString("SENHA"));
            usuario.setDtCad(rs.getDate("DT_CAD"));
            usuario.setDtUltAlt(rs.getDate("DT_ULT_ALT"));
            usuario.setUsuUltAlt(rs.getString("NM_USU_ALT"));
            usuario.setDtUltSenha(rs.getDate("DT_ULT_SENHA"));
            // The address columns go into a Logradouro attached to the user, and ENDERECO fills
            // setDsCidLogra.
            Logradouro logradouro = new Logradouro();
            logradouro.setCep(rs.getString("CEP"));
            logradouro.setComplemento(rs.getString("COMPLEMENTO"));
            logradouro.setPontoReferencia(rs.getString("REFERENCIA"));
            logradouro.setDsCidLogra(rs.getString("ENDERECO"));
            usuario.setLogradouro(logradouro);
        } else {
            throw new SQLException("Usu\ufffdrio n\ufffdo encontrado!");
        }
        return usuario;
    }

    /**
     * Like getUsuarioById, but with left joins and the password taken from GLB_USU, so users
     * without a TELE_GLB_USU row are found. For them DIAS_TROCAR_SENHA is null and getInt turns it
     * into 0.
     */
    public Usuario getUsuarioGestaoById(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT GLB_USU.CD_USU, GLB_USU.CD_CARGO, GLB_USU.NM_USU, GLB_USU.SENHA, GLB_USU.USU_TELE, ");
            sql.append(" DT_ULT_SENHA, TELE_GLB_USU.PERC_DESC , (ISNULL(FU.VALIDADESENHA, 90) - DATEDIFF(day,TELE_GLB_USU.DT_ULT_SENHA,getDate()) ) AS 'DIAS_TROCAR_SENHA' ,");
            sql.append(" TELE_GLB_USU.CD_FUNCAO, ISNULL(FP_FUNC.CD_FUN,0) AS CD_FUN, ISNULL(FU.VALIDADESENHA, 90) VALIDADE_SENHA, FU.DESCRICAO ");
            sql.append(" FROM GLB_USU ");
            sql.append(" LEFT OUTER JOIN TELE_GLB_USU ON GLB_USU.CD_USU = TELE_GLB_USU.CD_USU ");
            sql.append(" LEFT OUTER JOIN FP_FUNC ON GLB_USU.CD_USU = FP_FUNC.CD_FUNC_USU ");
            sql.append(" LEFT OUTER JOIN TELE_GLB_USU_FUNCAO FU ON FU.CD_FUNCAO = TELE_GLB_USU.CD_FUNCAO ");
            sql.append(" WHERE GLB_USU.CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            // When the senha field is set, the check here decrypts GLB_USU.SENHA rather than the
            // tele password.
            return setObjetoUsuario(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter dados do usu\ufffdrio"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Returns the name from the first row, or "" when the code does not exist.
     */
    public String getUsuarioName(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT NM_USU ");
            sql.append(" FROM GLB_USU");
            sql.append(" WHERE CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            // An empty string rather than null for a missing user, so callers can't tell a missing
            // user from an empty name.
            return resultSet.next() ? resultSet.getString(1) : "";
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter nome do usu\ufffdrio"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Lists every TELE_GLB_USU row. The left join leaves NM_USU null for codes missing from
     * GLB_USU. There is no ORDER BY, so the database decides the order.
     */
    public List<Usuario> getUsuariosTeleAll() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT A.CD_USU, B.NM_USU FROM TELE_GLB_USU A ");
            sql.append(" LEFT JOIN GLB_USU B ON B.CD_USU = A.CD_USU ");
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            return setObjetoUsuariosTeleAll(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter dados de saida do entregador"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * No rows give an empty list, never null.
     */
    private List<Usuario> setObjetoUsuariosTeleAll(ResultSet rs) throws SQLException {
        List<Usuario> list = new ArrayList<>();
        while (rs.next()) {
            Usuario usu = new Usuario();
            usu.setCdUsu(rs.getInt("CD_USU"));
            usu.setNmUsu(rs.getString("NM_USU"));
            list.add(usu);
        }
        return list;
    }

    /**
     * Returns the first linked branch, or null when there is none. The query has no ORDER BY, so
     * for a user with several branches the database decides which one comes first.
     */
    public Filial getFilialUsuario(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT B.CD_FILIAL, ");
            sql.append("       C.NM_FANT ");
            sql.append("FROM   GLB_USU A ");
            sql.append("       INNER JOIN GLB_USU_FILIAL B ");
            sql.append("               ON B.CD_USU = A.CD_USU ");
            sql.append("       INNER JOIN PRC_FILIAL C ");
            sql.append("               ON B.CD_FILIAL = C.CD_FILIAL ");
            sql.append("WHERE  A.CD_USU = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            List<Filial> filiais = setObjetoFilialUsuario(resultSet);
            return filiais.isEmpty() ? null : filiais.get(0);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter filial do usu\ufffdrio"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Shared by getFilialUsuario and getFiliaisUsu. Their queries spell the columns in different
     * case, which works because JDBC matches column labels case-insensitively.
     */
    private List<Filial> setObjetoFilialUsuario(ResultSet rs) throws SQLException {
        List<Filial> filiais = new ArrayList<>();
        while (rs.next()) {
            Filial filial = new Filial();
            filial.setCdFilial(rs.getInt("CD_FILIAL"));
            filial.setNomeFantasia(rs.getString("NM_FANT"));
            filiais.add(filial);
        }
        return filiais;
    }

    /**
     * Keeps active branches (sts_filial = 0) of company 1 that are linked to the user and belong
     * to an economic group the user also belongs to. A branch in several of the user's groups
     * appears once per group. Returns an empty list when nothing matches.
     */
    public List<Filial> getFiliaisUsu(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT U.cd_filial, ");
            sql.append("       nm_fant ");
            sql.append("FROM   glb_usu_filial U ");
            sql.append("       INNER JOIN prc_filial F ");
            sql.append("               ON U.cd_emp = F.cd_emp ");
            sql.append("                  AND U.cd_filial = F.cd_filial ");
            sql.append("       INNER JOIN prc_grp_econ_prc_filial E ");
            sql.append("               ON F.cd_filial = E.cd_filial ");
            sql.append("       INNER JOIN glb_usu_prc_grp_econ GE ");
            sql.append("               ON E.cd_grp_econ = GE.cd_grp_econ ");
            sql.append("WHERE  U.cd_usu = GE.cd_usu ");
            sql.append("       AND U.cd_emp = 1 ");
            sql.append("       AND U.cd_usu = ? ");
            sql.append("       AND F.sts_filial = 0 ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            return setObjetoFilialUsuario(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter filial do usu\ufffdrio"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Same columns and joins as getUsuarioTeleById but without the WHERE, so every GLB_USU row is
     * returned, including users without a tele row.
     */
    public List<Usuario> getUsuarioList() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT glb_usu.cd_usu, ");
            sql.append("       glb_usu.nm_usu, ");
            sql.append("       Isnull(tele_glb_usu_funcao.descricao, '')                    AS FUNCAO, ");
            sql.append("       Isnull(tele_glb_usu_classificacao.descricao, '')             AS ");
            sql.append("       CLASSIFICACAO, ");
            sql.append("       Isnull(endereco, '')                                         AS ENDERECO, ");
            sql.append("       Isnull(telefone, '')                                         AS TELEFONE, ");
            sql.append("       Isnull(celular, '')                                          AS CELULAR, ");
            sql.append("       Isnull(perc_desc, 0)                                         AS PERC_DESC ");
            sql.append("       , ");
            sql.append("       Isnull(tele_glb_usu.cd_funcao, 0)                            AS ");
            sql.append("       CD_FUNCAO, ");
            sql.append("       Isnull(tele_glb_usu.cd_classificacao, '')                    AS ");
            sql.append("       CD_CLASSIFICACAO, ");
            sql.append("       Isnull(cep, '')                                              AS CEP, ");
            sql.append("       Isnull(complemento, '')                                      AS ");
            sql.append("       COMPLEMENTO, ");
            sql.append("       Isnull(selecao, 0)                                           AS SELECAO, ");
            sql.append("       Isnull(ref, '')                                              AS ");
            sql.append("       REFERENCIA, ");
            sql.append("       Isnull(telefone, '')                                         AS TELEFONE, ");
            sql.append("       Isnull(tele_glb_usu.status, '')                              AS STATUS, ");
            sql.append("       Isnull(tele_glb_usu.senha, tele_glb_usu.senha)               AS SENHA, ");
            sql.append("       Isnull(tele_glb_usu.dt_cad, '')                              AS DT_CAD, ");
            sql.append("       Isnull(tele_glb_usu.dt_ult_alt, tele_glb_usu.dt_ult_alt)     AS ");
            sql.append("       DT_ULT_ALT, ");
            sql.append("       Isnull(tele_glb_usu.dt_ult_senha, tele_glb_usu.dt_ult_senha) AS ");
            sql.append("       DT_ULT_SENHA, ");
            sql.append("       USU_ALT.nm_usu                                               AS ");
            sql.append("       NM_USU_ALT ");
            sql.append("FROM   glb_usu ");
            sql.append("       LEFT JOIN tele_glb_usu ");
            sql.append("              ON glb_usu.cd_usu = tele_glb_usu.cd_usu ");
            sql.append("       LEFT JOIN tele_glb_usu_funcao ");
            sql.append("              ON tele_glb_usu.cd_funcao = tele_glb_usu_funcao.cd_funcao ");
            sql.append("       LEFT JOIN tele_glb_usu_classificacao ");
            sql.append("              ON tele_glb_usu.cd_classificacao = ");
            sql.append("                 tele_glb_usu_classificacao.cd_classificacao ");
            sql.append("       LEFT JOIN glb_usu AS USU_ALT ");
            sql.append("              ON USU_ALT.cd_usu = tele_glb_usu.usu_ult_alt ");
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            return setObjetoUsuarioList(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter filial do usu\ufffdrio"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Builds one Usuario per row with the same fields as setObjetoUsuarioTele. Unlike that mapper,
     * no rows give an empty list instead of an exception.
     */
    private List<Usuario> setObjetoUsuarioList(ResultSet rs) throws java.sql.SQLException {
        List<Usuario> list = new ArrayList<>();
        Usuario usuario;
        while (rs.next()) {
            usuario = new Usuario();
            usuario.setCdUsu(rs.getInt("CD_USU"));
            usuario.setNmUsu(rs.getString("NM_USU"));
            usuario.setTel(rs.getString("TELEFONE"));
            usuario.setCel(rs.getString("CELULAR"));
            usuario.setPercDesc(rs.getInt("PERC_DESC"));
            usuario.setSelecao(rs.getInt("SELECAO"));
            // As in setObjetoUsuarioTele, status is true only when STATUS is 0.
            usuario.setStatus(rs.getInt("STATUS") == 0);
            usuario.setSenha(rs.getString("SENHA"));
            usuario.setDtCad(rs.getDate("DT_CAD"));
            usuario.setDtUltAlt(rs.getDate("DT_ULT_ALT"));
            usuario.setUsuUltAlt(rs.getString("NM_USU_ALT"));
            usuario.setDtUltSenha(rs.getDate("DT_ULT_SENHA"));
            Logradouro logradouro = new Logradouro();
            logradouro.setCep(rs.getString("CEP"));
            logradouro.setComplemento(rs.getString("COMPLEMENTO"));
            logradouro.setPontoReferencia(rs.getString("REFERENCIA"));
            logradouro.setDsCidLogra(rs.getString("ENDERECO"));
            usuario.setLogradouro(logradouro);
            list.add(usuario);
        }
        return list;
    }
}
