package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EMoeda;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.entidades.RcVdConv;
import br.zenrotec.nfe.entidades.notasfiscais.CondicaoPagamento;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCartao;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoConvenio;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCrediario;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.Recebimento;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Contas a receber (RC_DEB, ligadas à nota por RC_DEB_EST_NF_SAI) das notas de saída, e as
 * pendências de convênio e de crediário dos pagamentos do televendas.
 */
public class ContaReceberDao extends ContaReceberPagarDao {

    public ContaReceberDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /** As parcelas pela condição de pagamento do cliente (RC_CLI). */
    public Collection<DebitoCredito> gerarFaturas(NotaFiscal nf) throws RetornoException {
        return gerarFaturas(nf, "RC_CLI", "CD_CLI");
    }

    /** O primeiro pagamento da nota na moeda, ou null. */
    public PagamentoTelevendas getPagamentoByMoeda(NotaFiscal nf, EMoeda moeda) {
        List<PagamentoTelevendas> pagamentos = getPagamentosByMoedaLista(nf, moeda);
        return pagamentos.isEmpty() ? null : pagamentos.get(0);
    }

    /** Os pagamentos da nota na moeda. */
    public List<PagamentoTelevendas> getPagamentosByMoedaLista(NotaFiscal nf, EMoeda moeda) {
        return nf.getPagamentoTelevendas().stream().filter(moeda::isMoeda).collect(Collectors.toList());
    }

    /** O valor pago, sem o troco. */
    private static BigDecimal getValor(PagamentoTelevendas pagamento) {
        return pagamento.getVlrPag().subtract(pagamento.getVlrTroco());
    }

    /** O documento da forma de pagamento do pagamento. */
    private static <T> T getDocumento(PagamentoTelevendas pagamento, Class<T> tipo) {
        return pagamento.getPagamentos().stream().filter(tipo::isInstance).map(tipo::cast).findFirst().get();
    }

    /** As parcelas mensais: a primeira aos dias dados da emissão, as outras 30 dias depois da anterior. */
    private static Collection<CondicaoPagamento> getParcelas(int quantidade, int primeiroVencimento) {
        Collection<CondicaoPagamento> parcelas = new ArrayList<>();
        for (int i = 1; i <= Math.max(quantidade, 1); i++) {
            CondicaoPagamento parcela = new CondicaoPagamento();
            parcela.setQtParc(BigDecimal.valueOf(Math.max(quantidade, 1)));
            parcela.setNrVencto(i);
            parcela.setDiasVencto(primeiroVencimento + 30 * (i - 1));
            parcelas.add(parcela);
        }
        return parcelas;
    }

    /** A venda do convênio (RC_VD_CONV) do pagamento, que fica aberta até o fechamento do convênio. */
    public void addPendenciaConvenio(NotaFiscal nf, PagamentoTelevendas pagamento) throws RetornoException {
        PagamentoConvenio convenio = getDocumento(pagamento, PagamentoConvenio.class);
        RcVdConv venda = new RcVdConv();
        venda.setCdEmp(nf.getCdEmp());
        venda.setCdFilial(nf.getCdFilial());
        venda.setCdCli(nf.getDestinatario().getCodigo());
        venda.setCdConv(convenio.getCdConv());
        venda.setCdUsu(nf.getCdUsu());
        venda.setVlrConv(getValor(pagamento));
        venda.setParc(Math.max(convenio.getQtdeParc(), 1));
        new VendaConvenioDao(conexao).incluirVendaConvenio(Collections.singletonList(venda));
    }

    /** As parcelas do crediário: a quantidade e o primeiro vencimento do documento de crediário. */
    public Collection<DebitoCredito> gerarFaturasCrediario(NotaFiscal nf, PagamentoTelevendas pagamento) throws RetornoException {
        PagamentoCrediario crediario = pagamento.getDocumentoCrediario();
        return doGerarFatura(nf, getValor(pagamento), getParcelas(crediario.getQtdeParc(), crediario.getPrimeroVenc()));
    }

