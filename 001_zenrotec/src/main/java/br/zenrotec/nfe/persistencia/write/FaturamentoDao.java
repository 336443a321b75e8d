/*
 * Loads pending automatic restocking transfers from database views and turns each into sales
 * orders with items, ready for invoicing. getListaRessuprimentoFaturamento returns bare keys
 * (company, branch, restocking code). getPedidoVendaByFaturamento fills the same Faturamento with
 * its orders, splitting the detail rows into orders capped at QTDE_ITENS_NF items.
 * addVinculoRessuprimentoPreFatura then inserts one link row per built order, and
 * updateRessuprimento sets the transfer's status. Each public method runs on
 * conexao.getConexaoPrincipal(), closes its statement and result set in finally, and rethrows
 * SQLException as RetornoException.
 */
package br.zenrotec.nfe.persistencia.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ESituacaoPedido;
import br.zenrotec.nfe.core.enums.ETipoPedido;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.write.Faturamento;
import br.zenrotec.nfe.entidades.write.PedidoVenda;
import br.zenrotec.nfe.entidades.write.PedidoVendaItem;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import br.zenrotec.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Data access for restocking transfers invoiced automatically; the connection comes from the
 * IConexao held by ObjetoDAO.
 */
public class FaturamentoDao extends ObjetoDAO {

	public FaturamentoDao(IConexao conexao) throws RetornoException {
		super(conexao);
	}

	/**
	 * Returns at most 50 pending restocking keys per call, so callers working through a backlog
	 * must call it again after processing the batch. An empty list means nothing is pending.
	 */
	public List<Faturamento> getListaRessuprimentoFaturamento() throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT TOP 50 * FROM V_EST_PROD_TRANSF_FATURAMENTO_AUTOMATICO_PENDENTE");
			pstmt = connection.prepareStatement(sql.toString());
			resultSet = pstmt.executeQuery();
			
			// The mapping runs while the result set is still open; the finally block closes it
			// only after the list is built.
			return setListaRessuprimentoFaturamento(resultSet);
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar lista de ressuprimentos", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Builds one Faturamento per row holding only the three key columns; orders and header data
	 * are filled later by getPedidoVendaByFaturamento.
	 */
	private List<Faturamento> setListaRessuprimentoFaturamento(ResultSet rs) throws SQLException {
		List<Faturamento> fs = new ArrayList<Faturamento>();
		while (rs.next()) {
			Faturamento f = new Faturamento();
			f.setCdEmp(rs.getInt("CD_EMP"));
			f.setCdFilial(rs.getInt("CD_FILIAL"));
			f.setCdRessuprimento(rs.getInt("CD_RESSUP"));
			fs.add(f);
		}
		return fs;

	}

