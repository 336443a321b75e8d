package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoTributacao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.TipoTributacaoConsulta;
import br.zenrotec.nfe.entidades.notasfiscais.ConversaoEmbalagemItem;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemIbsCbs;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.TributacaoIbsCbs;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * DAO that builds NotaFiscal objects from joined header and item rows. It uses the inherited
 * connection and database clock.
 */
public class NotaFiscalDao extends ObjetoDAO {

	/**
	 * Monta a nota fiscal e seus itens a partir do result set, agrupando os itens repetidos
	 * e ajustando tributações, percentuais e outras despesas.
	 */
	private NotaFiscal setObjetoNotaFiscal(final int hashCodeErro, final ResultSet rs,
			final boolean isDanfe, final boolean processandoDare, final boolean isCte) throws SQLException, RetornoException {
		NotaFiscal nf = null;
		// This first next() call does two jobs. It checks that the result set has a row, and it
		// positions on the row whose C_ columns fill the header. The do-while further down does
		// not advance before its first pass, so this same row also becomes the first item. An
		// empty result set returns null without registering any error.
		if(rs.next()) {
			// This column choice is also shown in the tributação-not-found message.
			ETipoTributacao tt = ETipoTributacao.CD_TRIB;
			if (isDanfe)  tt = ETipoTributacao.CD_TRIB_FC;

			nf = new NotaFiscal();
			PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
			nf.setCreditoNotaFiscal(cnf);
			nf.setDanfe(isDanfe);
			UtilDao ud = new UtilDao(conexao);
			MovimentoOperacao mo = null;

			MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);

			CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);

