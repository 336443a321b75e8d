/*
 * Reads movement-operation records (natures of operation) from GLB_MOV_OP and related tables over
 * the main connection of an IConexao, and maps rows into MovimentoOperacao objects. The
 * single-record lookups share one column list from getSql, append their own WHERE clause, and map
 * only the first row through setObjectMovimentoOperacao, which also runs a second query for the
 * active note messages of that operation. Other queries fill only the code and description, for a
 * per-user selection list or for the operation linked to a purchase order. Each method closes its
 * own result set and statement in a finally block, and SQLException is rethrown as
 * RetornoException.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds no state of its own; every query uses the conexao inherited from ObjetoDAO, and the
 * connection itself is never closed here.
 */
public class MovimentoOperacaoDao extends ObjetoDAO {

    /**
     * The connection wrapper goes to ObjetoDAO, which later methods read as conexao to get the
     * main connection.
     */
    public MovimentoOperacaoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Retorna sql comum para consultas em GLB_MOV_OP.
     */
    private StringBuilder getSql() {
        // A new builder is made on every call, so callers can append their WHERE clause without
        // affecting one another; the trailing space after the FROM clause keeps the appended text
        // from running into the table name.
        StringBuilder sql = new StringBuilder();
        // The column list must contain every column read by name in setObjectMovimentoOperacao;
        // dropping one here makes that getter throw SQLException, which callers turn into
        // RetornoException.
        sql.append("SELECT  [CD_MOV_OP] ");
        sql.append("       ,[DS_MOV_OP] ");
        sql.append("       ,[TP_MOV_OP_TRANSA] ");
        sql.append("       ,[TP_MOV] ");
        sql.append("       ,[DEST_ORIG] ");
        sql.append("       ,[GRL_FINAN] ");
        sql.append("       ,[BX_EST] ");
        sql.append("       ,[ATU_EST] ");
        sql.append("       ,[GERA_COMI] ");
        sql.append("       ,[GERA_DP] ");
        sql.append("       ,[GERA_DP_PG] ");
        sql.append("       ,[ALQ_ICMS] ");
        sql.append("       ,[CALC_CUSTO_MEDIO] ");
        sql.append("       ,[GERA_ICMS_SUBS] ");
        sql.append("       ,[CFOP] ");
        sql.append("       ,[DT_CAD] ");
        sql.append("       ,[CD_USU] ");
        sql.append("       ,[DT_ULT_ALT] ");
        sql.append("       ,[STS_MOV] ");
        sql.append("       ,[CLAS_MOV] ");
        sql.append("       ,[GERA_CONTR_EXP_FUT] ");
        sql.append("       ,[TP_PRECO] ");
        sql.append("       ,[POSSUI_PROD] ");
        sql.append("       ,[RAT_DESP] ");
        sql.append("       ,[TP_TRANSA] ");
        sql.append("       ,[DS_MOV_OP_USUAL] ");
        sql.append("       ,[TP_ESTQ] ");
        sql.append("       ,[BX_EST_FLUT] ");
        sql.append("       ,[ATU_EST_FLUT] ");
        sql.append("       ,[PERMIT_ALT_PRECO] ");
        sql.append("       ,[ENVIO_OPERADOR_LOG] ");
        sql.append("       ,[FLAG_RETORNO_OPERADOR_LOG] ");
        sql.append("       ,[FLAG_ENTRADA_OPERADOR_LOG] ");
        sql.append("       ,[FLAG_N_APARECER_MANUTENCAO] ");
        sql.append("       ,[FLAG_DESC_TP_LISTA_LINHA] ");
        sql.append("       ,[FLAG_DESC_TP_LISTA_NCM] ");
        sql.append("       ,[FLAG_MOTIVO] ");
        sql.append("       ,[FLAG_CUSTO_ZERO_ENT] ");
        sql.append("       ,[PERMITE_ALT_BASE_CALC] ");
        sql.append("       ,[FLAG_NAO_CROSS_DOCKING] ");
        sql.append("       ,[FLAG_MOV_IMPORTACAO] ");
        sql.append("       ,[FLAG_MOV_OP_NFE_CPL] ");
        sql.append("       ,[FLAG_GERAR_ICMS_RETIDO] ");
        sql.append("       ,[FLAG_CONTABILIZAR_COMO_DESPESAS] ");
        sql.append("       ,[FLAG_ICMS_RETIDO_COMO_OUTRAS_DEPESAS] ");
        sql.append("       ,[FLAG_NAO_TRIBUTAR_PIS_COFINS] ");
        sql.append("       ,[FLAG_NAO_EXIGE_PEDIDO_COMPRAS] ");
        sql.append("       ,[FLAG_NAO_REALIZAR_PROC_AUTOMATICO] ");
        sql.append("       ,[FLAG_GERAR_ICMS_RETIDO_PARA_RESSARCIMENTO] ");
        sql.append("       ,[FLAG_NAO_VALIDA_VENCTO_LOTE] ");
        sql.append("       ,[FLAG_NAO_ANALISAR_CUSTO_NA_ENTRADA] ");
        sql.append("       ,[FLAG_NAO_CREDITA_IMPOSTO] ");
        sql.append("       ,[FLAG_NAO_VALIDA_LOTE_PRODUTO] ");
        sql.append("       ,[FLAG_RESPEITAR_TRIB_CAD_XML] ");
        // Identifiers are bracket-quoted, which ties this text to a database dialect that accepts
        // square-bracket names.
        sql.append("FROM   [DBO].[GLB_MOV_OP] ");

        return sql;
    }

