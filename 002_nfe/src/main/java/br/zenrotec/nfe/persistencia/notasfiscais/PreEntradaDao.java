/*
 * Links an incoming invoice to a pre-entry control code. Any identical link is deleted first in
 * the same batch, so repeated calls leave a single row. It uses the main connection of the
 * inherited conexao and wraps any SQLException in a RetornoException with a fixed message.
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

public class PreEntradaDao extends ObjetoDAO {

    public PreEntradaDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Adiciona a nota de entrada pendente a uma pré-entrada
     *
     * @param nfe
     * @throws RetornoException
     */
    public void addPreEntrada(NotaFiscal nfe) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Supplies the invoice code for both statements. It is read before the try block, so an
        // exception thrown here is not wrapped in RetornoException.
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            // The DELETE matches all four key columns, including CD_CTR_PRE_ENTRADA, so it clears
            // only an identical link. A link of the same invoice to a different pre-entry stays in
            // place, so one invoice can end up tied to several pre-entries.
            sql.append("DELETE FROM EST_NF_ENT_PRE_ENTRADA_EST_NF_ENT WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? AND CD_CTR_PRE_ENTRADA = ? ;");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_PRE_ENTRADA_EST_NF_ENT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_CTR_PRE_ENTRADA]) ");
            sql.append("VALUES      (?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // Parameters 1 to 4 fill the DELETE and 5 to 8 the INSERT, with the same four values
            // in the same order. The control code is bound as long in both.
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, cnf.getCdNf());
            pstmt.setLong(4, nfe.getCdCtrPreEntrada());

            pstmt.setInt(5, nfe.getCdEmp());
            pstmt.setInt(6, nfe.getCdFilial());
            pstmt.setInt(7, cnf.getCdNf());
            pstmt.setLong(8, nfe.getCdCtrPreEntrada());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possivel vincular a nota fiscal de entrada a pre-entrada", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