	/**
	 * Fills the given Faturamento in place rather than returning a value; its company, branch and
	 * restocking codes must already be set, as getListaRessuprimentoFaturamento does. If the query
	 * yields no rows, the Faturamento is left unchanged.
	 */
	public void getPedidoVendaByFaturamento(Faturamento ressup) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT [CD_EMP] ");
			sql.append("      ,[CD_FILIAL] ");
			sql.append("      ,[QTDE_ITENS_NF] ");
			sql.append("      ,[CTR_LOTE_FILIAL] ");
			sql.append("      ,[DS_ROTA] ");
			sql.append("      ,[CD_RESSUP] ");
			sql.append("      ,[GRUPO_ECON] ");
			sql.append("      ,[CD_PED] ");
			sql.append("      ,[CD_CLI] ");
			sql.append("      ,[QTDE_DIAS_VENCTO_PRE] ");
			sql.append("      ,[CD_VEND] ");
			sql.append("      ,[CD_NT_MOV] ");
			sql.append("      ,[DT_EMI_PED] ");
			sql.append("      ,[VLR_TOT_PED] ");
			sql.append("      ,[CD_COND_PGTO] ");
			sql.append("      ,[NM_COMPRADOR] ");
			sql.append("      ,[NM_TRANSP] ");
			sql.append("      ,[FRETE] ");
			sql.append("      ,[OBS] ");
			sql.append("      ,[CD_USU] ");
			sql.append("      ,[STS_PED] ");
			sql.append("      ,[DT_FAT] ");
			sql.append("      ,[VLR_TOT_PROD] ");
			sql.append("      ,[VLR_DESC] ");
			sql.append("      ,[DT_VALID] ");
			sql.append("      ,[DT_CAD] ");
			sql.append("      ,[DT_ULT_ATU] ");
			sql.append("      ,[DT_BX] ");
			sql.append("      ,[TP_BX] ");
			sql.append("      ,[HORA_CAD] ");
			sql.append("      ,[TP_PED] ");
			sql.append("      ,[VLR_FRETE] ");
			sql.append("      ,[OBS_NF1] ");
			sql.append("      ,[OBS_NF2] ");
			sql.append("      ,[OBS_NF9] ");
			sql.append("      ,[PRZ_ENTRG] ");
			sql.append("      ,[PRZ_VLD] ");
			sql.append("      ,[COB] ");
			sql.append("      ,[QT_VOL] ");
			sql.append("      ,[DT_GRAVACAO] ");
			sql.append("      ,[BLOQ_FATURAMENTO] ");
			sql.append("      ,[VLR_ICMS_SUBS] ");
			sql.append("      ,[VLR_ICMS_RETIDO] ");
			sql.append("      ,[VLR_OUTROS_CAB] ");
			sql.append("      ,[FLAG_VALID_TRIB] ");
			sql.append("      ,[CTR_LOTE_PROD] ");
			sql.append("      ,[CD_PROD] ");
			sql.append("      ,[DS_PROD] ");
			sql.append("      ,[QT_IT] ");
			sql.append("      ,[VLR_IT] ");
			sql.append("      ,[VLR_DESC_IT] ");
			sql.append("      ,[QT_EST_ANT_IT] ");
			sql.append("      ,[PERC_IPI_IT] ");
			sql.append("      ,[PERC_DESC_IT] ");
			sql.append("      ,[VLR_ICMS_SUBS_FUT_IT] ");
			sql.append("      ,[VLR_PROD_PED_IT] ");
			sql.append("      ,[VLR_SUFRAMA_IT] ");
			sql.append("      ,[ORD_GRAVA_IT] ");
			sql.append("      ,[PERC_DESC_CTR_IT] ");
			sql.append("      ,[PERC_COMI_IT] ");
			sql.append("      ,[PERC_COMI_CTR_IT] ");
			sql.append("      ,[VALIDADE_IT] ");
			sql.append("      ,[CD_TRIB_IT] ");
			sql.append("      ,[VLR_PMC_IT] ");
			sql.append("      ,[VLR_IMPOSTO_REA_IT] ");
			sql.append("      ,[VLR_ICMS_SUBS_IT] ");
			sql.append("      ,[VLR_ICMS_RETIDO_IT] ");
			sql.append("      ,[VLR_OUTROS_IT] ");
			sql.append("      ,[CTR_PMC] ");
			sql.append("      ,[QT_EST] ");
			sql.append("      ,[CD_TRANSP] ");
			sql.append("      ,[CONTROLE_SNGPC] ");
			sql.append("      ,[NF_COMPARTILHADA] ");
			sql.append("      ,[TP_TRANSF] ");
			sql.append("      ,[NR_NCM] ");
			sql.append("      ,[VLR_CUSTO_ACERTO] ");
			sql.append("      ,[VLR_ICMS_DESONERADO] ");
			sql.append("      ,[ICMS_DESONERADO_MOTIVO] ");
			sql.append("      ,[TP_UN] ");
			sql.append("      ,[PESO_PROD_VD] ");
			sql.append("      ,[PESO_PROD_VD_LIQ] ");
			sql.append("      ,[ALIQ_ICMS_ENTRADA] ");
			sql.append("      ,[VLR_CUSTO_PROD_ORIG] ");
			sql.append("  FROM [V_EST_PROD_TRANSF_FATURAMENTO_AUTOMATICO] ");
			// Ordering by product description decides which items land together in each split
			// order, because rows are consumed in this order.
			sql.append(" WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_RESSUP = ? ORDER BY DS_PROD ASC");
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, ressup.getCdEmp());
			pstmt.setInt(2, ressup.getCdFilial());
			pstmt.setInt(3, ressup.getCdRessuprimento());

			rs = pstmt.executeQuery();
			// Date parse failures come back as SQLException and are therefore wrapped by the catch
			// below with the branch and restocking codes in the message.
			setPedidoRessuprimento(ressup, rs);
		} catch (SQLException ex) {
			throw new RetornoException(String.format("Erro ao buscar ressuprimento Filial[%s] Ressuprimento[%s]",
					ressup.getCdFilial(), ressup.getCdRessuprimento()), ex);
		} finally {
			super.fecharCursores(rs, pstmt);
		}
	}

	/**
	 * Reads every row of the result set. Header values, the movement operation and the carrier are
	 * taken from the first row only, on the basis that they are the same for the whole restocking.
	 * Every row becomes one item, and a new PedidoVenda starts each time the current one reaches
	 * QTDE_ITENS_NF items.
	 */
	private void setPedidoRessuprimento(Faturamento f, ResultSet rs) throws SQLException, RetornoException {
		List<PedidoVenda> pvs = new ArrayList<>();
		// With no rows nothing is set, not even the empty order list, so pedidos on the
		// Faturamento keeps whatever value it had.
		if(rs.next()){
		try {
			MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(super.conexao);
			f.setGroupoEcon(rs.getBoolean("GRUPO_ECON"));
			f.setQtdeItensNf(rs.getInt("QTDE_ITENS_NF"));
			f.setCtrLoteFilial(rs.getBoolean("CTR_LOTE_FILIAL"));
			f.setDsRota(rs.getString("DS_ROTA"));	
			f.setPedidos(pvs);
			f.setQtdeDiasVenctoPre(rs.getInt("QTDE_DIAS_VENCTO_PRE"));
			
			// Looked up once and shared by every order built below; the lookup runs a further
			// query on the same IConexao while this result set is still open.
			MovimentoOperacao mo = operacaoDao.getMovimentoOperacaoByMovimentacao(rs.getInt("CD_NT_MOV"), false);
			Transportadora t = new Transportadora();
			// One Transportadora instance is stored on the Faturamento and reused by every order,
			// so filling its Pessoa below is seen by all of them.
			t.setTransportadora(new Pessoa(rs.getInt("CD_TRANSP")));
			f.setTransportadora(t);
			
			// A carrier code of zero or less skips the lookup, leaving a Pessoa that carries only
			// its code.
			if(rs.getInt("CD_TRANSP") > 0){
				UtilDao ud = new UtilDao(conexao);
				ud.setDestinatarioRemetenteFornecedor(t.getTransportadora());
			}
			
			do {
				PedidoVenda pv = new PedidoVenda();
				// The order is registered on the Faturamento before its fields are filled; it is
				// the same object, so the later setters still take effect.
				f.add(pv);
				pv.setDsRota(f.getDsRota());
				pv.setTransportadora(f.getTransportadora());
				pv.setCdEmp(rs.getInt("CD_EMP"));
				// The issuer is the branch that owns the restocking, and the recipient is the
				// CD_CLI of the row.
				pv.setEmitente(new Pessoa(rs.getInt("CD_FILIAL")));
				pv.setCdFilial(rs.getInt("CD_FILIAL"));
				pv.setDestinatario(new Pessoa(rs.getInt("CD_CLI")));
				pv.setCdPed(rs.getInt("CD_PED"));
				pv.setCdVend(rs.getInt("CD_VEND"));
				pv.setMovimentoOperacao(mo);

				// Dates arrive as strings and are parsed with the shared yyyyMMdd formatter. Only
				// DT_BX is checked for null; the others are parsed directly, and a bad value ends
				// the whole load through the ParseException handler below.
				pv.setDtEmiPed(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_EMI_PED")));
				pv.setVlrTotPed(rs.getBigDecimal("VLR_TOT_PED"));
				pv.setCdCondPgto(rs.getInt("CD_COND_PGTO"));
				pv.setNmComprador(rs.getString("NM_COMPRADOR"));
				pv.setNmTransp(rs.getString("NM_TRANSP"));
				pv.setFrete(rs.getInt("FRETE"));
				pv.setObs(rs.getString("OBS"));
				pv.setCdUsu(rs.getInt("CD_USU"));
				pv.setStsPed(ESituacaoPedido.fromCode(rs.getInt("STS_PED")));
				pv.setDtFat(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_FAT")));
				pv.setVlrTotProd(rs.getBigDecimal("VLR_TOT_PROD"));
				pv.setVlrDesc(rs.getBigDecimal("VLR_DESC"));
				pv.setDtValid(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_VALID")));
				pv.setDtCad(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_CAD")));
				pv.setDtUltAtu(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_CAD")));
				if (rs.getString("DT_BX") != null) {
					pv.setDtBx(Utils.df_YYYYMMDD.get().parse(rs.getString("DT_BX")));
				}
				pv.setTpBx(rs.getInt("TP_BX"));
				pv.setHoraCad(rs.getTimestamp("HORA_CAD"));
				pv.setTpPed(ETipoPedido.fromCode(rs.getInt("TP_PED")));
				pv.setVlrFrete(rs.getBigDecimal("VLR_FRETE"));
				pv.setObsNf1(rs.getString("OBS_NF1"));
				pv.setObsNf2(rs.getString("OBS_NF2"));
				pv.setObsNf9(rs.getString("OBS_NF9"));
				pv.setPrzEntrg(rs.getInt("PRZ_ENTRG"));
				pv.setPrzVld(rs.getInt("PRZ_VLD"));
				pv.setCob(rs.getInt("COB"));
				pv.setQtVol(rs.getBigDecimal("QT_VOL"));
				pv.setDtGravacao(rs.getTimestamp("DT_GRAVACAO"));
				pv.setBloqFaturamento(rs.getInt("BLOQ_FATURAMENTO"));
				pv.setVlrIcmsSubs(rs.getBigDecimal("VLR_ICMS_SUBS"));
				pv.setVlrIcmsRetido(rs.getBigDecimal("VLR_ICMS_RETIDO"));
				pv.setVlrOutrosIt(rs.getBigDecimal("VLR_OUTROS_CAB"));
				pv.setFlagValidTrib(rs.getBoolean("FLAG_VALID_TRIB"));
				// Marks every generated order for invoicing and tags it as produced by the
				// automatic process, with this server's version and address.
				pv.setFlagRealizarFat(true);
				pv.setVersaoAplicativo(UtilVersion.getVersao());
				pv.setAplicativo("Automatico");
				pv.setIdServidor(UtilVersion.getIPServidor());
				pv.setPedidoItens(new ArrayList<PedidoVendaItem>());
				// The write order restarts at 1 for each order, so items are numbered 1..n within
				// their own order.
				int ordemGravacao = 1;
				// Items are grouped into orders of at most QtdeItensNf items each
				do {
					PedidoVendaItem pvi = new PedidoVendaItem();
					pvi.setCdEmp(pv.getCdEmp());
					pvi.setCdFilial(pv.getEmitente().getCodigo());
					pvi.setCdPed(pv.getCdPed());
					pvi.setCdProd(rs.getInt("CD_PROD"));
					pvi.setQtIt(rs.getBigDecimal("QT_IT"));
					pvi.setVlrIt(rs.getBigDecimal("VLR_IT"));
					pvi.setVlrDesc(rs.getBigDecimal("VLR_DESC_IT"));
					pvi.setQtEstAnt(rs.getBigDecimal("QT_EST_ANT_IT"));
					pvi.setQtEst(rs.getBigDecimal("QT_EST"));
					pvi.setPercIpi(rs.getBigDecimal("PERC_IPI_IT"));
					pvi.setPercDesc(rs.getBigDecimal("PERC_DESC_IT"));
					pvi.setVlrIcmsSubsFut(rs.getBigDecimal("VLR_ICMS_SUBS_FUT_IT"));
					pvi.setVlrTotalProd(rs.getBigDecimal("VLR_PROD_PED_IT"));
					pvi.setVlrSuframa(rs.getBigDecimal("VLR_SUFRAMA_IT"));
					pvi.setDsProd(rs.getString("DS_PROD"));
					pvi.setPercDescCtr(rs.getBigDecimal("PERC_DESC_CTR_IT"));
					pvi.setPercComi(rs.getBigDecimal("PERC_COMI_IT"));
					pvi.setPercComiCtr(rs.getBigDecimal("PERC_COMI_CTR_IT"));
					pvi.setValidade(rs.getInt("VALIDADE_IT"));
					pvi.setTributacao(new Tributacao(rs.getInt("CD_TRIB_IT")));
					pvi.setVlrPmc(rs.getBigDecimal("VLR_PMC_IT"));
					pvi.setVlrImpostoRea(rs.getBigDecimal("VLR_IMPOSTO_REA_IT"));
					pvi.setVlrIcmsSubs(rs.getBigDecimal("VLR_ICMS_SUBS_IT"));
					pvi.setVlrIcmsRet(rs.getBigDecimal("VLR_ICMS_RETIDO_IT"));
					pvi.setVlrOutrosIt(rs.getBigDecimal("VLR_OUTROS_IT"));
					pvi.setOrdGrava(ordemGravacao);
					pvi.setCtrLoteProd(rs.getBoolean("CTR_LOTE_PROD"));
					pvi.setCtrPmc(rs.getBoolean("CTR_PMC"));
					pvi.setControleSngpc(rs.getInt("CONTROLE_SNGPC") == 1);
					pvi.setNcm(rs.getString("NR_NCM"));
					pvi.setVlrCustoAcerto(rs.getBigDecimal("VLR_CUSTO_ACERTO"));
					pvi.setVlrIcmsDesonerado(rs.getBigDecimal("VLR_ICMS_DESONERADO"));
					pvi.setIcmsDesoneradoMotivo(rs.getInt("ICMS_DESONERADO_MOTIVO"));
					pvi.setTpUnid(rs.getInt("TP_UN"));
					pvi.setAliqIcmsEntrada(rs.getBigDecimal("ALIQ_ICMS_ENTRADA"));
					pvi.setVlrCustoProdOrig(rs.getBigDecimal("VLR_CUSTO_PROD_ORIG"));
					
					// Gross and net weight accumulate per order as unit weight times quantity; for
					// example, 0.5 per unit with QT_IT 10 adds 5. The running totals start from
					// the values the new PedidoVenda already holds.
					pv.setPesoVol(pv.getPesoVol().add(rs.getBigDecimal("PESO_PROD_VD").multiply(pvi.getQtIt())));
					pv.setPesoLiqVol(pv.getPesoLiqVol().add(rs.getBigDecimal("PESO_PROD_VD_LIQ").multiply(pvi.getQtIt())));
					pvi.setLotes(null);
					
					pv.getPedidoItens().add(pvi);
					ordemGravacao++;
				} while (pv.getItens().size() % f.getQtdeItensNf() != 0 && rs.next());
			} while (rs.next());
		} catch (ParseException ex) {
			// Converted to SQLException so the method keeps the single checked exception that its
			// caller already wraps.
			throw new SQLException("Erro ao fazer parse de datas", ex);
		}
		}
		
	}

	/**
	 * Inserts one link row per order built for this restocking, pairing each order with the
	 * restocking code. It is meant to run after getPedidoVendaByFaturamento, because it reads the
	 * orders that call stored on the Faturamento.
	 */
	public void addVinculoRessuprimentoPreFatura(Faturamento f) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			Collection<PedidoVenda> pedidos= f.getPedidos();
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO [dbo].[EST_PROD_TRANSF_PED_VD] ");
			sql.append("            ([CD_EMP], ");
			sql.append("             [CD_FILIAL], ");
			sql.append("             [CD_PED], ");
			sql.append("             [CD_CTR]) ");
			sql.append("VALUES      (?,?,?,?); ");
			pstmt = connection.prepareStatement(sql.toString());
			for(PedidoVenda pv: pedidos){
				pstmt.setInt(1, pv.getCdEmp());
				// The branch stored is the issuer's code, which setPedidoRessuprimento sets from
				// CD_FILIAL.
				pstmt.setInt(2, pv.getEmitente().getCodigo());
				pstmt.setInt(3,pv.getCdPed());
				pstmt.setInt(4, f.getCdRessuprimento());
				pstmt.addBatch();
			}
			// All inserts go to the database in one batch; an empty order collection runs an empty
			// batch and inserts nothing.
			pstmt.executeBatch();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao criar vinculo de pré-fatura com pedido de venda", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Writes the given status code to the restocking transfer identified by company, branch and
	 * restocking code; the caller decides which status to set.
	 */
	public void updateRessuprimento(int cdEmp, int cdFilial, int cdRessup, int status)
			 throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE [dbo].[EST_PROD_TRANSF] SET STS_TRANSF = ?");
			// The restocking code is matched against CD_CTR, the same column the link rows fill
			// with it.
			sql.append("   WHERE         [CD_EMP] = ? AND [CD_FILIAL] = ? AND [CD_CTR] = ? ");
		
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1,status);
			pstmt.setInt(2,cdEmp);
			pstmt.setInt(3, cdFilial);
			pstmt.setInt(4, cdRessup);
			// The number of rows affected is not checked, so a key that matches no transfer
			// changes nothing and raises no error.
			pstmt.execute();
		} catch (SQLException ex) {
			throw new RetornoException( "Erro ao atualizar o status do ressuprimento para pré-faturado", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
		
		
	}
}
