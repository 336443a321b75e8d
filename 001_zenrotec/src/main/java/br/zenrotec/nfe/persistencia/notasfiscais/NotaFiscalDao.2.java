package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemTotal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.CNP;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Data access and validation for incoming fiscal notes. Validation problems are recorded in
 * RegistryErro under the note's error hash rather than thrown, so one pass can report several of
 * them.
 */
public class NotaFiscalDao extends ObjetoDAO
{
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
					BigDecimal auxValue = nfe.getVlrTotProd().subtract(fiscalItemTotal.getVlrTotalItem()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total dos Produtos divergente do valor total do(s) item(ns)").append("\n");
						sb.append("Valor total produto nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrTotProd())).append("\n");
						sb.append("Valor total produto itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalItem())).append("\n");
						sb.append("Diferença ..................: ").append(Utils.formatoNR.get().format(auxValue));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_PRODUDO, sb.toString(), true));
					}
					
					// Valida total da base ICMS 
					auxValue = icms.getVlrBaseIcms().subtract(fiscalItemTotal.getVlrTotalBaseIcmsItem()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de Base ICMS divergente do valor total de Base ICMS do(s) item(ns)").append("\n");
						sb.append("Valor total Base ICMS nota ...: ").append(Utils.formatoNR.get().format(icms.getVlrBaseIcms())).append("\n");
						sb.append("Valor total Base ICMS itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalBaseIcmsItem())).append("\n");
						sb.append("Diferença ....................: ").append(Utils.formatoNR.get().format(auxValue));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_BASE_ICMS, sb.toString(), true));
					}
	
					// Valida total ICMS 
					auxValue = icms.getVlrIcms().subtract(fiscalItemTotal.getVlrTotalIcmsItItem()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de ICMS divergente do valor total de ICMS do(s) item(ns)").append("\n");
						sb.append("Valor total ICMS nota ...: ").append(Utils.formatoNR.get().format(icms.getVlrIcms())).append("\n");
						sb.append("Valor total ICMS itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalIcmsItItem())).append("\n");
						sb.append("Diferença ...............: ").append(Utils.formatoNR.get().format(auxValue));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_ICMS, sb.toString(), true));
					}
	
					// Valida total Base ICMS Substituição 
					auxValue = icms.getVlrBaseIcmsSubs().subtract(fiscalItemTotal.getVlrTotalBaseSubsItem()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de Base ICMS Subst. divergente do valor total de Base ICMS Subst. do(s) item(ns)").append("\n");
						sb.append("Valor total Base ICMS Subst nota ...: ").append(Utils.formatoNR.get().format(icms.getVlrBaseIcmsSubs())).append("\n");
						sb.append("Valor total Base ICMS Subst itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalBaseSubsItem())).append("\n");
						sb.append("Diferença ..........................: ").append(Utils.formatoNR.get().format(auxValue));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_BASE_ICMS_SUBS, sb.toString(), true));
					}
	
					// Valida total ICMS Substituição
					auxValue = icms.getVlrIcmsSubs().subtract(fiscalItemTotal.getVlrTotalIcmsSubsItem()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de ICMS Subst. divergente do valor total de ICMS Subst. do(s) item(ns)").append("\n");
						sb.append("Valor total ICMS Subst nota ...: ").append(Utils.formatoNR.get().format(icms.getVlrIcmsSubs())).append("\n");
						sb.append("Valor total ICMS Subst itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalIcmsSubsItem())).append("\n");
						sb.append("Diferença .....................: ").append(Utils.formatoNR.get().format(auxValue));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_ICMS_SUBS, sb.toString(), true));
					}
					
					// Valida total de FRETE
					auxValue = nfe.getVlrFrete().subtract(fiscalItemTotal.getVlrTotalFreteItItem()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de Frete divergente do valor total de Frete do(s) item(ns)").append("\n");
						sb.append("Valor total Frete nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrFrete())).append("\n");
						sb.append("Valor total Frete itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalFreteItItem())).append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(auxValue));
						
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_FRETE, sb.toString(), true));
					}

					// Valida total IPI 
					auxValue = nfe.getVlrIpi().subtract(fiscalItemTotal.getVlrTotalIpiItem()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de IPI divergente do valor total de IPI do(s) item(ns)").append("\n");
						sb.append("Valor total IPI nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrIpi())).append("\n");
						sb.append("Valor total IPI itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalIpiItem())).append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(auxValue));
		
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_IPI, sb.toString(), true));
					}
					
					// Valida total de Outros
					auxValue = nfe.getVlrOutros().subtract(fiscalItemTotal.getVlrTotalOutrasDespesasItem()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de Outras despesasas divergente do valor total de Outras despesasas do(s) item(ns)").append("\n");
						sb.append("Valor total Outras despesasas nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrOutros())).append("\n");
						sb.append("Valor total Outras despesasas itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalOutrasDespesasItem())).append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(auxValue));
						
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_OUTROS, sb.toString(), true));
					}

					// Valida total FECOP Subt.
					auxValue = nfe.getVlrFecopSt().subtract(fiscalItemTotal.getVlrTotalFecopSt()).abs();
					if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append("Valor total de FECOP Subt. divergente do valor total de FECOP Subt. do(s) item(ns)").append("\n");
						sb.append("Valor total FECOP Subt. nota ...: ").append(Utils.formatoNR.get().format(nfe.getVlrFecopSt())).append("\n");
						sb.append("Valor total FECOP Subt. itens ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalFecopSt())).append("\n");
						sb.append("Diferença ......................: ").append(Utils.formatoNR.get().format(auxValue));
						
						RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_OUTROS, sb.toString(), true));
					}

					// Valida o total da nota 
					BigDecimal auxValueItem = icms.getVlrIcmsSubs().add(nfe.getVlrTotProd()).add(nfe.getVlrFrete()).add(nfe.getVlrOutros()).add(nfe.getVlrIpi()).add(nfe.getVlrFecopSt()).subtract(nfe.getVlrDesc());
					// Operation type 66 takes the ST ICMS back out, so the example above becomes
					// 1130.
					if(nfe.getMovimentoOperacao().getTpMov() == 66)
					{
						auxValueItem = auxValueItem.subtract(icms.getVlrIcmsSubs());
					}
					auxValue = cnf.getVlrNf().subtract(auxValueItem).abs();
	
					// Subtrai o valor de ICMS desonerado dos itens (TODOS ITENS)
					BigDecimal diffNFItensTodosItens = auxValue.subtract(fiscalItemTotal.getVlrTotalDesoneracao()).abs();
	
					// Subtrai o valor de ICMS desonerado dos itens (APENAS ITENS CHEDADOS)
					BigDecimal diffNFItensApenasChecados = auxValue.subtract(fiscalItemTotal.getVlrTotalDesoneracaoChecado()).abs();
										
					// Only here is the waived-ICMS flag set. It stays 1 when the note total
					// matches without deducting waived ICMS and drops to 0 otherwise, whether or
					// not an error follows.
					if(nfe.getMovimentoOperacao().getTpMovOpTransa() == 0)
					{
						nfe.setFlagNaoAbaterIcmsDesonerado(1);

						if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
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
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.get().format(auxValueItem)).append("\n");
	
								sb.append("Valor total ICMS desonerado ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalDesoneracao())).append("\n");
								sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(auxValue));
								
								RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, sb.toString(), true));
							}
						}
					}
					else
					{
						// Valida o total da nota X total itens
						if(auxValue.compareTo(nfe.getVlrTotalDifEntrada()) > 0)
						{
							// Without the waived-ICMS discount option, any gap beyond the
							// tolerance is an error. No waived-ICMS deduction is tried.
							if(!nfe.isAplicarDescontoIcmsDesoneradoTotalNf())
							{
								StringBuilder sb = new StringBuilder();
								sb.append("Valor total da Nota divergente do somatório do(s) Produto(s)").append("\n");
								sb.append("Valor total Nota ...: ").append(Utils.formatoNR.get().format(cnf.getVlrNf())).append("\n");
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.get().format(auxValueItem)).append("\n");

								sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(auxValue));
								
								RegistryErro.setErrorForChave(nfe.getHashErro(), new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, sb.toString(), true));
							}
							else if(diffNFItensTodosItens.compareTo(nfe.getVlrTotalDifEntrada()) > 0 || (fiscalItemTotal.getTotalItensDesoneradosChecado() > 0 && diffNFItensApenasChecados.compareTo(nfe.getVlrTotalDifEntrada()) > 0))
							{
								StringBuilder sb = new StringBuilder();
								sb.append("Valor total da Nota divergente do somatório do(s) Produto(s)").append("\n");
								sb.append("Valor total Nota ...: ").append(Utils.formatoNR.get().format(cnf.getVlrNf())).append("\n");
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.get().format(auxValueItem)).append("\n");

								sb.append("Valor ICMS desonerado ..: ").append(Utils.formatoNR.get().format(fiscalItemTotal.getVlrTotalDesoneracao())).append("\n");
								sb.append("Diferença ................: ").append(Utils.formatoNR.get().format(auxValue));
		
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
		Boolean validarTributacao = Boolean.parseBoolean(cpa.getParamEmpresa(1, "FLAG_VALIDAR_TRIBUTACAO_ENTRADA","false"));
		Boolean isValidaDiasValidadeLote = cpa.existeParamEquals(1, "VALIDA_DIAS_DE_VALIDADE_DE_LOTE", "1");
		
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

		if(validarTributacao == true)		
		{
			this.validarTributacao(nfe);
		}
		
		// When the transaction type is 0, lots are validated only if the branch controls lots or
		// the lot shelf-life parameter equals "1". For any other transaction type, lots are always
		// validated.
		if(nfe.getMovimentoOperacao().getTpMovOpTransa() == 0) 
		{		
			// Se for contole o lote
			if(nfe.isCtrLoteFilial() || isValidaDiasValidadeLote == true)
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
}
