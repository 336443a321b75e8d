package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.enums.EMoeda;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoHistorico;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.enums.ETipoTributacao;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.intefaces.IProcessaGravaErroExtra;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.TipoTributacaoConsulta;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.ConversaoEmbalagemItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.ItemApresentacao;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NaturezaOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemIbsCbs;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemTotal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.Pedido;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Recebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.TributacaoIbsCbs;
import br.zenrotec.nfe.entidades.notasfiscais.ValoresItem;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.utils.Util4Parse;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.CNP;
import br.zenrotec.util.Utils;
import com.zenrotec.nf.server.icms.GerarImposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Persists fiscal notes. It loads both parties, validates the note, reserves its numbering, and
 * inserts it as an entrada or a saída.
 */
public class NotaFiscalDao extends ObjetoDAO {

    public NotaFiscalDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Validates the note data by default.
     */
    public boolean addNotaFiscal(NotaFiscal nf) throws RetornoException {
        return addNotaFiscal(nf, true);
    }

    /**
     * Returns true when the note was numbered and inserted. Returns false when an error is
     * registered under its hash key, in which case nothing is reserved or inserted.
     */
    public boolean addNotaFiscal(NotaFiscal nf, boolean validarDados) throws RetornoException {
        MovimentoOperacao movimentoOperacao = nf.getMovimentoOperacao();

        UtilDao utilDao = new UtilDao(conexao);
        
        // :: Carrega dados das pessoas da nota
        long startTimeLocal = System.currentTimeMillis();
        utilDao.setDadosPessoas(nf);
        
        long endTimeLocal = System.currentTimeMillis();
        if (nf.getNotaSaida() != null) {
            // Milliseconds divided by 1000F give seconds, e.g. 1250 ms prints as [1.250]. The line
            // is logged only for notes with a notaSaida, since its CdPed labels the output.
            System.out.println(String.format("Tempo gasto para obtenção dos dados das pessoas da nota. Pré-fatura %d: [%.3f] segundos",
                    nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
        }

        // :: Valida os dados da nota conforme o tipo de movimento
        if (movimentoOperacao.getFlagMovOpNfeCpl() != 1 && movimentoOperacao.getTpMov() != 58) {
            // :: Inicia o monitoramento do tempo gasto
            startTimeLocal = System.currentTimeMillis();

            // :: Valida os dados da nota
            if (validarDados) {
                // Reached only when flagMovOpNfeCpl is not 1 and tpMov is not 58. With
                // validarDados false the check is skipped, but the elapsed time is still logged.
                validarDadosNota(nf);
            }

            // :: Verifica o tempo que foi gasto
            endTimeLocal = System.currentTimeMillis();
            if (nf.getNotaSaida() != null) {
                System.out.println(String.format("Tempo gasto para validar os dados dados da nota. Pré-fatura %d: [%.3f] segundos",
                        nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
            }
        }

        // :: Se não houve erro ao gerar a nota fiscal, então gera a numeração e grava o registro
        if (!RegistryErro.isErrorForChave(nf.getHashErro())) {
            // Numbering is reserved only when no error is registered under the note's hash key. A
            // failed validation therefore returns false before any NR_NF, CD_NF or CD_NFE_LOTE is
            // consumed. A tpMovOpTransa of 0 takes the entrada path; any other value is treated as
            // saída.
            if (nf.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                /**
                 * Grava a nota no sistema >> NOTA DE ENTRADA <<
                 */
                // :: Atualiza o valor do ICMS Retido conforme foi calculado
                if (nf.isFlagIcmsRetidoCalculado()) {
                    // Runs before the insert, so each item stored carries the retained ICMS base
                    // and value calculated in its impostoItem. Items without an impostoItem keep
                    // the values they already had.
                    Collection<Item> itens = nf.getItens();
                    for (Item item : itens) {
                        Imposto impostoItem = item.getImpostoItem();
                        if (impostoItem != null) {
                            item.setVlrBaseIcmsRet(impostoItem.getVlrBaseIcmsRetido());
                            item.setVlrIcmsRet(impostoItem.getVlrIcmsRetido());
                        }
                    }
                }

                // :: Reserva NR_NF somente se tiver configurado para tanto
                if (nf.isControlaNrNota() && !nf.isCte()) {
                    startTimeLocal = System.currentTimeMillis();
                    // Reserved only when the note controls its own numbering and is not a CT-e.
                    // Otherwise the entrada is inserted with whatever NR_NF creditoNotaFiscal
                    // already holds.
                    nf.getCreditoNotaFiscal().setNrNf(utilDao.doReservarNumeracoes(nf, "EF_NF_CTR_NR", "NR_NF"));
                    endTimeLocal = System.currentTimeMillis();
                    // This timing prints even when the note has no notaSaida, because it is
                    // labelled with the reserved NR_NF rather than a CdPed.
                    System.out.println(String.format("Tempo gasto para adicionar o controle de numeração para a NF de Entrada %d: [%.3f] segundos",
                            nf.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal) / 1000F));
                }

                // :: Reseva o número do CdNfeLote
                if (nf.getNfeInfo() != null) {
                    // CD_NFE_LOTE is reserved only for notes that have NfeInfo, in both the
                    // entrada and saída paths.
                    startTimeLocal = System.currentTimeMillis();

                    // :: Código do lote de envio
                    nf.getNfeInfo().setCdNfeLote(utilDao.doReservarNumeracoes(nf, "EST_NFE_LOTE", "CD_NFE_LOTE"));

                    endTimeLocal = System.currentTimeMillis();
                    if (nf.getNotaSaida() != null) {
                        System.out.println(String.format("Tempo gasto para reservar CD_NFE_LOTE da nota. NF de Entrada %d: [%.3f] segundos",
                                nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
                    }
                }

                // :: Insere a nota fiscal de entrada
                addEntradaNotaFiscal(nf);
            } else {
                /**
                 * Grava a nota no sistema >> NOTA DE SAÍDA <<
                 */
                // :: Reserva o número da nota
                startTimeLocal = System.currentTimeMillis();
                // Saída always reserves NR_NF from the same control table as the entrada path,
                // whatever isControlaNrNota says. It also reserves CD_NF from EST_NF_SAI, which
                // the entrada path never does.
                nf.getCreditoNotaFiscal().setNrNf(utilDao.doReservarNumeracoes(nf, "EF_NF_CTR_NR", "NR_NF"));
                endTimeLocal = System.currentTimeMillis();
                if (nf.getNotaSaida() != null) {
                    System.out.println(String.format("Tempo gasto para reservar Número da nota. Pré-fatura %d: [%.3f] segundos",
                            nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
                }

                // :: Reserva o valor do CD_NF
                startTimeLocal = System.currentTimeMillis();

                // :: Código da nota constante no sistema
                nf.getCreditoNotaFiscal().setCdNf(utilDao.doReservarNumeracoes(nf, "EST_NF_SAI", "CD_NF"));

                endTimeLocal = System.currentTimeMillis();
                if (nf.getNotaSaida() != null) {
                    System.out.println(String.format("Tempo gasto para reservar CD_NF da nota. Pré-fatura %d: [%.3f] segundos",
                            nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
                }

                // :: Reseva o número do CdNfeLote
                if (nf.getNfeInfo() != null) {
                    startTimeLocal = System.currentTimeMillis();

                    // :: Código do lote de envio
                    nf.getNfeInfo().setCdNfeLote(utilDao.doReservarNumeracoes(nf, "EST_NFE_LOTE", "CD_NFE_LOTE"));

                    endTimeLocal = System.currentTimeMillis();
                    if (nf.getNotaSaida() != null) {
                        System.out.println(String.format("Tempo gasto para reservar CD_NFE_LOTE da nota. Pré-fatura %d: [%.3f] segundos",
                                nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000F));
                    }
                }

                // :: Insere a nota fiscal de saída
                addSaidaNotaFiscal(nf);
            }

            // :: Retorna sucesso
            return true;
        }

        // :: Retorna falha
        return false;
    }

    public void setDestinatarioRemetenteCliente(Pessoa destinatario) throws RetornoException {
        new UtilDao(conexao).setDestinatarioRemetenteCliente(destinatario);
    }

    public void setDestinatarioRemetenteFornecedor(Pessoa destinatario) throws RetornoException {
        new UtilDao(conexao).setDestinatarioRemetenteFornecedor(destinatario);
    }

    public void setDestinatarioRemetenteEmitenteFilial(Pessoa destinatario) throws RetornoException {
        new UtilDao(conexao).setDestinatarioRemetenteEmitenteFilial(destinatario);
    }

    /**
     * Data access and validation for incoming fiscal notes. Validation problems are recorded in
     * RegistryErro under the note's error hash rather than thrown, so one pass can report several of
     * them.
     */

	/**
	 * Valida os dados da nota fiscal 
	 * @param nfe
	 * @throws RetornoException
	 */
	private void validarDadosNota(NotaFiscal nfe) throws RetornoException
	{
		Pessoa destinatario = null;
		Pessoa emitente = null;
		Pessoa transportadora = null;

		PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
		
		destinatario = nfe.getDestinatario(); 
		emitente = nfe.getEmitente();
		
		if(nfe.getTransportadora() != null)
		{
			Transportadora trasp = nfe.getTransportadora();
			transportadora = trasp.getTransportadora();
		}

		// The document checks form an else-if chain. Only the first invalid CPF/CNPJ is recorded,
		// and item, total and invoice validation run only when all documents pass.
		if(!CNP.isValid(destinatario.getCnpj()))
		{
			RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.BASICO_CPF_INVALIDO, "CPF/CNPJ do destinatário inválido"));
		}
		else if(!CNP.isValid(emitente.getCnpj()))
		{
			RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.BASICO_CPF_INVALIDO, "CPF/CNPJ do emitente inválido"));
		}
		else if(transportadora != null && transportadora.getCnpj() != null && !"".equals(transportadora.getCnpj().trim()) && !CNP.isValid(transportadora.getCnpj()))
		{
			RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.BASICO_CPF_INVALIDO, "CPF/CNPJ do transportadora inválido"));
		}
		else
		{
			// Item and total checks are optional per note. The invoice check further down still
			// runs when they are turned off.
			if(nfe.isValidaCabecalhoItens())
			{
				this.validarDadosItem(nfe);
				
				// Operation type 25 skips every header-versus-items total comparison below.
				if(nfe.getMovimentoOperacao().getTpMov() != 25)
				{
					
					NotaFiscalItemTotal fiscalItemTotal = nfe.getNotaFiscalItemTotal();
					Icms icms = nfe.getIcms();
		
					// Valida total do produtos X total itens  
					BigDecimal diferenca = nfe.getVlrTotProd().subtract(fiscalItemTotal.getVlrTotalItem()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total dos Produtos divergente do valor total do(s) item(ns)").append("\n");
						sb.append("Valor total produto nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrTotProd())).append("\n");
						sb.append("Valor total produto itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalItem())).append("\n");
						sb.append("Diferença ..................: ").append(Utils.formatoNR.get().format(diferenca));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_PRODUDO, sb.toString(), true));
					}
					
					// Valida total da base ICMS 
					diferenca = icms.getVlrBaseIcms().subtract(fiscalItemTotal.getVlrTotalBaseIcmsItem()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de Base ICMS divergente do valor total de Base ICMS do(s) item(ns)").append("\n");
						sb.append("Valor total Base ICMS nota ...: ").append(Utils.formatoNR.get().format(icms.getVlrBaseIcms())).append("\n");
						sb.append("Valor total Base ICMS itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalBaseIcmsItem())).append("\n");
						sb.append("Diferença ....................: ").append(Utils.formatoNR.get().format(diferenca));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_BASE_ICMS, sb.toString(), true));
					}
	
					// Valida total ICMS 
					diferenca = icms.getVlrIcms().subtract(fiscalItemTotal.getVlrTotalIcmsItItem()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de ICMS divergente do valor total de ICMS do(s) item(ns)").append("\n");
						sb.append("Valor total ICMS nota ...: ").append(Utils.formatoNR.get().format(icms.getVlrIcms())).append("\n");
						sb.append("Valor total ICMS itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalIcmsItItem())).append("\n");
						sb.append("Diferença ...............: ").append(Utils.formatoNR.get().format(diferenca));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_ICMS, sb.toString(), true));
					}
	
					// Valida total Base ICMS Substituição 
					diferenca = icms.getVlrBaseIcmsSubs().subtract(fiscalItemTotal.getVlrTotalBaseSubsItem()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de Base ICMS Subst. divergente do valor total de Base ICMS Subst. do(s) item(ns)").append("\n");
						sb.append("Valor total Base ICMS Subst nota ...: ").append(Utils.formatoNR.get().format(icms.getVlrBaseIcmsSubs())).append("\n");
						sb.append("Valor total Base ICMS Subst itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalBaseSubsItem())).append("\n");
						sb.append("Diferença ..........................: ").append(Utils.formatoNR.get().format(diferenca));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_BASE_ICMS_SUBS, sb.toString(), true));
					}
	
					// Valida total ICMS Substituição
					diferenca = icms.getVlrIcmsSubs().subtract(fiscalItemTotal.getVlrTotalIcmsSubsItem()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de ICMS Subst. divergente do valor total de ICMS Subst. do(s) item(ns)").append("\n");
						sb.append("Valor total ICMS Subst nota ...: ").append(Utils.formatoNR.get().format(icms.getVlrIcmsSubs())).append("\n");
						sb.append("Valor total ICMS Subst itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalIcmsSubsItem())).append("\n");
						sb.append("Diferença .....................: ").append(Utils.formatoNR.get().format(diferenca));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_ICMS_SUBS, sb.toString(), true));
					}
					
					// Valida total de FRETE
					diferenca = nfe.getVlrFrete().subtract(fiscalItemTotal.getVlrTotalFreteItItem()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de Frete divergente do valor total de Frete do(s) item(ns)").append("\n");
						sb.append("Valor total Frete nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrFrete())).append("\n");
						sb.append("Valor total Frete itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalFreteItItem())).append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(diferenca));
						
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_FRETE, sb.toString(), true));
					}

					// Valida total IPI 
					diferenca = nfe.getVlrIpi().subtract(fiscalItemTotal.getVlrTotalIpiItem()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de IPI divergente do valor total de IPI do(s) item(ns)").append("\n");
						sb.append("Valor total IPI nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrIpi())).append("\n");
						sb.append("Valor total IPI itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalIpiItem())).append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(diferenca));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_IPI, sb.toString(), true));
					}
					
					// Valida total de Outros
					diferenca = nfe.getVlrOutros().subtract(fiscalItemTotal.getVlrTotalOutrasDespesasItem()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de Outras despesasas divergente do valor total de Outras despesasas do(s) item(ns)").append("\n");
						sb.append("Valor total Outras despesasas nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrOutros())).append("\n");
						sb.append("Valor total Outras despesasas itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalOutrasDespesasItem())).append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(diferenca));
						
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_OUTROS, sb.toString(), true));
					}

					// Valida total FECOP Subt.
					diferenca = nfe.getVlrFecopSt().subtract(fiscalItemTotal.getVlrTotalFecopSt()).abs();
					if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de FECOP Subt. divergente do valor total de FECOP Subt. do(s) item(ns)").append("\n");
						sb.append("Valor total FECOP Subt. nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrFecopSt())).append("\n");
						sb.append("Valor total FECOP Subt. itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalFecopSt())).append("\n");
						sb.append("Diferença ......................: ").append(Utils.formatoNR.get().format(diferenca));
						
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_OUTROS, sb.toString(), true));
					}

					// Valida o total da nota 
					BigDecimal vlrTotalCalculado = icms.getVlrIcmsSubs().add(nfe.getVlrTotProd()).add(nfe.getVlrFrete()).add(nfe.getVlrOutros()).add(nfe.getVlrIpi()).add(nfe.getVlrFecopSt()).subtract(nfe.getVlrDesc());
					// Operation type 66 takes the ST ICMS back out, so the example above becomes
					// 1130.
					if(nfe.getMovimentoOperacao().getTpMov() == 66)
					{
						vlrTotalCalculado = vlrTotalCalculado.subtract(icms.getVlrIcmsSubs());
					}
					diferenca = cnf.getVlrNf().subtract(vlrTotalCalculado).abs();
	
					// Subtrai o valor de ICMS desonerado dos itens (TODOS ITENS)
					BigDecimal diffNFItensTodosItens = diferenca.subtract(fiscalItemTotal.getVlrTotalDesoneracao()).abs();
	
					// Subtrai o valor de ICMS desonerado dos itens (APENAS ITENS CHEDADOS)
					BigDecimal diffNFItensApenasChecados = diferenca.subtract(fiscalItemTotal.getVlrTotalDesoneracaoChecado()).abs();
										
					// Only here is the waived-ICMS flag set. It stays 1 when the note total
					// matches without deducting waived ICMS and drops to 0 otherwise, whether or
					// not an error follows.
					if(nfe.getMovimentoOperacao().getTpMovOpTransa() == 0)
					{
						nfe.setFlagNaoAbaterIcmsDesonerado(1);

						if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
						{
							nfe.setFlagNaoAbaterIcmsDesonerado(0);
							
							// The error is raised unless the gap closes after deducting all items'
							// waived ICMS. When any item is checked, it must also close after
							// deducting only the checked items' amount.
							if(diffNFItensTodosItens.compareTo(nfe.getVlrTotalDifEntrada()) > 0 || (fiscalItemTotal.getTotalItensDesoneradosChecado() > 0 && diffNFItensApenasChecados.compareTo(nfe.getVlrTotalDifEntrada()) > 0))
							{
								StringBuilder sb = new StringBuilder();
								sb.append("Valor total da Nota divergente do somatório do(s) Produto(s)").append("\n");
								sb.append("Valor total Nota ...: ").append(Utils.formatoNR.get().format(cnf.getVlrNf())).append("\n");
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.get().format(vlrTotalCalculado)).append("\n");
	
								sb.append("Valor total ICMS desonerado ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalDesoneracao())).append("\n");
								sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(diferenca));
								
								RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, sb.toString(), true));
							}
						}
					}
					else
					{
						// Valida o total da nota X total itens
						if(diferenca.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
						{
							// Without the waived-ICMS discount option, any gap beyond the
							// tolerance is an error. No waived-ICMS deduction is tried.
							if(!nfe.isAplicarDescontoIcmsDesoneradoTotalNf())
							{
								StringBuilder sb = new StringBuilder();
								sb.append("Valor total da Nota divergente do somatório do(s) Produto(s)").append("\n");
								sb.append("Valor total Nota ...: ").append(Utils.formatoNR.get().format(cnf.getVlrNf())).append("\n");
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.get().format(vlrTotalCalculado)).append("\n");

								sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(diferenca));
								
								RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, sb.toString(), true));
							}
							else if(diffNFItensTodosItens.compareTo(nfe.getVlrTotalDifEntrada()) > 0 || (fiscalItemTotal.getTotalItensDesoneradosChecado() > 0 && diffNFItensApenasChecados.compareTo(nfe.getVlrTotalDifEntrada()) > 0))
							{
								StringBuilder sb = new StringBuilder();
								sb.append("Valor total da Nota divergente do somatório do(s) Produto(s)").append("\n");
								sb.append("Valor total Nota ...: ").append(Utils.formatoNR.get().format(cnf.getVlrNf())).append("\n");
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.get().format(vlrTotalCalculado)).append("\n");

								sb.append("Valor ICMS desonerado ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalDesoneracao())).append("\n");
								sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(diferenca));
		
								RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, sb.toString(), true));
							}
						}
					}
				}
			}

			// The invoice check runs only for DANFE notes whose issuer is not flagged to skip
			// financial generation.
			if(nfe.isDanfe() && !nfe.getEmitente().isFlagIgnorarGeraFinan())
			{
				this.validaFatura(nfe);
			}
		}
	}

	/**
	 * Altera o custo do produto
	 * @param notaFiscal
	 * @throws RetornoException
	 */
	private void updateCustoItem(NotaFiscal notaFiscal) throws RetornoException
	{
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		Collection<NotaFiscalItem> items = notaFiscal.getNotaFiscalItens();
		
		try
		{
			Connection connection = conexao.getConexaoPrincipal();
			
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE [DBO].[EST_NF_ENT_IT] ");
			sql.append("   SET       [VLR_PRC_CUSTO] = ? ");
			sql.append(" WHERE       [CD_EMP] = ? ");
			sql.append(" AND         [CD_FILIAL] = ? ");
			// Rows are matched by company, branch, note and product. If the same product appears
			// twice in the note, each statement updates every row for that product, so the last
			// item's cost is what remains.
			sql.append(" AND         [CD_NF] = ? ");
			sql.append(" AND         [CD_PROD] = ? ");
			
			pstmt = connection.prepareStatement(sql.toString());
			
			for (NotaFiscalItem notaFiscalItem : items)
			{
				NotaFiscalItem item = notaFiscalItem;
				
				// Items lacking taxation or item tax data are skipped. If none qualify, an empty
				// batch is executed.
				if(notaFiscalItem.getTributacao() != null && item.getImpostoItem() != null)
				{
					pstmt.setBigDecimal(1, item.getImpostoItem().getVlrCustoProd());
					pstmt.setInt(2, notaFiscal.getCdEmp());
					pstmt.setInt(3, notaFiscal.getCdFilial());
					// The note key bound here is the provisional DANFE control code, not a note
					// number.
					pstmt.setLong(4, notaFiscal.getCdCtrDanfeProvisorio());
					pstmt.setInt(5, notaFiscalItem.getCdProd());
					
					pstmt.addBatch();
				}
			}
			
			pstmt.executeBatch();		
		}
		catch (SQLException ex)
		{
			throw new RetornoException("Erro ao alterar o custo do produto", ex);
		}
		finally
		{
			super.fecharCursores(resultSet, pstmt);
		}
	}
	
	/**
	 * Valida os itens da nota fiscal
	 * @param nfe
	 * @throws RetornoException
	 */
	private void validarDadosItem(NotaFiscal nfe) throws RetornoException
	{
		CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
		
		// Boolean.parseBoolean yields true only for "true" in any letter case. A missing parameter
		// falls back to "false".
		boolean validarTributacao = Boolean.parseBoolean(cpa.getParamEmpresa(1, "FLAG_VALIDAR_TRIBUTACAO_ENTRADA","false"));
		boolean isValidaDiasValidadeLote = cpa.existeParamEquals(1, "VALIDA_DIAS_DE_VALIDADE_DE_LOTE", "1");
		
		// The Simples Nacional, non-credit tax and entry CFOP checks apply only to DANFE notes.
		if(nfe.isDanfe())	
		{
			this.validaSimplesNacional(nfe);
			
			this.validarNaoCreditoImposto(nfe);
			
			this.validarCFOPEntrada(nfe);
		}

		if(nfe.getMovimentoOperacao().getTpMov() != 25)
		{
			this.validarValorItem(nfe);
			
			// Cost is calculated only when the operation is not type 25 and its transaction type
			// is non-zero.
			if(nfe.getMovimentoOperacao().getTpMovOpTransa() != 0) 
			{
				calculaCusto(nfe);
			}
		}

		if(validarTributacao)		
		{
			this.validarTributacao(nfe);
		}
		
		// When the transaction type is 0, lots are validated only if the branch controls lots or
		// the lot shelf-life parameter equals "1". For any other transaction type, lots are always
		// validated.
		if(nfe.getMovimentoOperacao().getTpMovOpTransa() == 0) 
		{		
			// Se for contole o lote
			if(nfe.isCtrLoteFilial() || isValidaDiasValidadeLote)
			{
				this.validaLote(nfe, isValidaDiasValidadeLote);
			}
		}
		else
		{
			this.validaLote(nfe);
		}
		
		// Ajusta o valor de outras despesas
		this.ajustaVlrOutrasDespesas(nfe);
	}
	
	/**
	 * Copies company and branch from the note into the order, and the note code from the credit
	 * record. Requires both the order and the credit record to be present.
	 */
	private void setDadosPedido(NotaFiscal nfe)
	{
		PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
		NotaFiscalPedido pedido = nfe.getPedido();
		
		pedido.setCdEmp(nfe.getCdEmp());
		pedido.setCdFilial(nfe.getCdFilial());
		pedido.setCdNf(cnf.getCdNf());
	}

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
					List<DocumentoPagementoRecebimento> documentos = new ArrayList<DocumentoPagementoRecebimento>();
					p.setCdEmp(nfe.getCdEmp());
					p.setCdFilial(nfe.getCdFilial());
					// The payment carries the note's credit record as its only document.
					documentos.add(nfe.getCreditoNotaFiscal());
					p.setDocumentos(documentos);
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
		if (nf.getCdNfToVinculo() != null && nf.getCdNfVinculo() > 0) {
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
			List<DocumentoPagementoRecebimento> documentos = new ArrayList<DocumentoPagementoRecebimento>();
			r.setCdEmp(nf.getCdEmp());
			r.setCdFilial(nf.getCdFilial());
			documentos.add(nf.getCreditoNotaFiscal());
			r.setDocumentos(documentos);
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

    /**
     * Reads a provisional DANFE entry note through the main connection held by the inherited conexao,
     * and passes that same conexao to every helper it builds.
     */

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
                    this.verificarTributacaoAnterior(nf);
                    endTimeLocal = System.currentTimeMillis();
                    System.out.println(String.format("Tempo gasto para carregar Tributação Anterior - NF de Entrada %d: [%.3f] segundos", nf.getCreditoNotaFiscal().getNrNf(), (float) (endTimeLocal - startTimeLocal) / 1000));
                }
                /*Tributação anterior*/

                /* Verificar retenção de ST X Operação */
                if (cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "FLAG_CTRL_ICMS_ST_RET", "1")) {
                    // Unlike the previous-taxation step, this ST check does not look at the error
                    // registry. It depends only on the branch parameter FLAG_CTRL_ICMS_ST_RET
                    // being "1", and it is not timed.
                    this.verificarTributacaoStRetido(nf);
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
    private void verificarTributacaoAnterior(NotaFiscal notaFiscal) throws RetornoException {

        // Taxes are recomputed on the clone. Only the results are copied back onto the matching
        // items of notaFiscal below.
        NotaFiscal copia = notaFiscal.clone();

        Collection<Item> itens = copia.getItens();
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
            gerarImposto.getImpostoComTribExistente(copia);
            // This flag is set on the original note as soon as any item was recalculated. It does
            // not depend on the per-item copies that follow.
            notaFiscal.setFlagIcmsRetidoCalculado(true);

            // The cast requires notaFiscal.getItens() to return a List; any other Collection fails
            // here with ClassCastException.
            List<Item> itensOriginais = (List<Item>) notaFiscal.getItens();
            for (Item i : itens) {
                // Matching between clone items and original items relies on Item.equals, through
                // contains and indexOf. An item that does not compare equal is silently skipped.
                if (itensOriginais.contains(i)) {
                    Item memoria = itensOriginais.get(itensOriginais.indexOf(i));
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

    /**
     * DAO that builds NotaFiscal objects from joined header and item rows. It uses the inherited
     * connection and database clock.
     */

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
			if(!nf.isDanfe()){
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
				if(!nf.isXmlTransf() &&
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
			if(!isDanfe){				
				lotesSaida = getLotesSaidaTransf(nf);
			} else {
				lotesEntrada = getLotesEntradaDanfe(nf);
			}	

			do{
				NotaFiscalItem nfi = new NotaFiscalItem();
				nfi.setCdProd(rs.getInt("I_CD_PROD"));
				nfi.setIndTotal(rs.getInt("I_IND_TOTAL"));

				if(!isDanfe && lotesSaida != null &&!lotesSaida.isEmpty()){
					for (Lote l : lotesSaida) {
						if(l.getCodigoItem() == nfi.getCdProd()){
							nfi.getLotes().add(l);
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
									Lote loteEmbalagem = lotesEmbalagem.get(lotesEmbalagem.indexOf(l));
									loteEmbalagem.setQuantidade(l.getQuantidade());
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

					ConversaoEmbalagemItem cei = new ConversaoEmbalagemItem();
					cei.setQtItem(rs.getBigDecimal("I_QTDE_PROD"));
					cei.setQtApreDanfe(rs.getBigDecimal("I_APRES_EMB_CP"));
                    cei.setUsarDanfe(usarEmbDanfe);

					if(lotesEntrada != null && !lotesEntrada.isEmpty()){
						for (Lote l : lotesEntrada) {
							if(nfi.getCdProd() == l.getCodigoItem()){

								if(nfi.getLotes().contains(l)){
									List<Lote> lotesItem = (List<Lote>) nfi.getLotes();
									Lote loteItem = lotesItem.get(lotesItem.indexOf(l));
									loteItem.setQuantidade(loteItem.getQuantidade() + l.getQuantidade());							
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
					nfi.setVlrOutrasDespesas(nfi.getVlrOutrasDespesas().setScale(2, RoundingMode.HALF_EVEN));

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

    /**
     * Reads lots and installments for a NotaFiscal, either from a provisional Danfe entry or from the
     * outgoing transfer note, using the main connection. SQL errors are rethrown as RetornoException,
     * and cursors are always closed in finally.
     */

    /**
     * Folds each product's indTotal=0 line into its indTotal=1 line, summing quantity and all
     * value fields, then drops the folded lines. The list must be mutable because it is edited in
     * place. Products with a single line, or with lines of only one indTotal value, are left as
     * they are.
     */
    private void ajustarItensIndTotalDiferentes(List<NotaFiscalItem> items) {
        // Agrupa os itens pelo código do produto (cdProd)
        Map<Integer, List<NotaFiscalItem>> agrupados = items.stream().
                collect(Collectors.groupingBy(Item::getCdProd));

        List<NotaFiscalItem> itensParaRemover = new ArrayList<>();

        for (Map.Entry<Integer, List<NotaFiscalItem>> entry : agrupados.entrySet()) {
            List<NotaFiscalItem> grupo = entry.getValue();

            if (grupo.size() < 2) {
                continue; // Pular grupos com menos de 2 itens
            }

            // Verificar se existe pelo menos um item com indTotal=1 e um com indTotal=0
            NotaFiscalItem itemInd1 = grupo.stream()
                    .filter(i -> i.getIndTotal() == 1)
                    .findFirst()
                    .orElse(null);

            // Only the first indTotal=1 item and the first indTotal=0 item of each product are
            // merged; any further indTotal=0 items for the same cdProd stay in the list untouched.
            NotaFiscalItem itemInd0 = grupo.stream()
                    .filter(i -> i.getIndTotal() == 0)
                    .findFirst()
                    .orElse(null);

            // Se existem ambos os tipos dentro do mesmo grupo
            if (itemInd1 != null && itemInd0 != null) {
                // Mover qtIt do item indTotal=0 para qtItIndTotalZero no item indTotal=1
                itemInd1.setQtItIndTotalZero(itemInd0.getQtIt());

                // Somar a quantidade do item indTotal=0 no item indTotal=1
                itemInd1.setQtIt(itemInd1.getQtIt().add(itemInd0.getQtIt()));

                // Somar os valores de despesas, descontos e impostos
                itemInd1.setVlrOutrasDespesas(itemInd1.getVlrOutrasDespesas().add(itemInd0.getVlrOutrasDespesas()));
                // add is called on and with each value of both items, so none of these fields may
                // be null.
                itemInd1.setVlrDesc(itemInd1.getVlrDesc().add(itemInd0.getVlrDesc()));
                itemInd1.setVlrDescFinan(itemInd1.getVlrDescFinan().add(itemInd0.getVlrDescFinan()));
                itemInd1.setVlrBaseIcms(itemInd1.getVlrBaseIcms().add(itemInd0.getVlrBaseIcms()));
                itemInd1.setVlrBaseSubs(itemInd1.getVlrBaseSubs().add(itemInd0.getVlrBaseSubs()));
                itemInd1.setVlrIcmsSubs(itemInd1.getVlrIcmsSubs().add(itemInd0.getVlrIcmsSubs()));
                itemInd1.setVlrIcmsIt(itemInd1.getVlrIcmsIt().add(itemInd0.getVlrIcmsIt()));
                itemInd1.setVlrIpi(itemInd1.getVlrIpi().add(itemInd0.getVlrIpi()));
                itemInd1.setVlrFreteIt(itemInd1.getVlrFreteIt().add(itemInd0.getVlrFreteIt()));
                itemInd1.setVlrBasePis(itemInd1.getVlrBasePis().add(itemInd0.getVlrBasePis()));
                itemInd1.setVlrPis(itemInd1.getVlrPis().add(itemInd0.getVlrPis()));
                itemInd1.setVlrCredBaseSn(itemInd1.getVlrCredBaseSn().add(itemInd0.getVlrCredBaseSn()));
                itemInd1.setVlrCredIcmsSn(itemInd1.getVlrCredIcmsSn().add(itemInd0.getVlrCredIcmsSn()));
                itemInd1.setVlrIcmsRet(itemInd1.getVlrIcmsRet().add(itemInd0.getVlrIcmsRet()));
                itemInd1.setVlrBaseIcmsRet(itemInd1.getVlrBaseIcmsRet().add(itemInd0.getVlrBaseIcmsRet()));
                itemInd1.setVlrBaseCofins(itemInd1.getVlrBaseCofins().add(itemInd0.getVlrBaseCofins()));
                itemInd1.setVlrCofins(itemInd1.getVlrCofins().add(itemInd0.getVlrCofins()));
                itemInd1.setVlrIcmsDesonerado(itemInd1.getVlrIcmsDesonerado().add(itemInd0.getVlrIcmsDesonerado()));
                itemInd1.setVlrIcmsOP(itemInd1.getVlrIcmsOP().add(itemInd0.getVlrIcmsOP()));
                itemInd1.setVlrIcmsDiferimento(itemInd1.getVlrIcmsDiferimento().add(itemInd0.getVlrIcmsDiferimento()));
                itemInd1.setVlrBaseFecop(itemInd1.getVlrBaseFecop().add(itemInd0.getVlrBaseFecop()));
                itemInd1.setVlrBaseFecopSt(itemInd1.getVlrBaseFecopSt().add(itemInd0.getVlrBaseFecopSt()));
                itemInd1.setVlrBaseFecopStRet(itemInd1.getVlrBaseFecopStRet().add(itemInd0.getVlrBaseFecopStRet()));
                itemInd1.setVlrFecop(itemInd1.getVlrFecop().add(itemInd0.getVlrFecop()));
                itemInd1.setVlrFecopSt(itemInd1.getVlrFecopSt().add(itemInd0.getVlrFecopSt()));
                itemInd1.setVlrFecopStRet(itemInd1.getVlrFecopStRet().add(itemInd0.getVlrFecopStRet()));
                itemInd1.setVlrIcmsSubstituto(itemInd1.getVlrIcmsSubstituto().add(itemInd0.getVlrIcmsSubstituto()));

                // Juntar as conversões e os lotes, sem repetir os já presentes
                itemInd0.getConversaoEmb().forEach(conv -> {
                    // Duplicates are detected with equals, so only entries not already on the
                    // indTotal=1 item are appended.
                    if (!itemInd1.getConversaoEmb().contains(conv)) {
                        itemInd1.getConversaoEmb().add(conv);
                    }
                });

                itemInd0.getLotes().forEach(l -> {
                    if (!itemInd1.getLotes().contains(l)) {
                        itemInd1.getLotes().add(l);
                    }
                });

                // Marcar o item indTotal=0 para remoção
                itensParaRemover.add(itemInd0);
            }
        }

        // Remover todos os itens indTotal=0 que foram mesclados
        items.removeAll(itensParaRemover);
    }

    /**
     * Pega lotes de saída à transferência no banco de dados.
     *
     * @throws RetornoException Se houver erro ao pegar lotes de saída
     */
    private List<Lote> getLotesSaidaTransf(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP, ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL, ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE, ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_PROD, ");
            sql.append("\tEST_PROD_CPL_LOTE.NR_LOTE, ");
            sql.append("\tEST_PROD_CPL_LOTE.DT_VALID, ");
            sql.append("\tEST_PROD_CPL_LOTE.DT_FABR, ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.QTDE_PROD ");
            sql.append(" FROM ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE ");
            sql.append("\tINNER JOIN EST_PROD_CPL_LOTE ON ");
            sql.append("\t\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = EST_PROD_CPL_LOTE.CD_EMP ");
            sql.append("\t\tAND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = EST_PROD_CPL_LOTE.CD_FILIAL ");
            sql.append("\t\tAND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE = EST_PROD_CPL_LOTE.CD_LOTE ");
            sql.append(" WHERE ");
            sql.append("\tEST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = ? ");
            sql.append("\tAND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = ? ");
            sql.append("\tAND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setLong(2, nf.getCdFilialNfSai());
            // CD_NF is bound from the provisional Danfe control number, as in getFaturasTransf,
            // while the filial comes from the outgoing note.
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            // The rows are copied into a list before returning, because the finally block closes
            // the result set.
            return setObjetoLotesSaida(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar os lotes da saída de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Column names must match the aliases in getLotesSaidaTransf. Returns an empty list when there
     * are no rows.
     */
    private List<Lote> setObjetoLotesSaida(ResultSet rs) throws SQLException {
        List<Lote> lotesSaida = new ArrayList<>();

        while (rs.next()) {
            Lote lote = new Lote();
            lote.setCodigoEmp(rs.getInt("CD_EMP"));
            lote.setCodigoFilial(rs.getInt("CD_FILIAL"));
            lote.setCodigoLote(rs.getInt("CD_LOTE"));
            lote.setCodigoItem(rs.getInt("CD_PROD"));
            lote.setNumeroLote(rs.getString("NR_LOTE"));
            lote.setValidadeLote(rs.getDate("DT_VALID"));
            lote.setFabricacaoLote(rs.getDate("DT_FABR"));
            lote.setQuantidade(rs.getInt("QTDE_PROD"));
            lotesSaida.add(lote);
        }
        return lotesSaida;
    }

    /**
     * Pega lotes da entrada da Danfe provisório no banco de dados.
     *
     * @throws RetornoException Se houver erro ao pegar lotes do Danfe provisório
     */
    private List<Lote> getLotesEntradaDanfe(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        List<Lote> retorno = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("\tDANFE.CD_EMP, DANFE.CD_FILIAL, ");
            sql.append("        NULL as CD_LOTE,");
            // DT_FABRIC and LOTE_QLOTE differ from the names read by setObjetoLotesSaida, so this
            // loop reads its own columns instead of sharing that mapper.
            sql.append("\tITENS.CD_PROD, LOTE.NR_LOTE, LOTE.DT_VALID, ");
            sql.append("\tLOTE.DT_FABRIC, LOTE.LOTE_QLOTE");
            sql.append(" FROM ");
            sql.append("\tEST_NF_ENT_DANFE_PROVISORIO DANFE");

            sql.append("    INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS ITENS ");
            sql.append("\tON DANFE.CD_CTR = ITENS.CD_CTR");

            // Inner joins mean that items without lot rows produce no Lote at all.
            sql.append("    INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS_LOTE LOTE ");
            sql.append("\tON ITENS.CD_CTR = LOTE.CD_CTR_DANFE AND ITENS.CD_CTR_IT = LOTE.CD_CTR_IT");
            sql.append(" WHERE ");
            sql.append("\tDANFE.CD_EMP = ? ");
            sql.append("\tAND DANFE.CD_FILIAL = ? ");
            sql.append("\tAND DANFE.CD_CTR = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            // Unlike the transfer queries, this one filters by the note's own filial, not the
            // outgoing-note filial.
            pstmt.setLong(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            resultSet = pstmt.executeQuery();

            retorno = new ArrayList<>();

            while (resultSet.next()) {
                Lote lote = new Lote();
                lote.setCodigoEmp(resultSet.getInt("CD_EMP"));
                lote.setCodigoFilial(resultSet.getInt("CD_FILIAL"));
                // CD_LOTE is selected as NULL here, and getInt returns 0 for SQL NULL, so every
                // lot from this query has codigoLote 0.
                lote.setCodigoLote(resultSet.getInt("CD_LOTE"));
                lote.setCodigoItem(resultSet.getInt("CD_PROD"));
                lote.setNumeroLote(resultSet.getString("NR_LOTE"));
                lote.setValidadeLote(resultSet.getDate("DT_VALID"));
                lote.setFabricacaoLote(resultSet.getDate("DT_FABRIC"));
                lote.setQuantidade(resultSet.getInt("LOTE_QLOTE"));
                retorno.add(lote);
            }

            return retorno;

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar os lotes de Danfe Provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Pega as faturas do Danfe Provisório no banco de dados.
     *
     * @throws RetornoException Se houver erro ao obter Faturas.
     */
    private Collection<DebitoCredito> getFaturas(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The column aliases match those of getFaturasTransf so that setObjetoFaturas can map
            // both result sets.
            sql.append("SELECT CD_CTR_TITULO AS PARC, NR_TITULO, DT_VENCTO, VLR_TITULO, VLR_DESC, 0 AS COB,  ");
            // VLR_ORIGINAL falls back to VLR_TITULO when it is null or not positive. For example,
            // NULL original with a 150.00 title gives 150.00, while an original of 120.00 is kept.
            sql.append(" CASE WHEN ISNULL(VLR_ORIGINAL,0) > 0 THEN ISNULL(VLR_ORIGINAL,0) ELSE VLR_TITULO END AS VLR_ORIGINAL ");
            sql.append("  FROM EST_NF_ENT_DANFE_PROVISORIO_DUPLICATA ");
            // The filter is on the control number alone, and there is no ORDER BY, so installment
            // order depends on the database.
            sql.append("WHERE  CD_CTR = ?  ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoFaturas(resultSet, nf);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar faturas do danfe provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Pega as faturas da saída da nota à transferência.
     *
     * @throws RetornoException Se houver erro ao obter Faturas.
     */
    private Collection<DebitoCredito> getFaturasTransf(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT RC_DEB_EST_NF_SAI.CD_NF AS NR_TITULO, ");
            sql.append("       RC_DEB.PARC, ");
            sql.append("       RC_DEB.DT_VENCTO, ");
            sql.append("       RC_DEB.VLR_DP           AS VLR_TITULO, ");
            sql.append("       RC_DEB.COB, ");
            // Discount and original value are constant 0 here so that the column set matches
            // getFaturas.
            sql.append("       0                       AS VLR_DESC, ");
            sql.append("       0                       AS VLR_ORIGINAL ");
            sql.append("FROM   RC_DEB_EST_NF_SAI ");
            sql.append("       INNER JOIN RC_DEB_DUP_NR_CTR ");
            sql.append("               ON RC_DEB_EST_NF_SAI.CD_EMP = RC_DEB_DUP_NR_CTR.CD_EMP ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.CD_FILIAL = RC_DEB_DUP_NR_CTR.CD_FILIAL ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.NR_DP = RC_DEB_DUP_NR_CTR.NR_DP ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.ANO = RC_DEB_DUP_NR_CTR.ANO ");
            sql.append("       INNER JOIN RC_DEB ");
            sql.append("               ON RC_DEB_DUP_NR_CTR.CD_EMP = RC_DEB.CD_EMP ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.CD_FILIAL = RC_DEB.CD_FILIAL ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.NR_DP = RC_DEB.NR_DP ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.ANO = RC_DEB.ANO ");
            // The company code is fixed in the SQL rather than bound, so only two parameters
            // exist: filial at index 1 and note number at index 2.
            sql.append("WHERE  RC_DEB_EST_NF_SAI.CD_EMP = 1 ");
            sql.append("       AND RC_DEB_EST_NF_SAI.CD_FILIAL = ? ");
            sql.append("       AND RC_DEB_EST_NF_SAI.CD_NF = ? ");
            // Installments come back in PARC order.
            sql.append("ORDER  BY RC_DEB.PARC ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, nf.getCdFilialNfSai());
            pstmt.setLong(2, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoFaturas(resultSet, nf);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar faturas do danfe provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Checks each positively valued item against the stored product data for the note's company
     * and filial. Problems are registered under the note's error key instead of being thrown, so
     * one call reports every product. Only a SQLException aborts the check.
     */
    public void validarVendaCusto(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        List<NotaFiscalItem> items = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
        List<Integer> cdProd = new ArrayList<>();

        for (NotaFiscalItem nfi : items) {
            // Items with zero or negative unit value never enter the IN list, so they get no
            // status or cost check.
            if (nfi.getVlrIt().compareTo(BigDecimal.ZERO) > 0) {
                cdProd.add(nfi.getCdProd());
            }
        }

        // Without this return an empty list would build "IN ()", which is not valid SQL, so a note
        // with no positively valued item skips the whole check.
        if (cdProd.isEmpty()) {
            return;
        }

        // Arrays.toString gives "[12, 40, 7]", and stripping the brackets leaves "12, 40, 7" for
        // the IN clause. The codes are Integers, so only digits, signs and commas reach the SQL.
        String codigos = Arrays.toString(cdProd.toArray());
        codigos = codigos
                .replace("[", "")
                .replace("]", "");

        CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        // The limit is a percentage with a default of 40.
        BigDecimal barrarCustoVariacao = new BigDecimal(cpa.getParamEmpresa(1, "VLR_CUSTO_PERC_ACIMA_BARRAR", "40"));
        boolean validaPrecoVendaCusto = Boolean.parseBoolean(cpa.getParamFilial(1, nf.getCdFilial(), "FLAG_VALIDA_PRECO_ENTRADA", "false"));
        // 1 selects average cost, 2 managerial cost, and 0 or any other value selects last cost.
        int tipoCustoValidar = Integer.parseInt(cpa.getParamEmpresa(1, "TIPO_VALOR_CUSTO_PARA_VARIACAO_ENTRADA", "0"));

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT EST_PROD.CD_EMP, ");
            sql.append("       EST_PROD.CD_PROD, ");

            sql.append("       EST_PROD_CPL.CD_FILIAL, ");
            sql.append("       EST_PROD.STS_PROD     AS STS_PROD_EMP, ");
            sql.append("       EST_PROD_CPL.STS_PROD AS STS_PROD_FILIAL, ");
            sql.append("       EST_PROD_PRECO.VLR_TABELA, ");
            sql.append("       EST_PROD_CPL.VLR_CUSTO, ");
            sql.append("       EST_PROD_CPL.VLR_CUSTO_MD, ");
            sql.append("       EST_PROD_CPL.QT_EST, ");
            sql.append("       ISNULL(EST_PROD_CPL.VLR_CUSTO_GER,0) AS VLR_CUSTO_GER ");
            sql.append("FROM   EST_PROD ");
            sql.append("       LEFT OUTER JOIN EST_PROD_CPL ");
            sql.append("                    ON EST_PROD.CD_EMP = EST_PROD_CPL.CD_EMP ");
            sql.append("                       AND EST_PROD.CD_PROD = EST_PROD_CPL.CD_PROD ");
            sql.append("       LEFT OUTER JOIN EST_PROD_PRECO ");
            sql.append("                    ON EST_PROD_CPL.CD_EMP = EST_PROD_PRECO.CD_EMP ");
            sql.append("                       AND EST_PROD_CPL.CD_FILIAL = EST_PROD_PRECO.CD_FILIAL ");
            sql.append("                       AND EST_PROD_CPL.CD_PROD = EST_PROD_PRECO.CD_PROD ");
            // Filtering on EST_PROD_CPL columns drops products that have no row for this filial,
            // so those items are not checked either.
            sql.append("WHERE  EST_PROD_CPL.CD_EMP = ? ");
            sql.append("       AND EST_PROD_CPL.CD_FILIAL = ? ");
            sql.append("       AND ISNULL(EST_PROD.FLAG_NAO_ANALISAR_CUSTO, 0) = 0 ");
            sql.append("       AND EST_PROD_CPL.CD_PROD in (").append(codigos).append(") ");

            pstm = connection.prepareStatement(sql.toString());
            pstm.setInt(1, nf.getCdEmp());
            pstm.setInt(2, nf.getCdFilial());

            rs = pstm.executeQuery();

            while (rs.next()) {
                ProdutoComplFilial pcf = new ProdutoComplFilial();
                pcf.setCdEmp(rs.getInt("CD_EMP"));
                pcf.setCdFilial(rs.getInt("CD_FILIAL"));
                pcf.setCdProd(rs.getInt("CD_PROD"));
                // A status of 0 means active.
                pcf.setStsProdEmp(rs.getInt("STS_PROD_EMP") == 0); // Sim se for zero
                pcf.setStsProdFilial(rs.getInt("STS_PROD_FILIAL") == 0); // Sim se for zero
                pcf.setVlrTabela(rs.getBigDecimal("VLR_TABELA"));
                pcf.setVlrCustoFilial(rs.getBigDecimal("VLR_CUSTO"));
                pcf.setVlrCustoMedioFilial(rs.getBigDecimal("VLR_CUSTO_MD"));
                pcf.setQtdeProdFilial(rs.getBigDecimal("QT_EST"));
                pcf.setVlrCustoGer(rs.getBigDecimal("VLR_CUSTO_GER"));

                NotaFiscalItem iTmp = new NotaFiscalItem(pcf.getCdProd());

                // indexOf returns the first item equal to a probe built from the product code.
                // With repeated product codes, only that first item gets the complement and the
                // checks.
                if (items.contains(iTmp)) {
                    iTmp = items.get(items.indexOf(iTmp));
                    iTmp.setProdutoCompl(pcf);

                    // Notes that are not DANFE skip the status check by forcing both flags to
                    // active.
                    if (!nf.isDanfe()) {
                        pcf.setStsProdEmp(true);
                        pcf.setStsProdFilial(true);
                    }

                    if (pcf.isStsProdEmp()) {
                        if (pcf.isStsProdFilial()) {
                            if (!nf.isFlagNaoBarrarPbmCriticasEntrada() && !nf.isIgnorarValidacao() && iTmp.getVlrPrcCusto().compareTo(BigDecimal.ZERO) > 0) {
                                // Valida variação de custo.
                                BigDecimal custoUtilizado;
                                StringBuilder tipoCustoValidarMensagem = new StringBuilder();
                                switch (tipoCustoValidar) {
                                    case 1:
                                        custoUtilizado = pcf.getVlrCustoMedioFilial();
                                        tipoCustoValidarMensagem.append("Custo médio");
                                        break;
                                    case 2:
                                        custoUtilizado = pcf.getVlrCustoGer();
                                        tipoCustoValidarMensagem.append("Custo gerencial");
                                        break;
                                    case 0:
                                    default:
                                        custoUtilizado = pcf.getVlrCustoFilial();
                                        tipoCustoValidarMensagem.append("Último custo");
                                }

                                if (custoUtilizado.compareTo(BigDecimal.ZERO) > 0) {
                                    BigDecimal variacaoCusto;
                                    BigDecimal diffCusto;
                                    // An equal cost counts as superior and gives a variation of
                                    // zero.
                                    boolean novoCustoSuperior = iTmp.getVlrPrcCusto().compareTo(custoUtilizado) >= 0;
                                    boolean variacaoSuperiorLimit = false;
                                    boolean VariacaoPositiva = true;

                                    if (novoCustoSuperior) {
                                        // Previous cost 10.0000 and new cost 14.5000 give diff
                                        // 4.5000, then 4.5000 / 10.0000 = 0.4500, times 100 =
                                        // 45.0000. With the default limit of 40 this is blocked.
                                        diffCusto = iTmp.getVlrPrcCusto().subtract(custoUtilizado).setScale(4, RoundingMode.HALF_EVEN);
                                        // The divisor is never zero here because of the check
                                        // above.
                                        variacaoCusto = diffCusto.divide(custoUtilizado, 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100));
                                    } else {
                                        // Previous cost 10.0000 and new cost 5.0000 give 50.0000,
                                        // negated to -50.0000. Its absolute value is compared with
                                        // the same limit.
                                        diffCusto = custoUtilizado.subtract(iTmp.getVlrPrcCusto()).setScale(4, RoundingMode.HALF_EVEN);
                                        // Custo novo inferior: variação negativa
                                        variacaoCusto = diffCusto.divide(custoUtilizado, 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100)).negate();
                                    }
                                    // The comparison is strict, so a variation of exactly the
                                    // limit passes.
                                    variacaoSuperiorLimit = variacaoCusto.abs().compareTo(barrarCustoVariacao) > 0;
                                    VariacaoPositiva = variacaoCusto.compareTo(BigDecimal.ZERO) >= 0;

                                    if (variacaoSuperiorLimit) {
                                        StringBuilder msgError = new StringBuilder();
                                        // For a drop the limit is printed negated, for example
                                        // "inferior à -40".
                                        msgError.append(String.format("Variação de custo do produto %s à %s", VariacaoPositiva ? "superior" : "inferior", barrarCustoVariacao.multiply(new BigDecimal(VariacaoPositiva ? 1 : -1)))).append("\n");
                                        msgError.append(String.format("Tipo de validação              : %s", tipoCustoValidarMensagem.toString())).append("\n");
                                        msgError.append(String.format("Produto.                       : %s", iTmp)).append("\n");
                                        msgError.append(String.format("Custo anterior                 : R$ %s", custoUtilizado)).append("\n");
                                        msgError.append(String.format("Custo novo                     : R$ %s", iTmp.getVlrPrcCusto())).append("\n");
                                        msgError.append(String.format("Variação de                    :    %s", variacaoCusto)).append("\n");
                                        msgError.append(String.format("Quantidade produto convertido  :    %s", iTmp.getQtIt())).append("\n");
                                        msgError.append(String.format("Quantidade embalagem           :    %s", iTmp.getQtEmb()));

                                        RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_VARIACAO_CUSTO, msgError.toString(), true));
                                    } else if (validaPrecoVendaCusto && pcf.getVlrTabela() != null && iTmp.getVlrPrcCusto().compareTo(pcf.getVlrTabela()) > 0) {
                                        RegistryErro.setErrorForChave(
                                                nf.getHashErro(),
                                                new Erro(ECatalogoError.PRODUTO_CUSTO_SUPERIOR_PRECO_TABELA,
                                                String.format("Produto %s com preço '%f' de custo superior ao preço de tabela '%f'",
                                                        iTmp, iTmp.getVlrPrcCusto(), pcf.getVlrTabela()),
                                                true)
                                        );
                                    }
                                }
                            }
                        } else {
                            RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_INATIVO, String.format("Produto %s inativo/bloqueado na filial %d", iTmp, iTmp.getCdFilial())));
                        }
                    } else {
                        RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_INATIVO, String.format("Produto %s inativo/bloqueado na empresa", iTmp)));
                    }
                }
            }
        } catch (SQLException ex) {
            // The SQLException is kept as the cause. The cursors are still closed in finally.
            throw new RetornoException("Não foi possivel validar custo do produto", ex);
        } finally {
            super.fecharCursores(rs, pstm);
        }
    }

    /**
     * Recalculates item cost by the tax regime, then clamps it and derives the managerial cost.
     */
    public void calculaCusto(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa pessoa = nf.getDestinatario();
        CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        ERegimeTributarioFilial regimeTributario = pessoa.getRegimeTributario();
        // Com o parâmetro FLAG_VALOR_CUSTO_DEVOLUCAO_COMPRA_IGUAL_ENTRADA igual a "1" na filial e a nota marcada
        // para não recalcular imposto, o custo não é recalculado.
        boolean isFlagValorCustoDevolucaoCompraIgualEntrada
                = cpa.existeParamFilialEquals(1, nf.getCdFilial(), "FLAG_VALOR_CUSTO_DEVOLUCAO_COMPRA_IGUAL_ENTRADA", "1");
        // Parâmetro FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET
        boolean deduzRessacimento = false;

        // For tpMovOpTransa 1 the regime comes from the emitente. Otherwise it comes from the
        // destinatário, and the ressarcimento flag is read with that person's code in the filial
        // position.
        if (mo.getTpMovOpTransa() == 1) {
            pessoa = nf.getEmitente();
            regimeTributario = pessoa.getRegimeTributario();
        } else {
            deduzRessacimento = cpa.existeParamFilialEquals(nf.getCdEmp(), pessoa.getCodigo(), "FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET", "1");
        }

        // Both conditions must hold to skip the recalculation.
        if (!(nf.isNaoRecalcularImposto() && isFlagValorCustoDevolucaoCompraIgualEntrada)) {
            if (regimeTributario.equals(ERegimeTributarioFilial.SIMPLES_NACIONAL)
                    || regimeTributario.equals(ERegimeTributarioFilial.SIMPLES_NACIONAL_EXCESSO)) {
                this.calculaCustoSimples(nf);
            } else if (regimeTributario.equals(ERegimeTributarioFilial.LUCRO_PRESUMIDO)) {
                this.calculaCustoLucroPresumido(nf, deduzRessacimento);
            } else if (regimeTributario.equals(ERegimeTributarioFilial.LUCRO_REAL)) {
                this.calculaCustoLucroReal(nf, deduzRessacimento);
            } else if (pessoa.getTipoPessoa().equals(ETipoPessoa.FILIAL)) {
                RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.TRIB_REGIME_TRIBUTARIO_INCOMPATIVEL, "Filial sem configuração de regime tributário"));
                return;
            }
        }

        // The deduction runs before the loop, so a cost pushed to zero or below by it is reset and
        // flagged.
        if (mo.getTpMovOpTransa() == 0) {
            this.abaterVlrIcmsDesoneradoNoCusto(nf);
        }

        for (NotaFiscalItem item : itens) {
            // A non-positive cost is stored as zero. The error is raised unless the note is an
            // integration or ignores validation.
            if (item.getVlrPrcCusto().compareTo(BigDecimal.ZERO) <= 0) {
                item.setVlrPrcCusto(BigDecimal.ZERO);

                if (!nf.isIntegracao() && !nf.isIgnorarValidacao()) {
                    RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_SEM_VALOR_DE_CUSTO, String.format("Protudo %s com valor de custo menor ou igual a zero", item), true));
                }
            }

            if ((nf.getMovimentoOperacao().getTpMovOpTransa() == 0)) {
                if (item.getVlrPrcCusto().compareTo(BigDecimal.ZERO) > 0) {
                    // Managerial cost is cost minus financial discount at scale 4. For example,
                    // 12.5 - 0.75 = 11.7500.
                    item.setVlrCustoGer(item.getVlrPrcCusto().subtract(item.getVlrDescFinan()).setScale(4, RoundingMode.HALF_EVEN));
                } else {
                    item.setVlrCustoGer(BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Faz o abatimento do valor do icms desonerado no custo do item, se estiver
     * habilitado.
     */
    private void abaterVlrIcmsDesoneradoNoCusto(NotaFiscal nf) {
        // A flag of 0 enables the deduction.
        if (nf.getFlagNaoAbaterIcmsDesonerado() == 0) {
            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                if (item.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0) {
                    // The ICMS total is spread per unit. For example, 30.00 / 12 = 2.5000. A zero
                    // quantity makes divide throw ArithmeticException.
                    BigDecimal vlrDesoneradoIt = item.getVlrIcmsDesonerado().divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN);

                    item.setVlrPrcCusto(item.getVlrPrcCusto().subtract(vlrDesoneradoIt));
                }
            }
        }
    }

    /**
     * Registers value mismatches and marks substitution items so they generate no tax.
     */
    private void validarValorItem(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> items = nf.getNotaFiscalItens();
        for (NotaFiscalItem item : items) {
            // Validar a quantidade e o valor do item vezes a quantidade contra o total líquido do item
            if (!nf.isIgnorarValidacao() && item.getVlrTotalProd().subtract(item.getQtIt().multiply(item.getVlrIt())).compareTo(new BigDecimal(0.01)) >= 0) {
                RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_VLR_TOT_IT_DIVER_TOT_PEDIDO, String.format("Protudo %s com quantidade vezes o valor unitário divergente do valor total.\nQtde  %f\nVlr U %f\nVlr T %f\nVlr N %f", item, item.getQtIt(), item.getVlrIt(), item.getQtIt().multiply(item.getVlrIt()), item.getVlrTotalProd()), true));

            }

            // Operação interna (emitente e destinatário da mesma UF): itens com substituição tributária
            // ficam marcados para não gerar imposto.
            if (nf.isDanfe() && nf.getEmitente().getUf().equalsIgnoreCase(nf.getDestinatario().getUf()) && !nf.getEmitente().isFlagUtilizarTribGeraDar()) {
                Tributacao t = item.getTributacao();
                // Either substitution flag set to 1 is enough.
                if (t.getSubsTribAnt() == 1 || t.getSubsTrib() == 1) {
                    item.setFlagNaoGerarImposto(true);
                }
            }
        }
    }

	private void processarConversaoEmbalagem (NotaFiscal nf) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		try {			
			Connection connection = super.conexao.getConexaoPrincipal();

			StringBuilder sql =  new StringBuilder();
			sql.append("SELECT APRES_EMB_CP, ");
			sql.append("       APRES_QT_CP AS APRES_QT_CAD, ");
			// APRES_QT_CP is the packaging times the quantity, and APRES_QT_CAD keeps the plain
			// registered quantity. For example, packaging 2 and quantity 6 give APRES_QT_CP 12 and
			// APRES_QT_CAD 6.
			sql.append("       ( APRES_EMB_CP *APRES_QT_CP)  AS APRES_QT_CP , ");
			sql.append("       0 TP_COD, ");
			sql.append("       0 AS FLAG_NAO_CONVERTER_EMBALAGEM, ");
			
			sql.append("       0 AS FLAG_TIPO_CONVERSAO, ");
			sql.append("       DS_UN ");
			sql.append("FROM   EST_PROD ");
			sql.append("INNER JOIN EST_PROD_UN_MED ON ");			
			sql.append("EST_PROD.CD_EMP = EST_PROD_UN_MED.CD_EMP AND ");
			sql.append("EST_PROD.CD_UN_VD = EST_PROD_UN_MED.CD_CTR_UN ");
			sql.append("WHERE  EST_PROD.CD_EMP = ? ");		
			sql.append("       AND EST_PROD.CD_PROD = ? ");
			sql.append("UNION ALL ");
			sql.append("SELECT CONVERT(VARCHAR(10), EST_PROD_FORN.APRES_EMB_CP), ");
			sql.append("       EST_PROD_FORN.APRES_QT_CP , ");
			sql.append("       EST_PROD_FORN.APRES_EMB_CP * EST_PROD_FORN.APRES_QT_CP , ");
			sql.append("       1, ");
			sql.append("       ISNULL(PG_FORN.FLAG_NAO_CONVERTER_EMBALAGEM, 0), ");			
			sql.append("       ISNULL(EST_PROD_FORN.FLAG_TIPO_CONVERSAO, 0), ");
			sql.append("       DS_UN ");
			sql.append("FROM   EST_PROD_FORN ");
			sql.append("       INNER JOIN PG_FORN ON ");
			sql.append("       EST_PROD_FORN.CD_EMP = PG_FORN.CD_EMP AND ");
			sql.append("       EST_PROD_FORN.CD_FORN = PG_FORN.CD_FORN ");
			sql.append("       INNER JOIN EST_PROD ON ");
			sql.append("       EST_PROD_FORN.CD_EMP = EST_PROD.CD_EMP AND ");
			sql.append("       EST_PROD_FORN.CD_PROD = EST_PROD.CD_PROD ");
			sql.append("       INNER JOIN EST_PROD_UN_MED ON ");
			sql.append("       EST_PROD.CD_EMP = EST_PROD_UN_MED.CD_EMP AND ");
			sql.append("       EST_PROD.CD_UN_VD = EST_PROD_UN_MED.CD_CTR_UN ");
			sql.append("WHERE  EST_PROD_FORN.CD_EMP = ? ");
			sql.append("       AND EST_PROD_FORN.CD_PROD = ? ");
			sql.append("       AND EST_PROD_FORN.CD_FORN = ? ");
			
			// Supplier rows (TP_COD 1) sort before the product row (TP_COD 0), so the single
			// next() below takes the supplier's packaging when one exists and the product's own
			// packaging otherwise. The first SELECT's aliases name the columns of both branches.
			sql.append("ORDER BY TP_COD DESC ");
			
			// Prepared once and rebound for every packaging entry of every item.
			pstmt = connection.prepareStatement(sql.toString());
			for (NotaFiscalItem item : itens) {			
				Collection<ConversaoEmbalagemItem> embalagemItems = item.getConversaoEmb();					
				
				BigDecimal qtIt =  BigDecimal.ZERO;			
				BigDecimal qtEmb =  BigDecimal.ZERO;
				
				for (ConversaoEmbalagemItem embalagemItem : embalagemItems) {					
					// DANFE entries take their factor from the entry itself and skip the query.
					if (embalagemItem.isUsarDanfe()) {
						qtIt = qtIt.add(embalagemItem.getQtItem().multiply(embalagemItem.getQtApreDanfe()));	
						qtEmb = qtEmb.add(embalagemItem.getQtApreDanfe());
						embalagemItem.ajustaLote(embalagemItem.getQtApreDanfe());
						continue;
					}
					
					pstmt.setInt(1, nf.getCdEmp());
					pstmt.setInt(2, item.getCdProd());					
					
					pstmt.setInt(3, nf.getCdEmp());
					pstmt.setInt(4, item.getCdProd());					
					pstmt.setInt(5, nf.getEmitente().getCodigo());
					
					resultSet = pstmt.executeQuery();
										
					if (resultSet.next()) {						
						ItemApresentacao ia = new ItemApresentacao();
						ia.setQtdeItem(embalagemItem.getQtItem());
						ia.setFlagNaoConverterEmbalagem(resultSet.getBoolean("FLAG_NAO_CONVERTER_EMBALAGEM"));
						ia.setApresEmbCp(resultSet.getBigDecimal("APRES_EMB_CP"));
						ia.setApresQtCp(resultSet.getBigDecimal("APRES_QT_CP"));
						ia.setApresQtCad(resultSet.getBigDecimal("APRES_QT_CAD"));
						ia.setTpCod(resultSet.getInt("TP_COD"));
						ia.setFlagConversaoPorLitro(resultSet.getBoolean("FLAG_TIPO_CONVERSAO"));
						ia.setDsUn(resultSet.getString("DS_UN"));
						item.setItemApres(ia);
						item.setUn(ia.getDsUn());	
						
						if (!ia.isFlagNaoConverterEmbalagem()) {
							BigDecimal qtCp = ia.getApresQtCp();
							// A zero factor becomes 1, so the divisions below never divide by zero
							// and the multiplication never wipes out the quantity.
							qtCp = qtCp.compareTo(BigDecimal.ZERO)==0 ? BigDecimal.ONE : qtCp;
								
							// Per-litre conversion divides to 4 places. For example, quantity 10
							// with factor 4 adds 2.5000 to qtIt and 0.2500 to qtEmb. Otherwise it
							// multiplies: 10 × 4 adds 40 to qtIt and 4 to qtEmb.
							if (ia.isFlagConversaoPorLitro()){
								qtIt = qtIt.add(embalagemItem.getQtItem().divide(qtCp, 4, RoundingMode.HALF_EVEN));	
								qtEmb = qtEmb.add(BigDecimal.ONE.divide(qtCp, 4, RoundingMode.HALF_EVEN));
							}else{								
								qtIt = qtIt.add(embalagemItem.getQtItem().multiply(qtCp));	
								qtEmb = qtEmb.add(qtCp);							
							}							
							embalagemItem.ajustaLote(qtCp);
						} else {
							// No conversion: the quantity is kept as is, with a packaging factor
							// of 1.
							qtIt = qtIt.add(embalagemItem.getQtItem());
							qtEmb = qtEmb.add(BigDecimal.ONE); 
							item.setUn(ia.getDsUn());							
						}
					} else {
						// With no packaging row, the entry also counts with a factor of 1.
						qtIt = qtIt.add(embalagemItem.getQtItem());
						qtEmb = qtEmb.add(BigDecimal.ONE);						
					}
				}
				
				// A complementary ICMS note may carry zero quantity. Such an item is skipped with
				// no error, and its quantities are left unchanged.
				if (nf.getMovimentoOperacao().getFlagMovOpNfeCpl()==1 && qtIt.compareTo(BigDecimal.ZERO)==0){//nota fiscal complementar de ICMS com qtde 0
					continue;
				}
				
				if (qtIt.compareTo(BigDecimal.ZERO) > 0) {
					item.setQtEmb(qtEmb);
					item.setQtIt(qtIt);
					// The unit value is the product total divided by the converted quantity minus
					// the zero-total quantity, to 8 places. For example, 100 / (40 − 0) = 2.5.
					item.setVlrIt(item.getVlrTotalProd().divide(qtIt.subtract(item.getQtItIndTotalZero()), 8, RoundingMode.HALF_EVEN) );	
				} else {
					// A non-positive quantity registers an error, and the loop goes on with the
					// remaining items.
					RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_QTDE_NAO_INFORMADA, 
							String.format("Protudo %s com conversão de embalagem incorreta Qtde de item(ns) após conversão %f com embalagem %f", item, qtIt, qtEmb), false));
				}
			}			
			
				
		} catch (SQLException ex) {
			throw new RetornoException("Não foi possível alterar embalagem do produto", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}
	
	
	
	private void validarTributacao(NotaFiscal nf) throws RetornoException {
		// When getDestOrig() is 1, the supplier taxation table is checked first.
		if(nf.getMovimentoOperacao().getDestOrig() == 1) {
			boolean tribForn = true;
			validarTributacao(nf, tribForn);
		} else {			
			boolean tribForn = false;
			validarTributacao(nf, tribForn);
		}
	}
	
	private void validarTributacao(NotaFiscal nf, boolean tribForn) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {			
			Connection connection = super.conexao.getConexaoPrincipal();
			String ufEmitente = nf.getEmitente().getUf();
			String ufDestinatario = nf.getDestinatario().getUf();
			
			List<NotaFiscalItem> itens = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
			List<Tributacao> nftas = new ArrayList<Tributacao>();
			List<Integer> cdProd = new ArrayList<Integer>();
			
						
			for (NotaFiscalItem nif : itens) {
				// Items already marked as matched are left out, so the fallback call queries only
				// the products the supplier table did not match.
				if(!nif.getTributacao().isTribForn()) {
					cdProd.add(nif.getCdProd());
				}
				 
			}
			
			
			// Turns [1, 2, 3] into "1, 2, 3" for the IN clause.
			String codigos = Arrays.toString(cdProd.toArray());
			codigos = codigos.replace("[", "").replace("]", "");
			boolean error = false;
			StringBuilder msgError = new StringBuilder();
			

			String table = "EST_PROD_PRC_REGIAO_FISCAL_TRIB_FORN";
			
			// Without a supplier, the same-state or interstate complement table is chosen by
			// comparing the two UFs, ignoring case.
			if (!tribForn) {
				table = "EST_PROD_CPL_TRIB_EST";
				
				if (!ufEmitente.equalsIgnoreCase(ufDestinatario)) {
					table = "EST_PROD_CPL_TRIB_INTER";	
				}
			}
			
			StringBuilder sql =  new StringBuilder();
			sql.append("SELECT TRIB.CD_PROD, ");
			sql.append("       EST_TRIB.CD_TRIB, ");
			sql.append("       ISNULL(EST_TRIB.CD_TRIB_FC, 0)    AS CD_TRIB_FC, ");
			sql.append("       ISNULL(EST_TRIB.ICMS, 0)          AS ICMS, ");
			sql.append("       ISNULL(EST_TRIB.SUBS_TRIB, 0)     AS SUBS_TRIB, ");
			sql.append("       ISNULL(EST_TRIB.ICMS_RD, 0)       AS ICMS_RD, ");
			sql.append("       ISNULL(EST_TRIB.SUBS_TRIB_ANT, 0) AS SUBS_TRIB_ANT, ");
			sql.append("       ISNULL(EST_TRIB.ISENTO, 0)        AS ISENTO ");
			sql.append("FROM   ")
			   .append(table).append(" TRIB");          
			sql.append("       INNER JOIN EST_TRIB ");
			sql.append("               ON TRIB.CD_TRIB = EST_TRIB.CD_TRIB ");
			sql.append("WHERE  TRIB.CD_EMP = ? ");
			sql.append("       AND TRIB.CD_FILIAL = ? ");
			sql.append("       AND TRIB.CD_PROD IN (").append(codigos).append(") ");
			sql.append("       AND TRIB.TP_MOV = ? ");
			sql.append("       AND TRIB.TP_TRANSA = ? ");
			
			// This filter is appended last so its value binds as parameter 5.
			if (tribForn) {
				sql.append("       AND TRIB.CD_FORN = ? ");
			}
			
			pstmt = connection.prepareStatement(sql.toString());
			
			MovimentoOperacao mo = nf.getMovimentoOperacao();
			pstmt.setInt(1, nf.getCdEmp());
			pstmt.setInt(2, nf.getCdFilial());
			pstmt.setInt(3, mo.getTpMov());
			pstmt.setInt(4, mo.getTpMovOpTransa());
			
			if (tribForn) {
				pstmt.setInt(5, nf.getEmitente().getCodigo());
			}
			
			rs = pstmt.executeQuery();
							
			while (rs.next()) {
				Tributacao nfta = new Tributacao();
				nfta.setCdProd(rs.getInt("CD_PROD"));
				nfta.setCdTrib(rs.getInt("CD_TRIB"));
				nfta.setCdTribFc(Utils.padLeft(3,rs.getInt("CD_TRIB_FC")));
				nfta.setIcms(rs.getInt("ICMS"));
				nfta.setSubsTrib(rs.getInt("SUBS_TRIB"));
				nfta.setIcmsRd(rs.getInt("ICMS_RD"));
				nfta.setSubsTribAnt(rs.getInt("SUBS_TRIB_ANT"));
				nfta.setIsento(rs.getInt("ISENTO"));
					
				nftas.add(nfta);
			}
			
			for (Tributacao tAux : nftas) {
				NotaFiscalItem iTmp  = new NotaFiscalItem(tAux.getCdProd());

				// contains and indexOf find the note's item through an item built from the product
				// code alone.
				if (itens.contains(iTmp)) {
					iTmp = itens.get(itens.indexOf(iTmp));
					Tributacao t = iTmp.getTributacao();
					
					// msgError is never cleared, so each registered error also repeats the
					// mismatches found before it.
					if (!t.equals(tAux)) {
						error = true;
						msgError.append("Produto com tributação na nota fiscal diferente ou não compatível (configuração) com o cadastro do complemento de produtos.").append("\n");
						
						msgError.append(String.format("Produto               : %s",iTmp)).append("\n"); 
						msgError.append(String.format("NCM                   : %s",iTmp.getNcm())).append("\n");
						msgError.append(String.format("Tributação cadastro   : %s",tAux.getCdTribFc())).append("\n");
						msgError.append(String.format("Tributação nota fiscal: %s",t.getCdTribFc())).append("\n");
												
						RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO, msgError.toString())); 
					} else {
						// Matched items are marked so the fallback query skips them.
						t.setTribForn(true);
					}
				}
			}
			
			// Any mismatch ends validation before the fallback.
			if (error) {
				return;
			}
			
			/*Se o fornecedor não possuir cadastro ou complemento será validado o complemento de produto*/
			if (tribForn) {
				// If the supplier table did not return a row for every item, the complement tables
				// are checked for the rest. The recursion is at most one level, because the false
				// branch never recurses.
				if (nftas.size() != itens.size()) {
					validarTributacao(nf, false);
				}		
			}		
					
		} catch (SQLException ex) {
			throw new RetornoException("Não foi possível alterar embalagem do produto", ex);
		} finally {
			super.fecharCursores(rs, pstmt);
		}
	}

    /**
     * Data access for transfer invoices. It reads through the connection holder inherited from
     * ObjetoDAO and leaves that connection open.
     */

    /**
     * Loads the outgoing transfer invoice for a provisional DANFE step from the automatic-transfer
     * view. Each row carries both C_ and I_ columns, and the whole result set goes to one mapping
     * call.
     */
    public NotaFiscal getNotaFiscalTransf(final DanfeProvisorioEtapa dpe)
            throws RetornoException {
        // Declared outside the try so the finally block can close them. Either may still be null
        // there if preparing or executing fails.
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            final Connection connection = this.conexao.getConexaoPrincipal();
            // Shares this DAO's connection holder, so its validation and lookup run against the
            // same connections.
            final UtilDao ud = new UtilDao(this.conexao);
            final StringBuilder sql = new StringBuilder();
            // Only the aliases reach the result set, not the view's column names. Renaming an
            // alias changes what the mapping sees, even if the view column stays the same.
            sql.append("SELECT TRANS.CD_EMP                            AS C_CD_EMP ");
            sql.append("      ,TRANS.CD_FILIAL                         AS C_CD_FILIAL_NF_SAI ");
            sql.append("      ,TRANS.CD_FORN                           AS C_CD_EMITENTE ");
            sql.append("      ,TRANS.CD_NF                             AS C_CD_CTR ");
            sql.append("      ,TRANS.NF_NF                             AS C_NR_NF ");
            sql.append("      ,TRANS.CD_NF_SERIE                       AS C_CD_NF_SERIE ");
            sql.append("      ,TRANS.TP_SR_NFE                         AS C_TP_SR_NFE ");
            sql.append("      ,TRANS.NFE_VALIDADA                      AS C_NFE_VALIDADA ");
            sql.append("      ,TRANS.CD_CLI                            AS C_CD_FILIAL ");
            // CD_CLI fills both the branch and the recipient aliases, so on a transfer the
            // receiving party is read as the branch.
            sql.append("      ,TRANS.CD_CLI                            AS C_CD_DESTINATARIO ");
            sql.append("      ,TRANS.CD_NT_MOV                         AS C_CD_MOV_OP ");
            sql.append("      ,TRANS.VLR_TOT_PROD                      AS C_VLR_TOT_PROD ");
            sql.append("      ,TRANS.VLR_ICMS                          AS C_VLR_ICMS ");
            sql.append("      ,TRANS.VLR_ICMS_SUBS                     AS C_VLR_ICMS_SUBS ");
            // A literal 0 gives this alias the same value on every transfer row, independent of
            // the view.
            sql.append("      ,0                                       AS C_CD_PED_COMPRA ");
            sql.append("      ,TRANS.VLR_DESC                          AS C_VLR_DESC ");
            sql.append("      ,TRANS.VLR_ENCG_FIN                      AS C_VLR_ENCG_FIN ");
            sql.append("      ,TRANS.PERC_ICMS_ENCG_FIN                AS C_PERC_ICMS_ENCG_FIN ");
            // VLR_DESC is exposed twice, as C_VLR_DESC and C_VLR_DESCONTO. Both always carry the
            // same value.
            sql.append("      ,TRANS.VLR_DESC                          AS C_VLR_DESCONTO ");
            sql.append("      ,TRANS.VLR_IPI                           AS C_VLR_IPI ");
            sql.append("      ,TRANS.VLR_BASE_SUBS                     AS C_VLR_BASE_ICMS_SUBS ");
            sql.append("      ,TRANS.VLR_BASE_ICMS                     AS C_VLR_BASE_ICMS ");
            sql.append("      ,TRANS.VLR_FRETE                         AS C_VLR_FRETE ");
            sql.append("      ,TRANS.NF_IPI_BASE_CALC                  AS C_NF_IPI_BASE_CALC ");
            sql.append("      ,TRANS.STS_PED                           AS C_STS_PED ");
            sql.append("      ,TRANS.CD_PROD                           AS I_CD_PROD ");
            sql.append("      ,TRANS.DS_PROD                           AS I_DS_PROD ");
            sql.append("      ,TRANS.CD_UN_CP                          AS I_CD_UN_CP ");
            sql.append("      ,TRANS.QT_IT                             AS I_QTDE_PROD ");
            sql.append("      ,TRANS.VLR_IT                            AS I_VLR_PROD_UNIT ");
            sql.append("      ,TRANS.VLR_TOT_IT                        AS I_VLR_PROD_TOTAL ");
            sql.append("      ,TRANS.ALIQ_ICMS                         AS I_PERC_PROD_ICMS ");
            sql.append("      ,TRANS.PERC_IPI                          AS I_PERC_PROD_IPI ");
            sql.append("      ,TRANS.VLR_IPI_IT                        AS I_VLR_PROD_IPI ");
            sql.append("      ,TRANS.PERC_DESC                         AS I_PERC_PROD_DESC ");
            sql.append("      ,TRANS.CD_TRIB                           AS I_CD_TRIB ");
            sql.append("      ,TRANS.TP_MOV                            AS I_TP_MOV ");
            sql.append("      ,TRANS.VLR_NF                            AS C_VLR_NF ");
            sql.append("      ,TRANS.DT_ENT                            AS C_DT_ENT ");
            sql.append("      ,TRANS.DT_EMI_NF                         AS C_DT_EMIS_NF ");
            sql.append("      ,TRANS.DT_CAD                            AS C_DT_CAD ");
            // A missing entry invoice number reads as 0 instead of null.
            sql.append("      ,ISNULL(TRANS.NR_NF_ENT, 0)              AS C_NR_NF_ENT ");
            sql.append("      ,TRANS.CD_FILIAL_DEST                    AS C_CD_FILIAL_DEST ");
            // Fixed at 0 for every transfer row.
            sql.append(
                    "      ,0 AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ");
            sql.append("      ,TRANS.PERC_IVA                          AS I_PERC_PROD_IVA_ST ");
            // A missing packaging quantity reads as 1 rather than null.
            sql.append("      ,ISNULL(TRANS.QT_EMB,1)                  AS I_APRES_QT_CP ");
            sql.append("      ,TRANS.VLR_ICMS_IT                       AS I_VLR_PROD_ICMS ");
            sql.append("      ,TRANS.VLR_BASE_SUBS_IT                  AS I_VLR_PROD_BASE_ST ");
            sql.append("      ,TRANS.VLR_ICMS_SUBS_IT                  AS I_VLR_PROD_ICMS_ST ");
            sql.append("      ,TRANS.VLR_BASE_ICMS_IT                  AS I_VLR_PROD_BASE_ICMS ");
            sql.append("      ,TRANS.VLR_CUSTO_IT                      AS I_VLR_CUSTO_IT ");
            sql.append(
                    "      ,TRANS.CD_NT_OP                          AS I_CD_NT_OP ");
            sql.append("      ,TRANS.VLR_ISENTO_IT                     AS I_VLR_ISENTO_IT ");
            sql.append("      ,TRANS.VLR_OUTROS_IT                     AS I_VLR_OUTROS_IT ");
            sql.append("      ,TRANS.DEST_ORIG                         AS C_DEST_ORIG ");
            sql.append("      ,TRANS.CD_PED                            AS C_CD_PED_FORN ");
            sql.append("      ,TRANS.STS_NF                            AS C_STS_NF ");
            sql.append("      ,TRANS.DS_MOV_OP                         AS I_DS_MOV_OP ");
            sql.append(
                    "      ,TRANS.DS_MOV_OP_USUAL                   AS I_DS_MOV_OP_USUAL ");
            sql.append("      ,TRANS.PROD_LIBERADO                     AS I_PROD_LIBERADO ");
            sql.append("      ,TRANS.VLR_DESC_IT                       AS I_VLR_PROD_DESC ");
            sql.append("      ,TRANS.CALC_SUBS_PMC                     AS I_CALC_SUBS_PMC ");
            sql.append(
                    "      ,TRANS.PERC_REDU_SUBS_PMC                AS I_PERC_REDU_SUBS_PMC ");
            sql.append("      ,TRANS.VLR_TABELA                        AS I_VLR_TABELA ");
            sql.append("      ,TRANS.CHEKIN                            AS C_CHEKIN ");
            sql.append(
                    "      ,TRANS.FLAG_NAO_ANALISAR_CUSTO           AS I_FLAG_NAO_ANALISAR_CUSTO ");
            // The header's other-expenses value comes from VLR_OUTROS_DESPESAS, while the item
            // alias I_VLR_OUTRAS_DESPESAS further down is fixed at 0.
            sql.append("      ,TRANS.VLR_OUTROS_DESPESAS               AS C_VLR_OUTROS ");
            sql.append(
                    "      ,TRANS.FLAG_GERAR_CROSS                  AS C_FLAG_GERAR_CROSS ");
            sql.append("      ,TRANS.VLR_PROD_PMC                      AS I_VLR_PROD_PMC ");
            sql.append(
                    "      ,TRANS.PERC_REDU_BASE_ICMS               AS I_PERC_PROD_RED_BASE_ICMS ");
            sql.append(
                    "      ,TRANS.PERC_REDU_BASE_SUBS               AS I_PERC_PROD_RED_BASE_ST ");
            sql.append("      ,TRANS.VLR_PROD_FRETE                    AS I_VLR_PROD_FRETE ");
            sql.append("      ,TRANS.VLR_BASE_PIS                      AS I_VLR_BASE_PIS ");
            sql.append("      ,TRANS.VLR_PIS                           AS I_VLR_PIS ");
            sql.append("      ,TRANS.PERC_ALIQ_PIS                     AS I_PERC_ALIQ_PIS ");
            // The Simples Nacional, base-modality and SN credit aliases are all fixed at 0 for
            // transfers.
            sql.append(
                    "      ,0                                       AS I_CD_SIT_OPERA_SIMPLES_NACIO ");
            sql.append("      ,0                                       AS I_MODALI_BASE_ICMS ");
            sql.append(
                    "      ,0                                       AS I_MODALI_BASE_ICMS_SUBST ");
            sql.append("      ,0                                       AS I_VLR_CRED_BASE_SN ");
            sql.append("      ,0                                       AS I_VLR_CRED_ICMS_SN ");
            // Square brackets are T-SQL identifier quoting. They do not change the column read.
            sql.append(
                    "      ,TRANS.[VLR_BASE_ICMS_RET]               AS I_VLR_BASE_ICMS_RET ");
            sql.append("      ,TRANS.[VLR_ICMS_RET]                    AS I_VLR_ICMS_RET ");
            sql.append(
                    "      ,TRANS.VLR_BASE_COFINS                   AS I_VLR_BASE_COFINS ");
            sql.append("      ,TRANS.VLR_COFINS                        AS I_VLR_COFINS ");
            sql.append(
                    "      ,TRANS.PERC_ALIQ_COFINS                  AS I_PERC_ALIQ_COFINS ");
            sql.append("      ,TRANS.CD_IT                             AS I_CD_CTR_IT ");
            sql.append("      ,TRANS.UNID                              AS I_UNID ");
            sql.append(
                    "      ,TRANS.FLAG_NAO_CREDITAR_IMPOSTO         AS I_FLAG_NAO_CREDITAR_IMPOSTO ");
            sql.append(
                    "      ,REPLACE(ISNULL(TRANS.APRES_EMB_CP, 1), ',', '.')           AS I_APRES_EMB_CP ");
            sql.append(
                    "      ,TRANS.TP_TRANSF_VENDA_GRUPO             AS C_TP_TRANSF_VENDA_GRUPO ");
            sql.append(
                    "      ,TRANS.CD_NT_MOV_ENTRADA                 AS C_CD_NT_MOV_ENTRADA ");
            // Null PMC-related flags and controls read as 0.
            sql.append("      ,ISNULL(TRANS.FLAG_IGNORAR_PMC_SUBST, 0) AS I_FLAG_IGNORAR_PMC_SUBST ");
            sql.append(
                    "      ,ISNULL(TRANS.[CTR_PMC], 0)              AS I_CTR_PMC ");
            sql.append(
                    "      ,0                                       AS I_FLAG_N_GERAR_DAR ");
            sql.append("      ,0                                       AS I_SUBS_TRIB ");
            sql.append("      ,0                                       AS I_SUBS_TRIB_ANT ");
            sql.append("      ,TRANS.VLR_DESC_FINAN                    AS I_VLR_DESC_FINAN ");
            sql.append("      ,TRANS.PERC_DESC_FINAN                   AS I_PERC_DESC_FINAN ");
            sql.append("      ,0                                       AS I_VLR_OUTRAS_DESPESAS ");
            sql.append(
                    "      ,0                                       AS C_FLAG_ICMS_RETIDO_CALCULADO ");
            sql.append("      ,TRANS.CTR_LOTE_FILIAL                   AS C_CTR_LOTE_FILIAL ");
            sql.append("      ,0                                       AS I_FLAG_USAR_EMB_DANFE ");
            sql.append(
                    "      ,TRANS.VLR_CUSTO_GERENCIAL_TRANSF        AS I_VLR_CUSTO_GERENCIAL_TRANSF ");
            sql.append(
                    "      ,TRANS.FLAG_PERMITE_RESSARCIMENTO_ICMS   AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS ");
            sql.append("      ,TRANS.NR_NCM                            AS I_NCM ");
            sql.append(
                    "      ,TRANS.VLR_CUSTO_ACERTO                  AS I_VLR_CUSTO_ACERTO ");
            sql.append(
                    "      ,TRANS.VLR_ICMS_DESONERADO               AS I_VLR_ICMS_DESONERADO ");
            sql.append(
                    "      ,TRANS.ICMS_DESONERADO_MOTIVO            AS I_ICMS_DESONERADO_MOTIVO ");
            // The internal ICMS rate is exposed under the item ST rate alias I_PERC_PROD_ICMS_ST.
            sql.append(
                    "      ,TRANS.ALIQ_ICMS_INTERNO                 AS I_PERC_PROD_ICMS_ST ");
            // CFOP, economic-group flag and transfer XML are fixed at 0 for every row.
            sql.append("      ,0                                       AS I_CFOP ");
            sql.append("      ,0                                       AS C_FLAG_GRP_ECON ");
            sql.append("      ,0                                       AS C_XML_TRANSF ");
            sql.append("      ,TRANS.VLR_ICMS_OP                       AS I_VLR_ICMS_OP ");
            sql.append(
                    "      ,TRANS.PERC_DIFERIMENTO                  AS I_PERC_DIFERIMENTO ");
            sql.append(
                    "      ,TRANS.VLR_ICMS_DIFERIMENTO              AS I_VLR_ICMS_DIFERIMENTO ");
            // These aliases carry no C_ or I_ prefix and keep the view's column name as is.
            sql.append(
                    "      ,TRANS.FLAG_NAO_ABATER_ICMS_DESONERADO   AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
            sql.append(
                    "      ,TRANS.FLAG_ICMS_SUBST_PAGO_ANTERIOR     AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
            sql.append(
                    "      ,TRANS.PERC_ICMS_RET                     AS I_PERC_ICMS_RET ");
            // Fixed at 2 for every transfer row, unlike the neighbouring constant flags, which are
            // 0.
            sql.append(
                    "      ,2                                       AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
            sql.append(
                    "      ,TRANS.VLR_BASE_FECOP_ST               AS I_VLR_BASE_FECOP_ST ");
            sql.append("      ,TRANS.PERC_FECOP_ST                   AS I_PERC_FECOP_ST ");
            sql.append("      ,TRANS.VLR_FECOP_ST                    AS I_VLR_FECOP_ST ");
            sql.append("      ,TRANS.CAB_VLR_FECOP_ST                AS C_VLR_FECOP_ST ");
            sql.append("      ,TRANS.VLR_BASE_FECOP                  AS I_VLR_BASE_FECOP ");
            sql.append("      ,TRANS.PERC_FECOP                      AS I_PERC_FECOP ");
            sql.append("      ,TRANS.VLR_FECOP                       AS I_VLR_FECOP ");
            sql.append("      ,TRANS.CAB_VLR_FECOP                   AS C_VLR_FECOP ");
            sql.append(
                    "      ,TRANS.VLR_BASE_FECOP_ST_RET           AS I_VLR_BASE_FECOP_ST_RET ");
            sql.append("      ,TRANS.PERC_FECOP_ST_RET               AS I_PERC_FECOP_ST_RET ");
            sql.append("      ,TRANS.VLR_FECOP_ST_RET                AS I_VLR_FECOP_ST_RET ");
            sql.append("      ,TRANS.CAB_VLR_FECOP_ST_RET            AS C_VLR_FECOP_ST_RET ");
            // Fixed at 0 for every transfer row.
            sql.append("      ,0                                     AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
            sql.append("      ,TRANS.CD_BENEF                        AS I_CD_BENEF ");
            sql.append("      ,TRANS.CD_BENEF_RED                    AS I_CD_BENEF_RED ");
            sql.append("      ,TRANS.TP_PROD                         AS I_TP_PROD ");
            sql.append("      ,TRANS.VLR_CUSTO_PROD_ORIG             AS I_VLR_CUSTO_PROD_ORIG ");
            sql.append("      ,''                                    AS I_CD_BARRA ");
            sql.append("      ,TRANS.FLAG_ORIG_PROD_NF_ENT           AS I_FLAG_ORIG_PROD_NF_ENT  ");
            sql.append("      ,TRANS.VLR_ICMS_SUBSTITUTO             AS I_VLR_ICMS_SUBSTITUTO  ");
            sql.append("      ,TRANS.FLAG_VLR_ICMS_DESONERADO_DESCONTO  AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
            // The per-item desonerated-ICMS deduction is fixed at 0, and I_IND_TOTAL is fixed at 1
            // on every item.
            sql.append("      ,0                                     AS I_ABATER_ICMS_DESONERADO_ITEM   ");
            sql.append("      ,1                                     AS I_IND_TOTAL   ");
            // IBS/CBS columns are passed through unchanged from the view, with no null defaults,
            // so nulls reach the mapping as they are.
            sql.append("      ,TRANS.CST_IBS_CBS                   AS I_CST_IBS_CBS   ");
            sql.append("      ,TRANS.CLASS_TRIB_IBS_CBS            AS I_CLASS_TRIB_IBS_CBS   ");
            sql.append("      ,TRANS.VLR_BC_IBS_CBS                AS I_VLR_BC_IBS_CBS   ");
            sql.append("      ,TRANS.PERC_IBS_UF                   AS I_PERC_IBS_UF   ");
            sql.append("      ,TRANS.PERC_IBS_UF_DIFERIMENTO       AS I_PERC_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_IBS_UF_DIFERIMENTO        AS I_VLR_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_IBS_UF_DEV_TRIB           AS I_VLR_IBS_UF_DEV_TRIB   ");
            sql.append("      ,TRANS.PERC_IBS_UF_RED               AS I_PERC_IBS_UF_RED   ");
            sql.append("      ,TRANS.PERC_IBS_UF_RED_EFET          AS I_PERC_IBS_UF_RED_EFET   ");
            sql.append("      ,TRANS.VLR_IBS_UF                    AS I_VLR_IBS_UF   ");
            sql.append("      ,TRANS.PERC_IBS_MUN                  AS I_PERC_IBS_MUN   ");
            sql.append("      ,TRANS.PERC_IBS_MUN_DIFERIMENTO      AS I_PERC_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_IBS_MUN_DIFERIMENTO       AS I_VLR_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_IBS_MUN_DEV_TRIB          AS I_VLR_IBS_MUN_DEV_TRIB   ");
            sql.append("      ,TRANS.PERC_IBS_MUN_RED              AS I_PERC_IBS_MUN_RED   ");
            sql.append("      ,TRANS.PERC_IBS_MUN_RED_EFET         AS I_PERC_IBS_MUN_RED_EFET   ");
            sql.append("      ,TRANS.VLR_IBS_MUN                   AS I_VLR_IBS_MUN   ");
            sql.append("      ,TRANS.VLR_IBS                       AS I_VLR_IBS   ");
            sql.append("      ,TRANS.PERC_CBS                      AS I_PERC_CBS   ");
            sql.append("      ,TRANS.PERC_CBS_DIFERIMENTO          AS I_PERC_CBS_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_CBS_DIFERIMENTO           AS I_VLR_CBS_DIFERIMENTO   ");
            sql.append("      ,TRANS.VLR_CBS_DEV_TRIB              AS I_VLR_CBS_DEV_TRIB   ");
            sql.append("      ,TRANS.PERC_CBS_RED                  AS I_PERC_CBS_RED   ");
            sql.append("      ,TRANS.PERC_CBS_RED_EFET             AS I_PERC_CBS_RED_EFET   ");
            sql.append("      ,TRANS.VLR_CBS                       AS I_VLR_CBS   ");
            sql.append("      ,TRANS.CST_REG                       AS I_CST_REG   ");
            sql.append("      ,TRANS.CLASS_TRIB_REG                AS I_CLASS_TRIB_REG   ");
            sql.append("      ,TRANS.PERC_EFET_REG_IBS_UF          AS I_PERC_EFET_REG_IBS_UF   ");
            sql.append("      ,TRANS.VLR_TRIB_REG_IBS_UF           AS I_VLR_TRIB_REG_IBS_UF   ");
            sql.append("      ,TRANS.PERC_EFET_REG_IBS_MUN         AS I_PERC_EFET_REG_IBS_MUN   ");
            sql.append("      ,TRANS.VLR_TRIB_REG_IBS_MUN          AS I_VLR_TRIB_REG_IBS_MUN   ");
            sql.append("      ,TRANS.PERC_EFET_REG_CBS             AS I_PERC_EFET_REG_CBS   ");
            sql.append("      ,TRANS.VLR_TRIB_REG_CBS              AS I_VLR_TRIB_REG_CBS   ");
            sql.append("FROM   [DBO].[V_EST_NF_SAI_TRANSF_AUTOMATICA]  AS TRANS ");
            // Only rows of company 1 are read, whatever dpe.getCdEmp() holds. The step's company
            // code is used only for the divergence-release lookup further down.
            sql.append("WHERE  CD_EMP = 1 ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            // Both keys are bound as parameters. Only the fixed company filter is part of the SQL
            // text.
            pstmt = connection.prepareStatement(sql.toString());
            // The step's supplier code is bound as the issuing branch (CD_FILIAL) and its control
            // code as CD_NF. The not-found message below reports them the same way, as filial and
            // nota.
            pstmt.setInt(1, dpe.getCdForn());
            pstmt.setInt(2, dpe.getCdCtr());
            resultSet = pstmt.executeQuery();
            // Errors for this load are keyed by dpe.hashCode(). A null result means the query gave
            // nothing the mapper could build an invoice from.
            NotaFiscal notaFiscal = this.setObjetoNotaFiscal(dpe.hashCode(), resultSet, false, false);
            if (notaFiscal == null) {
                // No invoice found: the error is registered under the step's hash instead of thrown
                RegistryErro.setErrorForChave(dpe.hashCode(),
                        new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA,
                                String.format(
                                        "Nota fiscal (filial %s - nota %s) de transferência não encontrada",
                                        dpe.getCdForn(),
                                        dpe.getCdCtr())));
            } else {
                // The invoice keeps the same key as the step, so errors raised later for this
                // invoice land under the key the not-found branch would have used.
                notaFiscal.setHashErro(dpe.hashCode());
                // Validation and the divergence-user lookup run only on a found invoice. A null
                // return skips both.
                ud.validarOperacao(notaFiscal);
                notaFiscal.setCdUsuLiberouCustoVariacao(ud
                        .getUsuarioLiberDivergencia(dpe.getCdEmp(), dpe.getCdForn(), dpe.getCdCtr()));
            }
            // The result may be null. Callers must check it and read the registered error, since
            // no exception is thrown for a missing invoice.
            return notaFiscal;
        } catch (SQLException ex) {
            // Only SQLException is wrapped here. A RetornoException thrown inside the try
            // propagates unchanged, and the finally block still runs.
            final String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            // Statement and result set are closed on every path, including a SQLException. The
            // connection comes from the shared connection holder and is left open here.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Builds one DebitoCredito per row, in cursor order, for the invoice nf.
     * nf.getCreditoNotaFiscal() is dereferenced inside the loop, so with rows present it must not
     * be null. No rows gives an empty collection.
     */
    private Collection<DebitoCredito> setObjetoFaturas(ResultSet resultSet, NotaFiscal nf) throws SQLException {
        
        Collection<DebitoCredito> pcs = new ArrayList<>();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        while (resultSet.next()) {
            DebitoCredito credito = new DebitoCredito();
            // Parcel numbers start at 1 and follow row order. The third row becomes parcel 3.
            credito.setParc(pcs.size() + 1);
            // The same string becomes both the document number and the title number for the
            // parcel.
            String titulo = resultSet.getString("NR_TITULO") + "-" + Utils.padLeft(2, credito.getParc());
            // This is set on the shared credit object on every row, so after the loop it holds the
            // VLR_ORIGINAL of the last row.
            cnf.setVlrOriginalFatura(resultSet.getBigDecimal("VLR_ORIGINAL"));
            credito.setDtVencto(resultSet.getDate("DT_VENCTO"));
            credito.setVlrDp(resultSet.getBigDecimal("VLR_TITULO"));
            credito.setVlrNf(cnf.getVlrNf());
            credito.setVlrDesc(resultSet.getBigDecimal("VLR_DESC"));
            credito.setCdNf(cnf.getCdNf());
            credito.setNrDoc(titulo);
            credito.setNrTit(titulo);
            credito.setCdEmp(nf.getCdEmp());
            credito.setCdFilial(nf.getCdFilial());
            credito.setCodClienteOuFornecedor(nf.getEmitente().getCodigo());
            credito.setDtCad(super.getDateDB());
            // The registering user is always 1 here, whatever session is active.
            credito.setCdUsu(1);
            credito.setDtEmis(cnf.getDtEmiNf());
                        
            // Open balance is the title value minus the discount, e.g. 100.00 - 5.00 = 95.00. A
            // null VLR_DESC or VLR_TITULO makes this throw.
            credito.setSldDp(credito.getVlrDp().subtract(credito.getVlrDesc()));
            credito.setCob(EPagamentoFormaCobranca.fromCode(resultSet.getInt("COB")));
            pcs.add(credito);
        }
        return pcs;
    }

   /**
    * Inserts one temporary check-in row for the item in danfeProvisorioEtapa, with CD_EMP fixed to
    * 1. Success is reported only when no SQLException occurred.
    */
   public Resultado addCheckinTemp(DanfeProvisorioEtapa danfeProvisorioEtapa)throws RetornoException{
       PreparedStatement pstmt =null;
       ResultSet resultSet =null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
                
            sql.append(" INSERT INTO EST_NF_ENT_CHECKIN_ENTRADA_TEMP (CD_EMP, CD_FILIAL, CD_FORN, NR_NF "); 
            sql.append(" ,CD_PROD, DS_PROD, QT_PROD) "); 
            sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) "); 
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1);
            pstmt.setInt(2, danfeProvisorioEtapa.getCdFilial());
            pstmt.setInt(3, danfeProvisorioEtapa.getCdForn());
            pstmt.setInt(4, danfeProvisorioEtapa.getNrNf());
            pstmt.setInt(5, danfeProvisorioEtapa.getCheckOutItem().getCdProd());
            pstmt.setString(6, danfeProvisorioEtapa.getCheckOutItem().getDsProd());
            // The check-in quantity is stored as a double, so fractional quantities are kept.
            pstmt.setDouble(7, danfeProvisorioEtapa.getCheckOutItem().getCheckIn());
            pstmt.execute();
                    
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            
            return resultado;
         
        }catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar checkout temporario", ex);
        }finally {
            // resultSet is never opened here, so it is passed to fecharCursores as null.
            super.fecharCursores(resultSet, pstmt);
        }
   }        
   
   /**
    * Removes every temporary check-in row matching branch, invoice, product and supplier. CD_EMP
    * is not in the filter. Success is returned even when no row matched.
    */
   public Resultado DeleteCheckinTemp(DanfeProvisorioEtapa danfeProvisorioEtapa)throws RetornoException{
       PreparedStatement pstmt =null;
       ResultSet resultSet =null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
                
            sql.append(" DELETE FROM EST_NF_ENT_CHECKIN_ENTRADA_TEMP WHERE CD_FILIAL = ? AND NR_NF = ? AND CD_PROD = ? AND CD_FORN = ? "); 
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, danfeProvisorioEtapa.getCdFilial());
            pstmt.setInt(2, danfeProvisorioEtapa.getNrNf());
            pstmt.setInt(3, danfeProvisorioEtapa.getCheckOutItem().getCdProd());
            pstmt.setInt(4, danfeProvisorioEtapa.getCdForn());
            pstmt.execute();
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            
            return resultado;
         
        }catch (SQLException ex) {
            throw new RetornoException("Erro ao limpar checkout temporario", ex);
        }finally {
            super.fecharCursores(resultSet, pstmt);
        }
   }   
   
    /**
     * Loads the items of a transfer for entry check-in, with CD_EMP fixed to 1. tpDoc 0 reads from
     * the outgoing transfer views; any other value reads from the transfer tables. A SQLException
     * is wrapped in a RetornoException and the cursors are closed either way.
     */
    public List<CheckOutItem> getItensNotaFiscalTransf(PendenciaEntrada pe) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            Connection connection = conexao.getConexaoPrincipal();
            UtilDao utilDao = new UtilDao(this.conexao);
            List<CheckOutItem> itemCheckOut;
            StringBuilder sql = new StringBuilder();
            if (pe.getTpDoc() == 0){
                sql.append("SELECT V_EST_NF_SAI_TRANSF.CD_NF, ");
                sql.append("       V_EST_NF_SAI_TRANSF.CD_PROD, ");
                sql.append("       V_EST_NF_SAI_TRANSF.DS_PROD, ");
                sql.append("       SUM(V_EST_NF_SAI_TRANSF.QT_IT) ");
                sql.append("       AS QT_IT, ");
                sql.append("       ISNULL(CD_USU, 0) ");
                sql.append("       AS VALIDOU, ");
                sql.append("       (SELECT TOP 1 CD_BARRA ");
                sql.append("        FROM   EST_PROD_CD_BARRA ");
                sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = V_EST_NF_SAI_TRANSF.CD_EMP ");
                sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = V_EST_NF_SAI_TRANSF.CD_PROD) ");
                sql.append("       AS CD_BARRA, ");
                sql.append("       ISNULL((SELECT TOP (1) EST_PROD_TRANSF_PED_VD.CD_CTR ");
                sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
                sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
                sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = ");
                sql.append("                                 EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
                sql.append("                                     EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = ");
                sql.append("                                     EST_NF_SAI_PED_VD.CD_PED ");
                sql.append("               WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ");
                sql.append("                          EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_NF = ");
                sql.append("       EST_NF_SAI_PED_VD.CD_NF), 0) AS ");
                sql.append("       ORIG_RESSUP ");
                sql.append("FROM   V_EST_NF_SAI_TRANSF ");
                sql.append("       LEFT OUTER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
                sql.append("                    ON V_EST_NF_SAI_TRANSF.CD_EMP = ");
                sql.append("                       EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
                sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ");
                sql.append("                           EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
                sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_NF = ");
                sql.append("                           EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
                sql.append("WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = 1 ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_CLI = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.NF_NF = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_NF_SERIE = ? ");
                sql.append("GROUP  BY V_EST_NF_SAI_TRANSF.CD_EMP, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_NF, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_PROD, ");
                sql.append("          V_EST_NF_SAI_TRANSF.DS_PROD, ");
                sql.append("          CD_USU, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_FILIAL ");
                // UNION, not UNION ALL, so a row that is identical in both views comes back only
                // once. The ORDER BY after the second SELECT sorts the combined result.
                sql.append("UNION ");
                sql.append("SELECT V_EST_NF_SAI_TRANSF.CD_NF, ");
                sql.append("       V_EST_NF_SAI_TRANSF.CD_PROD, ");
                sql.append("       V_EST_NF_SAI_TRANSF.DS_PROD, ");
                sql.append("       SUM(V_EST_NF_SAI_TRANSF.QT_IT)                                              AS QT_IT, ");
                sql.append("       ISNULL(CD_USU, 0)                                                           AS VALIDOU, ");
                sql.append("       (SELECT TOP 1 CD_BARRA ");
                sql.append("        FROM   EST_PROD_CD_BARRA ");
                sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = V_EST_NF_SAI_TRANSF.CD_EMP ");
                sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = V_EST_NF_SAI_TRANSF.CD_PROD)        AS CD_BARRA, ");
                sql.append("       ISNULL((SELECT TOP (1) EST_PROD_TRANSF_PED_VD.CD_CTR ");
                sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
                sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
                sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
                sql.append("               WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_NF = EST_NF_SAI_PED_VD.CD_NF), 0) AS ORIG_RESSUP ");
                sql.append("FROM   V_EST_NF_SAI_TRANSF_PRC_FILIAL_RC_CLI AS V_EST_NF_SAI_TRANSF ");
                sql.append("       LEFT OUTER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
                sql.append("                    ON V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
                sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
                sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_NF = EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
                sql.append("WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = 1 ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_CLI = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.NF_NF = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_NF_SERIE = ? ");
                sql.append("GROUP  BY V_EST_NF_SAI_TRANSF.CD_EMP, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_NF, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_PROD, ");
                sql.append("          V_EST_NF_SAI_TRANSF.DS_PROD, ");
                sql.append("          CD_USU, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_FILIAL ");
                sql.append("ORDER  BY DS_PROD ");
                pstmt = connection.prepareStatement(sql.toString());
                // Both halves of the UNION use the same four placeholders, so the same values are
                // bound twice, at 1-4 and again at 5-8. Adding a filter to one half means adding
                // it to the other and shifting these indexes.
                pstmt.setInt(1, pe.getCdFilialOrg());
                pstmt.setInt(2, pe.getCdFilialLogada());
                pstmt.setInt(3, pe.getNrDoc());
                pstmt.setInt(4, pe.getSerieNotaFiscal().getCdNfSerie());
                pstmt.setInt(5, pe.getCdFilialOrg());
                pstmt.setInt(6, pe.getCdFilialLogada());
                pstmt.setInt(7, pe.getNrDoc());
                pstmt.setInt(8, pe.getSerieNotaFiscal().getCdNfSerie());
            }else{
                // CD_CTR is aliased as CD_NF so that setNotaFiscalTransf can read both branches
                // through the same column names.
                sql.append("SELECT EST_PROD_TRANSF_IT.CD_CTR                                           AS ");
                sql.append("       CD_NF, ");
                sql.append("       EST_PROD_TRANSF_IT.CD_PROD, ");
                sql.append("       EST_PROD.DS_PROD, ");
                sql.append("       EST_PROD_TRANSF_IT.QT_AT                                            AS ");
                sql.append("       QT_IT, ");
                // Here ORIG_RESSUP is the literal 'SIM'. In the tpDoc 0 branch it is a CD_CTR or
                // 0, which is why the mapper reads it as a string.
                sql.append("       'SIM'                                                               AS ");
                sql.append("       ORIG_RESSUP, ");
                sql.append("       (SELECT TOP 1 CD_BARRA ");
                sql.append("        FROM   EST_PROD_CD_BARRA ");
                sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
                sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = EST_PROD_TRANSF_IT.CD_PROD) AS ");
                sql.append("       CD_BARRA, ");
                sql.append("       ISNULL((SELECT TOP (1) EST_NF_SAI_CHECKIN_ENTRADA.CD_USU ");
                sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
                sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
                sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = ");
                sql.append("                                 EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
                sql.append("                                     EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = ");
                sql.append("                                     EST_NF_SAI_PED_VD.CD_PED ");
                sql.append("                      INNER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
                sql.append("                              ON EST_NF_SAI_PED_VD.CD_EMP = ");
                sql.append("                                 EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
                sql.append("                                 AND EST_NF_SAI_PED_VD.CD_FILIAL = ");
                sql.append("                                     EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
                sql.append("                                 AND EST_NF_SAI_PED_VD.CD_NF = ");
                sql.append("                                     EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
                sql.append("               WHERE  EST_PROD_TRANSF.CD_EMP = EST_PROD_TRANSF_PED_VD.CD_EMP ");
                sql.append("                      AND EST_PROD_TRANSF.CD_FILIAL = ");
                sql.append("                          EST_PROD_TRANSF_PED_VD.CD_FILIAL ");
                sql.append("                      AND EST_PROD_TRANSF.CD_CTR = ");
                sql.append("              EST_PROD_TRANSF_PED_VD.CD_CTR), 0) ");
                sql.append("                                      AS VALIDOU ");
                sql.append("FROM   EST_PROD_TRANSF ");
                sql.append("       INNER JOIN EST_PROD_TRANSF_IT ");
                sql.append("               ON EST_PROD_TRANSF.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
                sql.append("                  AND EST_PROD_TRANSF.CD_FILIAL = EST_PROD_TRANSF_IT.CD_FILIAL ");
                sql.append("                  AND EST_PROD_TRANSF.CD_CTR = EST_PROD_TRANSF_IT.CD_CTR ");
                sql.append("       INNER JOIN EST_PROD ");
                sql.append("               ON EST_PROD_TRANSF_IT.CD_EMP = EST_PROD.CD_EMP ");
                sql.append("                  AND EST_PROD_TRANSF_IT.CD_PROD = EST_PROD.CD_PROD ");
                sql.append("WHERE  EST_PROD_TRANSF.CD_EMP = 1 ");
                sql.append("       AND EST_PROD_TRANSF.CD_FILIAL = ? ");
                sql.append("       AND EST_PROD_TRANSF.CD_FIL_DEST = ? ");
                // Only items with a quantity still above zero are returned.
                sql.append("       AND EST_PROD_TRANSF_IT.QT_AT > 0 ");
                // For tpDoc 2, nrDoc is a WMS order number, and the CD_CTR is looked up from it.
                // Otherwise nrDoc is the CD_CTR itself. This changes the placeholder count from 3
                // to 4.
                if (pe.getTpDoc() == 2){
                    sql.append("AND EST_PROD_TRANSF.CD_CTR = (SELECT CD_CTR FROM EST_PROD_TRANSF_EST_WMS_SAI ");
                    sql.append("WHERE EST_PROD_TRANSF_EST_WMS_SAI.CD_EMP = 1 AND ");
                    sql.append("EST_PROD_TRANSF_EST_WMS_SAI.CD_FILIAL = ? AND EST_PROD_TRANSF_EST_WMS_SAI.CD_PED_WMS = ?) ");
                }else{
                    sql.append("       AND EST_PROD_TRANSF.CD_CTR = ? ");
                }
                sql.append("ORDER  BY DS_PROD ");
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, pe.getCdFilialOrg());
                pstmt.setInt(2, pe.getCdFilialLogada());
                // Must match the placeholders appended above: the WMS subquery adds the branch at
                // 3 and the order number at 4.
                if (pe.getTpDoc() == 2){
                    pstmt.setInt(3, pe.getCdFilialOrg());
                    pstmt.setInt(4, pe.getNrDoc());
                }else{
                    pstmt.setInt(3, pe.getNrDoc());
                }
            }
            resultSet = pstmt.executeQuery();
            itemCheckOut = setNotaFiscalTransf(resultSet);
            // Runs one extra getCodigoBarra query per item, so a transfer with 50 items costs 50
            // more round trips. This is in addition to the CD_BARRA column read by the mapper.
            for (CheckOutItem checkOutItem : itemCheckOut) {   
                checkOutItem.setProdutoCdBarra(utilDao.getCodigoBarra(checkOutItem.getCdProd()));
            }
            return itemCheckOut;
        }catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        }finally{
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * Maps each row to a CheckOutItem in result-set order. An empty result gives an empty list.
     */
    private List<CheckOutItem> setNotaFiscalTransf(ResultSet rs) throws SQLException {
        
        List<CheckOutItem> itens = new ArrayList<>();
        while (rs.next()) {
            CheckOutItem item = new CheckOutItem();
            item.setCdCtr(rs.getInt("CD_NF"));
            item.setCdProd(rs.getInt("CD_PROD"));
            // A product with no barcode row gets "" rather than null.
            item.setCdBarra((rs.getString("CD_BARRA") == null) ? "" : rs.getString("CD_BARRA"));
            item.setDsProd(rs.getString("DS_PROD"));
            item.setQtProd(rs.getInt("QT_IT"));
            // VALIDOU is 0 when no check-in user was found, because of the ISNULL(..., 0) in both
            // query branches.
            item.setValidou(rs.getInt("VALIDOU"));
            item.setOrigRessup(rs.getString("ORIG_RESSUP"));
            itens.add(item);
        }
        return itens;
    }

    /**
     * DAO for transfer check-in data. Every statement here fixes CD_EMP to 1. SQL errors are wrapped
     * in RetornoException, and only the statement and result set are closed, never the main
     * connection.
     */

    public Resultado DeleteCheckinTransfTemp(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // tpDoc 0 targets the invoice table keyed by CD_NF; any other value targets the
            // transfer table keyed by CD_CTR. Both branches bind getCdCtr() as that key.
            if (tranferencia.getTpDoc() == 0) {
                sql.append(" DELETE FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP WHERE CD_FILIAL = ? AND CD_NF = ? AND CD_PROD = ? ");
            } else {
                sql.append(" DELETE FROM EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = ? AND CD_CTR = ? AND CD_PROD = ?");
            }
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, tranferencia.getCdFilialOrg());
            pstmt.setInt(2, tranferencia.getCdCtr());
            // getCheckOutItem() must not be null, or this throws NullPointerException before
            // anything runs.
            pstmt.setInt(3, tranferencia.getCheckOutItem().getCdProd());
            // Removes every row matching the three keys. Success is reported even if no row
            // matched, because the affected count is not checked.
            pstmt.execute();

            //resultado
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao limpar checkout temporario", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public Resultado addCheckinTransfTemp(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Uses the same tpDoc rule as the delete, so an insert and a later delete reach the
            // same table only if tpDoc is unchanged.
            if (tranferencia.getTpDoc() == 0) {
                sql.append(" INSERT INTO EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, QT_IT_CHECK) ");
                sql.append(" VALUES (?, ?, ?, ?, ?) ");
            } else {
                sql.append(" INSERT INTO EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_IT_CHECK)");
                sql.append(" VALUES (?, ?, ?, ?, ?) ");
            }
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1);
            pstmt.setInt(2, tranferencia.getCdFilialOrg());
            pstmt.setInt(3, tranferencia.getCdCtr());
            pstmt.setInt(4, tranferencia.getCheckOutItem().getCdProd());
            // The checked quantity is written as a double, so fractional quantities are kept.
            pstmt.setDouble(5, tranferencia.getCheckOutItem().getCheckIn());
            pstmt.execute();

            //resultado
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar checkout temporario", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public boolean ValidaNotaFiscalTransf(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_EMP FROM EST_NF_SAI_CHECKIN_ENTRADA ");
            // CD_NF is compared with getCdCtr(), so callers must put the note number in cdCtr.
            sql.append("WHERE  CD_EMP = 1 AND CD_FILIAL = ? AND CD_NF = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, tranferencia.getCdFilialOrg());
            pstmt.setInt(2, tranferencia.getCdCtr());
            resultSet = pstmt.executeQuery();
            // Returns true if at least one check-in row exists for this branch and note, false if
            // none.
            return resultSet.next();
        } catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public Resultado GravarNotaFiscalTransf(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO   EST_NF_SAI_CHECKIN_ENTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_NF, CD_USU, CHECKIN_DIVERGENCIA, CD_MOV_OP) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1);
            pstmt.setInt(2, tranferencia.getCdFilialOrg());
            pstmt.setInt(3, tranferencia.getCdCtr());
            pstmt.setInt(4, tranferencia.getCdUsu());
            // The divergence flag is stored as 1 or 0.
            pstmt.setInt(5, (tranferencia.isDiferenca() ? 1 : 0));
            pstmt.setInt(6, tranferencia.getCdMovOp());
            pstmt.execute();

            //resultado
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public List<PendenciaEntrada> getNotasRessuprimento(PendenciaEntrada pe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT EST_NF_SAI_PED_VD.CD_NF, EST_NF_SAI_PED_VD.CD_FILIAL ");
            sql.append(" FROM EST_PROD_TRANSF_PED_VD INNER JOIN EST_NF_SAI_PED_VD ON ");
            sql.append(" EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP AND ");
            sql.append(" EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL AND ");
            // Joins on company, branch and order, so a transfer matches every invoice issued for
            // its orders.
            sql.append(" EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
            sql.append(" WHERE EST_PROD_TRANSF_PED_VD.CD_EMP = 1 ");
            sql.append(" AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ? ");
            sql.append(" AND EST_PROD_TRANSF_PED_VD.CD_CTR = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pe.getCdFilialOrg());
            pstmt.setInt(2, pe.getCdCtr());
            resultSet = pstmt.executeQuery();
            // Returns an empty list, never null, when the transfer has no invoices.
            return setNotasRessuprimento(resultSet);
        } catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private List<PendenciaEntrada> setNotasRessuprimento(ResultSet rs) throws SQLException {
        List<PendenciaEntrada> itens = new ArrayList<>();
        while (rs.next()) {
            PendenciaEntrada item = new PendenciaEntrada();
            // CD_NF goes into cdCtr so each item can be passed straight to ValidaNotaFiscalTransf
            // and GravarNotaFiscalTransf, which read the note number from cdCtr.
            item.setCdCtr(rs.getInt("CD_NF"));
            item.setCdFilialOrg(rs.getInt("CD_FILIAL"));
            itens.add(item);
        }
        return itens;
    }

    public Filial getFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Created before the query, so an unknown branch code returns an empty Filial rather than
        // null.
        Filial filial = new Filial();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT NM_FANT FROM PRC_FILIAL WHERE CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                filial.setNomeFantasia(resultSet.getString("NM_FANT"));
            }
            return filial;
        } catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads incoming (entry) invoices from the EST_NF_ENT tables and maps them onto the NotaFiscal
     * entity shared with outgoing notes. Columns the entry tables lack are filled with literals, so
     * both kinds reach setObjetoNotaFiscal with the same column set.
     */

    /**
     * Has a write side effect. Before reading, it marks some items of the note as not generating
     * DAR (flag_n_gerar_dar = 1), and those items then drop out of the result. Not-found is
     * reported through RegistryErro under keyHashCode with a null return, not by throwing. Only a
     * SQLException becomes a RetornoException.
     */
    public NotaFiscal getNotaFiscalEntrada(int keyHashCode, int cdFilial, int cdNf, boolean processandoDare) throws RetornoException {

        NotaFiscal notaFiscalRetorno = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            Connection conn = super.conexao.getConexaoPrincipal();

            // The UPDATE and the SELECT below run as one batch in the same statement
            StringBuilder sql = new StringBuilder();
            // Flags items whose tax code has no row in EST_TRIB_DARE_GERACAO and that have no
            // CD_TRIB_CST_DEST. The left join plus "TRIB.cd_trib is null" selects exactly the
            // unmatched codes. Items already flagged are left alone, so running this again changes
            // nothing.
            sql.append("UPDATE IT ");
            sql.append("SET    IT.flag_n_gerar_dar = 1 ");
            sql.append("FROM   est_nf_ent_it IT ");
            // In this UPDATE the alias TRIB is EST_TRIB_DARE_GERACAO. In the SELECT below the same
            // alias is EST_TRIB, a different table.
            sql.append("       left JOIN EST_TRIB_DARE_GERACAO TRIB ");
            sql.append("               ON IT.cd_trib = TRIB.cd_trib ");
            // The company is fixed to 1 here and in the SELECT, so the two statements always
            // address the same note.
            sql.append("WHERE  IT.cd_emp = 1 ");
            sql.append("       AND IT.cd_filial = ? ");
            sql.append("       AND IT.cd_nf = ? ");
            sql.append("       AND IT.flag_n_gerar_dar = 0 ");
            // The UPDATE must come before the SELECT. Items it flags get flag 1 and a null
            // CD_TRIB_CST_DEST, so the SELECT's final filter excludes them. Reversing the order
            // would return them on the first call and hide them only on later calls.
            sql.append("       AND TRIB.cd_trib is null AND IT.CD_TRIB_CST_DEST is null;");

            // The trailing numbers count column positions (1, 6, 11 ...). Adding or removing a
            // column above one of them makes those markers wrong.
            sql.append("SELECT NOTA.CD_EMP                               AS C_CD_EMP, "); //1
            sql.append("       0                                         AS C_CD_FILIAL_NF_SAI, ");
            sql.append("       NOTA.CD_FILIAL                            AS C_CD_FILIAL, ");
            // For an entry note, the receiving branch is the recipient and the supplier (CD_FORN)
            // is the issuer.
            sql.append("       NOTA.CD_FILIAL                            AS C_CD_DESTINATARIO, ");
            sql.append("       NOTA.CD_FORN                              AS C_CD_EMITENTE, ");
            sql.append("       NOTA.NR_NF                                AS C_NR_NF, "); //6
            sql.append("       0                                         AS C_CD_PED_COMPRA, ");
            // The note's CD_NF serves as the control code. The error messages below print the same
            // value as "CONTROLE".
            sql.append("       NOTA.CD_NF                                AS C_CD_CTR, ");
            sql.append("       NOTA.VLR_NF                               AS C_VLR_NF, ");
            sql.append("       NOTA.DT_EMI_NF                            AS C_DT_EMIS_NF, ");
            sql.append("       NOTA.DT_CAD                               AS C_DT_CAD, "); //11
            sql.append("       NOTA.NR_PED_FORN                          AS C_CD_PED_FORN, ");
            sql.append("       NOTA.VLR_BASE_ICMS                        AS C_VLR_BASE_ICMS, ");
            sql.append("       NOTA.VLR_ICMS                             AS C_VLR_ICMS, ");
            sql.append("       NOTA.VLR_BASE_ICMS_SUBS                   AS C_VLR_BASE_ICMS_SUBS, ");
            sql.append("       NOTA.VLR_ICMS_SUBS                        AS C_VLR_ICMS_SUBS, "); //16
            sql.append("       NOTA.VLR_IPI                              AS C_VLR_IPI, ");
            sql.append("       NOTA.VLR_DESC                             AS C_VLR_DESC, ");
            sql.append("       0                                         AS C_VLR_OUTROS, ");
            sql.append("       NOTA.VLR_TOT_PROD                         AS C_VLR_TOT_PROD, ");
            sql.append("       NOTA.VLR_TOT_PROD                         AS C_VLR_PROD_TOTAL_DANFE, "); //21
            sql.append("       NOTA.VLR_FRETE                            AS C_VLR_FRETE, ");
            sql.append("       NOTA.CD_NT_MOV                            AS C_CD_NT_MOV_ENTRADA, "); //23 -> NT_MOV
            sql.append("       NOTA.CD_NF_SERIE                          AS C_CD_NF_SERIE, ");
            sql.append("       0                                         AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO, ");
            sql.append("       NULL                                      AS C_DT_ENT, ");
            // Itens da Nota Fiscal ----------------------------------------------
            sql.append("       IT.CD_PROD                                AS I_CD_PROD, "); //27
            sql.append("       IT.DS_PROD                                AS I_DS_PROD, ");
            sql.append("       PROD.NR_NCM                               AS I_NCM, ");
            sql.append("       IT.QT_IT                                  AS I_QTDE_PROD, ");
            sql.append("       IT.UN                                     AS I_UNID, ");
            // Missing unit prices read as 0, but I_VLR_PROD_TOTAL below is not wrapped. If VLR_IT
            // or QT_IT is NULL, the unit shows 0 while the total stays NULL.
            sql.append("       ISNULL(IT.VLR_IT, 0)                      AS I_VLR_PROD_UNIT, ");
            sql.append("       IT.QT_EMB                                 AS I_APRES_QT_CP, ");
            sql.append("       ISNULL(IT.ALIQ_ICMS, 0)                   AS I_PERC_PROD_ICMS, ");
            // Computed rather than stored: 2.50 per unit times 4 units gives 10.00. Any item-level
            // discount is not subtracted.
            sql.append("       (IT.VLR_IT * IT.QT_IT)                    AS I_VLR_PROD_TOTAL, ");
            // Comes from the left-joined price view, so a product with no price row for this
            // branch gets 0 instead of losing the item.
            sql.append("       ISNULL(PROD_PRC.VLR_VD, 0)                AS I_VLR_PROD_PMC, ");
            sql.append("       ISNULL(IT.PERC_DESC, 0)                   AS I_PERC_PROD_DESC, ");
            sql.append("       ISNULL(IT.VLR_BASE_ICMS, 0)               AS I_VLR_PROD_BASE_ICMS, ");
            sql.append("       ISNULL(IT.VLR_BASE_SUBS, 0)               AS I_VLR_PROD_BASE_ST, ");
            sql.append("       ISNULL(IT.VLR_ICMS_SUBS, 0)               AS I_VLR_PROD_ICMS_ST, ");
            sql.append("       ISNULL(IT.VLR_ICMS_IT, 0)                 AS I_VLR_PROD_ICMS, ");
            sql.append("       ISNULL(IT.VLR_IPI, 0)                     AS I_VLR_PROD_IPI, ");
            sql.append("       ISNULL(IT.PERC_IPI, 0)                    AS I_PERC_PROD_IPI, ");
            sql.append("       ISNULL(IT.PERC_IVA, 0)                    AS I_PERC_PROD_IVA_ST, ");
            sql.append("       ISNULL(IT.ALIQ_ICMS_INTERNO, 0)           AS I_PERC_PROD_ICMS_ST, ");
            // The IPI base is the item's total value, not a separate IPI base column.
            sql.append("       ISNULL(IT.VLR_TOT_IT, 0)                  AS I_VLR_PROD_BASE_IPI, ");
            sql.append("       IT.SEQ_ITEM                               AS I_CD_CTR_IT, ");
            sql.append("       IT.CD_TRIB                                AS I_CD_TRIB, ");
            sql.append("       ISNULL(IT.VLR_DESC, 0)                    AS I_VLR_PROD_DESC, ");
            sql.append("       ISNULL(IT.PERC_REDU_BASE_SUBS, 0)         AS I_PERC_PROD_RED_BASE_ST, ");
            sql.append("       ISNULL(IT.PERC_REDU_BASE_ICMS, 0)         AS I_PERC_PROD_RED_BASE_ICMS, ");
            sql.append("       ISNULL(IT.VLR_PROD_FRETE,0)               AS I_VLR_PROD_FRETE, ");
            sql.append("       ISNULL(IT.VLR_BASE_PIS, 0)                AS I_VLR_BASE_PIS, ");
            sql.append("       ISNULL(IT.VLR_PIS, 0)                     AS I_VLR_PIS, ");
            sql.append("       ISNULL(IT.PERC_ALIQ_PIS, 0)               AS I_PERC_ALIQ_PIS, ");
            sql.append("       ISNULL(IT.VLR_BASE_COFINS, 0)             AS I_VLR_BASE_COFINS, ");
            sql.append("       ISNULL(IT.VLR_COFINS, 0)                  AS I_VLR_COFINS, ");
            sql.append("       ISNULL(IT.PERC_ALIQ_COFINS, 0)            AS I_PERC_ALIQ_COFINS, ");
            sql.append("       ISNULL(IT.VLR_BASE_ICMS_RET, 0)           AS I_VLR_BASE_ICMS_RET, ");
            sql.append("       ISNULL(IT.VLR_ICMS_RET, 0)                AS I_VLR_ICMS_RET, ");
            sql.append("       IT.CD_SIT_OPERA_SIMPLES_NACIO             AS I_CD_SIT_OPERA_SIMPLES_NACIO, ");
            sql.append("       ISNULL(IT.MODALI_BASE_ICMS_SUBST, 0)      AS I_MODALI_BASE_ICMS_SUBST, ");
            sql.append("       ISNULL(IT.MODALI_BASE_ICMS, 0)            AS I_MODALI_BASE_ICMS, ");
            sql.append("       ISNULL(IT.VLR_CRED_BASE_SN, 0)            AS I_VLR_CRED_BASE_SN, ");
            sql.append("       ISNULL(IT.VLR_CRED_ICMS_SN , 0)           AS I_VLR_CRED_ICMS_SN, ");
            sql.append("       PROD.PROD_LIBERADO                        AS I_PROD_LIBERADO, ");
            sql.append("       PROD.FLAG_NAO_CREDITAR_IMPOSTO            AS I_FLAG_NAO_CREDITAR_IMPOSTO, ");
            // Swaps a decimal comma for a dot, so "1,5" becomes "1.5". That keeps the value in
            // dot-decimal form.
            sql.append("       REPLACE(PROD.APRES_EMB_CP, ',','.')        AS I_APRES_EMB_CP, ");
            sql.append("       ''                                        AS I_NR_LOTE, ");
            sql.append("       NULL                                      AS I_DT_VALID, ");
            sql.append("       NULL                                      AS I_DT_FABRIC, ");
            sql.append("       0                                         AS I_QTDE_DEVOLUCAO, ");
            sql.append("       ''                                        AS I_CD_BARRA, ");
            sql.append("       ''                                        AS I_CFOP, ");
            sql.append("       0                                         AS I_FLAG_USAR_EMB_DANFE, ");
            sql.append("       ISNULL(PROD.FLAG_IGNORAR_PMC_SUBST,0)     AS I_FLAG_IGNORAR_PMC_SUBST, ");
            sql.append("       ISNULL(PROD.CTR_PMC, 0)                   AS I_CTR_PMC, ");
            // Read after the UPDATE in the same batch, so this shows the flag as just set.
            sql.append("       IT.FLAG_N_GERAR_DAR                       AS I_FLAG_N_GERAR_DAR, ");
            sql.append("       TRIB.SUBS_TRIB                            AS I_SUBS_TRIB, ");
            sql.append("       TRIB.SUBS_TRIB_ANT                        AS I_SUBS_TRIB_ANT, ");
            sql.append("       1                                         AS C_NFE_VALIDADA, ");
            sql.append("       0                                         AS I_VLR_DESC_FINAN, ");
            sql.append("       SERIE.TP_SR_NFE                           AS C_TP_SR_NFE, ");
            sql.append("       0                                         AS C_TP_TRANSF_VENDA_GRUPO, ");

            sql.append("       ISNULL(IT.VLR_OUTRAS_DESPESAS, 0)         AS I_VLR_OUTRAS_DESPESAS, ");
            sql.append("       ISNULL(IT.PERC_DESC_FINAN, 0)             AS I_PERC_DESC_FINAN, ");
            sql.append("       0                                         AS C_FLAG_ICMS_RETIDO_CALCULADO, ");
            sql.append("       0                                         AS C_CTR_LOTE_FILIAL, ");
            sql.append("       0                                         AS I_VLR_CUSTO_GERENCIAL_TRANSF, ");
            sql.append("       0                                         AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS, ");
            sql.append("       0                                         AS I_VLR_CUSTO_ACERTO, ");
            sql.append("       0                                         AS I_VLR_ICMS_DESONERADO, ");
            sql.append("       0                                         AS I_ICMS_DESONERADO_MOTIVO, ");
            sql.append("       0                                         AS I_CFOP ");
            sql.append("      ,0                                         AS C_FLAG_GRP_ECON ");
            sql.append("      ,0                                         AS C_XML_TRANSF ");
            sql.append("      ,0                                         AS I_VLR_ICMS_OP ");
            sql.append("      ,0                                         AS I_PERC_DIFERIMENTO ");
            sql.append("      ,0                                         AS I_VLR_ICMS_DIFERIMENTO ");
            sql.append("      ,0                                         AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
            // Unlike most of the fixed columns, which are 0 or empty, this one and C_NFE_VALIDADA,
            // I_IND_TOTAL and FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA are fixed to non-zero values.
            sql.append("      ,1                                         AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
            sql.append("      ,IT.PERC_ICMS_RET                          AS I_PERC_ICMS_RET ");
            sql.append("      ,2                                         AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
            sql.append("      ,COALESCE(NOTA.VLR_FECOP_ST, 0)            AS C_VLR_FECOP_ST ");
            sql.append("      ,COALESCE(NOTA.VLR_FECOP_ST_RET, 0)        AS C_VLR_FECOP_ST_RET ");
            sql.append("      ,COALESCE(NOTA.VLR_FECOP, 0)               AS C_VLR_FECOP ");
            sql.append("      ,COALESCE(IT.VLR_BASE_FECOP_ST, 0)         AS I_VLR_BASE_FECOP_ST ");
            sql.append("      ,COALESCE(IT.PERC_FECOP_ST, 0)             AS I_PERC_FECOP_ST ");
            sql.append("      ,COALESCE(IT.VLR_FECOP_ST, 0)              AS I_VLR_FECOP_ST ");
            sql.append("      ,COALESCE(IT.VLR_BASE_FECOP_RET, 0)        AS I_VLR_BASE_FECOP_ST_RET ");
            sql.append("      ,COALESCE(IT.PERC_FECOP_RET, 0)            AS I_PERC_FECOP_ST_RET ");
            sql.append("      ,COALESCE(IT.VLR_FECOP_RET, 0)             AS I_VLR_FECOP_ST_RET ");
            sql.append("      ,COALESCE(IT.VLR_BASE_FECOP, 0)            AS I_VLR_BASE_FECOP ");
            sql.append("      ,COALESCE(IT.PERC_FECOP, 0)                AS I_PERC_FECOP ");
            sql.append("      ,COALESCE(IT.VLR_FECOP, 0)                 AS I_VLR_FECOP ");
            sql.append("      ,0                                         AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
            sql.append("      ,''                                        AS I_CD_BENEF ");
            sql.append("      ,''                                        AS I_CD_BENEF_RED ");
            sql.append("      ,EST_PROD_CPL.TP_PROD                      AS I_TP_PROD ");
            sql.append("      ,IT.VLR_CUSTO_PROD_ORIG                    AS I_VLR_CUSTO_PROD_ORIG ");

            sql.append("      ,PROD.FLAG_ORIG_PROD_NF_ENT                AS I_FLAG_ORIG_PROD_NF_ENT  ");
            sql.append("      ,COALESCE(IT.VLR_ICMS_SUBSTITUTO, 0)       AS I_VLR_ICMS_SUBSTITUTO  ");
            sql.append("      ,0                                         AS I_VLR_ISENTO_IT ");
            sql.append("      ,0                                         AS I_VLR_OUTROS_IT ");
            sql.append("      ,NOTA.FLAG_VLR_ICMS_DESONERADO_DESCONTO    AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO ");
            sql.append("      ,IT.VLR_PRC_CUSTO                          AS I_VLR_CUSTO_IT ");
            sql.append("      ,0                                         AS I_ABATER_ICMS_DESONERADO_ITEM   ");
            sql.append("      ,1                                         AS I_IND_TOTAL   ");
            // The IBS/CBS columns have no source in the entry tables and are always empty or 0
            // here.
            sql.append("      ,''                       AS I_CST_IBS_CBS   ");
            sql.append("      ,''                       AS I_CLASS_TRIB_IBS_CBS   ");
            sql.append("      ,0                        AS I_VLR_BC_IBS_CBS   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_RED   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_RED   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN   ");
            sql.append("      ,0                        AS I_VLR_IBS   ");
            sql.append("      ,0                        AS I_PERC_CBS   ");
            sql.append("      ,0                        AS I_PERC_CBS_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_CBS_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_CBS_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_CBS_RED   ");
            sql.append("      ,0                        AS I_PERC_CBS_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_CBS   ");
            sql.append("      ,0                        AS I_CST_REG   ");
            sql.append("      ,0                        AS I_CLASS_TRIB_REG   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_IBS_UF   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_IBS_MUN   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_IBS_MUN   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_CBS   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_CBS   ");

            sql.append("FROM   EST_NF_ENT NOTA ");
            // Every join down to SERIE is inner. An item with no EST_PROD row, no EST_PROD_CPL row
            // for this branch, or a tax code missing from EST_TRIB is silently omitted. A note
            // whose series is missing from EST_NF_SERIE returns no rows at all.
            sql.append("       INNER JOIN EST_NF_ENT_IT IT ");
            sql.append("               ON NOTA.CD_EMP = IT.CD_EMP ");
            sql.append("                  AND NOTA.CD_FILIAL = IT.CD_FILIAL ");
            sql.append("                  AND NOTA.CD_NF = IT.CD_NF ");
            sql.append("       INNER JOIN EST_PROD PROD ");
            sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
            sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
            sql.append("       INNER JOIN EST_PROD_CPL ");
            sql.append("               ON IT.CD_EMP = EST_PROD_CPL.CD_EMP ");
            sql.append("                  AND IT.CD_FILIAL = EST_PROD_CPL.CD_FILIAL ");
            sql.append("                  AND IT.CD_PROD = EST_PROD_CPL.CD_PROD ");
            sql.append("      INNER JOIN EST_TRIB TRIB ");
            sql.append("               ON IT.CD_TRIB = TRIB.CD_TRIB ");
            sql.append("      INNER JOIN EST_NF_SERIE SERIE ");
            sql.append("               ON NOTA.CD_EMP = SERIE.CD_EMP ");
            sql.append("                  AND NOTA.CD_NF_SERIE = SERIE.CD_NF_SERIE ");
            sql.append("       LEFT JOIN V_EST_PROD_PRECO_TBL PROD_PRC ");
            sql.append("               ON IT.CD_EMP = PROD_PRC.CD_EMP ");
            sql.append("               AND IT.CD_FILIAL  = PROD_PRC.CD_FILIAL  ");
            sql.append("                  AND IT.CD_PROD = PROD_PRC.CD_PROD ");
            sql.append("WHERE  NOTA.CD_EMP = 1 ");
            sql.append("       AND NOTA.CD_FILIAL = ? ");
            sql.append("       AND NOTA.CD_NF= ? ");
            // Keeps items not flagged for DAR, plus flagged items that carry a CST destination. A
            // NULL CD_TRIB_CST_DEST fails ">= 0", so items flagged by the UPDATE above never pass
            // through the second branch.
            sql.append("       AND (IT.FLAG_N_GERAR_DAR=0 OR IT.CD_TRIB_CST_DEST >= 0) ");

            pstmt = conn.prepareStatement(sql.toString());

            // parameters 1-2 belong to the UPDATE, 3-4 to the SELECT
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdNf);
            // Must repeat the same branch and note as parameters 1-2. Otherwise the UPDATE would
            // flag one note while another is read.
            pstmt.setInt(3, cdFilial);
            pstmt.setInt(4, cdNf);

            rs = pstmt.executeQuery();
            // The result read here is the SELECT's. The UPDATE's row count produces no rows.
            notaFiscalRetorno = setObjetoNotaFiscal(keyHashCode, rs, false, processandoDare);

            if (notaFiscalRetorno == null) {
                // A missing note is recorded for this key and the method returns null. Callers
                // must check for null rather than expect an exception.
                RegistryErro.setErrorForChave(keyHashCode, new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, String.format("Nota fiscal (CONTROLE %s) de entrada não encontrada para filial %s", cdNf, cdFilial)));
            }

        } catch (SQLException ex) {
            // Every SQL failure, including lock or syntax errors, is reported with the same "not
            // found" text. The cause is kept in ex.
            throw new RetornoException(String.format("Nota fiscal (CONTROLE %s)  de entrada não encontrada para filial %s", cdNf, cdFilial), ex);
        } finally {
            // Closes only the cursor and the statement. The connection belongs to super.conexao
            // and stays open.
            super.fecharCursores(rs, pstmt);
        }

        return notaFiscalRetorno;
    }

    /**
     * Builds a NotaFiscal from a sales pre-invoice (order) of branch cdFilial, one result row per
     * order item. Header columns carry the C_ prefix and item columns the I_ prefix, giving the
     * shape setObjetoNotaFiscal reads. Columns the order does not hold are filled with fixed 0, ''
     * or NULL so that shape is kept.
     */
    public NotaFiscal getNotaFiscalSaidaPedido(int cdFilial, int nrPedido) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaFiscal nfe;

        try {
            Connection connection = conexao.getConexaoPrincipal() ;

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT PED.CD_EMP                             AS C_CD_EMP, ");
            sql.append("       PED.CD_FILIAL                          AS C_CD_EMITENTE, ");
            // The branch is used both as issuer and as branch of the note.
            sql.append("       PED.CD_FILIAL                          AS C_CD_FILIAL, ");
            sql.append("       PED.CD_CLI                             AS C_CD_DESTINATARIO, ");
            // An order has no invoice number yet, so 0 is returned, and the order code goes into
            // the control column below.
            sql.append("       0                                      AS C_NR_NF, ");
            sql.append("       PED.CD_PED                             AS C_CD_CTR, ");
            sql.append("       PED.VLR_TOT_PED                        AS C_VLR_NF, ");
            sql.append("       PED.DT_EMI_PED                         AS C_DT_EMIS_NF, ");
            sql.append("       PED.DT_CAD                             AS C_DT_CAD, ");
            sql.append("       0                                      AS C_CD_PED_FORN, ");
            sql.append("       0                                      AS C_VLR_BASE_ICMS, ");
            sql.append("       0                                      AS C_VLR_ICMS, ");
            sql.append("       0                                      AS C_VLR_BASE_ICMS_SUBS, ");
            sql.append("       0                                      AS C_VLR_ICMS_SUBS, ");
            sql.append("       0                                      AS C_VLR_IPI, ");
            sql.append("       PED.VLR_DESC                           AS C_VLR_DESC, ");
            sql.append("       0                                      AS C_VLR_OUTROS, ");
            sql.append("       PED.VLR_TOT_PROD                       AS C_VLR_TOT_PROD, ");
            // The same product total feeds both the note total and the DANFE product total.
            sql.append("       PED.VLR_TOT_PROD                       AS C_VLR_PROD_TOTAL_DANFE, ");
            sql.append("       0                                      AS C_VLR_FRETE, ");
            sql.append("       PED.CD_NT_MOV                          AS C_CD_NT_MOV_ENTRADA, ");
            sql.append("       0                                      AS C_CD_NF_SERIE, ");
            sql.append("       0                                      AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ,");

            sql.append("       IT.CD_PROD                             AS I_CD_PROD, ");
            sql.append("       PROD.DS_PROD                           AS I_DS_PROD, ");
            sql.append("       PROD.NR_NCM                            AS I_NCM, ");
            sql.append("       IT.QT_IT                               AS I_QTDE_PROD, ");
            sql.append("       UN.DS_UN                               AS I_UNID, ");
            sql.append("       IT.VLR_IT                              AS I_VLR_PROD_UNIT, ");
            sql.append("       PROD.APRES_QT_VD                       AS I_APRES_QT_CP, ");
            sql.append("       0                                      AS I_PERC_PROD_ICMS, ");
            // Line total is unit value times quantity, e.g. 2.50 × 4 = 10.00. It does not subtract
            // the item discount.
            sql.append("       ( IT.VLR_IT * IT.QT_IT )               AS I_VLR_PROD_TOTAL, ");
            sql.append("       IT.VLR_PMC                             AS I_VLR_PROD_PMC, ");
            sql.append("       IT.PERC_DESC                           AS I_PERC_PROD_DESC, ");
            sql.append("       0                                      AS I_VLR_PROD_BASE_ICMS, ");
            sql.append("       0                                      AS I_VLR_PROD_BASE_ST, ");
            sql.append("       0                                      AS I_VLR_PROD_ICMS_ST, ");
            sql.append("       0                                      AS I_VLR_PROD_ICMS, ");
            sql.append("       0                                      AS I_VLR_PROD_IPI, ");
            sql.append("       0                                      AS I_PERC_PROD_IPI, ");
            sql.append("       0                                      AS I_PERC_PROD_IVA_ST, ");
            sql.append("       0                                      AS I_PERC_PROD_ICMS_ST, ");
            sql.append("       0                                      AS I_VLR_PROD_BASE_IPI, ");
            sql.append("       0                                      AS I_CD_CTR_IT, ");

            sql.append("       IT.CD_TRIB                             AS I_CD_TRIB, ");
            sql.append("       IT.VLR_DESC                            AS I_VLR_PROD_DESC, ");

            sql.append("       0                                      AS I_PERC_PROD_RED_BASE_ST, ");
            sql.append("       0                                      AS I_PERC_PROD_RED_BASE_ICMS, ");
            sql.append("       0                                      AS I_VLR_PROD_FRETE, ");
            sql.append("       0                                      AS I_VLR_BASE_PIS, ");
            sql.append("       0                                      AS I_VLR_PIS, ");
            sql.append("       0                                      AS I_PERC_ALIQ_PIS, ");
            sql.append("       0                                      AS I_VLR_BASE_COFINS, ");
            sql.append("       0                                      AS I_VLR_COFINS, ");
            sql.append("       0                                      AS I_PERC_ALIQ_COFINS, ");
            sql.append("       0                                      AS I_VLR_BASE_ICMS_RET, ");
            sql.append("       0                                      AS I_VLR_ICMS_RET, ");
            sql.append("       0                                      AS I_CD_SIT_OPERA_SIMPLES_NACIO, ");
            sql.append("       0                                      AS I_MODALI_BASE_ICMS_SUBST, ");
            sql.append("       0                                      AS I_MODALI_BASE_ICMS, ");
            sql.append("       0                                      AS I_VLR_CRED_BASE_SN, ");
            sql.append("       0                                      AS I_VLR_CRED_ICMS_SN, ");
            sql.append("       PROD.PROD_LIBERADO                     AS I_PROD_LIBERADO, ");
            sql.append("       PROD.FLAG_NAO_CREDITAR_IMPOSTO         AS I_FLAG_NAO_CREDITAR_IMPOSTO, ");
            // Commas become dots so the packaging text reads as a decimal with a point, e.g. '1,5'
            // becomes '1.5'.
            sql.append("       REPLACE(PROD.APRES_EMB_VD, ',', '.')   AS I_APRES_EMB_CP, ");
            sql.append("       ''                                     AS I_NR_LOTE, ");
            sql.append("       NULL                                   AS I_DT_VALID, ");
            sql.append("       NULL                                   AS I_DT_FABRIC, ");
            sql.append("       0                                      AS I_QTDE_DEVOLUCAO, ");
            sql.append("       ''                                     AS I_CD_BARRA, ");
            sql.append("       ''                                     AS I_CFOP, ");
            sql.append("       0                                      AS I_FLAG_USAR_EMB_DANFE, ");
            // Null product flags come back as 0 so the item never receives a null here.
            sql.append("       ISNULL(PROD.FLAG_IGNORAR_PMC_SUBST, 0) AS I_FLAG_IGNORAR_PMC_SUBST, ");
            sql.append("       ISNULL(PROD.CTR_PMC, 0)                AS I_CTR_PMC, ");
            sql.append("       0                                      AS I_FLAG_N_GERAR_DAR, ");

            sql.append("       0                                      AS I_SUBS_TRIB, ");
            sql.append("       0                                      AS I_SUBS_TRIB_ANT, ");
            sql.append("       0                                      AS I_VLR_DESC_FINAN, ");
            sql.append("       0                                      AS I_PERC_DESC_FINAN, ");

            sql.append("       0                                      AS C_FLAG_ICMS_RETIDO_CALCULADO, ");


            sql.append("       0                                      AS C_CTR_LOTE_FILIAL, ");
            sql.append("       0                                      AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS, ");
            sql.append("       0                                      AS I_VLR_CUSTO_ACERTO, ");
            sql.append("       0                                      AS I_VLR_ICMS_DESONERADO, ");
            sql.append("       0                                      AS I_ICMS_DESONERADO_MOTIVO, ");
            sql.append("       0                                      AS I_CFOP ");

            // From this point each fragment starts with its comma, because the fragment just above
            // has none. New columns must follow the same convention or the SELECT breaks.
            sql.append("      ,0                                      AS C_FLAG_GRP_ECON ");
            sql.append("      ,0                                      AS C_XML_TRANSF ");
            sql.append("      ,0                                      AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
            sql.append("      ,1                                      AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
            sql.append("      ,IT.PERC_ICMS_RET                       AS I_PERC_ICMS_RET ");
            sql.append("      ,2                                      AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");

            sql.append("      ,PED.VLR_FECOP_ST                       AS C_VLR_FECOP_ST ");
            sql.append("      ,PED.VLR_FECOP_RET                      AS C_VLR_FECOP_ST_RET ");
            sql.append("      ,PED.VLR_FECOP                          AS C_VLR_FECOP ");
            sql.append("      ,IT.VLR_BASE_FECOP_ST                   AS I_VLR_BASE_FECOP_ST ");
            sql.append("      ,IT.PERC_FECOP_ST                       AS I_PERC_FECOP_ST ");
            sql.append("      ,IT.VLR_FECOP_ST                        AS I_VLR_FECOP_ST ");
            sql.append("      ,IT.VLR_BASE_FECOP_RET                  AS I_VLR_BASE_FECOP_ST_RET ");
            sql.append("      ,IT.PERC_FECOP_RET                      AS I_PERC_FECOP_ST_RET ");
            sql.append("      ,IT.VLR_FECOP_RET                       AS I_VLR_FECOP_ST_RET ");
            sql.append("      ,IT.VLR_BASE_FECOP                      AS I_VLR_BASE_FECOP ");
            sql.append("      ,IT.PERC_FECOP                          AS I_PERC_FECOP ");
            sql.append("      ,IT.VLR_FECOP                           AS I_VLR_FECOP ");

            sql.append("      ,0                                      AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
            sql.append("      ,IT.VLR_CUSTO_PROD_ORIG                 AS I_VLR_CUSTO_PROD_ORIG ");
            sql.append("      ,PROD.FLAG_ORIG_PROD_NF_ENT             AS I_FLAG_ORIG_PROD_NF_ENT  ");

            sql.append("      ,0                                      AS I_VLR_ICMS_SUBSTITUTO  ");

            sql.append("      ,0                                      AS I_VLR_ISENTO_IT ");
            sql.append("      ,0                                      AS I_VLR_OUTROS_IT ");

            sql.append("      ,PED.FLAG_VLR_ICMS_DESONERADO_DESCONTO  AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
            sql.append("      ,0                                      AS I_VLR_CUSTO_IT   ");
            sql.append("      ,0                                      AS I_ABATER_ICMS_DESONERADO_ITEM   ");

            sql.append("      ,1                                      AS I_IND_TOTAL   ");

            /* CAMPOS COM VALOR DEFAULT 0 OU STRING */
            sql.append("      ,''                       AS I_CST_IBS_CBS   ");
            sql.append("      ,''                       AS I_CLASS_TRIB_IBS_CBS   ");
            sql.append("      ,0                        AS I_VLR_BC_IBS_CBS   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_RED   ");
            sql.append("      ,0                        AS I_PERC_IBS_UF_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_RED   ");
            sql.append("      ,0                        AS I_PERC_IBS_MUN_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_IBS_MUN   ");
            sql.append("      ,0                        AS I_VLR_IBS   ");
            sql.append("      ,0                        AS I_PERC_CBS   ");
            sql.append("      ,0                        AS I_PERC_CBS_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_CBS_DIFERIMENTO   ");
            sql.append("      ,0                        AS I_VLR_CBS_DEV_TRIB   ");
            sql.append("      ,0                        AS I_PERC_CBS_RED   ");
            sql.append("      ,0                        AS I_PERC_CBS_RED_EFET   ");
            sql.append("      ,0                        AS I_VLR_CBS   ");
            sql.append("      ,0                        AS I_CST_REG   ");
            sql.append("      ,0                        AS I_CLASS_TRIB_REG   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_IBS_UF   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_IBS_UF   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_IBS_MUN   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_IBS_MUN   ");
            sql.append("      ,0                        AS I_PERC_EFET_REG_CBS   ");
            sql.append("      ,0                        AS I_VLR_TRIB_REG_CBS   ");



            // Columns the order has no counterpart for, read by setObjetoNotaFiscal for every note.
            sql.append("      ,0 AS C_CD_FILIAL_NF_SAI, 0 AS C_CD_PED_COMPRA, NULL AS C_DT_ENT, 0 AS C_NFE_VALIDADA, 0 AS C_TP_SR_NFE ");
            sql.append("      ,0 AS C_TP_TRANSF_VENDA_GRUPO, '' AS I_CD_BENEF, '' AS I_CD_BENEF_RED, 0 AS I_PERC_DIFERIMENTO, 0 AS I_TP_PROD ");
            sql.append("      ,0 AS I_VLR_CUSTO_GERENCIAL_TRANSF, 0 AS I_VLR_ICMS_DIFERIMENTO, 0 AS I_VLR_ICMS_OP, 0 AS I_VLR_OUTRAS_DESPESAS ");
            sql.append("FROM   EST_PED_VD PED ");
            sql.append("       INNER JOIN EST_PED_VD_IT IT ");
            sql.append("               ON PED.CD_EMP = IT.CD_EMP ");
            sql.append("                  AND PED.CD_FILIAL = IT.CD_FILIAL ");
            sql.append("                  AND PED.CD_PED = IT.CD_PED ");
            sql.append("       INNER JOIN EST_PROD PROD ");
            sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
            sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
            // All joins are inner, so an item whose product or sales unit is missing is left out
            // of the note.
            sql.append("       INNER JOIN EST_PROD_UN_MED UN ");
            sql.append("               ON PROD.CD_EMP = UN.CD_EMP ");
            sql.append("                  AND PROD.CD_UN_VD = UN.CD_CTR_UN ");
            // Only company 1 is read, and the company is not a parameter of this method.
            sql.append("WHERE  PED.CD_EMP = 1 ");
            sql.append("       AND PED.CD_FILIAL = ? ");
            sql.append("       AND PED.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, nrPedido);
            resultSet = pstmt.executeQuery();

            // A null result, which also covers an order with no matching item rows, is reported as
            // not found below.
            nfe = setObjetoNotaFiscal(nrPedido, resultSet, false, false);

            if (nfe == null) {
                String msg = "Pre-fatura %s de saida não encontrada para filial %s";
                throw new RetornoException(String.format(msg, nrPedido, cdFilial));
            }

        } catch (SQLException ex) {
            // SQL errors reuse the not-found message but keep the original exception as cause.
            String msg = "Pre-fatura %s de saida não encontrada para filial %s";
            throw new RetornoException(String.format(msg, nrPedido, cdFilial), ex);
        } finally {
            // Only the statement and result set are closed here. The main connection is left open
            // for other calls.
            super.fecharCursores(resultSet, pstmt);
        }
        return nfe;

    }

    /**
     * metodo feito para verificar se o dare existe
     */
    public boolean isDare(int cdEmp, int cdFilial, long cdNf) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // Only existence is checked: any number of rows for the key yields true, and none
            // yields false.
            sql.append(" SELECT CD_DAR FROM EST_NF_ENT_DAR WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setLong(3, cdNf);
            resultSet = pstmt.executeQuery();

            return resultSet.next();

        } catch (SQLException ex) {

            String msg = "Erro ao verificar se DARE existe";
            throw new RetornoException(msg, ex);

        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Writes a DAR with no simulated substitution items and TIPO_DARE 0.
     */
    public void addDare(NotaFiscal nf) throws RetornoException {
        this.addDare(nf, null, 0);
    }
    
    
    /**
     * Same as above but with the given FECOP ST DARE type.
     */
    public void addDare(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        this.addDare(nf, null, dareFecopSt);
    }
    

    /**
     * Inserts the DAR header with a newly numbered CD_DAR, then its items, then runs cost
     * recalculation. Any SQL failure, or a missing number, ends as RetornoException.
     */
    public void addDare(NotaFiscal nf, Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Read before the try because the catch block uses it to name the invoice in the error
        // message.
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = conexao.getConexaoPrincipal();

            String xml = "";
            // Without the saveXml switch the XML column is stored as an empty string rather than
            // the serialized note.
            if (Utils.saveXml) {
                xml = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");
            sql.append("SET @CD_EMP = ? ");
            // DAR numbers are allocated per company, not per branch: the next value is the
            // company's highest CD_DAR plus one. The COALESCE makes the first DAR of a company get
            // 1, and a company whose highest is 7 gets 8.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WITH (UPDLOCK, HOLDLOCK) WHERE CD_EMP = @CD_EMP); ");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            // Style 112 of CONVERT gives the current date as yyyymmdd with no time part, so DT_CAD
            // keeps only the day. The remaining placeholders take parameters 2 to 11 in column
            // order, after @CD_EMP, which takes parameter 1.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            // This trailing SELECT is the row read below to get the number assigned inside the
            // batch, so it must stay the last statement.
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // CD_NF receives the provisional DANFE control number, not the invoice number. The
            // same value is passed to doRecalcularCusto below and is the key isDare looks up.
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            // VLR_DAR and VLR_DAR_RECOLHER (parameter 7) both hold ICMS ST plus FECOP ST totals.
            // For example, 120.00 + 10.00 gives 130.00 in each, while VLR_DAR_DIF is always stored
            // as 0.
            pstmt.setBigDecimal(4, nf.totalVlrIcmsSubs().add(nf.totalVlrFecopSt()));
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            pstmt.setBigDecimal(7, nf.totalVlrIcmsSubs().add(nf.totalVlrFecopSt()));
            pstmt.setString(8, xml);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            // The int given by the caller goes into TIPO_DARE. The two shorter overloads pass 0.
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                // Order matters here: item rows are written under the new CD_DAR before costs are
                // recalculated for the same note, and simulated items are added last.
                this.addDareItem(rs.getInt("CD_DAR"), nf);

                this.doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());

                // A null map, as passed by both shorter overloads, means no simulated substitution
                // items are written.
                if (mapSimulacaoSub != null) {
                    this.addDareItemSimulado(rs.getInt("CD_DAR"), nf, mapSimulacaoSub);
                }
            } else {
                // Raised inside the try so the catch below wraps it into a RetornoException with
                // the invoice number.
                throw new SQLException("Não foi possível capturar número de DAR");
            }
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

    }

    /**
     * Writes DARE records for an entry nota fiscal. Each call to addDareIcms or addDareFecop writes
     * one header row in EST_NF_ENT_DAR, then one EST_NF_ENT_DAR_IT row for each item that has both tax
     * data and a tributacao. Every row is keyed by CD_EMP, CD_FILIAL and CD_NF, and CD_NF is always
     * filled from getCdCtrDanfeProvisorio.
     */

    /**
     * Writes item rows under an existing DAR number cdDar with the item's ICMS values. It adds the
     * FECOP ST values only under the tax-parameter rule below.
     */
    public void addDareItem(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            // The connection is not closed here. Only rs and pstmt are passed to fecharCursores.
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            // One statement is prepared and reused for every item. All 26 parameters are set again
            // before each addBatch, so no value carries over from the previous item.
            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();

                // Items without tax data or a tributacao are skipped without error. The DAR can
                // then have fewer item rows than the note has items, or none at all.
                if ((imposto != null) && (item.getTributacao() != null)) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, cdDar);
                    pstmt.setBigDecimal(6, imposto.getVlrBaseIcms());
                    // Only these three amounts go through Round.round4. The base, rates,
                    // reductions and cost are written as they come.
                    pstmt.setBigDecimal(7, Round.round4(imposto.getVlrIcmsSubs()));
                    pstmt.setBigDecimal(8, Round.round4(imposto.getVlrBaseIcmsSubs()));
                    pstmt.setBigDecimal(9, Round.round4(imposto.getVlrIcms()));
                    pstmt.setBigDecimal(10, imposto.getAliqIcms());
                    pstmt.setBigDecimal(11, imposto.getPercIva());
                    // VLR_ICMS_DIFERENCIAL is always written as zero.
                    pstmt.setFloat(12, 0);
                    pstmt.setInt(13, item.getTributacao().getCdTrib());
                    pstmt.setInt(14, item.getCdNtOp());
                    pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                    pstmt.setBigDecimal(16, item.getTributacao().getParamImposto().getPercIcmsDestino());
                    pstmt.setBigDecimal(17, imposto.getPercRed());
                    pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                    pstmt.setBigDecimal(19, item.getVlrPmc());
                    pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                    pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                    pstmt.setBigDecimal(22, item.getVlrPmpf());
                    pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());

                    // FECOP ST values go into this DAR only when it is not generated as a separate one
                    if (item.getTributacao().getParamImposto().isGerarDarFecopSt()
                            && (item.getTributacao().getParamImposto().getTpSubsTribFecopSt() == 0)) {
                        pstmt.setBigDecimal(24, imposto.getVlrFecopSt());
                        pstmt.setBigDecimal(25, imposto.getVlrBaseFecopSt());
                        pstmt.setBigDecimal(26, imposto.getPercFecopSt());
                    } else {
                        pstmt.setBigDecimal(24, BigDecimal.ZERO);
                        pstmt.setBigDecimal(25, BigDecimal.ZERO);
                        pstmt.setBigDecimal(26, BigDecimal.ZERO);
                    }

                    pstmt.addBatch();
                }
            }
            // All item rows are sent in one batch after the loop. Any SQLException is rethrown as
            // RetornoException.
            pstmt.executeBatch();

        } catch (SQLException ex) {
            // The message shows the NF number of the credit payment, not the CD_NF that was
            // written.
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Creates a DARE header for the note's ICMS ST total, then its item rows. dareFecopSt is
     * stored as TIPO_DARE. The steps run in this order: header, then items under the new number,
     * then doRecalcularCusto for the same note.
     */
    public void addDareIcms(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            // Stays empty when Utils.saveXml is off, so XML_PROCESSAMENTO then receives an empty
            // string rather than null.
            String xml = "";

            if (Utils.saveXml) {
                xml = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");
            sql.append("SET @CD_EMP = ? ");
            // The next DAR number is the highest CD_DAR already used for this CD_EMP, plus one,
            // counted across all branches and notes. The first DAR of a company gets 1. Example:
            // if the company's largest CD_DAR is 41, this DAR gets 42.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WITH (UPDLOCK, HOLDLOCK) WHERE CD_EMP = @CD_EMP); ");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            // CD_EMP and CD_DAR come from the variables above. DT_CAD comes from the server clock
            // in style 112 (yyyymmdd, no time part). None of these three columns has a
            // placeholder, so the Java indices are 1 for CD_EMP and 2 to 11 for CD_FILIAL through
            // TIPO_DARE.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            // Returns the number just assigned so the items can be linked to it. This is why the
            // statement is run with executeQuery.
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            // The same total goes into VLR_DAR and VLR_DAR_RECOLHER, and VLR_DAR_DIF is set to
            // zero.
            pstmt.setBigDecimal(4, nf.totalVlrIcmsSubs());
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            pstmt.setBigDecimal(7, nf.totalVlrIcmsSubs());
            pstmt.setString(8, xml);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();

            // Items are written only after the header exists and its number is known.
            if (rs.next()) {
                this.addDareItemIcms(rs.getInt("CD_DAR"), nf);

                // Runs only after the items are written. It uses the same empresa, filial and
                // CD_NF as the header.
                doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());

            } else {
                // Without a returned number no item can be linked. This is treated as a database
                // failure and reported through the catch below.
                throw new SQLException("Não foi possível capturar número de DAR");
            }

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR ICMS da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }


    /**
     * Writes item rows for an ICMS DARE. Columns and values match addDareItem, except that the
     * FECOP ST columns are always zero, so FECOP ST amounts never appear on this DARE.
     */
    public void addDareItemIcms(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();

                if ((imposto != null) && (item.getTributacao() != null)) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, cdDar);
                    pstmt.setBigDecimal(6, imposto.getVlrBaseIcms());
                    pstmt.setBigDecimal(7, Round.round4(imposto.getVlrIcmsSubs()));
                    pstmt.setBigDecimal(8, Round.round4(imposto.getVlrBaseIcmsSubs()));
                    pstmt.setBigDecimal(9, Round.round4(imposto.getVlrIcms()));
                    pstmt.setBigDecimal(10, imposto.getAliqIcms());
                    pstmt.setBigDecimal(11, imposto.getPercIva());
                    pstmt.setFloat(12, 0);
                    pstmt.setInt(13, item.getTributacao().getCdTrib());
                    pstmt.setInt(14, item.getCdNtOp());
                    pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                    pstmt.setBigDecimal(16, item.getTributacao().getParamImposto().getPercIcmsDestino());
                    pstmt.setBigDecimal(17, imposto.getPercRed());
                    pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                    pstmt.setBigDecimal(19, item.getVlrPmc());
                    pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                    pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                    pstmt.setBigDecimal(22, item.getVlrPmpf());
                    pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());
                    // FECOP ST is zeroed here because addDareItemFecop writes those amounts under
                    // their own DARE.
                    pstmt.setBigDecimal(24, BigDecimal.ZERO);
                    pstmt.setBigDecimal(25, BigDecimal.ZERO);
                    pstmt.setBigDecimal(26, BigDecimal.ZERO);

                    pstmt.addBatch();
                }
            }
            pstmt.executeBatch();

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Works like addDareIcms, but the header carries the note's FECOP ST total and the items are
     * written by addDareItemFecop.
     */
    public void addDareFecop(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            String xml = "";

            if (Utils.saveXml) {
                xml = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");
            sql.append("SET @CD_EMP = ? ");
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WITH (UPDLOCK, HOLDLOCK) WHERE CD_EMP = @CD_EMP); ");
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            // The FECOP ST total goes into both VLR_DAR and VLR_DAR_RECOLHER.
            pstmt.setBigDecimal(4, nf.totalVlrFecopSt());
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            pstmt.setBigDecimal(7, nf.totalVlrFecopSt());
            pstmt.setString(8, xml);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                this.addDareItemFecop(rs.getInt("CD_DAR"), nf);

                doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());

            } else {
                throw new SQLException("Não foi possível capturar número de DAR");
            }

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR ICMS da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Writes item rows for a FECOP ST DARE. The ICMS bases, amounts, rates, reductions, PMC and
     * retained values are written as zero. PERC_IVA, VLR_CUSTO, VLR_PMPF, TP_SUBS, CD_TRIB and
     * CD_NT_OP are still taken from the item.
     */
    public void addDareItemFecop(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();

                if ((imposto != null) && (item.getTributacao() != null)) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, cdDar);

                    pstmt.setBigDecimal(6, BigDecimal.ZERO);
                    pstmt.setBigDecimal(7, BigDecimal.ZERO);
                    pstmt.setBigDecimal(8, BigDecimal.ZERO);
                    pstmt.setBigDecimal(9, BigDecimal.ZERO);
                    pstmt.setBigDecimal(10, BigDecimal.ZERO);
                    pstmt.setBigDecimal(11, imposto.getPercIva());
                    pstmt.setFloat(12, 0);
                    pstmt.setInt(13, item.getTributacao().getCdTrib());
                    pstmt.setInt(14, item.getCdNtOp());
                    pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                    pstmt.setBigDecimal(16, BigDecimal.ZERO);
                    pstmt.setBigDecimal(17, BigDecimal.ZERO);
                    pstmt.setBigDecimal(18, BigDecimal.ZERO);
                    pstmt.setBigDecimal(19, BigDecimal.ZERO);
                    pstmt.setBigDecimal(20, BigDecimal.ZERO);
                    pstmt.setBigDecimal(21, BigDecimal.ZERO);
                    pstmt.setBigDecimal(22, item.getVlrPmpf());
                    pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());


                    // Only these three columns carry the item's FECOP ST values.
                    pstmt.setBigDecimal(24, imposto.getVlrFecopSt());
                    pstmt.setBigDecimal(25, imposto.getVlrBaseFecopSt());
                    pstmt.setBigDecimal(26, imposto.getPercFecopSt());

                    pstmt.addBatch();
                }
            }
            pstmt.executeBatch();

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    // Database routines for simulated DARE items, tax-generation note lookup, and the
    // transfer seal (lacre) check-in and volume persistence methods.

  /**
   * Writes one simulated DARE item per NotaFiscalItem across every substitution-type group in one
   * batch. Items without a tax or a tributacao are skipped. An empty map reaches executeBatch with
   * nothing added.
   */
  public void addDareItemSimulado(int cdDar, NotaFiscal nf,
      Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub)
      throws RetornoException {
    PreparedStatement pstmt = null;
    int cdIt = 0;
    ResultSet rs = null;
    PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

    try {
      Connection connection = this.conexao.getConexaoPrincipal();
      StringBuilder sql = new StringBuilder();
      sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT_SIMULADO] ");
      sql.append("            ([CD_EMP], ");
      sql.append("             [CD_DAR], ");
      sql.append("             [CD_IT], ");
      sql.append("             [CD_FILIAL], ");
      sql.append("             [CD_NF], ");
      sql.append("             [CD_PROD], ");
      sql.append("             [VLR_BASE_ICMS], ");
      sql.append("             [VLR_ICMS_SUBS], ");
      sql.append("             [VLR_BASE_SUBS], ");
      sql.append("             [VLR_ICMS], ");
      sql.append("             [PERC_ICMS], ");
      sql.append("             [PERC_IVA], ");
      sql.append("             [VLR_ICMS_DIFERENCIAL], ");
      sql.append("             [CD_TRIB], ");
      sql.append("             [CD_NT_OP], ");
      sql.append("             [VLR_CUSTO], ");
      sql.append("             [PERC_ICMS_DESTINO], ");
      sql.append("             [PERC_RED_BASE_ICMS], ");
      sql.append("             [PERC_RED_BASE_SUBS], ");
      sql.append("             [VLR_PMC], ");
      sql.append("             [VLR_BASE_ICMS_RETIDO], ");
      sql.append("             [VLR_ICMS_RETIDO], ");
      sql.append("             [TP_SUBS]) ");
      sql.append(
          "VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

      pstmt = connection.prepareStatement(sql.toString());

      for (Map.Entry<ETipoSubstituicao, Collection<NotaFiscalItem>> entrySet : mapSimulacaoSub
          .entrySet()) {
        Collection<NotaFiscalItem> itens = entrySet.getValue();

        for (NotaFiscalItem item : itens) {
          Imposto imposto = item.getImpostoItem();

          if (imposto != null && item.getTributacao() != null) {

            // Incremented only for rows that are added, so CD_IT runs from 1 with no gaps across
            // all groups. For example, three items where the second has no tax get CD_IT 1 and 2.
            cdIt++;

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, cdDar);
            pstmt.setInt(3, cdIt);
            pstmt.setInt(4, nf.getCdFilial());
            // CD_NF takes the provisional DANFE control code as a long.
            pstmt.setLong(5, nf.getCdCtrDanfeProvisorio());
            pstmt.setInt(6, item.getCdProd());
            pstmt.setBigDecimal(7, imposto.getVlrBaseIcms());
            // Substitution amounts and ICMS are rounded to two decimals. Base ICMS, rates and cost
            // are stored as given.
            pstmt.setBigDecimal(8, Round.round2(imposto.getVlrIcmsSubs()));
            pstmt.setBigDecimal(9, Round.round2(imposto.getVlrBaseIcmsSubs()));
            pstmt.setBigDecimal(10, Round.round2(imposto.getVlrIcms()));
            pstmt.setBigDecimal(11, imposto.getAliqIcms());
            pstmt.setBigDecimal(12, imposto.getPercIva());
            // VLR_ICMS_DIFERENCIAL is always 0 for simulated items.
            pstmt.setFloat(13, 0);
            pstmt.setInt(14, item.getTributacao().getCdTrib());
            pstmt.setInt(15, item.getCdNtOp());
            pstmt.setBigDecimal(16, imposto.getVlrCustoProd());
            pstmt.setBigDecimal(17,
                item.getTributacao().getParamImposto().getPercIcmsDestino());
            pstmt.setBigDecimal(18, imposto.getPercRed());
            pstmt.setBigDecimal(19, imposto.getPercRedSubs());
            pstmt.setBigDecimal(20, item.getVlrPmc());
            pstmt.setBigDecimal(21, item.getVlrBaseIcmsRet());
            pstmt.setBigDecimal(22, item.getVlrIcmsRet());
            // Stores the enum ordinal, so reordering ETipoSubstituicao constants changes what
            // existing rows mean. The value comes from the item, not from the map key it was
            // grouped under.
            pstmt.setInt(23, item.getTipoSubstituicao().ordinal());

            pstmt.addBatch();
          }
        }
      }

      // Any SQLException from the batch is rethrown with the credit note's number in the message.
      pstmt.executeBatch();
    } catch (SQLException ex) {
      String msg =
          "Erro ao adicionar iten(s) do DAR de simulação da nota fiscal " + cnf.getNrNf();
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(rs, pstmt);
    }
  }

  /**
   * Uses the default 90-day window.
   */
  public List<NotaCabecalho> getNotaGeracaoImposto() throws RetornoException {
    return getNotaGeracaoImposto(90);
  }

  public List<NotaCabecalho> getNotaGeracaoImposto(int dias) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    List<NotaCabecalho> ncs = new ArrayList<>();

    try {
      Connection connection = this.conexao.getConexaoPrincipal();
      // Non-positive windows fall back to the same 90 days as the no-argument overload. For
      // example, dias = 0 or -5 both query 90 days back.
      dias = dias < 1 ? 90 : dias;
      StringBuilder sql = new StringBuilder();
      // Each call returns at most 200 notes. With no ORDER BY, which 200 come back is not fixed
      // when more qualify.
      sql.append("SELECT TOP 200 DAR.CD_EMP, ");
      sql.append("               DAR.CD_FILIAL, ");
      sql.append("               DAR.CD_NF, ");
      sql.append(
          "               COALESCE(rspardARE.VALOR, 0) AS FLAG_TIPO_DADOS_DARE ");
      sql.append("FROM   EST_NF_ENT_DAR_PEND DAR ");
      sql.append("       LEFT JOIN EST_NF_ENT_DAR_ERROS_VALIDACAO ERRO ");
      sql.append("              ON DAR.CD_EMP = ERRO.CD_EMP ");
      sql.append("                 AND DAR.CD_FILIAL = ERRO.CD_FILIAL ");
      sql.append("                 AND DAR.CD_NF = ERRO.CD_NF ");
      // An outer join, so companies without the config key still return rows. COALESCE then
      // reports 0.
      sql.append("       LEFT OUTER JOIN (SELECT CD_EMP, ");
      sql.append("                               VALOR ");
      sql.append("                        FROM   PRC_EMP_CONFIG ");
      sql.append(
          "                        WHERE  CD_CHAVE = 'FLAG_TIPO_BASE_GERACAO_DARE') rspardARE ");
      sql.append(
          "                    ON DAR.CD_EMP = rspardARE.CD_EMP ");
      // The left join with ERRO.CD_NF IS NULL keeps only pending notes that have no
      // validation-error row.
      sql.append("WHERE  DAR.CD_EMP = 1 AND ERRO.CD_NF IS NULL ");

      // Getdate() - ? subtracts whole days. Style 112 turns the result into a yyyymmdd string, so
      // the cutoff is the start of that day. For example, dias = 90 keeps everything entered from
      // midnight 90 days ago onward.
      sql.append(
              "       AND DAR.DT_ENT >= CONVERT(CHAR(10), Getdate() - ?, 112) ");

      pstmt = connection.prepareStatement(sql.toString());
      int idx = 1;
      pstmt.setInt(idx++, dias);
      rs = pstmt.executeQuery();

      while (rs.next()) {
        NotaCabecalho nc = new NotaCabecalho();
        nc.setCdEmp(rs.getInt("CD_EMP"));
        nc.setCdFilial(rs.getInt("CD_FILIAL"));
        nc.setCdNf(rs.getInt("CD_NF"));
        nc.setFlagTipoDadosDare(rs.getInt("FLAG_TIPO_DADOS_DARE"));
        ncs.add(nc);
      }
    } catch (SQLException ex) {
      throw new RetornoException(
          "Erro ao consultar as notas para geração de imposto", ex);
    } finally {
      super.fecharCursores(rs, pstmt);
    }

    return ncs;
  }

  /**
   * Returns the quantity already staged for this product in the given volume and seal, or 0 when
   * no staging row exists. Only the first matching row is read.
   */
  public int getItensNotaFiscalTransfLacre(int cdFilial, int cdLacre, int nrVolume, int cdProd)
      throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;

    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT QTDE_ITEM ");
      sql.append(
          "FROM   EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP ");
      sql.append("WHERE  CD_EMP = 1 ");
      sql.append("       AND CD_FILIAL = ? ");
      sql.append("       AND CD_LACRE = ? ");
      sql.append("       AND NR_VOLUME = ? ");
      sql.append("       AND CD_PROD = ? ");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, cdFilial);
      pstmt.setInt(2, cdLacre);
      pstmt.setInt(3, nrVolume);
      pstmt.setInt(4, cdProd);

      resultSet = pstmt.executeQuery();

      if (!resultSet.next()) {
        return 0;
      }

      return resultSet.getInt("QTDE_ITEM");
    } catch (SQLException ex) {
      String msg = "Erro ao capturar quantidade de item da trasnferência";
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Maps check-out rows. CD_NF goes into cdCtr, and a null CD_BARRA becomes an empty string.
   */
  private List<CheckOutItem> setNotaFiscalTransfLacre(ResultSet rs) throws SQLException {
    List<CheckOutItem> itens = new ArrayList<>();

    while (rs.next()) {
      CheckOutItem item = new CheckOutItem();
      item.setCdCtr(rs.getInt("CD_NF"));
      item.setCdProd(rs.getInt("CD_PROD"));
      item.setCdBarra(rs.getString("CD_BARRA") == null ? "" : rs.getString("CD_BARRA"));
      item.setDsProd(rs.getString("DS_PROD"));
      item.setQtProd(rs.getInt("QT_IT"));
      item.setProdutoControlado(rs.getBoolean("FLAG_PRODUTO_CONTROLADO"));
      item.setOrigRessup(rs.getString("ORIG_RESSUP"));
      item.setCheckIn(rs.getInt("QT_IT_CHECKIN"));

      itens.add(item);
    }

    return itens;
  }

  /**
   * Removes the staging row for this product in the volume and seal. It matches on the same four
   * columns as the MERGE key in upsertCheckinItensVolumeTemp. It reports success even when no row
   * matched.
   */
  public Resultado DeleteCheckinItensVolumeTemp(Volume v, CheckOutItem chk)
      throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append(
          " DELETE FROM  EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = ? AND NR_VOLUME = ? AND CD_PROD = ? AND CD_LACRE = ?");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, v.getCdFilialOrig());
      pstmt.setInt(2, v.getNumeroVolume());
      pstmt.setInt(3, chk.getCdProd());
      pstmt.setInt(4, v.getCodigoLacre());
      pstmt.execute();

      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;

    } catch (SQLException ex) {
      throw new RetornoException("Erro ao limpar checkout temporario", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }


  /**
   * Inserts directly, unlike the upsert. Calling it twice for the same product, volume and seal
   * leaves two rows.
   */
  public Resultado addCheckinItensVolumeTemp(Volume v, CheckOutItem chk)
          throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    int cdCtr = nextCodItem();
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append(
              " INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) ");
      sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) ");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, cdCtr);
      pstmt.setInt(4, chk.getCdProd());
      // The check-in count is bound as a double, while getItensNotaFiscalTransfLacre reads
      // QTDE_ITEM back with getInt.
      pstmt.setDouble(5, chk.getCheckIn());
      pstmt.setInt(6, v.getNumeroVolume());
      pstmt.setInt(7, v.getCodigoLacre());
      pstmt.execute();
      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;
    } catch (SQLException ex) {
      throw new RetornoException("Erro ao adicionar checkout temporario", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Upserts the staging row keyed on filial, volume, product and seal. A matched row has QTDE_ITEM
   * replaced, not added to, and keeps its original CD_CTR. The freshly computed cdCtr is used only
   * on insert. For example, staging 3 and then 5 leaves 5.
   */
  public Resultado upsertCheckinItensVolumeTemp(Volume v, CheckOutItem chk) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    int cdCtr = nextCodItem();

    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("MERGE INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP AS TARGET ");
      sql.append("USING (SELECT ? AS CD_EMP, ? AS CD_FILIAL, ? AS CD_CTR, ? AS CD_PROD, ? AS QTDE_ITEM, ? AS NR_VOLUME, ? AS CD_LACRE) AS SOURCE ");
      sql.append("ON (TARGET.CD_FILIAL = SOURCE.CD_FILIAL AND ");
      sql.append("     TARGET.NR_VOLUME = SOURCE.NR_VOLUME AND ");
      sql.append("     TARGET.CD_PROD = SOURCE.CD_PROD AND ");
      sql.append("     TARGET.CD_LACRE = SOURCE.CD_LACRE) ");
      sql.append("WHEN MATCHED THEN ");
      sql.append("    UPDATE SET QTDE_ITEM = SOURCE.QTDE_ITEM ");
      sql.append("WHEN NOT MATCHED THEN ");
      sql.append("    INSERT (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) ");
      // SQL Server requires a MERGE statement to end with a semicolon.
      sql.append("    VALUES (SOURCE.CD_EMP, SOURCE.CD_FILIAL, SOURCE.CD_CTR, SOURCE.CD_PROD, SOURCE.QTDE_ITEM, SOURCE.NR_VOLUME, SOURCE.CD_LACRE);");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1); // CD_EMP
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, cdCtr);
      pstmt.setInt(4, chk.getCdProd());
      pstmt.setDouble(5, chk.getCheckIn());
      pstmt.setInt(6, v.getNumeroVolume());
      pstmt.setInt(7, v.getCodigoLacre());

      pstmt.executeUpdate();

      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;
    } catch (SQLException ex) {
      throw new RetornoException("Erro ao realizar upsert no checkin temporário", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * True when a check-in header already exists for this filial, control and seal. The volume
   * number is not part of the match.
   */
  public boolean ValidaNotaLacreTransf(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;

    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT CD_EMP FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
      sql.append("WHERE  CD_EMP = 1 AND    CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, v.getCdFilialOrig());
      pstmt.setInt(2, v.getCdCtr());
      pstmt.setInt(3, v.getCodigoLacre());

      resultSet = pstmt.executeQuery();

      if (!resultSet.next()) {
        return false;
      }

      return true;
    } catch (SQLException ex) {
      String msg = "Erro ao capturar nota fiscal";
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Records the volume as checked in. No existence check is made here. existeVolumeCheckin tests
   * the same filial, control and seal key.
   */
  public Resultado GravarVolumeCheckin(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
      sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CD_LACRE, NR_VOLUME) ");
      sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, v.getCdCtr());
      pstmt.setInt(4, v.getCdUsu());
      pstmt.setInt(5, v.getCodigoLacre());
      pstmt.setInt(6, v.getNumeroVolume());
      pstmt.execute();
      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;

    } catch (SQLException ex) {
      throw new RetornoException(
          "Erro ao gravar nota fiscal de transferência", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Same key as ValidaNotaLacreTransf, with CD_EMP bound as a parameter set to 1.
   */
  public boolean existeVolumeCheckin(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT * FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
      sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, v.getCdCtr());
      pstmt.setInt(4, v.getCodigoLacre());
      resultSet = pstmt.executeQuery();

      return resultSet.next();

    } catch (SQLException ex) {
      throw new RetornoException(
          "Erro ao gravar nota fiscal de transferência", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Same columns and values as GravarVolumeCheckin, written to the not-checked-in table.
   */
  public Resultado GravarVolumeNaoCheckin(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA ");
      sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CD_LACRE, NR_VOLUME) ");
      sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, v.getCdCtr());
      pstmt.setInt(4, v.getCdUsu());
      pstmt.setInt(5, v.getCodigoLacre());
      pstmt.setInt(6, v.getNumeroVolume());
      pstmt.execute();
      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;

    } catch (SQLException ex) {
      throw new RetornoException(
              "Erro ao gravar nota fiscal de transferência", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Mirrors existeVolumeCheckin against the not-checked-in table.
   */
  public boolean existeVolumeNaoCheckin(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT * FROM EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA ");
      sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, v.getCdCtr());
      pstmt.setInt(4, v.getCodigoLacre());
      resultSet = pstmt.executeQuery();

      return resultSet.next();

    } catch (SQLException ex) {
      throw new RetornoException(
              "Erro ao gravar nota fiscal de transferência", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  // Next CD_CTR for the temporary check-in table.
  public int nextCodItem() throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();
      StringBuffer sql = new StringBuffer();
      sql.append(
              " SELECT coalesce( Max(CD_CTR), 0) + 1 as ultcod FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP ");
      pstmt = connection.prepareStatement(sql.toString());
      resultSet = pstmt.executeQuery();
      // Takes the maximum over the whole table, unfiltered by company or filial, plus one.
      // COALESCE makes an empty table yield 1. For example, a maximum of 41 gives 42.
      int cod = resultSet.next() ? resultSet.getInt("ultcod") : 1;
      return cod;

    } catch (SQLException e) {
      throw new RetornoException("Não foi possível obter o próximo código do check-in", e);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

    /**
     * Data access for fiscal notes. The cost methods here overwrite each item's unit cost
     * (VlrPrcCusto) from the item's own values or, when present, its Imposto.
     */

    /**
     * Fills the fields an adjustment note needs and then saves it through addNotaFiscal. Company,
     * user and note type are fixed here, so any value the caller set for them is overwritten.
     */
    public boolean addNotaFiscalAjuste(NotaFiscal nf) throws RetornoException {
        Util4Parse util4Parse = new Util4Parse(conexao);
        util4Parse.setNaturezaOperacao(nf);
        util4Parse.ajusteIcms(nf);
        util4Parse.setCdEmitenteDestinatarioByCnpjCpf(nf);
        util4Parse.setSerie(nf);
        nf.setCdEmp(1);
        nf.setDtCad(super.getDateDB());
        // An entry date the caller already supplied is kept; the other dates are always taken from
        // getDateDB.
        if (nf.getDtEntradaEst() == null) {
            nf.setDtEntradaEst(super.getDateDB());
        }
        nf.setFlagNfProdTotalBruto(1);
        nf.setDtContabilizar(super.getDateDB());
        nf.setAplicativo("LoadXmlSAP");
        nf.setVersaoAplicativo(UtilVersion.getVersao());
        nf.setIpServidor(UtilVersion.getIPServidor());
        nf.setCdUsu(1);
        nf.setTpNf(998);
        util4Parse.setCdProdutos(nf);
        util4Parse.setDadosSaida(nf);
        return addNotaFiscal(nf);
    }

    /**
     * Marks the note whose authorizer number matches as status 1 and returns a NotaFiscal holding
     * only company 1, the branch, the note code (inside the credit object) and type 1. Returns
     * null if the batch yields no row.
     */
    public NotaFiscal cancelaNotaFiscal(String nrAutorizador) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaFiscal nf = new NotaFiscal();
        PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
        nf.setCreditoNotaFiscal(cnf);
        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuffer sql = new StringBuffer();
            sql.append("DECLARE @CD_FILIAL INT; ");
            sql.append("DECLARE @IS_SAIDA INT; ");
            sql.append("DECLARE @CD_NF INT; ");
            sql.append("DECLARE @NR_AUT VARCHAR(50); ");
            // The key is bound once to a variable so that both lookups and the error message reuse
            // the same value.
            sql.append("SET @NR_AUT = ?; ");
            sql.append("SET @IS_SAIDA = 0; ");
            // Outbound notes are searched first. @IS_SAIDA becomes 1 only when this SELECT matches
            // a row. If several rows match, T-SQL keeps the values from the last one assigned.
            sql.append("SELECT @IS_SAIDA = 1, @CD_FILIAL = CD_FILIAL ,@CD_NF = CD_NF FROM EST_NF_SAI_NFE WHERE CD_EMP = 1 AND NR_AUTORIZADOR = @NR_AUT ");
            sql.append("IF @IS_SAIDA = 0 ");
            // This inbound lookup runs only when no outbound note matched.
            sql.append("SELECT @CD_FILIAL = CD_FILIAL ,@CD_NF = CD_NF FROM EST_NF_ENT_NFE WHERE CD_EMP = 1 AND NR_AUTORIZADOR = @NR_AUT ");
            // A key found in neither table leaves @CD_FILIAL null, and a stored branch of 0 is
            // treated the same way. Severity 18 makes the driver throw SQLException, which becomes
            // RetornoException below.
            sql.append("IF @CD_FILIAL IS NULL OR @CD_FILIAL = 0");
            sql.append("   RAISERROR(N'Não foi encontrado nota fiscal com a chave ''%s''',18,1, @NR_AUT) ");
            // The UPDATE goes to the table family where the key was found, so the header row, not
            // the NFe row, gets STS_NF = 1.
            sql.append("IF @IS_SAIDA = 0 ");
            sql.append("UPDATE EST_NF_ENT SET STS_NF = 1 WHERE CD_EMP = 1 AND CD_FILIAL = @CD_FILIAL AND CD_NF = @CD_NF; ");
            sql.append("ELSE ");
            sql.append("UPDATE EST_NF_SAI SET STS_NF = 1 WHERE CD_EMP = 1 AND CD_FILIAL = @CD_FILIAL AND CD_NF = @CD_NF; ");
            // The final SELECT hands back the identifiers that were located, so the caller knows
            // which note was cancelled.
            sql.append("SELECT @CD_FILIAL CD_FILIAL, @CD_NF CD_NF");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, nrAutorizador);
            resultSet = pstmt.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            nf.setCdEmp(1);
            nf.setCdFilial(resultSet.getInt("CD_FILIAL"));
            cnf.setCdNf(resultSet.getInt("CD_NF"));
            nf.setTpNf(1);

            return nf;
        } catch (SQLException ex) {
            throw new RetornoException(ex.getMessage());
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }


    /**
     * Cost is (product + freight + other expenses + FECOP ST values + IPI + ST + retained ICMS -
     * discount) / quantity. No ICMS credit is deducted here.
     */
    private void calculaCustoSimples(NotaFiscal nf) {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        // When the issuer already paid ST earlier, retained ICMS is left out of the cost for every
        // item.
        boolean icmsSubstPagoAnterior = (nf.getEmitente().isIcmsSubstPagoAnterior());
        for (NotaFiscalItem item : itens) {
            BigDecimal vlrTotalItem = BigDecimal.ZERO;
            BigDecimal abatimentos = BigDecimal.ZERO;
            Imposto imposto = item.getImpostoItem();

            vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());

            vlrTotalItem = vlrTotalItem.add(item.getVlrFecopSt()).add(item.getVlrFecopStRet());
            abatimentos = abatimentos.add(item.getVlrDesc());


            // Without an Imposto object the tax values come from the item's own fields. Otherwise
            // they come from the Imposto, and the item's tax fields are ignored.
            if (imposto == null) {
                vlrTotalItem = vlrTotalItem.add(item.getVlrIpi());
                vlrTotalItem = vlrTotalItem.add(item.getVlrIcmsSubs());
                vlrTotalItem = vlrTotalItem.add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet());
            } else {
                vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi());
                vlrTotalItem = vlrTotalItem.add(imposto.getVlrIcmsSubs());
                vlrTotalItem = vlrTotalItem.add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
            }

            // Quantity must be non-zero or divide throws ArithmeticException. The result is
            // rounded to 4 places, for example 100 / 3 = 33.3333.
            item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));

        }
    }

    /**
     * Cost for the presumed-profit regime. Its branches differ in which ICMS amounts are added to
     * or deducted from the item total.
     */
    private void calculaCustoLucroPresumido(NotaFiscal nf, boolean deduzRessacimento) {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa destinatario = nf.getDestinatario();
        boolean icmsSubstPagoAnterior = (nf.getEmitente().isIcmsSubstPagoAnterior());

        if (mo.getTpMovOpTransa() == 0) {
            if ("|10|23|26|".contains("|" + mo.getTpMov() + "|")) {
                for (NotaFiscalItem item : itens) {
                    BigDecimal vlrTotalItem = BigDecimal.ZERO;
                    BigDecimal abatimentos = BigDecimal.ZERO;
                    // The reimbursable ST is the retained base times the recipient's ICMS rate.
                    // For example 1000 × 18 / 100 = 180.0000. It is stored on the item and also
                    // deducted from the cost.
                    if (deduzRessacimento) {
                        if (item.getTributacao() != null && item.getTributacao().isFlagCtrlIcmsStRet() && item.isFlagPermiteRessarcimentoIcms()) {
                            if (item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal vlrIcmsStDeduzir = item.getVlrBaseIcmsRet().multiply(destinatario.getAliqIcms()).divide(new BigDecimal("100"),4,RoundingMode.HALF_EVEN);
                                item.setVlrRessarcimentoIcms(vlrIcmsStDeduzir);
                                abatimentos = abatimentos.add(vlrIcmsStDeduzir);
                            }                               
                        }
                    }

                    Imposto imposto = item.getImpostoItem();

                    vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());

                    vlrTotalItem = vlrTotalItem.add(item.getVlrFecopSt()).add(item.getVlrFecopStRet());
                    abatimentos = abatimentos.add(item.getVlrDesc());
                    
                    if (imposto == null) {
                        vlrTotalItem = vlrTotalItem.add(item.getVlrIpi());
                        vlrTotalItem = vlrTotalItem.add(item.getVlrIcmsSubs());
                        vlrTotalItem = vlrTotalItem.add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet());

                        // The item's own ICMS is deducted as a credit only when the recipient's
                        // flag is 0 and the item has no ST base. When ST applies, no ICMS credit
                        // is taken.
                        if (destinatario.getFlagTipoGeracaoCustoIcmsCredito() == 0) {
                            abatimentos = abatimentos.add(item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : item.getVlrIcmsIt());
                        }
                    } else {
                        vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi());
                        vlrTotalItem = vlrTotalItem.add(imposto.getVlrIcmsSubs());
                        vlrTotalItem = vlrTotalItem.add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
                        abatimentos = abatimentos.add((imposto.getVlrBaseIcmsSubs().compareTo(BigDecimal.ZERO) > 0) ? BigDecimal.ZERO : imposto.getVlrIcms());
                    }

                    item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));

                }

            } else {
                for (NotaFiscalItem item : itens) {
                    BigDecimal vlrTotalItem = BigDecimal.ZERO;
                    BigDecimal abatimentos = BigDecimal.ZERO;
                    if (deduzRessacimento) {
                        if (item.getTributacao() != null && item.getTributacao().isFlagCtrlIcmsStRet() && item.isFlagPermiteRessarcimentoIcms()) {
                            if (item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal vlrIcmsStDeduzir = item.getVlrBaseIcmsRet().multiply(destinatario.getAliqIcms()).divide(new BigDecimal("100"),4,RoundingMode.HALF_EVEN);
                                item.setVlrRessarcimentoIcms(vlrIcmsStDeduzir);
                                abatimentos = abatimentos.add(vlrIcmsStDeduzir);
                            }                               
                        }
                    }

                    Imposto imposto = item.getImpostoItem();

                    vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());

                    // In this branch the item's ST value is added up front, before the Imposto
                    // check. It therefore comes from the item even when an Imposto object exists.
                    vlrTotalItem = vlrTotalItem.add(item.getVlrFecopSt()).add(item.getVlrFecopStRet()).add(item.getVlrIcmsSubs());
                    abatimentos = abatimentos.add(item.getVlrDesc());

                    if (imposto == null) {
                        vlrTotalItem = vlrTotalItem.add(item.getVlrIpi()).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet());                        

                        if (destinatario.getFlagTipoGeracaoCustoIcmsCredito() == 0) {
                            abatimentos = abatimentos.add(item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : item.getVlrIcmsIt());
                        }
                    } else {
                        vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi()).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
                        abatimentos = abatimentos.add((imposto.getVlrBaseIcmsSubs().compareTo(BigDecimal.ZERO) > 0) ? BigDecimal.ZERO : imposto.getVlrIcms());
                    }

                    item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));

                }


            }

        } else {
            // When TpMovOpTransa is not 0, no ICMS credit or reimbursement is deducted. Instead
            // the ICMS is added to the cost.
            for (NotaFiscalItem item : itens) {
                BigDecimal vlrTotalItem = BigDecimal.ZERO;
                BigDecimal abatimentos = BigDecimal.ZERO;

                Imposto imposto = item.getImpostoItem();

                vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());
                abatimentos = abatimentos.add(item.getVlrDesc());

                if (imposto == null) {
                    // Own ICMS and ST are alternatives here, never both. Own ICMS is used only
                    // when the ST value is zero or negative.
                    BigDecimal vlrImpostoAcres = (item.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0) ? item.getVlrIcmsIt() : item.getVlrIcmsSubs();
                    vlrTotalItem = vlrTotalItem.add(item.getVlrIpi()).add(vlrImpostoAcres).add(icmsSubstPagoAnterior?BigDecimal.ZERO:item.getVlrIcmsRet());
                } else {
                    BigDecimal vlrImpostoAcres = (imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0) ? imposto.getVlrIcms() : imposto.getVlrIcmsSubs();
                    vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi()).add(vlrImpostoAcres).add(icmsSubstPagoAnterior?BigDecimal.ZERO:imposto.getVlrIcmsRetido());
                }

                item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));

            }
        }

    }

    /**
     * Cost for the real-profit regime. Parameter lookups hit the database once per call, before
     * the item loop.
     */
    private void calculaCustoLucroReal(NotaFiscal nf, boolean deduzRessacimento) throws RetornoException {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa destinatario = nf.getDestinatario();
        CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
        boolean isNaoConsImpRecCustoSaida = cpa.existeParamEquals(1, "NAO_CONSIDERA_IMPOSTO_RECUP_CUSTO_SAIDA", "0");
        boolean isFlagGeraRessarcimento = cpa.existeParamFilialEquals(1, nf.getCdFilial(), "FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET", "0");
        boolean isFlagDeduzIcmsTransfFilial = cpa.existeParamFilialEquals(1, nf.getCdFilial(), "FLAG_DEDUZ_ICMS_TRANSF_FILIAL_ENTRADA", "0");
        // Unlike the other two methods, a note flagged as having retained ICMS already calculated
        // also keeps retained ICMS out of the cost.
        boolean icmsSubstPagoAnterior = (nf.getEmitente().isIcmsSubstPagoAnterior() || nf.isFlagIcmsRetidoCalculado());

        if (mo.getTpMovOpTransa() == 0) {
            for (NotaFiscalItem item : itens) {
                BigDecimal vlrTotalItem = BigDecimal.ZERO;
                BigDecimal abatimentos = BigDecimal.ZERO;
                if (deduzRessacimento) {
                    if (item.getTributacao() != null && item.getTributacao().isFlagCtrlIcmsStRet() && item.isFlagPermiteRessarcimentoIcms()) {
                        if (item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal vlrIcmsStDeduzir = item.getVlrBaseIcmsRet().multiply(destinatario.getAliqIcms()).divide(new BigDecimal("100"),4,RoundingMode.HALF_EVEN);
                            item.setVlrRessarcimentoIcms(vlrIcmsStDeduzir);
                            abatimentos = abatimentos.add(vlrIcmsStDeduzir);
                        }                               
                    }
                }

                Imposto imposto = item.getImpostoItem();

                vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());

                vlrTotalItem = vlrTotalItem.add(item.getVlrFecopSt()).add(item.getVlrFecopStRet());
                // PIS and COFINS are always deducted as recoverable in this branch.
                abatimentos = abatimentos.add(item.getVlrDesc()).add(item.getVlrPis()).add(item.getVlrCofins());

                if (imposto == null) {
                    vlrTotalItem = vlrTotalItem.add(item.getVlrIpi());
                    // For movement types matched by this list, the full own ICMS is deducted, and
                    // no ST or retained ICMS is added.
                    if ("|11|15|31|".contains("|" + mo.getTpMov() + "|")) {
                        abatimentos = abatimentos.add(item.getVlrIcmsIt());
                    } else {
                        // ICMS on the transfer type is deducted only when the branch parameter
                        // FLAG_DEDUZ_ICMS_TRANSF_FILIAL_ENTRADA is set.
                        if ("|10|".contains("|" + mo.getTpMov() + "|")) {
                            if (isFlagDeduzIcmsTransfFilial) {
                                abatimentos = abatimentos.add(item.getVlrIcmsIt());
                            }
                        }
                        vlrTotalItem = vlrTotalItem.add(item.getVlrIcmsSubs());
                        // Retained ICMS is added only when the item has no ST base, so ST charged
                        // on this note and ST retained earlier are not both counted.
                        if (item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) == 0) {
                            vlrTotalItem = vlrTotalItem.add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet());                            
                        }
                        // The ICMS credit applies only to items whose taxation has no current or
                        // earlier ST. The item must also have no positive ST value, the
                        // recipient's flag must be 0, and the operation must allow crediting.
                        if (item.getTributacao() != null && (item.getTributacao().getSubsTrib() + item.getTributacao().getSubsTribAnt()) == 0){
                            if (item.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0){
                                if (destinatario.getFlagTipoGeracaoCustoIcmsCredito() == 0 && !mo.isFlagNaoCreditaImposto()) {
                                    abatimentos = abatimentos.add((item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) > 0) ? BigDecimal.ZERO : item.getVlrIcmsIt());
                                }                                
                            }
                        }

                    }
                } else {
                    vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi());
                    if ("|11|15|31|".contains("|" + mo.getTpMov() + "|")) {
                        abatimentos = abatimentos.add(imposto.getVlrIcms());
                    } else {
                        if ("|10|".contains("|" + mo.getTpMov() + "|")) {
                            if (isFlagDeduzIcmsTransfFilial) {
                                abatimentos = abatimentos.add(imposto.getVlrIcms());
                            }
                        }
                        vlrTotalItem = vlrTotalItem.add(imposto.getVlrIcmsSubs());
                        if (imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) == 0) {
                            vlrTotalItem = vlrTotalItem.add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());                            
                        }
                        if (item.getTributacao() != null && (item.getTributacao().getSubsTrib() + item.getTributacao().getSubsTribAnt()) == 0){
                            if (imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0){
                                if (destinatario.getFlagTipoGeracaoCustoIcmsCredito() == 0 && !mo.isFlagNaoCreditaImposto()) {
                                    abatimentos = abatimentos.add((imposto.getVlrBaseIcmsSubs().compareTo(BigDecimal.ZERO) > 0) ? BigDecimal.ZERO : imposto.getVlrIcms());
                                }
                            }
                        }
                    }
                }

                item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));

            }

        } else {
            // For operations with TpMovOpTransa not 0, the FECOP ST values and the PIS/COFINS
            // deduction above are not applied.
            for (NotaFiscalItem item : itens) {
                BigDecimal vlrTotalItem = BigDecimal.ZERO;
                BigDecimal abatimentos = BigDecimal.ZERO;
                BigDecimal vlrImpostoAcres = BigDecimal.ZERO;

                Imposto imposto = item.getImpostoItem();

                vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());
                abatimentos = abatimentos.add(item.getVlrDesc());

                if (imposto == null) {
                    // When the reimbursement parameter is set and DestOrig is not 2, ICMS (or ST
                    // when positive) is added to the cost instead of deducted. Otherwise own ICMS
                    // is deducted.
                    if (isFlagGeraRessarcimento && mo.getDestOrig() != 2) {
                        vlrImpostoAcres = vlrImpostoAcres.add((item.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0) ? item.getVlrIcmsIt() : item.getVlrIcmsSubs());
                        if (isNaoConsImpRecCustoSaida) {
                            // Recoverable PIS/COFINS are deducted from the cost; otherwise they are
                            // added to it.
                            abatimentos = abatimentos.add(item.getVlrPis().add(item.getVlrCofins()));                            
                        } else {
                            vlrImpostoAcres = vlrImpostoAcres.add(item.getVlrPis().add(item.getVlrCofins()));
                        }
                    } else {
                        abatimentos = abatimentos.add(item.getVlrIcmsIt());
                    }
                    vlrTotalItem = vlrTotalItem.add(item.getVlrIpi()).add(vlrImpostoAcres).add(icmsSubstPagoAnterior?BigDecimal.ZERO:item.getVlrIcmsRet());
                } else {
                    if (isFlagGeraRessarcimento && mo.getDestOrig() != 2) {
                        vlrImpostoAcres = vlrImpostoAcres.add((imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0) ? imposto.getVlrIcms() : imposto.getVlrIcmsSubs());
                        if (isNaoConsImpRecCustoSaida) {
                            abatimentos = abatimentos.add(item.getVlrPis().add(item.getVlrCofins()));                            
                        } else {
                            vlrImpostoAcres = vlrImpostoAcres.add(item.getVlrPis().add(item.getVlrCofins()));
                        }
                    } else {
                        abatimentos = abatimentos.add(imposto.getVlrIcms());
                    }
                    vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi()).add(vlrImpostoAcres).add(icmsSubstPagoAnterior?BigDecimal.ZERO:imposto.getVlrIcmsRetido());
                }

                item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));

            }


        }

    }

    /**
     * Entry-invoice data access, plus checks that adjust invoice values or register errors under the
     * invoice's error key instead of throwing.
     */

    /**
     * Looks up the stored entry invoice by company, number, supplier (the issuer's code), branch,
     * emission date and series. Returns 0 when no row matches, and the first row's CD_NF if
     * several do.
     */
    public int getCdNf(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_NF ");
            sql.append("FROM   EST_NF_ENT E ");
            sql.append("WHERE  E.CD_EMP = ? ");
            sql.append("       AND E.NR_NF = ? ");
            sql.append("       AND E.CD_FORN = ? ");
            sql.append("       AND E.CD_FILIAL = ? ");
            sql.append("       AND E.DT_EMI_NF = ? ");
            sql.append("       AND E.CD_NF_SERIE = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, cnf.getNrNf());
            pstmt.setInt(3, nf.getEmitente().getCodigo());
            pstmt.setInt(4, nf.getCdFilial());
            pstmt.setDate(5, super.toSqlDate(cnf.getDtEmiNf()));
            pstmt.setInt(6, nf.getCdNfSerie());
            resultSet = pstmt.executeQuery();
            if(!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt("CD_NF");
        } catch (SQLException ex) {
            String msg = "Erro ao capturar CD_NF da nota fiscal [%s] para destinatário [%s]";
            throw new RetornoException(String.format(msg, cnf.getNrNf(), nf.getDestinatario().getRazaoSocial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Makes the items' other-expense values add up to the invoice total by putting the whole
     * difference on one item. With a total of 10.00 and items of 3.00 and 5.00, the first item
     * becomes 5.00.
     */
    private void ajustaVlrOutrasDespesas(NotaFiscal nf) {
        BigDecimal vlrOutr    = nf.getVlrOutros();
        BigDecimal vlrOutrItem = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        for(NotaFiscalItem item : itens) {
            vlrOutrItem = vlrOutrItem.add(item.getVlrOutrasDespesas());
        }
        BigDecimal vlrDiff = vlrOutr.subtract(vlrOutrItem);
        if(vlrDiff.compareTo(BigDecimal.ZERO) != 0) {
            for(NotaFiscalItem item : itens) {
                // A positive difference always goes to the first item. A negative one goes to the
                // first item whose value covers it, so no item turns negative. With a total of
                // 6.00 and items of 3.00 and 5.00, the first item becomes 1.00. If no item covers
                // it, nothing changes.
                if(vlrDiff.compareTo(BigDecimal.ZERO) > 0) {
                    item.setVlrOutrasDespesas(item.getVlrOutrasDespesas().add(vlrDiff));
                    break;
                } else if(item.getVlrOutrasDespesas().compareTo(vlrDiff.abs()) >= 0 ) {
                    item.setVlrOutrasDespesas(item.getVlrOutrasDespesas().add(vlrDiff));
                    break;
                }
            }
        }
    }

    private void validaFatura(NotaFiscal nf) throws RetornoException{
        validaFatura(nf, false);
    }
    /**
     * Checks that the installments add up to the invoice value and then spreads the discount. A
     * mismatch is registered as an error, not thrown.
     */
    private void validaFatura(NotaFiscal nf, boolean isValidaTaxaBoleto) throws RetornoException {
        BigDecimal vlrTotalFaturas  = BigDecimal.ZERO;
        BigDecimal vlrTotalDesconto = BigDecimal.ZERO;
        BigDecimal vlrTotalTaxaBoleta = BigDecimal.ZERO;
        Collection<DebitoCredito> faturas = nf.getFaturas();
        if(faturas == null || faturas.isEmpty()) {
            return;
        }
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        // The fee is charged once per installment. With an invoice of 100.00, two installments and
        // a 1.50 fee, the installments must add up to 103.00.
        if(isValidaTaxaBoleto) vlrTotalTaxaBoleta = nf.getEmitente().getVlrTaxaBoleta().multiply(new BigDecimal(faturas.size()));
        BigDecimal vlrTotalDocumento = cnf.getVlrNf().add(vlrTotalTaxaBoleta);
        for(DebitoCredito credito : faturas) {
            vlrTotalFaturas = vlrTotalFaturas.add(credito.getVlrDp());
            vlrTotalDesconto = vlrTotalDesconto.add(credito.getVlrDesc());
        }
        BigDecimal diferenca = vlrTotalDocumento.subtract(vlrTotalFaturas);
        if(diferenca.compareTo(BigDecimal.ZERO) != 0) {
            // The first pass is without the fee. The retry passes true, so it recurses at most
            // once.
            if(!isValidaTaxaBoleto) {
                // retry assuming each invoice includes the issuer's bank slip fee
                validaFatura(nf, true);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Valor total da Nota divergente do valor total de faturas").append("\n");
            // This line shows the invoice value without the fee. The fee is listed on its own
            // line.
            sb.append("Valor total Nota .......TNF: ").append(Utils.formatoNR.get().format(cnf.getVlrNf())).append("\n");
            sb.append("Valor total Duplicata ..TDP: ").append(Utils.formatoNR.get().format(vlrTotalFaturas)).append("\n");
            sb.append("Valor total Desconto ...TDS: ").append(Utils.formatoNR.get().format(vlrTotalDesconto)).append("\n");
            sb.append("Valor Total Tx Bolteos .TBL: ").append(Utils.formatoNR.get().format(vlrTotalTaxaBoleta)).append("\n");
            sb.append("Diferença ..............: ").append(Utils.formatoNR.get().format(diferenca)).append("\n");
            sb.append("Cálculo TNF + TBL = TDP");
            RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_FATURA, sb.toString()));
            return;
        }
        // divide without a scale keeps the discount total's scale. 10.00 over 3 gives 3.33 each,
        // and the leftover 0.01 goes to the first installment, which ends at 3.34.
        BigDecimal vlrRateioDesconto = vlrTotalDesconto.divide(new BigDecimal(faturas.size()), RoundingMode.HALF_EVEN);
        BigDecimal vlrSaldoDesconto = vlrTotalDesconto;
        for (DebitoCredito fatura : faturas) {
            // The balance keeps the full installment value and is set before the fee is taken out.
            fatura.setSldDp(fatura.getVlrDp());
            if(isValidaTaxaBoleto) {
                fatura.setVlrDp(fatura.getVlrDp().subtract(nf.getEmitente().getVlrTaxaBoleta()));
                fatura.setVlrDespOutr(nf.getEmitente().getVlrTaxaBoleta());
            } else {
                fatura.setVlrDp(fatura.getVlrDp());
            }
            fatura.setVlrDesc(vlrRateioDesconto);
            vlrSaldoDesconto = vlrSaldoDesconto.subtract(vlrRateioDesconto);
        }
        // "First" follows the collection's iteration order.
        DebitoCredito primeiraFatura = faturas.iterator().next();
        primeiraFatura.setVlrDesc(primeiraFatura.getVlrDesc().add(vlrSaldoDesconto));
    }

    private void validaLote(NotaFiscal nf) throws RetornoException {
        validaLote(nf, false);
    }

    /**
     * Checks each lot's quantity, number, manufacture date and expiry date. All problems of one
     * lot become one error.
     */
    private void validaLote(NotaFiscal nf, boolean isValidaDiasValidadeLote) throws RetornoException {
        MovimentoOperacao movimentoOperacao = nf.getMovimentoOperacao();
        if(movimentoOperacao.isFlagNaoValidaLoteProduto() || nf.isIgnorarValidacao()) {
            return;
        }
        UtilDao ud = new UtilDao(super.conexao);
        CadastraParAplicacao cpa = new CadastraParAplicacao(super.conexao);
        Calendar calendarAtual = Calendar.getInstance();
        // Uses the database clock, not the local one.
        calendarAtual.setTime(ud.getDateDB());
        Calendar calendarFab = (Calendar) calendarAtual.clone();
        // The parameter counts years, and the date goes back that many years (default 4).
        int qtdeDiasMaximaFabricacao = cpa.getParamEmpresa(1, "QTDE_ANOS_MAXIMA_FABRICACAO_LOTE", 4).intValue();
        calendarFab.add(Calendar.YEAR, qtdeDiasMaximaFabricacao * -1);
        int qtdeDiasMinimoValidade = cpa.getParamEmpresa(1, "QTDE_DIAS_MINIMA_VALIDADE_LOTE", 0).intValue();
        boolean flagNaoValidaVenctoLote = movimentoOperacao.isFlagNaoValidaVenctoLote();
        // Movement type 1 always checks expiry, whatever the caller passed.
        if(nf.getMovimentoOperacao().getTpMovOpTransa() == 1) {
            isValidaDiasValidadeLote = true;
        }
        // A lot must still be valid for the parameter's days after today. With the default 0 the
        // limit is today.
        calendarAtual.add(Calendar.DAY_OF_YEAR, qtdeDiasMinimoValidade);
        // Dates become yyyyMMdd integers, so comparing integers gives chronological order and
        // ignores the time of day.
        int diaLimitFab   = Integer.parseInt(Utils.df_YYYYMMDD.get().format(calendarFab.getTime()));
        int diaLimitAtual = Integer.parseInt(Utils.df_YYYYMMDD.get().format(calendarAtual.getTime()));
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        for(NotaFiscalItem pvi : itens) {
            Collection<Lote> lotes = pvi.getLotes();
            if(lotes == null || lotes.isEmpty()) {
                continue;
            }
            // Type 1 needs isQtdeLoteMaiorQueItens and type 0 needs isQtdeLoteValido. Any other
            // type always fails this check. A failing item's lots are not checked further.
            if(!((movimentoOperacao.getTpMovOpTransa() == 1 && pvi.isQtdeLoteMaiorQueItens()) ||
                    (movimentoOperacao.getTpMovOpTransa() == 0 && pvi.isQtdeLoteValido()))) {
                RegistryErro.setErrorForChave(nf.getHashErro(),
                        new Erro(ECatalogoError.PRODUTO_LOTE_DIVERGENCIA_QTDE,
                                String.format("Produto [%s-%s] com controle de lote - Quantidade de somatório do(s) produto(s) no(s) lote(s) [%d] é diferente da quantidade na Nota Fiscal [%d]",
                                        pvi.getCdProd(), pvi.getDsProd(), pvi.getQtdeItensLote(), pvi.getQtIt().intValue()), true));
                continue;
            }
            for (Lote lote : lotes) {
                // A missing date leaves 0 here, which skips the range check. The missing date is
                // already reported.
                int diaFab = 0, diaVenc = 0;
                boolean erro = false;
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("Produto [%s-%s] com divergência no lote informado\n", pvi.getCdProd(), pvi.getDsProd()));
                sb.append(String.format("Controle de lote código [%s]\n", lote.getCodigoLote()));
                sb.append(String.format("Controle de lote número [%s]\n", lote.getNumeroLote()));
                if(lote.getFabricacaoLote() == null) {
                    erro = true;
                    sb.append("Data de fabricação do lote não informado\n");
                } else {
                    diaFab = Integer.parseInt(Utils.df_YYYYMMDD.get().format(lote.getFabricacaoLote()));
                }
                if(lote.getNumeroLote() == null || lote.getNumeroLote().isEmpty()) {
                    erro = true;
                    sb.append("Número do lote não informado\n");
                }
                if(!flagNaoValidaVenctoLote) {
                    if(diaFab > 0 && diaFab < diaLimitFab) {
                        erro = true;
                        sb.append(String.format("Fabricação [%s] fora do período esperado menor que [%s]\n", Utils.formatoDataSimples.get().format(lote.getFabricacaoLote()),
                                Utils.formatoDataSimples.get().format(calendarFab.getTime())));
                    }
                }
                if(isValidaDiasValidadeLote && !flagNaoValidaVenctoLote) {
                    if(lote.getValidadeLote() == null) {
                        erro = true;
                        sb.append("Data de validade do lote não informado\n");
                    } else {
                        diaVenc  = Integer.parseInt(Utils.df_YYYYMMDD.get().format(lote.getValidadeLote()));
                    }
                    // A missing expiry date also lands here with 0 and skips the range check.
                    if(diaVenc > 0 && diaVenc < diaLimitAtual ) {
                        erro = true;
                        sb.append("Data de validade do lote do produto abaixo do tempo minimo permitido\n");
                        sb.append(String.format("Validade [%s] fora do período esperado maior que [%s]\n", Utils.formatoDataSimples.get().format(lote.getValidadeLote()),
                                Utils.formatoDataSimples.get().format(calendarAtual.getTime())));
                    }
                }
                if(erro) {
                    // Drops the trailing newline of the last message line.
                    RegistryErro.setErrorForChave(nf.getHashErro(),
                            new Erro(ECatalogoError.PRODUTO_LOTE_INVALIDO,
                                    sb.toString().substring(0, sb.toString().length() - 1), true));
                }
            }
        }
    }

    /**
     * Returns true for an empty collection only when qtdeProduto is 0.
     */
    public boolean isQtdeLoteIgual(Collection<Lote> lotes, int qtdeProduto) {
        int i = 0;
        for(Lote lote : lotes) {
            i += lote.getQuantidade();
        }
        return i == qtdeProduto;
    }

    /**
     * Marks transfers with status 4 for company 1. Returns true even when no row matched.
     */
    public boolean cancelarRessuprimento(PendenciaEntrada pedido) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE EST_PROD_TRANSF SET STS_TRANSF = 4 WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1);
            pstmt.setInt(2, pedido.getCdFilialOrg());
            pstmt.setInt(3, pedido.getCdCtr());
            pstmt.execute();
            return true;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao cancelar ressuprimento:", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Only issuers flagged as micro-companies are handled, and only items whose tax code has ICMS
     * 1.
     */
    private void validaSimplesNacional(NotaFiscal nf) {
        if(!nf.getEmitente().isMicroEmpresa()) {
            return;
        }
        Collection<Item> itens = nf.getItens();
        Icms icms = nf.getIcms();
        for(Item iten : itens) {
            Tributacao tributacao  = iten.getTributacao();
            if(tributacao.getIcms() == 1) {
                if(nf.getEmitente().getPercIcmsSimples().compareTo(BigDecimal.ZERO) > 0) {
                    iten.setVlrBaseIcms(iten.getVlrTotalProd().subtract(iten.getVlrDesc()));
                    iten.setAliqIcms(nf.getEmitente().getPercIcmsSimples());
                    // For example, a base of 200.00 at 2.5 gives 5.0000. The result has scale 4.
                    iten.setVlrIcmsIt(iten.getVlrBaseIcms().multiply(iten.getAliqIcms()).divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN));
                    // Adds to the invoice totals, so each call adds the items' amounts again.
                    icms.setVlrBaseIcms(icms.getVlrBaseIcms().add(iten.getVlrBaseIcms()));
                    icms.setVlrIcms(icms.getVlrIcms().add(iten.getVlrIcmsIt()));
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Emitente   [%s] optante pelo Simples nacional sem percentual de ICMS informado no cadastro\n").append("Produto    [%s]\n").append("Tributação [%s]");
                    RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.TRIB_ALIQUOTA_SIMPLES_NACIONAL_NAO_ENCONTRADA, String.format(sb.toString(), nf.getEmitente(), iten, tributacao)));
                    // Stops at the first item without a rate. Amounts already added for earlier
                    // items stay in the totals.
                    return;
                }
            }
        }
    }

    private void validarNaoCreditoImposto(NotaFiscal nf) {
        if(!nf.getMovimentoOperacao().isFlagNaoCreditaImposto()) {
            return;
        }
        Collection<Item> itens = nf.getItens();
        Icms icms = nf.getIcms();
        for(Item iten : itens) {
            // Order matters here. The base must be copied before it is zeroed, because the next
            // line subtracts the copied value from the total.
            iten.setVlrOutros(iten.getVlrBaseIcms());
            icms.setVlrIcms(icms.getVlrIcms().subtract(iten.getVlrIcmsIt()));
            icms.setVlrBaseIcms(icms.getVlrBaseIcms().subtract(iten.getVlrOutros()));
            iten.setVlrIcmsIt(BigDecimal.ZERO);
            iten.setVlrBaseIcms(BigDecimal.ZERO);
        }
    }

    private void adicionaVlrIcmsDesoneradoNoCusto(NotaFiscal nf) {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        for(NotaFiscalItem item : itens) {
            if(item.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0) {
                // Spreads the amount per unit at scale 4. For example, 10.00 over 3 units gives
                // 3.3333. A zero quantity throws ArithmeticException.
                BigDecimal vlrDesoneradoIt = item.getVlrIcmsDesonerado().divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN);
                item.setVlrPrcCusto(item.getVlrPrcCusto().add(vlrDesoneradoIt));
            }
        }
    }

    private void validarCFOPEntrada(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        UtilDao ud = new UtilDao(super.conexao);
        StringBuilder sb = new StringBuilder();
        sb.append("CFOP [%s] cadastrado na operação [%s] não está vinculado com a naturaza de movimentação [%s] ");
        // A set, so each CFOP is looked up once.
        Collection<Integer> inClause = new HashSet<>();
        for(NotaFiscalItem item: itens) inClause.add(item.getCfopSaida());
        List<NaturezaOperacao> naturezaOperacoes = (List<NaturezaOperacao>) ud.getCdNaturezaOperacaoCFOP(inClause);
        for(NotaFiscalItem item : itens) {
            NaturezaOperacao naturezaOperacao = new NaturezaOperacao(item.getCfopSaida());
            // The match relies on NaturezaOperacao equality with an instance built from the CFOP
            // alone.
            if(!naturezaOperacoes.contains(naturezaOperacao)) {
                RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.CFOP_NAO_CADASTRADO, String.format("CFOP [%s] informado não cadastrado", item.getCfopSaida())));
            } else {
                NaturezaOperacao naturezaCadastrada = naturezaOperacoes.get(naturezaOperacoes.indexOf(naturezaOperacao));
                // Queried once per item, so a repeated CFOP repeats the query and the error.
                if(!ud.isVincNaturezaOpMovimentoOp(mo.getCdMovOp(), naturezaCadastrada.getCdNtOp())) {
                    RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.CFOP_VINCULO_MOVIMENTACAO, String.format(sb.toString(), naturezaCadastrada.getCfop(), naturezaCadastrada.getCdNtOp(), mo)));
                }
            }
        }
    }

    private void verificarTributacaoStRetido(NotaFiscal notaFiscal) {
        Collection<NotaFiscalItem> notaFiscalItens = notaFiscal.getNotaFiscalItens();
        for(NotaFiscalItem item : notaFiscalItens) {
            if(item.isFlagPermiteRessarcimentoIcms()) {
                Tributacao tributacao = item.getTributacao();
                if(tributacao != null) {
                    if(tributacao.isFlagCtrlIcmsStRet()) {
                        // Retained ST is filled from the substitution values only when no retained
                        // base is present and the substitution base is positive.
                        if(item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) == 0) {
                            if(item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) > 0) {
                                item.setVlrBaseIcmsRet(item.getVlrBaseSubs());
                                item.setVlrIcmsRet(item.getVlrIcmsSubs());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Data access for fiscal notes. Each public operation wraps any SQLException in a RetornoException
     * with a message naming the note or item involved, and cursors are closed through fecharCursores
     * in finally.
     */

    private void addReceitaItens(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO [EST_NF_SAI_IT_RECEITA] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_IT], ");
            sql.append("             [CD_MEDICO_REC], ");
            sql.append("             [NR_RECEITA], ");
            sql.append("             [DT_RECEITA]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            // Only items carrying a receita join the batch. If none do, an empty batch is
            // executed.
            for (NotaFiscalItem item : itens) {
                if (item.getReceita() != null) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    // CD_NF comes from the credit note (getCreditoNotaFiscal), not from a field of
                    // nf itself.
                    pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, item.getSeqItem());
                    pstmt.setInt(6, item.getReceita().getMedicoReceita().getCdCtr());
                    pstmt.setLong(7, item.getReceita().getNumeroReceita());
                    pstmt.setDate(8, this.toSqlDate(item.getReceita().getDataReceita()));

                    pstmt.addBatch();
                }
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir receita nos itens", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void vincularDevolucaoAdd(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Date dateDB = this.getDateDB();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PROD, ");
            sql.append("             QTDE_PROD, ");
            sql.append("             QTDE_PROD_DEVO_GERADA, ");
            sql.append("             DT_DEVOLUCAO) ");
            // QTDE_PROD is always written as 0. The returned quantity goes only into
            // QTDE_PROD_DEVO_GERADA.
            sql.append("VALUES     (?, ?, ?, ?, 0, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, item.getCdEmp());
            pstmt.setInt(2, item.getCdFilial());
            pstmt.setInt(3, cdNf);
            pstmt.setInt(4, item.getCdProd());
            pstmt.setBigDecimal(5, item.getQtIt());
            pstmt.setDate(6, super.toSqlDate(dateDB));

            pstmt.execute();

        } catch (SQLException ex) {
            // For error code 547 the message says the returned product was not found in the entry
            // note, and the SQLException is not attached as the cause. Any other code keeps the
            // cause.
            if (ex.getErrorCode() == 547) {
                throw new RetornoException(String.format("Erro ao adicionar vinculo devolução com Nota de Entrada\n"
                        + "Produto devolvido[%s] não encontrado na nota de entrada", item));                       
            } else {
                throw new RetornoException(String.format("Erro ao adicionar vinculo devolução com Nota de Entrada\n"
                        + "Produto devolvido[%s]", item), ex);            
            }
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void vincularDevolucaoUpdate(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Date dateDB = this.getDateDB();
            StringBuilder sql = new StringBuilder();

            // The quantity is overwritten, not added to, and DT_DEVOLUCAO moves to the current
            // getDateDB date. No matching row means nothing is changed and no error is raised.
            sql.append("UPDATE EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("SET    QTDE_PROD_DEVO_GERADA = ?, ");
            sql.append("       DT_DEVOLUCAO = ? ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND CD_PROD = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setBigDecimal(1, item.getQtIt());
            pstmt.setDate(2, super.toSqlDate(dateDB));
            pstmt.setInt(3, item.getCdEmp());
            pstmt.setInt(4, item.getCdFilial());
            pstmt.setInt(5, cdNf);
            pstmt.setInt(6, item.getCdProd());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar vinculo devolução com Nota de Entrada CD_NF[" + cdNf + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public boolean existeVincularDevolucao(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT 1 FROM EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND CD_PROD = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, item.getCdEmp());
            pstmt.setInt(2, item.getCdFilial());
            pstmt.setInt(3, cdNf);
            pstmt.setInt(4, item.getCdProd());

            // True when at least one row matches. The values in the row are not read.
            resultSet = pstmt.executeQuery();
            return resultSet.next();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe vinculo devolução com Nota de Entrada CD_NF[" + cdNf + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void addItensVunculadoEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Collection<ItemVinculoNota> itemVinculoNota = nf.getItemVinculoNota();
            StringBuilder sql = new StringBuilder();

            // The same four values are bound twice: parameters 1 to 4 feed the existence check and
            // 5 to 8 feed the insert. Several items pointing to the same entry note therefore
            // still leave a single EST_NF_ENT_NF_SAI row per company, branch, outgoing note and
            // entry note.
            sql.append("IF NOT EXISTS (SELECT CD_EMP FROM EST_NF_ENT_NF_SAI WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF_SAI = ? AND CD_NF_ENT = ?) ");
            sql.append("BEGIN ");
            sql.append("INSERT INTO [EST_NF_ENT_NF_SAI] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF_SAI], ");
            sql.append("             [CD_NF_ENT]) ");
            sql.append("VALUES      (?, ?, ?, ?) ");
            sql.append("END ");

            pstmt = connection.prepareStatement(sql.toString());

            for (ItemVinculoNota item : itemVinculoNota) {
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(4, item.getCdNfEnt());

                pstmt.setInt(5, item.getCdEmp());
                pstmt.setInt(6, item.getCdFilial());
                pstmt.setInt(7, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(8, item.getCdNfEnt());

                pstmt.addBatch();
            }

            pstmt.executeBatch();

            // Adiciona previamente os itens vinculados por nota de entrada
            sql = new StringBuilder();
            sql.append("INSERT INTO [EST_NF_ENT_NF_SAI_EST_PROD] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF_ENT], ");
            sql.append("             [CD_NF_SAI], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [QT_IT]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?) ");

            super.fecharCursores(null, pstmt);
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.clearBatch();

            for (ItemVinculoNota item : itemVinculoNota) {
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, item.getCdNfEnt());
                pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(5, item.getCdProd());
                pstmt.setBigDecimal(6, item.getQtIt());

                pstmt.addBatch();
            }

            pstmt.executeBatch();

            // The two batches above used each item's own company and branch. From here on, the
            // note's values are written into the item objects and used for the return rows.
            for (ItemVinculoNota item : itemVinculoNota) {
                item.setCdEmp(nf.getCdEmp());
                item.setCdFilial(nf.getCdFilial());

                // Return rows are keyed by the entry note (getCdNfEnt), not by the outgoing note.
                // An existing row gets its quantity replaced; otherwise a new row is inserted.
                if (this.existeVincularDevolucao(item.getCdNfEnt(), item)) {
                    this.vincularDevolucaoUpdate(item.getCdNfEnt(), item);
                } else {
                    this.vincularDevolucaoAdd(item.getCdNfEnt(), item);
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir receita nos itens", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void deletePendenciaGerarDare(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("DELETE FROM EST_NF_ENT_DAR_PEND ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // The DELETE key is the note's getCdCtrDanfeProvisorio value, bound as a long.
            // Matching no row is not an error.
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao excluir nota de entrada da NFe CD_NF[" + cnf.getCdNf() + "] da pendênica de geração de dare", ex);

        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void doEnviarNotaIntegracaoManufatura(NotaFiscal nfe) throws RetornoException {        
        final CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        
        // The conditions are checked in order and stop at the first one that fails. The item scan
        // runs only when the first parameter equals "1" and the branch parameter is not equal to
        // "0".
        if (cpa.existeParamEquals(nfe.getCdEmp(), "UTILIZA_INTREGRACAO_PRODUCAO_TERCEIROS", "1") &&
            !cpa.existeParamEquals(nfe.getCdEmp(), "FILIAL_INTREGRACAO_PRODUCAO_TERCEIROS", "0") &&
            this.existeItemInsumo(nfe)) {
            
            long startTimeLocal = System.currentTimeMillis();
            
            this.addNotaFiscalPendenciaIntegracao(nfe);
            
            long endTimeLocal = System.currentTimeMillis();

            // Elapsed milliseconds over 1000 as float. For example, 1250 ms prints as [1.250]
            // seconds.
            System.out.println(String.format("Tempo gasto para adicionar nota fiscal para pendencia de integracao com manufatura - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        }
    }
    
    public boolean existeItemInsumo(NotaFiscal nfe) throws RetornoException {
        // Stops at the first item with tpProd 1. An empty item list returns false.
        for (NotaFiscalItem nfi : nfe.getNotaFiscalItens()) {
            if (nfi.getTpProd() == 1) {
                return true;
            }
        }
        return false;
    }

    public void addNotaFiscalPendenciaIntegracao(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        PreparedStatement pstmt1 = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO [DBO].[EST_NF_ENT_PEND_ENV_INTEGRACAO] ");
            sql.append("            ([DTHR_CAD], ");
            sql.append("             [NR_NF], ");
            sql.append("             [DTHR_ENT], ");
            sql.append("             [CD_FORN], ");
            sql.append("             [RZ_FORN], ");
            sql.append("             [CNPJ], ");
            sql.append("             [STS_PROCESSO]) ");
            // STS_PROCESSO always starts at 0. The header row's generated key (ID_CTR) ties the
            // item rows to it.
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, 0) ");

            pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            pstmt.setTimestamp(1, super.toTimestamp(super.getDateDBTIME()));
            pstmt.setInt(2, nfe.getCreditoNotaFiscal().getNrNf());
            pstmt.setTimestamp(3, super.toTimestamp(nfe.getDtEntradaEst()));
            pstmt.setInt(4, nfe.getEmitente().getCodigo());
            pstmt.setString(5, nfe.getEmitente().getRazaoSocial());
            pstmt.setString(6, nfe.getEmitente().getCnpj());
            pstmt.executeUpdate();

            resultSet = pstmt.getGeneratedKeys();

            // If the driver returns no generated key, the header stays without items and no error
            // is raised.
            if (resultSet.next()) {
                int cdCtr = resultSet.getInt(1);
                StringBuilder sql1 = new StringBuilder();
                sql1.append("INSERT INTO [DBO].[EST_NF_ENT_PEND_ENV_INTEGRACAO_ITEM] ");
                sql1.append("            ([ID_CTR], ");
                sql1.append("             [CD_PROD], ");
                sql1.append("             [EAN], ");
                sql1.append("             [DS_PROD], ");
                sql1.append("             [QTDE], ");
                sql1.append("             [VLR_CUSTO]) ");
                sql1.append("VALUES      (?, ?, ?, ?, ?, ?) ");

                pstmt1 = connection.prepareStatement(sql1.toString());

                for (NotaFiscalItem nfi : nfe.getNotaFiscalItens()) {
                    // Same filter as existeItemInsumo, so only items with tpProd 1 become item
                    // rows.
                    if (nfi.getTpProd() == 1) {
                        pstmt1.setInt(1, cdCtr);
                        pstmt1.setInt(2, nfi.getCdProd());
                        pstmt1.setString(3, nfi.getEan());
                        pstmt1.setString(4, nfi.getDsProd());
                        // Values are rounded half-even before sending. Quantity keeps 4 decimals,
                        // so 2.50005 becomes 2.5000. Cost keeps 2 decimals, so 10.125 becomes
                        // 10.12 and 10.135 becomes 10.14.
                        pstmt1.setBigDecimal(5, nfi.getQtIt().setScale(4, RoundingMode.HALF_EVEN));
                        pstmt1.setBigDecimal(6, nfi.getVlrPrcCusto().setScale(2, RoundingMode.HALF_EVEN));

                        pstmt1.addBatch();
                    }
                }

                pstmt1.executeBatch();
            }

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar nota fiscal para pendencia de integracao com manufatura", ex);

        } finally {
            super.fecharCursores(resultSet, pstmt, pstmt1);
        }
    }

    private void doRecalcularCusto(int cdEmp, int cdFilial, long cdNf) throws RetornoException {
        // The cost recalculation runs through UtilDao on the same connection holder as this DAO.
        UtilDao ud = new UtilDao(this.conexao);
        ud.doExecRecalcVlrCusto(cdEmp, cdFilial, cdNf);        
    }
    
    public void updatePendSoluc(NotaFiscal nf, String tabela, int pendSoluc) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // tabela is placed into the statement text as given, not bound as a parameter. It must
            // name a table that has PEND_SOLUC, CD_EMP, CD_FILIAL and CD_NF.
            sql.append("UPDATE " + tabela);
            sql.append( " SET    PEND_SOLUC = ? ");
            sql.append( " WHERE  CD_EMP = ? ");
            sql.append( "       AND CD_FILIAL = ? ");
            sql.append( "       AND CD_NF = ? ");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pendSoluc);
            pstmt.setInt(2, nf.getCdEmp());
            pstmt.setInt(3, nf.getCdFilial());
            pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar pendência de solução -  CD_FILIAL[" + nf.getCdFilial() + "] - CD_NF[" + nf.getCreditoNotaFiscal().getCdNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    public int doGetNfSaida(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int valueReturn = 0;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // ISNULL around the subquery always yields exactly one row, so 0 means no outgoing
            // note matched. If the subquery matches more than one row, SQL Server raises an error,
            // which surfaces here as a RetornoException.
            sql.append("SELECT ISNULL((SELECT CD_NF FROM EST_NF_SAI ");

            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND NF_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ?), 0) AS CD_NF ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getNrNf());
            pstmt.setInt(4, nf.getCdNfSerie());           
            resultSet = pstmt.executeQuery();
            
            if (resultSet.next()) {
                valueReturn = resultSet.getInt("CD_NF");
            }

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe NF de saída já cadastrada NF_NF[" + nf.getCreditoNotaFiscal().getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

        return valueReturn;
    }

    public int doGetNfEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int valueReturn = 0;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Same pattern as doGetNfSaida, but against the entry notes table on NR_NF. The return
            // is 0 when nothing matches.
            sql.append("SELECT ISNULL((SELECT CD_NF FROM EST_NF_ENT ");

            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND NR_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ?), 0 ) AS CD_NF ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getNrNf());
            pstmt.setInt(4, nf.getCdNfSerie());           
            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {
                valueReturn = resultSet.getInt("CD_NF");
            }

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe Nota de Entrada NR_NF[" + nf.getCreditoNotaFiscal().getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

        return valueReturn;
    }

    public int addEstNfNfeLote(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO NFE..EST_NF_NFE_LOTE ");
            sql.append("            (CD_LOTE, ");
            sql.append("             CNPJ, ");
            sql.append("             STS_LOTE, ");
            sql.append("             DH_RECIBO, ");
            sql.append("             QTDE_NOTAS, ");
            sql.append("             QTDE_AUTH, ");
            sql.append("             UF, ");
            sql.append("             IP) ");
            // STS_LOTE starts at 2, and both counters start at 0. CONVERT style 120 cut to 10
            // characters stores only the date part, in the form yyyy-mm-dd.
            sql.append("VALUES     (?,?,2,CONVERT(VARCHAR(10), GETDATE(), 120),0,0,?,?); ");
            // The identity is read in the same batch as the INSERT, which is why executeQuery is
            // used for an insert. SCOPE_IDENTITY returns the value generated by this statement's
            // scope.
            sql.append("SELECT SCOPE_IDENTITY() ID_LOTE;");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfeInfo.getCdNfeLote());
            pstmt.setString(2, nf.getEmitente().getCnpj());
            pstmt.setString(3, nf.getEmitente().getUf());
            pstmt.setString(4, UtilVersion.getIPServidor());

            resultSet = pstmt.executeQuery();           

            if (resultSet.next()) {
                return resultSet.getInt("ID_LOTE");
            } else {
                // 0 signals that no lot id came back.
                return 0;
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar lote para NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Writes NF-e lot rows and DANFE file blobs. Every method turns SQLException into RetornoException
     * carrying the note number, and always closes the statement in finally.
     */

    /**
     * Records the note in lot idLote on the main connection. nf must have non-null NfeInfo,
     * CreditoNotaFiscal and MovimentoOperacao. A null one throws a NullPointerException, which the
     * SQLException catch does not wrap.
     */
    public void addEstNfNfeLoteNota(NotaFiscal nf, int idLote, byte[] xml) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // The NFE..table form names the NFE database with the default schema, so the insert
            // does not depend on which database the main connection is using.
            sql.append("INSERT INTO NFE..EST_NF_NFE_LOTE_NOTA ");
            sql.append("            (ID_LOTE, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             TP_MOV, ");
            sql.append("             CHAVE_NFE, ");
            sql.append("             STS_NOTA, ");
            sql.append("             DS_MOTIVO, ");
            sql.append("             NNF, ");
            sql.append("             ARQ_XML) ");
            // STS_NOTA is fixed to 1 in the SQL, so only eight placeholders are bound below. Keep
            // the setter indexes in step with the column list.
            sql.append("VALUES     (?,?,?,?,?,1,?,?,?); ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, idLote);
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, cnf.getCdNf());
            pstmt.setInt(4, nf.getMovimentoOperacao().getTpMov());
            pstmt.setString(5, nfeInfo.getNrAutorizador());
            pstmt.setInt(6, nfeInfo.getcStat());
            pstmt.setInt(7, cnf.getNrNf());
            pstmt.setBytes(8, xml);

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar lote Nota para NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Stores the entry file on the Arquivos connection, which is separate from the one
     * addEstNfNfeLoteNota uses. NfeInfo is not read here.
     */
    public void addEntArqDanfe(NotaFiscal nf, byte[] xml) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoArquivos();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_ARQ_DANFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ARQUIVO_DANFE, ");
            sql.append("             DT_CAD) ");
            // Style 112 gives the database server's date as yyyymmdd, which is 8 characters padded
            // to CHAR(10). The JVM clock is not used.
            sql.append("VALUES     (?,?,?,?,CONVERT(CHAR(10),GETDATE(),112)); ");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBytes(4, xml);

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar XML de Entrada na base Arquivos - NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Works like addEntArqDanfe for exit notes, but it also fills CD_NFE_LOTE, so nf's NfeInfo
     * must be non-null.
     */
    public void addSaiArqDanfe(NotaFiscal nf, byte[] xml) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoArquivos();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_ARQ_DANFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ARQUIVO_DANFE, ");
            sql.append("             DT_CAD, ");
            sql.append("             CD_NFE_LOTE) ");
            sql.append("VALUES     (?,?,?,?,CONVERT(CHAR(10),GETDATE(),112),?); ");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBytes(4, xml);
            pstmt.setInt(5, nfeInfo.getCdNfeLote());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar XML de Saída na base Arquivos - NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
