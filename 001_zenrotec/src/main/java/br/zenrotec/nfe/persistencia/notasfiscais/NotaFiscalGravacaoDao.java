/*
 * Writes a note fiscal and its dependent rows into tables named from the prefix in tabela, so the
 * same inserts serve entry and exit notes with identical columns. Each public method is one
 * separate step: header, number control, items, IBS/CBS, NF-e and batch, XML, lots and referenced
 * keys. addItens stamps company, branch, note code and sequence onto every item, and addLotes
 * later reads those fields from the item, so for items that reach addItens it must run first. Most
 * methods wrap SQLException in RetornoException with a message, while addCabecalho lets
 * SQLException through for its caller to wrap.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemIbsCbs;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Gravação comum às notas de entrada (EST_NF_ENT...) e de saída (EST_NF_SAI...): as tabelas de
 * cada uma têm o prefixo da nota e as mesmas colunas.
 */
abstract class NotaFiscalGravacaoDao extends ObjetoDAO {

    /** EST_NF_ENT ou EST_NF_SAI. */
    protected final String tabela;

    /**
     * The prefix is used both as a value and spliced into table names, and addCabecalho and
     * addLotesSistema compare it to the exact strings EST_NF_SAI and EST_NF_ENT, so any other
     * value picks NR_NF and the lot subtraction branch.
     */
    protected NotaFiscalGravacaoDao(IConexao conexao, String tabela) throws RetornoException {
        super(conexao);
        this.tabela = tabela;
    }

    /** O controle do número da nota (EF_NF_CTR_NR). */
    public void addContro(NotaFiscal nf) throws RetornoException {
        try {
            // The TABELA column stores the prefix, so a control row records whether the number
            // belongs to an entry or an exit note.
            executar("INSERT INTO [EF_NF_CTR_NR] ([CD_EMP], [CD_FILIAL], [NR_NF], [CD_NF_SERIE], [CD_NF], [TABELA]) VALUES (?, ?, ?, ?, ?, ?)",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getNrNf(), nf.getCdNfSerie(), nf.getCreditoNotaFiscal().getCdNf(), tabela);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao incluir o controle do número %d da nota", nf.getCreditoNotaFiscal().getNrNf()), ex);
        }
    }

