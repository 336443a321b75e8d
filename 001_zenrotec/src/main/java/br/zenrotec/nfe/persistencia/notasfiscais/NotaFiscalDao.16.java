package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Writes DARE records for an entry nota fiscal. Each call to addDareIcms or addDareFecop writes
 * one header row in EST_NF_ENT_DAR, then one EST_NF_ENT_DAR_IT row for each item that has both tax
 * data and a tributacao. Every row is keyed by CD_EMP, CD_FILIAL and CD_NF, and CD_NF is always
 * filled from getCdCtrDanfeProvisorio.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Writes item rows under an existing DAR number cdDar with the item's ICMS values. It adds the
     * FECOP ST values only under the tax-parameter rule below.
     */
    public void addDareItem(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            // The connection is not closed here. Only rs and pstmt are passed to fecharCursores.
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            // One statement is prepared and reused for every item. All 26 parameters are set again
            // before each addBatch, so no value carries over from the previous item.
            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();

                // Items without tax data or a tributacao are skipped without error. The DAR can
                // then have fewer item rows than the note has items, or none at all.
                if ((imposto != null) && (item.getTributacao() != null)) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, cdDar);
                    pstmt.setBigDecimal(6, imposto.getVlrBaseIcms());
                    // Only these three amounts go through Round.round4. The base, rates,
                    // reductions and cost are written as they come.
                    pstmt.setBigDecimal(7, Round.round4(imposto.getVlrIcmsSubs()));
                    pstmt.setBigDecimal(8, Round.round4(imposto.getVlrBaseIcmsSubs()));
                    pstmt.setBigDecimal(9, Round.round4(imposto.getVlrIcms()));
                    pstmt.setBigDecimal(10, imposto.getAliqIcms());
                    pstmt.setBigDecimal(11, imposto.getPercIva());
                    // VLR_ICMS_DIFERENCIAL is always written as zero.
                    pstmt.setFloat(12, 0);
                    pstmt.setInt(13, item.getTributacao().getCdTrib());
                    pstmt.setInt(14, item.getCdNtOp());
                    pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                    pstmt.setBigDecimal(16, item.getTributacao().getParamImposto().getPercIcmsDestino());
                    pstmt.setBigDecimal(17, imposto.getPercRed());
                    pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                    pstmt.setBigDecimal(19, item.getVlrPmc());
                    pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                    pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                    pstmt.setBigDecimal(22, item.getVlrPmpf());
                    pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());

                    // FECOP ST values go into this DAR only when it is not generated as a separate one
                    if (item.getTributacao().getParamImposto().isGerarDarFecopSt()
                            && (item.getTributacao().getParamImposto().getTpSubsTribFecopSt() == 0)) {
                        pstmt.setBigDecimal(24, imposto.getVlrFecopSt());
                        pstmt.setBigDecimal(25, imposto.getVlrBaseFecopSt());
                        pstmt.setBigDecimal(26, imposto.getPercFecopSt());
                    } else {
                        pstmt.setBigDecimal(24, BigDecimal.ZERO);
                        pstmt.setBigDecimal(25, BigDecimal.ZERO);
                        pstmt.setBigDecimal(26, BigDecimal.ZERO);
                    }

                    pstmt.addBatch();
                }
            }
            // All item rows are sent in one batch after the loop. Any SQLException is rethrown as
            // RetornoException.
            pstmt.executeBatch();

        } catch (SQLException ex) {
            // The message shows the NF number of the credit payment, not the CD_NF that was
            // written.
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Creates a DARE header for the note's ICMS ST total, then its item rows. dareFecopSt is
     * stored as TIPO_DARE. The steps run in this order: header, then items under the new number,
     * then doRecalcularCusto for the same note.
     */
    public void addDareIcms(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            // Stays empty when Utils.saveXml is off, so XML_PROCESSAMENTO then receives an empty
            // string rather than null.
            String toXML = "";

            if (Utils.saveXml) {
                toXML = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");
            sql.append("SET @CD_EMP = ? ");
            // The next DAR number is the highest CD_DAR already used for this CD_EMP, plus one,
            // counted across all branches and notes. The first DAR of a company gets 1. Example:
            // if the company's largest CD_DAR is 41, this DAR gets 42.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WHERE CD_EMP = @CD_EMP); ");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            // CD_EMP and CD_DAR come from the variables above. DT_CAD comes from the server clock
            // in style 112 (yyyymmdd, no time part). None of these three columns has a
            // placeholder, so the Java indices are 1 for CD_EMP and 2 to 11 for CD_FILIAL through
            // TIPO_DARE.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            // Returns the number just assigned so the items can be linked to it. This is why the
            // statement is run with executeQuery.
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            // The same total goes into VLR_DAR and VLR_DAR_RECOLHER, and VLR_DAR_DIF is set to
            // zero.
            pstmt.setBigDecimal(4, nf.totalVlrIcmsSubs());
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            pstmt.setBigDecimal(7, nf.totalVlrIcmsSubs());
            pstmt.setString(8, toXML);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();

            // Items are written only after the header exists and its number is known.
            if (rs.next()) {
                this.addDareItemIcms(rs.getInt("CD_DAR"), nf);

                // Runs only after the items are written. It uses the same empresa, filial and
                // CD_NF as the header.
                doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());

            } else {
                // Without a returned number no item can be linked. This is treated as a database
                // failure and reported through the catch below.
                throw new SQLException("Não foi possível capturar número de DAR");
            }

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR ICMS da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }


    /**
     * Writes item rows for an ICMS DARE. Columns and values match addDareItem, except that the
     * FECOP ST columns are always zero, so FECOP ST amounts never appear on this DARE.
     */
    public void addDareItemIcms(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();

                if ((imposto != null) && (item.getTributacao() != null)) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, cdDar);
                    pstmt.setBigDecimal(6, imposto.getVlrBaseIcms());
                    pstmt.setBigDecimal(7, Round.round4(imposto.getVlrIcmsSubs()));
                    pstmt.setBigDecimal(8, Round.round4(imposto.getVlrBaseIcmsSubs()));
                    pstmt.setBigDecimal(9, Round.round4(imposto.getVlrIcms()));
                    pstmt.setBigDecimal(10, imposto.getAliqIcms());
                    pstmt.setBigDecimal(11, imposto.getPercIva());
                    pstmt.setFloat(12, 0);
                    pstmt.setInt(13, item.getTributacao().getCdTrib());
                    pstmt.setInt(14, item.getCdNtOp());
                    pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                    pstmt.setBigDecimal(16, item.getTributacao().getParamImposto().getPercIcmsDestino());
                    pstmt.setBigDecimal(17, imposto.getPercRed());
                    pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                    pstmt.setBigDecimal(19, item.getVlrPmc());
                    pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                    pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                    pstmt.setBigDecimal(22, item.getVlrPmpf());
                    pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());
                    // FECOP ST is zeroed here because addDareItemFecop writes those amounts under
                    // their own DARE.
                    pstmt.setBigDecimal(24, BigDecimal.ZERO);
                    pstmt.setBigDecimal(25, BigDecimal.ZERO);
                    pstmt.setBigDecimal(26, BigDecimal.ZERO);

                    pstmt.addBatch();
                }
            }
            pstmt.executeBatch();

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Works like addDareIcms, but the header carries the note's FECOP ST total and the items are
     * written by addDareItemFecop.
     */
    public void addDareFecop(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            String toXML = "";

            if (Utils.saveXml) {
                toXML = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");
            sql.append("SET @CD_EMP = ? ");
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WHERE CD_EMP = @CD_EMP); ");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            // The FECOP ST total goes into both VLR_DAR and VLR_DAR_RECOLHER.
            pstmt.setBigDecimal(4, nf.totalVlrFecopSt());
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            pstmt.setBigDecimal(7, nf.totalVlrFecopSt());
            pstmt.setString(8, toXML);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                this.addDareItemFecop(rs.getInt("CD_DAR"), nf);

                doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());

            } else {
                throw new SQLException("Não foi possível capturar número de DAR");
            }

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR ICMS da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Writes item rows for a FECOP ST DARE. The ICMS bases, amounts, rates, reductions, PMC and
     * retained values are written as zero. PERC_IVA, VLR_CUSTO, VLR_PMPF, TP_SUBS, CD_TRIB and
     * CD_NT_OP are still taken from the item.
     */
    public void addDareItemFecop(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();

                if ((imposto != null) && (item.getTributacao() != null)) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, cdDar);

                    pstmt.setBigDecimal(6, BigDecimal.ZERO);
                    pstmt.setBigDecimal(7, BigDecimal.ZERO);
                    pstmt.setBigDecimal(8, BigDecimal.ZERO);
                    pstmt.setBigDecimal(9, BigDecimal.ZERO);
                    pstmt.setBigDecimal(10, BigDecimal.ZERO);
                    pstmt.setBigDecimal(11, imposto.getPercIva());
                    pstmt.setFloat(12, 0);
                    pstmt.setInt(13, item.getTributacao().getCdTrib());
                    pstmt.setInt(14, item.getCdNtOp());
                    pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                    pstmt.setBigDecimal(16, BigDecimal.ZERO);
                    pstmt.setBigDecimal(17, BigDecimal.ZERO);
                    pstmt.setBigDecimal(18, BigDecimal.ZERO);
                    pstmt.setBigDecimal(19, BigDecimal.ZERO);
                    pstmt.setBigDecimal(20, BigDecimal.ZERO);
                    pstmt.setBigDecimal(21, BigDecimal.ZERO);
                    pstmt.setBigDecimal(22, item.getVlrPmpf());
                    pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());


                    // Only these three columns carry the item's FECOP ST values.
                    pstmt.setBigDecimal(24, imposto.getVlrFecopSt());
                    pstmt.setBigDecimal(25, imposto.getVlrBaseFecopSt());
                    pstmt.setBigDecimal(26, imposto.getPercFecopSt());

                    pstmt.addBatch();
                }
            }
            pstmt.executeBatch();

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }
}
