package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfel.core.registries.RegistryErro;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads incoming (entry) invoices from the EST_NF_ENT tables and maps them onto the NotaFiscal
 * entity shared with outgoing notes. Columns the entry tables lack are filled with literals, so
 * both kinds reach setObjetoNotaFiscal with the same column set.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Has a write side effect. Before reading, it marks some items of the note as not generating
     * DAR (flag_n_gerar_dar = 1), and those items then drop out of the result. Not-found is
     * reported through RegistryErro under keyHashCode with a null return, not by throwing. Only a
     * SQLException becomes a RetornoException.
     */
    public NotaFiscal getNotaFiscalEntrada(int keyHashCode, int cdFilial, int cdNf, boolean processandoDare) throws RetornoException {

        NotaFiscal notaFiscalRetorno = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            Connection conn = super.conexao.getConexaoPrincipal();

            // The UPDATE and the SELECT below run as one batch in the same statement
            StringBuilder sql = new StringBuilder();
            // Flags items whose tax code has no row in EST_TRIB_DARE_GERACAO and that have no
            // CD_TRIB_CST_DEST. The left join plus "TRIB.cd_trib is null" selects exactly the
            // unmatched codes. Items already flagged are left alone, so running this again changes
            // nothing.
            sql.append("UPDATE IT ");
            sql.append("SET    IT.flag_n_gerar_dar = 1 ");
            sql.append("FROM   est_nf_ent_it IT ");
            // In this UPDATE the alias TRIB is EST_TRIB_DARE_GERACAO. In the SELECT below the same
            // alias is EST_TRIB, a different table.
            sql.append("       left JOIN EST_TRIB_DARE_GERACAO TRIB ");
            sql.append("               ON IT.cd_trib = TRIB.cd_trib ");
            // The company is fixed to 1 here and in the SELECT, so the two statements always
            // address the same note.
            sql.append("WHERE  IT.cd_emp = 1 ");
            sql.append("       AND IT.cd_filial = ? ");
            sql.append("       AND IT.cd_nf = ? ");
            sql.append("       AND IT.flag_n_gerar_dar = 0 ");
            // The UPDATE must come before the SELECT. Items it flags get flag 1 and a null
            // CD_TRIB_CST_DEST, so the SELECT's final filter excludes them. Reversing the order
            // would return them on the first call and hide them only on later calls.
            sql.append("       AND TRIB.cd_trib is null AND IT.CD_TRIB_CST_DEST is null;");

            // The trailing numbers count column positions (1, 6, 11 ...). Adding or removing a
            // column above one of them makes those markers wrong.
            sql.append("SELECT NOTA.CD_EMP                               AS C_CD_EMP, "); //1
            sql.append("       0                                         AS C_CD_FILIAL_NF_SAI, ");
            sql.append("       NOTA.CD_FILIAL                            AS C_CD_FILIAL, ");
            // For an entry note, the receiving branch is the recipient and the supplier (CD_FORN)
            // is the issuer.
            sql.append("       NOTA.CD_FILIAL                            AS C_CD_DESTINATARIO, ");
            sql.append("       NOTA.CD_FORN                              AS C_CD_EMITENTE, ");
            sql.append("       NOTA.NR_NF                                AS C_NR_NF, "); //6
            sql.append("       0                                         AS C_CD_PED_COMPRA, ");
            // The note's CD_NF serves as the control code. The error messages below print the same
            // value as "CONTROLE".
            sql.append("       NOTA.CD_NF                                AS C_CD_CTR, ");
            sql.append("       NOTA.VLR_NF                               AS C_VLR_NF, ");
            sql.append("       NOTA.DT_EMI_NF                            AS C_DT_EMIS_NF, ");
            sql.append("       NOTA.DT_CAD                               AS C_DT_CAD, "); //11
            sql.append("       NOTA.NR_PED_FORN                          AS C_CD_PED_FORN, ");
            sql.append("       NOTA.VLR_BASE_ICMS                        AS C_VLR_BASE_ICMS, ");
            sql.append("       NOTA.VLR_ICMS                             AS C_VLR_ICMS, ");
            sql.append("       NOTA.VLR_BASE_ICMS_SUBS                   AS C_VLR_BASE_ICMS_SUBS, ");
            sql.append("       NOTA.VLR_ICMS_SUBS                        AS C_VLR_ICMS_SUBS, "); //16
            sql.append("       NOTA.VLR_IPI                              AS C_VLR_IPI, ");
            sql.append("       NOTA.VLR_DESC                             AS C_VLR_DESC, ");
            sql.append("       0                                         AS C_VLR_OUTROS, ");
            sql.append("       NOTA.VLR_TOT_PROD                         AS C_VLR_TOT_PROD, ");
            sql.append("       NOTA.VLR_TOT_PROD                         AS C_VLR_PROD_TOTAL_DANFE, "); //21
            sql.append("       NOTA.VLR_FRETE                            AS C_VLR_FRETE, ");
            sql.append("       NOTA.CD_NT_MOV                            AS C_CD_NT_MOV_ENTRADA, "); //23 -> NT_MOV
            sql.append("       NOTA.CD_NF_SERIE                          AS C_CD_NF_SERIE, ");
            sql.append("       0                                         AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO, ");
            sql.append("       NULL                                      AS C_DT_ENT, ");
            // Itens da Nota Fiscal ----------------------------------------------
            sql.append("       IT.CD_PROD                                AS I_CD_PROD, "); //27
            sql.append("       IT.DS_PROD                                AS I_DS_PROD, ");
            sql.append("       PROD.NR_NCM                               AS I_NCM, ");
            sql.append("       IT.QT_IT                                  AS I_QTDE_PROD, ");
            sql.append("       IT.UN                                     AS I_UNID, ");
            // Missing unit prices read as 0, but I_VLR_PROD_TOTAL below is not wrapped. If VLR_IT
            // or QT_IT is NULL, the unit shows 0 while the total stays NULL.
            sql.append("       ISNULL(IT.VLR_IT, 0)                      AS I_VLR_PROD_UNIT, ");
            sql.append("       IT.QT_EMB                                 AS I_APRES_QT_CP, ");
            sql.append("       ISNULL(IT.ALIQ_ICMS, 0)                   AS I_PERC_PROD_ICMS, ");
            // Computed rather than stored: 2.50 per unit times 4 units gives 10.00. Any item-level
            // discount is not subtracted.
            sql.append("       (IT.VLR_IT * IT.QT_IT)                    AS I_VLR_PROD_TOTAL, ");
            // Comes from the left-joined price view, so a product with no price row for this
            // branch gets 0 instead of losing the item.
            sql.append("       ISNULL(PROD_PRC.VLR_VD, 0)                AS I_VLR_PROD_PMC, ");
            sql.append("       ISNULL(IT.PERC_DESC, 0)                   AS I_PERC_PROD_DESC, ");
            sql.append("       ISNULL(IT.VLR_BASE_ICMS, 0)               AS I_VLR_PROD_BASE_ICMS, ");
            sql.append("       ISNULL(IT.VLR_BASE_SUBS, 0)               AS I_VLR_PROD_BASE_ST, ");
            sql.append("       ISNULL(IT.VLR_ICMS_SUBS, 0)               AS I_VLR_PROD_ICMS_ST, ");
            sql.append("       ISNULL(IT.VLR_ICMS_IT, 0)                 AS I_VLR_PROD_ICMS, ");
            sql.append("       ISNULL(IT.VLR_IPI, 0)                     AS I_VLR_PROD_IPI, ");
            sql.append("       ISNULL(IT.PERC_IPI, 0)                    AS I_PERC_PROD_IPI, ");
            sql.append("       ISNULL(IT.PERC_IVA, 0)                    AS I_PERC_PROD_IVA_ST, ");
            sql.append("       ISNULL(IT.ALIQ_ICMS_INTERNO, 0)           AS I_PERC_PROD_ICMS_ST, ");
            // The IPI base is the item's total value, not a separate IPI base column.
            sql.append("       ISNULL(IT.VLR_TOT_IT, 0)                  AS I_VLR_PROD_BASE_IPI, ");
            sql.append("       IT.SEQ_ITEM                               AS I_CD_CTR_IT, ");
            sql.append("       IT.CD_TRIB                                AS I_CD_TRIB, ");
            sql.append("       ISNULL(IT.VLR_DESC, 0)                    AS I_VLR_PROD_DESC, ");
            sql.append("       ISNULL(IT.PERC_REDU_BASE_SUBS, 0)         AS I_PERC_PROD_RED_BASE_ST, ");
            sql.append("       ISNULL(IT.PERC_REDU_BASE_ICMS, 0)         AS I_PERC_PROD_RED_BASE_ICMS, ");
            sql.append("       ISNULL(IT.VLR_PROD_FRETE,0)               AS I_VLR_PROD_FRETE, ");
            sql.append("       ISNULL(IT.VLR_BASE_PIS, 0)                AS I_VLR_BASE_PIS, ");
            sql.append("       ISNULL(IT.VLR_PIS, 0)                     AS I_VLR_PIS, ");
            sql.append("       ISNULL(IT.PERC_ALIQ_PIS, 0)               AS I_PERC_ALIQ_PIS, ");
            sql.append("       ISNULL(IT.VLR_BASE_COFINS, 0)             AS I_VLR_BASE_COFINS, ");
            sql.append("       ISNULL(IT.VLR_COFINS, 0)                  AS I_VLR_COFINS, ");
            sql.append("       ISNULL(IT.PERC_ALIQ_COFINS, 0)            AS I_PERC_ALIQ_COFINS, ");
            sql.append("       ISNULL(IT.VLR_BASE_ICMS_RET, 0)           AS I_VLR_BASE_ICMS_RET, ");
            sql.append("       ISNULL(IT.VLR_ICMS_RET, 0)                AS I_VLR_ICMS_RET, ");
            sql.append("       IT.CD_SIT_OPERA_SIMPLES_NACIO             AS I_CD_SIT_OPERA_SIMPLES_NACIO, ");
            sql.append("       ISNULL(IT.MODALI_BASE_ICMS_SUBST, 0)      AS I_MODALI_BASE_ICMS_SUBST, ");
            sql.append("       ISNULL(IT.MODALI_BASE_ICMS, 0)            AS I_MODALI_BASE_ICMS, ");
            sql.append("       ISNULL(IT.VLR_CRED_BASE_SN, 0)            AS I_VLR_CRED_BASE_SN, ");
            sql.append("       ISNULL(IT.VLR_CRED_ICMS_SN , 0)           AS I_VLR_CRED_ICMS_SN, ");
            sql.append("       PROD.PROD_LIBERADO                        AS I_PROD_LIBERADO, ");
            sql.append("       PROD.FLAG_NAO_CREDITAR_IMPOSTO            AS I_FLAG_NAO_CREDITAR_IMPOSTO, ");
            // Swaps a decimal comma for a dot, so "1,5" becomes "1.5". That keeps the value in
            // dot-decimal form.
            sql.append("       REPLACE(PROD.APRES_EMB_CP, ',','.')        AS I_APRES_EMB_CP, ");
            sql.append("       ''                                        AS I_NR_LOTE, ");
            sql.append("       NULL                                      AS I_DT_VALID, ");
            sql.append("       NULL                                      AS I_DT_FABRIC, ");
            sql.append("       0                                         AS I_QTDE_DEVOLUCAO, ");
            sql.append("       ''                                        AS I_CD_BARRA, ");
            sql.append("       ''                                        AS I_CFOP, ");
            sql.append("       0                                         AS I_FLAG_USAR_EMB_DANFE, ");
            sql.append("       ISNULL(PROD.FLAG_IGNORAR_PMC_SUBST,0)     AS I_FLAG_IGNORAR_PMC_SUBST, ");
            sql.append("       ISNULL(PROD.CTR_PMC, 0)                   AS I_CTR_PMC, ");
            // Read after the UPDATE in the same batch, so this shows the flag as just set.
            sql.append("       IT.FLAG_N_GERAR_DAR                       AS I_FLAG_N_GERAR_DAR, ");
            sql.append("       TRIB.SUBS_TRIB                            AS I_SUBS_TRIB, ");
            sql.append("       TRIB.SUBS_TRIB_ANT                        AS I_SUBS_TRIB_ANT, ");
            sql.append("       1                                         AS C_NFE_VALIDADA, ");
            sql.append("       0                                         AS I_VLR_DESC_FINAN, ");
            sql.append("       SERIE.TP_SR_NFE                           AS C_TP_SR_NFE, ");
            sql.append("       0                                         AS C_TP_TRANSF_VENDA_GRUPO, ");

            sql.append("       ISNULL(IT.VLR_OUTRAS_DESPESAS, 0)         AS I_VLR_OUTRAS_DESPESAS, ");
            sql.append("       ISNULL(IT.PERC_DESC_FINAN, 0)             AS I_PERC_DESC_FINAN, ");
            sql.append("       0                                         AS C_FLAG_ICMS_RETIDO_CALCULADO, ");
            sql.append("       0                                         AS C_CTR_LOTE_FILIAL, ");
            sql.append("       0                                         AS I_VLR_CUSTO_GERENCIAL_TRANSF, ");
            sql.append("       0                                         AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS, ");
            sql.append("       0                                         AS I_VLR_CUSTO_ACERTO, ");
            sql.append("       0                                         AS I_VLR_ICMS_DESONERADO, ");
            sql.append("       0                                         AS I_ICMS_DESONERADO_MOTIVO, ");
            sql.append("       0                                         AS I_CFOP ");
            sql.append("      ,0                                         AS C_FLAG_GRP_ECON ");
            sql.append("      ,0                                         AS C_XML_TRANSF ");
            sql.append("      ,0                                         AS I_VLR_ICMS_OP ");
            sql.append("      ,0                                         AS I_PERC_DIFERIMENTO ");
            sql.append("      ,0                                         AS I_VLR_ICMS_DIFERIMENTO ");
            sql.append("      ,0                                         AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
            // Unlike most of the fixed columns, which are 0 or empty, this one and C_NFE_VALIDADA,
            // I_IND_TOTAL and FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA are fixed to non-zero values.
            sql.append("      ,1                                         AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
            sql.append("      ,IT.PERC_ICMS_RET                          AS I_PERC_ICMS_RET ");
            sql.append("      ,2                                         AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
            sql.append("      ,COALESCE(NOTA.VLR_FECOP_ST, 0)            AS C_VLR_FECOP_ST ");
            sql.append("      ,COALESCE(NOTA.VLR_FECOP_ST_RET, 0)        AS C_VLR_FECOP_ST_RET ");
            sql.append("      ,COALESCE(NOTA.VLR_FECOP, 0)               AS C_VLR_FECOP ");
            sql.append("      ,COALESCE(IT.VLR_BASE_FECOP_ST, 0)         AS I_VLR_BASE_FECOP_ST ");
            sql.append("      ,COALESCE(IT.PERC_FECOP_ST, 0)             AS I_PERC_FECOP_ST ");
            sql.append("      ,COALESCE(IT.VLR_FECOP_ST, 0)              AS I_VLR_FECOP_ST ");
            sql.append("      ,COALESCE(IT.VLR_BASE_FECOP_RET, 0)        AS I_VLR_BASE_FECOP_ST_RET ");
            sql.append("      ,COALESCE(IT.PERC_FECOP_RET, 0)            AS I_PERC_FECOP_ST_RET ");
            sql.append("      ,COALESCE(IT.VLR_FECOP_RET, 0)             AS I_VLR_FECOP_ST_RET ");
            sql.append("      ,COALESCE(IT.VLR_BASE_FECOP, 0)            AS I_VLR_BASE_FECOP ");
            sql.append("      ,COALESCE(IT.PERC_FECOP, 0)                AS I_PERC_FECOP ");
            sql.append("      ,COALESCE(IT.VLR_FECOP, 0)                 AS I_VLR_FECOP ");
            sql.append("      ,0                                         AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
            sql.append("      ,''                                        AS I_CD_BENEF ");
            sql.append("      ,''                                        AS I_CD_BENEF_RED ");
            sql.append("      ,EST_PROD_CPL.TP_PROD                      AS I_TP_PROD ");
            sql.append("      ,IT.VLR_CUSTO_PROD_ORIG                    AS I_VLR_CUSTO_PROD_ORIG ");

            sql.append("      ,PROD.FLAG_ORIG_PROD_NF_ENT                AS I_FLAG_ORIG_PROD_NF_ENT  ");
            sql.append("      ,COALESCE(IT.VLR_ICMS_SUBSTITUTO, 0)       AS I_VLR_ICMS_SUBSTITUTO  ");
            sql.append("      ,0                                         AS I_VLR_ISENTO_IT ");
            sql.append("      ,0                                         AS I_VLR_OUTROS_IT ");
            sql.append("      ,NOTA.FLAG_VLR_ICMS_DESONERADO_DESCONTO    AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO ");
            sql.append("      ,IT.VLR_PRC_CUSTO                          AS I_VLR_CUSTO_IT ");
            sql.append("      ,0                                         AS I_ABATER_ICMS_DESONERADO_ITEM   ");
            sql.append("      ,1                                         AS I_IND_TOTAL   ");
            // The IBS/CBS columns have no source in the entry tables and are always empty or 0
            // here.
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

            sql.append("FROM   EST_NF_ENT NOTA ");
            // Every join down to SERIE is inner. An item with no EST_PROD row, no EST_PROD_CPL row
            // for this branch, or a tax code missing from EST_TRIB is silently omitted. A note
            // whose series is missing from EST_NF_SERIE returns no rows at all.
            sql.append("       INNER JOIN EST_NF_ENT_IT IT ");
            sql.append("               ON NOTA.CD_EMP = IT.CD_EMP ");
            sql.append("                  AND NOTA.CD_FILIAL = IT.CD_FILIAL ");
            sql.append("                  AND NOTA.CD_NF = IT.CD_NF ");
            sql.append("       INNER JOIN EST_PROD PROD ");
            sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
            sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
            sql.append("       INNER JOIN EST_PROD_CPL ");
            sql.append("               ON IT.CD_EMP = EST_PROD_CPL.CD_EMP ");
            sql.append("                  AND IT.CD_FILIAL = EST_PROD_CPL.CD_FILIAL ");
            sql.append("                  AND IT.CD_PROD = EST_PROD_CPL.CD_PROD ");
            sql.append("      INNER JOIN EST_TRIB TRIB ");
            sql.append("               ON IT.CD_TRIB = TRIB.CD_TRIB ");
            sql.append("      INNER JOIN EST_NF_SERIE SERIE ");
            sql.append("               ON NOTA.CD_EMP = SERIE.CD_EMP ");
            sql.append("                  AND NOTA.CD_NF_SERIE = SERIE.CD_NF_SERIE ");
            sql.append("       LEFT JOIN V_EST_PROD_PRECO_TBL PROD_PRC ");
            sql.append("               ON IT.CD_EMP = PROD_PRC.CD_EMP ");
            sql.append("               AND IT.CD_FILIAL  = PROD_PRC.CD_FILIAL  ");
            sql.append("                  AND IT.CD_PROD = PROD_PRC.CD_PROD ");
            sql.append("WHERE  NOTA.CD_EMP = 1 ");
            sql.append("       AND NOTA.CD_FILIAL = ? ");
            sql.append("       AND NOTA.CD_NF= ? ");
            // Keeps items not flagged for DAR, plus flagged items that carry a CST destination. A
            // NULL CD_TRIB_CST_DEST fails ">= 0", so items flagged by the UPDATE above never pass
            // through the second branch.
            sql.append("       AND (IT.FLAG_N_GERAR_DAR=0 OR IT.CD_TRIB_CST_DEST >= 0) ");

            pstmt = conn.prepareStatement(sql.toString());

            // parameters 1-2 belong to the UPDATE, 3-4 to the SELECT
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdNf);
            // Must repeat the same branch and note as parameters 1-2. Otherwise the UPDATE would
            // flag one note while another is read.
            pstmt.setInt(3, cdFilial);
            pstmt.setInt(4, cdNf);

            rs = pstmt.executeQuery();
            // The result read here is the SELECT's. The UPDATE's row count produces no rows.
            notaFiscalRetorno = setObjetoNotaFiscal(keyHashCode, rs, false, processandoDare);

            if (notaFiscalRetorno == null) {
                // A missing note is recorded for this key and the method returns null. Callers
                // must check for null rather than expect an exception.
                RegistryErro.setErrorForChave(keyHashCode, new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, String.format("Nota fiscal (CONTROLE %s) de entrada não encontrada para filial %s", cdNf, cdFilial)));
            }

        } catch (SQLException ex) {
            // Every SQL failure, including lock or syntax errors, is reported with the same "not
            // found" text. The cause is kept in ex.
            throw new RetornoException(String.format("Nota fiscal (CONTROLE %s)  de entrada não encontrada para filial %s", cdNf, cdFilial), ex);
        } finally {
            // Closes only the cursor and the statement. The connection belongs to super.conexao
            // and stays open.
            super.fecharCursores(rs, pstmt);
        }

        return notaFiscalRetorno;
    }

}