    /**
     * O cabeçalho da nota com o código dado; a pessoa da nota (o fornecedor na entrada, o
     * cliente na saída) vai na coluna dada. O número da nota é NF_NF na saída e NR_NF na entrada.
     */
    protected void addCabecalho(NotaFiscal nf, int cdNf, String colunaPessoa, int cdPessoa) throws SQLException, RetornoException {
        // A null Observacoes is replaced by a new one so the obs getters below can be called
        // without a null check.
        Observacoes obs = nf.getObservacoes() == null ? new Observacoes() : nf.getObservacoes();
        StringBuilder sql = new StringBuilder();
        // The number column is chosen by exact match: EST_NF_SAI writes NF_NF, every other prefix
        // writes NR_NF.
        sql.append("INSERT INTO [").append(tabela).append("] ([CD_EMP], [CD_FILIAL], [CD_NF], [").append(tabela.equals("EST_NF_SAI") ? "NF_NF" : "NR_NF");
        sql.append("], [CD_NF_SERIE], [").append(colunaPessoa).append("], ");
        sql.append("[CD_NT_MOV], [VLR_NF], [DT_EMI_NF], [HR_EMI_NF], [DT_CAD], [NR_PED_FORN], [VLR_BASE_ICMS], [VLR_ICMS], [VLR_BASE_ICMS_SUBS], ");
        sql.append("[VLR_ICMS_SUBS], [VLR_IPI], [VLR_DESC], [VLR_TOT_PROD], [VLR_FRETE], [VLR_OUTROS], [VLR_FECOP], [VLR_FECOP_ST], ");
        sql.append("[VLR_FECOP_ST_RET], [STS_NF], [CD_USU], [OBS1], [OBS2], [OBS3], [OBS4], [OBS5], [OBS6], [OBS8]) ");
        // DT_CAD is filled by GETDATE() and STS_NF by the literal 0, so the argument list below
        // skips those two columns and must otherwise follow the column order exactly.
        sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE(), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?)");
        // The code comes from the cdNf parameter, while the number, value and emission date come
        // from getCreditoNotaFiscal.
        executar(sql.toString(), nf.getCdEmp(), nf.getCdFilial(), cdNf, nf.getCreditoNotaFiscal().getNrNf(), nf.getCdNfSerie(), cdPessoa,
                nf.getMovimentoOperacao().getCdMovOp(), nf.getCreditoNotaFiscal().getVlrNf(), toTimestamp(nf.getCreditoNotaFiscal().getDtEmiNf()),
                nf.getHrEmiNf(), nf.getNrPedForn(), nf.getIcms().getVlrBaseIcms(), nf.getIcms().getVlrIcms(), nf.getIcms().getVlrBaseIcmsSubs(),
                nf.getIcms().getVlrIcmsSubs(), nf.getVlrIpi(), nf.getVlrDesc(), nf.getVlrTotProd(), nf.getVlrFrete(), nf.getVlrOutros(),
                nf.getVlrFecop(), nf.getVlrFecopSt(), nf.getVlrFecopStRet(), nf.getCdUsu(), obs.getObs1(), obs.getObs2(), obs.getObs3(),
                obs.getObs4(), obs.getObs5(), obs.getObs6(), obs.getObs8());
    }

    /** A chave de NF-e referenciada pela nota de devolução. */
    public void addDevolucaoNfeChaveReferencia(DevolucaoNfeChaveReferencia dncr) throws RetornoException {
        try {
            // The table is the prefix plus a suffix, e.g.
            // EST_NF_SAI_DEVOLUCAO_NFE_CHAVE_REFERENCIA, and the key fields come from the
            // reference object, not from a note.
            executar("INSERT INTO [" + tabela + "_DEVOLUCAO_NFE_CHAVE_REFERENCIA] ([CD_EMP], [CD_FILIAL], [CD_NF], [NR_AUTORIZADOR], [NR_ECF], [CD_CX], [MODELO]) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    dncr.getCdEmp(), dncr.getCdFilial(), dncr.getCdNf(), dncr.getNrAutorizador(), dncr.getNrEcf(), dncr.getCdCx(), dncr.getModelo());
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao incluir a chave referenciada [%s]", dncr.getNrAutorizador()), ex);
        }
    }

    /** Os itens da nota, que passam a levar a empresa, a filial, o código da nota e a sequência. */
    public void addItens(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [").append(tabela).append("_IT] ([CD_EMP], [CD_FILIAL], [CD_NF], [SEQ_ITEM], [CD_PROD], [DS_PROD], [CFOP], [CD_NT_OP], ");
            sql.append("[CD_TRIB], [QT_IT], [QT_EMB], [UN], [VLR_IT], [VLR_TOT_IT], [PERC_DESC], [VLR_DESC], [ALIQ_ICMS], [VLR_BASE_ICMS], [VLR_ICMS_IT], ");
            sql.append("[VLR_BASE_SUBS], [VLR_ICMS_SUBS], [VLR_IPI], [PERC_IPI], [VLR_PROD_FRETE], [VLR_OUTRAS_DESPESAS], [VLR_BASE_ICMS_RET], ");
            sql.append("[VLR_ICMS_RET], [VLR_BASE_FECOP], [VLR_FECOP], [VLR_BASE_FECOP_ST], [VLR_FECOP_ST], [VLR_PRC_CUSTO], [VLR_CUSTO_GER], ");
            sql.append("[BASE_ICMS_DESTINO_DIFAL], [VALOR_ICMS_DESTINO_DIFAL]) ");
            sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // One prepared statement is reused for every item and closed in the finally block.
            pstmt = conexao.getConexaoPrincipal().prepareStatement(sql.toString());
            // Counter for items that arrive without a sequence; it advances only when it is used.
            int seq = 0;
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                // The item is changed in place, and addLotes later reads these stamped fields to
                // key the lot rows.
                item.setCdEmp(nf.getCdEmp());
                item.setCdFilial(nf.getCdFilial());
                item.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
                // A positive sequence is kept, otherwise the next counter value is used: items
                // arriving with 0, 5, 0 get 1, 5, 2.
                item.setSeqItem(item.getSeqItem() > 0 ? item.getSeqItem() : ++seq);
                // Element i binds parameter i + 1, so the array order must match the column list;
                // an item without Tributacao writes 0 as CD_TRIB.
                Object[] valores = {item.getCdEmp(), item.getCdFilial(), item.getCdNf(), item.getSeqItem(),
                    item.getCdProd(), item.getDsProd(), item.getCfop(), item.getCdNtOp(), item.getTributacao() == null ? 0 : item.getTributacao().getCdTrib(),
                    item.getQtIt(), item.getQtEmb(), item.getUn(), item.getVlrIt(), item.getVlrTotalProd(), item.getPercDesc(), item.getVlrDesc(),
                    item.getAliqIcms(), item.getVlrBaseIcms(), item.getVlrIcmsIt(), item.getVlrBaseSubs(), item.getVlrIcmsSubs(), item.getVlrIpi(),
                    item.getPercIpi(), item.getVlrFreteIt(), item.getVlrOutrasDespesas(), item.getVlrBaseIcmsRet(), item.getVlrIcmsRet(),
                    item.getVlrBaseFecop(), item.getVlrFecop(), item.getVlrBaseFecopSt(), item.getVlrFecopSt(), item.getVlrPrcCusto(),
                    item.getVlrCustoGer(), item.getBaseIcmsDestinoDifal(), item.getValorIcmsDestinoDifal()};
                for (int i = 0; i < valores.length; i++) {
                    pstmt.setObject(i + 1, valores[i]);
                }
                // Rows are only queued here and sent together by executeBatch.
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir os itens da nota", ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /** O IBS/CBS dos itens que o têm. */
    public void addItensIbsCbs(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [").append(tabela).append("_IT_IBS_CBS] ([CD_EMP], [CD_FILIAL], [CD_NF], [CD_PROD], [CD_IT], [CD_TRIB_IBS_CBS], ");
            sql.append("[CST_IBS_CBS], [CLASS_TRIB_IBS_CBS], [VLR_BC_IBS_CBS], [PERC_IBS_UF], [VLR_IBS_UF], [PERC_IBS_MUN], [VLR_IBS_MUN], ");
            sql.append("[VLR_IBS], [PERC_CBS], [VLR_CBS]) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            pstmt = conexao.getConexaoPrincipal().prepareStatement(sql.toString());
            // Counts every item, including those skipped below, so CD_IT is the 1-based position
            // in the list and not SEQ_ITEM: if the first item has no IBS/CBS, the second is still
            // written with 2.
            int cdIt = 0;
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                NotaFiscalItemIbsCbs ibsCbs = item.getIbsCbs();
                cdIt++;
                // Items without IBS/CBS write no row but still used up a position.
                if (ibsCbs == null) {
                    continue;
                }
                // Company, branch and note code come from the note itself, so this step does not
                // depend on addItens having stamped the items.
                Object[] valores = {nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), item.getCdProd(), cdIt,
                    ibsCbs.getCdTribIbsCbsVd(), ibsCbs.getCstIbsCbs(), ibsCbs.getClassTribIbsCbs(), ibsCbs.getVlrBcIbsCbs(), ibsCbs.getPercIbsUf(),
                    ibsCbs.getVlrIbsUf(), ibsCbs.getPercIbsMun(), ibsCbs.getVlrIbsMun(), ibsCbs.getVlrIbs(), ibsCbs.getPercCbs(), ibsCbs.getVlrCbs()};
                for (int i = 0; i < valores.length; i++) {
                    pstmt.setObject(i + 1, valores[i]);
                }
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir o IBS/CBS dos itens da nota", ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /** O lote de envio da NF-e (EST_NFE_LOTE) reservado para a nota. */
    public void addNfeLote(NotaFiscal nf) throws RetornoException {
        try {
            // The batch table has a fixed name and no prefix, and addNfe later writes the same
            // CD_NFE_LOTE from getNfeInfo.
            executar("INSERT INTO [EST_NFE_LOTE] ([CD_EMP], [CD_FILIAL], [CD_NFE_LOTE], [DT_CAD]) VALUES (?, ?, ?, GETDATE())",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getNfeInfo().getCdNfeLote());
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao incluir o lote %d da NF-e", nf.getNfeInfo().getCdNfeLote()), ex);
        }
    }

    /** Os dados da NF-e da nota: chave, protocolo e lote de envio. */
    public void addNfe(NotaFiscal nf) throws RetornoException {
        // Read before the try so the error message below can use the access key.
        NotaNfeInfo info = nf.getNfeInfo();
        try {
            // DT_RECBTO goes through toTimestamp, like the header's emission date.
            executar("INSERT INTO [" + tabela + "_NFE] ([CD_EMP], [CD_FILIAL], [CD_NF], [CD_NFE_LOTE], [NR_AUTORIZADOR], [NR_PROTOCOLO], [DG_VALIDADOR], [DT_RECBTO]) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), info.getCdNfeLote(), info.getNrAutorizador(),
                    info.getNrProtocolo(), info.getDgValidador(), toTimestamp(info.getDtRecbto()));
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao incluir a NF-e [%s]", info.getNrAutorizador()), ex);
        }
    }

    /** O XML da nota. */
    public void addXmlNota(NotaFiscal nf) throws RetornoException {
        try {
            // XmlParser serializes the note object as it is at call time, so the stored XML
            // reflects whatever earlier steps have already set on it.
            executar("INSERT INTO [" + tabela + "_XML] ([CD_EMP], [CD_FILIAL], [CD_NF], [XML]) VALUES (?, ?, ?, ?)",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), XmlParser.toXml(nf));
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir o XML da nota", ex);
        }
    }

    /** Os lotes dos itens no estoque de lotes (EST_PROD_CPL_LOTE): somados na entrada, baixados na saída. */
    public void addLotesSistema(NotaFiscal nf) throws RetornoException {
        // Built on the same conexao as this object.
        LoteDao loteDao = new LoteDao(conexao);
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            Collection<Lote> lotes = item.getLotes();
            // Items with a null lot collection are skipped; an empty collection is passed on to
            // addAll or subAll.
            if (lotes == null) {
                continue;
            }
            for (Lote lote : lotes) {
                // The lots get the note's company and branch and the item's product before they
                // are written.
                lote.setCodigoEmp(nf.getCdEmp());
                lote.setCodigoFilial(nf.getCdFilial());
                lote.setCodigoItem(item.getCdProd());
            }
            // Only the exact prefix EST_NF_ENT adds the quantities to lot stock; every other
            // prefix subtracts them.
            if (tabela.equals("EST_NF_ENT")) {
                loteDao.addAll(lotes);
            } else {
                loteDao.subAll(lotes);
            }
        }
    }

    /** O vínculo dos lotes com o item da nota, com a quantidade de cada um; um item sem lotes não grava nada. */
    public void addLotes(NotaFiscalItem item) throws RetornoException {
        // A null collection writes nothing, and an empty one writes nothing through the loop.
        if (item.getLotes() == null) {
            return;
        }
        try {
            for (Lote lote : item.getLotes()) {
                // One insert per lot, keyed by company, branch and note code read from the item
                // itself, so those fields must already be set, as addItens does.
                executar("INSERT INTO [" + tabela + "_IT_EST_PROD_CPL_LOTE] ([CD_EMP], [CD_FILIAL], [CD_NF], [CD_PROD], [CD_LOTE], [QTDE_PROD]) VALUES (?, ?, ?, ?, ?, ?)",
                        item.getCdEmp(), item.getCdFilial(), item.getCdNf(), item.getCdProd(), lote.getCodigoLote(), lote.getQuantidade());
            }
        } catch (SQLException ex) {
            // A failure on any lot aborts the remaining lots of the item and reports its product
            // code.
            throw new RetornoException(String.format("Erro ao incluir os lotes do produto %d", item.getCdProd()), ex);
        }
    }
}
