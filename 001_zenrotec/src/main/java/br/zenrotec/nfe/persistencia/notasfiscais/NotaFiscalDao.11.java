package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data access for transfer invoices. It reads through the connection holder inherited from
 * ObjetoDAO and leaves that connection open.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Loads the outgoing transfer invoice for a provisional DANFE step from the automatic-transfer
     * view. Each row carries both C_ and I_ columns, and the whole result set goes to one mapping
     * call.
     */
    public NotaFiscal getNotaFiscalTransf(final DanfeProvisorioEtapa dpe)
            throws RetornoException {
        // Declared outside the try so the finally block can close them. Either may still be null
        // there if preparing or executing fails.
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            final Connection connection = this.conexao.getConexaoPrincipal();
            // Shares this DAO's connection holder, so its validation and lookup run against the
            // same connections.
            final UtilDao ud = new UtilDao(this.conexao);
            final StringBuilder sql = new StringBuilder();
            // Only the aliases reach the result set, not the view's column names. Renaming an
            // alias changes what the mapping sees, even if the view column stays the same.
            sql.append("SELECT TRANS.CD_EMP                            AS C_CD_EMP ");
            sql.append("      ,TRANS.CD_FILIAL                         AS C_CD_FILIAL_NF_SAI ");
            sql.append("      ,TRANS.CD_FORN                           AS C_CD_EMITENTE ");
            sql.append("      ,TRANS.CD_NF                             AS C_CD_CTR ");
            sql.append("      ,TRANS.NF_NF                             AS C_NR_NF ");
            sql.append("      ,TRANS.CD_NF_SERIE                       AS C_CD_NF_SERIE ");
            sql.append("      ,TRANS.TP_SR_NFE                         AS C_TP_SR_NFE ");
            sql.append("      ,TRANS.NFE_VALIDADA                      AS C_NFE_VALIDADA ");
            sql.append("      ,TRANS.CD_CLI                            AS C_CD_FILIAL ");
            // CD_CLI fills both the branch and the recipient aliases, so on a transfer the
            // receiving party is read as the branch.
            sql.append("      ,TRANS.CD_CLI                            AS C_CD_DESTINATARIO ");
            sql.append("      ,TRANS.CD_NT_MOV                         AS C_CD_MOV_OP ");
            sql.append("      ,TRANS.VLR_TOT_PROD                      AS C_VLR_TOT_PROD ");
            sql.append("      ,TRANS.VLR_ICMS                          AS C_VLR_ICMS ");
            sql.append("      ,TRANS.VLR_ICMS_SUBS                     AS C_VLR_ICMS_SUBS ");
            // A literal 0 gives this alias the same value on every transfer row, independent of
            // the view.
            sql.append("      ,0                                       AS C_CD_PED_COMPRA ");
            sql.append("      ,TRANS.VLR_DESC                          AS C_VLR_DESC ");
            sql.append("      ,TRANS.VLR_ENCG_FIN                      AS C_VLR_ENCG_FIN ");
            sql.append("      ,TRANS.PERC_ICMS_ENCG_FIN                AS C_PERC_ICMS_ENCG_FIN ");
            // VLR_DESC is exposed twice, as C_VLR_DESC and C_VLR_DESCONTO. Both always carry the
            // same value.
            sql.append("      ,TRANS.VLR_DESC                          AS C_VLR_DESCONTO ");
            sql.append("      ,TRANS.VLR_IPI                           AS C_VLR_IPI ");
            sql.append("      ,TRANS.VLR_BASE_SUBS                     AS C_VLR_BASE_ICMS_SUBS ");
            sql.append("      ,TRANS.VLR_BASE_ICMS                     AS C_VLR_BASE_ICMS ");
            sql.append("      ,TRANS.VLR_FRETE                         AS C_VLR_FRETE ");
            sql.append("      ,TRANS.NF_IPI_BASE_CALC                  AS C_NF_IPI_BASE_CALC ");
            sql.append("      ,TRANS.STS_PED                           AS C_STS_PED ");
            sql.append("      ,TRANS.CD_PROD                           AS I_CD_PROD ");
            sql.append("      ,TRANS.DS_PROD                           AS I_DS_PROD ");
            sql.append("      ,TRANS.CD_UN_CP                          AS I_CD_UN_CP ");
            sql.append("      ,TRANS.QT_IT                             AS I_QTDE_PROD ");
            sql.append("      ,TRANS.VLR_IT                            AS I_VLR_PROD_UNIT ");
            sql.append("      ,TRANS.VLR_TOT_IT                        AS I_VLR_PROD_TOTAL ");
            sql.append("      ,TRANS.ALIQ_ICMS                         AS I_PERC_PROD_ICMS ");
            sql.append("      ,TRANS.PERC_IPI                          AS I_PERC_PROD_IPI ");
            sql.append("      ,TRANS.VLR_IPI_IT                        AS I_VLR_PROD_IPI ");
            sql.append("      ,TRANS.PERC_DESC                         AS I_PERC_PROD_DESC ");
            sql.append("      ,TRANS.CD_TRIB                           AS I_CD_TRIB ");
            sql.append("      ,TRANS.TP_MOV                            AS I_TP_MOV ");
            sql.append("      ,TRANS.VLR_NF                            AS C_VLR_NF ");
            sql.append("      ,TRANS.DT_ENT                            AS C_DT_ENT ");
            sql.append("      ,TRANS.DT_EMI_NF                         AS C_DT_EMIS_NF ");
            sql.append("      ,TRANS.DT_CAD                            AS C_DT_CAD ");
            // A missing entry invoice number reads as 0 instead of null.
            sql.append("      ,ISNULL(TRANS.NR_NF_ENT, 0)              AS C_NR_NF_ENT ");
            sql.append("      ,TRANS.CD_FILIAL_DEST                    AS C_CD_FILIAL_DEST ");
            // Fixed at 0 for every transfer row.
            sql.append(
                    "      ,0 AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ");
            sql.append("      ,TRANS.PERC_IVA                          AS I_PERC_PROD_IVA_ST ");
            // A missing packaging quantity reads as 1 rather than null.
            sql.append("      ,ISNULL(TRANS.QT_EMB,1)                  AS I_APRES_QT_CP ");
            sql.append("      ,TRANS.VLR_ICMS_IT                       AS I_VLR_PROD_ICMS ");
            sql.append("      ,TRANS.VLR_BASE_SUBS_IT                  AS I_VLR_PROD_BASE_ST ");
            sql.append("      ,TRANS.VLR_ICMS_SUBS_IT                  AS I_VLR_PROD_ICMS_ST ");
            sql.append("      ,TRANS.VLR_BASE_ICMS_IT                  AS I_VLR_PROD_BASE_ICMS ");
            sql.append("      ,TRANS.VLR_CUSTO_IT                      AS I_VLR_CUSTO_IT ");
            sql.append(
                    "      ,TRANS.CD_NT_OP                          AS I_CD_NT_OP ");
            sql.append("      ,TRANS.VLR_ISENTO_IT                     AS I_VLR_ISENTO_IT ");
            sql.append("      ,TRANS.VLR_OUTROS_IT                     AS I_VLR_OUTROS_IT ");
            sql.append("      ,TRANS.DEST_ORIG                         AS C_DEST_ORIG ");
            sql.append("      ,TRANS.CD_PED                            AS C_CD_PED_FORN ");
            sql.append("      ,TRANS.STS_NF                            AS C_STS_NF ");
            sql.append("      ,TRANS.DS_MOV_OP                         AS I_DS_MOV_OP ");
            sql.append(
                    "      ,TRANS.DS_MOV_OP_USUAL                   AS I_DS_MOV_OP_USUAL ");
            sql.append("      ,TRANS.PROD_LIBERADO                     AS I_PROD_LIBERADO ");
            sql.append("      ,TRANS.VLR_DESC_IT                       AS I_VLR_PROD_DESC ");
            sql.append("      ,TRANS.CALC_SUBS_PMC                     AS I_CALC_SUBS_PMC ");
            sql.append(
                    "      ,TRANS.PERC_REDU_SUBS_PMC                AS I_PERC_REDU_SUBS_PMC ");
            sql.append("      ,TRANS.VLR_TABELA                        AS I_VLR_TABELA ");
            sql.append("      ,TRANS.CHEKIN                            AS C_CHEKIN ");
            sql.append(
                    "      ,TRANS.FLAG_NAO_ANALISAR_CUSTO           AS I_FLAG_NAO_ANALISAR_CUSTO ");
            // The header's other-expenses value comes from VLR_OUTROS_DESPESAS, while the item
            // alias I_VLR_OUTRAS_DESPESAS further down is fixed at 0.
            sql.append("      ,TRANS.VLR_OUTROS_DESPESAS               AS C_VLR_OUTROS ");
            sql.append(
                    "      ,TRANS.FLAG_GERAR_CROSS                  AS C_FLAG_GERAR_CROSS ");
            sql.append("      ,TRANS.VLR_PROD_PMC                      AS I_VLR_PROD_PMC ");
            sql.append(
                    "      ,TRANS.PERC_REDU_BASE_ICMS               AS I_PERC_PROD_RED_BASE_ICMS ");
            sql.append(
                    "      ,TRANS.PERC_REDU_BASE_SUBS               AS I_PERC_PROD_RED_BASE_ST ");
            sql.append("      ,TRANS.VLR_PROD_FRETE                    AS I_VLR_PROD_FRETE ");
            sql.append("      ,TRANS.VLR_BASE_PIS                      AS I_VLR_BASE_PIS ");
            sql.append("      ,TRANS.VLR_PIS                           AS I_VLR_PIS ");
            sql.append("      ,TRANS.PERC_ALIQ_PIS                     AS I_PERC_ALIQ_PIS ");
            // The Simples Nacional, base-modality and SN credit aliases are all fixed at 0 for
            // transfers.
            sql.append(
                    "      ,0                                       AS I_CD_SIT_OPERA_SIMPLES_NACIO ");
            sql.append("      ,0                                       AS I_MODALI_BASE_ICMS ");
            sql.append(
                    "      ,0                                       AS I_MODALI_BASE_ICMS_SUBST ");
            sql.append("      ,0                                       AS I_VLR_CRED_BASE_SN ");
            sql.append("      ,0                                       AS I_VLR_CRED_ICMS_SN ");
            // Square brackets are T-SQL identifier quoting. They do not change the column read.
            sql.append(
                    "      ,TRANS.[VLR_BASE_ICMS_RET]               AS I_VLR_BASE_ICMS_RET ");
            sql.append("      ,TRANS.[VLR_ICMS_RET]                    AS I_VLR_ICMS_RET ");
            sql.append(
                    "      ,TRANS.VLR_BASE_COFINS                   AS I_VLR_BASE_COFINS ");
            sql.append("      ,TRANS.VLR_COFINS                        AS I_VLR_COFINS ");
            sql.append(
                    "      ,TRANS.PERC_ALIQ_COFINS                  AS I_PERC_ALIQ_COFINS ");
            sql.append("      ,TRANS.CD_IT                             AS I_CD_CTR_IT ");
            sql.append("      ,TRANS.UNID                              AS I_UNID ");
            sql.append(
                    "      ,TRANS.FLAG_NAO_CREDITAR_IMPOSTO         AS I_FLAG_NAO_CREDITAR_IMPOSTO ");
            sql.append(
                    "      ,REPLACE(ISNULL(TRANS.APRES_EMB_CP, 1), ',', '.')           AS I_APRES_EMB_CP ");
            sql.append(
                    "      ,TRANS.TP_TRANSF_VENDA_GRUPO             AS C_TP_TRANSF_VENDA_GRUPO ");
            sql.append(
                    "      ,TRANS.CD_NT_MOV_ENTRADA                 AS C_CD_NT_MOV_ENTRADA ");
            // Null PMC-related flags and controls read as 0.
            sql.append("      ,ISNULL(TRANS.FLAG_IGNORAR_PMC_SUBST, 0) AS I_FLAG_IGNORAR_PMC_SUBST ");
            sql.append(
                    "      ,ISNULL(TRANS.[CTR_PMC], 0)              AS I_CTR_PMC ");
            sql.append(
                    "      ,0                                       AS I_FLAG_N_GERAR_DAR ");
            sql.append("      ,0                                       AS I_SUBS_TRIB ");
            sql.append("      ,0                                       AS I_SUBS_TRIB_ANT ");
            sql.append("      ,TRANS.VLR_DESC_FINAN                    AS I_VLR_DESC_FINAN ");
            sql.append("      ,TRANS.PERC_DESC_FINAN                   AS I_PERC_DESC_FINAN ");
            sql.append("      ,0                                       AS I_VLR_OUTRAS_DESPESAS ");
            sql.append(
                    "      ,0                                       AS C_FLAG_ICMS_RETIDO_CALCULADO ");
            sql.append("      ,TRANS.CTR_LOTE_FILIAL                   AS C_CTR_LOTE_FILIAL ");
            sql.append("      ,0                                       AS I_FLAG_USAR_EMB_DANFE ");
            sql.append(
                    "      ,TRANS.VLR_CUSTO_GERENCIAL_TRANSF        AS I_VLR_CUSTO_GERENCIAL_TRANSF ");
            sql.append(
                    "      ,TRANS.FLAG_PERMITE_RESSARCIMENTO_ICMS   AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS ");
            sql.append("      ,TRANS.NR_NCM                            AS I_NCM ");
            sql.append(
                    "      ,TRANS.VLR_CUSTO_ACERTO                  AS I_VLR_CUSTO_ACERTO ");
            sql.append(
                    "      ,TRANS.VLR_ICMS_DESONERADO               AS I_VLR_ICMS_DESONERADO ");
            sql.append(
                    "      ,TRANS.ICMS_DESONERADO_MOTIVO            AS I_ICMS_DESONERADO_MOTIVO ");
            // The internal ICMS rate is exposed under the item ST rate alias I_PERC_PROD_ICMS_ST.
            sql.append(
                    "      ,TRANS.ALIQ_ICMS_INTERNO                 AS I_PERC_PROD_ICMS_ST ");
            // CFOP, economic-group flag and transfer XML are fixed at 0 for every row.
            sql.append("      ,0                                       AS I_CFOP ");
            sql.append("      ,0                                       AS C_FLAG_GRP_ECON ");
            sql.append("      ,0                                       AS C_XML_TRANSF ");
            sql.append("      ,TRANS.VLR_ICMS_OP                       AS I_VLR_ICMS_OP ");
            sql.append(
                    "      ,TRANS.PERC_DIFERIMENTO                  AS I_PERC_DIFERIMENTO ");
            sql.append(
                    "      ,TRANS.VLR_ICMS_DIFERIMENTO              AS I_VLR_ICMS_DIFERIMENTO ");
            // These aliases carry no C_ or I_ prefix and keep the view's column name as is.
            sql.append(
                    "      ,TRANS.FLAG_NAO_ABATER_ICMS_DESONERADO   AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
            sql.append(
                    "      ,TRANS.FLAG_ICMS_SUBST_PAGO_ANTERIOR     AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
            sql.append(
                    "      ,TRANS.PERC_ICMS_RET                     AS I_PERC_ICMS_RET ");
            // Fixed at 2 for every transfer row, unlike the neighbouring constant flags, which are
            // 0.
            sql.append(
                    "      ,2                                       AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
            sql.append(
                    "      ,TRANS.VLR_BASE_FECOP_ST               AS I_VLR_BASE_FECOP_ST ");
            sql.append("      ,TRANS.PERC_FECOP_ST                   AS I_PERC_FECOP_ST ");
            sql.append("      ,TRANS.VLR_FECOP_ST                    AS I_VLR_FECOP_ST ");
            sql.append("      ,TRANS.CAB_VLR_FECOP_ST                AS C_VLR_FECOP_ST ");
            sql.append("      ,TRANS.VLR_BASE_FECOP                  AS I_VLR_BASE_FECOP ");
            sql.append("      ,TRANS.PERC_FECOP                      AS I_PERC_FECOP ");
            sql.append("      ,TRANS.VLR_FECOP                       AS I_VLR_FECOP ");
            sql.append("      ,TRANS.CAB_VLR_FECOP                   AS C_VLR_FECOP ");
            sql.append(
                    "      ,TRANS.VLR_BASE_FECOP_ST_RET           AS I_VLR_BASE_FECOP_ST_RET ");
            sql.append("      ,TRANS.PERC_FECOP_ST_RET               AS I_PERC_FECOP_ST_RET ");
            sql.append("      ,TRANS.VLR_FECOP_ST_RET                AS I_VLR_FECOP_ST_RET ");
            sql.append("      ,TRANS.CAB_VLR_FECOP_ST_RET            AS C_VLR_FECOP_ST_RET ");
            // Fixed at 0 for every transfer row.
            sql.append("      ,0                                     AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
            sql.append("      ,TRANS.CD_BENEF                        AS I_CD_BENEF ");
            sql.append("      ,TRANS.CD_BENEF_RED                    AS I_CD_BENEF_RED ");
            sql.append("      ,TRANS.TP_PROD                         AS I_TP_PROD ");
            sql.append("      ,TRANS.VLR_CUSTO_PROD_ORIG             AS I_VLR_CUSTO_PROD_ORIG ");
            sql.append("      ,''                                    AS I_CD_BARRA ");
            sql.append("      ,TRANS.FLAG_ORIG_PROD_NF_ENT           AS I_FLAG_ORIG_PROD_NF_ENT  ");
            sql.append("      ,TRANS.VLR_ICMS_SUBSTITUTO             AS I_VLR_ICMS_SUBSTITUTO  ");
            sql.append("      ,TRANS.FLAG_VLR_ICMS_DESONERADO_DESCONTO  AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
            // The per-item desonerated-ICMS deduction is fixed at 0, and I_IND_TOTAL is fixed at 1
            // on every item.
            sql.append("      ,0                                     AS I_ABATER_ICMS_DESONERADO_ITEM   ");
            sql.append("      ,1                                     AS I_IND_TOTAL   ");
            // IBS/CBS columns are passed through unchanged from the view, with no null defaults,
            // so nulls reach the mapping as they are.
            sql.append("      ,TRANS.CST_IBS_CBS                   AS I_CST_IBS_CBS   ");
            sql.append("      ,TRANS.CLASS_TRIB_IBS_CBS            AS I_CLASS_TRIB_IBS_CBS   ");
            sql.append("      ,TRANS.VLR_BC_IBS_CBS                AS I_VLR_BC_IBS_CBS   ");
            sql.append("      ,TRANS.PERC_IBS_UF                   AS I_PERC_IBS_UF   ");
            sql.append("      ,TRANS.PERC_IBS_UF_DIFERIMENTO       AS I_PERC_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_IBS_UF_DIFERIMENTO        AS I_VLR_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_IBS_UF_DEV_TRIB           AS I_VLR_IBS_UF_DEV_TRIB   ");
            sql.append("      ,TRANS.PERC_IBS_UF_RED               AS I_PERC_IBS_UF_RED   ");
            sql.append("      ,TRANS.PERC_IBS_UF_RED_EFET          AS I_PERC_IBS_UF_RED_EFET   ");
            sql.append("      ,TRANS.VLR_IBS_UF                    AS I_VLR_IBS_UF   ");
            sql.append("      ,TRANS.PERC_IBS_MUN                  AS I_PERC_IBS_MUN   ");
            sql.append("      ,TRANS.PERC_IBS_MUN_DIFERIMENTO      AS I_PERC_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_IBS_MUN_DIFERIMENTO       AS I_VLR_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_IBS_MUN_DEV_TRIB          AS I_VLR_IBS_MUN_DEV_TRIB   ");
            sql.append("      ,TRANS.PERC_IBS_MUN_RED              AS I_PERC_IBS_MUN_RED   ");
            sql.append("      ,TRANS.PERC_IBS_MUN_RED_EFET         AS I_PERC_IBS_MUN_RED_EFET   ");
            sql.append("      ,TRANS.VLR_IBS_MUN                   AS I_VLR_IBS_MUN   ");
            sql.append("      ,TRANS.VLR_IBS                       AS I_VLR_IBS   ");
            sql.append("      ,TRANS.PERC_CBS                      AS I_PERC_CBS   ");
            sql.append("      ,TRANS.PERC_CBS_DIFERIMENTO          AS I_PERC_CBS_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_CBS_DIFERIMENTO           AS I_VLR_CBS_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_CBS_DEV_TRIB              AS I_VLR_CBS_DEV_TRIB   ");
            sql.append("      ,TRANS.PERC_CBS_RED                  AS I_PERC_CBS_RED   ");
            sql.append("      ,TRANS.PERC_CBS_RED_EFET             AS I_PERC_CBS_RED_EFET   ");
            sql.append("      ,TRANS.VLR_CBS                       AS I_VLR_CBS   ");
            sql.append("      ,TRANS.CST_REG                       AS I_CST_REG   ");
            sql.append("      ,TRANS.CLASS_TRIB_REG                AS I_CLASS_TRIB_REG   ");
            sql.append("      ,TRANS.PERC_EFET_REG_IBS_UF          AS I_PERC_EFET_REG_IBS_UF   ");
            sql.append("      ,TRANS.VLR_TRIB_REG_IBS_UF           AS I_VLR_TRIB_REG_IBS_UF   ");
            sql.append("      ,TRANS.PERC_EFET_REG_IBS_MUN         AS I_PERC_EFET_REG_IBS_MUN   ");
            sql.append("      ,TRANS.VLR_TRIB_REG_IBS_MUN          AS I_VLR_TRIB_REG_IBS_MUN   ");
            sql.append("      ,TRANS.PERC_EFET_REG_CBS             AS I_PERC_EFET_REG_CBS   ");
            sql.append("      ,TRANS.VLR_TRIB_REG_CBS              AS I_VLR_TRIB_REG_CBS   ");
            sql.append("FROM   [DBO].[V_EST_NF_SAI_TRANSF_AUTOMATICA]  AS TRANS ");
            // Only rows of company 1 are read, whatever dpe.getCdEmp() holds. The step's company
            // code is used only for the divergence-release lookup further down.
            sql.append("WHERE  CD_EMP = 1 ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            // Both keys are bound as parameters. Only the fixed company filter is part of the SQL
            // text.
            pstmt = connection.prepareStatement(sql.toString());
            // The step's supplier code is bound as the issuing branch (CD_FILIAL) and its control
            // code as CD_NF. The not-found message below reports them the same way, as filial and
            // nota.
            pstmt.setInt(1, dpe.getCdForn());
            pstmt.setInt(2, dpe.getCdCtr());
            resultSet = pstmt.executeQuery();
            // Errors for this load are keyed by dpe.hashCode(). A null result means the query gave
            // nothing the mapper could build an invoice from.
            NotaFiscal notaFiscal = this.setObjetoNotaFiscal(dpe.hashCode(), resultSet, false, false);
            if (notaFiscal == null) {
                // No invoice found: the error is registered under the step's hash instead of thrown
                RegistryErro.setErrorForChave(dpe.hashCode(),
                        new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA,
                                String.format(
                                        "Nota fiscal (filial %s - nota %s) de transferência não encontrada",
                                        dpe.getCdForn(),
                                        dpe.getCdCtr())));
            } else {
                // The invoice keeps the same key as the step, so errors raised later for this
                // invoice land under the key the not-found branch would have used.
                notaFiscal.setHashErro(dpe.hashCode());
                // Validation and the divergence-user lookup run only on a found invoice. A null
                // return skips both.
                ud.validarOperacao(notaFiscal);
                notaFiscal.setCdUsuLiberouCustoVariacao(ud
                        .getUsuarioLiberDivergencia(dpe.getCdEmp(), dpe.getCdForn(), dpe.getCdCtr()));
            }
            // The result may be null. Callers must check it and read the registered error, since
            // no exception is thrown for a missing invoice.
            return notaFiscal;
        } catch (SQLException ex) {
            // Only SQLException is wrapped here. A RetornoException thrown inside the try
            // propagates unchanged, and the finally block still runs.
            final String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            // Statement and result set are closed on every path, including a SQLException. The
            // connection comes from the shared connection holder and is left open here.
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
