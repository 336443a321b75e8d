package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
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
 * Reads a provisional DANFE entry note through the main connection held by the inherited conexao,
 * and passes that same conexao to every helper it builds.
 */
public class NotaFiscalDao extends ObjetoDAO {

    // Loads a provisional DANFE entry note by its item rows, then applies packaging conversion and tax rules to it.
    public NotaFiscal getNotaFiscal(DanfeProvisorioEtapa dpe) throws RetornoException {

        // The connection is only borrowed here: the finally block closes the result set and
        // statement but never cn.
        Connection cn;
        // Starts as null because the finally block hands it to fecharCursores even when an
        // exception is thrown before the statement is prepared.
        PreparedStatement pst = null;
        // Starts as null for the same reason: the finally block still receives it when
        // executeQuery is never reached.
        ResultSet rs = null;

        try {
            cn = this.conexao.getConexaoPrincipal();
            UtilDao ud = new UtilDao(this.conexao);
            NotaFiscal nf = null;
            // The helpers are built before the query runs, so they exist even when the query
            // returns no rows and none of them is used.
            CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
            TratamentoNotaFiscal tp = new TratamentoNotaFiscal(this.conexao);

            StringBuilder sql = new StringBuilder();
            // Each row from the view carries one item. The C_ aliases repeat the note header on
            // every row, and the I_ aliases hold per-item values. The literal columns (2, 0, NULL)
            // always return those fixed values for this source. The ISNULL columns never come back
            // null, but the other columns can. A few aliases have no prefix, and
            // FLAG_REPOSICAO_PBM keeps its bare column name. Renaming any alias changes what the
            // row mapper receives.
            sql.append("SELECT  DANFE.[CD_CTR]                        AS C_CD_CTR ").
                    append("       ,DANFE.[CD_EMP]                        AS C_CD_EMP ").
                    append("       ,DANFE.[CD_FILIAL]                     AS C_CD_FILIAL ").
                    append("       ,DANFE.[CD_FILIAL]                     AS C_CD_DESTINATARIO ").
                    append("       ,DANFE.[CD_FORN]                       AS C_CD_EMITENTE ").
                    append("       ,DANFE.[NR_NF]                         AS C_NR_NF ").
                    append("       ,DANFE.[VLR_NF]                        AS C_VLR_NF ").
                    append("       ,DANFE.[DT_EMIS_NF]                    AS C_DT_EMIS_NF ").
                    append("       ,DANFE.[DT_CAD]                        AS C_DT_CAD ").
                    append("       ,DANFE.[CD_PED_FORN]                   AS C_CD_PED_FORN ").
                    append("       ,DANFE.[CD_PED_COMPRA]                 AS C_CD_PED_COMPRA ").
                    append("       ,DANFE.[VLR_BASE_ICMS_CAB]             AS C_VLR_BASE_ICMS ").
                    append("       ,DANFE.[VLR_ICMS_CAB]                  AS C_VLR_ICMS ").
                    append("       ,DANFE.[VLR_BASE_SUBS_CAB]             AS C_VLR_BASE_ICMS_SUBS ").
                    append("       ,DANFE.[VLR_ICMS_SUBS_CAB]             AS C_VLR_ICMS_SUBS ").
                    append("       ,DANFE.[VLR_IPI_CAB]                   AS C_VLR_IPI ").
                    append("       ,DANFE.[VLR_DESCONTO_CAB]              AS C_VLR_DESC ").
                    append("       ,DANFE.[VLR_OUTRAS_DESP_CAB]           AS C_VLR_OUTROS ").
                    append("       ,DANFE.[VLR_PROD_TOT]                  AS C_VLR_TOT_PROD ").
                    append("       ,DANFE.[VLR_FRETE_CAB]                 AS C_VLR_FRETE ").
                    append("       ,DANFE.[VLR_PIS_CAB]                   AS C_VLR_PIS ").
                    append("       ,DANFE.[VLR_COFINS_CAB]                AS C_VLR_COFINS ").
                    append("       ,2                                     AS C_TP_TRANSF_VENDA_GRUPO ").
                    append("       ,0                                     AS C_CD_NT_MOV_ENTRADA ").
                    append("       ,DANFE.[CD_MOV_OP]                     AS C_CD_MOV_OP ").
                    append("       ,DANFE.[SERIE]                         AS C_SERIE ").
                    append("       ,DANFE.[VLR_PROD_TOTAL_DANFE]          AS C_VLR_PROD_TOTAL_DANFE ").
                    append("       ,DANFE.FLAG_LIBERA_ENTRADA_SEM_PEDIDO  AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ").
                    append("       ,DANFE.CRT                             AS C_CRT ").
                    append("       ,NULL                                  AS C_DT_ENT ").
                    append("       ,DANFE.VLR_FECOP_ST_CAB                AS C_VLR_FECOP_ST ").
                    append("       ,DANFE.VLR_FECOP_ST_RET_CAB            AS C_VLR_FECOP_ST_RET ").
                    append("       ,DANFE.VLR_FECOP_CAB                   AS C_VLR_FECOP ").
                    append("       ,DANFE.[CD_PROD]                       AS I_CD_PROD ").
                    append("       ,DANFE.[DS_PROD]                       AS I_DS_PROD ").
                    append("       ,DANFE.[NR_LOTE]                       AS I_NR_LOTE ").
                    append("       ,DANFE.[DT_VALID]                      AS I_DT_VALID ").
                    append("       ,DANFE.[DT_FABRIC]                     AS I_DT_FABRIC ").
                    append("       ,DANFE.[NR_NCM]                        AS I_NCM ").
                    append("       ,DANFE.[QTDE_PROD]                     AS I_QTDE_PROD ").
                    append("       ,DANFE.[UNID]                          AS I_UNID ").
                    append("       ,DANFE.[VLR_PROD_UNIT]                 AS I_VLR_PROD_UNIT ").
                    append("       ,DANFE.[QTDE_DEVOLUCAO]                AS I_QTDE_DEVOLUCAO ").
                    append("       ,DANFE.[APRES_QT_CP]                   AS I_APRES_EMB_CP ").
                    append("       ,DANFE.[PERC_PROD_ICMS]                AS I_PERC_PROD_ICMS ").
                    append("       ,DANFE.[VLR_PROD_TOTAL]                AS I_VLR_PROD_TOTAL ").
                    append("       ,DANFE.[VLR_PROD_PMC]                  AS I_VLR_PROD_PMC ").
                    append("       ,DANFE.[PERC_PROD_DESC]                AS I_PERC_PROD_DESC ").
                    append("       ,DANFE.[VLR_PROD_BASE_ICMS]            AS I_VLR_PROD_BASE_ICMS ").
                    append("       ,DANFE.[VLR_PROD_BASE_ST]              AS I_VLR_PROD_BASE_ST ").
                    append("       ,DANFE.[VLR_PROD_ICMS_ST]              AS I_VLR_PROD_ICMS_ST ").
                    append("       ,DANFE.[VLR_PROD_ICMS]                 AS I_VLR_PROD_ICMS ").
                    append("       ,DANFE.[CD_BARRA]                      AS I_CD_BARRA ").
                    append("       ,DANFE.[VLR_PROD_IPI]                  AS I_VLR_PROD_IPI ").
                    append("       ,DANFE.[PERC_PROD_IPI]                 AS I_PERC_PROD_IPI ").
                    append("       ,DANFE.[CFOP]                          AS I_CFOP ").
                    append("       ,DANFE.[PERC_PROD_IVA_ST]              AS I_PERC_PROD_IVA_ST ").
                    append("       ,DANFE.[PERC_PROD_ICMS_ST]             AS I_PERC_PROD_ICMS_ST ").
                    append("       ,DANFE.[VLR_PROD_BASE_IPI]             AS I_VLR_PROD_BASE_IPI ").
                    append("       ,DANFE.[CD_CTR_IT]                     AS I_CD_CTR_IT ").
                    append("       ,DANFE.[CD_TRIB]                       AS I_CD_TRIB ").
                    append("       ,DANFE.[VLR_PROD_DESC]                 AS I_VLR_PROD_DESC ").
                    append("       ,DANFE.[PERC_PROD_RED_BASE_ST]         AS I_PERC_PROD_RED_BASE_ST ").
                    append("       ,DANFE.[PERC_PROD_RED_BASE_ICMS]       AS I_PERC_PROD_RED_BASE_ICMS ").
                    append("       ,DANFE.[VLR_PROD_FRETE]                AS I_VLR_PROD_FRETE ").
                    append("       ,DANFE.[VLR_BASE_PIS]                  AS I_VLR_BASE_PIS ").
                    append("       ,DANFE.[VLR_PIS]                       AS I_VLR_PIS ").
                    append("       ,DANFE.[PERC_ALIQ_PIS]                 AS I_PERC_ALIQ_PIS ").
                    append("       ,DANFE.[VLR_BASE_COFINS]               AS I_VLR_BASE_COFINS ").
                    append("       ,DANFE.[VLR_COFINS]                    AS I_VLR_COFINS ").
                    append("       ,DANFE.[PERC_ALIQ_COFINS]              AS I_PERC_ALIQ_COFINS ").
                    append("       ,DANFE.[VLR_BASE_ICMS_RET]             AS I_VLR_BASE_ICMS_RET ").
                    append("       ,DANFE.[VLR_ICMS_RET]                  AS I_VLR_ICMS_RET ").
                    append("       ,DANFE.[CD_SIT_OPERA_SIMPLES_NACIO]    AS I_CD_SIT_OPERA_SIMPLES_NACIO ").
                    append("       ,DANFE.[MODALI_BASE_ICMS_SUBST]        AS I_MODALI_BASE_ICMS_SUBST ").
                    append("       ,DANFE.[MODALI_BASE_ICMS]              AS I_MODALI_BASE_ICMS ").
                    append("       ,DANFE.[VLR_CRED_BASE_SN]              AS I_VLR_CRED_BASE_SN ").
                    append("       ,DANFE.[VLR_CRED_ICMS_SN]              AS I_VLR_CRED_ICMS_SN ").
                    append("       ,DANFE.[FLAG_USAR_EMB_DANFE]           AS I_FLAG_USAR_EMB_DANFE ").
                    append("       ,DANFE.[PROD_LIBERADO]                 AS I_PROD_LIBERADO ").
                    append("       ,DANFE.[FLAG_NAO_CREDITAR_IMPOSTO]     AS I_FLAG_NAO_CREDITAR_IMPOSTO ").
                    append("       ,DANFE.[P_APRES_QT_CP]                 AS I_APRES_QT_CP ").
                    append("       ,ISNULL(DANFE.FLAG_IGNORAR_PMC_SUBST, 0)     AS I_FLAG_IGNORAR_PMC_SUBST ").
                    append("       ,ISNULL(DANFE.[CTR_PMC], 0)            AS I_CTR_PMC ").
                    append("       ,0                                     AS I_FLAG_N_GERAR_DAR ").
                    append("       ,0                                     AS I_SUBS_TRIB ").
                    append("       ,0                                     AS I_SUBS_TRIB_ANT ").
                    append("       ,DANFE.VLR_DESC_FINAN                  AS I_VLR_DESC_FINAN ").
                    append("       ,DANFE.PERC_DESC_FINAN                 AS I_PERC_DESC_FINAN ").
                    append("       ,DANFE.VLR_OUTRAS_DESPESAS_IT          AS I_VLR_OUTRAS_DESPESAS ").
                    append("       ,DANFE.FLAG_ICMS_RETIDO_CALCULADO      AS C_FLAG_ICMS_RETIDO_CALCULADO ").
                    append("       ,DANFE.CTR_LOTE_FILIAL                 AS C_CTR_LOTE_FILIAL ").
                    append("       ,DANFE.ORIGEM                          AS I_ORIGEM ").
                    append("       ,DANFE.VLR_CUSTO_GERENCIAL_TRANSF      AS I_VLR_CUSTO_GERENCIAL_TRANSF ").
                    append("       ,DANFE.FLAG_PERMITE_RESSARCIMENTO_ICMS AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS ").
                    append("       ,DANFE.VLR_CUSTO_ACERTO                AS I_VLR_CUSTO_ACERTO ").
                    append("       ,DANFE.VLR_ICMS_DESONERADO             AS I_VLR_ICMS_DESONERADO ").
                    append("       ,DANFE.ICMS_DESONERADO_MOTIVO          AS I_ICMS_DESONERADO_MOTIVO ").
                    append("       ,DANFE.FLAG_GRP_ECON                   AS C_FLAG_GRP_ECON ").
                    append("       ,DANFE.XML_TRANSF                      AS C_XML_TRANSF ").
                    append("       ,DANFE.VLR_ICMS_OP                     AS I_VLR_ICMS_OP ").
                    append("       ,DANFE.PERC_DIFERIMENTO                AS I_PERC_DIFERIMENTO ").
                    append("       ,DANFE.VLR_ICMS_DIFERIMENTO            AS I_VLR_ICMS_DIFERIMENTO ").
                    append("       ,ISNULL(DANFE.VLR_BASE_FECOP_ST, 0)    AS I_VLR_BASE_FECOP_ST ").
                    append("       ,ISNULL(DANFE.PERC_FECOP_ST, 0)        AS I_PERC_FECOP_ST ").
                    append("       ,ISNULL(DANFE.VLR_FECOP_ST, 0)         AS I_VLR_FECOP_ST ").
                    append("       ,ISNULL(DANFE.VLR_BASE_FECOP_ST_RET, 0)AS I_VLR_BASE_FECOP_ST_RET ").
                    append("       ,ISNULL(DANFE.PERC_FECOP_ST_RET, 0)    AS I_PERC_FECOP_ST_RET ").
                    append("       ,ISNULL(DANFE.VLR_FECOP_ST_RET, 0)     AS I_VLR_FECOP_ST_RET ").
                    append("       ,ISNULL(DANFE.VLR_BASE_FECOP, 0)       AS I_VLR_BASE_FECOP ").
                    append("       ,DANFE.PERC_FECOP                      AS I_PERC_FECOP ").
                    append("       ,DANFE.VLR_FECOP                       AS I_VLR_FECOP ").
                    append("       ,DANFE.PERC_ICMS_RET                   AS I_PERC_ICMS_RET ").
                    append("       ,DANFE.FLAG_NAO_ABATER_ICMS_DESONERADO AS FLAG_NAO_ABATER_ICMS_DESONERADO ").
                    append("       ,DANFE.FLAG_ICMS_SUBST_PAGO_ANTERIOR   AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ").
                    append("       ,DANFE.FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA  AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ").
                    append("       ,DANFE.FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE   AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ").
                    append("       ,DANFE.CD_BENEF                              AS I_CD_BENEF ").
                    append("       ,DANFE.CD_BENEF_RED                          AS I_CD_BENEF_RED ").
                    append("       ,DANFE.TP_PROD                               AS I_TP_PROD ").
                    append("       ,0                                           AS I_VLR_CUSTO_PROD_ORIG ").
                    append("       ,FLAG_REPOSICAO_PBM  ").
                    append("       ,DANFE.FLAG_ORIG_PROD_NF_ENT                AS I_FLAG_ORIG_PROD_NF_ENT  ").
                    append("       ,DANFE.VLR_ICMS_SUBSTITUTO                   AS I_VLR_ICMS_SUBSTITUTO  ").
                    append("       ,0                                           AS I_VLR_ISENTO_IT ").
                    append("       ,0                                           AS I_VLR_OUTROS_IT ").
                    append("       ,DANFE.FLAG_VLR_ICMS_DESONERADO_DESCONTO     AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ").
                    append("       ,DANFE.VLR_PRC_CUSTO                         AS I_VLR_CUSTO_IT   ").
                    append("       ,DANFE.ABATER_ICMS_DESONERADO_ITEM           AS I_ABATER_ICMS_DESONERADO_ITEM   ").
                    append("       ,DANFE.IND_TOTAL                             AS I_IND_TOTAL   ").
                    //REFORMA TRIBUTARIA
                    append("       ,DANFE.CST_IBS_CBS                   AS I_CST_IBS_CBS   ").
                    append("       ,DANFE.CLASS_TRIB_IBS_CBS            AS I_CLASS_TRIB_IBS_CBS   ").
                    append("       ,DANFE.VLR_BC_IBS_CBS                AS I_VLR_BC_IBS_CBS   ").
                    append("       ,DANFE.PERC_IBS_UF                   AS I_PERC_IBS_UF   ").
                    append("       ,DANFE.PERC_IBS_UF_DIFERIMENTO       AS I_PERC_IBS_UF_DIFERIMENTO   ").
                    append("       ,DANFE.VLR_IBS_UF_DIFERIMENTO        AS I_VLR_IBS_UF_DIFERIMENTO   ").
                    append("       ,DANFE.VLR_IBS_UF_DEV_TRIB           AS I_VLR_IBS_UF_DEV_TRIB   ").
                    append("       ,DANFE.PERC_IBS_UF_RED               AS I_PERC_IBS_UF_RED   ").
                    append("       ,DANFE.PERC_IBS_UF_RED_EFET          AS I_PERC_IBS_UF_RED_EFET   ").
                    append("       ,DANFE.VLR_IBS_UF                    AS I_VLR_IBS_UF   ").
                    append("       ,DANFE.PERC_IBS_MUN                  AS I_PERC_IBS_MUN   ").
                    append("       ,DANFE.PERC_IBS_MUN_DIFERIMENTO      AS I_PERC_IBS_MUN_DIFERIMENTO   ").
                    append("       ,DANFE.VLR_IBS_MUN_DIFERIMENTO       AS I_VLR_IBS_MUN_DIFERIMENTO   ").
                    append("       ,DANFE.VLR_IBS_MUN_DEV_TRIB          AS I_VLR_IBS_MUN_DEV_TRIB   ").
                    append("       ,DANFE.PERC_IBS_MUN_RED              AS I_PERC_IBS_MUN_RED   ").
                    append("       ,DANFE.PERC_IBS_MUN_RED_EFET         AS I_PERC_IBS_MUN_RED_EFET   ").
                    append("       ,DANFE.VLR_IBS_MUN                   AS I_VLR_IBS_MUN   ").
                    append("       ,DANFE.VLR_IBS                       AS I_VLR_IBS   ").
                    append("       ,DANFE.PERC_CBS                      AS I_PERC_CBS   ").
                    append("       ,DANFE.PERC_CBS_DIFERIMENTO          AS I_PERC_CBS_DIFERIMENTO   ").
                    append("       ,DANFE.VLR_CBS_DIFERIMENTO           AS I_VLR_CBS_DIFERIMENTO   ").
                    append("       ,DANFE.VLR_CBS_DEV_TRIB              AS I_VLR_CBS_DEV_TRIB   ").
                    append("       ,DANFE.PERC_CBS_RED                  AS I_PERC_CBS_RED   ").
                    append("       ,DANFE.PERC_CBS_RED_EFET             AS I_PERC_CBS_RED_EFET   ").
                    append("       ,DANFE.VLR_CBS                       AS I_VLR_CBS   ").
                    append("       ,DANFE.CST_REG                       AS I_CST_REG   ").
                    append("       ,DANFE.CLASS_TRIB_REG                AS I_CLASS_TRIB_REG   ").
                    append("       ,DANFE.PERC_EFET_REG_IBS_UF          AS I_PERC_EFET_REG_IBS_UF   ").
                    append("       ,DANFE.VLR_TRIB_REG_IBS_UF           AS I_VLR_TRIB_REG_IBS_UF   ").
                    append("       ,DANFE.PERC_EFET_REG_IBS_MUN         AS I_PERC_EFET_REG_IBS_MUN   ").
                    append("       ,DANFE.VLR_TRIB_REG_IBS_MUN          AS I_VLR_TRIB_REG_IBS_MUN   ").
                    append("       ,DANFE.PERC_EFET_REG_CBS             AS I_PERC_EFET_REG_CBS   ").
                    append("       ,DANFE.VLR_TRIB_REG_CBS              AS I_VLR_TRIB_REG_CBS   ").
                    append("FROM   [DBO].[V_EST_NF_ENT_DANFE_PROVISORIO] AS DANFE ").
                    append("WHERE  CD_CTR = ? ");

            // The only parameter is the control code, bound as an int. All item rows of that
            // provisional note come back in one result set.
            pst = cn.prepareStatement(sql.toString());
            pst.setInt(1, dpe.getCdCtr());
            rs = pst.executeQuery();

            // dpe.hashCode() is the key for every error raised while loading this note. The same
            // value must be used for every registry check below, or errors would be looked up
            // under a different key.
            nf = this.setObjetoNotaFiscal(dpe.hashCode(), rs, true, false);

            // An empty result does not throw. The error is recorded in RegistryErro under the
            // note's key, and null is returned. Per the registered message, the usual cause is
            // that no item row adds up to the note total.
            if (nf == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Erro ao capturar danfe provisório, provável não ter item que compõem o valor total da nota\n");
                sb.append("Verifique o cadastro de produto e cadastro complementrar do produto");

                RegistryErro.setErrorForChave(dpe.hashCode(), new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, sb.toString()));
            } else {
                // Errors raised by the later steps are tied to the same key that this method
                // checks with RegistryErro.
                nf.setHashErro(dpe.hashCode());

                /*Carregar conversão de embalagem */
                long startTimeLocal = System.currentTimeMillis();
                // Packaging conversion runs before the tax, operation and ST steps, so those steps
                // see the note after conversion.
                this.processarConversaoEmbalagem(nf);
                long endTimeLocal = System.currentTimeMillis();
                // The elapsed milliseconds are divided by 1000 as a float and printed to three
                // decimals. For example, 1234 ms prints as [1.234]. The %d requires getNrNf to
                // return an integer type.
                System.out.println(String.format("Tempo gasto processar conversão de embalagem - NF de Entrada %d: [%.3f] segundos", nf.getCreditoNotaFiscal().getNrNf(), (float) (endTimeLocal - startTimeLocal) / 1000));
                /*Carregar conversão de embalagem */
                //Verificar se Tributação Compra está sendo respeitada
                if (nf.getMovimentoOperacao().isFlagRespeitarTribCadXml() || cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "FLAG_RESPEITAR_IMPOSTO_DANFE", "0")) {
                    // Taxes are reloaded when the operation's respect-registration flag is set or
                    // the branch parameter FLAG_RESPEITAR_IMPOSTO_DANFE equals "0". Because of the
                    // short-circuit ||, the parameter query runs only when the operation flag is
                    // false.
                    startTimeLocal = System.currentTimeMillis();
                    tp.setImposto(nf);
                    endTimeLocal = System.currentTimeMillis();
                    System.out.println(String.format("Tempo gasto buscar tributação na UFD_EST_PROD_TRIB_UF - NF de Entrada %d: [%.3f] segundos", nf.getCreditoNotaFiscal().getNrNf(), (float) (endTimeLocal - startTimeLocal) / 1000));
                }

                // Operation validation runs on every note that was found, even when an error is
                // already registered for it.
                startTimeLocal = System.currentTimeMillis();
                //Validar operação
                ud.validarOperacao(nf);
                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para carregar CFOP - NF de Entrada %d: [%.3f] segundos", nf.getCreditoNotaFiscal().getNrNf(), (float) (endTimeLocal - startTimeLocal) / 1000));

                /*Carregar usuario que liberou a divergência de custo*/
                nf.setCdUsuLiberouCustoVariacao(ud.getUsuarioLiberDivergencia(dpe.getCdCtr()));

                /*Tributação anterior*/
                if (!RegistryErro.isErrorForChave(dpe.hashCode()) && nf.getMovimentoOperacao().isFlagGerarIcmsRetidoParaRessarcimento()) {
                    // Previous taxation is checked only when nothing has been registered under
                    // this note's key so far and the operation asks for retained ICMS for
                    // reimbursement. Any error registered earlier under the key, for example
                    // during operation validation, skips this step.
                    startTimeLocal = System.currentTimeMillis();
                    this.VerificarTribucaoAnterior(nf);
                    endTimeLocal = System.currentTimeMillis();
                    System.out.println(String.format("Tempo gasto para carregar Tributação Anterior - NF de Entrada %d: [%.3f] segundos", nf.getCreditoNotaFiscal().getNrNf(), (float) (endTimeLocal - startTimeLocal) / 1000));
                }
                /*Tributação anterior*/

                /* Verificar retenção de ST X Operação */
                if (cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "FLAG_CTRL_ICMS_ST_RET", "1")) {
                    // Unlike the previous-taxation step, this ST check does not look at the error
                    // registry. It depends only on the branch parameter FLAG_CTRL_ICMS_ST_RET
                    // being "1", and it is not timed.
                    this.VerificarTribucaoStRetido(nf);
                }
                /* Verificar retenção de ST X Operação */
            }

            // The result can be null when no rows were found. It can also be a note whose steps
            // registered errors under its key, so callers need both the null check and the
            // registry to know whether loading succeeded.
            return nf;

        } catch (SQLException ex) {
            // Only SQLException is wrapped, with this fixed message. A RetornoException or runtime
            // exception from the helper steps propagates unchanged.
            String msg = "Erro ao capturar danfe provisório";
            throw new RetornoException(msg, ex);
        } finally {
            // Runs on success, on the empty-result path and on any exception. It releases the
            // cursors opened here, while the connection stays with conexao.
            super.fecharCursores(rs, pst);
        }
    }
}
