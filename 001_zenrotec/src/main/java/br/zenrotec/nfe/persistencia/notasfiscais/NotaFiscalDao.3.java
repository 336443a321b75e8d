package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoHistorico;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.intefaces.IProcessaGravaErroExtra;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;
import br.zenrotec.nfe.entidades.notasfiscais.Pedido;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.ValoresItem;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO {

	/**
	 * Metodo para gravar a nota fiscal de entrada
	 */
	private void addEntradaNotaFiscal(NotaFiscal nfe) throws RetornoException {
		// Every DAO below is built on the same conexao, so all writes for one entry note go
		// through one connection.
		NotaFiscalEntradaDao entradaDao = new NotaFiscalEntradaDao(conexao);
		EstoqueDao estoqueDao = new EstoqueDao(conexao);
		PedidoDao pedidoDao = new PedidoDao(conexao);
		ContaPagarDao contaPagarDao = new ContaPagarDao(conexao);
		UtilDao ud = new UtilDao(conexao);
		CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
		NotaFiscalTrasferenciaDao nftd = new NotaFiscalTrasferenciaDao(conexao);
		// Each step below is timed with currentTimeMillis and logged in seconds. The float cast
		// keeps the fraction, so 1234 ms prints as [1.234].
		long startTime;
		long endTime;
		// The numbering control is written before the header and before emitente and destinatario
		// are swapped. addContro sees the original roles, and every later step sees them
		// exchanged.
		if (nfe.isControlaNrNota()) {
			startTime = System.currentTimeMillis();
			entradaDao.addContro(nfe);
			endTime = System.currentTimeMillis();

			System.out.println(String.format("Tempo gasto para adicionar o controle de numeração para a NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
					((float) (endTime - startTime) / 1000)));

			Pessoa aux = nfe.getDestinatario();
			nfe.setDestinatario(nfe.getEmitente());
			nfe.setEmitente(aux);
		}
		// Copied before the header insert so that obs4 and obs5 are stored with it.
		// getObservacoes() must not be null on this path.
		if (nfe.isAdjucacaoIcms()) {
			Observacoes observacoes = nfe.getObservacoes();
			observacoes.setObs4(observacoes.getObs1());
			observacoes.setObs5(observacoes.getObs2());
		}
		// The steps after this read getCreditoNotaFiscal().getCdNf(), so the header has to be
		// written first.
		startTime = System.currentTimeMillis();
		entradaDao.add(nfe);
		endTime = System.currentTimeMillis();

		System.out.println(String.format("Tempo gasto para adicionar o cabeçalho da nota - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));

		if (nfe.isControlaNrNota()) {
			startTime = System.currentTimeMillis();
			entradaDao.addControEstNfEnt(nfe);
			endTime = System.currentTimeMillis();

			System.out.println(String.format("Tempo gasto para vinculo de controle de numeração de NFe com nota de entrada - NF de Entrada %d: [%.3f] segundos",
					nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));

			// A null collection skips the block. An empty one only logs a near-zero time.
			if (nfe.getDevolucaoNfeChaveReferencias() != null) {
				startTime = System.currentTimeMillis();
				Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias = nfe
						.getDevolucaoNfeChaveReferencias();
				for (DevolucaoNfeChaveReferencia dncr : devolucaoNfeChaveReferencias) {
					// Each reference is tied to this note's cdNf before it is stored.
					dncr.setCdNf(nfe.getCreditoNotaFiscal().getCdNf());
					entradaDao.addDevolucaoNfeChaveReferencia(dncr);
				}
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para cadastrar NR AUTORIZADOR - NF de Entrada %d: [%.3f] segundos",
						nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));
			}

			// Needs both the adjudicação flag and an outgoing note code above zero.
			if (nfe.isAdjucacaoIcms() && nfe.getCdNfSaida() > 0) {
				startTime = System.currentTimeMillis();
				entradaDao.addAdjudicacaoControle(nfe);
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para vincular NFs com adjudicação de ICMS - NF de Entrada %d: [%.3f] segundos",
						nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));
			}
			// getPedido() is not null-checked here, so it must be set whenever isControlaNrNota()
			// is true.
			if (nfe.getPedido().getCdPed() > 0) {
				startTime = System.currentTimeMillis();
				NotaFiscalPedido pedido = nfe.getPedido();
				pedido.setCdEmp(nfe.getCdEmp());
				pedido.setCdFilial(nfe.getCdFilial());
				pedido.setCdNf(nfe.getCreditoNotaFiscal().getCdNf());
				entradaDao.vincularPedido(pedido);
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para vincular NF com a Pre Fatura - NF de Entrada %d: [%.3f] segundos",
						nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));
			}
		}
		startTime = System.currentTimeMillis();
		entradaDao.vincularOrigem(nfe);
		endTime = System.currentTimeMillis();

		System.out.println(String.format("Tempo gasto para vincular origem destino - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
				((float) (endTime - startTime) / 1000)));
		startTime = System.currentTimeMillis();
		entradaDao.addItens(nfe);
		endTime = System.currentTimeMillis();

		System.out.println(String.format("Tempo gasto para gravar Itens da NF - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));
		// When isCte() is true, only the header, the origin link and the items are written. Taxes,
		// lots, cost, stock, payables and XML are all skipped.
		if (!nfe.isCte()) {
			startTime = System.currentTimeMillis();
			// setPisCofins fills the values on nfe that updatePisCofinsItens then writes, so this
			// order must stay.
			ud.setPisCofins(nfe);
			entradaDao.updatePisCofinsItens(nfe);
			endTime = System.currentTimeMillis();

			System.out.println(String.format("Tempo gasto para buscar PIS/COFINS - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));

			if (cpa.existeParamFilialEquals(nfe.getCdEmp(), nfe.getCdFilial(), "FLAG_CTRL_ICMS_ST_RET",
					"1")) {
				startTime = System.currentTimeMillis();
				entradaDao.addCreditoSubsTrib(nfe);
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para cadastrar controle de ICMS retido - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
						((float) (endTime - startTime) / 1000)));
			}

			// Lots are copied from the outgoing note only for a plain entry. addLotesEntrada below
			// runs in every case where isCte() is false.
			if (!nfe.isDanfe() && !nfe.isIntegracao() && !nfe.isAdjucacaoIcms() && !nfe.isControlaNrNota()) {
				Collection<Item> itens = nfe.getItens();
				startTime = System.currentTimeMillis();
				for (Item item : itens) {
					item.setLotes(ud.getLoteEstNfSai(nfe.getCdFilialNfSai(), nfe.getCdCtrDanfeProvisorio(), item.getCdProd()));
				}
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para buscar lotes dos produtos - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
						((float) (endTime - startTime) / 1000)));
			}
			startTime = System.currentTimeMillis();
			addLotesEntrada(nfe);
			endTime = System.currentTimeMillis();

			System.out.println(String.format("Tempo gasto para gravar lotes dos Itens na NF - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
					((float) (endTime - startTime) / 1000)));

			if (nfe.isIntegracao()) {
				startTime = System.currentTimeMillis();
				DanfeDao danfeDao = new DanfeDao(conexao);
				danfeDao.addDanfeFornValid(nfe);
				danfeDao.addDanfeFornValidFornValid(nfe);
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para vincular Danfe Validação - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
						((float) (endTime - startTime) / 1000)));
			}

			// Cost is updated only when tpTransa is 0. The group adjustment also needs tpMov 0 and
			// the branch parameter FLAG_NAO_AJUSTAR_CUSTO_GRUPO not equal to "1".
			if (nfe.getMovimentoOperacao().getTpTransa() == 0) {
				startTime = System.currentTimeMillis();
				estoqueDao.atualizarCusto(nfe);
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para atualizar Custo - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));

				if (nfe.getMovimentoOperacao().getTpMov() == 0 && !cpa.existeParamFilialEquals(nfe.getCdEmp(),
						nfe.getCdFilial(), "FLAG_NAO_AJUSTAR_CUSTO_GRUPO", "1", true)) {
					startTime = System.currentTimeMillis();
					estoqueDao.addNotaFiscalEntradaItemsGrupoEconomico(nfe);
					endTime = System.currentTimeMillis();

					System.out.println(String.format("Tempo gasto para atualizar Custo por Grupo - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
							((float) (endTime - startTime) / 1000)));
				}
			}
			if (nfe.isDanfe()) {
				// When entry without an order is allowed, these steps are skipped: the order
				// lookup, the order link, the missing-order error and the pre-entrada. Danfe
				// linking and cost recalculation below still run.
				if (!nfe.isFlagLiberaEntradaSemPedido()) {

					startTime = System.currentTimeMillis();
					ud.getPreEntrada(nfe);
					endTime = System.currentTimeMillis();

					System.out.println(String.format("Tempo gasto para buscar Pedido da Danfe - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
							((float) (endTime - startTime) / 1000)));

					// Falls back to the supplier order number only when getPreEntrada found no
					// order and nrPedForn is non-empty. The order object is replaced before the
					// lookup fills it.
					if ((nfe.getPedido() == null || nfe.getPedido().getCdPed() == 0) && null != nfe.getNrPedForn()
							&& !nfe.getNrPedForn().isEmpty()) {
						startTime = System.currentTimeMillis();
						nfe.setPedido(new NotaFiscalPedido());
						ud.getPedidoByCdPedForn(nfe);
						endTime = System.currentTimeMillis();

						System.out.println(String.format("Tempo gasto para buscar Pedido de Fornecedor - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
								((float) (endTime - startTime) / 1000)));
					}
					if (nfe.getPedido() != null && nfe.getPedido().getCdPed() > 0) {
						startTime = System.currentTimeMillis();
						setDadosPedido(nfe);
						pedidoDao.addNotaFiscalPedido(nfe.getPedido());
						// The order is read back after the link, so flagGerarCross is taken from
						// the stored record. Only the value 1 creates the cross-docking pendency.
						Pedido pedido = pedidoDao.getNotaFiscalPedido(nfe.getPedido());
						if (pedido.getFlagGerarCross() == 1) {
							pedidoDao.addPedidoPendenciaCrossDocking(nfe);
						}
						endTime = System.currentTimeMillis();

						System.out.println(String.format("Tempo gasto para vincular NF com pedido de compra - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
								((float) (endTime - startTime) / 1000)));

					} else if (!nfe.getEmitente().isFlagEntradaNFSemVincPedido()
							&& !nfe.getMovimentoOperacao().isFlagNaoExigePedidoCompras()) {
						// The missing order is registered under the note's error hash instead of
						// being thrown, so the entry keeps being written. The extra step records
						// the divergence only when it is given a connection.
						RegistryErro.setErrorForChave(nfe.getHashErro(),
								new Erro(ECatalogoError.MOV_EXIGE_PEDIDO_COMPRA,
										new IProcessaGravaErroExtra<DanfeProvisorioEtapa>() {
							@Override
							public void gravarErroExtra(IConexao conexao, DanfeProvisorioEtapa entidade)
									throws RetornoException {

								if (conexao != null) {
									DanfeProvisorioDao dpd = new DanfeProvisorioDao(conexao);
									dpd.addDivergenciaPedido(entidade);
								}

							}
						},
										String.format(
												"Movimentação [%s] exige pedido de compras, o qual não foi encontrado para o xped informado no danfe",
												nfe.getMovimentoOperacao())));
					}

					if (nfe.getCdCtrPreEntrada() > 0) {
						startTime = System.currentTimeMillis();
						PreEntradaDao preEntradaDao = new PreEntradaDao(conexao);
						preEntradaDao.addPreEntrada(nfe);
						endTime = System.currentTimeMillis();

						System.out.println(String.format(
								"Tempo gasto para vincular a nota fiscal de entrada a pre-entrada - NF de Entrada %d: [%.3f] segundos",
								nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));
					}
				}

				if (nfe.getCdCtrDanfeProvisorio() > 0) {
					startTime = System.currentTimeMillis();
					DanfeDao danfeDao = new DanfeDao(conexao);
					danfeDao.addDanfeProvisorio(nfe);
					danfeDao.addDanfeFornValidFornValid(nfe);
					danfeDao.addDanfeProvisorioDevolucao(nfe);
					endTime = System.currentTimeMillis();

					System.out.println(String.format("Tempo gasto para vincular a nota fiscal com a Danfe - NF de Entrada %d: [%.3f] segundos",
							nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));
				}

				startTime = System.currentTimeMillis();
				// Costs are recalculated in the database first and then copied back into the
				// items. An item with no result keeps its current values.
				doRecalcularCusto(nfe.getCdEmp(), nfe.getCdFilial(), nfe.getCreditoNotaFiscal().getCdNf());
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para calcular custo dos itens - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
						((float) (endTime - startTime) / 1000)));

				Collection<NotaFiscalItem> itensNf = nfe.getNotaFiscalItens();
				startTime = System.currentTimeMillis();
				for (NotaFiscalItem item : itensNf) {
					ValoresItem valores = ud.buscaCustoItem(nfe.getCdEmp(), nfe.getCdFilial(),
							nfe.getCreditoNotaFiscal().getCdNf(), item.getCdProd());
					if (valores != null) {
						item.setVlrPrcCusto(valores.getVlrPrcCusto());
						item.setVlrPrcCustoAnt(valores.getVlrCustoAntRecalc());
						item.setVlrDescFinan(valores.getVlrDescFinan());
						item.setVlrCustoGer(valores.getVlrCustoGer());
						item.setVlrBaseIcms(valores.getVlrBaseIcms());
						item.setVlrIcmsIt(valores.getVlrIcmsIt());
					}
				}
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para buscar valores de custo atualizados - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
						((float) (endTime - startTime) / 1000)));

			} else if (!nfe.isIntegracao() && !nfe.isAdjucacaoIcms() && !nfe.isControlaNrNota()) {
				startTime = System.currentTimeMillis();
				nftd.vincularNotaSaidaTransf(nfe);
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para vincular a nota fiscal com a Tansf. - NF de Entrada %d: [%.3f] segundos",
						nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));

			}
			if (nfe.getMovimentoOperacao().getDestOrig() == 1 && nfe.getMovimentoOperacao().getGeraDpPg() == 1
					&& !nfe.getEmitente().isFlagIgnorarGeraFinan()) {
				// Invoices are generated only when the note brought none and the emitter allows
				// it. If generation still yields none, the exception aborts after the earlier
				// writes of this method were already sent on this connection.
				if ((nfe.getFaturas() == null || nfe.getFaturas().isEmpty()) && nfe.getEmitente().isFlagGeraPagarNfe()) {
					startTime = System.currentTimeMillis();
					nfe.addFaturas(contaPagarDao.gerarFaturas(nfe));
					endTime = System.currentTimeMillis();

					System.out.println(String.format("Tempo gasto para gerar faturas - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
							((float) (endTime - startTime) / 1000)));

					if (nfe.getFaturas() == null || nfe.getFaturas().isEmpty()) {
						throw new RetornoException(
								"Xml sem contas a pagar e condição de pagamento no cadastro fornecedor não informado para geração de contas a pagar automático.");
					}
				}
				if (nfe.getFaturas() != null && !nfe.getFaturas().isEmpty()) {
					Collection<DebitoCredito> faturas = nfe.getFaturas();
					startTime = System.currentTimeMillis();
					// History and bank are looked up once for all invoices. A bank already set on
					// an invoice is kept, and only a zero bank is replaced.
					int cdHist = ud.getHitoricoByTipo(ETipoHistorico.COMPRAS);
					int cdBc = ud.buscarCdBcPorFilial(nfe.getCdFilial());
					for (DebitoCredito pc : faturas) {
						pc.setCdHist(cdHist);
						if (pc.getCdBc() == 0) {
							pc.setCdBc(cdBc);
						}
					}
					Pagamento p = new Pagamento();
					List<DocumentoPagementoRecebimento> c = new ArrayList<DocumentoPagementoRecebimento>();
					p.setCdEmp(nfe.getCdEmp());
					p.setCdFilial(nfe.getCdFilial());
					// The payment carries the note's credit record as its only document.
					c.add(nfe.getCreditoNotaFiscal());
					p.setDocumentos(c);
					p.setFaturas(faturas);
					contaPagarDao.addPagamento(p);
					endTime = System.currentTimeMillis();

					System.out.println(String.format("Tempo gasto para gravar contas a receber (faturas) - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
							((float) (endTime - startTime) / 1000)));
				}
			}
			if (nfe.isExisteServico()) {
				startTime = System.currentTimeMillis();
				contaPagarDao.addPagamentoImposto(nfe);
				endTime = System.currentTimeMillis();

				System.out.println(String
						.format("Tempo gasto para gravar rentenção de impostos da nota fiscal - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));
			}
			// Cost validation runs after the recalculated costs are in place and before stock is
			// adjusted.
			if (nfe.getMovimentoOperacao().getTpMovOpTransa() == 0 && nfe.getMovimentoOperacao().isCalcCustoMedio()
					&& !nfe.getMovimentoOperacao().isFlagNaoAnalisarCustoNaEntrada()
					&& !nfe.isFlagNaoBarrarErrosNotaFiscal()) {
				startTime = System.currentTimeMillis();
				validarVendaCusto(nfe);
				endTime = System.currentTimeMillis();

				System.out.println(String.format("Tempo gasto para validar custo dos itens - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
						((float) (endTime - startTime) / 1000)));
			}
			startTime = System.currentTimeMillis();
			estoqueDao.adicionarEstoque(nfe);
			endTime = System.currentTimeMillis();

			System.out.println(String.format("Tempo gasto para ajusta estoque e custo - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
					((float) (endTime - startTime) / 1000)));

			doEnviarNotaIntegracaoManufatura(nfe);

			startTime = System.currentTimeMillis();
			entradaDao.addItensIbsCbs(nfe);
			endTime = System.currentTimeMillis();

			System.out.println(String.format("Tempo gasto para gravar Itens IBS/CBS da NF - NF de Entrada %d: [%.3f] segundos", nfe.getCreditoNotaFiscal().getNrNf(),
					((float) (endTime - startTime) / 1000)));
			// The lote record is written before the NFe record. Both are skipped when getNfeInfo()
			// is null.
			if (nfe.getNfeInfo() != null) {
				startTime = System.currentTimeMillis();
				entradaDao.addNfeLote(nfe);
				entradaDao.addNfe(nfe);
				endTime = System.currentTimeMillis();

				System.out
						.println(String.format("Tempo gasto para adicionar informações de NFe - NF de Entrada %d: [%.3f] segundos"
								, nfe.getCreditoNotaFiscal().getNrNf(), ((float) (endTime - startTime) / 1000)));
			}
			// Controlled by the static Utils.saveXml flag rather than by anything on the note.
			if (Utils.saveXml) {
				entradaDao.addXmlNota(nfe);
			}
		}
	}
}
