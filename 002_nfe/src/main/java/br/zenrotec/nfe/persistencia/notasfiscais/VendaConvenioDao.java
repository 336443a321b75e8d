package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.RcVdConv;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Records a convênio sale as one or more installments in RC_VD_CONV and links each installment to
 * the invoice table EST_NF_SAI_RC_VD_CONV.
 */
public class VendaConvenioDao extends ObjetoDAO {

    public VendaConvenioDao(final IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Only the first item of the list drives the split. It always returns true, and failures
     * surface as RetornoException. An empty list does nothing.
     */
    public boolean incluirVendaConvenio(List<RcVdConv> rcVdConvs) throws RetornoException {
        if (!rcVdConvs.isEmpty()) {
            RcVdConv rcVdConv = rcVdConvs.get(0);
            List<RcVdConv> newRcVdConvs = new ArrayList<RcVdConv>();
            BigDecimal saldo = rcVdConv.getVlrConv();
            BigDecimal vlrParc = BigDecimal.ZERO;

            // verifica parcelas
            if (rcVdConv.getParc() == 0) {
                // A count of zero is treated as one installment, so the loop runs once and the
                // division below never divides by zero.
                rcVdConv.setParc(1);
            }
            try {
                for (int parcelas = 1; parcelas <= rcVdConv.getParc(); parcelas++) {
                    Calendar calendar = Calendar.getInstance();

                    // Each installment is a fresh copy of the first input item, so setting its
                    // value, date and number leaves that item unchanged. Any other items in the
                    // input list are ignored.
                    RcVdConv parcela = this.getParcela(rcVdConv);
                    Date dtVenda = Utils.formatoDataSimples.parse(parcela.getDtVd());

                    // Each installment is the total divided by the installment count, rounded to 2
                    // places with HALF_EVEN. For example, 100.00 over 3 gives 33.33 each and
                    // leaves 0.01 in saldo.
                    vlrParc = rcVdConv.getVlrConv().divide(new BigDecimal(rcVdConv.getParc()), 2, RoundingMode.HALF_EVEN);
                    parcela.setVlrConv(vlrParc);
                    saldo = saldo.subtract(vlrParc);

                    calendar.setTime(dtVenda);
                    // The first installment closes in the sale month and each later one a month
                    // further on. Calendar clamps to the end of the month, so a sale on 31 Jan
                    // closes its second installment at the end of February. The extension days are
                    // added after that.
                    calendar.add(Calendar.MONTH, parcelas - 1);
                    calendar.add(Calendar.DAY_OF_MONTH, parcela.getQtProrrog());
                    parcela.setDtFecha(calendar.getTime());
                    parcela.setParc(parcelas);
                    newRcVdConvs.add(parcela);
                }
            }
            catch (ParseException ex) {
                // A bad sale date aborts before anything is inserted.
                throw new RetornoException("Data de venda invalida." + ex.getMessage());
            }
            // a última parcela recebe a diferença do arredondamento
            RcVdConv ultimaparcela = newRcVdConvs.get(rcVdConv.getParc() - 1);
            ultimaparcela.setVlrConv(ultimaparcela.getVlrConv().add(saldo));

            rcVdConvs = newRcVdConvs;

            if (rcVdConvs.size() > 1) {
                this.incluirParcelasConvenio(rcVdConvs);
            }
            else {
                this.incluirParcelaConvenio(rcVdConvs.get(0));
            }
            // This must run after the inserts, because the link uses the CD_CTR that each insert
            // returned.
            for (RcVdConv parcelaConv : rcVdConvs) {
                this.incluirVinculoNF(parcelaConv);
            }
        }
        return true;
    }

    private void incluirParcelaConvenio(final RcVdConv rcVdConv) throws RetornoException {
        Connection con = null;
        StringBuffer str = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmtc = null;
        ResultSet resultSet = null;
        try {
            con = this.conexao.getConexaoPrincipal();
            str = new StringBuffer();
            str.append("DECLARE @CD_CTR INT; ");
            // The next CD_CTR is the company's highest plus one, or 1 when the company has no
            // rows. For example, a highest value of 41 gives 42. Parameters 1 and 2 both receive
            // the company code.
            str.append("SET @CD_CTR = (SELECT ISNULL(MAX(CD_CTR),0) + 1 FROM RC_VD_CONV WHERE CD_EMP= ?); ");
            str.append("INSERT INTO RC_VD_CONV ");
            str.append("            (CD_EMP, CD_CTR, CD_FILIAL, CD_CX, NR_ECF, CD_CLI, DT_VD, DT_FECHA, ");
            str.append("             VLR_CONV, ST_FECHVD_CONV, CD_USU, DT_CAD, DT_ATUAL, TP_LANC, ");
            str.append("             NR_AUTORIZACAO, PARC, CD_CONV, FLAG_CONV_AFASTADO, ORIG_CONS, QTD_DIAS_PRORROG, APLICACAO) ");
            str.append("VALUES      (?, @CD_CTR, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            // The final select returns the new CD_CTR, which is why the batch runs through
            // executeQuery.
            str.append("             ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ; select @CD_CTR CD_CTR;");

            pstmt = con.prepareStatement(str.toString());
            pstmtc = con.prepareCall("{call P_ATUALIZA_SALDO_CONVENIADO(?)}");

            Date dtVenda = null;
            try {
                dtVenda = Utils.formatoDataSimples.parse(rcVdConv.getDtVd());
            }
            catch (ParseException ex) {
                // Wrapped as SQLException so the handler below reports it as a RetornoException.
                throw new SQLException(ex);
            }
            pstmt.setInt(1, rcVdConv.getCdEmp());
            pstmt.setInt(2, rcVdConv.getCdEmp());
            pstmt.setInt(3, rcVdConv.getCdFilial());
            pstmt.setInt(4, rcVdConv.getCdCx());
            pstmt.setInt(5, rcVdConv.getNrEcf());
            pstmt.setInt(6, rcVdConv.getCdCli());
            pstmt.setTimestamp(7, super.toTimestamp(dtVenda));
            pstmt.setTimestamp(8, super.toTimestamp(rcVdConv.getDtFecha()));
            pstmt.setBigDecimal(9, rcVdConv.getVlrConv());
            pstmt.setInt(10, rcVdConv.getStFechvdConv());
            pstmt.setInt(11, rcVdConv.getCdUsu());
            pstmt.setTimestamp(12, super.toTimestamp(rcVdConv.getDtCad()));
            pstmt.setTimestamp(13, super.toTimestamp(rcVdConv.getDtAtual()));
            pstmt.setInt(14, rcVdConv.getTpLanc());
            pstmt.setString(15, rcVdConv.getNrAutorizacao());
            pstmt.setInt(16, rcVdConv.getParc());
            pstmt.setInt(17, rcVdConv.getCdConv());
            pstmt.setInt(18, rcVdConv.getFlagConvAfastado());
            pstmt.setInt(19, 1);// origem da consulta
            pstmt.setInt(20, rcVdConv.getQtProrrog());
            pstmt.setString(21, rcVdConv.getAplicacao());

            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                rcVdConv.setCdCtr(resultSet.getInt("CD_CTR"));
            }
            // The balance procedure runs only after the row is inserted.
            pstmtc.setInt(1, rcVdConv.getCdCli());
            pstmtc.execute();
        }
        catch (SQLException ex) {
            throw new RetornoException("cadastrar parcelas de recebimento convênio", ex);
        }
        finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void incluirVinculoNF(final RcVdConv rcVdConv) throws RetornoException {
        Connection con = null;
        StringBuffer str = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            con = this.conexao.getConexaoPrincipal();
            str = new StringBuffer();
            str.append("INSERT INTO EST_NF_SAI_RC_VD_CONV ");
            str.append("            (CD_EMP, CD_FILIAL, CD_NF, CD_CTR) ");
            str.append("VALUES      (?, ?, ?, ? ) ;");

            pstmt = con.prepareStatement(str.toString());

            pstmt.setInt(1, rcVdConv.getCdEmp());
            pstmt.setInt(2, rcVdConv.getCdFilial());
            // CD_NF receives the installment's NR_ECF value.
            pstmt.setInt(3, rcVdConv.getNrEcf());
            pstmt.setInt(4, rcVdConv.getCdCtr());
            pstmt.execute();
        }
        catch (SQLException ex) {
            throw new RetornoException("cadastrar vinculo debito de convênio com nota fiscal", ex);
        }
        finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * One statement is reused per installment, and each execution assigns its own CD_CTR.
     */
    private void incluirParcelasConvenio(final List<RcVdConv> rcVdConvs) throws RetornoException {
        Connection con = null;
        StringBuffer str = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmtc = null;
        ResultSet resultSet = null;
        try {
            con = this.conexao.getConexaoPrincipal();
            str = new StringBuffer();
            str.append("DECLARE @CD_CTR INT; ");
            str.append("SET @CD_CTR = (SELECT ISNULL(MAX(CD_CTR),0) + 1 FROM RC_VD_CONV WHERE CD_EMP=? ); ");
            str.append("INSERT INTO RC_VD_CONV ");
            str.append("            (CD_EMP, CD_CTR, CD_FILIAL, CD_CX, NR_ECF, CD_CLI, DT_VD, DT_FECHA, ");
            str.append("             VLR_CONV, ST_FECHVD_CONV, CD_USU, DT_CAD, DT_ATUAL, TP_LANC, ");
            str.append("             NR_AUTORIZACAO, PARC, CD_CONV, FLAG_CONV_AFASTADO, ORIG_CONS, QTD_DIAS_PRORROG, APLICACAO) ");
            str.append("VALUES      (?, @CD_CTR, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            str.append("             ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ; select @CD_CTR CD_CTR;");

            pstmt = con.prepareStatement(str.toString());
            pstmtc = con.prepareCall("{call P_ATUALIZA_SALDO_CONVENIADO(?)}");
            int cdClient = 0;
            for (RcVdConv rcVdConv : rcVdConvs) {
                Date dtVenda = null;
                try {
                    dtVenda = Utils.formatoDataSimples.parse(rcVdConv.getDtVd());
                }
                catch (ParseException ex) {
                    throw new SQLException(ex);
                }
                pstmt.setInt(1, rcVdConv.getCdEmp());
                pstmt.setInt(2, rcVdConv.getCdEmp());
                pstmt.setInt(3, rcVdConv.getCdFilial());
                pstmt.setInt(4, rcVdConv.getCdCx());
                pstmt.setInt(5, rcVdConv.getNrEcf());
                pstmt.setInt(6, rcVdConv.getCdCli());
                pstmt.setTimestamp(7, super.toTimestamp(dtVenda));
                pstmt.setTimestamp(8, super.toTimestamp(rcVdConv.getDtFecha()));
                pstmt.setBigDecimal(9, rcVdConv.getVlrConv());
                pstmt.setInt(10, rcVdConv.getStFechvdConv());
                pstmt.setInt(11, rcVdConv.getCdUsu());
                pstmt.setTimestamp(12, super.toTimestamp(rcVdConv.getDtCad()));
                pstmt.setTimestamp(13, super.toTimestamp(rcVdConv.getDtAtual()));
                pstmt.setInt(14, rcVdConv.getTpLanc());
                pstmt.setString(15, rcVdConv.getNrAutorizacao());
                pstmt.setInt(16, rcVdConv.getParc());
                pstmt.setInt(17, rcVdConv.getCdConv());
                pstmt.setInt(18, rcVdConv.getFlagConvAfastado());
                pstmt.setInt(19, 1);// origem da consulta
                pstmt.setInt(20, rcVdConv.getQtProrrog());
                pstmt.setString(21, rcVdConv.getAplicacao());

                resultSet = pstmt.executeQuery();
                if (resultSet.next()) {
                    rcVdConv.setCdCtr(resultSet.getInt("CD_CTR"));
                }
                // The balance procedure is called once after the loop, with the client of the last
                // installment. Every installment is copied from one source, so they all share that
                // client.
                cdClient = rcVdConv.getCdCli();
            }
            pstmtc.setInt(1, cdClient);
            pstmtc.execute();
        }
        catch (SQLException ex) {
            throw new RetornoException("cadastrar parcelas de recebimento convênio", ex);
        }
        finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Copies every field, including CD_CTR, which the insert later overwrites with the generated
     * number.
     */
    private RcVdConv getParcela(final RcVdConv rcVdConv) {

        RcVdConv vdConv = new RcVdConv();

        vdConv.setCdCli(rcVdConv.getCdCli());
        vdConv.setCdConv(rcVdConv.getCdConv());
        vdConv.setCdCtr(rcVdConv.getCdCtr());
        vdConv.setCdCx(rcVdConv.getCdCx());
        vdConv.setCdEmp(rcVdConv.getCdEmp());
        vdConv.setCdFilial(rcVdConv.getCdFilial());
        vdConv.setCdUsu(rcVdConv.getCdUsu());
        vdConv.setDtAtual(rcVdConv.getDtAtual());
        vdConv.setDtCad(rcVdConv.getDtCad());
        vdConv.setDtFecha(rcVdConv.getDtFecha());
        vdConv.setDtVd(rcVdConv.getDtVd());
        vdConv.setFlagConvAfastado(rcVdConv.getFlagConvAfastado());
        vdConv.setNrAutorizacao(rcVdConv.getNrAutorizacao());
        vdConv.setNrEcf(rcVdConv.getNrEcf());
        vdConv.setParc(rcVdConv.getParc());
        vdConv.setStFechvdConv(rcVdConv.getStFechvdConv());
        vdConv.setTpLanc(rcVdConv.getTpLanc());
        vdConv.setVlrConv(rcVdConv.getVlrConv());
        vdConv.setQtProrrog(rcVdConv.getQtProrrog());
        vdConv.setAplicacao(rcVdConv.getAplicacao());
        return vdConv;
    }
}