			// Outside DANFE import, the entry movement nature is mandatory. A zero value registers
			// an error and stops.
			if(nf.isDanfe() == false){
				if(rs.getInt("C_CD_NT_MOV_ENTRADA") == 0) {
					RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_TRANSF_NAO_INFORMADA,
							String.format("Erro ao capturar movimentação operação\nNatureza [%s] para filial [%s].",
									rs.getInt("C_CD_NT_MOV_ENTRADA"), rs.getInt("C_CD_EMITENTE"))));
					return null;
				} 
				mo = operacaoDao.getMovimentoOperacaoByMovimentacao(rs.getInt("C_CD_NT_MOV_ENTRADA"), processandoDare);
				nf.setCdFilialNfSai(rs.getInt("C_CD_FILIAL_NF_SAI"));
			} else {
				// C_CRT equal to 1 marks the nota as Simples Nacional for the tributação lookup.
				nf.setNotaEmRegimeSimplesNacional(rs.getInt("C_CRT") == 1);
				mo = operacaoDao.getMovimentoOperacaoByMovimentacao(rs.getInt("C_CD_MOV_OP"), processandoDare);
			}

			nf.setTpTransfVendaGrupo(rs.getBoolean("C_TP_TRANSF_VENDA_GRUPO"));
			// A missing movement, or one with code 0, stops processing. The message names the
			// filial parameter to configure, which depends on whether this is a group-economic
			// sale or a transfer.
			if (mo == null || mo.getCdMovOp() == 0) {
				if(nf.isDanfe()){
					RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_COMPRA_INVALIDA_OU_INATIVA,
							"Natureza de movimentação não informada no checkin de entrada"));
					return null;
				}

				StringBuilder sb = new StringBuilder();
				sb.append("Natureza da movimentação %s não informada no parâmetro da filial %s\n");
				sb.append("Parâmetro filial : %s\n");
				sb.append("Módulo GestãoConfig, menu: Cadastros especiais >> Configurações >> Filiais");
				if (!nf.isTpTransfVendaGrupo()) {
					RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_TRANSF_INVALIDA_OU_INATIVA,
                            String.format(sb.toString(), "da transferência", rs.getInt("C_CD_FILIAL"),
                                    "CD_MOV_OP_TRANSF_FILIAIS_ENT")));
					return null;
				} else {
					RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_TRANSF_GROUP_ECON_INVALIDA_OU_INATIVA,
							String.format(sb.toString(), "da venda entre grupo econômico", rs.getInt("C_CD_FILIAL"),
									"CD_MOV_OP_VENDA_GRP_ECON_ENT")));
					return null;
				}
			}

			nf.setMovimentoOperacao(mo);
			nf.setCdEmp(rs.getInt("C_CD_EMP"));
			nf.setCdFilial(rs.getInt("C_CD_FILIAL"));
			nf.setEmitente(new Pessoa(rs.getInt("C_CD_EMITENTE")));
			nf.setDestinatario(new Pessoa(rs.getInt("C_CD_DESTINATARIO")));
			nf.setFlagIcmsRetidoCalculado(rs.getBoolean("C_FLAG_ICMS_RETIDO_CALCULADO"));
			nf.setFlagLiberaEntradaSemPedido(rs.getInt("C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO") == 1);
			nf.setFlagGrpEcon(rs.getInt("C_FLAG_GRP_ECON") == 1);

			nf.setXmlTransf(rs.getInt("C_XML_TRANSF") == 1);

			ud.setDadosPessoas(nf);

			if(isDanfe){
				// A DANFE import not marked as XML transfer requires a movement with
				// destination/origin 1.
				if(nf.isXmlTransf() == false &&
				   mo.getDestOrig() != 1){
					StringBuilder sb = new StringBuilder();
					sb.append("A Natureza de operação escolhida é inválida para a importação de aquivo de nota fiscal.\n");
					sb.append("Verifique se o tipo de Destino/Origem da Natureza de Operação é um Fornecedor.");
					RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_IMPORT_ARQ_NOTA_FISCAL_INATIVA,
							String.format(sb.toString(), "da venda entre grupo econômico",
									rs.getInt("C_CD_FILIAL"), "CD_MOV_OP_VENDA_GRP_ECON_ENT")));
							return null;
				}

				// A CT-e carries the series code directly. An NF-e resolves it from the series
				// text.
				if (isCte) {
					nf.setCdNfSerie(rs.getInt("C_CD_NF_SERIE"));
				} else {
					nf.setCdNfSerie(ud.getCdNfSerie(rs.getString("C_SERIE") ));
				}
				nf.setNfeValidada(true);
				nf.setFlagReposicaoPbm(rs.getInt("FLAG_REPOSICAO_PBM") == 1);
			} else {
				nf.setNfeValidada(rs.getInt("C_NFE_VALIDADA") == 1);
				// The nota's own series is used only for a movement whose tpMovOpTransa is 0 and
				// with a positive series. Otherwise the filial default applies, where index 0 is
				// the series code and index 1 equal to 1 marks NF-e.
				if(mo.getTpMovOpTransa() == 0 && rs.getInt("C_CD_NF_SERIE") > 0){
					nf.setCdNfSerie(rs.getInt("C_CD_NF_SERIE"));
					nf.setNotaNFE(rs.getInt("C_TP_SR_NFE") == 1); 
				} else {
					int cdNfSeriePadraoFilial[] = ud.getCdNfSeriePadraoFilial(nf.getCdFilial());
					nf.setCdNfSerie(cdNfSeriePadraoFilial[0]);
					nf.setNotaNFE(cdNfSeriePadraoFilial[1] == 1);  
				}				
			}

			nf.setVlrFecopSt(rs.getBigDecimal("C_VLR_FECOP_ST"));
			nf.setVlrFecopStRet(rs.getBigDecimal("C_VLR_FECOP_ST_RET"));
			nf.setVlrFecop(rs.getBigDecimal("C_VLR_FECOP"));
			Icms icms = new Icms();
			icms.setVlrBaseIcms(rs.getBigDecimal("C_VLR_BASE_ICMS"));
			icms.setVlrIcms(rs.getBigDecimal("C_VLR_ICMS"));
			icms.setVlrBaseIcmsSubs(rs.getBigDecimal("C_VLR_BASE_ICMS_SUBS"));
			icms.setVlrIcmsSubs(rs.getBigDecimal("C_VLR_ICMS_SUBS"));

			nf.setIcms(icms);			

			nf.setCdCtrDanfeProvisorio(rs.getInt("C_CD_CTR"));
			cnf.setNrNf(rs.getInt("C_NR_NF"));
			cnf.setVlrNf(rs.getBigDecimal("C_VLR_NF"));
			cnf.setDtEmiNf(rs.getDate("C_DT_EMIS_NF"));
			nf.setDtCad(rs.getDate("C_DT_CAD"));
			// For a CT-e, the entry date is the emission date only when emission is strictly more
			// than the configured days before the database date. Otherwise the database date is
			// used. With 30 configured, 45 days gives the emission date, while exactly 30 gives
			// today. C_DT_EMIS_NF must be non-null on this path.
			if(isCte){
				int diasConsiderarDtEnt = cpa.getParamEmpresa(1, "PERIODO_DIAS_DATA_LANCAMENTO_CTE", 30);
				Date dtEmissao = cnf.getDtEmiNf();
				Date hoje = super.getDateDB();
				long diffMillis = hoje.getTime() - dtEmissao.getTime();
				// 60 × 60 × 1000 × 24 = 86,400,000, which fits in an int. The long division
				// truncates, so partial days are not counted.
				long diffDias = diffMillis / (60 * 60 * 1000 * 24);
				if(diffDias > diasConsiderarDtEnt){
					nf.setDtEntradaEst(dtEmissao);
				} else {
					nf.setDtEntradaEst(hoje);
				}
			} else if(rs.getDate("C_DT_ENT") != null){
				nf.setDtEntradaEst(rs.getDate("C_DT_ENT"));
			} else {
				nf.setDtEntradaEst(super.getDateDB());
			}
			nf.setVlrTotProd(rs.getBigDecimal("C_VLR_TOT_PROD"));
			nf.setCtrLoteFilial(rs.getInt("C_CTR_LOTE_FILIAL") == 1);

			nf.setVlrIpi(rs.getBigDecimal("C_VLR_IPI"));
			nf.setVlrDesc(rs.getBigDecimal("C_VLR_DESC"));
			nf.setVlrFrete(rs.getBigDecimal("C_VLR_FRETE"));
			nf.setVlrOutros(rs.getBigDecimal("C_VLR_OUTROS"));
			nf.setHist("");
			nf.setHist2("");
			nf.setCdUsu(1);
			nf.setTpNf(999);
			// This overwrites the C_DT_CAD value read earlier with the database date.
			nf.setDtCad(super.getDateDB());
			nf.setHrEmiNf(Utils.formatoHoraSimples.get().format(super.getDateDBTIME()));	

			nf.setInfDesconto("");
			
			nf.setObservacoes(new Observacoes());

			if(rs.getString("C_CD_PED_FORN") != null && !rs.getString("C_CD_PED_FORN").isEmpty()) {

				nf.setNrPedForn(rs.getString("C_CD_PED_FORN"));
			}

			nf.setFlagNfProdTotalBruto(1);
			nf.setDtContabilizar(super.getDateDB());
			nf.setAplicativo("automatico");	
			nf.setVersaoAplicativo(UtilVersion.getVersao());
			nf.setIpServidor(UtilVersion.getIPServidor());
			// Faturas are built only when tpMovOpTransa is 0, from different sources for DANFE and
			// transfer.
			if(mo.getTpMovOpTransa() == 0){
				if(isDanfe) {
					nf.addFaturas(getFaturas(nf));	
				} else {
					nf.addFaturas(getFaturasTransf(nf));
				}
			}

			if (rs.getInt("C_CD_PED_COMPRA") > 0) {
				NotaFiscalPedido nfp = new NotaFiscalPedido();
				nfp.setCdEmp(nf.getCdEmp());
				nfp.setCdFilial(nf.getCdFilial());
				nfp.setCdPed(rs.getInt("C_CD_PED_COMPRA"));

				nf.setPedido(nfp);
			}						

			nf.setFlagNaoAbaterIcmsDesonerado(rs.getInt("FLAG_NAO_ABATER_ICMS_DESONERADO"));
			nf.setFlagIcmsSubstPagoAnterior(rs.getInt("FLAG_ICMS_SUBST_PAGO_ANTERIOR"));
			// Only the value 2 sets this flag.
			nf.setFlagNaoBarrarPbmCriticasEntrada(rs.getInt("FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA") == 2);
			nf.setFlagNaoBarrarErrosNotaFiscal(rs.getInt("FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE") == 1);	
			nf.setAplicarDescontoIcmsDesoneradoTotalNf(rs.getBoolean("C_FLAG_VLR_ICMS_DESONERADO_DESCONTO"));

			nf.setNotaFiscalItens(new ArrayList<NotaFiscalItem>());
			// items is the list held by nf, so items added in the loop appear on the nota.
			List<NotaFiscalItem> items = (List<NotaFiscalItem>) nf.getNotaFiscalItens();

			Collection<TipoTributacaoConsulta> listTrib = new HashSet<TipoTributacaoConsulta>();
			Pessoa emitente = nf.getEmitente();

			// Lots are loaded once per nota. Transfers use saída lots and DANFE uses entrada lots,
			// while the other list stays empty.
			List<Lote> lotesSaida     = new ArrayList<Lote>();
			List<Lote> lotesEntrada   = new ArrayList<Lote>();
			if(isDanfe == false){				
				lotesSaida = getLotesSaidaTransf(nf);
			} else {
				lotesEntrada = getLotesEntradaDanfe(nf);
			}	

			do{
				NotaFiscalItem nfi = new NotaFiscalItem();
				Lote lote = null;
				nfi.setCdProd(rs.getInt("I_CD_PROD"));
				nfi.setIndTotal(rs.getInt("I_IND_TOTAL"));

				if(isDanfe == false && lotesSaida != null &&!lotesSaida.isEmpty()){
					for (Lote l : lotesSaida) {
						if(l.getCodigoItem() == nfi.getCdProd()){
							nfi.getLotes().add(lote);
						}
					}
				}	

				nfi.setConversaoEmb(new ArrayList<ConversaoEmbalagemItem>());

                boolean usarEmbDanfe = rs.getInt("I_FLAG_USAR_EMB_DANFE") == 1;

                // Merging relies on NotaFiscalItem.equals, evaluated on a fresh item where only
                // cdProd, indTotal, lotes and conversaoEmb are set. On a match the stored item
                // replaces nfi, so every later row is added into it and the fresh object is
                // dropped.
                if(items.contains(nfi)){ //Verifica se o item já existe na nota, ai caso ele exista ele apenas soma os valores e retificando as diferenças;
					nfi = items.get(items.indexOf(nfi));
					boolean conversaoExiste = false;
					ConversaoEmbalagemItem ceiCorrespondente = null;
                    // Conversions merge when presentation and usarDanfe both match. compareTo
                    // ignores scale, so 10 and 10.00 are the same presentation.
                    for(ConversaoEmbalagemItem i : nfi.getConversaoEmb()) {
                        if(i.getQtApreDanfe().compareTo(rs.getBigDecimal("I_APRES_EMB_CP")) == 0 &&
								i.isUsarDanfe() == usarEmbDanfe) {
							i.setQtItem(i.getQtItem().add((rs.getBigDecimal("I_QTDE_PROD"))));
							conversaoExiste = true;
							ceiCorrespondente = i;
							break;
						}
					}			
					
					if(!conversaoExiste){
						ceiCorrespondente = 	new ConversaoEmbalagemItem();
						ceiCorrespondente.setQtItem(rs.getBigDecimal("I_QTDE_PROD"));
						ceiCorrespondente.setQtApreDanfe(rs.getBigDecimal("I_APRES_EMB_CP"));
                        ceiCorrespondente.setUsarDanfe(usarEmbDanfe);
						nfi.getConversaoEmb().add(ceiCorrespondente);
					}

					// On repeated rows, lots come from the item's own list rather than
					// lotesEntrada. A lot already in the conversion has its quantity overwritten,
					// not summed, unlike the first-row path.
					if(lotesEntrada != null && !lotesEntrada.isEmpty()){
						for (Lote l : nfi.getLotes()) {
							if(nfi.getCdProd() == l.getCodigoItem()){
								if(ceiCorrespondente.getLotes().contains(l)){
									List<Lote> lotesEmbalagem = ceiCorrespondente.getLotes();
									Lote get = lotesEmbalagem.get(lotesEmbalagem.indexOf(l));
									get.setQuantidade(l.getQuantidade());
								} else {
									ceiCorrespondente.addLote(l);
								}
							}
						}
					}

					// qt4media counts how many rows were merged into the item. When it ends above
					// one, the summed unit price is replaced further down by total divided by
					// quantity. For example, rows of 10 units at 50.00 and 10 units at 70.00 give
					// 120.00 / 20 = 6.00000000, provided the quantity with indTotal zero is 0.
					nfi.setQt4media(nfi.getQt4media().add(BigDecimal.ONE));
					nfi.setVlrIt(nfi.getVlrIt().add(rs.getBigDecimal("I_VLR_PROD_UNIT")));
					// A row without its own outras despesas gets a share of the nota's vlrOutros,
					// prorated on the item total accumulated so far. This row is only added to
					// that total further down. Example: vlrOutros 30.00, item so far 200.00, nota
					// 1000.00 gives 6.0000. The filial parameter value "0" enables this, and
					// vlrTotProd must be non-zero here.
					if(rs.getBigDecimal("I_VLR_OUTRAS_DESPESAS").compareTo(BigDecimal.ZERO) <= 0) {
						if(mo.getFlagMovOpNfeCpl() == 0) {
							String gerarDespesaItem = cpa.getParamFilial(nf.getCdEmp(), nf.getCdFilial(), "FLAG_NAO_GERAR_OUTRAS_DESPESAS_ITENS_SEM_DESTAQUE_XML", "0");
							if(gerarDespesaItem.equals("0")) {
								nfi.setVlrOutrasDespesas(nfi.getVlrOutrasDespesas().add(
								nf.getVlrOutros().multiply(nfi.getVlrTotalProd())
								.divide(nf.getVlrTotProd(), 4, RoundingMode.HALF_EVEN)));
							}
						}
					} else {
						nfi.setVlrOutrasDespesas(nfi.getVlrOutrasDespesas().add(rs.getBigDecimal("I_VLR_OUTRAS_DESPESAS")));
					}
					nfi.setQtIt(nfi.getQtIt().add(rs.getBigDecimal("I_QTDE_PROD")));
					nfi.setVlrTotalProd(nfi.getVlrTotalProd().add(rs.getBigDecimal("I_VLR_PROD_TOTAL").setScale(4, RoundingMode.HALF_EVEN)));
					nfi.setVlrDesc(nfi.getVlrDesc().add(rs.getBigDecimal("I_VLR_PROD_DESC")));							
					nfi.setVlrDescFinan(nfi.getVlrDescFinan().add(rs.getBigDecimal("I_VLR_DESC_FINAN")));
					nfi.setVlrBaseIcms(nfi.getVlrBaseIcms().add(rs.getBigDecimal("I_VLR_PROD_BASE_ICMS")));
					nfi.setVlrBaseSubs(nfi.getVlrBaseSubs().add(rs.getBigDecimal("I_VLR_PROD_BASE_ST")));
					nfi.setVlrIcmsSubs(nfi.getVlrIcmsSubs().add(rs.getBigDecimal("I_VLR_PROD_ICMS_ST")));
					nfi.setVlrIcmsIt(nfi.getVlrIcmsIt().add(rs.getBigDecimal("I_VLR_PROD_ICMS")));
					nfi.setVlrIpi(nfi.getVlrIpi().add(rs.getBigDecimal("I_VLR_PROD_IPI")));
					nfi.setVlrFreteIt(nfi.getVlrFreteIt().add(rs.getBigDecimal("I_VLR_PROD_FRETE")));
					nfi.setVlrBasePis(nfi.getVlrBasePis().add(rs.getBigDecimal("I_VLR_BASE_PIS")));
					nfi.setVlrPis(nfi.getVlrPis().add(rs.getBigDecimal("I_VLR_PIS")));
					// The first row sets this base unconditionally. Later rows add to it only for
					// an emitente that is not a microempresa.
					if(!emitente.isMicroEmpresa()) {
						nfi.setVlrCredBaseSn(nfi.getVlrCredBaseSn().add(rs.getBigDecimal("I_VLR_CRED_BASE_SN")));
					}
					nfi.setVlrCredIcmsSn(nfi.getVlrCredIcmsSn().add(rs.getBigDecimal("I_VLR_CRED_ICMS_SN")));

					nfi.setVlrIcmsRet(nfi.getVlrIcmsRet().add(rs.getBigDecimal("I_VLR_ICMS_RET")));
					nfi.setVlrBaseIcmsRet(nfi.getVlrBaseIcmsRet().add(rs.getBigDecimal("I_VLR_BASE_ICMS_RET")));
					nfi.setVlrBaseCofins(nfi.getVlrBaseCofins().add(rs.getBigDecimal("I_VLR_BASE_COFINS")));
					nfi.setVlrCofins(nfi.getVlrCofins().add(rs.getBigDecimal("I_VLR_COFINS")));
					nfi.setVlrCustoGer(nfi.getVlrCustoGer().add(rs.getBigDecimal("I_VLR_CUSTO_GERENCIAL_TRANSF")));
					// The cost is replaced only by a positive value, so the last positive row
					// wins.
					if(rs.getBigDecimal("I_VLR_CUSTO_IT").compareTo(BigDecimal.ZERO) > 0) {
						nfi.setVlrPrcCusto(rs.getBigDecimal("I_VLR_CUSTO_IT"));
					}
					nfi.setVlrIcmsDesonerado(nfi.getVlrIcmsDesonerado().add(rs.getBigDecimal("I_VLR_ICMS_DESONERADO")));
					nfi.setVlrIcmsOP(nfi.getVlrIcmsOP().add(rs.getBigDecimal("I_VLR_ICMS_OP")));
					nfi.setVlrIcmsDiferimento(nfi.getVlrIcmsDiferimento().add(rs.getBigDecimal("I_VLR_ICMS_DIFERIMENTO"))); 					

					nfi.setVlrBaseFecop(nfi.getVlrBaseFecop().add(rs.getBigDecimal("I_VLR_BASE_FECOP")));
					nfi.setVlrBaseFecopSt(nfi.getVlrBaseFecopSt().add(rs.getBigDecimal("I_VLR_BASE_FECOP_ST")));
					nfi.setVlrBaseFecopStRet(nfi.getVlrBaseFecopStRet().add(rs.getBigDecimal("I_VLR_BASE_FECOP_ST_RET")));					
					nfi.setVlrFecop(nfi.getVlrFecop().add(rs.getBigDecimal("I_VLR_FECOP")));
					nfi.setVlrFecopSt(nfi.getVlrFecopSt().add(rs.getBigDecimal("I_VLR_FECOP_ST")));
					nfi.setVlrFecopStRet(nfi.getVlrFecopStRet().add(rs.getBigDecimal("I_VLR_FECOP_ST_RET")));

					nfi.setFlagOrigProdNfEnt(rs.getInt("I_FLAG_ORIG_PROD_NF_ENT") == 1);
					nfi.setVlrIcmsSubstituto(nfi.getVlrIcmsSubstituto().add(rs.getBigDecimal("I_VLR_ICMS_SUBSTITUTO")));					

					// Isento and outros take the latest row's value instead of being summed.
					nfi.setVlrIsento(rs.getBigDecimal("I_VLR_ISENTO_IT"));
					nfi.setVlrOutros(rs.getBigDecimal("I_VLR_OUTROS_IT"));
					
					// IBS/CBS values are summed only if the first row built the group. Rates, CST
					// and classification always come from that first row.
					if(nfi.getIbsCbs() != null) {
						nfi.getIbsCbs().setVlrBcIbsCbs(nfi.getIbsCbs().getVlrBcIbsCbs().add(rs.getBigDecimal("I_VLR_BC_IBS_CBS")));
						nfi.getIbsCbs().setVlrIbsUfDiferimento(nfi.getIbsCbs().getVlrIbsUfDiferimento().add(rs.getBigDecimal("I_VLR_IBS_UF_DIFERIMENTO")));
						nfi.getIbsCbs().setVlrIbsUfDevTrib(nfi.getIbsCbs().getVlrIbsUfDevTrib().add(rs.getBigDecimal("I_VLR_IBS_UF_DEV_TRIB")));
						nfi.getIbsCbs().setVlrIbsUf(nfi.getIbsCbs().getVlrIbsUf().add(rs.getBigDecimal("I_VLR_IBS_UF")));
						nfi.getIbsCbs().setVlrIbsMunDiferimento(nfi.getIbsCbs().getVlrIbsMunDiferimento().add(rs.getBigDecimal("I_VLR_IBS_MUN_DIFERIMENTO")));
						nfi.getIbsCbs().setVlrIbsMunDevTrib(nfi.getIbsCbs().getVlrIbsMunDevTrib().add(rs.getBigDecimal("I_VLR_IBS_MUN_DEV_TRIB")));
						nfi.getIbsCbs().setVlrIbsMun(nfi.getIbsCbs().getVlrIbsMun().add(rs.getBigDecimal("I_VLR_IBS_MUN")));
						nfi.getIbsCbs().setVlrIbs(nfi.getIbsCbs().getVlrIbs().add(rs.getBigDecimal("I_VLR_IBS")));
						nfi.getIbsCbs().setVlrCbsDiferimento(nfi.getIbsCbs().getVlrCbsDiferimento().add(rs.getBigDecimal("I_VLR_CBS_DIFERIMENTO")));
						nfi.getIbsCbs().setVlrCbsDevTrib(nfi.getIbsCbs().getVlrCbsDevTrib().add(rs.getBigDecimal("I_VLR_CBS_DEV_TRIB")));
						nfi.getIbsCbs().setVlrCbs(nfi.getIbsCbs().getVlrCbs().add(rs.getBigDecimal("I_VLR_CBS")));
					}
				}
				else { //caso contrário setando todos os valores;

					nfi.setLotes(new ArrayList<Lote>());				
					
					ConversaoEmbalagemItem cei = new ConversaoEmbalagemItem();
					cei.setQtItem(rs.getBigDecimal("I_QTDE_PROD"));
					cei.setQtApreDanfe(rs.getBigDecimal("I_APRES_EMB_CP"));
                    cei.setUsarDanfe(usarEmbDanfe);

					if(lotesEntrada != null && !lotesEntrada.isEmpty()){
						for (Lote l : lotesEntrada) {
							if(nfi.getCdProd() == l.getCodigoItem()){

								if(nfi.getLotes().contains(l)){
									List<Lote> lotesItem = (List<Lote>) nfi.getLotes();
									Lote get = lotesItem.get(lotesItem.indexOf(l));
									get.setQuantidade(get.getQuantidade() + l.getQuantidade());							
								} else {
									nfi.getLotes().add(l);
									//Adiciona este lote a conversão de embalagem apenas quando o lote tem a quantidade igual a do item.
									if(l.getQuantidade() == cei.getQtItem().intValue()) {
										cei.addLote(l);
									}
								}
							}
						}
					}

					nfi.getConversaoEmb().add(cei);					

					// The lookup code is padded to three positions. For a DANFE it combines origin
					// and CST as origem × 100 + CST, so origin 2 with CST 10 gives 210. For a
					// microempresa emitente the Simples Nacional situation code is used instead.
					TipoTributacaoConsulta ttc = new TipoTributacaoConsulta(tt, 
							Utils.padLeft(3, rs.getInt("I_CD_TRIB")));
					Tributacao tributacao = new Tributacao(rs.getInt("I_CD_TRIB"));					
					if (isDanfe) {					

						ttc = new TipoTributacaoConsulta(tt, 
								Utils.padLeft(3, (rs.getInt("I_ORIGEM") * 100) + rs.getInt("I_CD_TRIB")));

						tributacao = new Tributacao(Utils.padLeft(3, (rs.getInt("I_ORIGEM") * 100) + rs.getInt("I_CD_TRIB")));

						if(nf.getEmitente().isMicroEmpresa()) {
							ttc = new TipoTributacaoConsulta(tt, 
									Utils.padLeft(3, rs.getInt("I_CD_SIT_OPERA_SIMPLES_NACIO")));
							
							tributacao = new Tributacao(Utils.padLeft(3, rs.getInt("I_CD_SIT_OPERA_SIMPLES_NACIO")));
						}						
					} 

					nfi.setVlrBaseFecop(rs.getBigDecimal("I_VLR_BASE_FECOP"));
					nfi.setVlrBaseFecopSt(rs.getBigDecimal("I_VLR_BASE_FECOP_ST"));
					nfi.setVlrBaseFecopStRet(rs.getBigDecimal("I_VLR_BASE_FECOP_ST_RET"));					
					nfi.setVlrFecop(rs.getBigDecimal("I_VLR_FECOP"));
					nfi.setVlrFecopSt(rs.getBigDecimal("I_VLR_FECOP_ST"));
					nfi.setVlrFecopStRet(rs.getBigDecimal("I_VLR_FECOP_ST_RET"));  					

					nfi.setPercFecop(rs.getBigDecimal("I_PERC_FECOP"));
					nfi.setPercFecopSt(rs.getBigDecimal("I_PERC_FECOP_ST"));
					nfi.setPercFecopStRet(rs.getBigDecimal("I_PERC_FECOP_ST_RET"));  					

					nfi.setTributacao(tributacao);
					// listTrib is a HashSet, so each distinct consultation is looked up once after
					// the loop. This depends on TipoTributacaoConsulta equality.
					listTrib.add(ttc);

					// A zero control code falls back to the item's position among the distinct
					// items collected so far.
					if(rs.getInt("I_CD_CTR_IT") == 0){
						nfi.setSeqItem(items.size() + 1);
					} else {
						nfi.setSeqItem(rs.getInt("I_CD_CTR_IT"));
					}

					nfi.setCdEmp(rs.getInt("C_CD_EMP"));
					nfi.setCdFilial(rs.getInt("C_CD_FILIAL"));
					nfi.setDsProd(rs.getString("I_DS_PROD"));
					nfi.setUn(rs.getString("I_UNID"));
					nfi.setVlrIt(rs.getBigDecimal("I_VLR_PROD_UNIT"));
					nfi.setVlrTotalProd(rs.getBigDecimal("I_VLR_PROD_TOTAL").setScale(4, RoundingMode.HALF_EVEN));
					nfi.setPercDesc(rs.getBigDecimal("I_PERC_PROD_DESC"));
					nfi.setVlrDesc(rs.getBigDecimal("I_VLR_PROD_DESC"));
					nfi.setProdLiberado(rs.getInt("I_PROD_LIBERADO") == 1);	
					nfi.setFlagNaoCreditarImposto(rs.getInt("I_FLAG_NAO_CREDITAR_IMPOSTO") == 1);

					nfi.setVlrIsento(rs.getBigDecimal("I_VLR_ISENTO_IT"));				
					nfi.setVlrOutros(rs.getBigDecimal("I_VLR_OUTROS_IT"));
					nfi.setVlrOutrasDespesas(rs.getBigDecimal("I_VLR_OUTRAS_DESPESAS"));
					nfi.getVlrOutrasDespesas().setScale(2, RoundingMode.HALF_EVEN);

					nfi.setVlrBaseIcms(rs.getBigDecimal("I_VLR_PROD_BASE_ICMS"));
					nfi.setAliqIcms(rs.getBigDecimal("I_PERC_PROD_ICMS"));
					nfi.setVlrIcmsIt(rs.getBigDecimal("I_VLR_PROD_ICMS"));
					nfi.setVlrPmc(rs.getBigDecimal("I_VLR_PROD_PMC"));
					nfi.setVlrBaseSubs(rs.getBigDecimal("I_VLR_PROD_BASE_ST"));
					nfi.setVlrIcmsSubs(rs.getBigDecimal("I_VLR_PROD_ICMS_ST"));
					nfi.setVlrIpi(rs.getBigDecimal("I_VLR_PROD_IPI"));
					nfi.setPercIpi(rs.getBigDecimal("I_PERC_PROD_IPI"));
					nfi.setPercIva(rs.getBigDecimal("I_PERC_PROD_IVA_ST"));
					nfi.setTpProd(rs.getInt("I_TP_PROD"));
					nfi.setEan(rs.getString("I_CD_BARRA"));
					nfi.setPercReduBaseIcms(rs.getBigDecimal("I_PERC_PROD_RED_BASE_ICMS"));
					nfi.setPercReduBaseSubs(rs.getBigDecimal("I_PERC_PROD_RED_BASE_ST"));
					nfi.setVlrFreteIt(rs.getBigDecimal("I_VLR_PROD_FRETE"));
					nfi.setVlrBasePis(rs.getBigDecimal("I_VLR_BASE_PIS"));
					nfi.setVlrPis(rs.getBigDecimal("I_VLR_PIS"));
					nfi.setPercAliqPis(rs.getBigDecimal("I_PERC_ALIQ_PIS"));				

					nfi.setCdSitOperaSimplesNacio(rs.getInt("I_CD_SIT_OPERA_SIMPLES_NACIO"));					
					nfi.setModaliBaseIcms(rs.getInt("I_MODALI_BASE_ICMS"));
					nfi.setModaliBaseIcmsSubst(rs.getInt("I_MODALI_BASE_ICMS_SUBST"));

					nfi.setVlrCredBaseSn(rs.getBigDecimal("I_VLR_CRED_BASE_SN"));
					nfi.setVlrCredIcmsSn(rs.getBigDecimal("I_VLR_CRED_ICMS_SN"));

					nfi.setVlrIcmsRet(rs.getBigDecimal("I_VLR_ICMS_RET"));
					nfi.setVlrBaseIcmsRet(rs.getBigDecimal("I_VLR_BASE_ICMS_RET"));
					nfi.setVlrBaseCofins(rs.getBigDecimal("I_VLR_BASE_COFINS"));
					nfi.setVlrCofins(rs.getBigDecimal("I_VLR_COFINS"));
					nfi.setPercAliqCofins(rs.getBigDecimal("I_PERC_ALIQ_COFINS"));
					nfi.setQtIt(rs.getBigDecimal("I_QTDE_PROD"));
					nfi.setNcm(rs.getString("I_NCM"));
					nfi.setApresEmbCp(rs.getBigDecimal("I_APRES_EMB_CP"));
					nfi.setApresQtCp(rs.getBigDecimal("I_APRES_QT_CP"));
					nfi.setFlagIgnorarPmcSubst(rs.getInt("I_FLAG_IGNORAR_PMC_SUBST") == 1);
					nfi.setDtEnt(nf.getDtEntradaEst());
					nfi.setCtrPmc(rs.getInt("I_CTR_PMC") == 1);

					nfi.setFlagNaoGerarImposto(rs.getInt("I_FLAG_N_GERAR_DAR") == 1);

					nfi.setSubsTrib(rs.getInt("I_SUBS_TRIB") == 1);

					nfi.setSubsTribAnt(rs.getInt("I_SUBS_TRIB_ANT") == 1);

					nfi.setVlrDescFinan(rs.getBigDecimal("I_VLR_DESC_FINAN"));
					nfi.setPercDescFinan(rs.getBigDecimal("I_PERC_DESC_FINAN"));

					nfi.setVlrCustoGer(rs.getBigDecimal("I_VLR_CUSTO_GERENCIAL_TRANSF"));

					nfi.setFlagPermiteRessarcimentoIcms(rs.getInt("I_FLAG_PERMITE_RESSARCIMENTO_ICMS") == 1);

					nfi.setVlrCustoAcerto(rs.getBigDecimal("I_VLR_CUSTO_ACERTO"));

					nfi.setVlrIcmsDesonerado(rs.getBigDecimal("I_VLR_ICMS_DESONERADO"));
					nfi.setIcmsDesoneradoMotivo(rs.getInt("I_ICMS_DESONERADO_MOTIVO"));

					nfi.setAliqIcmsInterno(rs.getBigDecimal("I_PERC_PROD_ICMS_ST"));

					nfi.setPercDiferimento(rs.getBigDecimal("I_PERC_DIFERIMENTO"));

					nfi.setVlrIcmsOP(rs.getBigDecimal("I_VLR_ICMS_OP"));
					nfi.setVlrIcmsDiferimento(rs.getBigDecimal("I_VLR_ICMS_DIFERIMENTO"));

					nfi.setPercIcmsRet(rs.getBigDecimal("I_PERC_ICMS_RET"));

					nfi.setCdBenef(rs.getString("I_CD_BENEF"));
					nfi.setCdBenefRed(rs.getString("I_CD_BENEF_RED"));

					nfi.setVlrCustoProdOrig(rs.getBigDecimal("I_VLR_CUSTO_PROD_ORIG"));

					nfi.setVlrPrcCusto(rs.getBigDecimal("I_VLR_CUSTO_IT"));

					nfi.setCfop(0);

					// Only digits are kept, so "5.102" becomes 5102. If the result is empty or
					// does not parse, cfop stays 0 and cfopSaida is left unset. Only
					// NumberFormatException is caught here.
					try {
						nfi.setCfop(Integer.parseInt(rs.getString("I_CFOP").replaceAll("\\D", "")));
						nfi.setCfopSaida(Integer.parseInt(rs.getString("I_CFOP").replaceAll("\\D", "")));
					}catch(NumberFormatException e) {}

					nfi.setFlagOrigProdNfEnt(rs.getInt("I_FLAG_ORIG_PROD_NF_ENT") == 1);

					nfi.setVlrIcmsSubstituto(rs.getBigDecimal("I_VLR_ICMS_SUBSTITUTO"));
					nfi.setAbaterIcmsDesoneradoItem(rs.getInt("I_ABATER_ICMS_DESONERADO_ITEM"));
					
					// The IBS/CBS group is created only when both CST and classification are
					// non-empty. Otherwise the item keeps a null group, and the summing and
					// tributação lookup skip it.
					if(rs.getString("I_CST_IBS_CBS") != null && !rs.getString("I_CST_IBS_CBS").isEmpty() &&
							rs.getString("I_CLASS_TRIB_IBS_CBS") != null && !rs.getString("I_CLASS_TRIB_IBS_CBS").isEmpty()){
						NotaFiscalItemIbsCbs nfiIbsCbs = new NotaFiscalItemIbsCbs();
						nfiIbsCbs.setCstIbsCbs(rs.getString("I_CST_IBS_CBS"));
						nfiIbsCbs.setClassTribIbsCbs(rs.getString("I_CLASS_TRIB_IBS_CBS"));
						nfiIbsCbs.setVlrBcIbsCbs(rs.getBigDecimal("I_VLR_BC_IBS_CBS"));

						nfiIbsCbs.setPercIbsUf(rs.getBigDecimal("I_PERC_IBS_UF"));
						nfiIbsCbs.setPercIbsUfDiferimento(rs.getBigDecimal("I_PERC_IBS_UF_DIFERIMENTO"));
						nfiIbsCbs.setVlrIbsUfDiferimento(rs.getBigDecimal("I_VLR_IBS_UF_DIFERIMENTO"));
						nfiIbsCbs.setVlrIbsUfDevTrib(rs.getBigDecimal("I_VLR_IBS_UF_DEV_TRIB"));
						nfiIbsCbs.setPercIbsUfRed(rs.getBigDecimal("I_PERC_IBS_UF_RED"));
						nfiIbsCbs.setPercIbsUfRedEfet(rs.getBigDecimal("I_PERC_IBS_UF_RED_EFET"));
						nfiIbsCbs.setVlrIbsUf(rs.getBigDecimal("I_VLR_IBS_UF"));

						nfiIbsCbs.setPercIbsMun(rs.getBigDecimal("I_PERC_IBS_MUN"));
						nfiIbsCbs.setPercIbsMunDiferimento(rs.getBigDecimal("I_PERC_IBS_MUN_DIFERIMENTO"));
						nfiIbsCbs.setVlrIbsMunDiferimento(rs.getBigDecimal("I_VLR_IBS_MUN_DIFERIMENTO"));
						nfiIbsCbs.setVlrIbsMunDevTrib(rs.getBigDecimal("I_VLR_IBS_MUN_DEV_TRIB"));
						nfiIbsCbs.setPercIbsMunRed(rs.getBigDecimal("I_PERC_IBS_MUN_RED"));
						nfiIbsCbs.setPercIbsMunRedEfet(rs.getBigDecimal("I_PERC_IBS_MUN_RED_EFET"));
						nfiIbsCbs.setVlrIbsMun(rs.getBigDecimal("I_VLR_IBS_MUN"));
						nfiIbsCbs.setVlrIbs(rs.getBigDecimal("I_VLR_IBS"));

						nfiIbsCbs.setPercCbs(rs.getBigDecimal("I_PERC_CBS"));
						nfiIbsCbs.setPercCbsDiferimento(rs.getBigDecimal("I_PERC_CBS_DIFERIMENTO"));
						nfiIbsCbs.setVlrCbsDiferimento(rs.getBigDecimal("I_VLR_CBS_DIFERIMENTO"));
						nfiIbsCbs.setVlrCbsDevTrib(rs.getBigDecimal("I_VLR_CBS_DEV_TRIB"));
						nfiIbsCbs.setPercCbsRed(rs.getBigDecimal("I_PERC_CBS_RED"));
						nfiIbsCbs.setPercCbsRedEfet(rs.getBigDecimal("I_PERC_CBS_RED_EFET"));
						nfiIbsCbs.setVlrCbs(rs.getBigDecimal("I_VLR_CBS"));
						
						nfiIbsCbs.setCstReg(rs.getString("I_CST_REG"));
						nfiIbsCbs.setClassTribReg(rs.getString("I_CLASS_TRIB_REG"));						
						nfiIbsCbs.setPercEfetRegIbsUf(rs.getBigDecimal("I_PERC_EFET_REG_IBS_UF"));
						nfiIbsCbs.setVlrTribRegIbsUf(rs.getBigDecimal("I_VLR_TRIB_REG_IBS_UF"));
						nfiIbsCbs.setPercEfetRegIbsMun(rs.getBigDecimal("I_PERC_EFET_REG_IBS_MUN"));
						nfiIbsCbs.setVlrTribRegIbsMun(rs.getBigDecimal("I_VLR_TRIB_REG_IBS_MUN"));
						nfiIbsCbs.setPercEfetRegCbs(rs.getBigDecimal("I_PERC_EFET_REG_CBS"));
						nfiIbsCbs.setVlrTribRegCbs(rs.getBigDecimal("I_VLR_TRIB_REG_CBS"));
						
						nfi.setIbsCbs(nfiIbsCbs);
					}

					items.add(nfi);
				}				
			}while(rs.next());
			
			//Ajustando as quantidades que o indtotal é igual a 0
			ajustarItensIndTotalDiferentes(items);
			
			// Tributações are resolved only after all rows are read. The Simples Nacional flag
			// passed in requires both a microempresa emitente and CRT 1.
			List<Tributacao> tributacoes = new ArrayList<>();
			for (TipoTributacaoConsulta ttc : listTrib) {
				Tributacao tributacao = ud.getTributacao(ttc, nf.getEmitente().isMicroEmpresa() && nf.isNotaEmRegimeSimplesNacional());
				if(tributacao != null) {
					tributacoes.add(tributacao);
				}				
			}
			
			if(mo.getFlagMovOpNfeCpl() == 0) {

				for (NotaFiscalItem nfi : items) {			   
					// The divisor is quantity minus the quantity with indTotal zero. It relies on
					// ajustarItensIndTotalDiferentes having run first and must not be zero.
					if(nfi.getQt4media().compareTo(BigDecimal.ONE) > 0){
						nfi.setVlrIt(nfi.getVlrTotalProd().divide((nfi.getQtIt().subtract(nfi.getQtItIndTotalZero())), 8, RoundingMode.HALF_EVEN));							 
					}

					// Missing FECOP percentages are derived as whole numbers with HALF_EVEN. For
					// example, 1.50 on a base of 100.00 gives 2, and 2.50 on 100.00 also gives 2.
					// Existing positive percentages are kept.
					if(nfi.getVlrBaseFecop().compareTo(BigDecimal.ZERO) > 0 && 
					   nfi.getPercFecop().compareTo(BigDecimal.ZERO) <= 0){
						nfi.setPercFecop(nfi.getVlrFecop().multiply(BigDecimal.valueOf(100)).divide(nfi.getVlrBaseFecop(), 0, RoundingMode.HALF_EVEN));
					}
					if(nfi.getVlrBaseFecopSt().compareTo(BigDecimal.ZERO) > 0 && 
					   nfi.getPercFecopSt().compareTo(BigDecimal.ZERO) <= 0){
						nfi.setPercFecopSt(nfi.getVlrFecopSt().multiply(BigDecimal.valueOf(100)).divide(nfi.getVlrBaseFecopSt(), 0, RoundingMode.HALF_EVEN));
					}
					if(nfi.getVlrBaseFecopStRet().compareTo(BigDecimal.ZERO) > 0 && 
					   nfi.getPercFecopStRet().compareTo(BigDecimal.ZERO) <= 0){
						nfi.setPercFecopStRet(nfi.getVlrFecopStRet().multiply(BigDecimal.valueOf(100)).divide(nfi.getVlrBaseFecopStRet(), 0, RoundingMode.HALF_EVEN));
					}					

					if(nfi.getVlrTotalProd().compareTo(BigDecimal.ZERO) > 0){
						// The discount percentage uses scale 4: 15.00 on 300.00 gives 5.0000. The
						// financial discount is measured against total minus discount plus ICMS
						// ST. For example, 10.00 / (300.00 − 50.00 + 30.00) × 100 gives 3.5714.
						// The guard only requires total minus discount to be positive.
						nfi.setPercDesc(nfi.getVlrDesc().multiply(new BigDecimal(100)).divide(nfi.getVlrTotalProd(), 4, RoundingMode.HALF_EVEN));						

						if(nfi.getVlrTotalProd().subtract(nfi.getVlrDesc()).compareTo(BigDecimal.ZERO) > 0){
							nfi.setPercDescFinan(nfi.getVlrDescFinan().multiply(new BigDecimal(100)).divide(
									(nfi.getVlrTotalProd().subtract(nfi.getVlrDesc()).add(nfi.getVlrIcmsSubs())), 4, RoundingMode.HALF_EVEN));
						}
					}			

				}
			}
			
			for (NotaFiscalItem nfi : items) {
				// An item whose tributação was not found gets an error registered and a null
				// tributação, but processing continues. The nota can still be returned non-null,
				// so callers must check RegistryErro as well as the return value.
				if(tributacoes.contains(nfi.getTributacao())) {
					nfi.setTributacao(tributacoes.get(tributacoes.indexOf(nfi.getTributacao())));
				}
				else {
					RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO,
						String.format("Não encontrado o cadastro da tributação [%s][%s] para o produto [%s]", 
								tt.getColuna(), nfi.getTributacao(), nfi.getCdProd())));
					nfi.setTributacao(null);
				}
				
				if(nfi.getIbsCbs() != null) {
					// When no IBS/CBS tributação is found, the code is set to 0 rather than left
					// unset.
					TributacaoIbsCbs tributacao = ud.getTributacaoIbsCbs(nfi, mo);
					if(tributacao != null) {
						nfi.getIbsCbs().setCdTribIbsCbsVd(tributacao.getCdTribIbsCbs());
					} else {
						nfi.getIbsCbs().setCdTribIbsCbsVd(0);
					}					
				}
			}

			// When the nota's outras despesas exceed the sum over items, every item's value is
			// overwritten by a proration at scale 2, replacing the sums built above. Example:
			// 30.00 × 200.00 / 1000.00 = 6.00. A zero or negative nota product total registers an
			// error and returns null.
			if(mo.getFlagMovOpNfeCpl() == 0 && 
			   nf.getVlrOutros().compareTo(nf.getNotaFiscalItemTotal().getVlrTotalOutrasDespesasItem()) > 0) {
				for (NotaFiscalItem nfi : items) {
					if(nf.getVlrTotProd().compareTo(BigDecimal.ZERO) > 0) {
						nfi.setVlrOutrasDespesas(nf.getVlrOutros().multiply(nfi.getVlrTotalProd())
								.divide(nf.getVlrTotProd(), 2, RoundingMode.HALF_EVEN));
					} else {
						RegistryErro.setErrorForChave(hashCodeErro,
							new Erro(ECatalogoError.NAO_TRATAR_NOTA_COMPELMENTAR,
								String.format("Nota fiscal com o produto [%s] sem valor total de item", nfi)));
						return null;
					}					
				}
			}
		}
		return nf;
	}

}
