/*
 * Loads pre-invoices waiting for automatic invoicing from SQL Server views and tables and turns
 * each one into a fully populated NotaFiscal: header, carrier, items with their taxes,
 * prescriptions, entry-note links, reference keys and every payment kind. getListaPreFatura yields
 * key-only notes (company, branch, order). getNotaFiscalByPreFatura, existeNotaFiscal and
 * updateStatusPedido bind exactly those three keys as their parameters. Building a note runs in a
 * fixed order: header and items come from one view, then receitas, links and payments, each
 * appending to collections on the same NotaFiscal. Every query uses the main connection of the
 * inherited conexao and closes its cursors in a finally block.
 */
package br.zenrotec.nfe.persistencia.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Medico;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import br.zenrotec.nfe.entidades.Receita;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemIbsCbs;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCartao;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCheque;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoConvenio;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCrediario;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicataBoleto;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoNcc;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoPix;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoValeCompra;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DAO over the connection wrapper held by ObjetoDAO. It declares no fields of its own, so the only
 * state between calls is that inherited connection and the NotaFiscal objects passed in and out.
 */
public class FaturamentoNotaFiscalDao extends ObjetoDAO
{

    /**
     * Hands the connection wrapper to ObjetoDAO, whose conexao field every query below reaches
     * through getConexaoPrincipal.
     */
    public FaturamentoNotaFiscalDao(IConexao conexao) throws RetornoException
    {
        super(conexao);
    }