    public MovimentoOperacao getMovimentoOperacaoByTransferenciaEntrada() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = getSql();
            // The filter uses only literal values, so nothing is bound to the statement; the
            // result depends on the table's data alone.
            sql.append("WHERE  TP_MOV_OP_TRANSA = 0 ");
            sql.append("       AND TP_MOV = 10 ");
            sql.append("       AND ATU_EST = 1 ");
            sql.append("       AND STS_MOV =0 ");
            sql.append("       AND POSSUI_PROD = 0 ");
            sql.append("       AND TP_ESTQ = 0 ");
            sql.append("       AND CALC_CUSTO_MEDIO=1 ");
            sql.append("       AND POSSUI_PROD =0 ");

            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            // Only the first matching row is mapped; with no ORDER BY, the row chosen among
            // several matches is left to the database, and null is returned when nothing matches.
            return setObjectMovimentoOperacao(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar movimentação operação", ex);
        } finally {
            // Runs on success and failure alike, so the cursor and statement are released even
            // when mapping throws.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Arguments are not in placeholder order: tpMovOpTransa binds first, tpMov second and origem
     * third, against DEST_ORIG. Only active rows (STS_MOV = 0) are considered.
     */
    public MovimentoOperacao getMovimentoOperacaoByTipoMovimentacao(int origem, int tpMovOpTransa, int tpMov) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = getSql();
            sql.append("WHERE  TP_MOV_OP_TRANSA = ? ");
            sql.append("       AND TP_MOV = ? ");
            sql.append("       AND DEST_ORIG = ?  ");
            sql.append("       AND STS_MOV = 0 ");

            // Values are bound as parameters rather than concatenated, so each placeholder index
            // below must match the order of the question marks above.
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, tpMovOpTransa);
            pstmt.setInt(2, tpMov);
            pstmt.setInt(3, origem);
            resultSet = pstmt.executeQuery();
            return setObjectMovimentoOperacao(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar movimentação operação", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * With isInativa false, the method returns only an existing, active operation and throws
     * otherwise. With isInativa true, it returns whatever matches, including null when the code is
     * not registered.
     */
    public MovimentoOperacao getMovimentoOperacaoByMovimentacao(int cdMovOp, boolean isInativa) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = getSql();
            sql.append("WHERE  [CD_MOV_OP] = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdMovOp);
            resultSet = pstmt.executeQuery();
            // Mapping also loads the operation's messages, so a successful call here costs two
            // queries.
            MovimentoOperacao operacao = setObjectMovimentoOperacao(resultSet);
            /**
             * Captura Natureza de operacao sem valida situação.
             */
            if (!isInativa) {
                // Both a missing row and a non-zero status fail with the same "inativa" message.
                // For example, code 5 with STS_MOV = 1 and code 5 absent both raise the error
                // naming [5].
                if (operacao == null || operacao.getStsMov() != 0) {
                    throw new RetornoException(String.format("Erro ao capturar movimentação operação\nNatureza [%s] inativa.", cdMovOp));
                }
            }
            return operacao;
        } catch (SQLException ex) {
            // This message, which says the code is not registered, is used for any SQLException,
            // including connection or syntax failures, not only for a missing row.
            throw new RetornoException(String.format("Erro ao capturar movimentação operação\nNatureza [%s] não cadastrada", cdMovOp), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Advances the cursor once, so a result with several rows yields only the first. Most columns
     * are copied as raw ints, while some flags become booleans by comparing to 1, so any other
     * stored value, such as 2, maps to false.
     */
    private MovimentoOperacao setObjectMovimentoOperacao(ResultSet rs) throws SQLException, RetornoException {
        MovimentoOperacao mo = null;
        if (rs.next()) {
            mo = new MovimentoOperacao();
            mo.setCdMovOp(rs.getInt("CD_MOV_OP"));
            mo.setDsMovOp(rs.getString("DS_MOV_OP"));
            mo.setTpMovOpTransa(rs.getInt("TP_MOV_OP_TRANSA"));
            mo.setTpMov(rs.getInt("TP_MOV"));
            mo.setDestOrig(rs.getInt("DEST_ORIG"));
            mo.setGrlFinan(rs.getInt("GRL_FINAN"));
            mo.setBxEst(rs.getInt("BX_EST"));
            mo.setAtuEst(rs.getInt("ATU_EST"));
            mo.setGeraComi(rs.getInt("GERA_COMI"));
            mo.setGeraDp(rs.getInt("GERA_DP"));
            mo.setGeraDpPg(rs.getInt("GERA_DP_PG"));
            // The ALQ_ICMS column is stored through setGeraIcms, so the field read back through
            // that setter's getter holds this column's value.
            mo.setGeraIcms(rs.getInt("ALQ_ICMS"));
            mo.setCalcCustoMedio(rs.getInt("CALC_CUSTO_MEDIO") == 1);
            mo.setGeraIcmsSubs(rs.getInt("GERA_ICMS_SUBS"));
            mo.setCfop(rs.getString("CFOP"));
            mo.setDtCad(rs.getDate("DT_CAD"));
            mo.setCdUsu(rs.getInt("CD_USU"));
            mo.setDtUltAlt(rs.getDate("DT_ULT_ALT"));
            mo.setStsMov(rs.getInt("STS_MOV"));
            mo.setClasMov(rs.getInt("CLAS_MOV"));
            mo.setGeraContrExpFut(rs.getInt("GERA_CONTR_EXP_FUT"));
            mo.setTpPreco(rs.getInt("TP_PRECO"));
            mo.setPossuiProd(rs.getInt("POSSUI_PROD"));
            mo.setRatDesp(rs.getInt("RAT_DESP"));
            mo.setTpTransa(rs.getInt("TP_TRANSA"));
            mo.setDsMovOpUsual(rs.getString("DS_MOV_OP_USUAL"));
            mo.setTpEstq(rs.getInt("TP_ESTQ"));
            mo.setBxEstFlut(rs.getInt("BX_EST_FLUT"));
            mo.setAtuEstFlut(rs.getInt("ATU_EST_FLUT"));
            mo.setPermitAltPreco(rs.getInt("PERMIT_ALT_PRECO"));
            mo.setEnvioOperadorLog(rs.getInt("ENVIO_OPERADOR_LOG"));
            mo.setFlagRetornoOperadorLog(rs.getInt("FLAG_RETORNO_OPERADOR_LOG"));
            mo.setFlagEntradaOperadorLog(rs.getInt("FLAG_ENTRADA_OPERADOR_LOG"));
            mo.setFlagNAparecerManutencao(rs.getInt("FLAG_N_APARECER_MANUTENCAO"));
            mo.setFlagDescTpListaLinha(rs.getInt("FLAG_DESC_TP_LISTA_LINHA"));
            mo.setFlagDescTpListaNcm(rs.getInt("FLAG_DESC_TP_LISTA_NCM"));
            mo.setFlagMotivo(rs.getInt("FLAG_MOTIVO"));
            mo.setFlagCustoZeroEnt(rs.getInt("FLAG_CUSTO_ZERO_ENT"));
            mo.setPermiteAltBaseCalc(rs.getInt("PERMITE_ALT_BASE_CALC"));
            mo.setFlagNaoCrossDocking(rs.getInt("FLAG_NAO_CROSS_DOCKING"));
            mo.setFlagMovImportacao(rs.getInt("FLAG_MOV_IMPORTACAO"));
            mo.setFlagMovOpNfeCpl(rs.getInt("FLAG_MOV_OP_NFE_CPL"));
            mo.setFlagGerarIcmsRetido(rs.getInt("FLAG_GERAR_ICMS_RETIDO"));
            mo.setFlagContabilizarComoDespesas(rs.getInt("FLAG_CONTABILIZAR_COMO_DESPESAS"));
            mo.setFlagIcmsRetidoComoOutrasDepesas(rs.getInt("FLAG_ICMS_RETIDO_COMO_OUTRAS_DEPESAS"));
            mo.setFlagNaoTributarPisCofins(rs.getInt("FLAG_NAO_TRIBUTAR_PIS_COFINS"));
            mo.setFlagNaoExigePedidoCompras(rs.getInt("FLAG_NAO_EXIGE_PEDIDO_COMPRAS") == 1);
            mo.setFlagNaoRealizarProcAutomatico(rs.getInt("FLAG_NAO_REALIZAR_PROC_AUTOMATICO") == 1);
            // Runs a second query on the same main connection while this result set is still open
            // and positioned on the current row. A failure there surfaces as RetornoException, not
            // SQLException.
            mo.setMessagens(getMessagensNaturezaOperacao(mo.getCdMovOp()));

            mo.setFlagGerarIcmsRetidoParaRessarcimento(rs.getInt("FLAG_GERAR_ICMS_RETIDO_PARA_RESSARCIMENTO") == 1);

            mo.setFlagNaoValidaVenctoLote(rs.getInt("FLAG_NAO_VALIDA_VENCTO_LOTE") == 1);
            mo.setFlagNaoAnalisarCustoNaEntrada(rs.getInt("FLAG_NAO_ANALISAR_CUSTO_NA_ENTRADA") == 1);
            mo.setFlagNaoCreditaImposto(rs.getInt("FLAG_NAO_CREDITA_IMPOSTO") == 1);
            mo.setFlagNaoValidaLoteProduto(rs.getInt("FLAG_NAO_VALIDA_LOTE_PRODUTO") == 1);
            mo.setFlagRespeitarTribCadXml(rs.getInt("FLAG_RESPEITAR_TRIB_CAD_XML") == 1);

        }
        // Stays null when the cursor has no row; callers decide whether that is an error.
        return mo;
    }

    /**
     * Captura messagens de naturaza de operação.
     *
     * @param cdMovOp código da natureza de operação
     */
    public Collection<String> getMessagensNaturezaOperacao(int cdMovOp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Created before the query, so a cdMovOp with no active messages returns an empty
        // collection rather than null.
        Collection<String> messagens = new ArrayList<>();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GLB_OBS_NF.CD_OBS, ");
            sql.append("       GLB_OBS_NF_CPL.DS_OBS ");
            sql.append("FROM   GLB_OBS_NF INNER JOIN GLB_OBS_NF_CPL ON ");
            sql.append("           GLB_OBS_NF.CD_EMP = GLB_OBS_NF_CPL.CD_EMP AND ");
            sql.append("           GLB_OBS_NF.CD_OBS = GLB_OBS_NF_CPL.CD_OBS ");
            // The company code is fixed at 1, and only observations with STS_OBS = 0 are included.
            // The join on both CD_EMP and CD_OBS picks the description text from GLB_OBS_NF_CPL.
            sql.append("WHERE  GLB_OBS_NF.CD_EMP =1 ");
            sql.append("       AND GLB_OBS_NF.CD_MOV_OP = ? ");
            sql.append("       AND GLB_OBS_NF.STS_OBS = 0 ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdMovOp);
            rs = pstmt.executeQuery();
            // Every matching row adds its DS_OBS, in whatever order the database returns, with no
            // ORDER BY; duplicate texts are kept.
            while (rs.next()) {
                messagens.add(rs.getString("DS_OBS"));
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar natureza de movimentação", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
        return messagens;
    }

    /**
     * Lists the active operations (STS_MOV = 0, TP_MOV_OP_TRANSA = 0) linked to the user through
     * GLB_USU_NT_MOV, sorted by description. Each returned object carries only its code and usual
     * description.
     */
    public List<MovimentoOperacao> getNaturezaOperacaoAll(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GLB_MOV_OP.CD_MOV_OP, ");
            // The usual description is aliased to DS_MOV_OP, and setObjetoNaturezaOperacao reads
            // it by that alias; renaming either side breaks the mapping.
            sql.append("       GLB_MOV_OP.DS_MOV_OP_USUAL AS DS_MOV_OP ");
            sql.append("FROM   GLB_MOV_OP, ");
            sql.append("       GLB_USU_NT_MOV ");
            sql.append("WHERE  GLB_MOV_OP.CD_MOV_OP = GLB_USU_NT_MOV.CD_MOV_OP ");
            sql.append("       AND GLB_USU_NT_MOV.CD_USU = ? ");
            sql.append("       AND GLB_MOV_OP.STS_MOV = 0 ");
            sql.append("       AND GLB_MOV_OP.TP_MOV_OP_TRANSA = 0 ORDER BY DS_MOV_OP");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            return setObjetoNaturezaOperacao(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar natureza de movimentação", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns an empty list when no rows match, never null. Each row becomes a new object with
     * only two fields set, so other getters return their defaults.
     */
    private List<MovimentoOperacao> setObjetoNaturezaOperacao(ResultSet rs) throws SQLException {
        List<MovimentoOperacao> mos = new ArrayList<>();
        while (rs.next()) {
            MovimentoOperacao mo = new MovimentoOperacao();
            mo.setCdMovOp(rs.getInt("CD_MOV_OP"));
            mo.setDsMovOpUsual(rs.getString("DS_MOV_OP"));
            mos.add(mo);
        }
        return mos;
    }

    /**
     * Looks up the purchase order in EST_PED_CP by supplier, supplier order code and branch taken
     * from dpe, and returns its CD_NT_MOV as the operation code. It does not read GLB_MOV_OP, so
     * the result has no other fields filled.
     */
    public MovimentoOperacao getNaturezaOperacaoByID(DanfeProvisorioEtapa dpe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_PED_CP.CD_PED, ");
            sql.append("       EST_PED_CP.CD_PED_FORN, ");
            sql.append("       EST_PED_CP.DT_EMI, ");
            sql.append("       EST_PED_CP.CD_NT_MOV ");
            sql.append("FROM   EST_PED_CP ");
            sql.append("WHERE  EST_PED_CP.CD_EMP = ? ");
            sql.append("       AND EST_PED_CP.CD_FORN = ? ");
            sql.append("       AND EST_PED_CP.CD_PED_FORN = ? ");
            sql.append("       AND EST_PED_CP.CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            // The first placeholder is CD_EMP, always bound to company 1, matching the fixed
            // company in the message query.
            pstmt.setInt(1, 1); // código de empresa fixo
            pstmt.setInt(2, dpe.getCdForn());
            // The supplier order code is bound as a string, unlike the other three integer
            // parameters.
            pstmt.setString(3, dpe.getCdPedForn());
            pstmt.setInt(4, dpe.getCdFilial());
            resultSet = pstmt.executeQuery();
            return setObjetoNaturezaOperacaoByID(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar natureza de movimentação", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loops through every row and overwrites mo each time, so when several orders match, the last
     * row returned wins. For example, rows with CD_NT_MOV 10 then 12 yield code 12, and no rows
     * yield null.
     */
    private MovimentoOperacao setObjetoNaturezaOperacaoByID(ResultSet rs) throws SQLException {
        MovimentoOperacao mo = null;
        while (rs.next()) {
            mo = new MovimentoOperacao();
            mo.setCdMovOp(rs.getInt("CD_NT_MOV"));
        }
        return mo;
    }

}
