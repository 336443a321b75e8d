package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.util.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Builds a NotaFiscal from a sales pre-invoice (order) of branch cdFilial, one result row per
     * order item. Header columns carry the C_ prefix and item columns the I_ prefix, giving the
     * shape setObjetoNotaFiscal reads. Columns the order does not hold are filled with fixed 0, ''
     * or NULL so that shape is kept.
     */
    public NotaFiscal getNotaFiscalSaidaPedido(int cdFilial, int nrPedido) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaFiscal nfe;

        try {
            Connection connection = conexao.getConexaoPrincipal() ;

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT PED.CD_EMP                             AS C_CD_EMP, ");
            sql.append("       PED.CD_FILIAL                          AS C_CD_EMITENTE, ");
            // The branch is used both as issuer and as branch of the note.
            sql.append("       PED.CD_FILIAL                          AS C_CD_FILIAL, ");
            sql.append("       PED.CD_CLI                             AS C_CD_DESTINATARIO, ");
            // An order has no invoice number yet, so 0 is returned, and the order code goes into
            // the control column below.
            sql.append("       0                                      AS C_NR_NF, ");
            sql.append("       PED.CD_PED                             AS C_CD_CTR, ");
            sql.append("       PED.VLR_TOT_PED                        AS C_VLR_NF, ");
            sql.append("       PED.DT_EMI_PED                         AS C_DT_EMIS_NF, ");
            sql.append("       PED.DT_CAD                             AS C_DT_CAD, ");
            sql.append("       0                                      AS C_CD_PED_FORN, ");
            sql.append("       0                                      AS C_VLR_BASE_ICMS, ");
            sql.append("       0                                      AS C_VLR_ICMS, ");
            sql.append("       0                                      AS C_VLR_BASE_ICMS_SUBS, ");
            sql.append("       0                                      AS C_VLR_ICMS_SUBS, ");
            sql.append("       0                                      AS C_VLR_IPI, ");
            sql.append("       PED.VLR_DESC                           AS C_VLR_DESC, ");
            sql.append("       0                                      AS C_VLR_OUTROS, ");
            sql.append("       PED.VLR_TOT_PROD                       AS C_VLR_TOT_PROD, ");
            // The same product total feeds both the note total and the DANFE product total.
            sql.append("       PED.VLR_TOT_PROD                       AS C_VLR_PROD_TOTAL_DANFE, ");
            sql.append("       0                                      AS C_VLR_FRETE, ");
            sql.append("       PED.CD_NT_MOV                          AS C_CD_NT_MOV_ENTRADA, ");
            sql.append("       0                                      AS C_CD_NF_SERIE, ");
            sql.append("       0                                      AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ,");

            sql.append("       IT.CD_PROD                             AS I_CD_PROD, ");
            sql.append("       PROD.DS_PROD                           AS I_DS_PROD, ");
            sql.append("       PROD.NR_NCM                            AS I_NCM, ");
            sql.append("       IT.QT_IT                               AS I_QTDE_PROD, ");
            sql.append("       UN.DS_UN                               AS I_UNID, ");
            sql.append("       IT.VLR_IT                              AS I_VLR_PROD_UNIT, ");
            sql.append("       PROD.APRES_QT_VD                       AS I_APRES_QT_CP, ");
            sql.append("       0                                      AS I_PERC_PROD_ICMS, ");
            // Line total is unit value times quantity, e.g. 2.50 × 4 = 10.00. It does not subtract
            // the item discount.
            sql.append("       ( IT.VLR_IT * IT.QT_IT )               AS I_VLR_PROD_TOTAL, ");
            sql.append("       IT.VLR_PMC                             AS I_VLR_PROD_PMC, ");
            sql.append("       IT.PERC_DESC                           AS I_PERC_PROD_DESC, ");
            sql.append("       0                                      AS I_VLR_PROD_BASE_ICMS, ");
            sql.append("       0                                      AS I_VLR_PROD_BASE_ST, ");
            sql.append("       0                                      AS I_VLR_PROD_ICMS_ST, ");
            sql.append("       0                                      AS I_VLR_PROD_ICMS, ");
            sql.append("       0                                      AS I_VLR_PROD_IPI, ");
            sql.append("       0                                      AS I_PERC_PROD_IPI, ");
            sql.append("       0                                      AS I_PERC_PROD_IVA_ST, ");
            sql.append("       0                                      AS I_PERC_PROD_ICMS_ST, ");
            sql.append("       0                                      AS I_VLR_PROD_BASE_IPI, ");
            sql.append("       0                                      AS I_CD_CTR_IT, ");

            sql.append("       IT.CD_TRIB                             AS I_CD_TRIB, ");
            sql.append("       IT.VLR_DESC                            AS I_VLR_PROD_DESC, ");

            sql.append("       0                                      AS I_PERC_PROD_RED_BASE_ST, ");
            sql.append("       0                                      AS I_PERC_PROD_RED_BASE_ICMS, ");
            sql.append("       0                                      AS I_VLR_PROD_FRETE, ");
            sql.append("       0                                      AS I_VLR_BASE_PIS, ");
            sql.append("       0                                      AS I_VLR_PIS, ");
            sql.append("       0                                      AS I_PERC_ALIQ_PIS, ");
            sql.append("       0                                      AS I_VLR_BASE_COFINS, ");
            sql.append("       0                                      AS I_VLR_COFINS, ");
            sql.append("       0                                      AS I_PERC_ALIQ_COFINS, ");
            sql.append("       0                                      AS I_VLR_BASE_ICMS_RET, ");
            sql.append("       0                                      AS I_VLR_ICMS_RET, ");
            sql.append("       0                                      AS I_CD_SIT_OPERA_SIMPLES_NACIO, ");
            sql.append("       0                                      AS I_MODALI_BASE_ICMS_SUBST, ");
            sql.append("       0                                      AS I_MODALI_BASE_ICMS, ");
            sql.append("       0                                      AS I_VLR_CRED_BASE_SN, ");
            sql.append("       0                                      AS I_VLR_CRED_ICMS_SN, ");
            sql.append("       PROD.PROD_LIBERADO                     AS I_PROD_LIBERADO, ");
            sql.append("       PROD.FLAG_NAO_CREDITAR_IMPOSTO         AS I_FLAG_NAO_CREDITAR_IMPOSTO, ");
            // Commas become dots so the packaging text reads as a decimal with a point, e.g. '1,5'
            // becomes '1.5'.
            sql.append("       REPLACE(PROD.APRES_EMB_VD, ',', '.')   AS I_APRES_EMB_CP, ");
            sql.append("       ''                                     AS I_NR_LOTE, ");
            sql.append("       NULL                                   AS I_DT_VALID, ");
            sql.append("       NULL                                   AS I_DT_FABRIC, ");
            sql.append("       0                                      AS I_QTDE_DEVOLUCAO, ");
            sql.append("       ''                                     AS I_CD_BARRA, ");
            sql.append("       ''                                     AS I_CFOP, ");
            sql.append("       0                                      AS I_FLAG_USAR_EMB_DANFE, ");
            // Null product flags come back as 0 so the item never receives a null here.
            sql.append("       ISNULL(PROD.FLAG_IGNORAR_PMC_SUBST, 0) AS I_FLAG_IGNORAR_PMC_SUBST, ");
            sql.append("       ISNULL(PROD.CTR_PMC, 0)                AS I_CTR_PMC, ");
            sql.append("       0                                      AS I_FLAG_N_GERAR_DAR, ");

            sql.append("       0                                      AS I_SUBS_TRIB, ");
            sql.append("       0                                      AS I_SUBS_TRIB_ANT, ");
            sql.append("       0                                      AS I_VLR_DESC_FINAN, ");
            sql.append("       0                                      AS I_PERC_DESC_FINAN, ");

            sql.append("       0                                      AS C_FLAG_ICMS_RETIDO_CALCULADO, ");


            sql.append("       0                                      AS C_CTR_LOTE_FILIAL, ");
            sql.append("       0                                      AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS, ");
            sql.append("       0                                      AS I_VLR_CUSTO_ACERTO, ");
            sql.append("       0                                      AS I_VLR_ICMS_DESONERADO, ");
            sql.append("       0                                      AS I_ICMS_DESONERADO_MOTIVO, ");
            sql.append("       0                                      AS I_CFOP ");

            // From this point each fragment starts with its comma, because the fragment just above
            // has none. New columns must follow the same convention or the SELECT breaks.
            sql.append("      ,0                                      AS C_FLAG_GRP_ECON ");
            sql.append("      ,0                                      AS C_XML_TRANSF ");
            sql.append("      ,0                                      AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
            sql.append("      ,1                                      AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
            sql.append("      ,IT.PERC_ICMS_RET                       AS I_PERC_ICMS_RET ");
            sql.append("      ,2                                      AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");

            sql.append("      ,PED.VLR_FECOP_ST                       AS C_VLR_FECOP_ST ");
            sql.append("      ,PED.VLR_FECOP_RET                      AS C_VLR_FECOP_ST_RET ");
            sql.append("      ,PED.VLR_FECOP                          AS C_VLR_FECOP ");
            sql.append("      ,IT.VLR_BASE_FECOP_ST                   AS I_VLR_BASE_FECOP_ST ");
            sql.append("      ,IT.PERC_FECOP_ST                       AS I_PERC_FECOP_ST ");
            sql.append("      ,IT.VLR_FECOP_ST                        AS I_VLR_FECOP_ST ");
            sql.append("      ,IT.VLR_BASE_FECOP_RET                  AS I_VLR_BASE_FECOP_ST_RET ");
            sql.append("      ,IT.PERC_FECOP_RET                      AS I_PERC_FECOP_ST_RET ");
            sql.append("      ,IT.VLR_FECOP_RET                       AS I_VLR_FECOP_ST_RET ");
            sql.append("      ,IT.VLR_BASE_FECOP                      AS I_VLR_BASE_FECOP ");
            sql.append("      ,IT.PERC_FECOP                          AS I_PERC_FECOP ");
            sql.append("      ,IT.VLR_FECOP                           AS I_VLR_FECOP ");

            sql.append("      ,0                                      AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
            sql.append("      ,IT.VLR_CUSTO_PROD_ORIG                 AS I_VLR_CUSTO_PROD_ORIG ");
            sql.append("      ,PROD.FLAG_ORIG_PROD_NF_ENT             AS I_FLAG_ORIG_PROD_NF_ENT  ");

            sql.append("      ,0                                      AS I_VLR_ICMS_SUBSTITUTO  ");

            sql.append("      ,0                                      AS I_VLR_ISENTO_IT ");
            sql.append("      ,0                                      AS I_VLR_OUTROS_IT ");

            sql.append("      ,PED.FLAG_VLR_ICMS_DESONERADO_DESCONTO  AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
            sql.append("      ,0                                      AS I_VLR_CUSTO_IT   ");
            sql.append("      ,0                                      AS I_ABATER_ICMS_DESONERADO_ITEM   ");

            sql.append("      ,1                                      AS I_IND_TOTAL   ");

            /* CAMPOS COM VALOR DEFAULT 0 OU STRING */
            sql.append("      ,''                       AS I_CST_IBS_CBS   ");
            sql.append("      ,''                       AS I_CLASS_TRIB_IBS_CBS   ");
            sql.append("      ,0                        AS I_VLR_BC_IBS_CBS   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_RED   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_RED   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN   ");
            sql.append("      ,0                        AS I_VLR_IBS   ");
            sql.append("      ,0                        AS I_PERC_CBS   ");
            sql.append("      ,0                        AS I_PERC_CBS_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_CBS_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_CBS_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_CBS_RED   ");
            sql.append("      ,0                        AS I_PERC_CBS_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_CBS   ");
            sql.append("      ,0                        AS I_CST_REG   ");
            sql.append("      ,0                        AS I_CLASS_TRIB_REG   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_IBS_UF   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_IBS_MUN   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_IBS_MUN   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_CBS   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_CBS   ");



            sql.append("FROM   EST_PED_VD PED ");
            sql.append("       INNER JOIN EST_PED_VD_IT IT ");
            sql.append("               ON PED.CD_EMP = IT.CD_EMP ");
            sql.append("                  AND PED.CD_FILIAL = IT.CD_FILIAL ");
            sql.append("                  AND PED.CD_PED = IT.CD_PED ");
            sql.append("       INNER JOIN EST_PROD PROD ");
            sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
            sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
            // All joins are inner, so an item whose product or sales unit is missing is left out
            // of the note.
            sql.append("       INNER JOIN EST_PROD_UN_MED UN ");
            sql.append("               ON PROD.CD_EMP = UN.CD_EMP ");
            sql.append("                  AND PROD.CD_UN_VD = UN.CD_CTR_UN ");
            // Only company 1 is read, and the company is not a parameter of this method.
            sql.append("WHERE  PED.CD_EMP = 1 ");
            sql.append("       AND PED.CD_FILIAL = ? ");
            sql.append("       AND PED.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, nrPedido);
            resultSet = pstmt.executeQuery();

            // A null result, which also covers an order with no matching item rows, is reported as
            // not found below.
            nfe = setObjetoNotaFiscal(nrPedido, resultSet, false, false);

            if (nfe == null) {
                String msg = "Pre-fatura %s de saida não encontrada para filial %s";
                throw new RetornoException(String.format(msg, nrPedido, cdFilial));
            }

        } catch (SQLException ex) {
            // SQL errors reuse the not-found message but keep the original exception as cause.
            String msg = "Pre-fatura %s de saida não encontrada para filial %s";
            throw new RetornoException(String.format(msg, nrPedido, cdFilial), ex);
        } finally {
            // Only the statement and result set are closed here. The main connection is left open
            // for other calls.
            super.fecharCursores(resultSet, pstmt);
        }
        return nfe;

    }

    /**
     * metodo feito para verificar se o dare existe
     */
    public boolean isDare(int cdEmp, int cdFilial, long cdNf) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // Only existence is checked: any number of rows for the key yields true, and none
            // yields false.
            sql.append(" SELECT CD_DAR FROM EST_NF_ENT_DAR WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setLong(3, cdNf);
            resultSet = pstmt.executeQuery();

            return resultSet.next();

        } catch (SQLException ex) {

            String msg = "Erro ao verificar se DARE existe";
            throw new RetornoException(msg, ex);

        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Writes a DAR with no simulated substitution items and TIPO_DARE 0.
     */
    public void addDare(NotaFiscal nf) throws RetornoException {
        this.addDare(nf, null, 0);
    }
    
    
    /**
     * Same as above but with the given FECOP ST DARE type.
     */
    public void addDare(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        this.addDare(nf, null, dareFecopSt);
    }
    

    /**
     * Inserts the DAR header with a newly numbered CD_DAR, then its items, then runs cost
     * recalculation. Any SQL failure, or a missing number, ends as RetornoException.
     */
    public void addDare(NotaFiscal nf, Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Read before the try because the catch block uses it to name the invoice in the error
        // message.
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = conexao.getConexaoPrincipal();

            String toXML = "";
            // Without the saveXml switch the XML column is stored as an empty string rather than
            // the serialized note.
            if (Utils.saveXml) {
                toXML = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");
            sql.append("SET @CD_EMP = ? ");
            // DAR numbers are allocated per company, not per branch: the next value is the
            // company's highest CD_DAR plus one. The COALESCE makes the first DAR of a company get
            // 1, and a company whose highest is 7 gets 8.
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
            // Style 112 of CONVERT gives the current date as yyyymmdd with no time part, so DT_CAD
            // keeps only the day. The remaining placeholders take parameters 2 to 11 in column
            // order, after @CD_EMP, which takes parameter 1.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            // This trailing SELECT is the row read below to get the number assigned inside the
            // batch, so it must stay the last statement.
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // CD_NF receives the provisional DANFE control number, not the invoice number. The
            // same value is passed to doRecalcularCusto below and is the key isDare looks up.
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            // VLR_DAR and VLR_DAR_RECOLHER (parameter 7) both hold ICMS ST plus FECOP ST totals.
            // For example, 120.00 + 10.00 gives 130.00 in each, while VLR_DAR_DIF is always stored
            // as 0.
            pstmt.setBigDecimal(4, nf.totalVlrIcmsSubs().add(nf.totalVlrFecopSt()));
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            pstmt.setBigDecimal(7, nf.totalVlrIcmsSubs().add(nf.totalVlrFecopSt()));
            pstmt.setString(8, toXML);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            // The int given by the caller goes into TIPO_DARE. The two shorter overloads pass 0.
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                // Order matters here: item rows are written under the new CD_DAR before costs are
                // recalculated for the same note, and simulated items are added last.
                this.addDareItem(rs.getInt("CD_DAR"), nf);

                this.doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());

                // A null map, as passed by both shorter overloads, means no simulated substitution
                // items are written.
                if (mapSimulacaoSub != null) {
                    this.addDareItemSimulado(rs.getInt("CD_DAR"), nf, mapSimulacaoSub);
                }
            } else {
                // Raised inside the try so the catch below wraps it into a RetornoException with
                // the invoice number.
                throw new SQLException("Não foi possível capturar número de DAR");
            }
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

    }

}
