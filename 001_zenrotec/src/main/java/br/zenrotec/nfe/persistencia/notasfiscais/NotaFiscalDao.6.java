package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import com.zenrotec.nf.server.icms.GerarImposto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Loads the CTe freight document for dpe.getCdCtr() from the V_EST_NF_ENT_DANFE_CTE view and
     * maps it into a NotaFiscal. It returns null when nothing maps; in that case the error is
     * registered under dpe.hashCode() instead of being thrown.
     */
    public NotaFiscal getConhecimentoFrete(final DanfeProvisorioEtapa dpe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            final Connection connection = conexao.getConexaoPrincipal();
            UtilDao ud = new UtilDao(conexao);
            new CadastraParAplicacao(conexao);
            new TratamentoNotaFiscal(conexao);
            final StringBuilder sql = new StringBuilder();
            // Literal columns such as 0, NULL, '' and 'UN' give every CTe row the same fixed value
            // for aliases the view does not take from CTE. The mapper still receives every alias
            // listed here.
            sql.append("SELECT  CTE.[CD_CTR]                        AS C_CD_CTR ");
            sql.append("       ,CTE.[CD_EMP]                        AS C_CD_EMP ");
            sql.append("       ,CTE.[CD_FILIAL]                     AS C_CD_FILIAL ");
            // CD_FILIAL is selected twice, so the branch is both C_CD_FILIAL and
            // C_CD_DESTINATARIO.
            sql.append("       ,CTE.[CD_FILIAL]                     AS C_CD_DESTINATARIO ");
            sql.append("       ,CTE.[CD_FORN]                       AS C_CD_EMITENTE ");
            sql.append("       ,CTE.[NR_NF]                         AS C_NR_NF ");
            sql.append("       ,CTE.[VLR_NF]                        AS C_VLR_NF ");
            sql.append("       ,CTE.[DT_EMIS]                       AS C_DT_EMIS_NF ");
            sql.append("       ,CTE.[DT_CAD]                        AS C_DT_CAD ");
            sql.append("       ,0                                   AS C_CD_PED_FORN ");
            sql.append("       ,0                                   AS C_CD_PED_COMPRA ");
            sql.append("       ,CTE.[VLR_BASE_ICMS_CAB]             AS C_VLR_BASE_ICMS ");
            sql.append("       ,CTE.[VLR_ICMS_CAB]                  AS C_VLR_ICMS ");
            sql.append("       ,CTE.[VLR_BASE_SUBS_CAB]             AS C_VLR_BASE_ICMS_SUBS ");
            sql.append("       ,CTE.[VLR_ICMS_SUBS_CAB]             AS C_VLR_ICMS_SUBS ");
            sql.append("       ,CTE.[VLR_IPI_CAB]                   AS C_VLR_IPI ");
            sql.append("       ,CTE.[VLR_DESCONTO_CAB]              AS C_VLR_DESC ");
            sql.append("       ,CTE.[VLR_OUTRAS_DESP_CAB]           AS C_VLR_OUTROS ");
            sql.append("       ,CTE.[VLR_PROD_TOT]                  AS C_VLR_TOT_PROD ");
            sql.append("       ,CTE.[VLR_FRETE_CAB]                 AS C_VLR_FRETE ");
            sql.append("       ,CTE.[VLR_PIS_CAB]                   AS C_VLR_PIS ");
            sql.append("       ,CTE.[VLR_COFINS_CAB]                AS C_VLR_COFINS ");
            sql.append("       ,2                                   AS C_TP_TRANSF_VENDA_GRUPO ");
            sql.append("       ,0                                   AS C_CD_NT_MOV_ENTRADA ");
            sql.append("       ,CTE.[CD_MOV_OP]                     AS C_CD_MOV_OP ");
            sql.append("       ,CTE.[SERIE]                         AS C_SERIE ");
            sql.append("       ,CTE.[CD_NF_SERIE]                   AS C_CD_NF_SERIE ");
            sql.append("       ,CTE.[VLR_PROD_TOTAL_DANFE]          AS C_VLR_PROD_TOTAL_DANFE ");
            sql.append("       ,1                                   AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ");
            sql.append("       ,0                                   AS C_CRT ");
            sql.append("       ,NULL                                AS C_DT_ENT ");
            sql.append("       ,0                                   AS C_VLR_FECOP_ST ");
            sql.append("       ,0                                   AS C_VLR_FECOP_ST_RET ");
            sql.append("       ,0                                   AS C_VLR_FECOP ");
            sql.append("       ,CTE.[CD_PROD]                       AS I_CD_PROD ");
            sql.append("       ,CTE.[DS_PROD]                       AS I_DS_PROD ");
            sql.append("       ,''                                  AS I_NR_LOTE ");
            sql.append("       ,NULL                                AS I_DT_VALID ");
            sql.append("       ,NULL                                AS I_DT_FABRIC ");
            sql.append("       ,0                                   AS I_NCM ");
            sql.append("       ,CTE.[QTDE_PROD]                     AS I_QTDE_PROD ");
            sql.append("       ,'UN'                                AS I_UNID ");
            sql.append("       ,CTE.[VLR_PROD_UNIT]                 AS I_VLR_PROD_UNIT ");
            sql.append("       ,CTE.[QTDE_DEVOLUCAO]                AS I_QTDE_DEVOLUCAO ");
            sql.append("       ,CTE.[APRES_QT_CP]                   AS I_APRES_EMB_CP ");
            sql.append("       ,CTE.[PERC_PROD_ICMS]                AS I_PERC_PROD_ICMS ");
            sql.append("       ,CTE.[VLR_PROD_TOTAL]                AS I_VLR_PROD_TOTAL ");
            sql.append("       ,CTE.[VLR_PROD_PMC]                  AS I_VLR_PROD_PMC ");
            sql.append("       ,CTE.[PERC_PROD_DESC]                AS I_PERC_PROD_DESC ");
            sql.append("       ,CTE.[VLR_PROD_BASE_ICMS]            AS I_VLR_PROD_BASE_ICMS ");
            sql.append("       ,CTE.[VLR_PROD_BASE_ST]              AS I_VLR_PROD_BASE_ST ");
            sql.append("       ,CTE.[VLR_PROD_ICMS_ST]              AS I_VLR_PROD_ICMS_ST ");
            sql.append("       ,CTE.[VLR_PROD_ICMS]                 AS I_VLR_PROD_ICMS ");
            sql.append("       ,CTE.[CD_BARRA]                      AS I_CD_BARRA ");
            sql.append("       ,CTE.[VLR_PROD_IPI]                  AS I_VLR_PROD_IPI ");
            sql.append("       ,CTE.[PERC_PROD_IPI]                 AS I_PERC_PROD_IPI ");
            sql.append("       ,CTE.[CFOP]                          AS I_CFOP ");
            sql.append("       ,CTE.[PERC_PROD_IVA_ST]              AS I_PERC_PROD_IVA_ST ");
            sql.append("       ,CTE.[PERC_PROD_ICMS_ST]             AS I_PERC_PROD_ICMS_ST ");
            sql.append("       ,CTE.[VLR_PROD_BASE_IPI]             AS I_VLR_PROD_BASE_IPI ");
            sql.append("       ,CTE.[CD_CTR_IT]                     AS I_CD_CTR_IT ");
            sql.append("       ,CTE.[CD_TRIB]                       AS I_CD_TRIB ");
            sql.append("       ,CTE.[VLR_PROD_DESC]                 AS I_VLR_PROD_DESC ");
            sql.append("       ,CTE.[PERC_PROD_RED_BASE_ST]         AS I_PERC_PROD_RED_BASE_ST ");
            sql.append("       ,CTE.[PERC_PROD_RED_BASE_ICMS]       AS I_PERC_PROD_RED_BASE_ICMS ");
            sql.append("       ,CTE.[VLR_PROD_FRETE]                AS I_VLR_PROD_FRETE ");
            sql.append("       ,CTE.[VLR_BASE_PIS]                  AS I_VLR_BASE_PIS ");
            sql.append("       ,CTE.[VLR_PIS]                       AS I_VLR_PIS ");
            sql.append("       ,CTE.[PERC_ALIQ_PIS]                 AS I_PERC_ALIQ_PIS ");
            sql.append("       ,CTE.[VLR_BASE_COFINS]               AS I_VLR_BASE_COFINS ");
            sql.append("       ,CTE.[VLR_COFINS]                    AS I_VLR_COFINS ");
            sql.append("       ,CTE.[PERC_ALIQ_COFINS]              AS I_PERC_ALIQ_COFINS ");
            sql.append("       ,CTE.[VLR_BASE_ICMS_RET]             AS I_VLR_BASE_ICMS_RET ");
            sql.append("       ,CTE.[VLR_ICMS_RET]                  AS I_VLR_ICMS_RET ");
            sql.append("       ,CTE.[CD_SIT_OPERA_SIMPLES_NACIO]    AS I_CD_SIT_OPERA_SIMPLES_NACIO ");
            sql.append("       ,CTE.[MODALI_BASE_ICMS_SUBST]        AS I_MODALI_BASE_ICMS_SUBST ");
            sql.append("       ,CTE.[MODALI_BASE_ICMS]              AS I_MODALI_BASE_ICMS ");
            sql.append("       ,CTE.[VLR_CRED_BASE_SN]              AS I_VLR_CRED_BASE_SN ");
            sql.append("       ,CTE.[VLR_CRED_ICMS_SN]              AS I_VLR_CRED_ICMS_SN ");
            sql.append("       ,CTE.[FLAG_USAR_EMB_DANFE]           AS I_FLAG_USAR_EMB_DANFE ");
            sql.append("       ,CTE.[PROD_LIBERADO]                 AS I_PROD_LIBERADO ");
            sql.append("       ,CTE.[FLAG_NAO_CREDITAR_IMPOSTO]     AS I_FLAG_NAO_CREDITAR_IMPOSTO ");
            sql.append("       ,CTE.[P_APRES_QT_CP]                 AS I_APRES_QT_CP ");
            // ISNULL turns a missing value into 0, so these aliases never reach the mapper as SQL
            // NULL.
            sql.append("       ,ISNULL(CTE.FLAG_IGNORAR_PMC_SUBST, 0)     AS I_FLAG_IGNORAR_PMC_SUBST ");
            sql.append("       ,ISNULL(CTE.[CTR_PMC], 0)            AS I_CTR_PMC ");
            sql.append("       ,0                                     AS I_FLAG_N_GERAR_DAR ");
            sql.append("       ,0                                     AS I_SUBS_TRIB ");
            sql.append("       ,0                                     AS I_SUBS_TRIB_ANT ");
            sql.append("       ,CTE.VLR_DESC_FINAN                  AS I_VLR_DESC_FINAN ");
            sql.append("       ,CTE.PERC_DESC_FINAN                 AS I_PERC_DESC_FINAN ");
            sql.append("       ,CTE.VLR_OUTRAS_DESPESAS_IT          AS I_VLR_OUTRAS_DESPESAS ");
            sql.append("       ,CTE.FLAG_ICMS_RETIDO_CALCULADO      AS C_FLAG_ICMS_RETIDO_CALCULADO ");
            sql.append("       ,CTE.CTR_LOTE_FILIAL                 AS C_CTR_LOTE_FILIAL ");
            sql.append("       ,CTE.ORIGEM                          AS I_ORIGEM ");
            sql.append("       ,CTE.VLR_CUSTO_GERENCIAL_TRANSF      AS I_VLR_CUSTO_GERENCIAL_TRANSF ");
            sql.append("       ,CTE.FLAG_PERMITE_RESSARCIMENTO_ICMS AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS ");
            sql.append("       ,CTE.VLR_CUSTO_ACERTO                AS I_VLR_CUSTO_ACERTO ");
            sql.append("       ,CTE.VLR_ICMS_DESONERADO             AS I_VLR_ICMS_DESONERADO ");
            sql.append("       ,CTE.ICMS_DESONERADO_MOTIVO          AS I_ICMS_DESONERADO_MOTIVO ");
            sql.append("       ,CTE.FLAG_GRP_ECON                   AS C_FLAG_GRP_ECON ");
            sql.append("       ,CTE.XML_TRANSF                      AS C_XML_TRANSF ");
            sql.append("       ,CTE.VLR_ICMS_OP                     AS I_VLR_ICMS_OP ");
            sql.append("       ,CTE.PERC_DIFERIMENTO                AS I_PERC_DIFERIMENTO ");
            sql.append("       ,CTE.VLR_ICMS_DIFERIMENTO            AS I_VLR_ICMS_DIFERIMENTO ");
            // The FECOP bases and rates are wrapped in ISNULL. PERC_FECOP and VLR_FECOP below are
            // not, so those two can still come back as NULL.
            sql.append("       ,ISNULL(CTE.VLR_BASE_FECOP_ST, 0)    AS I_VLR_BASE_FECOP_ST ");
            sql.append("       ,ISNULL(CTE.PERC_FECOP_ST, 0)        AS I_PERC_FECOP_ST ");
            sql.append("       ,ISNULL(CTE.VLR_FECOP_ST, 0)         AS I_VLR_FECOP_ST ");
            sql.append("       ,ISNULL(CTE.VLR_BASE_FECOP_ST_RET, 0)AS I_VLR_BASE_FECOP_ST_RET ");
            sql.append("       ,ISNULL(CTE.PERC_FECOP_ST_RET, 0)    AS I_PERC_FECOP_ST_RET ");
            sql.append("       ,ISNULL(CTE.VLR_FECOP_ST_RET, 0)     AS I_VLR_FECOP_ST_RET ");
            sql.append("       ,ISNULL(CTE.VLR_BASE_FECOP, 0)       AS I_VLR_BASE_FECOP ");
            sql.append("       ,CTE.PERC_FECOP                      AS I_PERC_FECOP ");
            sql.append("       ,CTE.VLR_FECOP                       AS I_VLR_FECOP ");
            sql.append("       ,CTE.PERC_ICMS_RET                   AS I_PERC_ICMS_RET ");
            sql.append("       ,CTE.FLAG_NAO_ABATER_ICMS_DESONERADO AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
            sql.append("       ,CTE.FLAG_ICMS_SUBST_PAGO_ANTERIOR   AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
            sql.append("       ,CTE.FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA  AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
            sql.append("       ,CTE.FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE   AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
            sql.append("       ,CTE.CD_BENEF                              AS I_CD_BENEF ");
            sql.append("       ,CTE.CD_BENEF_RED                          AS I_CD_BENEF_RED ");
            sql.append("       ,CTE.TP_PROD                               AS I_TP_PROD ");
            sql.append("       ,0                                           AS I_VLR_CUSTO_PROD_ORIG ");
            // This column has no CTE prefix and no alias, so the mapper sees it under its own
            // name, FLAG_REPOSICAO_PBM.
            sql.append("       ,FLAG_REPOSICAO_PBM  ");
            sql.append("       ,CTE.FLAG_ORIG_PROD_NF_ENT                AS I_FLAG_ORIG_PROD_NF_ENT  ");
            sql.append("       ,CTE.VLR_ICMS_SUBSTITUTO                   AS I_VLR_ICMS_SUBSTITUTO  ");
            sql.append("       ,0                                           AS I_VLR_ISENTO_IT ");
            sql.append("       ,0                                           AS I_VLR_OUTROS_IT ");
            sql.append("       ,CTE.FLAG_VLR_ICMS_DESONERADO_DESCONTO     AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
            sql.append("       ,CTE.VLR_PRC_CUSTO                         AS I_VLR_CUSTO_IT   ");
            sql.append("       ,CTE.ABATER_ICMS_DESONERADO_ITEM           AS I_ABATER_ICMS_DESONERADO_ITEM   ");
            sql.append("       ,CTE.IND_TOTAL                             AS I_IND_TOTAL   ");
            // Every IBS/CBS and regular-tax item alias from here down is a constant 0 for CTe
            // rows.
            sql.append("       ,0                   AS I_CST_IBS_CBS   ");
            sql.append("       ,0            AS I_CLASS_TRIB_IBS_CBS   ");
            sql.append("       ,0                AS I_VLR_BC_IBS_CBS   ");
            sql.append("       ,0                  AS I_PERC_IBS_UF   ");
            sql.append("       ,0      AS I_PERC_IBS_UF_DIFERIMENTO   ");
            sql.append("       ,0        AS I_VLR_IBS_UF_DIFERIMENTO   ");
            sql.append("       ,0           AS I_VLR_IBS_UF_DEV_TRIB   ");
            sql.append("       ,0               AS I_PERC_IBS_UF_RED   ");
            sql.append("       ,0          AS I_PERC_IBS_UF_RED_EFET   ");
            sql.append("       ,0                    AS I_VLR_IBS_UF   ");
            sql.append("       ,0                  AS I_PERC_IBS_MUN   ");
            sql.append("       ,0     AS I_PERC_IBS_MUN_DIFERIMENTO   ");
            sql.append("       ,0       AS I_VLR_IBS_MUN_DIFERIMENTO   ");
            sql.append("       ,0          AS I_VLR_IBS_MUN_DEV_TRIB   ");
            sql.append("       ,0              AS I_PERC_IBS_MUN_RED   ");
            sql.append("       ,0         AS I_PERC_IBS_MUN_RED_EFET   ");
            sql.append("       ,0                   AS I_VLR_IBS_MUN   ");
            sql.append("       ,0                       AS I_VLR_IBS   ");
            sql.append("       ,0                      AS I_PERC_CBS   ");
            sql.append("       ,0          AS I_PERC_CBS_DIFERIMENTO   ");
            sql.append("       ,0           AS I_VLR_CBS_DIFERIMENTO   ");
            sql.append("       ,0              AS I_VLR_CBS_DEV_TRIB   ");
            sql.append("       ,0                  AS I_PERC_CBS_RED   ");
            sql.append("       ,0             AS I_PERC_CBS_RED_EFET   ");
            sql.append("       ,0                       AS I_VLR_CBS   ");
            sql.append("       ,0                       AS I_CST_REG   ");
            sql.append("       ,0                AS I_CLASS_TRIB_REG   ");
            sql.append("       ,0          AS I_PERC_EFET_REG_IBS_UF   ");
            sql.append("       ,0           AS I_VLR_TRIB_REG_IBS_UF   ");
            sql.append("       ,0         AS I_PERC_EFET_REG_IBS_MUN   ");
            sql.append("       ,0          AS I_VLR_TRIB_REG_IBS_MUN   ");
            sql.append("       ,0             AS I_PERC_EFET_REG_CBS   ");
            sql.append("       ,0              AS I_VLR_TRIB_REG_CBS   ");
            sql.append("FROM   [DBO].[V_EST_NF_ENT_DANFE_CTE] AS CTE ");
            // This is the only bind parameter. It is filled from dpe.getCdCtr() below.
            sql.append("WHERE  CD_CTR = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, dpe.getCdCtr());
            resultSet = pstmt.executeQuery();
            // The five-argument overload is called with its last flag true. The four-argument
            // overload at the end of this class passes false there. dpe.hashCode() is the key
            // under which mapping errors for this document are filed.
            NotaFiscal notaFiscal = setObjetoNotaFiscal(dpe.hashCode(), resultSet, true, false, true);
            // The CTe flag is set only on a mapped note. The null case takes the error branch
            // instead.
            if (notaFiscal != null) {
                notaFiscal.setCte(true);
            }
            // When null is returned, the caller gets null back and the reason is in RegistryErro
            // under dpe.hashCode(). No exception is raised.
            if (notaFiscal == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Erro ao capturar danfe provisório, provável não ter item que compõem o valor total da nota\n");
                sb.append("Verifique o cadastro de produto e cadastro complementrar do produto");
                RegistryErro.setErrorForChave(dpe.hashCode(), new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, sb.toString()));
            } else {
                // This stores the same key used by setErrorForChave, so all errors for this
                // document share one key.
                notaFiscal.setHashErro(dpe.hashCode());                
                long startTimeLocal = System.currentTimeMillis();
                long endTimeLocal = System.currentTimeMillis();
                // The start time is taken again here, so only validarOperacao is measured. For
                // example, 1250 ms is printed as [1.250] seconds.
                startTimeLocal = System.currentTimeMillis();
                ud.validarOperacao(notaFiscal);
                endTimeLocal = System.currentTimeMillis();
                // getNrNf() must return an integral type because it is formatted with %d.
                System.out.println(String.format("Tempo gasto para carregar CFOP - NF de Entrada %d: [%.3f] segundos", notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal) / 1000f));
                // The user who released the cost divergence is looked up by the same CD_CTR that
                // drove the query.
                notaFiscal.setCdUsuLiberouCustoVariacao(ud.getUsuarioLiberDivergencia(dpe.getCdCtr()));
            }
            return notaFiscal;
        } catch (SQLException ex) {
            String msg = "Erro ao capturar danfe Cte";
            throw new RetornoException(msg, ex);
        } finally {
            // This runs on every path, including the null and exception cases. It closes only the
            // result set and the statement; the connection obtained from conexao is left open.
            super.fecharCursores(resultSet, pstmt);
        }

    }

    //Gerar imposto com a tributacao anterior
    private void VerificarTribucaoAnterior(NotaFiscal notaFiscal) throws RetornoException {

        // Taxes are recomputed on the clone. Only the results are copied back onto the matching
        // items of notaFiscal below.
        NotaFiscal notaFiscalx = notaFiscal.clone();

        Collection<Item> itens = notaFiscalx.getItens();
        Iterator<Item> it = itens.iterator();

        while (it.hasNext()) {
            Item item = it.next();
            Tributacao tributacao = item.getTributacao();
            // Only items whose previous tax-substitution flag is nonzero are kept for
            // recalculation.
            if (tributacao.getSubsTribAnt() == 0) {
                it.remove();
            }
        }

        // If no item has that flag, nothing is recalculated and flagIcmsRetidoCalculado is left
        // unchanged.
        if (!itens.isEmpty()) {
            GerarImposto gerarImposto = new GerarImposto(conexao);
            gerarImposto.getImpostoComTribExistente(notaFiscalx);
            // This flag is set on the original note as soon as any item was recalculated. It does
            // not depend on the per-item copies that follow.
            notaFiscal.setFlagIcmsRetidoCalculado(true);

            // The cast requires notaFiscal.getItens() to return a List; any other Collection fails
            // here with ClassCastException.
            List<Item> itens1 = (List<Item>) notaFiscal.getItens();
            for (Item i : itens) {
                // Matching between clone items and original items relies on Item.equals, through
                // contains and indexOf. An item that does not compare equal is silently skipped.
                if (itens1.contains(i)) {
                    Item memoria = itens1.get(itens1.indexOf(i));
                    // The recalculated imposto replaces the original only when vlrIcmsRet plus
                    // vlrBaseIcmsRet is zero, for example 0 + 0. When the item already carries a
                    // retained value or base, its imposto is kept.
                    if (i.getVlrIcmsRet().add(i.getVlrBaseIcmsRet()).compareTo(BigDecimal.ZERO) == 0) {
                        memoria.setImposto(i.getImposto());
                    }
                    // The OP and retained rates and values are copied for every matched item,
                    // whatever the zero check above decided.
                    memoria.setVlrIcmsOP(i.getVlrIcmsOP());
                    memoria.setVlrBaseIcmsOP(i.getVlrBaseIcmsOP());
                    memoria.setPercIcmsOP(i.getPercIcmsOP());
                    memoria.setPercIcmsRet(i.getPercIcmsRet());
                    memoria.setPercIvaRet(i.getPercIvaRet());
                }
            }
        }

    }

    /**
     * This overload always passes false as the last flag of the five-argument version.
     */
    private NotaFiscal setObjetoNotaFiscal(int hashCodeErro, ResultSet rs, boolean isDanfe, boolean processandoDare) throws SQLException, RetornoException {
        return setObjetoNotaFiscal(hashCodeErro, rs, isDanfe, processandoDare, false);
    }
}
