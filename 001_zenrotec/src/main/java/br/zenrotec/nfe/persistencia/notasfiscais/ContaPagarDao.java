/*
 * Writes accounts payable rows into PG_CRED for entry notes. Installments come from the inherited
 * gerarFaturas with the supplier table and column; addPagamento inserts one row for each document
 * and invoice pair; addPagamentoImposto adds a separate payable for the PIS and COFINS of service
 * items. Both entry points go through addConta, and each wraps any SQLException in a
 * RetornoException carrying its own message.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Contas a pagar (PG_CRED) das notas de entrada.
 */
public class ContaPagarDao extends ContaReceberPagarDao {

    public ContaPagarDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /** As parcelas pela condição de pagamento do fornecedor (PG_FORN). */
    public Collection<DebitoCredito> gerarFaturas(NotaFiscal nf) throws RetornoException {
        // The table and column names pick the supplier's payment condition in the shared
        // generator; ContaReceberDao passes RC_CLI and CD_CLI to the same method.
        return gerarFaturas(nf, "PG_FORN", "CD_FORN");
    }

    /** Uma conta a pagar por fatura de cada documento do pagamento. */
    public void addPagamento(Pagamento pagamento) throws RetornoException {
        try {
            // A cross product: with 2 documents and 3 invoices, 6 rows are written, each invoice
            // once per document under that document's cdNf. If either collection is empty, nothing
            // is written, and the first SQLException stops the loop.
            for (DocumentoPagementoRecebimento documento : pagamento.getDocumentos()) {
                for (DebitoCredito fatura : pagamento.getFaturas()) {
                    addConta(pagamento.getCdEmp(), pagamento.getCdFilial(), documento.getCdNf(), fatura);
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir as contas a pagar", ex);
        }
    }

    private void addConta(int cdEmp, int cdFilial, int cdNf, DebitoCredito fatura) throws SQLException, RetornoException {
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO [PG_CRED] ([CD_EMP], [CD_FILIAL], [CD_NF], [NR_DOC], [NR_TIT], [PARC], [CD_FORN], [DT_EMIS], [DT_VENCTO], ");
        sql.append("[VLR_DP], [VLR_DESC], [SLD_DP], [CD_HIST], [CD_BC], [COB], [CD_USU], [DT_CAD]) ");
        // Sixteen placeholders match the sixteen arguments below; DT_CAD is filled by the
        // database's GETDATE(), not by Java.
        sql.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE())");
        // A null charge type is written as 0 in COB; both dates pass through the inherited
        // toTimestamp.
        executar(sql.toString(), cdEmp, cdFilial, cdNf, fatura.getNrDoc(), fatura.getNrTit(), fatura.getParc(), fatura.getCodClienteOuFornecedor(),
                toTimestamp(fatura.getDtEmis()), toTimestamp(fatura.getDtVencto()), fatura.getVlrDp(), fatura.getVlrDesc(), fatura.getSldDp(),
                fatura.getCdHist(), fatura.getCdBc(), fatura.getCob() == null ? 0 : fatura.getCob().getCodigo(), fatura.getCdUsu());
    }

    /**
     * O imposto (PIS e COFINS) dos itens de serviço da nota, a pagar numa conta própria com
     * vencimento na emissão; nada quando não há imposto.
     */
    public void addPagamentoImposto(NotaFiscal nf) throws RetornoException {
        BigDecimal imposto = BigDecimal.ZERO;
        // Only service items count, for example PIS 1.65 plus COFINS 7.60 gives 9.25, while goods
        // items add nothing.
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            if (item.isProdutoServico()) {
                imposto = imposto.add(item.getVlrPis()).add(item.getVlrCofins());
            }
        }
        // A zero or negative total writes no row, so the tax payable always holds a positive
        // amount.
        if (imposto.signum() <= 0) {
            return;
        }
        DebitoCredito conta = new DebitoCredito();
        // The title is "IMP-" followed by the note number, for example IMP-1234, always as the
        // single installment 1.
        conta.setNrTit("IMP-" + nf.getCreditoNotaFiscal().getNrNf());
        conta.setParc(1);
        conta.setCodClienteOuFornecedor(nf.getEmitente().getCodigo());
        conta.setDtEmis(nf.getCreditoNotaFiscal().getDtEmiNf());
        // Due on the emission date itself.
        conta.setDtVencto(nf.getCreditoNotaFiscal().getDtEmiNf());
        conta.setVlrDp(imposto);
        // Value and balance are both the full tax, so the account starts fully open; discount,
        // document, history, bank and charge type keep DebitoCredito's defaults.
        conta.setSldDp(imposto);
        conta.setCdUsu(nf.getCdUsu());
        try {
            // Needs the note code already in the credit data, which NotaFiscalEntradaDao.add sets
            // when it writes the header.
            addConta(nf.getCdEmp(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf(), conta);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir a conta a pagar do imposto", ex);
        }
    }
}
