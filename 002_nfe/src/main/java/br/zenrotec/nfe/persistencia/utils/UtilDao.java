/*
 * Shared database lookups and updates used when building and checking notas fiscais: reserving
 * sequence numbers, finding series, tributação and naturezas de operação, reading lots, loading
 * both parties of a note, reading or recalculating entry-item costs, and filling PIS/COFINS and
 * tax fields on items. Nearly every method prepares a statement on the main connection from the
 * parent's conexao, maps the first row or all rows, wraps any SQLException in a RetornoException
 * with a contextual message, and closes its cursors in finally. The one exception is
 * doReservarNumeracoes, which works on a separate autocommit connection. setDadosPessoas sends
 * each party to one of three loaders, and all three feed the same row mapper,
 * setObjectDestinatarioRemetente. setTributacaoItem copies the item's PIS/COFINS bases, which
 * setPisCofins is the method here that fills.
 */
package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoNota;
import br.zenrotec.nfe.core.enums.ETipoSerie;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.TipoTributacaoConsulta;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NaturezaOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.persistencia.notasfiscais.CheckOutItemDao;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.util.Utils;

import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoHistorico;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.TributacaoIbsCbs;
import br.zenrotec.nfe.entidades.notasfiscais.ValoresItem;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Consultas e reservas comuns aos DAOs de notas, pedidos e check-in.
 */
public class UtilDao extends ObjetoDAO {

    /**
     * Divisor that turns a percentage rate into a fraction in setPisCofins. For example, a rate of
     * 1.65 on a base of 180.00 gives 180.00 × 1.65 / 100 = 2.97.
     */
    private static final BigDecimal CEM = new BigDecimal("100");

    /**
     * Every query in this class runs through the conexao kept by the parent DAO, which is set
     * here.
     */
    public UtilDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Reserva o próximo número da coluna da tabela: para a empresa e a filial da nota, ou para
     * toda a tabela quando não há nota. A reserva é gravada numa conexão própria, em autocommit,
     * e vale mesmo que a transação da nota seja desfeita; o primeiro número reservado segue o
     * maior já gravado na tabela.
     */
    public int doReservarNumeracoes(NotaFiscal nf, String tabela, String coluna) throws RetornoException {
        // With no note, both keys are 0, so one control row per table and column serves the whole
        // table. With a note, each empresa/filial pair has its own control row and its own
        // sequence.
        int cdEmp = nf == null ? 0 : nf.getCdEmp();
        int cdFilial = nf == null ? 0 : nf.getCdFilial();
        // The autocommit connection is released in finally through fecharConexaoAutoCommit on
        // every path, including when a step throws.
        Connection autoCommit = conexao.getConexaoAutoCommit();
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            // Incrementing first lets the database bump the counter in one statement. If the
            // control row already exists, this single update is the whole reservation, and the
            // SELECT below reads the new value.
            pstmt = autoCommit.prepareStatement("UPDATE GLB_CTR_NUMERACAO SET NUMERO = NUMERO + 1 WHERE TABELA = ? AND COLUNA = ? AND CD_EMP = ? AND CD_FILIAL = ?");
            pstmt.setString(1, tabela);
            pstmt.setString(2, coluna);
            pstmt.setInt(3, cdEmp);
            pstmt.setInt(4, cdFilial);
            // Zero updated rows means no control row exists yet for this table, column, empresa
            // and filial, so one is created with a starting value taken from the data.
            if (pstmt.executeUpdate() == 0) {
                // The update statement is closed before the variable is pointed at the insert
                // statement. Without this, the first statement would be left open once its
                // reference is overwritten.
                super.fecharCursores(null, pstmt);
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO GLB_CTR_NUMERACAO (TABELA, COLUNA, CD_EMP, CD_FILIAL, NUMERO) ");
                // Table and column names are appended as text because identifiers cannot be bound
                // as parameters. COALESCE turns the MAX of an empty table into 0, so the first
                // number is 1. For example, if the highest stored value is 41 and there is no
                // control row, the insert stores 42, and the next call's update gives 43.
                sql.append("SELECT ?, ?, ?, ?, COALESCE(MAX(").append(coluna).append("), 0) + 1 FROM ").append(tabela);
                // The WHERE clause, and with it placeholders 5 and 6, exists only when there is a
                // note. This is why the two extra binds below are guarded by the same nf test.
                sql.append(nf == null ? "" : " WHERE CD_EMP = ? AND CD_FILIAL = ?");
                pstmt = autoCommit.prepareStatement(sql.toString());
                pstmt.setString(1, tabela);
                pstmt.setString(2, coluna);
                pstmt.setInt(3, cdEmp);
                pstmt.setInt(4, cdFilial);
                if (nf != null) {
                    pstmt.setInt(5, cdEmp);
                    pstmt.setInt(6, cdFilial);
                }
                pstmt.executeUpdate();
            }
            super.fecharCursores(null, pstmt);
            // The number is read back by the same four keys after either the update or the insert.
            // The value returned is therefore what the control row holds at this point.
            pstmt = autoCommit.prepareStatement("SELECT NUMERO FROM GLB_CTR_NUMERACAO WHERE TABELA = ? AND COLUNA = ? AND CD_EMP = ? AND CD_FILIAL = ?");
            pstmt.setString(1, tabela);
            pstmt.setString(2, coluna);
            pstmt.setInt(3, cdEmp);
            pstmt.setInt(4, cdFilial);
            resultSet = pstmt.executeQuery();
            resultSet.next();
            return resultSet.getInt("NUMERO");
        } catch (SQLException ex) {
            // The message names the table and column pair, so a failure can be traced to the
            // sequence involved.
            throw new RetornoException(String.format("Não foi possível reservar a numeração [%s.%s]", tabela, coluna), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
            // Cursors are closed before the autocommit connection is handed back.
            conexao.fecharConexaoAutoCommit(autoCommit);
        }
    }

