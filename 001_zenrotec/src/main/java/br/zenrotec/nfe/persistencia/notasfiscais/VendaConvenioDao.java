/*
 * Splits a convênio sale record into installments and stores each as a RC_VD_CONV row.
 * incluirVendaConvenio takes the first record, makes one copy per installment through getParcela,
 * and gives each copy an even share of the value and its own due date. It reserves a CD_CTR number
 * for every installment. It then inserts them with incluirParcelasConvenio when there are several,
 * or incluirParcelaConvenio when there is one, and links each to a nota fiscal through
 * incluirVinculoNF. Every statement runs on the connection returned by
 * conexao.getConexaoPrincipal().
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.RcVdConv;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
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

public class VendaConvenioDao extends ObjetoDAO {

    public VendaConvenioDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Builds, numbers and stores the installments of one sale and returns true whenever it
     * finishes. Any parse or SQL failure surfaces as a RetornoException.
     */
    public boolean incluirVendaConvenio(List<RcVdConv> rcVdConvs) throws RetornoException {

        // An empty list skips all work and still returns true.
        if (!rcVdConvs.isEmpty()) {
            // Only the first element is read; it serves as the template for every installment, and
            // any further elements are ignored.
            RcVdConv rcVdConv = rcVdConvs.get(0);
            List<RcVdConv> newRcVdConvs = new ArrayList<>();
            // saldo starts at the full value and drops by each rounded share, so what is left
            // after the loop is the rounding remainder.
            BigDecimal saldo = rcVdConv.getVlrConv();
            BigDecimal vlrParc = BigDecimal.ZERO;
            // A zero installment count is treated as one installment and is written back onto the
            // caller's object.
            if (rcVdConv.getParc() == 0) {
                rcVdConv.setParc(1);
            }
            try {
                for (int parcelas = 1; parcelas <= rcVdConv.getParc(); parcelas++) {
                    Calendar c = Calendar.getInstance();
                    RcVdConv parcela = getParcela(rcVdConv);
                    // A date string that does not parse aborts the whole split before anything is
                    // inserted.
                    Date dtVenda = Utils.formatoDataSimples.get().parse(parcela.getDtVd());
                    // The share is the full value divided by the count, rounded to 2 decimals
                    // HALF_EVEN. For example, 100.00 over 3 gives 33.33 for every installment.
                    vlrParc = rcVdConv.getVlrConv().divide(new BigDecimal(rcVdConv.getParc()), 2, RoundingMode.HALF_EVEN);

                    parcela.setVlrConv(vlrParc);
                    saldo = saldo.subtract(vlrParc);
                    c.setTime(dtVenda);
                    // The due date is the sale date plus (installment − 1) months plus qtProrrog
                    // days. With a sale on day 10 and qtProrrog 5, installment 3 falls two months
                    // later on day 15. Calendar clamps the day, so a sale on the 31st moved into a
                    // shorter month lands on that month's last day.
                    c.add(Calendar.MONTH, parcelas - 1);
                    c.add(Calendar.DAY_OF_MONTH, parcela.getQtProrrog());
                    parcela.setDtFecha(c.getTime());
                    parcela.setParc(parcelas);
                    newRcVdConvs.add(parcela);
                }
            } catch (ParseException ex) {
                throw new RetornoException("Data de venda invalida." + ex.getMessage());
            }

            // ultima parcela
            RcVdConv ultimaparcela = newRcVdConvs.get(rcVdConv.getParc() - 1);

            // The rounding remainder goes onto the last installment, so the installments add up
            // exactly to the original value. In the 100.00 over 3 example, saldo is 0.01 and the
            // last installment becomes 33.34.
            ultimaparcela.setVlrConv(ultimaparcela.getVlrConv().add(saldo));

            rcVdConvs = newRcVdConvs;

            UtilDao ud = new UtilDao(conexao);

            // Each installment gets its own number reserved from RC_VD_CONV.CD_CTR, so every row
            // has a distinct CD_CTR before the insert that uses it.
            if (rcVdConvs.size() > 1) {
                for (RcVdConv parcela : rcVdConvs) {
                    parcela.setCdCtr(ud.doReservarNumeracoes(null, "RC_VD_CONV", "CD_CTR"));
                }
                incluirParcelasConvenio(rcVdConvs);
            } else {
                rcVdConvs.get(0).setCdCtr(ud.doReservarNumeracoes(null, "RC_VD_CONV", "CD_CTR"));

                incluirParcelaConvenio(rcVdConvs.get(0));
            }
            // Links are written only after the inserts succeed, because each link needs the CD_CTR
            // reserved above.
            for (RcVdConv parcela : rcVdConvs) {
                incluirVinculoNF(parcela);
            }
        }

        return true;
    }

    /**
     * Inserts one installment row and then runs P_ATUALIZA_SALDO_CONVENIADO for its client. The
     * procedure runs only if the insert did not throw.
     */
    private void incluirParcelaConvenio(RcVdConv rcVdConv) throws RetornoException {

        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmtc = null;
        ResultSet resultSet = null;

        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            sql.append("INSERT INTO RC_VD_CONV ");
            sql.append("            (CD_EMP, CD_CTR, CD_FILIAL, CD_CX, NR_ECF, CD_CLI, DT_VD, DT_FECHA, ");
            sql.append("             VLR_CONV, ST_FECHVD_CONV, CD_USU, DT_CAD, DT_ATUAL, TP_LANC, ");
            sql.append("             NR_AUTORIZACAO, PARC, CD_CONV, FLAG_CONV_AFASTADO, ORIG_CONS, QTD_DIAS_PRORROG, APLICACAO) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ; ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmtc = connection.prepareCall("{call P_ATUALIZA_SALDO_CONVENIADO(?)}");

            Date dtVenda;
            try {
                // The sale date is parsed again here because the record holds it as a string while
                // DT_VD takes a timestamp.
                dtVenda = Utils.formatoDataSimples.get().parse(rcVdConv.getDtVd());
            } catch (ParseException ex) {
                // Wrapping the parse failure as an SQLException sends it through the same catch,
                // so it is reported with the same RetornoException message.
                throw new SQLException(ex);
            }
            pstmt.setInt(1, rcVdConv.getCdEmp());
            pstmt.setInt(2, rcVdConv.getCdCtr());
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
            // ORIG_CONS is always written as 1, whatever the record holds.
            pstmt.setInt(19, 1);
            pstmt.setInt(20, rcVdConv.getQtProrrog());
            pstmt.setString(21, rcVdConv.getAplicacao());

            pstmt.executeUpdate();

            pstmtc.setInt(1, rcVdConv.getCdCli());
            pstmtc.execute();

        } catch (SQLException ex) {
            throw new RetornoException("cadastrar parcelas de recebimento convênio", ex);
        } finally {
            // resultSet is never assigned in this method, so only the two statements are actually
            // passed as open. The connection is not closed here.
            super.fecharCursores(resultSet, pstmt, pstmtc);
        }
    }

    /**
     * Writes one EST_NF_SAI_RC_VD_CONV row that ties an installment's CD_CTR to a nota fiscal of
     * the same company and branch.
     */
    private void incluirVinculoNF(RcVdConv rcVdConv) throws RetornoException {
        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            sql.append("INSERT INTO EST_NF_SAI_RC_VD_CONV ");
            sql.append("            (CD_EMP, CD_FILIAL, CD_NF, CD_CTR) ");
            sql.append("VALUES      (?, ?, ?, ? ) ;");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, rcVdConv.getCdEmp());
            pstmt.setInt(2, rcVdConv.getCdFilial());
            // The CD_NF column receives the record's NrEcf value.
            pstmt.setInt(3, rcVdConv.getNrEcf());
            pstmt.setInt(4, rcVdConv.getCdCtr());

            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("cadastrar vinculo debito de convênio com nota fiscal", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Inserts several installments with one prepared statement, setting all 21 parameters again
     * for each row. The balance procedure then runs once after the loop instead of once per row.
     */
    private void incluirParcelasConvenio(List<RcVdConv> rcVdConvs) throws RetornoException {

        Connection connection = null;
        StringBuffer sql = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmtc = null;
        ResultSet resultSet = null;
        int cdClient;
        try {
            connection = conexao.getConexaoPrincipal();
            sql = new StringBuffer();
            sql.append("INSERT INTO RC_VD_CONV ");
            sql.append("            (CD_EMP, CD_CTR, CD_FILIAL, CD_CX, NR_ECF, CD_CLI, DT_VD, DT_FECHA, ");
            sql.append("             VLR_CONV, ST_FECHVD_CONV, CD_USU, DT_CAD, DT_ATUAL, TP_LANC, ");
            sql.append("             NR_AUTORIZACAO, PARC, CD_CONV, FLAG_CONV_AFASTADO, ORIG_CONS, QTD_DIAS_PRORROG, APLICACAO) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ;");

            pstmt = connection.prepareStatement(sql.toString());
            pstmtc = connection.prepareCall("{call P_ATUALIZA_SALDO_CONVENIADO(?)}");
            // cdClient stays 0 only if the list is empty. The caller passes this method more than
            // one installment.
            cdClient = 0;
            for (RcVdConv rcVdConv : rcVdConvs) {
                Date dtVenda;

                try {
                    dtVenda = Utils.formatoDataSimples.get().parse(rcVdConv.getDtVd());
                } catch (ParseException ex) {
                    // A bad date in any row stops the loop. Rows already executed before it are
                    // not undone by this method.
                    throw new SQLException(ex);
                }
                pstmt.setInt(1, rcVdConv.getCdEmp());
                pstmt.setInt(2, rcVdConv.getCdCtr());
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
                pstmt.setInt(19, 1);
                pstmt.setInt(20, rcVdConv.getQtProrrog());
                pstmt.setString(21, rcVdConv.getAplicacao());

                pstmt.executeUpdate();
                // All installments are copies of one template, so they share the same client;
                // keeping the last row's code is enough for the single procedure call.
                cdClient = rcVdConv.getCdCli();
            }

            pstmtc.setInt(1, cdClient);
            pstmtc.execute();

        } catch (SQLException ex) {
            throw new RetornoException("cadastrar parcelas de recebimento convênio", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt, pstmtc);
        }
    }

    /**
     * Copies every field of the template onto a new RcVdConv through its getters and setters, so
     * each installment can be changed on its own.
     */
    private RcVdConv getParcela(RcVdConv rcVdConv) {
        RcVdConv vdConv = new RcVdConv();
        vdConv.setCdCli(rcVdConv.getCdCli());
        vdConv.setCdConv(rcVdConv.getCdConv());
        // CdCtr, VlrConv, DtFecha and Parc are copied here but replaced for each installment by
        // incluirVendaConvenio.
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