    /** O crediário a fechar depois (RC_CREDIARIO_PEND): o cliente, o valor e as parcelas. */
    public void addPendenciaCrediario(NotaFiscal nf, PagamentoTelevendas pagamento) throws RetornoException {
        try {
            executar("INSERT INTO [RC_CREDIARIO_PEND] ([CD_EMP], [CD_FILIAL], [CD_NF], [CD_CLI], [VLR_PAG], [QTDE_PARC], [DT_CAD]) VALUES (?, ?, ?, ?, ?, ?, GETDATE())",
                    nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), nf.getDestinatario().getCodigo(), getValor(pagamento),
                    pagamento.getDocumentoCrediario().getQtdeParc());
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir a pendência de crediário", ex);
        }
    }

    /** As parcelas da duplicata: uma por boleto, ou a do marketplace quando a duplicata não traz boletos. */
    public Collection<DebitoCredito> gerarFaturasDuplicata(NotaFiscal nf, PagamentoTelevendas pagamento) throws RetornoException {
        PagamentoDuplicata duplicata = getDocumento(pagamento, PagamentoDuplicata.class);
        if (duplicata.getBoletos() == null || duplicata.getBoletos().isEmpty()) {
            return doGerarFaturaByMarketPlace(nf, getValor(pagamento), duplicata);
        }
        return doGerarFaturaByBoletos(nf, getValor(pagamento), duplicata);
    }

    /** Uma parcela do PBM com vencimento em 30 dias. */
    public Collection<DebitoCredito> gerarFaturaPbm(NotaFiscal nf, PagamentoTelevendas pagamento) throws RetornoException {
        return doGerarFatura(nf, getValor(pagamento), getParcelas(1, 30));
    }

    /** As parcelas mensais do cartão, a primeira em 30 dias. */
    public Collection<DebitoCredito> gerarFaturasCartao(NotaFiscal nf, PagamentoTelevendas pagamento) throws RetornoException {
        return doGerarFatura(nf, getValor(pagamento), getParcelas(getDocumento(pagamento, PagamentoCartao.class).getQtdeParc(), 30));
    }

    /** O saldo recebido no PDV, na condição à vista (no e-commerce, em 30 dias). */
    public Collection<DebitoCredito> gerarFaturasRecebiveisPDV(NotaFiscal nf, BigDecimal saldo, boolean isVendaEcommerce) throws RetornoException {
        if (isVendaEcommerce) {
            return doGerarFatura(nf, saldo, getParcelas(1, 30));
        }
        return doGerarFatura(nf, saldo, Collections.singletonList(getCondicaoPagamentoAvista()));
    }

    /** O vínculo das duplicatas com a nota de saída. */
    public void addRecebimentoDebitoNfSai(Collection<DocumentoPagementoRecebimento> documentos) throws RetornoException {
        try {
            for (DocumentoPagementoRecebimento documento : documentos) {
                executar("INSERT INTO [RC_DEB_EST_NF_SAI] ([CD_EMP], [CD_FILIAL], [NR_DP], [ANO], [CD_NF]) VALUES (?, ?, ?, ?, ?)",
                        documento.getCdEmp(), documento.getCdFilial(), documento.getNrDp(), documento.getAno(), documento.getCdNf());
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao vincular as duplicatas à nota de saída", ex);
        }
    }

    /** Os dados da nota (código, número, valor e emissão) nas duplicatas. */
    public void addRecebimentoDebitoNf(Collection<DocumentoPagementoRecebimento> documentos) throws RetornoException {
        try {
            for (DocumentoPagementoRecebimento documento : documentos) {
                executar("UPDATE [RC_DEB] SET [CD_NF] = ?, [NR_NF] = ?, [VLR_NF] = ?, [DT_EMI_NF] = ? WHERE [CD_EMP] = ? AND [CD_FILIAL] = ? AND [NR_DP] = ? AND [ANO] = ?",
                        documento.getCdNf(), documento.getNrNf(), documento.getVlrNf(), toTimestamp(documento.getDtEmiNf()),
                        documento.getCdEmp(), documento.getCdFilial(), documento.getNrDp(), documento.getAno());
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar a nota nas duplicatas", ex);
        }
    }

    /**
     * As contas a receber das faturas: uma duplicata (RC_DEB) por fatura, com o número
     * reservado do ano da emissão, ligada a cada documento (RC_DEB_EST_NF_SAI).
     */
    public void addRecebimento(Recebimento recebimento, NotaFiscal nf) throws RetornoException {
        Calendar emissao = Calendar.getInstance();
        emissao.setTime(nf.getCreditoNotaFiscal().getDtEmiNf());
        int ano = emissao.get(Calendar.YEAR);
        try {
            for (DebitoCredito fatura : recebimento.getFaturas()) {
                int nrDp = getNextId("NR_DP", "RC_DEB", "WHERE CD_EMP = ? AND CD_FILIAL = ? AND ANO = ?", recebimento.getCdEmp(), recebimento.getCdFilial(), ano);
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO [RC_DEB] ([CD_EMP], [CD_FILIAL], [NR_DP], [ANO], [PARC], [CD_CLI], [NR_DOC], [NR_TIT], [DT_EMIS], [DT_VENCTO], ");
                sql.append("[VLR_DP], [VLR_DESC], [SLD_DP], [CD_HIST], [CD_BC], [COB], [CD_NF], [NR_NF], [VLR_NF], [DT_EMI_NF], [CD_USU], [DT_CAD]) ");
                sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE())");
                executar(sql.toString(), recebimento.getCdEmp(), recebimento.getCdFilial(), nrDp, ano, fatura.getParc(), fatura.getCodClienteOuFornecedor(),
                        fatura.getNrDoc(), fatura.getNrTit(), toTimestamp(fatura.getDtEmis()), toTimestamp(fatura.getDtVencto()), fatura.getVlrDp(),
                        fatura.getVlrDesc(), fatura.getSldDp(), fatura.getCdHist(), fatura.getCdBc(), fatura.getCob() == null ? 0 : fatura.getCob().getCodigo(),
                        nf.getCreditoNotaFiscal().getCdNf(), nf.getCreditoNotaFiscal().getNrNf(), nf.getCreditoNotaFiscal().getVlrNf(),
                        toTimestamp(nf.getCreditoNotaFiscal().getDtEmiNf()), fatura.getCdUsu());
                for (DocumentoPagementoRecebimento documento : recebimento.getDocumentos()) {
                    documento.setCdEmp(recebimento.getCdEmp());
                    documento.setCdFilial(recebimento.getCdFilial());
                    documento.setNrDp(nrDp);
                    documento.setAno(ano);
                }
                addRecebimentoDebitoNfSai(recebimento.getDocumentos());
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir as contas a receber da nota", ex);
        }
    }
}
