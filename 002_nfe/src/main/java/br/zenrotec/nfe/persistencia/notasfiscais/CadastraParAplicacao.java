package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.ParAplicacao;
import br.zenrotec.util.Utils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DAO for key/value parameters stored per branch in PRC_FILIAL_CONFIG and per company in
 * PRC_EMP_CONFIG.
 */
public class CadastraParAplicacao extends ObjetoDAO {
    /**
     * Message template: each operation replaces {acao} with its own action text for the
     * RetornoException.
     */
    String msg = "Não foi possível {acao}";

    public CadastraParAplicacao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Consulta os parâmetros definidos para filial informada.
     *
     * @param codigoFilial Código da filial
     * @return parAplicacao com os valores definidos
     */
    public ParAplicacao consultar(int codigoFilial, ParAplicacao parAplicacaoDefault, int cdEmp) throws RetornoException {
        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();

            sql.append("SELECT * FROM PRC_FILIAL_CONFIG WHERE CD_EMP = ? AND CD_FILIAL = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, codigoFilial);

            resultSet = pstmt.executeQuery();

            // Mapping must consume the result set here, inside the try, before the finally closes
            // it.
            return mapear(resultSet, parAplicacaoDefault);

        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "consultar parâmetros do sistema para filial " + codigoFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Realiza o mapeamento dos parâmetros para o objeto
     *
     * @param rs               ResultSet com parâmetros resultado da consulta nas
     *                         tabelas de parâmetros
     * @param parAplicacaoDefault Default que irá conter os parâmetros
     * @return ParAplicacao com os valores mapeados
     * @throws SQLException
     */
    private ParAplicacao mapear(ResultSet rs, ParAplicacao parAplicacaoDefault) throws SQLException {
        ParAplicacao parAplicacao = new ParAplicacao();

        // A given default is filled in place and returned, so the caller's object is changed. Keys
        // absent from the table keep the default's values.
        if (parAplicacaoDefault != null) {
            parAplicacao = parAplicacaoDefault;
        }

        // The query has no ORDER BY, so if a key appears in several rows the last row read wins.
        while (rs.next()) {
            String nomeParametro = rs.getString("CD_CHAVE");
            String valorParametro = rs.getString("VALOR");

            // Null or empty values are skipped, leaving the current field value untouched.
            if (valorParametro != null && !valorParametro.isEmpty()) {
                // Any failure here is swallowed and only that row is skipped, so the field keeps
                // its prior value. Failures include a key with no matching field, no setter, or a
                // value that cannot be converted.
                try {
                    String campo = Utils.getCamelCase(nomeParametro, "_");
                    // The camel-cased key must name a field declared on ParAplicacao itself. That
                    // field's type selects both the setter and the conversion Utils.cast applies
                    // to the text value.
                    Class<?> tipo = ParAplicacao.class.getDeclaredField(campo).getType();
                    Method metodo = Utils.getSetMetodo(campo, ParAplicacao.class, tipo);
                    metodo.invoke(parAplicacao, Utils.cast(tipo, valorParametro));
                } catch (Exception e) {
                }
            }

        }

        return parAplicacao;
    }


    /**
     * define os parâmetros para filial informada.
     *
     * @param codigoFilial Código da filial
     * @param chave        chave do parâmetro
     * @param valor        valor do parâmetro
     */
    public void setParamFilial(int cdEmp, int codigoFilial, String chave, String valor) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();

            sql.append("UPDATE PRC_FILIAL_CONFIG " +
                    "SET VALOR = ? " +
                    "WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CHAVE = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setString(1, valor);
            pstmt.setInt(2, cdEmp);
            pstmt.setInt(3, codigoFilial);
            pstmt.setString(4, chave);

            // This only updates an existing row. If the key is not present for this company and
            // branch, zero rows change and no error is raised.
            pstmt.executeUpdate();

        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "alterar parâmetros do sistema para filial " + codigoFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Consulta o parâmetro da filial informada.
     *
     * @param codigoFilial Código da filial
     * @param chave        chave do parâmetro
     */
    public String getParamFilial(int cdEmp, int codigoFilial, String chave) throws RetornoException {
        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();

            // ISNULL around a scalar subquery always yields exactly one row, so a missing key and
            // a NULL VALOR both come back as ''. More than one matching row makes the subquery
            // fail, which surfaces as a RetornoException.
            sql.append("SELECT ISNULL((SELECT VALOR FROM PRC_FILIAL_CONFIG WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CHAVE = ?), '') VALOR ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, codigoFilial);
            pstmt.setString(3, chave);

            resultSet = pstmt.executeQuery();

            // Because of the ISNULL wrapper, null is returned only if the outer select produces no
            // row at all.
            return resultSet.next() ? resultSet.getString("VALOR") : null;

        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "consultar parâmetros do sistema para filial " + codigoFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Consulta o parâmetro da filial informada, retornando o valor padrão quando vazio.
     *
     * @param codigoFilial Código da filial
     * @param chave        chave do parâmetro
     */
    public <T> T getParamFilial(int cdEmp, int codigoFilial, String chave, T defaultValue) throws RetornoException {
        // A missing key and an empty value both fall back to defaultValue.
        String valor = getParamFilial(cdEmp, codigoFilial, chave);

        if (valor != null && !valor.isEmpty()) {
            // Only an Integer default triggers conversion: "12" with default 0 gives 12, while
            // "abc" or " 12" gives 0. For any other default, including null, the raw string goes
            // back through an unchecked cast, so T must accept a String.
            if (defaultValue instanceof Integer) {
                try {
                    return (T) Integer.valueOf(valor);
                } catch (NumberFormatException e) {
                    return defaultValue;
                }

            }
            return (T) valor;
        } else {
            return defaultValue;
        }

    }


    /**
     * Altera parâmetros por empresa
     * @param cdEmp codigo da empresa
     * @param chave chave que será alterada
     * @param valor valor que será atualizado
     * @throws RetornoException
     */
    public void setParamEmpresa(int cdEmp, String chave, String valor) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();

            sql.append("UPDATE PRC_EMP_CONFIG " +
                    "SET VALOR = ? " +
                    "WHERE CD_EMP = ? AND CD_CHAVE = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setString(1, valor);
            pstmt.setInt(2, cdEmp);
            pstmt.setString(3, chave);

            // No row is created when the key is missing for the company; the update then changes
            // nothing, silently.
            pstmt.executeUpdate();

        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "alterar parâmetros do sistema para empresa"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }
    /**
     * Recupera parâmetros por empresa.
     * @param cdEmp codigo da empresa
     * @param chave chave que será consultada
     * @throws RetornoException
     */
    public String getParamEmpresa(int cdEmp, String chave) throws RetornoException {
        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();

            sql.append("SELECT ISNULL((SELECT VALOR FROM PRC_EMP_CONFIG WHERE CD_EMP = ? AND CD_CHAVE = ?),'') VALOR");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setString(2, chave);

            resultSet = pstmt.executeQuery();

            return resultSet.next() ? resultSet.getString("VALOR") : null;

        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "consultar parâmetros do sistema para empresa"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public <T> T getParamEmpresa(int cdEmp, String chave, T defaultValue) throws RetornoException {
        String valor = getParamEmpresa(cdEmp, chave);

        if (valor != null && !valor.isEmpty()) {
            // Same conversion rules as the branch variant, reading the company table.
            if (defaultValue instanceof Integer) {
                try {
                    return (T) Integer.valueOf(valor);
                } catch (NumberFormatException e) {
                    return defaultValue;
                }

            }
            return (T) valor;
        } else {
            return defaultValue;
        }

    }

    public boolean existeParamEquals(int cdEmp, String chave, String defaultValue) throws RetornoException {
        return existeParamEquals(cdEmp, chave, defaultValue, false);
    }

    /**
     * Valida se o parâmetro no banco é igual ao valor passado
     *
     * @throws RetornoException
     */
    public boolean existeParamEquals(int cdEmp, String chave, String defaultValue, boolean ignoreCase) throws RetornoException {
        String valor = getParamEmpresa(cdEmp, chave);

        // A missing or empty value always gives false, even when defaultValue is "".
        if (valor != null && !valor.isEmpty()) {
            if (ignoreCase) {
                return valor.equalsIgnoreCase(defaultValue);
            }

            // A null defaultValue never matches.
            return valor.equals(defaultValue);
        }

        return false;
    }


    public boolean existeParamFilialEquals(int cdEmp, int cdFilial, String chave, String defaultValue) throws RetornoException {
        return existeParamFilialEquals(cdEmp, cdFilial, chave, defaultValue, false);
    }

    /**
     * Valida se o parâmetro no banco para a filial informada é igual ao valor passado.
     * Este método realiza somente busca dos parâmetros por filial
     *
     * @param cdEmp codigo da empresa
     * @param cdFilial codigo da filial
     * @param chave chave do parâmetro
     * @param defaultValue valor a ser comparado
     * @throws RetornoException
     */
    public boolean existeParamFilialEquals(int cdEmp, int cdFilial, String chave, String defaultValue, boolean ignoreCase) throws RetornoException {
        // Reads the branch table only; there is no fallback to the company value.
        String valor = getParamFilial(cdEmp, cdFilial, chave);

        if (valor != null && !valor.isEmpty()) {
            if (ignoreCase) {
                return valor.equalsIgnoreCase(defaultValue);
            }

            return valor.equals(defaultValue);
        }

        return false;
    }
}
