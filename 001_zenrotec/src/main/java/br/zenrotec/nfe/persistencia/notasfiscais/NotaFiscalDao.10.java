package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.ConversaoEmbalagemItem;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.ItemApresentacao;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO{
	
	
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
						ia.setApresEmbCp(resultSet.getBigDecimal("APRES_QT_CP"));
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
			String toString = Arrays.toString(cdProd.toArray());
			toString = toString.replace("[", "").replace("]", "");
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
			sql.append("       AND TRIB.CD_PROD IN (").append(toString).append(") ");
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
					Tributacao t = itens.get(itens.indexOf(iTmp)).getTributacao();
					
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
}
