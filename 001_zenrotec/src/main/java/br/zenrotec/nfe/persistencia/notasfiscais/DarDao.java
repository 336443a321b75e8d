/*
 * Computes the DIFAL owed on an outgoing invoice and records it. addDareSaida runs addDare,
 * addDareItem and updateDareItem in that order on the same NotaFiscal. addDare picks a calculation
 * through BaseFactory from the recipient's UF, runs it over each flagged item, inserts one
 * EST_NF_SAI_DAR row with the totals, then appends notes to the invoice through updateMessage. The
 * calculators write their results back into the items, and the two later steps read those item
 * fields, so they depend on addDare having run first. Each method uses the main connection from
 * the inherited conexao and wraps SQLException in RetornoException.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class DarDao extends ObjetoDAO {

    public DarDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * The order matters. addDare fills each item's DIFAL and FECOP fields and clears gerarDifal
     * where the destination rate is not higher, and both following steps filter on that flag and
     * read those fields. Running the item steps alone would insert or update with whatever the
     * items held before.
     */
    public void addDareSaida(NotaFiscal nf, int cdDar) throws RetornoException {
        addDare(nf, cdDar);
        addDareItem(cdDar, nf);
        updateDareItem(nf);
    }

    /**
     * Appends the message plus a trailing comma to the OBS column whose number is obsPosicao, so
     * repeated calls accumulate text; two calls with A and B on an empty column give 'A,B,'.
     * ISNULL makes a NULL column start from ''. The row is found by the credit note's CD_NF.
     */
    public void updateMessage(NotaFiscal nf, int obsPosicao, String messagem) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Only the column suffix is concatenated into the SQL; the message and the keys go in
            // as parameters.
            sql.append("UPDATE EST_NF_SAI SET OBS").append(obsPosicao);
            sql.append("= ISNULL(OBS").append(obsPosicao);
            sql.append(", '') + ? + ',' WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, messagem);
            pstmt.setInt(2, nf.getCdEmp());
            pstmt.setInt(3, nf.getCdFilial());
            pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível inserir mensagem de observação", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * One item's DIFAL calculation. Each implementation returns the amount and also stores the
     * base, the value and the FECOP results on the item, which the later inserts and updates read.
     */
    private interface IDifal {
        BigDecimal calculaDifal(NotaFiscalItem item);
    }

    /**
     * Sums DIFAL over qualifying items and inserts the header row for the DAR code. An item
     * qualifies when gerarDifal is set and it has both an imposto and a tributação; the same test
     * is repeated in addDareItem and updateDareItem, so the three steps see the same items.
     */
    public void addDare(NotaFiscal nf, int cdDar) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            // The calculator is chosen once per invoice from the recipient's UF, and that lookup
            // happens even when no item qualifies.
            IDifal baseCalculo = new BaseFactory().getBaseCalculo(nf.getDestinatario().getUf());
            BigDecimal vlrParaDar = BigDecimal.ZERO;
            BigDecimal vlrFecopTotal = BigDecimal.ZERO;
            Collection<NotaFiscalItem> notaFiscalItens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : notaFiscalItens) {
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem();
                    if (imposto != null && item.getTributacao() != null) {
                        BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal();
                        BigDecimal aliqIcmsOrig = item.getPercIcmsOrigemDifal();
                        // The calculator is called only when the destination rate exceeds the
                        // origin rate. Otherwise the flag is cleared here, which drops the item
                        // from the later item inserts and updates.
                        if (aliqIcmsDest.compareTo(aliqIcmsOrig) > 0) {
                            vlrParaDar = vlrParaDar.add(baseCalculo.calculaDifal(item));
                        } else {
                            item.setGerarDifal(false);
                        }
                        // FECOP is summed for each item passing the null checks, including one
                        // whose flag was just cleared; such an item was not run through the
                        // calculator, so its FECOP value is whatever it already held.
                        vlrFecopTotal = vlrFecopTotal.add(item.getVlrFecop());
                    }
                }
            }
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_SAI_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [UF], ");
            sql.append("             [UF_DESTINO], ");
            sql.append("             [UF_PERC], ");
            sql.append("             [VLR_FECOP]) ");
            // DT_CAD is today's date as CHAR(10) in SQL Server style 112, the yyyymmdd form.
            sql.append("VALUES      (?, ?, ?, ?, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
             pstmt.setInt(2, nf.getCdFilial());
             pstmt.setLong(3, nf.getCreditoNotaFiscal().getCdNf());
             pstmt.setInt(4, cdDar);
             // VLR_DAR is written as zero while both VLR_DAR_DIF and VLR_DAR_RECOLHER get the
             // summed DIFAL; UF_DESTINO is fixed at 1 and UF_PERC at 100.
             pstmt.setBigDecimal(5, BigDecimal.ZERO);
             pstmt.setInt(6, nf.getCdUsu());
             pstmt.setBigDecimal(7, vlrParaDar);
             pstmt.setBigDecimal(8, vlrParaDar);
             pstmt.setString(9, nf.getDestinatario().getUf());
             pstmt.setInt(10, 1);
             pstmt.setBigDecimal(11, BigDecimal.valueOf(100));
             pstmt.setBigDecimal(12, vlrFecopTotal);
             pstmt.executeUpdate();
             // Notes go into OBS4 only after the insert succeeds, with the amounts printed by
             // BigDecimal's toString, as in 'R$ 73.17'. A failure here surfaces as the
             // RetornoException from updateMessage, since only SQLException is caught below.
             updateMessage(nf, 4, String.format(" Valor ICMS UF destino R$ %s", vlrParaDar));
			 if (vlrFecopTotal.compareTo(BigDecimal.ZERO) >  0) {
				 updateMessage(nf, 4, String.format(" Valor do fundo de combate a pobreza da UF destino: R$ %s", vlrFecopTotal));
			 }
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Inserts one EST_NF_SAI_DAR_IT row per qualifying item in a single batch, all under the same
     * DAR code. Values come from the fields addDare's calculator stored on the items, so this must
     * follow addDare.
     */
    public void addDareItem(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_SAI_DAR_IT] ");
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
            sql.append("             [CD_IT], ");
            sql.append("             [VLR_FECOP]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem();
                    if (imposto != null && item.getTributacao() != null) {
                        pstmt.setInt(1, nf.getCdEmp());
                        pstmt.setInt(2, nf.getCdFilial());
                        pstmt.setLong(3, nf.getCreditoNotaFiscal().getCdNf());
                        pstmt.setInt(4, item.getCdProd());
                        pstmt.setInt(5, cdDar);
                        pstmt.setBigDecimal(6, item.getBaseIcmsDestinoDifal());
                        pstmt.setBigDecimal(7, imposto.getVlrIcmsSubs());
                        pstmt.setBigDecimal(8, imposto.getVlrBaseIcmsSubs());
                        pstmt.setBigDecimal(9, item.getValorIcmsDestinoDifal());
                        // PERC_ICMS gets the origin rate and PERC_ICMS_DESTINO the destination
                        // rate, while VLR_ICMS_DIFERENCIAL is written as 0 for every row.
                        pstmt.setBigDecimal(10, item.getPercIcmsOrigemDifal());
                        pstmt.setBigDecimal(11, imposto.getPercIva());
                        pstmt.setFloat(12, 0);
                        pstmt.setInt(13, item.getTributacao().getCdTrib());
                        pstmt.setInt(14, item.getCdNtOp());
                        pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                        pstmt.setBigDecimal(16, item.getPercIcmsDestinoDifal());
                        pstmt.setBigDecimal(17, imposto.getPercRed());
                        pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                        pstmt.setBigDecimal(19, item.getVlrPmc());
                        pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                        pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                        // CD_IT carries the item's sequence, which tells apart two rows for the
                        // same product.
                        pstmt.setInt(22, item.getSeqItem());
						pstmt.setBigDecimal(23, item.getVlrFecop());
                        pstmt.addBatch();
                    }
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
     * Copies each qualifying item's DIFAL base and value and its FECOP base and value back onto
     * its EST_NF_SAI_IT row, in one batch.
     */
    public void updateDareItem(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE EST_NF_SAI_IT SET BASE_ICMS_DESTINO_DIFAL = ? ");
            sql.append(", VALOR_ICMS_DESTINO_DIFAL = ? ");
            sql.append(", VLR_BASE_FECOP = ? ");
            sql.append(", VLR_FECOP = ? ");
            // Rows are matched by product and item sequence, so two items of one product keep
            // their own values.
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? AND CD_PROD = ? AND SEQ_ITEM = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem();
                    if (imposto != null && item.getTributacao() != null) {
                        pstmt.setBigDecimal(1, item.getBaseIcmsDestinoDifal());
                        pstmt.setBigDecimal(2, item.getValorIcmsDestinoDifal());
                        pstmt.setBigDecimal(3, item.getVlrBaseFecop());
                        pstmt.setBigDecimal(4, item.getVlrFecop());
                        // The WHERE keys are bound after the four values, following the
                        // placeholder order of the SQL.
                        pstmt.setInt(5, nf.getCdEmp());
                        pstmt.setInt(6, nf.getCdFilial());
                        pstmt.setLong(7, nf.getCreditoNotaFiscal().getCdNf());
                        pstmt.setInt(8, item.getCdProd());
                        pstmt.setInt(9, item.getSeqItem());
                        pstmt.addBatch();
                    }
                }
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            String msg = "Erro ao alterar iten(s) da nota fiscal com os valores de DIFAL - " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Single base: DIFAL is the ICMS base times the difference of the two rates. For base 1000
     * with 18% destination and 12% origin, 0.1800 − 0.1200 = 0.0600 and the DIFAL is 60.00; the
     * stored base is the unchanged 1000.
     */
    private class BaseUnica implements IDifal {

        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal baseIcms = item.getImposto().getVlrBaseIcms();
            BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal()
                                     .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal aliqIcmsOrig = item.getPercIcmsOrigemDifal()
                                     .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            aliqIcmsDest = aliqIcmsDest.subtract(aliqIcmsOrig);
            BigDecimal vlrDifalItem = baseIcms.multiply(aliqIcmsDest).setScale(2, RoundingMode.HALF_EVEN);
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            item.setBaseIcmsDestinoDifal(baseIcms);
			
            // The FECOP rate keeps four decimals after dividing by 100, as the ICMS rates do, so
            // 1.5 becomes 0.0150. The FECOP value is not rounded afterwards. When the rate is zero,
            // the item's FECOP fields are left as they were.
            BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
				item.setVlrBaseFecop(baseIcms);
				item.setVlrFecop(baseIcms.multiply(percFecopFuncao));
			}
			
            return vlrDifalItem;
        }
    }

    /**
     * Double base: the origin ICMS is removed from the base and the rest is grossed up by the
     * destination rate before the internal ICMS is taken. For base 1000, ICMS 120 and 18%, 880 /
     * 0.8200 = 1073.17, times 0.18 = 193.17, minus 120 gives 73.17. The origin rate is not used
     * here. A destination rate of 100 makes the divisor zero, and the divide throws
     * ArithmeticException.
     */
    private class BaseDupla implements IDifal{

        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal()
                                     .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal baseIcms = item.getImposto().getVlrBaseIcms();
            baseIcms = baseIcms.subtract(item.getImposto().getVlrIcms());
            baseIcms = baseIcms.divide(BigDecimal.ONE.subtract(aliqIcmsDest), 2, RoundingMode.HALF_EVEN);
            BigDecimal vlrIcmsInternoDestino = baseIcms.multiply(aliqIcmsDest).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal vlrDifalItem = vlrIcmsInternoDestino.subtract(item.getImposto().getVlrIcms());
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            item.setBaseIcmsDestinoDifal(baseIcms);
			
            // FECOP here is taken on the grossed-up base, not on the item's original ICMS base.
            BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
				item.setVlrBaseFecop(baseIcms);
				item.setVlrFecop(baseIcms.multiply(percFecopFuncao));
			}
			
            return vlrDifalItem;
        }

    }

    /**
     * Double base built from the item amounts instead of the stored ICMS: product total plus
     * freight minus discount, less the interstate ICMS, grossed up by the internal rate. With 950
     * + 80 − 30 = 1000 at 12% and 18%, 1000 − 120 = 880, 880 / 0.8200 = 1073.1707, times 0.18 =
     * 193.17, minus 120 = 73.17.
     */
    private class BaseDuplaConv implements IDifal {

        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal aliqInterna = item.getPercIcmsDestinoDifal()
                                    .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal aliqInterestadual = item.getPercIcmsOrigemDifal()
                                          .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal vlrProd = item.getVlrTotalProd().add(item.getVlrFreteIt())
                                     .subtract(item.getVlrDesc());
            // This interstate amount is not rounded, which is why the final subtraction is rounded
            // again to two decimals.
            BigDecimal vlrICMSDest= vlrProd.multiply(aliqInterestadual);
            BigDecimal baseCalcInterna    = vlrProd.subtract(vlrICMSDest);
            BigDecimal calc = new BigDecimal(1).subtract(aliqInterna)
                                               .setScale(4, RoundingMode.HALF_EVEN);
            BigDecimal baseDifal = baseCalcInterna.divide(calc, 4, RoundingMode.HALF_EVEN);
            BigDecimal vlrInternaIcms = baseDifal.multiply(aliqInterna)
                                                 .setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal vlrDifalItem = vlrInternaIcms.subtract(vlrICMSDest)
                                                    .setScale(2, RoundingMode.HALF_EVEN);
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            // The stored base keeps four decimals, unlike BaseDupla's two, and FECOP below is
            // computed on it.
            item.setBaseIcmsDestinoDifal(baseDifal);
            
						
			BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
				item.setVlrBaseFecop(baseDifal);
				item.setVlrFecop(baseDifal.multiply(percFecopFuncao));
			}
			

            return vlrDifalItem;
        }
    }

    /**
     * Picks the calculator from company parameters read for company 1, using a substring test, so
     * a parameter listing several UFs in one string matches any of them. The double-base list is
     * checked first, so a UF in both lists gets BaseDupla, and a UF in neither gets BaseUnica.
     */
    private class BaseFactory {
        public IDifal getBaseCalculo (String uf) throws RetornoException {
            CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
            String baseDupla = cpa.getParamEmpresa(1, "DIFAL_UF_BASE_DUPLA");
            if (baseDupla.contains(uf)) {
                return new BaseDupla();
            }
            // This second parameter is read only when the first list did not match.
            String baseDuplaConv = cpa.getParamEmpresa(1, "DIFAL_UF_BASE_DUPLA_CONV");
            if (baseDuplaConv.contains(uf)) {
                return new BaseDuplaConv();
            }
            return new BaseUnica();
        }
    }
}
