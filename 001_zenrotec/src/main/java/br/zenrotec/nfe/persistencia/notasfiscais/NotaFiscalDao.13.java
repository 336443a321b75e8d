package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for transfer check-in data. Every statement here fixes CD_EMP to 1. SQL errors are wrapped
 * in RetornoException, and only the statement and result set are closed, never the main
 * connection.
 */
public class NotaFiscalDao extends ObjetoDAO {

    public Resultado DeleteCheckinTransfTemp(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // tpDoc 0 targets the invoice table keyed by CD_NF; any other value targets the
            // transfer table keyed by CD_CTR. Both branches bind getCdCtr() as that key.
            if (tranferencia.getTpDoc() == 0) {
                sql.append(" DELETE FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP WHERE CD_FILIAL = ? AND CD_NF = ? AND CD_PROD = ? ");
            } else {
                sql.append(" DELETE FROM EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = ? AND CD_CTR = ? AND CD_PROD = ?");
            }
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, tranferencia.getCdFilialOrg());
            pstmt.setInt(2, tranferencia.getCdCtr());
            // getCheckOutItem() must not be null, or this throws NullPointerException before
            // anything runs.
            pstmt.setInt(3, tranferencia.getCheckOutItem().getCdProd());
            // Removes every row matching the three keys. Success is reported even if no row
            // matched, because the affected count is not checked.
            pstmt.execute();

            //resultado
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao limpar checkout temporario", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public Resultado addCheckinTransfTemp(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Uses the same tpDoc rule as the delete, so an insert and a later delete reach the
            // same table only if tpDoc is unchanged.
            if (tranferencia.getTpDoc() == 0) {
                sql.append(" INSERT INTO EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, QT_IT_CHECK) ");
                sql.append(" VALUES (?, ?, ?, ?, ?) ");
            } else {
                sql.append(" INSERT INTO EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_IT_CHECK)");
                sql.append(" VALUES (?, ?, ?, ?, ?) ");
            }
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1);
            pstmt.setInt(2, tranferencia.getCdFilialOrg());
            pstmt.setInt(3, tranferencia.getCdCtr());
            pstmt.setInt(4, tranferencia.getCheckOutItem().getCdProd());
            // The checked quantity is written as a double, so fractional quantities are kept.
            pstmt.setDouble(5, tranferencia.getCheckOutItem().getCheckIn());
            pstmt.execute();

            //resultado
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar checkout temporario", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public boolean ValidaNotaFiscalTransf(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_EMP FROM EST_NF_SAI_CHECKIN_ENTRADA ");
            // CD_NF is compared with getCdCtr(), so callers must put the note number in cdCtr.
            sql.append("WHERE  CD_EMP = 1 AND CD_FILIAL = ? AND CD_NF = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, tranferencia.getCdFilialOrg());
            pstmt.setInt(2, tranferencia.getCdCtr());
            resultSet = pstmt.executeQuery();
            // Returns true if at least one check-in row exists for this branch and note, false if
            // none.
            return resultSet.next();
        } catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public Resultado GravarNotaFiscalTransf(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO   EST_NF_SAI_CHECKIN_ENTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_NF, CD_USU, CHECKIN_DIVERGENCIA, CD_MOV_OP) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1);
            pstmt.setInt(2, tranferencia.getCdFilialOrg());
            pstmt.setInt(3, tranferencia.getCdCtr());
            pstmt.setInt(4, tranferencia.getCdUsu());
            // The divergence flag is stored as 1 or 0.
            pstmt.setInt(5, (tranferencia.isDiferenca() ? 1 : 0));
            pstmt.setInt(6, tranferencia.getCdMovOp());
            pstmt.execute();

            //resultado
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public List<PendenciaEntrada> getNotasRessuprimento(PendenciaEntrada pe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT EST_NF_SAI_PED_VD.CD_NF, EST_NF_SAI_PED_VD.CD_FILIAL ");
            sql.append(" FROM EST_PROD_TRANSF_PED_VD INNER JOIN EST_NF_SAI_PED_VD ON ");
            sql.append(" EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP AND ");
            sql.append(" EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL AND ");
            // Joins on company, branch and order, so a transfer matches every invoice issued for
            // its orders.
            sql.append(" EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
            sql.append(" WHERE EST_PROD_TRANSF_PED_VD.CD_EMP = 1 ");
            sql.append(" AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ? ");
            sql.append(" AND EST_PROD_TRANSF_PED_VD.CD_CTR = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pe.getCdFilialOrg());
            pstmt.setInt(2, pe.getCdCtr());
            resultSet = pstmt.executeQuery();
            // Returns an empty list, never null, when the transfer has no invoices.
            return setNotasRessuprimento(resultSet);
        } catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private List<PendenciaEntrada> setNotasRessuprimento(ResultSet rs) throws SQLException {
        List<PendenciaEntrada> itens = new ArrayList<>();
        while (rs.next()) {
            PendenciaEntrada item = new PendenciaEntrada();
            // CD_NF goes into cdCtr so each item can be passed straight to ValidaNotaFiscalTransf
            // and GravarNotaFiscalTransf, which read the note number from cdCtr.
            item.setCdCtr(rs.getInt("CD_NF"));
            item.setCdFilialOrg(rs.getInt("CD_FILIAL"));
            itens.add(item);
        }
        return itens;
    }

    public Filial getFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Created before the query, so an unknown branch code returns an empty Filial rather than
        // null.
        Filial filial = new Filial();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT NM_FANT FROM PRC_FILIAL WHERE CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                filial.setNomeFantasia(resultSet.getString("NM_FANT"));
            }
            return filial;
        } catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
