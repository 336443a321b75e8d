/*
 * Builds receivable or payable installment records (DebitoCredito) for a fiscal note. Payment
 * conditions are read from GLB_COND_PGTO joined with GLB_COND_PGTO_CPL, either by a given
 * condition code or through the condition linked to the note's person in a table the caller names.
 * gerarFaturas passes those conditions to doGerarFatura, which splits the note value into
 * installments with due dates, document numbers and discounts. Two other split routines build
 * installments from a PagamentoDuplicata instead: one fixed-term installment for a marketplace
 * buyer, or one installment per boleto. Each SQL routine uses the principal connection of the
 * inherited conexao and closes its cursors through fecharCursores in a finally block.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.CondicaoPagamento;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicataBoleto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Relies on ObjetoDAO for the conexao field, fecharCursores and getDateDB; it declares no fields
 * of its own.
 */
public class ContaReceberPagarDao extends ObjetoDAO {

    public ContaReceberPagarDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Reads the condition described as 'A VISTA' for company 1 only. Because of the inner join, a
     * condition with no GLB_COND_PGTO_CPL row is not found. Returns null when there is no row, and
     * maps only the single row that TOP 1 returns, even if the condition has several due dates.
     */
    public CondicaoPagamento getCondicaoPagamentoAvista() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // TOP 1 is SQL Server syntax, so this query depends on that dialect.
            sql.append("SELECT TOP 1 B.CD_COND_PGTO, ")
                    .append("       B.QT_PARC, ")
                    .append("       C.NR_VENCTO, ")
                    .append("       C.DIAS_VENCTO, ")
                    .append("       B.PERC_DESC, ")
                    .append("       B.DS_COND_PGTO ")
                    .append("FROM   GLB_COND_PGTO AS B ")
                    .append("       INNER JOIN GLB_COND_PGTO_CPL AS C ")
                    .append("               ON B.CD_EMP = C.CD_EMP ")
                    .append("                  AND B.CD_COND_PGTO = C.CD_COND_PGTO ")
                    .append("WHERE  B.CD_EMP = 1 AND B.DS_COND_PGTO = 'A VISTA' ");
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            CondicaoPagamento cp = new CondicaoPagamento();
            cp.setCdCondPgto(resultSet.getInt("CD_COND_PGTO"));
            cp.setDsCondPgto(resultSet.getString("DS_COND_PGTO"));
            cp.setDiasVencto(resultSet.getInt("DIAS_VENCTO"));
            cp.setNrVencto(resultSet.getInt("NR_VENCTO"));
            cp.setPercDesc(resultSet.getBigDecimal("PERC_DESC"));
            cp.setQtParc(resultSet.getBigDecimal("QT_PARC"));
            return cp;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gerar parcelamento de fatura", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns one CondicaoPagamento per complement row of the given company and condition. A
     * three-due-date condition therefore yields three objects that share QT_PARC and PERC_DESC but
     * differ in NR_VENCTO and DIAS_VENCTO. An unknown code yields an empty list, never null.
     */
    public Collection<CondicaoPagamento> getCondicaoPagamento(int cdEmp, int cdCondPgto) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Collection<CondicaoPagamento> condicaoPagamentos = new ArrayList<>();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT B.CD_COND_PGTO, ");
            sql.append("       B.QT_PARC, ");
            sql.append("       C.NR_VENCTO, ");
            sql.append("       C.DIAS_VENCTO, ");
            sql.append("       B.PERC_DESC, ");
            sql.append("       B.DS_COND_PGTO ");
            sql.append("FROM   GLB_COND_PGTO AS B ");
            sql.append("       INNER JOIN GLB_COND_PGTO_CPL AS C ");
            sql.append("               ON B.CD_EMP = C.CD_EMP ");
            sql.append("                  AND B.CD_COND_PGTO = C.CD_COND_PGTO ");
            sql.append("WHERE  B.CD_EMP = ? AND B.CD_COND_PGTO = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdCondPgto);
            resultSet = pstmt.executeQuery();
            while (resultSet.next()) {
                CondicaoPagamento cp = new CondicaoPagamento();
                cp.setCdCondPgto(resultSet.getInt("CD_COND_PGTO"));
                cp.setDsCondPgto(resultSet.getString("DS_COND_PGTO"));
                cp.setDiasVencto(resultSet.getInt("DIAS_VENCTO"));
                cp.setNrVencto(resultSet.getInt("NR_VENCTO"));
                cp.setPercDesc(resultSet.getBigDecimal("PERC_DESC"));
                cp.setQtParc(resultSet.getBigDecimal("QT_PARC"));
                condicaoPagamentos.add(cp);
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gerar parcelamento de fatura", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

        return condicaoPagamentos;
    }

    /**
     * Chooses where the payment conditions come from, then delegates the split to doGerarFatura
     * using the credit part's note value. A note with an outgoing part and a positive convention
     * code uses that code directly; otherwise the condition is looked up through the note's
     * person.
     */
    public Collection<DebitoCredito> gerarFaturas(NotaFiscal nfe, String table, String column) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            Collection<CondicaoPagamento> condicaoPagamentos = new ArrayList<>();
            if (nfe.getNotaSaida() != null && nfe.getNotaSaida().getCdConvPgto() > 0) {
                condicaoPagamentos.addAll(this.getCondicaoPagamento(nfe.getCdEmp(), nfe.getNotaSaida().getCdConvPgto()));
            } else {
                Pessoa pessoa = nfe.getEmitente();
                // Movement type 1 selects the recipient; any other value keeps the issuer.
                if (nfe.getMovimentoOperacao().getTpMovOpTransa() == 1) {
                    pessoa = nfe.getDestinatario();
                }
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT B.CD_COND_PGTO, ");
                sql.append("       B.QT_PARC, ");
                sql.append("       C.NR_VENCTO, ");
                sql.append("       C.DIAS_VENCTO, ");
                sql.append("       B.PERC_DESC, ");
                sql.append("       B.DS_COND_PGTO ");
                sql.append("FROM   %s AS A ");
                sql.append("       INNER JOIN GLB_COND_PGTO AS B ");
                sql.append("               ON A.CD_EMP = B.CD_EMP ");
                sql.append("                  AND A.CD_COND_PGTO = B.CD_COND_PGTO ");
                sql.append("       INNER JOIN GLB_COND_PGTO_CPL AS C ");
                sql.append("               ON B.CD_EMP = C.CD_EMP ");
                sql.append("                  AND B.CD_COND_PGTO = C.CD_COND_PGTO ");
                sql.append("WHERE  A.CD_EMP = ? AND A.%s = ? ");
                // The two %s placeholders receive the table and column names through String.format
                // before the statement is prepared, because identifiers cannot be bound as JDBC
                // parameters; only the company and person code are bound. The named table must
                // have CD_EMP and CD_COND_PGTO for the join to work.
                pstmt = connection.prepareStatement(String.format(sql.toString(), table, column));
                pstmt.setInt(1, nfe.getCdEmp());
                pstmt.setInt(2, pessoa.getCodigo());

                resultSet = pstmt.executeQuery();
                while (resultSet.next()) {
                    CondicaoPagamento cp = new CondicaoPagamento();
                    cp.setCdCondPgto(resultSet.getInt("CD_COND_PGTO"));
                    cp.setDsCondPgto(resultSet.getString("DS_COND_PGTO"));
                    cp.setDiasVencto(resultSet.getInt("DIAS_VENCTO"));
                    cp.setNrVencto(resultSet.getInt("NR_VENCTO"));
                    cp.setPercDesc(resultSet.getBigDecimal("PERC_DESC"));
                    cp.setQtParc(resultSet.getBigDecimal("QT_PARC"));
                    condicaoPagamentos.add(cp);
                }
            }

            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            // Runs after either branch. An empty condition list is rejected inside doGerarFatura,
            // and that RetornoException passes straight through, since only SQLException is caught
            // here.
            return this.doGerarFatura(nfe, cnf.getVlrNf(), condicaoPagamentos);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gerar parcelamento de fatura", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Creates one installment per condition row, all priced from the first row's QT_PARC.
     * Installment numbers continue after the faturas already on the note: with two existing
     * faturas and NR_VENCTO 1, the parcel is 3. Throws when the list is empty or QT_PARC is not
     * positive, which also keeps the division below from running with zero.
     */
    protected Collection<DebitoCredito> doGerarFatura(NotaFiscal nfe, BigDecimal valorFatura, Collection<CondicaoPagamento> condicaoPagamentos) throws RetornoException {
        Collection<DebitoCredito> pcs = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int parcelasAnteriores = nfe.getFaturas().size();
        if (condicaoPagamentos.isEmpty()) {
            throw new RetornoException("Erro ao gerar parcelamento de fatura pois condição de pagamento não tem parcela definida");
        } else {
            CondicaoPagamento firstPagamento = condicaoPagamentos.iterator().next();
            if (firstPagamento.getQtParc().compareTo(BigDecimal.ZERO) > 0) {
                PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
                // Example: 100.00 over QT_PARC 3 gives 33.33 at two places with HALF_EVEN, and the
                // saldo 100.00 - 99.99 = 0.01 is added to the first installment only, giving
                // 33.34, 33.33 and 33.33.
                BigDecimal valorParcela = valorFatura.divide(firstPagamento.getQtParc(), 2, RoundingMode.HALF_EVEN);
                BigDecimal valorSaldo = valorFatura.subtract(valorParcela.multiply(firstPagamento.getQtParc()));

                for (CondicaoPagamento cp : condicaoPagamentos) {
                    // The calendar is reset to the emission date on each pass, so DIAS_VENCTO is
                    // an offset from emission, not from the previous due date.
                    calendar.setTime(cnf.getDtEmiNf());
                    DebitoCredito pc = new DebitoCredito();
                    pc.setParc(parcelasAnteriores + cp.getNrVencto());
                    // Field 6 is Calendar.DAY_OF_YEAR; adding to it rolls over months and years as
                    // needed.
                    calendar.add(6, cp.getDiasVencto());
                    String titulo = cnf.getNrNf() + "-" + Utils.padLeft(2, pc.getParc());
                    // Example: filial 1, series 2, recipient 345, note 678 and parcel 3 give
                    // 0001.002.00000345.000000678.<due date>.03, with the date formatted by
                    // Utils.df_YYYYMMDD. The calendar has already been advanced, so the date part
                    // matches the due date.
                    String nrDoc = String.format("%04d.%03d.%08d.%09d.%s.%02d", nfe.getCdFilial(), nfe.getCdNfSerie(), nfe.getDestinatario().getCodigo(), cnf.getNrNf(), Utils.df_YYYYMMDD.get().format(calendar.getTime()), pc.getParc());
                    pc.setDtVencto(calendar.getTime());
                    pc.setVlrDp(valorParcela.add(valorSaldo));
                    pc.setVlrNf(cnf.getVlrNf());
                    pc.setCdNf(cnf.getCdNf());
                    pc.setNrDoc(nrDoc);
                    pc.setNrTit(titulo);
                    pc.setCdEmp(nfe.getCdEmp());
                    pc.setCdFilial(nfe.getCdFilial());
                    pc.setCodClienteOuFornecedor(nfe.getDestinatario().getCodigo());
                    // The counterpart defaults to the recipient and switches to the issuer only
                    // for movement type 0.
                    if (nfe.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                        pc.setCodClienteOuFornecedor(nfe.getEmitente().getCodigo());
                    }

                    pc.setDtCad(super.getDateDB());
                    pc.setCdUsu(1);
                    pc.setDtEmis(cnf.getDtEmiNf());
                    // The discount is PERC_DESC percent of this installment: 33.34 at 5 gives
                    // 1.6670 at four places, and the balance 31.6730 is stored as SldDp.
                    BigDecimal valorDesconto = pc.getVlrDp().multiply(cp.getPercDesc()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN);
                    pc.setVlrDesc(valorDesconto);
                    pc.setSldDp(pc.getVlrDp().subtract(pc.getVlrDesc()));
                    pc.setCob(EPagamentoFormaCobranca.CARTEIRA);
                    pcs.add(pc);
                    // Zeroing the saldo after the first pass keeps the rounding remainder from
                    // being added more than once.
                    valorSaldo = BigDecimal.ZERO;
                }

                return pcs;
            } else {
                throw new RetornoException(String.format("Erro ao gerar parcelamento de fatura pois condição de pagamento %s não tem parcela definida", new Object[]{firstPagamento.toString()}));
            }
        }
    }

    /**
     * Builds a single installment due 30 days after the note's emission, with no discount, billed
     * to the customer that ClienteDao resolves from the acquirer and the recipient code. It
     * overwrites the caller's duplicata quantity with 1, so the loop runs once and the full value,
     * with nothing left over, goes into that one installment.
     */
    protected Collection<DebitoCredito> doGerarFaturaByMarketPlace(NotaFiscal nfe, BigDecimal valorFatura, PagamentoDuplicata duplicata) throws RetornoException {
        Collection<DebitoCredito> pcs = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        int parcelasAnteriores = nfe.getFaturas().size();
        int parcelasBoleto = 1;
        duplicata.setQtdeParc(1);
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        BigDecimal qtParc = new BigDecimal(duplicata.getQtdeParc());
        calendar.setTime(cnf.getDtEmiNf());
        BigDecimal valorParcela = valorFatura.divide(qtParc, 2, RoundingMode.HALF_EVEN);
        BigDecimal valorSaldo = valorFatura.subtract(valorParcela.multiply(qtParc));
        // The lookup runs through a new ClienteDao on the same conexao before the loop, so a
        // failure there aborts before any installment is built.
        int clienteByMarketPlaceId = (new ClienteDao(this.conexao)).getClienteByMarketPlaceId(duplicata.getAdquirente(), nfe.getDestinatario().getCodigo());

        for (int i = 0; i < duplicata.getQtdeParc(); ++i) {
            DebitoCredito pc = new DebitoCredito();
            // parcelasBoleto starts at 1, so the first installment number is one past the existing
            // faturas.
            pc.setParc(parcelasAnteriores + parcelasBoleto);
            // Unlike doGerarFatura, the calendar is set only once, before the loop, so each pass
            // adds 30 days to the previous due date.
            calendar.add(6, 30);
            String titulo = cnf.getNrNf() + "-" + Utils.padLeft(2, pc.getParc());
            String nrDoc = String.format("%04d.%03d.%08d.%09d.%s.%02d", nfe.getCdFilial(), nfe.getCdNfSerie(), nfe.getDestinatario().getCodigo(), cnf.getNrNf(), Utils.df_YYYYMMDD.get().format(calendar.getTime()), pc.getParc());
            pc.setDtVencto(calendar.getTime());
            pc.setVlrDp(valorParcela.add(valorSaldo));
            pc.setVlrNf(cnf.getVlrNf());
            pc.setCdNf(cnf.getCdNf());
            pc.setNrDoc(nrDoc);
            pc.setNrTit(titulo);
            pc.setCdEmp(nfe.getCdEmp());
            pc.setCdFilial(nfe.getCdFilial());
            pc.setCodClienteOuFornecedor(clienteByMarketPlaceId);
            pc.setDtCad(super.getDateDB());
            pc.setCdUsu(1);
            pc.setDtEmis(cnf.getDtEmiNf());
            pc.setVlrDesc(BigDecimal.ZERO);
            pc.setSldDp(pc.getVlrDp());
            pc.setCob(EPagamentoFormaCobranca.CARTEIRA);
            pcs.add(pc);
            valorSaldo = BigDecimal.ZERO;
            ++parcelasBoleto;
        }

        return pcs;
    }

    /**
     * Creates one installment per boleto, splits valorFatura evenly and puts the rounding
     * remainder on the first, as doGerarFatura does. Bank data comes from each boleto: the barcode
     * becomes the document number, its document number the title, nosso número the boleto number,
     * and its registration date the emission date. An empty boleto list throws before the
     * division.
     */
    protected Collection<DebitoCredito> doGerarFaturaByBoletos(NotaFiscal nfe, BigDecimal valorFatura, PagamentoDuplicata duplicata) throws RetornoException {
        Collection<DebitoCredito> pcs = new ArrayList<>();
        int parcelasAnteriores = nfe.getFaturas().size();
        if (duplicata.getBoletos().isEmpty()) {
            throw new RetornoException("Erro ao gerar parcelamento de fatura pois não foi encontrados boletos para lançamento");
        } else {
            int parcelasBoleto = 1;
            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            BigDecimal qtParc = new BigDecimal(duplicata.getBoletos().size());
            // Example: 100.00 over three boletos gives 33.34, 33.33 and 33.33, in the iteration
            // order of getBoletos().
            BigDecimal valorParcela = valorFatura.divide(qtParc, 2, RoundingMode.HALF_EVEN);
            BigDecimal valorSaldo = valorFatura.subtract(valorParcela.multiply(qtParc));

            for (PagamentoDuplicataBoleto pdb : duplicata.getBoletos()) {
                DebitoCredito pc = new DebitoCredito();
                pc.setParc(parcelasAnteriores + parcelasBoleto);
                // Every boleto installment is due on the note's emission date; no day offset is
                // applied here.
                pc.setDtVencto(cnf.getDtEmiNf());
                pc.setVlrDp(valorParcela.add(valorSaldo));
                pc.setVlrNf(cnf.getVlrNf());
                pc.setCdNf(cnf.getCdNf());
                pc.setNrDoc(pdb.getCodigoBarras());
                pc.setNrTit(pdb.getNumeroDocumento());
                pc.setNrBoleta(pdb.getNossoNumero());
                pc.setCdEmp(nfe.getCdEmp());
                pc.setCdFilial(nfe.getCdFilial());
                pc.setCodClienteOuFornecedor(nfe.getDestinatario().getCodigo());
                pc.setDtCad(super.getDateDB());
                pc.setCdUsu(1);
                pc.setDtEmis(pdb.getDtCad());
                pc.setVlrDesc(BigDecimal.ZERO);
                pc.setSldDp(pc.getVlrDp());
                pc.setCob(EPagamentoFormaCobranca.CARTEIRA);
                pcs.add(pc);
                // Clearing the saldo after the first boleto leaves the later installments at the
                // plain rounded value.
                valorSaldo = BigDecimal.ZERO;
                ++parcelasBoleto;
            }

            return pcs;
        }
    }
}
