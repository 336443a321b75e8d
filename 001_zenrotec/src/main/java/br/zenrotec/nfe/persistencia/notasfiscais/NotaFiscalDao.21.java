package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes NF-e lot rows and DANFE file blobs. Every method turns SQLException into RetornoException
 * carrying the note number, and always closes the statement in finally.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Records the note in lot idLote on the main connection. nf must have non-null NfeInfo,
     * CreditoNotaFiscal and MovimentoOperacao. A null one throws a NullPointerException, which the
     * SQLException catch does not wrap.
     */
    public void addEstNfNfeLoteNota(NotaFiscal nf, int idLote, byte[] xml) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // The NFE..table form names the NFE database with the default schema, so the insert
            // does not depend on which database the main connection is using.
            sql.append("INSERT INTO NFE..EST_NF_NFE_LOTE_NOTA ");
            sql.append("            (ID_LOTE, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             TP_MOV, ");
            sql.append("             CHAVE_NFE, ");
            sql.append("             STS_NOTA, ");
            sql.append("             DS_MOTIVO, ");
            sql.append("             NNF, ");
            sql.append("             ARQ_XML) ");
            // STS_NOTA is fixed to 1 in the SQL, so only eight placeholders are bound below. Keep
            // the setter indexes in step with the column list.
            sql.append("VALUES     (?,?,?,?,?,1,?,?,?); ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, idLote);
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, cnf.getCdNf());
            pstmt.setInt(4, nf.getMovimentoOperacao().getTpMov());
            pstmt.setString(5, nfeInfo.getNrAutorizador());
            pstmt.setInt(6, nfeInfo.getcStat());
            pstmt.setInt(7, cnf.getNrNf());
            pstmt.setBytes(8, xml);

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar lote Nota para NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Stores the entry file on the Arquivos connection, which is separate from the one
     * addEstNfNfeLoteNota uses. NfeInfo is not read here.
     */
    public void addEntArqDanfe(NotaFiscal nf, byte[] xml) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoArquivos();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_ARQ_DANFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ARQUIVO_DANFE, ");
            sql.append("             DT_CAD) ");
            // Style 112 gives the database server's date as yyyymmdd, which is 8 characters padded
            // to CHAR(10). The JVM clock is not used.
            sql.append("VALUES     (?,?,?,?,CONVERT(CHAR(10),GETDATE(),112)); ");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBytes(4, xml);

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar XML de Entrada na base Arquivos - NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Works like addEntArqDanfe for exit notes, but it also fills CD_NFE_LOTE, so nf's NfeInfo
     * must be non-null.
     */
    public void addSaiArqDanfe(NotaFiscal nf, byte[] xml) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoArquivos();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_ARQ_DANFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ARQUIVO_DANFE, ");
            sql.append("             DT_CAD, ");
            sql.append("             CD_NFE_LOTE) ");
            sql.append("VALUES     (?,?,?,?,CONVERT(CHAR(10),GETDATE(),112),?); ");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBytes(4, xml);
            pstmt.setInt(5, nfeInfo.getCdNfeLote());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar XML de Saída na base Arquivos - NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
