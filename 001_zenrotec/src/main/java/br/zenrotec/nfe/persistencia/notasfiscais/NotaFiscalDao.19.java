package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NaturezaOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Entry-invoice data access, plus checks that adjust invoice values or register errors under the
 * invoice's error key instead of throwing.
 */
public class NotaFiscalDao extends ObjetoDAO {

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
        BigDecimal auxValue = vlrTotalDocumento.subtract(vlrTotalFaturas);
        if(auxValue.compareTo(BigDecimal.ZERO) != 0) {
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
            sb.append("Diferença ..............: ").append(Utils.formatoNR.get().format(auxValue)).append("\n");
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
        DebitoCredito next = faturas.iterator().next();
        next.setVlrDesc(next.getVlrDesc().add(vlrSaldoDesconto));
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
        // The expiry limit is today minus the parameter's days. With the default 0 it is today.
        calendarAtual.add(Calendar.DAY_OF_YEAR, -qtdeDiasMinimoValidade);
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
                    sb.append(String.format("Data de fabricação do lote não informado\n"));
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
                if(isValidaDiasValidadeLote == true && !flagNaoValidaVenctoLote) {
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
                NaturezaOperacao no = naturezaOperacoes.get(naturezaOperacoes.indexOf(naturezaOperacao));
                // Queried once per item, so a repeated CFOP repeats the query and the error.
                if(!ud.isVincNaturezaOpMovimentoOp(mo.getCdMovOp(), no.getCdNtOp())) {
                    RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.CFOP_VINCULO_MOVIMENTACAO, String.format(sb.toString(), no.getCfop(), no.getCdNtOp(), mo)));
                }
            }
        }
    }

    private void VerificarTribucaoStRetido(NotaFiscal notaFiscal) {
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

}
