/*
 * Loads a company's registration data, optionally with one branch, together with its key/value
 * configuration parameters. getEmpresaFilial and getEmpresa each run a query, build an Empresa
 * from the first row, then call getParEmpresa, whose rows mapear turns into ParEmpresa fields by
 * reflection, and finally copy the company UF into that ParEmpresa as UfMed. SQL failures are
 * wrapped in RetornoException with text built from the msg template, and statements are closed in
 * finally through the inherited fecharCursores.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Empresa;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.ParEmpresa;
import br.zenrotec.util.Utils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CadastraEmpresa extends ObjetoDAO {

    /**
     * Template whose {acao} placeholder is replaced per method; with "obter dados da" it reads
     * "Não foi possível obter dados da empresa".
     */
    String msg = "Não foi possível {acao} empresa";

    public CadastraEmpresa(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Reads at most the first row: returns null when the result is empty, and otherwise builds the
     * Empresa and its Filial from that same row, so the query must project every column both
     * mappers read.
     */
    private static Empresa setObjetoEmpresa(ResultSet rs)
            throws SQLException, RetornoException {

        Empresa empresa = null;

        if (rs.next()) {
            empresa = new Empresa();
            empresa.setCdEmp(rs.getInt("cd_emp"));
            empresa.setNmFant(rs.getString("nm_fant"));
            empresa.setRzEmp(rs.getString("rz_emp"));
            empresa.setFilial(setObjetoFilial(rs));

            // JDBC getBoolean and getInt give false and 0 for SQL NULL, so a missing flag reads as
            // off.
            empresa.setFlagTransfOrc(rs.getBoolean("FLAG_TRANSF_ORC"));
            empresa.setFlagNumrCartaoFidelidade(rs.getInt("flag_pesq_cartao_fidel"));

            empresa.setDescontoVerbaEmPrecoDeOferta(rs.getInt("FLAG_N_DESC_VRB_PRC_OFERTA"));

            empresa.setUfEmpresa(rs.getString("UF"));
        }

        return empresa;
    }

    /**
     * Never returns null; NULL numeric columns come back as 0 or 0.0, and FLAG_DESC_VLR counts as
     * true only when it equals exactly 1.
     */
    private static Filial setObjetoFilial(ResultSet rs) throws SQLException {

        Filial filial = new Filial();
        filial.setCdEmp(rs.getInt("cd_emp"));
        filial.setCdFilial(rs.getInt("cd_filial"));
        filial.setNomeFantasia(rs.getString("fant_filial"));
        filial.setCnpj(rs.getString("CGC"));
        filial.setSenhaUsuFarmaciaPopular(rs.getString("SENHA_USU_FARMACIA_POPULAR"));
        filial.setNmUsuFarmaciaPopular(rs.getString("NM_USU_FARMACIA_POPULAR"));
        // ENDERECO is the alias built in getEmpresaFilial's SELECT by concatenating street,
        // district, city and UF; JDBC matches column labels case-insensitively.
        filial.setEndFililal(rs.getString("ENDERECO"));
        filial.setFlagDescVlr(rs.getInt("FLAG_DESC_VLR") == 1);
        filial.setVlrVendDesc(rs.getDouble("VLR_VENDA_DESC"));
        filial.setPercDescVenda(rs.getDouble("PERC_DESC_VENDA"));
        filial.setCnpjFarmaciaPopular(rs.getString("CNPJ_FARMACIA_POPULAR"));
        filial.setBlqDescPgtoPrazo(rs.getInt("BLQ_DESC_PGTO_PRAZO"));
        filial.setSenhaUsuPharmaLink(rs.getString("SENHA_USU_PHARMALINK"));

        return filial;
    }

    /**
     * Loads company cdEmp with branch cdFilial. A missing row is turned into an SQLException so it
     * leaves through the same catch, as a RetornoException whose cause carries the "Filial ... não
     * encontrada" text.
     */
    public Empresa getEmpresaFilial(int cdEmp, int cdFilial) throws RetornoException {

        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();

            sql.append(" select prc_emp.cd_emp, prc_emp.rz_emp, prc_emp.nm_fant, ");
            sql.append(" prc_filial.cgc, prc_filial.cd_filial, ");
            sql.append(" prc_filial.rz_filial, prc_filial.nm_fant as fant_filial");
            sql.append(" ,NM_USU_FARMACIA_POPULAR,SENHA_USU_FARMACIA_POPULAR, SENHA_USU_PHARMALINK,");
            sql.append(" END_FILILAL+', '+Bairro+', '+ds_cid+'-'+UF Endereco, UF,FLAG_TRANSF_ORC,flag_pesq_cartao_fidel");
            sql.append(" ,FLAG_DESC_VLR, VLR_VENDA_DESC, PERC_DESC_VENDA,CNPJ_FARMACIA_POPULAR,FLAG_N_DESC_VRB_PRC_OFERTA");
            sql.append(" ,BLQ_DESC_PGTO_PRAZO, NR_BIN_CARTAO ");
            sql.append(" from prc_emp ");
            sql.append(" LEFT JOIN prc_filial on prc_emp.cd_emp = prc_filial.cd_emp ");
            sql.append(" LEFT JOIN glb_cid ON prc_filial.cd_cid=glb_cid.cd_cid ");
            // Conditions on prc_filial columns drop rows where the LEFT JOIN found no branch, and
            // only branches with filial_mtz equal to 0 are returned.
            sql.append(" where prc_filial.filial_mtz=0 and prc_emp.cd_emp = ? and prc_filial.cd_filial = ?");
            sql.append(" order by prc_emp.cd_emp, prc_filial.cd_filial");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            resultSet = pstmt.executeQuery();

            Empresa empresa = setObjetoEmpresa(resultSet);

            if (empresa == null) {
                throw new SQLException(
                        "Filial "
                        + cdFilial
                        + " não encontrada!\nPor favor solicite ao departamento de TI que verifique o cadastro.");
            }

            empresa.setParEmpresa(getParEmpresa(empresa.getCdEmp()));
            // Must follow setParEmpresa: getParEmpresa builds a fresh ParEmpresa, so UfMed has to
            // be set on the object actually attached.
            empresa.getParEmpresa().setUfMed(empresa.getUfEmpresa());
            return empresa;
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter dados da"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads only the company row, with UF taken from its city; returns null when the code is
     * unknown, and then no parameters are loaded. No Filial is set here.
     */
    public Empresa getEmpresa(int codigoEmpresa) throws RetornoException {

        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            // a.* must include nm_fant, rz_emp, FLAG_TRANSF_ORC and flag_pesq_cartao_fidel,
            // because the reads below fail with SQLException on a missing column.
            sql.append("SELECT a.*, b.UF FROM PRC_EMP a LEFT JOIN glb_cid b ON a.cd_cid=b.cd_cid  WHERE CD_EMP = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, codigoEmpresa);
            resultSet = pstmt.executeQuery();
            Empresa empresa = null;

            if (resultSet.next()) {
                empresa = new Empresa();
                empresa.setCdEmp(resultSet.getInt("cd_emp"));
                empresa.setNmFant(resultSet.getString("nm_fant"));
                empresa.setRzEmp(resultSet.getString("rz_emp"));

                empresa.setFlagTransfOrc(resultSet.getBoolean("FLAG_TRANSF_ORC"));
                empresa.setFlagNumrCartaoFidelidade(resultSet.getInt("flag_pesq_cartao_fidel"));

                empresa.setUfEmpresa(resultSet.getString("UF"));
                empresa.setParEmpresa(getParEmpresa(empresa.getCdEmp()));
                empresa.getParEmpresa().setUfMed(empresa.getUfEmpresa());
            }
            return empresa;
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter dados da"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns a ParEmpresa built from every PRC_EMP_CONFIG row for cdEmp; with no rows it is a
     * default-valued object, never null.
     */
    public ParEmpresa getParEmpresa(int cdEmp) throws RetornoException {

        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            sql.append("SELECT CD_CHAVE, VALOR FROM PRC_EMP_CONFIG WHERE CD_EMP = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            resultSet = pstmt.executeQuery();
            return mapear(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(msg.replace("{acao}", "obter parâmetros de configuração da"), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Each CD_CHAVE is converted to camel case with "_" as separator, matched to a declared field
     * of ParEmpresa, and its VALOR cast to that field's type and passed to the setter. Null or
     * empty values are skipped, leaving the field's default; if a key repeats, the last row read
     * wins, and the query has no ORDER BY.
     */
    private ParEmpresa mapear(ResultSet rs) throws SQLException {
        ParEmpresa parEmpresa = new ParEmpresa();
        while (rs.next()) {
            String nomeParametro = rs.getString("CD_CHAVE");
            String valorParametro = rs.getString("VALOR");
            if (valorParametro != null && !valorParametro.isEmpty()) {
                try {
                    String campo = Utils.getCamelCase(nomeParametro, "_");
                    Class<?> tipo = ParEmpresa.class.getDeclaredField(campo).getType();
                    Method metodo = Utils.getSetMetodo(campo, ParEmpresa.class, tipo);
                    metodo.invoke(parEmpresa, Utils.cast(tipo, valorParametro));
                } catch (Exception e) {
                    // parâmetro sem atributo correspondente ou com valor inválido é ignorado
                }
            }
        }
        return parEmpresa;

    }

}
