/*
 * Prepares and checks the sales orders of one Faturamento before invoicing. setImposto and
 * setPessoa fill in data (taxes with order totals, and the parties), and buscaLotes loads each
 * item's lots for validaLotes to check afterwards. The validation methods never throw for a
 * business rule; each failed rule is recorded through RegistryErro under f.hashCode(), so every
 * check on the same Faturamento adds to one error set. All database helpers are built from the
 * single connection passed to the constructor.
 */
package br.zenrotec.gestao.nfe.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.write.Faturamento;
import br.zenrotec.nfe.entidades.write.PedidoVenda;
import br.zenrotec.nfe.entidades.write.PedidoVendaItem;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import com.zenrotec.nf.server.icms.GerarImposto;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class TratamentoPedido {

    /**
     * Shared by every UtilDao, GerarImposto and CadastraParAplicacao the methods create; each call
     * builds fresh helpers from it.
     */
    private final IConexao conexao;

    public TratamentoPedido(IConexao conexao) {
        this.conexao = conexao;
    }

    /**
     * For each order, GerarImposto fills the item taxes, then updateValores copies them onto the
     * items and adds them into the order totals. The cast assumes getPedidos returns a List. A
     * RetornoException stops the loop, leaving the orders already processed updated.
     */
    public void setImposto(Faturamento f) throws RetornoException {
        GerarImposto gerarImposto = new GerarImposto(conexao);
        List<PedidoVenda> pvs = (List<PedidoVenda>) f.getPedidos();

        for (PedidoVenda pv : pvs) {
            gerarImposto.getImposto(pv);
            updateValores(pv);
        }
    }

    /**
     * Only the first order is looked up in the database; its emitter and recipient objects are
     * then assigned to every order, so all orders share the same party instances. An empty order
     * list fails at get(0).
     */
    public void setPessoa(Faturamento f) throws RetornoException {
        UtilDao ud = new UtilDao(conexao);
        List<PedidoVenda> pvs = (List<PedidoVenda>) f.getPedidos();
        PedidoVenda pedidoVenda = pvs.get(0);
        ud.setDadosPessoas(pedidoVenda);

        for (PedidoVenda pv : pvs) {
            pv.setEmitente(pedidoVenda.getEmitente());
            pv.setDestinatario(pedidoVenda.getDestinatario());
        }
    }

    /**
     * Only the first order's movement operation is checked. The message names the filial parameter
     * the user must set: CD_MOV_OP_TRANSF_FILIAIS when the billing is not economic-group,
     * CD_MOV_OP_VENDA_GRP_ECON when it is. The error is recorded when the operation is null or its
     * code is 0.
     */
    public void validacaoMovimentacao(Faturamento f) {
        List<PedidoVenda> pvs = (List<PedidoVenda>) f.getPedidos();
        PedidoVenda pv = pvs.get(0);

        StringBuilder sb = new StringBuilder();
        sb.append("Natureza da movimentação %s não informada no parâmetro da filial %s\n");
        sb.append("Parâmetro filial : %s\n");
        sb.append("Módulo GestãoConfig, menu: Cadastros especiais >> Configurações >> Filiais");

        String msg;
        if (!f.isGroupoEcon()) {
            msg = String.format(sb.toString(), "da transferência", f.getCdFilial(), "CD_MOV_OP_TRANSF_FILIAIS");
        } else {
            msg = String.format(sb.toString(), "da venda entre grupo econômico", f.getCdFilial(), "CD_MOV_OP_VENDA_GRP_ECON");
        }
        if (pv.getMovimentoOperacao() == null || pv.getMovimentoOperacao().getCdMovOp() == 0) {
            RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.MOV_SAIDA_NAO_INFORMADA, msg));
        }
    }

    /**
     * Records one error per item whose unit value exceeds its PMC. Example: PMC 10.00 and unit
     * value 10.50 give an error, while PMC 0 skips the item. Checking getTributacao for null first
     * keeps getParamImposto from being reached on untaxed items, which validaItemTributacao
     * reports instead.
     */
    public void validaValorPMC(Faturamento f) {
        Collection<PedidoVenda> pedidos = f.getPedidos();

        StringBuilder sb = new StringBuilder();
        sb.append("Produto [%s] com valor unitario da nota fiscal [%s] maior que valor PMC [%s] para aliquota de [%s]. verifique o cadastro de grupo de preço. \n");
        sb.append("Movimentação utilizada [%s]");

        for (PedidoVenda pedidoVenda : pedidos) {
            Collection<PedidoVendaItem> itens = pedidoVenda.getPedidoItens();
            MovimentoOperacao mo = pedidoVenda.getMovimentoOperacao();
            for (PedidoVendaItem item : itens) {
                if (item.getTributacao() != null && item.getVlrPmc().compareTo(BigDecimal.ZERO) > 0 && item.getVlrIt().compareTo(item.getVlrPmc()) > 0) {
                    BigDecimal percIcmsDestino = item.getTributacao().getParamImposto().getPercIcmsDestino();
                    RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_VLR_IT_MAIOR_PMC, String.format(sb.toString(), item.getCdProd(), item.getVlrIt(), item.getVlrPmc(), percIcmsDestino, mo)));
                }
            }
        }

    }


    /**
     * Uses only the first order's recipient, so setPessoa must have filled it. Economic-group
     * billing skips the check. A payment-condition code of 0 means none was found.
     */
    public void validacaoCondicaoPagamento(Faturamento f) {
        List<PedidoVenda> pvs = (List<PedidoVenda>) f.getPedidos();
        PedidoVenda pv = pvs.get(0);

        StringBuilder sb = new StringBuilder();
        sb.append("Condição de pagamento para destinatário %s não encontrado\n");
        sb.append("Configurar no cadastro de fornecedores, cliente ou filial");

        if (pv.getDestinatario().getCdCondPgto() == 0 && !f.isGroupoEcon()) {
            RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.FATURA_COND_PGTO_NAO_ENCONTRADA, String.format(sb.toString(), pv.getDestinatario().getRazaoSocial())));
        }
    }

    /**
     * Each check below is independent, so one item can record several errors in a single pass.
     */
    public void validaItem(Faturamento f) {
        Collection<PedidoVenda> pedidos = f.getPedidos();

        for (PedidoVenda pedidoVenda : pedidos) {
            Collection<PedidoVendaItem> itens = pedidoVenda.getPedidoItens();
            for (PedidoVendaItem vendaItem : itens) {
                // remainder(ONE) isolates the fractional part: 2.5 leaves 0.5 and is rejected when
                // tpUnid is 0, while 3.000 leaves 0.000. compareTo ignores scale, so that item
                // passes.
                if (vendaItem.getQtIt().remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0 && vendaItem.getTpUnid() == 0) {
                    RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_FRACIONADO_PROIBIDO, String.format("Quantidade para produto [%s] na filial [%s] não aceita processamento fracionado.", vendaItem.getCdProd(), f.getCdFilial())));
                }

                // Zero and negative quantities are both reported.
                if (vendaItem.getQtIt().compareTo(BigDecimal.ZERO) <= 0) {
                    RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_QTDE_NAO_INFORMADA, String.format("Não informado quantidade para produto [%s] na filial [%s].", vendaItem.getCdProd(), f.getCdFilial())));
                }

                if (vendaItem.getVlrIt().compareTo(BigDecimal.ZERO) <= 0) {
                    RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_SEM_VALOR_DE_VENDA, String.format("Produto [%s] na filial [%s] sem preço de definido no ressuprimento [%s].", vendaItem.getCdProd(), f.getCdFilial(), f.getCdRessuprimento())));
                }

                // Recomputes quantity times unit value and compares it with the stored total, both
                // passed through Round.round2. Example: quantity 2 at 5.00 gives 10.00, so a
                // stored total of 9.50 is reported.
                BigDecimal vlrTotalCalculado = Round.round2(vendaItem.getQtIt().multiply(vendaItem.getVlrIt()));
                // Overwrites the item's stored total with its rounded value as a side effect of
                // validation.
                vendaItem.setVlrTotalProd(Round.round2(vendaItem.getVlrTotalProd()));
                if (vlrTotalCalculado.compareTo(vendaItem.getVlrTotalProd()) != 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Valor total do item não conferem com o total do pedido").append("\n");
                    sb.append("Valor         item = %s ").append("\n");
                    sb.append("Quantidade    item = %s ").append("\n");
                    sb.append("Valor Total   item = %s ").append("\n");
                    sb.append("Valor total pedido = %s ");
                    RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_VLR_TOT_IT_DIVER_TOT_PEDIDO, String.format(sb.toString(), vendaItem.getVlrIt(), vendaItem.getQtIt(),
                            vlrTotalCalculado, vendaItem.getVlrTotalProd())));
                }
                // Items under PMC control must carry a positive PMC, otherwise validaValorPMC
                // would silently skip them.
                if (vendaItem.isCtrPmc() && vendaItem.getVlrPmc().compareTo(BigDecimal.ZERO) <= 0) {
                    RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_CONTROLE_PMC_SEM_VALOR, String.format("Produto [%s] com controle de PMC com valor PMC não informado", vendaItem.getCdProd())));

                }
            }
        }
    }

    /**
     * Records one error per item without tributação. The message embeds the movement operation,
     * emitter and recipient through their string forms, so setPessoa should run first for those to
     * be filled.
     */
    public void validaItemTributacao(Faturamento f) {
        Collection<PedidoVenda> pedidos = f.getPedidos();
        for (PedidoVenda pedidoVenda : pedidos) {
            MovimentoOperacao mo = pedidoVenda.getMovimentoOperacao();
            Collection<PedidoVendaItem> itens = pedidoVenda.getPedidoItens();
            for (PedidoVendaItem vendaItem : itens) {
                if (vendaItem.getTributacao() == null) {
                    RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO, String.format("Não encontrado tributação para produto [%s] NCM [%s]\n" +
                                                                                                                                               "na filial [%s]\n" +
                                                                                                                                               "para movimentação [%s]\n" +
                                                                                                                                               "Emitente [%s]\n" +
                                                                                                                                               "Destinatário [%s].", vendaItem.getCdProd(), vendaItem.getNcm(), f.getCdFilial(),
                            mo, pedidoVenda.getEmitente(), pedidoVenda.getDestinatario())));
                }
            }
        }
    }

    /**
     * Only items that received an imposto are touched. Each one gets its ICMS values and a total
     * of quantity times unit value, unrounded. The values are then added into the order fields,
     * which must already hold non-null BigDecimals. Nothing is reset, so a second call adds the
     * same amounts again.
     */
    private void updateValores(PedidoVenda pv) {
        Collection<PedidoVendaItem> itens = pv.getPedidoItens();

        for (PedidoVendaItem pvi : itens) {
            if (pvi.getImposto() != null) {
                pvi.setVlrIcmsIt(pvi.getImposto().getVlrIcms());
                pvi.setVlrIcmsRet(pvi.getImposto().getVlrIcmsRetido());
                pvi.setVlrTotalProd(pvi.getQtIt().multiply(pvi.getVlrIt()));
                pvi.setVlrIcmsSubs(pvi.getImposto().getVlrIcmsSubs());

                pv.setVlrTotProd(pv.getVlrTotProd().add(pvi.getVlrTotalProd()));
                pv.setVlrDesc(pv.getVlrDesc().add(pvi.getVlrDesc()));
                pv.setVlrFrete(pv.getVlrFrete().add(pvi.getVlrFreteIt()));
                pv.setVlrIcmsRetido(pv.getVlrIcmsRetido().add(pvi.getVlrIcmsRet()));
                pv.setVlrIcmsSubs(pv.getVlrIcmsSubs().add(pvi.getVlrIcmsSubs()));
                pv.setVlrOutrosIt(pv.getVlrOutrosIt().add(pvi.getVlrOutrosIt()));
                // Order total grows by the item total, freight, retained ICMS and substitution
                // ICMS, less discount. Example: 100 + 5 + 2 + 3 − 10 adds 100.
                pv.setVlrTotPed(pv.getVlrTotPed().add(pvi.getVlrTotalProd()).add(pvi.getVlrFreteIt()).add(pvi.getVlrIcmsRet()).add(pvi.getVlrIcmsSubs()).subtract(pvi.getVlrDesc()));
            }
        }
    }

    /**
     * Lots are fetched per item by filial, resupply and product, and are always stored on the
     * item, even when validation is skipped or the list is null or empty. validaLotes reads them
     * later, so this must run first. getMovimentoOperacao must be non-null.
     */
    public void buscaLotes(Faturamento f) throws RetornoException {
        Collection<PedidoVenda> pedidos = f.getPedidos();
        UtilDao ud = new UtilDao(conexao);
        for (PedidoVenda pv : pedidos) {
            MovimentoOperacao movimentoOperacao = pv.getMovimentoOperacao();
            Collection<PedidoVendaItem> itens = pv.getPedidoItens();
            for (PedidoVendaItem pvi : itens) {
                List<Lote> loteRessuprimento = ud.getLoteRessuprimento(f.getCdFilial(), f.getCdRessuprimento(), pvi.getCdProd());
                if (!movimentoOperacao.isFlagNaoValidaLoteProduto()) {
                    if (pvi.isCtrLoteProd() || pvi.isControleSngpc()) {
                        // An error needs no lots to be found, plus either lot control on the
                        // filial or SNGPC control on the item. So a lot-controlled, non-SNGPC item
                        // in a filial without lot control passes with no lots.
                        if ((loteRessuprimento == null || loteRessuprimento.isEmpty()) && (f.isCtrLoteFilial() || pvi.isControleSngpc())) {
                            RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_CONTROLE_LOTE_SEM_LOTE, String.format("Produto [%s-%s] com controle de lote ou controle SNGPC sem lote informado", pvi.getCdProd(), pvi.getDsProd())));
                        }
                    }
                }
                pvi.setLotes(loteRessuprimento);
            }
        }
    }

    /**
     * Checks the lots buscaLotes stored. Two limits come from the database date: the oldest
     * accepted fabrication date, and the earliest accepted expiry date.
     */
    public void validaLotes(Faturamento f) throws RetornoException {
        Collection<PedidoVenda> pedidos = f.getPedidos();
        UtilDao ud = new UtilDao(conexao);
        CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);

        Calendar calendarAtual = Calendar.getInstance();
        calendarAtual.setTime(ud.getDateDB());
        Calendar calendarFab = (Calendar) calendarAtual.clone();

        // The parameter value is subtracted in years from the database date, so the default of 4
        // accepts lots made up to four years earlier.
        int qtdeDiasMaximaFabricacao = cpa.getParamEmpresa(1, "QTDE_ANOS_MAXIMA_FABRICACAO_LOTE", 4);
        calendarFab.add(Calendar.YEAR, qtdeDiasMaximaFabricacao * -1);
        // The expiry check runs only when this company parameter equals "1".
        boolean isValidaDiasValidadeLote = cpa.existeParamEquals(1, "VALIDA_DIAS_DE_VALIDADE_DE_LOTE", "1");

        int qtdeDiasMinimoValidade = cpa.getParamEmpresa(1, "QTDE_DIAS_MINIMA_VALIDADE_LOTE", 0);
        // A lot must still be valid for the minimum-validity days after the database date. With
        // the default of 0, a lot passes only if its expiry is on or after that date.
        calendarAtual.add(Calendar.DAY_OF_YEAR, qtdeDiasMinimoValidade);

        // Dates are compared as yyyyMMdd integers
        int diaLimitFab = Integer.parseInt(Utils.df_YYYYMMDD.get().format(calendarFab.getTime()));
        // yyyyMMdd integers sort in the same order as the dates they encode, so plain integer
        // comparison orders the dates correctly.
        int diaLimitAtual = Integer.parseInt(Utils.df_YYYYMMDD.get().format(calendarAtual.getTime()));
        for (PedidoVenda pv : pedidos) {
            MovimentoOperacao movimentoOperacao = pv.getMovimentoOperacao();
            if (!movimentoOperacao.isFlagNaoValidaLoteProduto()) {
                Collection<PedidoVendaItem> itens = pv.getPedidoItens();
                boolean flagNaoValidaVenctoLote = movimentoOperacao.isFlagNaoValidaVenctoLote();
                for (PedidoVendaItem pvi : itens) {
                    Collection<Lote> lotes = pvi.getLotes();

                    if (lotes != null && !lotes.isEmpty()) {
                        // When the lot quantities do not match the item, one quantity error is
                        // recorded for the item and its lots are not inspected individually.
                        if (pvi.isQtdeLoteValido()) {
                            for (Lote lote : lotes) {
                                // Each lot builds its own message and records it only if at least
                                // one check failed.
                                boolean erro = false;
                                StringBuilder sb = new StringBuilder();
                                sb.append(String.format("Produto [%s-%s] com divergência no lote informado\n", pvi.getCdProd(), pvi.getDsProd()));
                                sb.append(String.format("Controle de lote código [%s]\n", lote.getCodigoLote()));
                                sb.append(String.format("Controle de lote número [%s]\n", lote.getNumeroLote()));

                                int diaFab = Integer.parseInt(Utils.df_YYYYMMDD.get().format(lote.getFabricacaoLote()));
                                int diaVenc = Integer.parseInt(Utils.df_YYYYMMDD.get().format(lote.getValidadeLote()));

                                // getNumeroLote must be non-null; an empty number is reported.
                                if (lote.getNumeroLote().isEmpty()) {
                                    erro = true;
                                    sb.append("Número do lote não informado\n");
                                }

                                // flagNaoValidaVenctoLote switches off both the fabrication and
                                // expiry checks. Expiry additionally needs the company parameter.
                                if (!flagNaoValidaVenctoLote) {
                                    if (diaFab < diaLimitFab) {
                                        erro = true;
                                        sb.append(String.format("Fabricação [%s] fora do período esperado menor que [%s]\n", Utils.formatoDataSimples.get().format(lote.getFabricacaoLote()), Utils.formatoDataSimples.get().format(calendarFab.getTime())));
                                    }
                                }

                                if (isValidaDiasValidadeLote && !flagNaoValidaVenctoLote) {
                                    if (diaVenc < diaLimitAtual) {
                                        erro = true;
                                        sb.append(String.format("Validade [%s] fora do período esperado menor que [%s]\n", Utils.formatoDataSimples.get().format(lote.getValidadeLote()), Utils.formatoDataSimples.get().format(calendarAtual.getTime())));
                                    }
                                }
                                if (erro) {
                                    // Every failed check appends a line ending in a newline, so
                                    // removing the last character drops only the trailing newline.
                                    RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_LOTE_INVALIDO, sb.toString().substring(0, sb.toString().length() - 1)));
                                }
                            }
                        } else {
                            // The order quantity is shown through intValue, so a fractional
                            // quantity such as 2.5 is printed as 2.
                            RegistryErro.setErrorForChave(f.hashCode(), new Erro(ECatalogoError.PRODUTO_LOTE_DIVERGENCIA_QTDE, String.format("Produto [%s-%s] com controle de lote - Quantidade de somatória do(s) produto(s) no(s) lote(s) [%d] é diferente da quantidade no pedido [%d]", pvi.getCdProd(), pvi.getDsProd(), pvi.getQtdeItensLote(), pvi.getQtIt().intValue())));
                        }
                    }
                }
            }
        }
    }
}