    /**
     * Método responsável por retornar uma <code>Lista</code> de pre-faturas
     * pendentes de faturamento. TOP válido somente para SQL Server.
     *
     * @param top quantidade máxima de pre-faturas retornadas
     * @return
     * @throws RetornoException
     */
    public List<NotaFiscal> getListaPreFatura(int top) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            // Each method asks for the main connection again and never closes it here; only the
            // statement and the result set are released, by fecharCursores.
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            // top is concatenated as text, so with top = 50 the clause reads SELECT TOP 50 *; a
            // top of 0 yields an empty list.
            sql.append("    TOP " + top + " * ");
            sql.append(" FROM ");
            sql.append("    V_EST_PED_VD_FATURAMENTO_AUTOMATICO_PENDENTE ");
            sql.append(" WHERE ");
            // Only company 1 and rows with TP_TRANSF 0 and NF_COMPARTILHADA 0 are picked; these
            // are literals in the text, not bound parameters.
            sql.append("    CD_EMP = 1 ");
            sql.append("    AND TP_TRANSF = 0 ");
            sql.append("    AND NF_COMPARTILHADA = 0 ");
            sql.append(" ORDER BY ");
            // The ordering decides which pre-invoices fall inside the TOP window: higher
            // FLAG_PRIORIDADE first, then higher CD_FILIAL, then lowest CD_PED. Example with top 2
            // and rows (prio 0, filial 5, ped 10), (prio 1, filial 2, ped 30), (prio 1, filial 2,
            // ped 20): the result is ped 20 then ped 30, and ped 10 is left for a later call.
            sql.append("    FLAG_PRIORIDADE DESC,");
            sql.append("    CD_FILIAL DESC,");
            sql.append("    CD_PED ASC");
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            // The result set is read to the end by setListaPreFatura before the finally block
            // closes it.
            return setListaPreFatura(resultSet);
        }
        catch (SQLException ex)
        {
            throw new RetornoException("Erro ao buscar lista de pré-faturas", ex);
        }
        finally
        {
            // Runs both after a normal return and after the SQLException is wrapped, so the
            // statement is released in either case.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados básicos para fazer consultas especificas
     * para buscar dados somente quando estiver sendo usado o objeto <code>NotaFiscal</code>
     *
     * @param rs
     * @return
     * @throws java.sql.SQLException
     */
    private List<NotaFiscal> setListaPreFatura(ResultSet rs) throws SQLException
    {
        // An empty view gives an empty list, never null.
        List<NotaFiscal> fs = new ArrayList<>();

        // Reads every row returned; the TOP clause has already limited how many arrive.
        while (rs.next())
        {
            // Only the keys and the priority are copied. The rest of the note is loaded later by
            // getNotaFiscalByPreFatura, which binds CdEmp, CdFilial and NotaSaida.CdPed from this
            // object.
            NotaFiscal f = new NotaFiscal();
            f.setCdEmp(rs.getInt("CD_EMP"));
            f.setCdFilial(rs.getInt("CD_FILIAL"));
            NotaSaida saida = new NotaSaida();
            saida.setCdPed(rs.getInt("CD_PED"));
            // NotaSaida must be set here because every later query reads the order number through
            // getNotaSaida().getCdPed(); without it those calls would throw a
            // NullPointerException.
            f.setNotaSaida(saida);
            f.setFlagPrioridade(rs.getInt("FLAG_PRIORIDADE"));
            // Adicionar somented dados básicos para poder fazer atualização no status da pre-fatura para faturada
            fs.add(f);
        }
        return fs;
    }

    /**
     * Metodo responsável por ler a pre-fatura com seus itens, transportadora,
     * receitas, vínculos e formas de pagamento
     *
     * @param nf
     * @return
     * @throws RetornoException
     */
    public NotaFiscal getNotaFiscalByPreFatura(NotaFiscal nf) throws RetornoException
    {

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {

            /*
             * Recupera o objeto de conexão principal
             */
            Connection connection = conexao.getConexaoPrincipal();

            /*
             * Cria um objeto StringBuilder para montar a sessão SQL
             */
            StringBuilder sql = new StringBuilder();

            /**
             * Monta o SQL para buscar os dados da Nota fiscal com itens
             */
            sql.append("SELECT  [CD_EMP] ");
            sql.append("       ,[CD_FILIAL] ");
            sql.append("       ,[CTR_LOTE_FILIAL] ");
            sql.append("       ,[CD_NF] ");
            sql.append("       ,[CD_PED] ");
            sql.append("       ,[CD_CLI] ");
            sql.append("       ,[DT_EMI_NF] ");
            sql.append("       ,[NF_NF] ");
            sql.append("       ,[CD_NF_SERIE] ");
            sql.append("       ,[VLR_NF_CAB] ");
            sql.append("       ,[VLR_ICMS_CAB] ");
            sql.append("       ,[VLR_FRETE_CAB] ");
            sql.append("       ,[VLR_OUTROS_CAB] ");
            sql.append("       ,[VLR_BASE_ICMS_CAB] ");
            sql.append("       ,[ALIQ_ICMS_CAB] ");
            sql.append("       ,[VLR_TOT_PROD_CAB] ");
            sql.append("       ,[CD_NT_MOV] ");
            sql.append("       ,[VLR_DESC_CAB] ");
            sql.append("       ,[VLR_BASE_ICMS_SUBS] ");
            sql.append("       ,[VLR_ICMS_SUBS_CAB] ");
            sql.append("       ,[VLR_IPI_CAB] ");
            sql.append("       ,[DT_CAD] ");
            sql.append("       ,[DEV] ");
            sql.append("       ,[CD_VEND] ");
            sql.append("       ,[CD_COND_PGTO] ");
            sql.append("       ,[COB] ");
            sql.append("       ,[STS_NF] ");
            sql.append("       ,[TP_NF] ");
            sql.append("       ,[OBS1] ");
            sql.append("       ,[OBS2] ");
            sql.append("       ,[OBS3] ");
            sql.append("       ,[OBS4] ");
            sql.append("       ,[OBS5] ");
            sql.append("       ,[OBS6] ");
            sql.append("       ,[OBS7] ");
            sql.append("       ,[OBS8] ");
            sql.append("       ,[OBS9] ");
            sql.append("       ,[OBS10] ");
            sql.append("       ,[OBS11] ");
            sql.append("       ,[OBS_INTEGRACAO] ");
            sql.append("       ,[CD_TRANSP] ");
            sql.append("       ,[QT_VOL] ");
            sql.append("       ,[ESP_VOL] ");
            sql.append("       ,[MC_VOL] ");
            sql.append("       ,[NR_VOL] ");
            sql.append("       ,[PESO_VOL] ");
            sql.append("       ,[PESO_LIQ_VOL] ");
            sql.append("       ,[TP_FRETE] ");
            sql.append("       ,[TP_DEV_NF] ");
            sql.append("       ,[DT_CANCEL] ");
            sql.append("       ,[VLR_ISENTAS_CAB] ");
            sql.append("       ,[VLR_OUTRAS_CAB] ");
            sql.append("       ,[CD_NF_ENT] ");
            sql.append("       ,[CD_USU] ");
            sql.append("       ,[VLR_PROD_ICMS_SUBS_CAB] ");
            sql.append("       ,[DT_ULT_ALT] ");
            sql.append("       ,[LANC_EFETU] ");
            sql.append("       ,[NM_COMPRADOR] ");
            sql.append("       ,[VLR_BASE_ICMS_IT_CAB] ");
            sql.append("       ,[NF_PROD_SERV] ");
            sql.append("       ,[HR_EMI_NF] ");
            sql.append("       ,[VLR_DESC_CORPO] ");
            sql.append("       ,[INF_DESCONTO] ");
            sql.append("       ,[DS_TRANSP] ");
            sql.append("       ,[PLACA_VEIC] ");
            sql.append("       ,[PLACA_UF] ");
            sql.append("       ,[CGC_CPF_TRANSP] ");
            sql.append("       ,[ENDE_TRANSP] ");
            sql.append("       ,[DS_CID_TRANSF] ");
            sql.append("       ,[UF_TRANSP] ");
            sql.append("       ,[INSC_EST_TRANSP] ");
            sql.append("       ,[VLR_ISSQN_CAB] ");
            sql.append("       ,[VLR_SERVICO_CAB] ");
            sql.append("       ,[PERC_ISSQN_CAB] ");
            sql.append("       ,[VLR_SULFRAMA_CAB] ");
            sql.append("       ,[PEND_ENTRADA] ");
            sql.append("       ,[NR_SELO_SAIDA] ");
            sql.append("       ,[CD_MT_CANCEL] ");
            sql.append("       ,[NR_FORMULARIO] ");
            sql.append("       ,[CD_MOT_EMIS_NF] ");
            sql.append("       ,[QT_CX_VOL] ");
            sql.append("       ,[R_E_C_N_O_] ");
            sql.append("       ,[FLAG_NF_PROD_TOTAL_BRUTO] ");
            sql.append("       ,[FLAG_IGNORAR_CONTROL] ");
            sql.append("       ,[VLR_BASE_ICMS_RET_CAB] ");
            sql.append("       ,[VLR_ICMS_RET_CAB] ");
            sql.append("       ,[NF_MANUAL] ");
            sql.append("       ,[BAIRRO_DESTINATARIO] ");
            sql.append("       ,[BAIRRO_EMITENTE] ");
            sql.append("       ,[CEP_DESTINATARIO] ");
            sql.append("       ,[CEP_EMITENTE] ");
            sql.append("       ,[CIDADE_DESTINATARIO] ");
            sql.append("       ,[CIDADE_EMITENTE] ");
            sql.append("       ,[CNPJ_DESTINATARIO] ");
            sql.append("       ,[CNPJ_EMITENTE] ");
            sql.append("       ,[END_DESTINATARIO] ");
            sql.append("       ,[END_EMITENTE] ");
            sql.append("       ,[INSC_ESTADUAL_DESTINATARIO] ");
            sql.append("       ,[INSC_ESTADUAL_EMITENTE] ");
            sql.append("       ,[NT_OPERACAO] ");
            sql.append("       ,[RZ_DESTINATARIO] ");
            sql.append("       ,[RZ_EMITENTE] ");
            sql.append("       ,[RZ_TRANSPORTADOR] ");
            sql.append("       ,[UF_DESTINATARIO] ");
            sql.append("       ,[UF_EMITENTE] ");
            sql.append("       ,[APLICATIVO] ");
            sql.append("       ,[VERSAO_APLICATIVO] ");
            sql.append("       ,[CD_CID_TRANSP] ");
            sql.append("       ,[CD_CID_EMITENTE] ");
            sql.append("       ,[CD_CID_DESTINATARIO] ");
            sql.append("       ,[CD_NT_OP_TRANSF_ENTRADA] ");
            sql.append("       ,[FLAG_NOTA_INTEGRACAO] ");
            sql.append("       ,[XML_NOTA] ");
            sql.append("       ,[XPED_NOTA_FISCAL] ");
            sql.append("       ,[NFE_REJEITADA] ");
            sql.append("       ,[CD_PED_WMS] ");
            sql.append("       ,[CD_RESSUP] ");
            sql.append("       ,[FLAG_NAO_CALCULAR_IMPOSTO] ");
            sql.append("       ,[VLR_RESSARCIMENTO_BASE_SUBST] ");
            sql.append("       ,[VLR_RESSARCIMENTO_ICMS_SUBST] ");
            sql.append("       ,[VLR_ADJ_BASE_ICMS] ");
            sql.append("       ,[VLR_ADJ_ICMS] ");
            sql.append("       ,[CD_NF_ENT] ");
            sql.append("       ,[CD_NF_SAI] ");
            sql.append("       ,[EMAIL_TRANSP] ");
            sql.append("       ,[CD_BC] ");
            sql.append("       ,[NR_AUTORIZADOR] ");
            sql.append("       ,[NR_ECF] ");
            sql.append("       ,[CD_CX] ");
            sql.append("       ,[MODELO] ");
            sql.append("       ,[FLAG_FRETE_BASE_ICMS] ");
            sql.append("       ,[NR_END_DESTINATARIO] ");
            sql.append("       ,[PONTO_REF_DESTINATARIO] ");
            sql.append("       ,[VLR_FECOP_ST] ");
            sql.append("       ,[VLR_FECOP_RET] ");
            sql.append("       ,[VLR_FECOP] ");
            sql.append("       ,[FLAG_NAO_ABATER_ICMS_DESONERADO] ");
            sql.append("       ,[VLR_SUBSIDIO_MARKETPLACE] ");
            sql.append("       ,[TIPO_RESSARC_ADJUDICACAO] ");
            // Header columns end here. Every row of the view repeats them, and
            // setNotaFiscalByPrefatura reads them from the first row only.
            sql.append("       ,[CD_CTR_RESSARC_ADJUDICACAO] ");

            //ITENS
            sql.append("       ,[CD_PROD] ");
            // Item columns follow. Each row of the view is mapped to one item, so an order with
            // three items comes back as three rows.
            sql.append("       ,[DS_PROD] ");
            sql.append("       ,[VLR_IT] ");
            sql.append("       ,[QT_IT] ");
            sql.append("       ,[VLR_ICMS_IT] ");
            sql.append("       ,[ALIQ_ICMS_IT] ");
            sql.append("       ,[CD_TRIB] ");
            sql.append("       ,[DS_UN] ");
            sql.append("       ,[TP_UN] ");
            sql.append("       ,[PERC_IPI] ");
            sql.append("       ,[VLR_CUSTO] ");
            sql.append("       ,[VLR_BASE_SUBS_IT] ");
            sql.append("       ,[VLR_ICMS_SUBS_IT] ");
            sql.append("       ,[QT_EST_ANT] ");
            sql.append("       ,[CD_NT_OP] ");
            sql.append("       ,[VLR_BASE_ICMS_IT] ");
            sql.append("       ,[VLR_PROD_PED_IT] ");
            sql.append("       ,[VLR_TOT_IT] ");
            sql.append("       ,[VLR_SUFRAMA_IT] ");
            sql.append("       ,[VLR_ISENTO_IT] ");
            sql.append("       ,[VLR_OUTROS_IT] ");
            sql.append("       ,[PERC_DESC_IT] ");
            sql.append("       ,[VLR_DESC_IT] ");
            sql.append("       ,[PERC_DESC_CTR] ");
            sql.append("       ,[PERC_COMI] ");
            sql.append("       ,[PERC_COMI_CTR] ");
            sql.append("       ,[CD_IT] ");
            sql.append("       ,[PIS_COFINS] ");
            sql.append("       ,[PERC_REDU_BASE_SUBS_IT] ");
            sql.append("       ,[PERC_REDU_BASE_ICMS_IT] ");
            sql.append("       ,[VLR_PROD_FRETE_IT] ");
            sql.append("       ,[LISTA_PROD] ");
            sql.append("       ,[VLR_BASE_PIS_IT] ");
            sql.append("       ,[VLR_PIS_IT] ");
            sql.append("       ,[PERC_ALIQ_PIS_IT] ");
            sql.append("       ,[VLR_BASE_COFINS_IT] ");
            sql.append("       ,[VLR_COFINS_IT] ");
            sql.append("       ,[PERC_ALIQ_COFINS_IT] ");
            sql.append("       ,[VLR_BASE_ICMS_RET_IT] ");
            sql.append("       ,[VLR_ICMS_RET_IT] ");
            sql.append("       ,[VLR_PMC] ");
            sql.append("       ,[VLR_OUTROS_DESPESAS_IT] ");
            sql.append("       ,[CD_SIT_OPERA_SIMPLES_NACIO] ");
            sql.append("       ,[MODALI_BASE_ICMS_SUBST] ");
            sql.append("       ,[MODALI_BASE_ICMS] ");
            sql.append("       ,[VLR_CRED_BASE_SN_IT] ");
            sql.append("       ,[VLR_CRED_ICMS_SN_IT] ");
            sql.append("       ,[CST_COFINS] ");
            sql.append("       ,[CST_PIS] ");
            sql.append("       ,[PIS_COFINS_RECALCULADO] ");
            sql.append("       ,[ALIQ_ICMS_INTERNO] ");
            sql.append("       ,[PERC_IVA] ");
            sql.append("       ,[VLR_CUSTO_MD] ");
            sql.append("       ,[TP_PROD] ");
            sql.append("       ,[TIPO_TRIBUTACAO_PIS_COFINS] ");
            sql.append("       ,[FLAG_EXCECAO_PIS_COFINS] ");
            sql.append("       ,[SIGLA_EXCECAO_PIS_COFINS] ");
            sql.append("       ,[XPED_IT] ");
            sql.append("       ,[CTR_LOTE_PROD] ");
            // ISNULL turns a missing N_ITEM_PED into 0, and the alias keeps the column name that
            // doSetItens reads.
            sql.append("       ,ISNULL(N_ITEM_PED, 0) N_ITEM_PED ");
            sql.append("       ,[NR_NCM] ");
            sql.append("       ,[VLR_IPI_IT] ");
            sql.append("       ,[VLR_CUSTO_GER] ");
            sql.append("       ,[CONTROLE_SNGPC] ");
            sql.append("       ,[VLR_CUSTO_ACERTO] ");
            sql.append("       ,[VLR_ICMS_DESONERADO] ");
            sql.append("       ,[ICMS_DESONERADO_MOTIVO] ");
            sql.append("       ,[PERC_ICMS_DESTINO_DIFAL] ");
            sql.append("       ,[PERC_ICMS_ORIGEM_DIFAL] ");
            sql.append("       ,[GERAR_DIFAL] ");
            sql.append("       ,[PESO_PROD_VD] ");
            sql.append("       ,[PESO_PROD_VD_LIQ] ");
            sql.append("       ,[VLR_BASE_ICMS_OP] ");
            sql.append("       ,[VLR_ICMS_OP] ");
            sql.append("       ,[PERC_ICMS_OP] ");
            sql.append("       ,[PERC_DIFERIMENTO] ");
            sql.append("       ,[VLR_ICMS_DIFERIMENTO] ");
            sql.append("       ,[TIPO_OPERACAO] ");
            sql.append("       ,[ALIQ_ICMS_ENTRADA] ");
            sql.append("       ,[IT_VLR_BASE_FECOP_ST] ");
            sql.append("       ,[IT_VLR_FECOP_ST] ");
            sql.append("       ,[IT_PERC_FECOP_ST] ");
            sql.append("       ,[IT_PERC_FECOP] ");
            sql.append("       ,[IT_VLR_BASE_FECOP] ");
            sql.append("       ,[IT_VLR_FECOP] ");
            sql.append("       ,[IT_VLR_BASE_FECOP_RET] ");
            sql.append("       ,[IT_VLR_FECOP_RET] ");
            sql.append("       ,[IT_PERC_FECOP_RET] ");
            sql.append("       ,[IT_PERC_ICMS_RET] ");
            sql.append("       ,[IT_VLR_CUSTO_PROD_ORIG] ");
            sql.append("       ,[CD_BENEF] ");
            sql.append("       ,[CD_BENEF_RED] ");
            sql.append("       ,[FLAG_VLR_ICMS_DESONERADO_DESCONTO] ");
            sql.append("       ,[IT_CD_TRIB_ENTRADA] ");
            sql.append("       ,[OBSERVACOES_FISCAIS_CONTRIBUINTE] ");
            sql.append("       ,[OBS_FISCO] ");
            sql.append("       ,[DEST_CPF_CNPJ_ENTREGA] ");
            sql.append("       ,[VLR_ICMS_SUBSTITUTO] ");
            sql.append("       ,[VLR_ICMS_SUBSTITUTO_CAB] ");
            sql.append("       ,[IT_FLAG_VLR_ICMS_DESONERADO_DESCONTO] ");
            sql.append("       ,[VLR_IBS_ESTORNADO_IT] ");
            sql.append("       ,[VLR_CBS_ESTORNADO_IT] ");
            sql.append("FROM   [DBO].[V_EST_PED_VD_FATURAMENTO_AUTOMATICO]");

            sql.append(
                    "WHERE  [CD_EMP] = ? AND ");
            sql.append(
                    "       [CD_FILIAL] = ? AND ");
            sql.append(
                    "       [CD_PED] = ? ORDER BY CD_IT ASC");

            pstmt = connection.prepareStatement(sql.toString());
            // The three bound values normally come from a key-only note built by
            // setListaPreFatura; getNotaSaida() must not be null.
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            rs = pstmt.executeQuery();

            // Only the error hash key of the argument is passed on. The returned object is a new
            // NotaFiscal, so anything else set on the argument, such as FlagPrioridade, is not
            // carried over. The result is null when the view has no row for the key.
            return setNotaFiscalByPrefatura(rs, nf.getHashErro());

        }
        catch (SQLException ex)
        {
            // The message embeds branch and order so that a failure can be traced to a single
            // pre-invoice.
            throw new RetornoException(String.format("Erro ao buscar pré-fatura na Filial[%s] Pré-fatura [%s]", nf.getCdFilial(), nf.getNotaSaida().getCdPed()), ex);
        }

        finally
        {
            super.fecharCursores(rs, pstmt);
        }

    }

    /**
     * Método responsável por bindar os dados da Nota Fiscal e seus dados
     *
     * @param rs ResultSet com os dados da pre-fatura
     * @return nf Objeto com os dados da pre-fatura
     * @throws java.sql.SQLException Erro de execução utilizando JDBC
     */
    private NotaFiscal setNotaFiscalByPrefatura(ResultSet rs, int keyHashCode) throws SQLException, RetornoException
    {
        /**
         * Variável usada para retornar os dados da Nota Fiscal
         */
        NotaFiscal nf = null;

        // Set once from the header when PESO_VOL is positive, then passed to every doSetItens call
        // so that the items do not add their weights on top.
        boolean isTemPesoCabecalho = false;

        try
        {

            // Helper over the same connection, used below for the series message and for the
            // carrier lookup.
            UtilDao ud = new UtilDao(conexao);

            /**
             * Se a pré-fartura for válida montar o objeto
             */
            if (rs.next())
            {
                nf = new NotaFiscal();
                // Every note built through this path has tax-based value validation switched on.
                nf.setValidaValoresPeloImposto(true);
                Collection<NotaFiscalItem> items = new ArrayList<>();
                Observacoes observacoes = new Observacoes();
                PagamentoCreditoNotaFiscal fiscal = new PagamentoCreditoNotaFiscal();
                // DT_EMI_NF is parsed as text through Utils.df_YYYYMMDD. A value in another format
                // raises ParseException, which this method turns into RetornoException. The same
                // parsed date feeds both the credit record and DtEntradaEst.
                fiscal.setDtEmiNf(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_EMI_NF")));
                fiscal.setCdBc(rs.getInt("CD_BC"));
                nf.setDtEntradaEst(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_EMI_NF")));
                NotaSaida notaSaida = new NotaSaida();
                notaSaida.setCdPed(rs.getInt("CD_PED"));
                notaSaida.setCdVend(rs.getInt("CD_VEND"));
                notaSaida.setCdConvPgto(rs.getInt("CD_COND_PGTO"));

                // The order wrapper carries only the order number taken from NotaSaida.
                NotaFiscalPedido nfp = new NotaFiscalPedido(notaSaida.getCdPed());
                nf.setPedido(nfp);

                // Header-level reference key: a non-empty NR_AUTORIZADOR wins. An NR_ECF above 0
                // is used, together with CD_CX and MODELO, only when the authorizer is empty. A
                // row with an empty authorizer and NR_ECF 0 adds nothing here.
                // setVinculoChaveReferencia later adds table-level references and skips any that
                // are already in this list.
                if (!rs.getString("NR_AUTORIZADOR").isEmpty())
                {
                    DevolucaoNfeChaveReferencia dncr = new DevolucaoNfeChaveReferencia(rs.getInt("CD_EMP"), rs.getInt("CD_FILIAL"));
                    dncr.setNrAutorizador(rs.getString("NR_AUTORIZADOR"));
                    nf.getDevolucaoNfeChaveReferencias().add(dncr);
                }
                else if (rs.getInt("NR_ECF") > 0)
                {
                    DevolucaoNfeChaveReferencia dncr = new DevolucaoNfeChaveReferencia(rs.getInt("CD_EMP"), rs.getInt("CD_FILIAL"));
                    dncr.setNrEcf(rs.getInt("NR_ECF"));
                    dncr.setCdCx(rs.getInt("CD_CX"));
                    dncr.setModelo(rs.getString("MODELO"));
                    nf.getDevolucaoNfeChaveReferencias().add(dncr);
                }

                nf.setCdEmp(rs.getInt("CD_EMP"));
                nf.setCdFilial(rs.getInt("CD_FILIAL"));
                // The emitter is keyed by the branch code and the recipient by CD_CLI; apart from
                // the address block below, no other fields of these Pessoa objects are filled
                // here.
                nf.setEmitente(new Pessoa(rs.getInt("CD_FILIAL")));
                nf.setDestinatario(new Pessoa(rs.getInt("CD_CLI")));
                //Dados para preencher o destinatario
                if (!rs.getString("END_DESTINATARIO").trim().isEmpty())
                {
                    nf.getDestinatario().setEndereco(rs.getString("END_DESTINATARIO").trim());
                    nf.getDestinatario().setBairro(rs.getString("BAIRRO_DESTINATARIO").trim());
                    nf.getDestinatario().setNumero(rs.getString("NR_END_DESTINATARIO").trim());
                    nf.getDestinatario().setComplemento(rs.getString("PONTO_REF_DESTINATARIO").trim());
                    nf.getDestinatario().setCidade(rs.getString("CIDADE_DESTINATARIO").trim());
                    nf.getDestinatario().setUf(rs.getString("UF_DESTINATARIO").trim());
                    nf.getDestinatario().setCep(rs.getString("CEP_DESTINATARIO").trim());
                    nf.getDestinatario().setCodigoCidade(rs.getInt("CD_CID_DESTINATARIO"));
                }
                nf.setNotaSaida(notaSaida);
                nf.setCreditoNotaFiscal(fiscal);
                nf.setCdNfSerie(rs.getInt("CD_NF_SERIE"));
                // Built from CD_NT_MOV alone; existeNotaFiscal later reads getTpMovOpTransa from
                // this object.
                nf.setMovimentoOperacao(new MovimentoOperacao(rs.getInt("CD_NT_MOV")));
                // DT_CAD goes through the same text parse as DT_EMI_NF and fails the same way.
                nf.setDtCad(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_CAD")));
                nf.setCdUsu(rs.getInt("CD_USU"));
                nf.setHrEmiNf(rs.getString("HR_EMI_NF"));
                nf.setCdPedWms(rs.getString("CD_PED_WMS"));
                nf.setCdRessup(rs.getInt("CD_RESSUP"));
                nf.setCtrLoteFilial(rs.getBoolean("CTR_LOTE_FILIAL"));
                nf.setFlagNfProdTotalBruto(rs.getInt("FLAG_NF_PROD_TOTAL_BRUTO"));
                // Marks the note as coming from this automatic path and stamps it with the running
                // version and the server IP taken from UtilVersion.
                nf.setAplicativo("Automatico");
                nf.setVersaoAplicativo(UtilVersion.getVersao());
                nf.setIpServidor(UtilVersion.getIPServidor());
                // Integer flags become booleans by comparison with 1, so any other value, 2 for
                // example, reads as false.
                nf.setNaoRecalcularImposto(rs.getInt("FLAG_NAO_CALCULAR_IMPOSTO") == 1);
                nf.setVlrRessarcimentoBaseSubst(rs.getBigDecimal("VLR_RESSARCIMENTO_BASE_SUBST"));
                nf.setVlrRessarcimentoIcmsSubst(rs.getBigDecimal("VLR_RESSARCIMENTO_ICMS_SUBST"));
                nf.setVlrAdjBaseIcms(rs.getBigDecimal("VLR_ADJ_BASE_ICMS"));
                nf.setVlrAdjIcms(rs.getBigDecimal("VLR_ADJ_ICMS"));
                nf.setFlagFreteBaseIcms(rs.getInt("FLAG_FRETE_BASE_ICMS") == 1);
                nf.setVlrFecop(rs.getBigDecimal("VLR_FECOP"));
                nf.setVlrFecopSt(rs.getBigDecimal("VLR_FECOP_ST"));
                nf.setVlrFecopStRet(rs.getBigDecimal("VLR_FECOP_RET"));
                nf.setFlagNaoAbaterIcmsDesonerado(rs.getInt("FLAG_NAO_ABATER_ICMS_DESONERADO"));
                nf.setVlrSubsidioMarketplace(rs.getBigDecimal("VLR_SUBSIDIO_MARKETPLACE"));

                // The header column sets the note-level flag; each item later gets its own IT_
                // prefixed flag in doSetItens.
                nf.setAplicarDescontoIcmsDesoneradoTotalNf(rs.getBoolean("FLAG_VLR_ICMS_DESONERADO_DESCONTO"));

                nf.setNrPedForn(rs.getString("XPED_NOTA_FISCAL"));

                // A positive CD_NF_ENT selects the entry-to-exit link. Otherwise the exit-to-entry
                // link is used with CD_NF_SAI, which may be 0. The chosen value, kept on the note
                // itself, later feeds buscarItemIbsCbsEntrada as the entry note's CD_NF.
                if (rs.getInt("CD_NF_ENT") > 0)
                {
                    nf.setCdNfVinculo(rs.getInt("CD_NF_ENT"));
                    nf.setCdNfToVinculo(ECdNfToVinculo.EST_NF_ENT_NF_SAI);
                }
                else
                {
                    nf.setCdNfVinculo(rs.getInt("CD_NF_SAI"));
                    nf.setCdNfToVinculo(ECdNfToVinculo.EST_NF_SAI_NF_ENT);
                }
                nf.setVlrIpi(rs.getBigDecimal("VLR_IPI_CAB"));
                nf.setVlrFrete(rs.getBigDecimal("VLR_FRETE_CAB"));
                // Must be set before the OBS2 branch below, which tests getTpRessarcAdjudicacao.
                // CD_CTR_RESSARC_ADJUDICACAO, set next, must also be in place before
                // buscaNfDevRessarcAdjudicacao binds it.
                nf.setTpRessarcAdjudicacao(rs.getInt("TIPO_RESSARC_ADJUDICACAO"));
                nf.setCdCtrRessarcAdjudicacao(rs.getInt("CD_CTR_RESSARC_ADJUDICACAO"));
                nf.setCpfCnpjEntrega(rs.getString("DEST_CPF_CNPJ_ENTREGA"));
                // The empty item collection and the observations object are attached now and
                // filled afterwards; the later steps change them in place through nf.
                nf.setNotaFiscalItens(items);
                nf.setObservacoes(observacoes);
                nf.setVlrIcmsSubstitutoCab(rs.getBigDecimal("VLR_ICMS_SUBSTITUTO_CAB"));
                nf.setVlrOutros(rs.getBigDecimal("VLR_OUTROS_CAB"));
                observacoes.setObs1(rs.getString("OBS1"));

                // With TIPO_RESSARC_ADJUDICACAO 0, OBS2 is copied as it is; otherwise the linked
                // return note is appended after a space. Example: OBS2 "X" and note 123, series
                // "1" give "X NR.: 123 SERIE: 1". When no note is found the text becomes "X " with
                // a trailing space.
                if (nf.getTpRessarcAdjudicacao() == 0)
                {
                    observacoes.setObs2(rs.getString("OBS2"));
                }
                else
                {
                    observacoes.setObs2(rs.getString("OBS2") + " " + this.buscaNfDevRessarcAdjudicacao(nf));
                }

                // Only OBS1 to OBS5, OBS7, OBS9 and OBS_INTEGRACAO are copied from the view. OBS6
                // is written further down when CdRessup is positive.
                observacoes.setObs5(rs.getString("OBS5"));
                observacoes.setObs3(rs.getString("OBS3"));
                observacoes.setObs4(rs.getString("OBS4"));
                observacoes.setObs9(rs.getString("OBS9"));
                observacoes.setObs7(rs.getString("OBS7"));

                observacoes.setObsIntegracao(rs.getString("OBS_INTEGRACAO"));

                // Receives the same Observacoes instance already attached to nf, so anything it
                // changes shows up on the note. It relies on CdFilial and CdNfSerie, both set
                // above.
                ud.getMessageSerieFilial(nf.getCdFilial(), nf.getCdNfSerie(), nf.getObservacoes());

                /**
                 * Transportadora
                 */
                Transportadora transportadora = new Transportadora();

                // Carrier keyed by CD_TRANSP. The lookup below may fill it from the registry
                // before the view columns overwrite its main fields.
                Pessoa pessoaTransp = new Pessoa(rs.getInt("CD_TRANSP"));
                transportadora.setTransportadora(pessoaTransp);
                transportadora.setTpFrete(rs.getInt("TP_FRETE"));
                nf.setTransportadora(transportadora);

                // A failed carrier lookup is logged at INFO and ignored, so a carrier missing from
                // the registry does not stop the load; the view columns below still supply name,
                // document and address.
                try
                {
                    ud.setDestinatarioRemetenteFornecedor(pessoaTransp);
                }
                catch (RetornoException ex)
                {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Transportadora nao cadastrada", ex);
                }

                // These setters run after the lookup, so the carrier name, CNPJ, address, city,
                // UF, state registration and email from the view replace whatever the lookup set.
                pessoaTransp.setRazaoSocial(rs.getString("DS_TRANSP"));
                pessoaTransp.setCnpj(rs.getString("CGC_CPF_TRANSP"));
                pessoaTransp.setEndereco(rs.getString("ENDE_TRANSP"));
                pessoaTransp.setCidade(rs.getString("DS_CID_TRANSF"));
                pessoaTransp.setUf(rs.getString("UF_TRANSP"));
                pessoaTransp.setInscEstadual(rs.getString("INSC_EST_TRANSP"));
                pessoaTransp.setEmail(rs.getString("EMAIL_TRANSP"));

                // Species and brand of the volumes are fixed literals; quantity and plates come
                // from the view.
                transportadora.setEspcieVol("VOLUMES");
                transportadora.setMcVol("DIVERSAS");
                transportadora.setQtVol(rs.getBigDecimal("QT_VOL"));
                transportadora.setTpFrete(rs.getInt("TP_FRETE"));
                transportadora.setPlacaVeic(rs.getString("PLACA_VEIC"));
                transportadora.setPlacaUf(rs.getString("PLACA_UF"));

                // A positive header PESO_VOL makes the header gross and net weights final; zero or
                // less leaves the weights to be summed from the items. PESO_VOL must not be NULL,
                // because compareTo is called on it.
                if (rs.getBigDecimal("PESO_VOL").compareTo(BigDecimal.ZERO) > 0)
                {
                    isTemPesoCabecalho = true;
                    transportadora.setPesoBrt(rs.getBigDecimal("PESO_VOL"));
                    transportadora.setPesoLiq(rs.getBigDecimal("PESO_LIQ_VOL"));
                }

                // Tratamento que deixa a mensagem no padrão de ressuprimento para todos
                if (nf.getCdRessup() > 0)
                {
                    // Example: CdRessup 45 and CdPedWms "W9" give "  -  RESSUPRIMENTO:  NR.:  45
                    // WMS: W9". This replaces any value already in OBS6.
                    observacoes.setObs6(String.format("  -  RESSUPRIMENTO:  NR.:  %s     WMS: %s", nf.getCdRessup(), nf.getCdPedWms()));
                }

                // Each pass maps the current row to one item and stops when rs.next() returns
                // false. A do-while is required because the if above already advanced to the first
                // row.
                do
                {
                    // The shared carrier object is passed in so that each item can add its weight
                    // when the header has none.
                    NotaFiscalItem nfi = doSetItens(rs, isTemPesoCabecalho, transportadora);
                    // Duplicates are detected through NotaFiscalItem equality against the items
                    // already collected. A duplicate is recorded in RegistryErro under the
                    // caller's hash key, but it is still numbered and added, so the note keeps
                    // both rows and the caller decides from the registry.
                    if (items.contains(nfi))
                    {
                        // ERRO ITEM DUPLICADO
                        RegistryErro.setErrorForChave(keyHashCode,
                                new Erro(ECatalogoError.PRODUTO_ITEM_DUPLICADO,
                                        String.format("Produto [%s] duplicado provável motivo é configuração de tributação", nfi)));
                    }

                    // SeqItem is 1-based and follows insertion order: the third row read gets 3,
                    // duplicates included.
                    nfi.setSeqItem(items.size() + 1);
                    items.add(nfi);

                }
                while (rs.next());

                /**
                 * Método responsável por adicionar receitas do produto
                 */
                setReceitas(nf);

                /**
                 * Método responsável por buscar vinculo de nota de entrada para
                 * operações de venda e devolução.
                 */
                setVinculoDevolucao(nf);

                /**
                 * Método responsável por buscar vinculo de chave de referência
                 * das notas de entrada.
                 */
                setVinculoChaveReferencia(nf);

                /**
                 * Buscar dados da forma de pagamento
                 */
                doSetPagamentos(nf);

            }
            // Null when the view had no row for the key. The follow-up lookups and payment readers
            // run only when at least one item row exists.
            return nf;
        }
        catch (ParseException ex)
        {
            // Only date parsing failures land here; SQLException propagates to
            // getNotaFiscalByPreFatura, which wraps it with branch and order.
            throw new RetornoException("Erro na conversão de datas", ex);
        }
    }

    /**
     * Runs every payment reader in a fixed sequence, and each one appends to
     * nf.getPagamentoTelevendas(). The list therefore holds cash first, then card, NCC, cheque,
     * duplicata, crediário, convênio, vale compra, PBM and pix. An exception in any reader skips
     * all the readers after it.
     */
    private void doSetPagamentos(NotaFiscal nf) throws RetornoException
    {
        /**
         * Buscar dados da forma de pagamento
         */
        setDadosPagamentoDinheiro(nf);
        setDadosPagamentoCartao(nf);
        setDadosPagamentoNcc(nf);
        setDadosPagamentoCheque(nf);
        setDadosPagamentoDuplicata(nf);
        setDadosPagamentoCrediario(nf);
        setDadosPagamentoConvenio(nf);
        setDadosPagamentoValeCompra(nf);
        setDadosPagamentoPBM(nf);
        setDadosPagamentoPix(nf);
    }

    /**
     * Método responsável por bindar os itens da nota fiscal eletronica
     *
     * @param rs
     * @return
     * @throws java.sql.SQLException
     */
    private NotaFiscalItem doSetItens(ResultSet rs, boolean isTemPesoCabecalho, Transportadora transportadora) throws SQLException
    {
        // Maps only the row the caller has positioned; advancing rs stays with the loop in
        // setNotaFiscalByPrefatura.
        NotaFiscalItem nfi = new NotaFiscalItem();

        // Average cost VLR_CUSTO_MD is stored on the product complement object, not on the item
        // itself.
        ProdutoComplFilial complFilial = new ProdutoComplFilial();
        complFilial.setVlrCustoMedioFilial(rs.getBigDecimal("VLR_CUSTO_MD"));

        nfi.setCdEmp(rs.getInt("CD_EMP"));
        nfi.setCdFilial(rs.getInt("CD_FILIAL"));
        nfi.setCdProd(rs.getInt("CD_PROD"));
        nfi.setDsProd(rs.getString("DS_PROD"));
        nfi.setVlrIt(rs.getBigDecimal("VLR_IT"));
        nfi.setQtIt(rs.getBigDecimal("QT_IT"));

        /**
         * Aliquota tributária
         */
        nfi.setTributacao(new Tributacao(rs.getInt("CD_TRIB")));
        nfi.setProdutoCompl(complFilial);

        // QT_EST_ANT feeds both the int QtEstAnt and the BigDecimal QtEst.
        nfi.setQtEstAnt(rs.getInt("QT_EST_ANT"));
        nfi.setQtEst(rs.getBigDecimal("QT_EST_ANT"));
        nfi.setVlrTotalProd(rs.getBigDecimal("VLR_TOT_IT"));

        nfi.setUn(rs.getString("DS_UN"));
        nfi.setPisCofins(rs.getInt("PIS_COFINS"));
        nfi.setListaProd(rs.getInt("LISTA_PROD"));
        nfi.setTpProd(rs.getInt("TP_PROD"));
        nfi.setTpUnid(rs.getInt("TP_UN"));

        nfi.setTipoTributacaoPisCofins(rs.getInt("TIPO_TRIBUTACAO_PIS_COFINS"));
        nfi.setCtrLoteProd(rs.getBoolean("CTR_LOTE_PROD"));

        nfi.setVlrProdPed(rs.getBigDecimal("VLR_PROD_PED_IT"));
        nfi.setVlrCustoGer(rs.getBigDecimal("VLR_CUSTO_GER"));
        nfi.setVlrIpi(rs.getBigDecimal("VLR_IPI_IT"));

        nfi.setPercIpi(rs.getBigDecimal("PERC_IPI"));
        nfi.setPercDesc(rs.getBigDecimal("PERC_DESC_IT"));
        nfi.setVlrDesc(rs.getBigDecimal("VLR_DESC_IT"));

        nfi.setVlrPrcCusto(rs.getBigDecimal("VLR_CUSTO"));

        nfi.setModaliBaseIcms(rs.getInt("MODALI_BASE_ICMS"));
        nfi.setModaliBaseIcmsSubst(rs.getInt("MODALI_BASE_ICMS_SUBST"));
        nfi.setControleSngpc(rs.getInt("CONTROLE_SNGPC") == 1);

        nfi.setNcm(rs.getString("NR_NCM"));

        nfi.setVlrCustoAcerto(rs.getBigDecimal("VLR_CUSTO_ACERTO"));

        nfi.setVlrIcmsDesonerado(rs.getBigDecimal("VLR_ICMS_DESONERADO"));
        nfi.setIcmsDesoneradoMotivo(rs.getInt("ICMS_DESONERADO_MOTIVO"));

        // VLR_PROD_FRETE_IT fills both the item freight field and the product freight field.
        nfi.setVlrFreteIt(rs.getBigDecimal("VLR_PROD_FRETE_IT"));
        nfi.setVlrProdFrete(rs.getBigDecimal("VLR_PROD_FRETE_IT"));
        nfi.setVlrOutrasDespesas(rs.getBigDecimal("VLR_OUTROS_DESPESAS_IT"));

        nfi.setVlrBaseIcmsOP(rs.getBigDecimal("VLR_BASE_ICMS_OP"));
        nfi.setVlrIcmsOP(rs.getBigDecimal("VLR_ICMS_OP"));
        nfi.setPercIcmsOP(rs.getBigDecimal("PERC_ICMS_OP"));
        nfi.setPercDiferimento(rs.getBigDecimal("PERC_DIFERIMENTO"));
        nfi.setVlrIcmsDiferimento(rs.getBigDecimal("VLR_ICMS_DIFERIMENTO"));
        
        // ST retido
        nfi.setVlrBaseIcmsRet(rs.getBigDecimal("VLR_BASE_ICMS_RET_IT"));
        nfi.setVlrIcmsRet(rs.getBigDecimal("VLR_ICMS_RET_IT"));

        nfi.setTipoOperacao(rs.getInt("TIPO_OPERACAO"));
        nfi.setAliqIcmsEntrada(rs.getBigDecimal("ALIQ_ICMS_ENTRADA"));

        nfi.setPercIcmsRet(rs.getBigDecimal("IT_PERC_ICMS_RET"));
        nfi.setVlrCustoProdOrig(rs.getBigDecimal("IT_VLR_CUSTO_PROD_ORIG"));
        nfi.setCdBenef(rs.getString("CD_BENEF"));
        //CBEnef redução
        nfi.setCdBenefRed(rs.getString("CD_BENEF_RED"));

        // Arrives as 0 when the order line number is missing, because of the ISNULL in the query.
        nfi.setNumItemPed(rs.getInt("N_ITEM_PED"));
        // getDateDB, inherited from ObjetoDAO, is called once for each item to stamp the entry
        // date.
        nfi.setDtEnt(getDateDB());
        nfi.setCdTribEntrada(rs.getInt("IT_CD_TRIB_ENTRADA"));
        nfi.setObsContribuinte(rs.getString("OBSERVACOES_FISCAIS_CONTRIBUINTE"));
        nfi.setObsFisco(rs.getString("OBS_FISCO"));
        nfi.setAliqIcmsInterno(rs.getBigDecimal("ALIQ_ICMS_INTERNO"));
        nfi.setVlrIcmsSubstituto(rs.getBigDecimal("VLR_ICMS_SUBSTITUTO"));
        nfi.setFlagVlrIcmsDesoneradoDesconto(rs.getInt("IT_FLAG_VLR_ICMS_DESONERADO_DESCONTO"));
        nfi.setVlrOutros(rs.getBigDecimal("VLR_OUTROS_IT"));

        nfi.setVlrIbsEstornado(rs.getBigDecimal("VLR_IBS_ESTORNADO_IT"));
        nfi.setVlrCbsEstornado(rs.getBigDecimal("VLR_CBS_ESTORNADO_IT"));

        // Sem peso no cabeçalho, o peso da transportadora é somado pelos itens
        if (!isTemPesoCabecalho)
        {
            // Each item adds PESO_PROD_VD times its quantity. Example: unit weight 0.5 and
            // quantity 3 add 1.5, so two such items make 3.0. The sum starts from whatever
            // getPesoBrt and getPesoLiq return on the new Transportadora, and it accumulates on
            // the one carrier object shared across all rows.
            transportadora.setPesoBrt(transportadora.getPesoBrt().add(rs.getBigDecimal("PESO_PROD_VD").multiply(nfi.getQtIt())));
            transportadora.setPesoLiq(transportadora.getPesoLiq().add(rs.getBigDecimal("PESO_PROD_VD_LIQ").multiply(nfi.getQtIt())));
        }

        // ------------------------- Impostos ------------------------------------
        Imposto imposto = new Imposto();
        // The tax object is attached before it is filled; the setters below change the attached
        // instance.
        nfi.setImposto(imposto);

        // IPI value is copied from the item so that the item and its tax hold the same figure.
        imposto.setVlrIpi(nfi.getVlrIpi());

        imposto.setAliqIcms(rs.getBigDecimal("ALIQ_ICMS_IT"));
        imposto.setVlrIcms(rs.getBigDecimal("VLR_ICMS_IT"));
        imposto.setPercIva(rs.getBigDecimal("PERC_IVA"));
        imposto.setVlrIsentas(rs.getBigDecimal("VLR_ISENTO_IT"));

        imposto.setVlrBaseIcmsSubs(rs.getBigDecimal("VLR_BASE_SUBS_IT"));
        imposto.setVlrIcmsSubs(rs.getBigDecimal("VLR_ICMS_SUBS_IT"));
        imposto.setPercRed(rs.getBigDecimal("PERC_REDU_BASE_ICMS_IT"));
        imposto.setPercRedSubs(rs.getBigDecimal("PERC_REDU_BASE_SUBS_IT"));
        
        // ST retido
        imposto.setVlrBaseIcmsRetido(rs.getBigDecimal("VLR_BASE_ICMS_RET_IT"));
        // ALIQ_ICMS_INTERNO serves as the ST percentage here, as well as the item's internal rate
        // set earlier.
        imposto.setPercIcmsSubs(rs.getBigDecimal("ALIQ_ICMS_INTERNO"));

        imposto.setVlrBaseIcms(rs.getBigDecimal("VLR_BASE_ICMS_IT"));
        imposto.setVlrIcmsRetido(rs.getBigDecimal("VLR_ICMS_RET_IT"));
        imposto.setPercIcmsDestinoDifal(rs.getBigDecimal("PERC_ICMS_DESTINO_DIFAL"));
        imposto.setPercIcmsOrigemDifal(rs.getBigDecimal("PERC_ICMS_ORIGEM_DIFAL"));
        // GERAR_DIFAL is compared with 1; any other value means no DIFAL.
        imposto.setGerarDifal(rs.getInt("GERAR_DIFAL") == 1);

        /**
         * Valores de fecop
         */
        imposto.setPercIcmsRet(rs.getBigDecimal("IT_PERC_ICMS_RET"));
        imposto.setPercFecop(rs.getBigDecimal("IT_PERC_FECOP"));
        imposto.setVlrBaseFecop(rs.getBigDecimal("IT_VLR_BASE_FECOP"));
        imposto.setVlrFecop(rs.getBigDecimal("IT_VLR_FECOP"));

        imposto.setPercFecopRet(rs.getBigDecimal("IT_PERC_FECOP_RET"));
        imposto.setVlrBaseFecopRet(rs.getBigDecimal("IT_VLR_BASE_FECOP_RET"));
        imposto.setVlrFecopRet(rs.getBigDecimal("IT_VLR_FECOP_RET"));

        imposto.setPercFecopSt(rs.getBigDecimal("IT_PERC_FECOP_ST"));
        imposto.setVlrBaseFecopSt(rs.getBigDecimal("IT_VLR_BASE_FECOP_ST"));
        imposto.setVlrFecopSt(rs.getBigDecimal("IT_VLR_FECOP_ST"));

        // When the tax CST is non-null and contains "60" anywhere, the three FECOP ST values just
        // read are reset to zero; a null CST keeps them. Example: "060" zeroes them, "00" does
        // not.
        if (imposto.getCst() != null && imposto.getCst().contains("60"))
        {
            imposto.setPercFecopSt(BigDecimal.ZERO);
            imposto.setVlrBaseFecopSt(BigDecimal.ZERO);
            imposto.setVlrFecopSt(BigDecimal.ZERO);
        }

        return nfi;
    }

    /**
     * Método responsável por atualizar o status da pre-fatura para faturada
     *
     * @param f Nota Fiscal a ser faturada
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    public void updateStatusPedido(NotaFiscal f) throws RetornoException
    {

        PreparedStatement pstmt = null;
        // Never assigned, so fecharCursores receives null for the result set.
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            /**
             * Alterando STS_PED para TRUE porque indica que o pedido já foi
             * processado como NF pelo sistema.
             */
            sql.append("UPDATE EST_PED_VD SET STS_PED = 1 WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ? ");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getNotaSaida().getCdPed());

            // The update count is not checked, so a key that matches no order completes without
            // error.
            pstmt.execute();

        }
        catch (SQLException ex)
        {
            throw new RetornoException("Erro ao alterar status de pré-fatura para faturado", ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por validar se já existe nota fiscal para a pré-fatura
     * e retornar o codigo ou zero se não existe.
     *
     * @param f
     * @return
     * @throws RetornoException
     */
    public int existeNotaFiscal(NotaFiscal f) throws RetornoException
    {

        // Returns 0 without querying when getTpMovOpTransa is 0, which the caller sees the same as
        // "no note yet". getMovimentoOperacao() must be non-null; notes built by
        // setNotaFiscalByPrefatura get one from CD_NT_MOV.
        if (f.getMovimentoOperacao().getTpMovOpTransa() == 0)
        {
            return 0;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            // Looks for an exit note already recorded for the same company, branch and order.
            sql.append("SELECT CD_NF FROM EST_NF_SAI  WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            // Returns the CD_NF of the first row the driver returns; 0 means that no exit note
            // exists for the order.
            if (resultSet.next())
            {
                return resultSet.getInt("CD_NF");
            }
            else
            {
                return 0;
            }
        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao validar existência de nota fiscal para pré-fartura [%s] filial [%s]",
                            f.getNotaSaida().getCdPed(), f.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar receitas aos itens da nota fiscal
     *
     * @param nf Nota fiscal para vinculo de receita
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setReceitas(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();

            // Cast to List so that indexOf can be used; the collection stored by
            // setNotaFiscalByPrefatura is an ArrayList.
            List<NotaFiscalItem> notaFiscalItens = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT * ");
            sql.append("FROM   EST_PED_VD_IT_RECEITA ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                // One Receita per row, carrying number, date and doctor; the doctor is only a
                // wrapper around the code.
                Receita r = new Receita();
                r.setNumeroReceita(resultSet.getLong("NR_RECEITA"));
                r.setDataReceita(resultSet.getDate("DT_RECEITA"));
                r.setMedicoReceita(new Medico(resultSet.getInt("CD_MEDICO_REC")));
                // A probe item built from CD_PROD alone is used to find the loaded item, so the
                // lookup depends on NotaFiscalItem equality matching on the product.
                NotaFiscalItem i = new NotaFiscalItem(resultSet.getInt("CD_PROD"));

                // Receitas for products that are not on the note are dropped without error.
                // indexOf finds only the first matching item, and a second receita for the same
                // product replaces the first.
                if (notaFiscalItens.contains(i))
                {
                    notaFiscalItens.get(notaFiscalItens.indexOf(i)).setReceita(r);
                }
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar as receita vinculadas para pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por buscar vinculo de nota de entrada para operações
     * de venda e devolução.
     *
     * @param nf Nota fiscal para vinculo da(s) nota(s) de entrada
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setVinculoDevolucao(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT * ");
            sql.append("FROM   EST_NF_ENT_EST_PED_VD_EST_PROD ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                // Each row becomes one link between the order and an entry note: CD_NF is the
                // entry note, with product and quantity. Company, branch and order come from nf,
                // not from the row.
                ItemVinculoNota ivn = new ItemVinculoNota();
                ivn.setCdEmp(nf.getCdEmp());
                ivn.setCdFilial(nf.getCdFilial());
                ivn.setCdPed(nf.getNotaSaida().getCdPed());
                ivn.setCdNfEnt(resultSet.getInt("CD_NF"));
                ivn.setCdProd(resultSet.getInt("CD_PROD"));
                ivn.setQtIt(resultSet.getBigDecimal("QT_IT"));
                // Links are appended without de-duplication, so repeated rows yield repeated
                // links.
                nf.getItemVinculoNota().add(ivn);
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar vinculo de item(ns) da(s) nota(s) de entrada vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por buscar vinculo de NFE de entrada para operações de
     * venda e devolução.
     *
     * @param nf Nota fiscal para vinculo da(s) NFE de entrada
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setVinculoChaveReferencia(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT * ");
            sql.append("FROM   EST_PED_VD_DEVOLUCAO_NFE_CHAVE_REFERENCIA ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                // Same preference as the header reference: authorizer key first, otherwise an ECF
                // reference when NR_ECF is positive. Rows with neither are skipped.
                DevolucaoNfeChaveReferencia dncr = new DevolucaoNfeChaveReferencia(resultSet.getInt("CD_EMP"), resultSet.getInt("CD_FILIAL"));
                if (!resultSet.getString("NR_AUTORIZADOR").isEmpty())
                {
                    dncr.setNrAutorizador(resultSet.getString("NR_AUTORIZADOR"));
                    // contains checks against the references already added, including the one from
                    // the view header, so a reference found in both places is kept once, provided
                    // DevolucaoNfeChaveReferencia equality matches them.
                    if (!nf.getDevolucaoNfeChaveReferencias().contains(dncr))
                    {
                        nf.getDevolucaoNfeChaveReferencias().add(dncr);
                    }
                }
                else if (resultSet.getInt("NR_ECF") > 0)
                {
                    dncr.setNrEcf(resultSet.getInt("NR_ECF"));
                    dncr.setCdCx(resultSet.getInt("CD_CX"));
                    dncr.setModelo(resultSet.getString("MODELO"));
                    if (!nf.getDevolucaoNfeChaveReferencias().contains(dncr))
                    {
                        nf.getDevolucaoNfeChaveReferencias().add(dncr);
                    }
                }
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar vinculo de chave de referência(s) da(s) nota(s) de entrada vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados de pagamento em cartão ao objeto
     * <code>NotaFiscal</code> para ser utilizado na NFCe Objeto usado por
     * referência dentro do meotodo que chamou este método.
     *
     * @param nf Nota fiscal para adicionar pagamento via cartão
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoCartao(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            // Card rows come from the payment table joined to its card detail on CD_CTR =
            // PAG_CD_CTR; a payment without a card detail row does not appear here.
            sql.append(" SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA, ");
            sql.append("        B.CD_TIPO_CARTAO, B.NR_CARTAO, B.CD_SEGURANCA, B.VALIDADE, B.NR_AUTORIZACAO, B.PARCELA, B.TRN_POS, B.NSU, B.BANDEIRA ");
            sql.append("   FROM EST_PED_VD_PAG A INNER JOIN  ");
            sql.append("        EST_PED_VD_PAG_CARTAO B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append("  WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                // Each row yields its own PagamentoTelevendas with the common payment values and
                // one card child, so two card rows give two entries.
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoCartao cartao = new PagamentoCartao();
                cartao.setCdTipoCartao(resultSet.getInt("CD_TIPO_CARTAO"));
                cartao.setNrCartao(resultSet.getString("NR_CARTAO"));
                cartao.setCdSeguranca(resultSet.getString("CD_SEGURANCA"));
                cartao.setValidade(resultSet.getString("VALIDADE"));
                cartao.setNrAutorizacao(resultSet.getString("NR_AUTORIZACAO"));
                cartao.setQtdeParc(resultSet.getInt("PARCELA"));
                cartao.setTrnPos(resultSet.getInt("TRN_POS"));
                cartao.setNsu(resultSet.getString("NSU"));
                cartao.setBandeira(resultSet.getString("BANDEIRA"));
                pt.addPagamento(cartao);

                // Appended to the list shared by all payment readers. Nothing here clears it, so
                // reading payments twice for the same note would double the entries.
                nf.getPagamentoTelevendas().add(pt);
            }
        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em cartão vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados de pagamento via crediário ao
     * objeto <code>NotaFiscal</code> para ser utilizado na NFCe Objeto usado
     * por referência dentro do meotodo que chamou este método.
     *
     * @param nf Nota fiscal para adicionar pagamento via crediário
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoCrediario(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA, ");
            sql.append("       B.CD_EMP, B.CD_MDL_VD, B.PARCELA,");
            // MES_VENCTO is computed in SQL as DIA_VENCTO + MES_VENCTO * DIA_VENCTO and aliased
            // over the original name. Example: DIA_VENCTO 10 and MES_VENCTO 2 give 10 + 2 * 10 =
            // 30, which setPrimeroVenc receives below.
            sql.append("       C.DIA_VENCTO, C.DIA_VENCTO + C.MES_VENCTO * C.DIA_VENCTO AS MES_VENCTO, ");
            sql.append("       C.PERC_JUROS_MULTA, C.PERC_JUROS_ATRASO, C.TP_FECHA, A.CD_TIPO_MOEDA");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_CREDIARIO B ON A.CD_CTR = B.PAG_CD_CTR INNER JOIN");
            // The sales model is joined on company and model code, so an installment row whose
            // model is missing from RC_MDL_VENDA drops out of the result.
            sql.append("       RC_MDL_VENDA C ON B.CD_EMP = C.CD_EMP AND B.CD_MDL_VD = C.CD_MDL_VD ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoCrediario pagamentoCrediario = new PagamentoCrediario();
                pagamentoCrediario.setCdEmp(resultSet.getInt("CD_EMP"));
                pagamentoCrediario.setQtdeParc(resultSet.getInt("PARCELA"));
                // PERC_JUROS_ATRASO goes to PercJuro and PERC_JUROS_MULTA goes to PercMulta.
                pagamentoCrediario.setPercJuro(resultSet.getBigDecimal("PERC_JUROS_ATRASO"));
                pagamentoCrediario.setPercMulta(resultSet.getBigDecimal("PERC_JUROS_MULTA"));
                // Receives the value computed in SQL, not the raw month column.
                pagamentoCrediario.setPrimeroVenc(resultSet.getInt("MES_VENCTO"));
                pagamentoCrediario.setDiaProximoVenc(resultSet.getInt("DIA_VENCTO"));
                // Immediate closing is true only when TP_FECHA equals 4.
                pagamentoCrediario.setFechamentoImediato(resultSet.getInt("TP_FECHA") == 4);
                pt.addPagamento(pagamentoCrediario);

                nf.getPagamentoTelevendas().add(pt);
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em CREDIÁRIO vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados de pagamento convênio ao objeto
     * <code>NotaFiscal</code> para ser utilizado na NFCe Objeto usado por
     * referência dentro do meotodo que chamou este método.
     *
     * @param nf Nota fiscal para adicionar pagamento via convênio
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoConvenio(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA, ");
            sql.append("       B.CD_EMP, B.CD_CONV, B.CD_MDL_VD, B.PARCELA,");
            // Unlike the crediário query, MES_VENCTO here is the raw column, and it is passed
            // unchanged to setPrimeroVenc.
            sql.append("       C.MES_VENCTO, C.PERC_JUROS_MULTA, C.PERC_JUROS_ATRASO");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_CONVENIO B ON A.CD_CTR = B.PAG_CD_CTR INNER JOIN");
            sql.append("       RC_MDL_VENDA C ON B.CD_EMP = C.CD_EMP AND B.CD_MDL_VD = C.CD_MDL_VD ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoConvenio pagamentoConvenio = new PagamentoConvenio();
                pagamentoConvenio.setCdEmp(resultSet.getInt("CD_EMP"));
                pagamentoConvenio.setQtdeParc(resultSet.getInt("PARCELA"));
                pagamentoConvenio.setCdConv(resultSet.getInt("CD_CONV"));
                pagamentoConvenio.setPercJuro(resultSet.getBigDecimal("PERC_JUROS_ATRASO"));
                pagamentoConvenio.setPercMulta(resultSet.getBigDecimal("PERC_JUROS_MULTA"));
                pagamentoConvenio.setPrimeroVenc(resultSet.getInt("MES_VENCTO"));
                pt.addPagamento(pagamentoConvenio);

                nf.getPagamentoTelevendas().add(pt);
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em CONVÊNIO vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados de pagamento via NCC ao objeto
     * <code>NotaFiscal</code> para ser utilizado na NFCe Objeto usado por
     * referência dentro do meotodo que chamou este método.
     *
     * @param nf Nota fiscal para adicionar pagamento em NCC
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoNcc(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            // Besides the common values, NCC payments carry only CD_CTR_NCC.
            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, B.CD_CTR_NCC, A.CD_TIPO_MOEDA ");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_NCC B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoNcc pagamentoNcc = new PagamentoNcc();
                pagamentoNcc.setCdCtrNcc(resultSet.getInt("CD_CTR_NCC"));
                pt.addPagamento(pagamentoNcc);

                nf.getPagamentoTelevendas().add(pt);
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em NCC vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados de pagamento via Cheque ao objeto
     * <code>NotaFiscal</code> para ser utilizado na NFCe Objeto usado por
     * referência dentro do meotodo que chamou este método.
     *
     * @param nf Nota fiscal para adicionar pagamento via cheque
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoCheque(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA, ");
            // Cheque fields are copied as read; DT_CHEQUE and DT_VENCTO come in as SQL dates.
            sql.append("       B.DT_CHEQUE, B.CPF, B.CMC7, B.ANO_CHQ, B.DT_VENCTO, B.MES_ANO_CNT_CHQ");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_CHEQUE B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoCheque pagamentoCheque = new PagamentoCheque();
                pagamentoCheque.setCmc7(resultSet.getString("CMC7"));
                pagamentoCheque.setCpf(resultSet.getString("CPF"));
                pagamentoCheque.setDtCheque(resultSet.getDate("DT_CHEQUE"));
                pagamentoCheque.setDtVencto(resultSet.getDate("DT_VENCTO"));
                pagamentoCheque.setAnoChq(resultSet.getString("ANO_CHQ"));
                pagamentoCheque.setMesAnoCntCqh(resultSet.getString("MES_ANO_CNT_CHQ"));
                pt.addPagamento(pagamentoCheque);

                nf.getPagamentoTelevendas().add(pt);
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em NCC vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados de pagamento via Duplicata(Boleto
     * na verdade) ao objeto <code>NotaFiscal</code> para ser utilizado na NFCe
     * Objeto usado por referência dentro do meotodo que chamou este método.
     *
     * @param nf Nota fiscal para adicionar pagamento em duplicata
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoDuplicata(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, ");
            // B.CD_CTR is exposed as CD_CTR_DUPLICATA, the key used to fetch the boletos for each
            // row.
            sql.append("       B.CD_EMP, B.CD_COND_PGTO, B.PARCELA, A.CD_TIPO_MOEDA, B.CD_CTR AS CD_CTR_DUPLICATA, ");
            sql.append("       B.ADQUIRENTE ");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_DUPLICATA B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoDuplicata pagamentoDuplicata = new PagamentoDuplicata();
                pagamentoDuplicata.setCdEmp(resultSet.getInt("CD_EMP"));
                pagamentoDuplicata.setQtdeParc(resultSet.getInt("PARCELA"));
                pagamentoDuplicata.setCdCondPgto(resultSet.getInt("CD_COND_PGTO"));
                pagamentoDuplicata.setAdquirente(resultSet.getString("ADQUIRENTE"));
                // Runs a second query for each duplicata row on the same connection while this
                // result set is still open; the collection comes back empty when there are no
                // boletos.
                pagamentoDuplicata.setBoletos(this.getDadosPagamentoDuplicataDuplicata(resultSet.getInt("CD_CTR_DUPLICATA")));
                pt.addPagamento(pagamentoDuplicata);

                nf.getPagamentoTelevendas().add(pt);
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em duplicata vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por buscar os boletos vinculados a um pagamento via
     * Duplicata.
     *
     * @param cdCtrDuplicata Codigo contrato duplicata
     * @return boletos vinculados à duplicata
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private Collection<PagamentoDuplicataBoleto> getDadosPagamentoDuplicataDuplicata(int cdCtrDuplicata) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Created before the try, so an empty collection, never null, is returned when no boleto
        // rows match.
        Collection<PagamentoDuplicataBoleto> boletos = new ArrayList<>();
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT ADQUIRENTE, NOSSO_NUMERO, NUMERO_DOCUMENTO, CODIGO_BARRAS, DT_CAD, DT_VENCTO ");
            sql.append("  FROM EST_PED_VD_PAG_DUPLICATA_BOLETO ");
            sql.append(" WHERE PAG_DUPLICATA_CD_CTR = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, cdCtrDuplicata);

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoDuplicataBoleto duplicataBoleto = new PagamentoDuplicataBoleto();
                duplicataBoleto.setAdquirente(resultSet.getString("ADQUIRENTE"));
                duplicataBoleto.setNossoNumero(resultSet.getString("NOSSO_NUMERO"));
                duplicataBoleto.setNumeroDocumento(resultSet.getString("NUMERO_DOCUMENTO"));
                duplicataBoleto.setCodigoBarras(resultSet.getString("CODIGO_BARRAS"));
                duplicataBoleto.setDtCad(resultSet.getDate("DT_CAD"));
                duplicataBoleto.setDtVencto(resultSet.getDate("DT_VENCTO"));
                boletos.add(duplicataBoleto);
            }

        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    "Erro ao buscar dados de pagamento em Boleto vinculados a Duplicata vinculadas á pré-fartura [%s] filial [%s]", ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
        return boletos;
    }

    /**
     * Método responsável por adicionar dados de pagamento em dinheiro ao objeto
     * <code>NotaFiscal</code> para ser utilizado na NFCe Método
     * <code>nf</code> Objeto usado por referência dentro do meotodo que chamou
     * este método.
     *
     * @param nf Nota fiscal para adicionar pagamento em dinheiro
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoDinheiro(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append(" SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA ");
            sql.append("   FROM EST_PED_VD_PAG A ");
            sql.append("  WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");
            // Cash entries are the payments whose CD_TIPO_MOEDA is 0 or NULL, with no detail join;
            // COALESCE makes NULL count as 0.
            sql.append("          AND COALESCE(A.CD_TIPO_MOEDA,0) = 0");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                // No child payment is attached, so the entry holds only the common values.
                nf.getPagamentoTelevendas().add(pt);
            }
        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em cartão vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados de pagamento em Vale Compra ao
     * objeto <code>NotaFiscal</code> para ser utilizado na NFCe Objeto usado
     * por referência dentro do meotodo que chamou este método.
     *
     * @param nf Nota fiscal para adicionar pagamento em vale compra
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoValeCompra(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, ");
            sql.append("       B.CD_VALE_COMPRA, B.TP_ORIGEM, A.CD_TIPO_MOEDA ");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_VALE_COMPRA B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoValeCompra pvc = new PagamentoValeCompra();
                // CD_VALE_COMPRA is read as a string and TP_ORIGEM as an int.
                pvc.setCdValeCompra(resultSet.getString("CD_VALE_COMPRA"));
                pvc.setTpOrigem(resultSet.getInt("TP_ORIGEM"));
                pt.addPagamento(pvc);

                nf.getPagamentoTelevendas().add(pt);
            }
        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em Vale Compra vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por adicionar dados de pagamento em PBM ao objeto
     * <code>NotaFiscal</code> para ser utilizado na NFCe Objeto usado por
     * referência dentro do meotodo que chamou este método.
     *
     * @param nf Nota fiscal para adicionar pagamento via PBM
     * @throws RetornoException Erro de execução utilizando JDBC
     */
    private void setDadosPagamentoPBM(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT PAG.CD_ORC_PAG ");
            sql.append("     , PAG.CD_TIPO_PAG ");
            sql.append("     , PAG.VLR_PAG ");
            sql.append("     , PAG.VLR_TROCO ");
            sql.append("     , PAG.CD_TIPO_MOEDA ");
            sql.append("FROM   EST_PED_VD_PAG PAG ");
            sql.append("WHERE  PAG.CD_EMP = ? ");
            sql.append("   AND PAG.CD_FILIAL = ? ");
            sql.append("   AND PAG.CD_PED = ? ");
            // PBM entries are the payments whose CD_TIPO_MOEDA is 9; like cash, they get no detail
            // child.
            sql.append("   AND PAG.CD_TIPO_MOEDA = 9");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                nf.getPagamentoTelevendas().add(pt);
            }
        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento em cartão vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void setDadosPagamentoPix(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT ");
            sql.append("\tA.CD_ORC_PAG, ");
            sql.append("\tA.CD_TIPO_PAG, ");
            sql.append("\tA.VLR_PAG, ");
            sql.append("\tA.VLR_TROCO, ");
            sql.append("\tA.CD_TIPO_MOEDA, ");
            sql.append("\tB.NR_TRANSACAO, ");
            sql.append("\tB.CD_BANCO, ");
            sql.append("\tB.CNPJ_ADQUIRENTE ");
            sql.append("FROM ");
            sql.append("\tEST_PED_VD_PAG A ");
            // Pix detail is joined on PAG_CD_CTR; transaction number, bank code and acquirer CNPJ
            // are all read as strings.
            sql.append("INNER JOIN EST_PED_VD_PAG_PIX B ON ");
            sql.append("\tA.CD_CTR = B.PAG_CD_CTR ");
            sql.append("WHERE ");
            sql.append("\tA.CD_EMP = ? ");
            sql.append("\tAND A.CD_FILIAL = ? ");
            sql.append("\tAND A.CD_PED = ?");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next())
            {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoPix pagamentoPix = new PagamentoPix();
                pagamentoPix.setNrTransacao(resultSet.getString("NR_TRANSACAO"));
                pagamentoPix.setCdBanco(resultSet.getString("CD_BANCO"));
                pagamentoPix.setCnpjAdquirente(resultSet.getString("CNPJ_ADQUIRENTE"));

                pt.addPagamento(pagamentoPix);

                nf.getPagamentoTelevendas().add(pt);
            }
        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de pagamento pix vinculadas à pré-fatura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Método responsável por buscar a NF de devolução vinculada ao
     * ressarcimento/adjudicação da NF de saída
     *
     * @param nf
     * @return String com a Nota de Devolução e Número de série
     * @throws br.zenrotec.core.exececao.RetornoException
     */
    private String buscaNfDevRessarcAdjudicacao(NotaFiscal nf) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Follows the ressarcimento row to the exit note of the same company, branch and
            // order, then to its series text by company and series code. Only rows with TIPO 0 and
            // the note's CD_CTR_RESSARC_ADJUDICACAO qualify.
            sql.append("select ens.NF_NF, NFS.SERIE from EST_PED_VD_DEV_RESSARCIMENTO epvdr ");
            sql.append("    inner join EST_NF_SAI ens on ");
            sql.append("\tens.CD_EMP = epvdr.CD_EMP and ");
            sql.append("\tens.CD_FILIAL = epvdr.CD_FILIAL and ");
            sql.append("\tens.CD_PED = epvdr.CD_PED ");
            sql.append("    inner join EST_NF_SERIE NFS on ");
            sql.append("\tNFS.CD_EMP = ens.CD_EMP AND ");
            sql.append("\tNFS.CD_NF_SERIE = ens.CD_NF_SERIE ");
            sql.append("where epvdr.CD_EMP = ? and epvdr.CD_FILIAL = ? and epvdr.CD_CTR = ? and epvdr.TIPO = 0");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCdCtrRessarcAdjudicacao());

            resultSet = pstmt.executeQuery();

            // No match returns an empty string, which the caller still appends after a space.
            if (!resultSet.next())
            {
                return "";
            }
            // Example: NF_NF 123 and SERIE "1" give "NR.: 123 SERIE: 1". Only the first row is
            // used.
            return "NR.: " + resultSet.getInt("NF_NF") + " SERIE: " + resultSet.getString("SERIE");
        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados de NF e Série vinculadas á pré-fartura [%s] filial [%s]",
                            nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Looks up the product of nfi in the entry note linked to f and returns a new item with the
     * entry value, quantity and IBS/CBS data, or null when that entry note has no item for the
     * product. Only company, branch and link code of f and the product code of nfi take part in
     * the query.
     */
    public NotaFiscalItem buscarItemIbsCbsEntrada(NotaFiscal f, NotaFiscalItem nfi) throws RetornoException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append(" select ");
            sql.append("    IT.CD_EMP ");
            sql.append("    ,IT.CD_FILIAL ");
            sql.append("    ,IT.CD_PROD ");
            sql.append("    ,IT.VLR_IT ");
            sql.append("    ,IT.QT_IT ");
            sql.append("    ,IT_IBS_CBS.CD_NF");
            sql.append("    ,IT_IBS_CBS.CD_IT");
            sql.append("    ,IT_IBS_CBS.CD_TRIB_IBS_CBS");
            sql.append("    ,IT_IBS_CBS.CST_IBS_CBS");
            sql.append("    ,IT_IBS_CBS.CLASS_TRIB_IBS_CBS");
            sql.append("    ,IT_IBS_CBS.VLR_BC_IBS_CBS");
            sql.append("    ,IT_IBS_CBS.PERC_IBS_UF");
            sql.append("    ,IT_IBS_CBS.PERC_IBS_UF_DIFERIMENTO");
            sql.append("    ,IT_IBS_CBS.VLR_IBS_UF_DIFERIMENTO");
            sql.append("    ,IT_IBS_CBS.VLR_IBS_UF_DEV_TRIB");
            sql.append("    ,IT_IBS_CBS.PERC_IBS_UF_RED");
            sql.append("    ,IT_IBS_CBS.PERC_IBS_UF_RED_EFET");
            sql.append("    ,IT_IBS_CBS.VLR_IBS_UF");
            sql.append("    ,IT_IBS_CBS.PERC_IBS_MUN");
            sql.append("    ,IT_IBS_CBS.PERC_IBS_MUN_DIFERIMENTO");
            sql.append("    ,IT_IBS_CBS.VLR_IBS_MUN_DIFERIMENTO");
            sql.append("    ,IT_IBS_CBS.VLR_IBS_MUN_DEV_TRIB");
            sql.append("    ,IT_IBS_CBS.PERC_IBS_MUN_RED");
            sql.append("    ,IT_IBS_CBS.PERC_IBS_MUN_RED_EFET");
            sql.append("    ,IT_IBS_CBS.VLR_IBS_MUN");
            sql.append("    ,IT_IBS_CBS.VLR_IBS");
            sql.append("    ,IT_IBS_CBS.PERC_CBS");
            sql.append("    ,IT_IBS_CBS.PERC_CBS_DIFERIMENTO");
            sql.append("    ,IT_IBS_CBS.VLR_CBS_DIFERIMENTO");
            sql.append("    ,IT_IBS_CBS.VLR_CBS_DEV_TRIB");
            sql.append("    ,IT_IBS_CBS.PERC_CBS_RED");
            sql.append("    ,IT_IBS_CBS.PERC_CBS_RED_EFET");
            sql.append("    ,IT_IBS_CBS.VLR_CBS ");
            
            sql.append("    ,IT_IBS_CBS.CST_REG ");
            sql.append("    ,IT_IBS_CBS.CLASS_TRIB_REG ");
            sql.append("    ,IT_IBS_CBS.PERC_EFET_REG_IBS_UF ");
            sql.append("    ,IT_IBS_CBS.VLR_TRIB_REG_IBS_UF ");
            sql.append("    ,IT_IBS_CBS.PERC_EFET_REG_IBS_MUN ");
            sql.append("    ,IT_IBS_CBS.VLR_TRIB_REG_IBS_MUN ");
            sql.append("    ,IT_IBS_CBS.PERC_EFET_REG_CBS ");
            sql.append("    ,IT_IBS_CBS.VLR_TRIB_REG_CBS ");
            
            sql.append(" from ");
            sql.append("    est_nf_ent_it IT ");
            // The LEFT JOIN keeps the entry item even when it has no IBS/CBS row. The tax columns
            // then come back NULL, and the CST check below yields a null IbsCbs.
            sql.append(" left join EST_NF_ENT_IT_IBS_CBS IT_IBS_CBS ON ");
            sql.append("    IT_IBS_CBS.CD_FILIAL = IT.CD_FILIAL ");
            sql.append("    AND IT_IBS_CBS.CD_NF = IT.CD_NF ");
            sql.append("    AND IT_IBS_CBS.CD_PROD = IT.CD_PROD ");
            sql.append(" where ");
            sql.append("    IT.cd_emp = ? ");
            sql.append("    and IT.cd_filial= ? ");
            sql.append("    and IT.cd_nf = ? ");
            sql.append("    and IT.CD_PROD = ?");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            // With a link code of 0 the query searches for CD_NF 0.
            pstmt.setInt(3, f.getCdNfVinculo());
            pstmt.setInt(4, nfi.getCdProd());

            rs = pstmt.executeQuery();

            // Only the first row is read, so if the product appears more than once for that entry
            // note the later rows are ignored.
            if (!rs.next())
            {
                return null;
            }

            NotaFiscalItem itemEntrada = new NotaFiscalItem();
            NotaFiscalItemIbsCbs itemEntradaIbsCbs = new NotaFiscalItemIbsCbs();

            // The base item gets only keys, unit value and quantity from the entry note.
            itemEntrada.setCdEmp(rs.getInt("CD_EMP"));
            itemEntrada.setCdFilial(rs.getInt("CD_FILIAL"));
            itemEntrada.setCdProd(rs.getInt("CD_PROD"));
            itemEntrada.setVlrIt(rs.getBigDecimal("VLR_IT"));
            itemEntrada.setQtIt(rs.getBigDecimal("QT_IT"));

            String cst = rs.getString("CST_IBS_CBS");
            String classificacao = rs.getString("CLASS_TRIB_IBS_CBS");

            // CST and classification must both be present and non-empty. If either is missing, the
            // whole IBS/CBS block is discarded and setIbsCbs receives null, while the base item is
            // still returned.
            if (cst == null || cst.isEmpty() || classificacao == null || classificacao.isEmpty())
            {
                itemEntradaIbsCbs = null;
            }
            else
            {
                itemEntradaIbsCbs.setCdTribIbsCbsVd(rs.getInt("CD_TRIB_IBS_CBS"));
                itemEntradaIbsCbs.setCstIbsCbs(cst);
                itemEntradaIbsCbs.setClassTribIbsCbs(classificacao);
                itemEntradaIbsCbs.setVlrBcIbsCbs(rs.getBigDecimal("VLR_BC_IBS_CBS"));
                itemEntradaIbsCbs.setPercIbsUf(rs.getBigDecimal("PERC_IBS_UF"));
                itemEntradaIbsCbs.setPercIbsUfDiferimento(rs.getBigDecimal("PERC_IBS_UF_DIFERIMENTO"));
                itemEntradaIbsCbs.setVlrIbsUfDiferimento(rs.getBigDecimal("VLR_IBS_UF_DIFERIMENTO"));
                itemEntradaIbsCbs.setVlrIbsUfDevTrib(rs.getBigDecimal("VLR_IBS_UF_DEV_TRIB"));
                itemEntradaIbsCbs.setPercIbsUfRed(rs.getBigDecimal("PERC_IBS_UF_RED"));
                itemEntradaIbsCbs.setPercIbsUfRedEfet(rs.getBigDecimal("PERC_IBS_UF_RED_EFET"));
                itemEntradaIbsCbs.setVlrIbsUf(rs.getBigDecimal("VLR_IBS_UF"));
                itemEntradaIbsCbs.setPercIbsMun(rs.getBigDecimal("PERC_IBS_MUN"));
                itemEntradaIbsCbs.setPercIbsMunDiferimento(rs.getBigDecimal("PERC_IBS_MUN_DIFERIMENTO"));
                itemEntradaIbsCbs.setVlrIbsMunDiferimento(rs.getBigDecimal("VLR_IBS_MUN_DIFERIMENTO"));
                itemEntradaIbsCbs.setVlrIbsMunDevTrib(rs.getBigDecimal("VLR_IBS_MUN_DEV_TRIB"));
                itemEntradaIbsCbs.setPercIbsMunRed(rs.getBigDecimal("PERC_IBS_MUN_RED"));
                itemEntradaIbsCbs.setPercIbsMunRedEfet(rs.getBigDecimal("PERC_IBS_MUN_RED_EFET"));
                itemEntradaIbsCbs.setVlrIbsMun(rs.getBigDecimal("VLR_IBS_MUN"));
                itemEntradaIbsCbs.setVlrIbs(rs.getBigDecimal("VLR_IBS"));
                itemEntradaIbsCbs.setPercCbs(rs.getBigDecimal("PERC_CBS"));
                itemEntradaIbsCbs.setPercCbsDiferimento(rs.getBigDecimal("PERC_CBS_DIFERIMENTO"));
                itemEntradaIbsCbs.setVlrCbsDiferimento(rs.getBigDecimal("VLR_CBS_DIFERIMENTO"));
                itemEntradaIbsCbs.setVlrCbsDevTrib(rs.getBigDecimal("VLR_CBS_DEV_TRIB"));
                itemEntradaIbsCbs.setPercCbsRed(rs.getBigDecimal("PERC_CBS_RED"));
                itemEntradaIbsCbs.setPercCbsRedEfet(rs.getBigDecimal("PERC_CBS_RED_EFET"));
                itemEntradaIbsCbs.setVlrCbs(rs.getBigDecimal("VLR_CBS"));
                
                // The _REG columns are copied only inside this branch, so they share the same CST
                // and classification guard.
                itemEntradaIbsCbs.setCstReg(rs.getString("CST_REG"));
                itemEntradaIbsCbs.setClassTribReg(rs.getString("CLASS_TRIB_REG"));
                itemEntradaIbsCbs.setPercEfetRegIbsUf(rs.getBigDecimal("PERC_EFET_REG_IBS_UF"));
                itemEntradaIbsCbs.setVlrTribRegIbsUf(rs.getBigDecimal("VLR_TRIB_REG_IBS_UF"));
                itemEntradaIbsCbs.setPercEfetRegIbsMun(rs.getBigDecimal("PERC_EFET_REG_IBS_MUN"));
                itemEntradaIbsCbs.setVlrTribRegIbsMun(rs.getBigDecimal("VLR_TRIB_REG_IBS_MUN"));
                itemEntradaIbsCbs.setPercEfetRegCbs(rs.getBigDecimal("PERC_EFET_REG_CBS"));
                itemEntradaIbsCbs.setVlrTribRegCbs(rs.getBigDecimal("VLR_TRIB_REG_CBS"));
                
            }

            // Attaches the tax block, or null, so a caller can tell "entry item without IBS/CBS"
            // (non-null item, null block) from "no entry item" (null return).
            itemEntrada.setIbsCbs(itemEntradaIbsCbs);
            return itemEntrada;
        }
        catch (SQLException ex)
        {
            throw new RetornoException(
                    String.format(
                            "Erro ao buscar dados IBS/CBS da NF de Entrada [%s] filial [%s]",
                            f.getCdNfVinculo(), nfi.getCdFilial()), ex);
        }
        finally
        {
            super.fecharCursores(rs, pstmt);
        }
    }

}
