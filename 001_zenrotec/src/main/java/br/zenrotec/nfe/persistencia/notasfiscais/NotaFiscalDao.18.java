package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.utils.Util4Parse;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Data access for fiscal notes. The cost methods here overwrite each item's unit cost
 * (VlrPrcCusto) from the item's own values or, when present, its Imposto.
 */
public class NotaFiscalDao extends ObjetoDAO {

    
    /**
     * Fills the fields an adjustment note needs and then saves it through addNotaFiscal. Company,
     * user and note type are fixed here, so any value the caller set for them is overwritten.
     */
    public boolean addNotaFiscalAjuste(NotaFiscal nf) throws RetornoException {
        Util4Parse up = new Util4Parse(conexao);
        up.setNaturezaOperacao(nf);
        up.ajusteIcms(nf);
        up.setCdEmitenteDestinatarioByCnpjCpf(nf);
        up.setSerie(nf);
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
        up.setCdProdutos(nf);
        up.setDadosSaida(nf);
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
            if ("|10|23|26".contains("|" + mo.getTpMov())) {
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
                    if ("|11|15|31".contains("|" + mo.getTpMov())) {
                        abatimentos = abatimentos.add(item.getVlrIcmsIt());
                    } else {
                        // ICMS on the transfer type is deducted only when the branch parameter
                        // FLAG_DEDUZ_ICMS_TRANSF_FILIAL_ENTRADA is set.
                        if ("|10".contains("|" + mo.getTpMov())) {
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
                    if ("|11|15|31".contains("|" + mo.getTpMov())) {
                        abatimentos = abatimentos.add(imposto.getVlrIcms());
                    } else {
                        if ("|10".contains("|" + mo.getTpMov())) {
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
                            // Subtracting PIS/COFINS from the deductions raises the final cost by
                            // that amount. It is the same net effect as adding them to
                            // vlrImpostoAcres in the other branch.
                            abatimentos = abatimentos.subtract(item.getVlrPis().add(item.getVlrCofins()));                            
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
                            abatimentos = abatimentos.subtract(item.getVlrPis().add(item.getVlrCofins()));                            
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

  
}
