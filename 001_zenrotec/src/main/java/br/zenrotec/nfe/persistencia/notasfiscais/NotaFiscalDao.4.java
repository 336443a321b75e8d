package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.enums.EMoeda;
import br.zenrotec.nfe.core.enums.ETipoHistorico;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.Recebimento;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO {

	private void addSaidaNotaFiscal(NotaFiscal nf) throws RetornoException {
		
		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(conexao);
		EstoqueDao estoqueDao = new EstoqueDao(conexao);
		ContaReceberDao contaReceberDao = new ContaReceberDao(conexao);
		CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
		TratamentoNotaFiscal tp = new TratamentoNotaFiscal(conexao);
		DarDao darDao = new DarDao(conexao);
		UtilDao ud = new UtilDao(conexao);

		// Runs before addContro and add, so the item retained-ICMS values and any retained-ICMS
		// message are already on the note when its header is written.
		if(cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "FLAG_CTRL_ICMS_ST_RET", "1")) {			
			long startTimeLocal = System.currentTimeMillis();
			buscarCreditoIcms(nf);
			long endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para buscar os dados de credito de ICMS da pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
					(endTimeLocal - startTimeLocal) / 1000.0F));
		}
 
		long startTimeLocal = System.currentTimeMillis();
		saidaDao.addContro(nf);
		long endTimeLocal = System.currentTimeMillis();
		// Elapsed milliseconds are divided by 1000, so 1534 ms prints as [1.534] seconds.
		System.out.println(String.format("Tempo gasto para adicionar o controle de numeração para a pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
				(endTimeLocal - startTimeLocal) / 1000.0F));
		
		startTimeLocal = System.currentTimeMillis();
		saidaDao.add(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar o cabeçalho da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
				(endTimeLocal - startTimeLocal) / 1000.0F));
		
		tp.validaRegraCreditoIcmsSt(nf);
		
		if(nf.getDevolucaoNfeChaveReferencias() != null) {			
		
			Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias = nf.getDevolucaoNfeChaveReferencias();
			
			for(DevolucaoNfeChaveReferencia dncr : devolucaoNfeChaveReferencias) {
				// The note code is read from the credit document only after addContro and add have
				// run, so the references must stay below them.
				dncr.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
				saidaDao.addDevolucaoNfeChaveReferencia(dncr);
			}

		}
		
		startTimeLocal = System.currentTimeMillis();
		saidaDao.vincularDestino(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para vincular destino - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
				(endTimeLocal - startTimeLocal) / 1000.0F));
		
		startTimeLocal = System.currentTimeMillis();
		saidaDao.addItens(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar os itens da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
				(endTimeLocal - startTimeLocal) / 1000.0F));

		if(cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "HABILITAR_REFORMA_TRIBUTARIA", "1")) {				
			// When recalculation is off, no new IBS/CBS data is generated, but addItensIbsCbs
			// still writes whatever the items already carry.
			if (!nf.isNaoRecalcularImposto()) {
				startTimeLocal = System.currentTimeMillis();
				tp.gerarDadosIbsCbs(nf);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para buscar dados IBS e CBS da UFD_EST_PROD_TRIB_IBS_CBS - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
						(endTimeLocal - startTimeLocal) / 1000.0F));
			}
			
			startTimeLocal = System.currentTimeMillis();
			saidaDao.addItensIbsCbs(nf);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para gravar dados IBS e CBS da pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
					(endTimeLocal - startTimeLocal) / 1000.0F));
		}
		
		saidaDao.verificaNFVendaCalculoMediaF(nf);
		
		if (nf.isItemForDareDifal()) {
			startTimeLocal = System.currentTimeMillis();
			// The CD_DAR number must be reserved before addDareSaida, which receives it.
			int cdDar = ud.doReservarNumeracoes(nf, "EST_NF_SAI_DAR", "CD_DAR");
			endTimeLocal = System.currentTimeMillis();
			if (nf.getNotaSaida() != null) {
				System.out.println(String.format(
						"Tempo gasto para reservar CD_DAR da nota. Pré-fatura %d: [%.3f] segundos",
						nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0F));
			}
			
			startTimeLocal = System.currentTimeMillis();
			darDao.addDareSaida(nf, cdDar);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adição do DARE - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
					(endTimeLocal - startTimeLocal) / 1000.0F));
		}
		
		startTimeLocal = System.currentTimeMillis();
		saidaDao.addDebitoSubsTrib(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar débito de ST - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
				(endTimeLocal - startTimeLocal) / 1000.0F));
		
		startTimeLocal = System.currentTimeMillis();
		addLotesSaida(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar os lotes da nota- pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
				(endTimeLocal - startTimeLocal) / 1000.0F));
		
		startTimeLocal = System.currentTimeMillis();
		addReceitaItens(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adiconar as receitas da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
				(endTimeLocal - startTimeLocal) / 1000.0F));
		
		startTimeLocal = System.currentTimeMillis();
		estoqueDao.subtrairEstoque(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para subtrair estoque - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
				(endTimeLocal - startTimeLocal) / 1000.0F));
		
		if (nf.getNfeInfo() != null) {
			startTimeLocal = System.currentTimeMillis();
			saidaDao.addNfeLote(nf);
			saidaDao.addNfe(nf);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adicionar informações de NFe - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
					(endTimeLocal - startTimeLocal) / 1000.0F));
		}		
		/** Salva vinculo de entrada */
		if (nf.getCdNfToVinculo() != null && nf.getCdNfToVinculo().getValue() > 0) {
			saidaDao.vincNotaSaida(nf);
			/** Quando for devolução e não tiver itens vinculados */
			if (nf.getCdNfToVinculo().equals(ECdNfToVinculo.EST_NF_ENT_NF_SAI) && nf.getItemVinculoNota().isEmpty()) {
				saidaDao.vincularDevolucao(nf);
				saidaDao.addCreditoFornecedor(nf);
			}
		}
		/** Altera itens e grava credito fornecedor */
		if (!nf.getItemVinculoNota().isEmpty()) {
			addItensVunculadoEntrada(nf);
			saidaDao.addCreditoFornecedor(nf);
		}
		
		// A positive value marks a televendas sale. The value is later passed on as the order
		// code, cdOrc.
		int vendaTelevendas = saidaDao.getVendaTelevendas(nf);
		boolean isFaturamentoExterno = saidaDao.isFaturamentoExterno(vendaTelevendas);
		
		// Integration notes never link the order or create a pendência.
		if (!nf.isIntegracao()) {
			if (nf.getPedido() != null && nf.getPedido().getCdPed() > 0) {
				startTimeLocal = System.currentTimeMillis();
				NotaFiscalPedido pedido = nf.getPedido();
				pedido.setCdEmp(nf.getCdEmp());
				pedido.setCdFilial(nf.getCdFilial());
				pedido.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
				saidaDao.vincPedidoNotaSaida(pedido);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para vincular pré-fatura com a NF de Saída %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
						(endTimeLocal - startTimeLocal) / 1000.0F));
			}

			if (!isFaturamentoExterno) {
				startTimeLocal = System.currentTimeMillis();
				saidaDao.addPendencia(nf);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para adicionar pendência da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
						(endTimeLocal - startTimeLocal) / 1000.0F));
			}
		}
		
		// This company-level parameter, with no branch filter, takes precedence over the
		// televendas path even when a televendas sale exists.
		if (cpa.existeParamEquals(nf.getCdEmp(), "UTILIZA_INTEGRACAO_GERAR_PREFATURA", "1")) {
			gerarContasReceber(nf, contaReceberDao);
		} else if (!isFaturamentoExterno && (vendaTelevendas > 0 || !nf.getPagamentoTelevendas().isEmpty())) {
			startTimeLocal = System.currentTimeMillis();
			doGerarRecebimentoTelevendas(nf, contaReceberDao, saidaDao, vendaTelevendas);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adicionar recebimento televendas - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
					(endTimeLocal - startTimeLocal) / 1000.0F));
		} else {
			gerarContasReceber(nf, contaReceberDao);
		}

		if(Utils.saveXml) {			
			saidaDao.addXmlNota(nf);// grava o XML da nota
		}		
		
		// This check runs after every write above on the same connection, so the exception comes
		// after those records were sent. Faturamento externo is queried again here rather than
		// read from isFaturamentoExterno.
		if (vendaTelevendas > 0 && !saidaDao.isNotaPendenteEmissao(vendaTelevendas)
				&& !saidaDao.isFaturamentoExterno(vendaTelevendas)) {
			if (saidaDao.isEtapaValida(vendaTelevendas)) {
				startTimeLocal = System.currentTimeMillis();
				saidaDao.addNFVendaEtapaTelevendas(vendaTelevendas, nf.getCdUsu());
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para adicionar a etapa do televendas - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
						(endTimeLocal - startTimeLocal) / 1000.0F));
			} else {
				throw new RetornoException("Etapa do pedido no Televendas alterada por favor verifique.");
			}
		}
	}
	
	private void gerarContasReceber(NotaFiscal nf, ContaReceberDao contaReceberDao) throws RetornoException {
		// Receivables exist only when destOrig is 0 and geraDp is 1. Otherwise this method writes
		// nothing.
		if (nf.getMovimentoOperacao().getDestOrig() == 0 && nf.getMovimentoOperacao().getGeraDp() == 1) {
			// Faturas are generated only when none came with the note. If generation also yields
			// none, the client has no payment condition, and the whole note fails.
			if (nf.getFaturas() == null || nf.getFaturas().isEmpty()) {
				nf.addFaturas(contaReceberDao.gerarFaturas(nf));
				if (nf.getFaturas() == null || nf.getFaturas().isEmpty()) {
					throw new RetornoException("Condição de pagamento no cadastro de cliente não informado para geração de contas a receber automático.");
				}
			}
			
			long startTimeLocal = System.currentTimeMillis();
			doGravaFatura(nf);
			long endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para gerar contas a receber - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(),
					(endTimeLocal - startTimeLocal) / 1000.0F));
		}
	}

	private void doGerarRecebimentoTelevendas(NotaFiscal nf, ContaReceberDao contaReceberDao,
			NotaFiscalSaidaDao saidaDao, int cdOrc) throws RetornoException {

		boolean isVendaEcommerce = saidaDao.isVendaOrigemEcommerce(cdOrc);

		CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
		boolean teleGeraDupPagConvenio = cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(),
				"TELE_GERA_DUPLICATA_PAG_CONVENIO", "1");

		if (!nf.getPagamentoTelevendas().isEmpty()) {
			/* gera pendencia do CONVENIO */
			PagamentoTelevendas ptConvenio = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CONVENIO);
			if (ptConvenio != null)
				contaReceberDao.addPendenciaConvenio(nf, ptConvenio);

			/* gera pendencia do CREDIARIO ou gerar fatura */
			PagamentoTelevendas ptCrediario = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CREDIARIO);
			if (ptCrediario != null) {
				// Parameter "1" or a crediário document with immediate closing produces faturas
				// now. Otherwise only a crediário pendência is recorded.
				String alteraFluxo = cpa.getParamFilial(nf.getCdEmp(), nf.getCdFilial(), "ALTERA_FLUXO_NFE_GERAR_FINANCEIRO");
				if (alteraFluxo != null && alteraFluxo.equals("1"))
					nf.addFaturas(contaReceberDao.gerarFaturasCrediario(nf, ptCrediario));
				else if (ptCrediario.getDocumentoCrediario().isFechamentoImediato())
					nf.addFaturas(contaReceberDao.gerarFaturasCrediario(nf, ptCrediario));
				else
					contaReceberDao.addPendenciaCrediario(nf, ptCrediario);
			}

			/* gerar fatura de duplicatas */
			if (contaReceberDao.getPagamentoByMoeda(nf, EMoeda.DUPLICATA) != null) {
				List<PagamentoTelevendas> duplicatas = contaReceberDao.getPagamentosByMoedaLista(nf, EMoeda.DUPLICATA);

				for (PagamentoTelevendas pagamentoTV : duplicatas) {
					nf.addFaturas(contaReceberDao.gerarFaturasDuplicata(nf, pagamentoTV));
				}
			}
			
			/* gerar fatura de PBM */
			PagamentoTelevendas ptPbm = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.PBM);
			if (ptPbm != null) {
				nf.addFaturas(contaReceberDao.gerarFaturaPbm(nf, ptPbm));
			}

			/* se for ecommerce, gera fatura pra cartao */
			PagamentoTelevendas ptCartao = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CARTAO);
			// Card payments become faturas only for e-commerce sales.
			if (ptCartao != null && isVendaEcommerce) {
				nf.addFaturas(contaReceberDao.gerarFaturasCartao(nf, ptCartao));
			}

			/* gera fatura do saldo restante */
			if (nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio).compareTo(BigDecimal.ZERO) > 0) {
				nf.addFaturas(
						contaReceberDao.gerarFaturasRecebiveisPDV(nf,
								nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio),
								isVendaEcommerce));
				doGravaFatura(nf);
			} else if (!nf.getFaturas().isEmpty()) {
				doGravaFatura(nf);
			}

		} else {
			// With no televendas payments, the previous order's duplicatas are moved to this note.
			// Its code, number, value and issue date are copied onto each one before both inserts.
			Collection<DocumentoPagementoRecebimento> duplicatasPedidoAnterior = saidaDao
					.getDuplicatasPedidoAnterior(nf);

			if (!duplicatasPedidoAnterior.isEmpty()) {
				// preenche as duplicatas com os dados da nota
				for (DocumentoPagementoRecebimento dpr : duplicatasPedidoAnterior) {
					dpr.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
					dpr.setNrNf(nf.getCreditoNotaFiscal().getNrNf());
					dpr.setVlrNf(nf.getCreditoNotaFiscal().getVlrNf());
					dpr.setDtEmiNf(nf.getCreditoNotaFiscal().getDtEmiNf());
				}

				contaReceberDao.addRecebimentoDebitoNfSai(duplicatasPedidoAnterior);

				contaReceberDao.addRecebimentoDebitoNf(duplicatasPedidoAnterior);

			} else if (nf.getMovimentoOperacao().getDestOrig() == 0 && nf.getMovimentoOperacao().getGeraDp() == 1) {

				if (nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio).compareTo(BigDecimal.ZERO) > 0) {
					nf.addFaturas(contaReceberDao.gerarFaturasRecebiveisPDV(nf,
							nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio), isVendaEcommerce));
					doGravaFatura(nf);
				} else if (!nf.getFaturas().isEmpty()) {
					doGravaFatura(nf);
				}
			}
		}
	}

	private void doGravaFatura(NotaFiscal nf) throws RetornoException {
		ContaReceberDao contaReceberDao = new ContaReceberDao(conexao);

		if (nf.getFaturas() != null && !nf.getFaturas().isEmpty()) {
			
			Collection<DebitoCredito> faturas = nf.getFaturas();
			UtilDao ud = new UtilDao(conexao);
			
			// Every fatura gets the VENDAS history code and the credit document's bank. They are
			// all written as one Recebimento with the credit document as its only document.
			int cdHist = ud.getHitoricoByTipo(ETipoHistorico.VENDAS);
			for (DebitoCredito pc : faturas) {
				pc.setCdHist(cdHist);
				pc.setCdBc(nf.getCreditoNotaFiscal().getCdBc());
			}
			
			Recebimento r = new Recebimento();
			List<DocumentoPagementoRecebimento> c = new ArrayList<DocumentoPagementoRecebimento>();
			r.setCdEmp(nf.getCdEmp());
			r.setCdFilial(nf.getCdFilial());
			c.add(nf.getCreditoNotaFiscal());
			r.setDocumentos(c);
			r.setFaturas(faturas);
			
			contaReceberDao.addRecebimento(r, nf);
		}
	}
	
	private void buscarCreditoIcms(NotaFiscal nf) throws RetornoException {		

		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(conexao);
		UtilDao utilDao = new UtilDao(conexao);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		BigDecimal totalIcms = BigDecimal.ZERO; 
		BigDecimal totalBase = BigDecimal.ZERO;
		
		// cdEmp and cdFilial are set on every item before the credit lookup, which receives the
		// item alone.
		for (NotaFiscalItem item : itens) {
			item.setCdEmp(nf.getCdEmp());
			item.setCdFilial(nf.getCdFilial());
			
			if(item.getTributacao() != null && item.getTributacao().isFlagCtrlIcmsStRet()) {
				item.setCreditoIcmsST(saidaDao.getCreditoIcmsSubstTributaria(item));
				
				// With subsTribAnt 1, the item's retained values are replaced by its totals.
				if(item.getTributacao().getSubsTribAnt() == 1) {
					item.setVlrIcmsRet(item.getTotalIcmsRetido());
					item.setVlrBaseIcmsRet(item.getTotalBaseIcmsRetido());
				}
			}
			
			// Totals include every item, flagged or not, using whatever retained values each
			// already has.
			totalIcms = totalIcms.add(item.getVlrIcmsRet());
			totalBase = totalBase.add(item.getVlrBaseIcmsRet());
		}
		// The message is added only when the ICMS total is positive; a positive base alone adds
		// nothing.
		if (totalIcms.compareTo(BigDecimal.ZERO) > 0)
			utilDao.incluirMensagemIcmsRetido(nf, totalIcms, totalBase);
	}

	public void addLotesEntrada(NotaFiscal nf) throws RetornoException {
		NotaFiscalEntradaDao entradaDao = new NotaFiscalEntradaDao(conexao);

		entradaDao.addLotesSistema(nf); // grava lote sistema

		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem item : itens) {
			// Only items carrying lots are written. The system lot above is written once per note.
			if (item.getLotes() != null && !item.getLotes().isEmpty()) {
				entradaDao.addLotes(item);
			}
		}

	}

	public void addLotesSaida(NotaFiscal nf) throws RetornoException {
		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(conexao);

		saidaDao.addLotesSistema(nf); // grava lote sistema

		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem notaTribItem : itens) {
			// Unlike addLotesEntrada, every item is passed here, even one without lots.
			saidaDao.addLotes(notaTribItem);
		}

	}

}
