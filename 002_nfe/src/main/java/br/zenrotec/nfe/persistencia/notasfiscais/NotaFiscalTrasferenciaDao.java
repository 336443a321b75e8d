/*
 * Records, in one insert, which outgoing transfer invoice an incoming invoice came from. It uses
 * the main connection from the inherited conexao and wraps any SQLException in a RetornoException
 * with a fixed message.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NotaFiscalTrasferenciaDao extends ObjetoDAO {

    public NotaFiscalTrasferenciaDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * vincular a Nota Fiscal de Entrada com a Nota Fiscal de Saida da
     * transferencia
     *
     * @param nf
     * @throws RetornoException
     */
    public void vincularNotaSaidaTransf(NotaFiscal nf) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Taken before the try block, so an exception thrown by this call is not wrapped in
        // RetornoException.
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_EST_NF_SAI_TRANSF ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FIL_DEST, ");
            sql.append("             CD_FIL_ORIG, ");
            sql.append("             CD_NF_SAI, ");
            sql.append("             CD_NF_ENT) ");
            sql.append("VALUES     (?, ?, ?, ?, ?) ");


            pstmt = connection.prepareStatement(sql.toString());

            // Column mapping: CD_FIL_DEST takes the invoice's own branch and CD_FIL_ORIG the
            // branch of the outgoing invoice. CD_NF_SAI takes the value of getCdCtrDanfeProvisorio
            // and CD_NF_ENT the invoice code from the credit record. The two middle values are
            // bound as long, the others as int.
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdFilialNfSai());
            pstmt.setLong(4, nf.getCdCtrDanfeProvisorio());
            pstmt.setInt(5, cnf.getCdNf());
            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possivel vincular a nota fiscal de entrada com a transferência de origem", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