    /**
     * Põe nas observações (OBS8) a mensagem da série da filial, quando há uma.
     */
    public void getMessageSerieFilial(int cdFilial, int cdNfSerie, Observacoes observacoes) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            // The empresa is fixed at 1. Only the first row is read, so OBS8 is overwritten when a
            // message exists and left as it was when none does.
            pstmt = connection.prepareStatement("SELECT MENSAGEM FROM EST_NF_SERIE_FILIAL WHERE CD_EMP = 1 AND CD_FILIAL = ? AND CD_NF_SERIE = ?");
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdNfSerie);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                observacoes.setObs8(resultSet.getString("MENSAGEM"));
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a mensagem da série %d da filial %d", cdNfSerie, cdFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /** A data do servidor de banco de dados. */
    @Override
    public Date getDateDB() {
        // Delegates unchanged to the parent, so callers get the parent's database date through
        // this DAO.
        return super.getDateDB();
    }

    /**
     * Lotes separados para o produto no ressuprimento (EST_PROD_TRANSF) da filial, empresa 1, com
     * as quantidades do ressuprimento.
     */
    public List<Lote> getLoteRessuprimento(int cdFilial, int cdRessuprimento, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The lot details come from EST_PROD_CPL_LOTE, while the quantity comes from the
            // transfer link row. A lot therefore appears once per link row that names it.
            sql.append("SELECT L.CD_EMP, L.CD_FILIAL, L.CD_PROD, L.CD_LOTE, L.NR_LOTE, L.DT_VALID, L.DT_FABR, T.QTDE_PROD ");
            sql.append("FROM   EST_PROD_TRANSF_IT_EST_PROD_CPL_LOTE T ");
            sql.append("       INNER JOIN EST_PROD_CPL_LOTE L ");
            sql.append("               ON L.CD_EMP = T.CD_EMP AND L.CD_FILIAL = T.CD_FILIAL AND L.CD_PROD = T.CD_PROD AND L.CD_LOTE = T.CD_LOTE ");
            sql.append("WHERE  T.CD_EMP = 1 AND T.CD_FILIAL = ? AND T.CD_CTR = ? AND T.CD_PROD = ? ");
            // Ordering by validity date returns the lots that expire first at the front of the
            // list.
            sql.append("ORDER  BY L.DT_VALID");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdRessuprimento);
            pstmt.setInt(3, cdProd);
            resultSet = pstmt.executeQuery();
            // Every row becomes a Lote. When nothing matches, the result is an empty list, not
            // null.
            return setObjetoLotes(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter os lotes do produto %d no ressuprimento %d", cdProd, cdRessuprimento), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * A tributação de EST_TRIB cuja coluna da consulta tem o valor dado, ou null quando não há.
     */
    public Tributacao getTributacao(TipoTributacaoConsulta consulta) throws RetornoException {
        return getTributacao(consulta, false);
    }

    /**
     * A tributação de EST_TRIB cuja coluna da consulta tem o valor dado, entre as do Simples
     * Nacional (FLAG_SIMPLES_NACIONAL 1) ou as demais, ou null quando não há.
     */
    public Tributacao getTributacao(TipoTributacaoConsulta consulta, boolean simplesNacional) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            // The filter column comes from the query type's getColuna and is spliced into the SQL,
            // while the value is bound. ISNULL counts a null flag as 0, so such rows are found
            // only when simplesNacional is false.
            pstmt = connection.prepareStatement("SELECT CD_TRIB, CD_TRIB_FC FROM EST_TRIB WHERE " + consulta.getTipo().getColuna() + " = ? AND ISNULL(FLAG_SIMPLES_NACIONAL, 0) = ?");
            pstmt.setString(1, consulta.getValor());
            pstmt.setInt(2, simplesNacional ? 1 : 0);
            resultSet = pstmt.executeQuery();
            // Only the first matching row is used. Any further rows with the same value are
            // ignored.
            if (!resultSet.next()) {
                return null;
            }
            Tributacao tributacao = new Tributacao(resultSet.getInt("CD_TRIB"));
            // CD_TRIB_FC is read as an int and stored as text through Utils.padLeft with width 3.
            tributacao.setCdTribFc(Utils.padLeft(3, resultSet.getInt("CD_TRIB_FC")));
            return tributacao;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a tributação [%s][%s]", consulta.getTipo().getColuna(), consulta.getValor()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * A natureza de operação do CFOP.
     */
    public NaturezaOperacao getCdNaturezaOperacaoCFOP(int cfop) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            pstmt = connection.prepareStatement("SELECT CD_NT_OP FROM GLB_NT_OP WHERE CFOP = ?");
            pstmt.setInt(1, cfop);
            resultSet = pstmt.executeQuery();
            // An unknown CFOP throws here, whereas the collection overload of this method skips it
            // and returns fewer entries.
            if (!resultSet.next()) {
                // A RetornoException is not an SQLException, so it leaves the method past the
                // catch below, and finally still closes the cursors.
                throw new RetornoException(String.format("CFOP [%s] não cadastrado", cfop));
            }
            NaturezaOperacao naturezaOperacao = new NaturezaOperacao(cfop);
            naturezaOperacao.setCdNtOp(resultSet.getInt("CD_NT_OP"));
            return naturezaOperacao;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a natureza de operação do CFOP [%s]", cfop), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * O código da série da empresa 1 com o número, o tipo de série e o tipo de nota dados.
     */
    public int getCdNfSerie(String serie, ETipoSerie tipoSerie, ETipoNota tipoNota) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            // The series number is bound as text, while the two type filters use the codes of the
            // enums passed in.
            pstmt = connection.prepareStatement("SELECT CD_NF_SERIE FROM EST_NF_SERIE WHERE CD_EMP = 1 AND SERIE = ? AND TP_SERIE = ? AND TP_SR_NFE = ?");
            pstmt.setString(1, serie);
            pstmt.setInt(2, tipoSerie.getCodigo());
            pstmt.setInt(3, tipoNota.getCodigo());
            resultSet = pstmt.executeQuery();
            if (!resultSet.next()) {
                throw new RetornoException(String.format("Série [%s] de %s não cadastrada", serie, tipoSerie));
            }
            return resultSet.getInt("CD_NF_SERIE");
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a série [%s]", serie), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Códigos de barras do produto na empresa 1.
     */
    public Collection<ProdutoCdBarra> getCodigoBarra(int cdProd) throws SQLException, RetornoException {
        // Lookup is delegated to CheckOutItemDao with empresa 1. Its SQLException is not wrapped
        // here but declared to the caller.
        return new CheckOutItemDao(conexao).getCdBarraProduto(1, cdProd);
    }

    /**
     * Reloads the operation by cdMovOp and fills both parties of the note. With tpMovOpTransa 0
     * the branch is the destinatário and the other party the emitente; otherwise the roles are
     * reversed. destOrig picks client (0), supplier (1) or branch (2) for the other party. Any
     * other value throws before the branch itself is loaded.
     */
    public void setDadosPessoas(INotaTributacao nf) throws RetornoException {
        MovimentoOperacao movimentoOperacao = nf.getMovimentoOperacao();
        MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);
        // Only the code of the note's own operation is used. The reloaded operation decides the
        // roles and the origin, and it is kept in a local variable, so nf keeps its original
        // MovimentoOperacao object.
        movimentoOperacao = operacaoDao.getMovimentoOperacaoByMovimentacao(movimentoOperacao.getCdMovOp(), true);

        Pessoa pessoaFilial;
        Pessoa pessoa;

        if (movimentoOperacao.getTpMovOpTransa() == 0) {
            pessoaFilial = nf.getDestinatario();
            pessoa = nf.getEmitente();
        } else {
            pessoa = nf.getDestinatario();
            pessoaFilial = nf.getEmitente();
        }

        // :: Requisita dados da outra pessoa da nota conforme a origem
        switch (movimentoOperacao.getDestOrig()) {
            case 0:
                // :: Requisita dados do cliente
                setDestinatarioRemetenteCliente(pessoa);
                break;
            case 1:
                // :: Requisita dados do fornecedor
                setDestinatarioRemetenteFornecedor(pessoa);
                break;
            case 2:
                // :: Requisita dados da filial
                setDestinatarioRemetenteEmitenteFilial(pessoa);
                break;
            default:
                throw new RetornoException("Origem não reconhecida");
        }

        // :: Requisita dados da filial da nota
        setDestinatarioRemetenteEmitenteFilial(pessoaFilial);
    }

    /**
     * Fills the Pessoa with the client whose code is destinatario.getCodigo(), then fills its
     * payment condition with a second query. The Pessoa must already carry that code.
     */
    public void setDestinatarioRemetenteCliente(Pessoa destinatario) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT LEFT(A.RZ_CLI, 60)   DEST_REMETE, ");
            // Strips '.', '-' and '/' from the document, e.g. "12.345.678/0001-90" becomes
            // "12345678000190". The name is cut to 60 characters.
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '')    CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_CLI    ENDERECO, ");
            sql.append("       A.BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            // Columns the client table does not supply come back as fixed 0, so the mapper reads
            // them as false or zero.
            sql.append("       0 AS FLAG_VALIDA_NFE, ");
            sql.append("       0 AS FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       0 AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       0 AS IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       0 AS TP_SUBS_TRIB, ");
            sql.append("       ISNULL(PRECO_BASE_SUBS,0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(PERC_REDU_BASE_PMC,0) AS PERC_REDU_BASE_PMC, ");
            sql.append("       ISNULL(PERC_RED,0) AS PERC_RED, ");
            sql.append("       ISNULL(RED,0) AS RED, ");
            sql.append("       ISNULL(PERC_IPI_BASE_ICMS,0) AS PERC_IPI_BASE_ICMS, ");
            sql.append("       ISNULL(BASE_ICMS_DESC,0) AS BASE_ICMS_DESC, ");
            sql.append("       ISNULL(FLAG_MICRO_EMPRESA,0) AS FLAG_MICRO_EMPRESA, ");
            sql.append("       0 AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       ISNULL(CONS_FINAL,0) AS CONSUMIDOR_FINAL, ");
            sql.append("       0 AS CONV_PROD_ENT, ");
            sql.append("       0 AS BASE_IPI_DESC, ");
            sql.append("       ISNULL(ZONA_FRANCA_MANAUS,0) AS ZONA_FRANCA_MANAUS, ");
            sql.append("       0 AS SUBS_DESC, ");
            sql.append("       0 AS VLR_TAXA_BOLETA, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS FLAG_GERA_PAGAR_NFE, ");
            sql.append("       0 AS REGIME_TRIBUTARIO, ");
            // TIPO_PESSOA is fixed per query: 0 for clients, 1 for suppliers, 2 for branches.
            sql.append("       0 AS TIPO_PESSOA, ");
            sql.append("       0 AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO ");

            sql.append("FROM   RC_CLI A ");
            // The inner join on the city means a client whose CD_CID has no GLB_CID row returns no
            // row. The mapper then leaves the Pessoa untouched without any error.
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_CLI = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, destinatario.getCodigo());

            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, destinatario);
            // The payment condition comes from a separate query on the same client code. The
            // Pessoa's current cdCondPgto is passed as the second argument to getInt, ahead of the
            // bound code.
            destinatario.setCdCondPgto(getInt("SELECT CD_COND_PGTO FROM RC_CLI WHERE CD_CLI = ?", destinatario.getCdCondPgto(), destinatario.getCodigo()));
        } catch (SQLException ex) {
            // Any SQLException, including a missing alias or a connection failure, is reported
            // with this message.
            throw new RetornoException("Destinatário/Remetente cliente não encontrado", ex);
        } finally {
            // Cursors are closed whether the query succeeded or threw.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The client, supplier and branch queries all share this mapper, so each must expose every
     * alias read here. A missing alias throws SQLException, which the callers report as "não
     * encontrado". Every flag is true only when its column equals exactly 1.
     */
    private void setObjectDestinatarioRemetente(ResultSet rs, Pessoa destinatario) throws SQLException {
        // When no row matches the code, nothing is set and no error is raised. The Pessoa keeps
        // whatever values it already had.
        if (rs.next()) {
            // :: Coloca os dados do próprio RS no objeto de destinatários/remetentes
            destinatario.setRazaoSocial(rs.getString("DEST_REMETE"));
            destinatario.setCnpj(rs.getString("CNPJ"));
            destinatario.setInscEstadual(rs.getString("INSC_EST"));
            destinatario.setEndereco(rs.getString("ENDERECO"));
            destinatario.setBairro(rs.getString("BAIRRO"));
            destinatario.setCep(rs.getString("CEP"));
            destinatario.setCidade(rs.getString("DS_CID"));
            destinatario.setUf(rs.getString("UF"));
            destinatario.setValidaNfe(rs.getInt("FLAG_VALIDA_NFE") == 1);
            destinatario.setIcmsSubstPagoAnterior(rs.getInt("FLAG_ICMS_SUBST_PAGO_ANTERIOR") == 1);
            destinatario.setFlagEntradaNFSemVincPedido(rs.getInt("FLAG_ENTRAR_NF_SEM_VINC_PEDIDO") == 1);
            destinatario.setIgnoraImpostoNfEnt(rs.getInt("IGNORA_IMPOSTO_NF_ENT") == 1);
            destinatario.setTpSubsTrib(rs.getInt("TP_SUBS_TRIB"));
            destinatario.setPrecoBaseSubs(rs.getInt("PRECO_BASE_SUBS"));
            destinatario.setPercReduBasePmc(rs.getBigDecimal("PERC_REDU_BASE_PMC"));
            destinatario.setPercRed(rs.getBigDecimal("PERC_RED"));
            destinatario.setRed(rs.getBigDecimal("RED"));
            destinatario.setPercIpiBaseIcms(rs.getBigDecimal("PERC_IPI_BASE_ICMS"));
            destinatario.setBaseIcmsDesc(rs.getBigDecimal("BASE_ICMS_DESC"));
            destinatario.setMicroEmpresa(rs.getInt("FLAG_MICRO_EMPRESA") == 1);
            destinatario.setIgnorarIpiBaseSubst(rs.getInt("IGNORAR_IPI_BASE_SUBST") == 1);
            destinatario.setConsumidorFinal(rs.getInt("CONSUMIDOR_FINAL") == 1);
            destinatario.setBaseIpiDesc(rs.getBigDecimal("BASE_IPI_DESC"));
            destinatario.setSuframa(rs.getInt("ZONA_FRANCA_MANAUS") == 1);
            destinatario.setSubstNaoAbateDesconto(rs.getInt("SUBS_DESC") == 1);
            destinatario.setVlrTaxaBoleta(rs.getBigDecimal("VLR_TAXA_BOLETA"));
            destinatario.setFlagGeraPagarNfe(rs.getInt("FLAG_GERA_PAGAR_NFE") == 1);
            // The fixed TIPO_PESSOA and REGIME_TRIBUTARIO codes of each query are turned into
            // enums here through fromCode.
            destinatario.setTipoPessoa(ETipoPessoa.fromCode(rs.getInt("TIPO_PESSOA")));
            destinatario.setRegimeTributario(ERegimeTributarioFilial.fromCode(rs.getInt("REGIME_TRIBUTARIO")));
            // JDBC returns the first column when several share a label. Both PRECO_BASE_SUBS reads
            // therefore take the first alias in each query. For clients that is the ISNULL value,
            // not the later literal 0, so reordering the select list changes what is read here.
            destinatario.setTipoPrecoBaseIcmsSubs(ETipoPrecoBaseIcmsSubstituicao.fromCode(rs.getInt("PRECO_BASE_SUBS")));
            destinatario.setFlagTipoGeracaoCustoIcmsCredito(rs.getInt("FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO"));
        }
    }

    /**
     * Fills the Pessoa with the supplier from PG_FORN whose code is destinatario.getCodigo(), then
     * reads the supplier's payment condition with a second query.
     */
    public void setDestinatarioRemetenteFornecedor(Pessoa destinatario) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT LEFT(A.RZ_FORN, 60)     DEST_REMETE, ");
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '')     CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_FORN    ENDERECO, ");
            sql.append("       A.BAIRRO_FORN BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            // These two flags are selected without ISNULL, so a NULL column reaches the mapper as
            // getInt's 0 and maps to false.
            sql.append("       A.FLAG_VALIDA_NFE, ");
            sql.append("       A.FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       ISNULL(FLAG_ENTRAR_NF_SEM_VINC_PEDIDO,0) AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       0 as IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       TP_SUBS_TRIB, ");
            sql.append("       ISNULL(PRECO_BASE_SUBS,0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(PERC_REDU_BASE_PMC,0) AS PERC_REDU_BASE_PMC, ");
            sql.append("       ISNULL(PERC_RED,0) AS PERC_RED, ");
            sql.append("       ISNULL(RED,0) AS RED, ");
            sql.append("       ISNULL(PERC_IPI_BASE_ICMS,0) AS PERC_IPI_BASE_ICMS, ");
            sql.append("       ISNULL(BASE_ICMS_DESC,0) AS BASE_ICMS_DESC, ");
            // The supplier's micro-company column is renamed to the shared alias
            // FLAG_MICRO_EMPRESA, so the common mapper can read it under one name.
            sql.append("       ISNULL(FLAG_FORN_MICRO_EMPRESA,0) AS FLAG_MICRO_EMPRESA, ");
            sql.append("       ISNULL(IGNORAR_IPI_BASE_SUBST,0) AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       0 AS CONSUMIDOR_FINAL, ");
            sql.append("       0 AS CONV_PROD_ENT, ");
            sql.append("       ISNULL(BASE_IPI_DESC,0) AS BASE_IPI_DESC, ");
            sql.append("       0 AS ZONA_FRANCA_MANAUS, ");
            sql.append("       ISNULL(SUBS_DESC, 0) AS SUBS_DESC, ");
            sql.append("       ISNULL(VLR_TAXA_BOLETA, 0) AS VLR_TAXA_BOLETA, ");
            // For suppliers, both PRECO_BASE_SUBS columns hold the same ISNULL value, so whichever
            // one the mapper reads gives the same result.
            sql.append("       ISNULL(PRECO_BASE_SUBS, 0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(FLAG_GERA_PAGAR_NFE, 0) AS FLAG_GERA_PAGAR_NFE, ");
            sql.append("       0 AS REGIME_TRIBUTARIO, ");
            sql.append("       1 AS TIPO_PESSOA, ");
            sql.append("       0 AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO ");

            sql.append("FROM   PG_FORN A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_FORN = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, destinatario.getCodigo());

            // Consultar
            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, destinatario);
            // This is the same pattern as for clients, but the query reads PG_FORN by CD_FORN.
            destinatario.setCdCondPgto(getInt("SELECT CD_COND_PGTO FROM PG_FORN WHERE CD_FORN = ?", destinatario.getCdCondPgto(), destinatario.getCodigo()));
        } catch (SQLException ex) {
            // Any SQLException, including a missing alias, is reported with this message.
            throw new RetornoException("Destinatário/Remetente fornecedor não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Fills the Pessoa with the branch from PRC_FILIAL whose code is destinatario.getCodigo().
     * Unlike the client and supplier loaders, it reads no payment condition, so cdCondPgto keeps
     * its current value.
     */
    public void setDestinatarioRemetenteEmitenteFilial(Pessoa destinatario) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT LEFT(A.NM_FANT,60)                        DEST_REMETE, ");
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC, '.', ''), '-', ''), '/', '') CNPJ, ");
            sql.append("       A.INSC_EST, ");
            // END_FILILAL is the column name used for the branch address, and it is aliased to
            // ENDERECO for the mapper.
            sql.append("       A.END_FILILAL                             ENDERECO, ");
            sql.append("       A.BAIRRO                                  BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            sql.append("       0 AS FLAG_VALIDA_NFE, ");
            sql.append("       0 AS FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       0 AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            // IGNORA_IMPOSTO_NF_ENT and REGIME_TRIBUTARIO are selected without ISNULL. getInt
            // returns 0 for SQL NULL, so a NULL gives false and regime code 0 respectively.
            sql.append("       IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       0 AS TP_SUBS_TRIB, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS PERC_REDU_BASE_PMC, ");
            sql.append("       0 AS PERC_RED, ");
            sql.append("       0 AS RED, ");
            sql.append("       0 AS PERC_IPI_BASE_ICMS, ");
            sql.append("       0 AS BASE_ICMS_DESC, ");
            sql.append("       0 AS FLAG_MICRO_EMPRESA, ");
            sql.append("       0 AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       0 AS CONSUMIDOR_FINAL, ");
            // CONV_PROD_ENT is selected in all three queries, but the shared mapper never reads
            // it.
            sql.append("       CONV_PROD_ENT, ");
            sql.append("       0 AS BASE_IPI_DESC, ");
            sql.append("       0 AS ZONA_FRANCA_MANAUS, ");
            sql.append("       0 AS SUBS_DESC, ");
            sql.append("       0 AS VLR_TAXA_BOLETA, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS FLAG_GERA_PAGAR_NFE, ");
            sql.append("       REGIME_TRIBUTARIO, ");
            sql.append("       2 AS TIPO_PESSOA, ");
            // FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO is the only column of the three queries that
            // comes from the table only for branches. Clients and suppliers always map it as 0.
            sql.append("       ISNULL(FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, 0) AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO ");

            sql.append("FROM   PRC_FILIAL A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_FILIAL = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, destinatario.getCodigo());

            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, destinatario);
        } catch (SQLException ex) {
            // Any SQLException, including a missing alias, is reported with this message.
            throw new RetornoException("Destinatário/Remetente filial não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads every remaining row of the cursor in order. The caller owns the cursor and closes it,
     * and the lot number is kept as text, separate from the integer lot code.
     */
    private List<Lote> setObjetoLotes(ResultSet resultSet) throws SQLException {
        List<Lote> lotes = new ArrayList<>();
        while (resultSet.next()) {
            Lote lote = new Lote();
            lote.setCodigoEmp(resultSet.getInt("CD_EMP"));
            lote.setCodigoFilial(resultSet.getInt("CD_FILIAL"));
            lote.setCodigoItem(resultSet.getInt("CD_PROD"));
            lote.setCodigoLote(resultSet.getInt("CD_LOTE"));
            lote.setNumeroLote(resultSet.getString("NR_LOTE"));
            lote.setValidadeLote(resultSet.getDate("DT_VALID"));
            lote.setFabricacaoLote(resultSet.getDate("DT_FABR"));
            lote.setQuantidade(resultSet.getInt("QTDE_PROD"));
            lotes.add(lote);
        }
        return lotes;
    }

    /**
     * Lotes do produto na nota de saída da filial (EST_NF_SAI_IT_EST_PROD_CPL_LOTE), empresa 1,
     * com as quantidades da nota.
     */
    public List<Lote> getLoteEstNfSai(int cdFilialNfSai, int cdNf, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT L.CD_EMP, L.CD_FILIAL, L.CD_PROD, L.CD_LOTE, L.NR_LOTE, L.DT_VALID, L.DT_FABR, T.QTDE_PROD ");
            sql.append("FROM   EST_NF_SAI_IT_EST_PROD_CPL_LOTE T ");
            sql.append("       INNER JOIN EST_PROD_CPL_LOTE L ");
            // Lots are matched by empresa, filial and lot code. There is no ORDER BY, so the list
            // order is whatever the database returns.
            sql.append("               ON L.CD_EMP = T.CD_EMP AND L.CD_FILIAL = T.CD_FILIAL AND L.CD_LOTE = T.CD_LOTE ");
            sql.append("WHERE  T.CD_EMP = 1 AND T.CD_FILIAL = ? AND T.CD_NF = ? AND T.CD_PROD = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilialNfSai);
            pstmt.setInt(2, cdNf);
            pstmt.setInt(3, cdProd);
            resultSet = pstmt.executeQuery();
            return setObjetoLotes(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter os lotes do produto %d na nota de saída %d", cdProd, cdNf), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * A pré-entrada do DANFE (EST_PRE_ENTRADA, pelo fornecedor e o número da nota): o seu
     * controle e o pedido de compra dela na nota.
     */
    public void getPreEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            // The pre-entry is found by the note's empresa and filial, the emitente's code and the
            // invoice number taken from getCreditoNotaFiscal(). Both objects must be set on nf.
            pstmt = conexao.getConexaoPrincipal().prepareStatement("SELECT CD_CTR, CD_PED FROM EST_PRE_ENTRADA WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_FORN = ? AND NR_NF = ?");
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getEmitente().getCodigo());
            pstmt.setInt(4, nf.getCreditoNotaFiscal().getNrNf());
            resultSet = pstmt.executeQuery();
            // Only the first matching pre-entry is used. When there is none, nf keeps its existing
            // control code and pedido.
            if (resultSet.next()) {
                nf.setCdCtrPreEntrada(resultSet.getInt("CD_CTR"));
                // A new NotaFiscalPedido replaces any pedido already set on the note, and it
                // carries only the order code.
                nf.setPedido(new NotaFiscalPedido());
                nf.getPedido().setCdPed(resultSet.getInt("CD_PED"));
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível obter a pré-entrada da nota", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /** Põe no pedido da nota o pedido de compra (EST_PED_CP) do fornecedor com o número xPed da nota. */
    public void getPedidoByCdPedForn(NotaFiscal nf) throws RetornoException {
        try {
            // nf.getPedido() must already be non-null, because the result is written into it. The
            // bind values follow the placeholders in order: empresa, filial, emitente code, then
            // the supplier's order number.
            nf.getPedido().setCdPed(getInt("SELECT CD_PED FROM EST_PED_CP WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_FORN = ? AND CD_PED_FORN = ?", 0,
                    nf.getCdEmp(), nf.getCdFilial(), nf.getEmitente().getCodigo(), nf.getNrPedForn()));
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter o pedido de compra [%s]", nf.getNrPedForn()), ex);
        }
    }

    /** O custo e o ICMS do item gravado da nota de entrada, ou null quando não há. */
    public ValoresItem buscaCustoItem(int cdEmp, int cdFilial, int cdNf, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            pstmt = conexao.getConexaoPrincipal().prepareStatement("SELECT VLR_PRC_CUSTO, VLR_CUSTO_ANT_RECALC, VLR_DESC_FINAN, VLR_CUSTO_GER, VLR_BASE_ICMS, VLR_ICMS_IT FROM EST_NF_ENT_IT WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? AND CD_PROD = ?");
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdNf);
            pstmt.setInt(4, cdProd);
            resultSet = pstmt.executeQuery();
            // A missing item row returns null, so callers must check for it before reading the
            // values.
            if (!resultSet.next()) {
                return null;
            }
            ValoresItem valores = new ValoresItem();
            valores.setVlrPrcCusto(resultSet.getBigDecimal("VLR_PRC_CUSTO"));
            valores.setVlrCustoAntRecalc(resultSet.getBigDecimal("VLR_CUSTO_ANT_RECALC"));
            valores.setVlrDescFinan(resultSet.getBigDecimal("VLR_DESC_FINAN"));
            valores.setVlrCustoGer(resultSet.getBigDecimal("VLR_CUSTO_GER"));
            valores.setVlrBaseIcms(resultSet.getBigDecimal("VLR_BASE_ICMS"));
            valores.setVlrIcmsIt(resultSet.getBigDecimal("VLR_ICMS_IT"));
            return valores;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter o custo do produto %d da nota %d", cdProd, cdNf), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Recalcula o custo dos itens da nota de entrada: o custo anterior fica guardado, o custo
     * unitário é o total do item com desconto, ST, IPI, frete e outras despesas, sem o ICMS
     * creditado, dividido pela quantidade; o custo gerencial é o do item todo.
     */
    public void doExecRecalcVlrCusto(int cdEmp, int cdFilial, long cdNf) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE EST_NF_ENT_IT ");
            sql.append("   SET VLR_CUSTO_ANT_RECALC = VLR_PRC_CUSTO, ");
            // SET expressions read the row as it was before the update. This is why
            // VLR_CUSTO_ANT_RECALC receives the old price. For example, with total 100, discount
            // 10, ST 5, IPI 3, freight 2, other costs 0 and ICMS 12, the item cost is 88; with a
            // quantity of 4, the unit cost becomes 22.
            sql.append("       VLR_PRC_CUSTO = (VLR_TOT_IT - VLR_DESC + VLR_ICMS_SUBS + VLR_IPI + VLR_PROD_FRETE + VLR_OUTRAS_DESPESAS - VLR_ICMS_IT) / QT_IT, ");
            sql.append("       VLR_CUSTO_GER = VLR_TOT_IT - VLR_DESC + VLR_ICMS_SUBS + VLR_IPI + VLR_PROD_FRETE + VLR_OUTRAS_DESPESAS - VLR_ICMS_IT ");
            // Rows with QT_IT of zero or less are excluded. This avoids dividing by zero, and
            // those rows keep their previous costs.
            sql.append(" WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? AND QT_IT > 0");
            pstmt = conexao.getConexaoPrincipal().prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            // The note code is a long and is bound with setLong, unlike the int keys used in the
            // rest of this class.
            pstmt.setLong(3, cdNf);
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível recalcular o custo da nota %d", cdNf), ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }

    /** O histórico financeiro do tipo: o parâmetro CD_HIST_COMPRAS ou CD_HIST_VENDAS da empresa 1. */
    public int getHitoricoByTipo(ETipoHistorico tipo) throws RetornoException {
        // The parameter name is "CD_HIST_" followed by the string form of the enum, and it is read
        // for empresa 1 with 0 as the last argument.
        return new CadastraParAplicacao(conexao).getParamEmpresa(1, "CD_HIST_" + tipo, 0);
    }

    /** O banco da filial (PRC_FILIAL.CD_BC), 0 quando não há. */
    public int buscarCdBcPorFilial(int cdFilial) throws RetornoException {
        try {
            // The empresa is fixed at 1, and 0 is passed as getInt's second argument, ahead of the
            // branch code.
            return getInt("SELECT CD_BC FROM PRC_FILIAL WHERE CD_EMP = 1 AND CD_FILIAL = ?", 0, cdFilial);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter o banco da filial %d", cdFilial), ex);
        }
    }

    /** Acrescenta às observações (OBS6) o ICMS retido anteriormente por substituição dos itens. */
    public void incluirMensagemIcmsRetido(NotaFiscal nf, BigDecimal totalIcms, BigDecimal totalBase) {
        // A note without observations gets a new Observacoes object, so the append below never
        // reads from null.
        if (nf.getObservacoes() == null) {
            nf.setObservacoes(new Observacoes());
        }
        // Existing OBS6 text is kept and followed by a single space. When OBS6 is null, the new
        // text starts the field with no leading space.
        String obs = nf.getObservacoes().getObs6() == null ? "" : nf.getObservacoes().getObs6() + " ";
        // Both amounts are formatted with Utils.formatoNR, base first and value second, so the
        // message is added on each call. Calling it twice appends the sentence twice.
        nf.getObservacoes().setObs6(obs + String.format("ICMS retido anteriormente por substituição tributária: base R$ %s, valor R$ %s",
                Utils.formatoNR.get().format(totalBase), Utils.formatoNR.get().format(totalIcms)));
    }

    /**
     * O PIS e a COFINS dos itens: zerados quando a operação não tributa PIS/COFINS; calculados
     * pela alíquota do item sobre o total com desconto quando o item tem alíquota e não tem valor.
     */
    public void setPisCofins(NotaFiscal nf) {
        // PIS/COFINS is skipped only when the flag is exactly 1. Any other value lets the rates
        // apply.
        boolean naoTributa = nf.getMovimentoOperacao().getFlagNaoTributarPisCofins() == 1;
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            // The base is the product total minus the item discount. For example, 200.00 − 20.00 =
            // 180.00; a PIS rate of 1.65 then gives 2.97, and a COFINS rate of 7.6 gives 13.68.
            BigDecimal base = item.getVlrTotalProd().subtract(item.getVlrDesc());
            // In the non-taxed case, all four fields are zeroed, and both branches below are
            // skipped because they also test naoTributa.
            if (naoTributa) {
                item.setVlrBasePis(BigDecimal.ZERO);
                item.setVlrPis(BigDecimal.ZERO);
                item.setVlrBaseCofins(BigDecimal.ZERO);
                item.setVlrCofins(BigDecimal.ZERO);
            }
            // A PIS value already present is kept, and so is its base. The base is set only when
            // the value is calculated here.
            if (!naoTributa && item.getVlrPis().signum() == 0 && item.getPercAliqPis().signum() > 0) {
                item.setVlrBasePis(base);
                // Results are rounded half-up to two decimal places, which is the scale of the
                // stored amounts.
                item.setVlrPis(base.multiply(item.getPercAliqPis()).divide(CEM, 2, RoundingMode.HALF_UP));
            }
            // COFINS follows the same rule as PIS, independently. An item can have one of the two
            // calculated and the other left as it was.
            if (!naoTributa && item.getVlrCofins().signum() == 0 && item.getPercAliqCofins().signum() > 0) {
                item.setVlrBaseCofins(base);
                item.setVlrCofins(base.multiply(item.getPercAliqCofins()).divide(CEM, 2, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Valida a operação da nota: cada item recebe o CFOP e a natureza de operação vinculados à
     * movimentação (GLB_MOV_OP_NT_OP); uma movimentação sem natureza vinculada registra o erro.
     */
    public void validarOperacao(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT N.CD_NT_OP, N.CFOP FROM GLB_MOV_OP_NT_OP M ");
            sql.append("       INNER JOIN GLB_NT_OP N ON N.CD_NT_OP = M.CD_NT_OP ");
            sql.append("WHERE  M.CD_MOV_OP = ?");
            pstmt = conexao.getConexaoPrincipal().prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getMovimentoOperacao().getCdMovOp());
            resultSet = pstmt.executeQuery();
            // A movement with no linked natureza is reported through RegistryErro under the note's
            // error key instead of throwing. The items keep their current CFOP and natureza.
            if (!resultSet.next()) {
                RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.CFOP_VINCULO_MOVIMENTACAO,
                        String.format("Movimentação [%s] sem natureza de operação vinculada", nf.getMovimentoOperacao().getCdMovOp())));
                return;
            }
            // Only the first row returned is used, and its natureza and CFOP go to every item of
            // the note. Further linked naturezas are not read.
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                item.setCdNtOp(resultSet.getInt("CD_NT_OP"));
                item.setCfop(resultSet.getInt("CFOP"));
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível validar a operação da nota", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /** O usuário que liberou a divergência do DANFE provisório, 0 quando ninguém liberou. */
    public int getUsuarioLiberDivergencia(int cdCtr) throws RetornoException {
        try {
            // MAX picks the highest user code when several rows exist for the control code. 0 is
            // passed as getInt's second argument.
            return getInt("SELECT MAX(CD_USU_LIBEROU) FROM EST_NF_ENT_DANFE_PROVISORIO_DIVERGENCIA WHERE CD_CTR = ?", 0, cdCtr);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a liberação da divergência %d", cdCtr), ex);
        }
    }

    /** O usuário que liberou a divergência do DANFE provisório do fornecedor, 0 quando ninguém liberou. */
    public int getUsuarioLiberDivergencia(int cdEmp, int cdForn, int cdCtr) throws RetornoException {
        try {
            // This is the same lookup, also filtered by empresa and supplier.
            return getInt("SELECT MAX(CD_USU_LIBEROU) FROM EST_NF_ENT_DANFE_PROVISORIO_DIVERGENCIA WHERE CD_EMP = ? AND CD_FORN = ? AND CD_CTR = ?", 0, cdEmp, cdForn, cdCtr);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a liberação da divergência %d", cdCtr), ex);
        }
    }

    /** O código da série de produto de NF-e da empresa 1 com o número dado. */
    public int getCdNfSerie(String serie) throws RetornoException {
        // Shortcut fixing the series type to product and the note type to NF-e. An unknown series
        // still throws, as in the three-argument version.
        return getCdNfSerie(serie, ETipoSerie.PRODUTO, ETipoNota.NFE);
    }

    /** A série padrão da filial (PRC_FILIAL.CD_NF_SERIE): [0] o código, [1] 1 quando é de NF-e. */
    public int[] getCdNfSeriePadraoFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT F.CD_NF_SERIE, S.TP_SR_NFE FROM PRC_FILIAL F ");
            sql.append("       INNER JOIN EST_NF_SERIE S ON S.CD_EMP = F.CD_EMP AND S.CD_NF_SERIE = F.CD_NF_SERIE ");
            sql.append("WHERE  F.CD_EMP = 1 AND F.CD_FILIAL = ?");
            pstmt = conexao.getConexaoPrincipal().prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            resultSet = pstmt.executeQuery();
            // The inner join means a branch whose default series has no EST_NF_SERIE row also ends
            // here, with the same "sem série padrão" error.
            if (!resultSet.next()) {
                throw new RetornoException(String.format("Filial %d sem série padrão", cdFilial));
            }
            // Position 0 holds the series code and position 1 holds TP_SR_NFE exactly as stored.
            // Callers must read the array by position.
            return new int[] {resultSet.getInt("CD_NF_SERIE"), resultSet.getInt("TP_SR_NFE")};
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a série padrão da filial %d", cdFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /** A tributação IBS/CBS (EST_TRIB_IBS_CBS) do CST e da classificação do item no sentido da operação, ou null. */
    public TributacaoIbsCbs getTributacaoIbsCbs(NotaFiscalItem item, MovimentoOperacao mo) throws RetornoException {
        try {
            // The item must carry its IBS/CBS data, because its CST and classification are bound,
            // along with the operation's transaction direction. 0 is passed as getInt's second
            // argument.
            int cdTrib = getInt("SELECT CD_TRIB_IBS_CBS FROM EST_TRIB_IBS_CBS WHERE CST_IBS_CBS = ? AND CLASS_TRIB_IBS_CBS = ? AND TP_MOV_OP_TRANSA = ?", 0,
                    item.getIbsCbs().getCstIbsCbs(), item.getIbsCbs().getClassTribIbsCbs(), mo.getTpMovOpTransa());
            // A code of 0 is treated as not found. The returned object carries only the code.
            if (cdTrib == 0) {
                return null;
            }
            TributacaoIbsCbs tributacao = new TributacaoIbsCbs();
            tributacao.setCdTribIbsCbs(cdTrib);
            return tributacao;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a tributação IBS/CBS do produto %d", item.getCdProd()), ex);
        }
    }

    /** As naturezas de operação (GLB_NT_OP) dos CFOPs dados. */
    public List<NaturezaOperacao> getCdNaturezaOperacaoCFOP(Collection<Integer> cfops) throws RetornoException {
        List<NaturezaOperacao> naturezas = new ArrayList<>();
        // Each CFOP costs one query. CFOPs with no natureza are left out, and duplicates in the
        // input give duplicate entries, in the collection's iteration order.
        for (Integer cfop : cfops) {
            try {
                int cdNtOp = getInt("SELECT CD_NT_OP FROM GLB_NT_OP WHERE CFOP = ?", 0, cfop);
                // Only positive codes are kept, so a CFOP whose stored code is 0 is left out as
                // well.
                if (cdNtOp > 0) {
                    NaturezaOperacao naturezaOperacao = new NaturezaOperacao(cfop);
                    naturezaOperacao.setCdNtOp(cdNtOp);
                    naturezas.add(naturezaOperacao);
                }
            } catch (SQLException ex) {
                // The first failing CFOP aborts the loop, and the entries gathered so far are
                // discarded with it.
                throw new RetornoException(String.format("Não foi possível obter a natureza do CFOP %d", cfop), ex);
            }
        }
        return naturezas;
    }

    /** Se a natureza de operação está vinculada à movimentação (GLB_MOV_OP_NT_OP). */
    public boolean isVincNaturezaOpMovimentoOp(int cdMovOp, int cdNtOp) throws RetornoException {
        try {
            // COUNT(*) returns a single row, and any count above zero means the natureza is
            // linked.
            return getInt("SELECT COUNT(*) FROM GLB_MOV_OP_NT_OP WHERE CD_MOV_OP = ? AND CD_NT_OP = ?", 0, cdMovOp, cdNtOp) > 0;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível verificar a natureza %d da movimentação %d", cdNtOp, cdMovOp), ex);
        }
    }

    /**
     * Completa a tributação do item com o seu cadastro (EST_TRIB): os indicadores de ICMS, ST e
     * isenção, se é a tributação do fornecedor e os parâmetros de PIS/COFINS, com o CST do
     * cadastro e as bases do item (zero quando a operação não tributa PIS/COFINS). Um código de
     * tributação de destino maior que zero substitui antes a tributação do item.
     */
    public void setTributacaoItem(NotaFiscal nf, NotaFiscalItem item, boolean tribForn, int cdTribCstDest) throws RetornoException {
        // A positive destination code replaces the item's Tributacao with a new object holding
        // only that code. The fields below are then filled on this new object.
        if (cdTribCstDest > 0) {
            item.setTributacao(new Tributacao(cdTribCstDest));
        }
        Tributacao tributacao = item.getTributacao();
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            pstmt = conexao.getConexaoPrincipal().prepareStatement("SELECT ICMS, SUBS_TRIB, ICMS_RD, SUBS_TRIB_ANT, ISENTO, CST_PIS, CST_COFINS FROM EST_TRIB WHERE CD_TRIB = ?");
            // The item must already have a Tributacao when no destination code is given, because
            // its code is read here.
            pstmt.setInt(1, tributacao.getCdTrib());
            resultSet = pstmt.executeQuery();
            // A tax code missing from EST_TRIB throws, unlike getTributacao, which returns null
            // for no match.
            if (!resultSet.next()) {
                throw new RetornoException(String.format("Tributação %d do produto %d não cadastrada", tributacao.getCdTrib(), item.getCdProd()));
            }
            tributacao.setIcms(resultSet.getInt("ICMS"));
            tributacao.setSubsTrib(resultSet.getInt("SUBS_TRIB"));
            tributacao.setIcmsRd(resultSet.getInt("ICMS_RD"));
            tributacao.setSubsTribAnt(resultSet.getInt("SUBS_TRIB_ANT"));
            tributacao.setIsento(resultSet.getInt("ISENTO"));
            // tribForn is stored exactly as passed. This method does not derive it from the row.
            tributacao.setTribForn(tribForn);
            // A missing ParametroImposto is created so the CST and bases below always have a place
            // to go. An existing one is updated in place.
            if (tributacao.getParamImposto() == null) {
                tributacao.setParamImposto(new ParametroImposto());
            }
            // This is the reverse of the test in setPisCofins: only a flag of exactly 1 stops
            // PIS/COFINS.
            boolean tributaPisCofins = nf.getMovimentoOperacao().getFlagNaoTributarPisCofins() != 1;
            tributacao.getParamImposto().setCstPis(resultSet.getInt("CST_PIS"));
            tributacao.getParamImposto().setCstCofins(resultSet.getInt("CST_COFINS"));
            // The bases are copied from the item as they stand. If setPisCofins has not run yet,
            // they are whatever the item already carried.
            tributacao.getParamImposto().setVlrBasePis(tributaPisCofins ? item.getVlrBasePis() : BigDecimal.ZERO);
            tributacao.getParamImposto().setVlrBaseCofins(tributaPisCofins ? item.getVlrBaseCofins() : BigDecimal.ZERO);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível obter a tributação do produto %d", item.getCdProd()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
