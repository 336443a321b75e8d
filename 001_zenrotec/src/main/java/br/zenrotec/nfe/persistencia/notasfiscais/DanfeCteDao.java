/*
 * Pulls pending transport-document records from the DANFE/CT-e entry staging table and runs each
 * one through the fiscal-note pipeline. getDanfeCte reads a batch of rows and maps them to
 * DanfeProvisorioEtapa. processaDanfeCte loads the full NotaFiscal through NotaFiscalDao, applies
 * tax and item checks, and then either inserts a new note, registers a provisional DANFE, or links
 * a transfer exit note. Checks do not throw; they record errors in RegistryErro under the record's
 * hash code, which the note carries as hashErro, and the final step runs only if no error was
 * recorded under that key. updateStsProcessamentoCte writes a status back to the staging row.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoListaProduto;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * All queries use the inherited conexao, and the same IConexao is passed to every helper DAO
 * created here (UtilDao, NotaFiscalDao, DanfeDao, NotaFiscalTrasferenciaDao,
 * CadastraParAplicacao).
 */
public class DanfeCteDao extends ObjetoDAO {

    public DanfeCteDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Returns a new collection, which is empty when no row qualifies. Any SQLException is wrapped
     * in RetornoException, and the finally block closes the result set and statement on both
     * paths.
     */
    public Collection<DanfeProvisorioEtapa> getDanfeCte() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try {
            Connection connection = conexao.getConexaoPrincipal();
            
            StringBuilder sql = new StringBuilder();            

            // TOP and the bracketed names are SQL Server syntax; TOP 50 caps each call at fifty
            // rows, so callers must call again to drain a larger backlog.
            sql.append("SELECT TOP 50 CTE_PEND.[CD_CTR], ");
            sql.append("              [CD_EMP], ");
            sql.append("              [CD_FILIAL], ");
            sql.append("              [CD_FORN], ");
            sql.append("              [NCT], ");
            // TP_DOC is a constant 0, so every mapped record ends up with isDanfe true.
            sql.append("              0 AS TP_DOC ");
            sql.append(" FROM   [DBO].[EST_NF_ENT_DANFE_CTE] CTE_PEND");
            // Together with the IS NULL test below, this LEFT JOIN acts as an anti-join: a record
            // with one or more rows in the validation-error table is excluded entirely instead of
            // being returned once per error.
            sql.append(" LEFT JOIN EST_NF_ENT_DANFE_CTE_ERROS_VALIDACAO ERROS ON ");
            sql.append("            CTE_PEND.CD_CTR  = ERROS.CD_CTR ");
            // Only rows whose status is still 0 are selected; a row leaves later batches once
            // updateStsProcessamentoCte writes any other value.
            sql.append(" WHERE  STS_PROCESSAMENTO = 0 ");
            //Sem erros
            sql.append("    AND ERROS.CD_CTR IS NULL ");
                                        
            pstmt = connection.prepareStatement(sql.toString());
            
            resultSet = pstmt.executeQuery();
            
            return setObjetoDanfeCTE(resultSet);
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar conhecimento de transporte", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }       
    }
    
    /**
     * Reads the cursor to the end and builds one DanfeProvisorioEtapa per row, in cursor order.
     */
    private Collection<DanfeProvisorioEtapa> setObjetoDanfeCTE(ResultSet rs) throws SQLException {
        Collection<DanfeProvisorioEtapa> dpes = new ArrayList<>();
        
        while (rs.next()) {
            DanfeProvisorioEtapa dpe = new DanfeProvisorioEtapa();
            
            dpe.setCdEmp(rs.getInt("CD_EMP"));
            dpe.setCdFilial(rs.getInt("CD_FILIAL"));
            dpe.setCdCtr(rs.getInt("CD_CTR"));
            dpe.setCdForn(rs.getInt("CD_FORN"));
            dpe.setDanfe(rs.getInt("TP_DOC") == 0);
            // The transport document number NCT is stored in the note-number field.
            dpe.setNrNf(rs.getInt("NCT"));            
            // Every record from this query is flagged as CT-e regardless of the row contents.
            dpe.setCte(true);
            
            dpes.add(dpe);
        }
        
        return dpes;
    }

    
    /**
     * Step order matters: load the note, set the error key, validate, and persist only if the
     * registry holds no error for this record.
     */
    public void processaDanfeCte(DanfeProvisorioEtapa dpe) throws RetornoException {
        UtilDao ud = new UtilDao(conexao);
        NotaFiscalDao nfd = new NotaFiscalDao(conexao);

        NotaFiscal notaFiscal = nfd.getConhecimentoFrete(dpe);
        
        // If an error is already registered for this record's key, processing stops before the
        // note is used at all.
        if(RegistryErro.isErrorForChave(dpe.hashCode())){
            return;
        }
        
        // Gives the note the same key as the record, so validators that receive only the
        // NotaFiscal record their errors where the final registry check below will find them.
        notaFiscal.setHashErro(dpe.hashCode());
        
        MovimentoOperacao mo = notaFiscal.getMovimentoOperacao();
        
        // A movement type of 1 only registers an error here; processing continues, but that error
        // later blocks the insert or link step.
        if(mo.getTpMovOpTransa() == 1) {
            RegistryErro.setErrorForChave(
                    dpe.hashCode(), 
                    new Erro(
                            ECatalogoError.MOV_SAIDA_PARA_ENTRA, 
                            String.format("Movimentação [%s] utilizada esta incorreta", mo)));
        }

        // When the complement flag equals 1, item taxation and every item check in this block are
        // skipped.
        if (mo.getFlagMovOpNfeCpl() != 1) {
            Collection<NotaFiscalItem> itens = notaFiscal.getNotaFiscalItens();
            for (NotaFiscalItem it : itens) {
                ud.setTributacaoItem(notaFiscal, it, true, 0);
            }
            ud.validarOperacao(notaFiscal);
            this.validaNotaImpostoItemZerado(notaFiscal);
            this.validaItemQtdeZerado(notaFiscal);
        }
        
        // Errors from any step above, including the movement check, prevent all writes.
        if(!RegistryErro.isErrorForChave(dpe.hashCode())) {
            int cdNf = nfd.getCdNf(notaFiscal);

            // A note code of 0 is treated as the note not being stored yet, so a new note is
            // inserted.
            if (cdNf == 0) {
                notaFiscal.setVlrTotalDifEntrada(dpe.getVlrTotalDifEntrada());
                // The note is inserted only if validaSEFAZ passes; on failure the error is already
                // registered and nothing is written.
                if (this.validaSEFAZ(notaFiscal)) {
                    nfd.addNotaFiscal(notaFiscal, false);
                }
            } else {
                // For an existing note, its code is copied into the credit record before the note
                // is passed to the DAO that registers or links it.
                notaFiscal.getCreditoNotaFiscal().setCdNf(cdNf);
                // Records produced by getDanfeCte always have isDanfe true, so they always take
                // the provisional DANFE branch.
                if (dpe.isDanfe()) {
                    DanfeDao danfeDao = new DanfeDao(conexao);
                    danfeDao.addDanfeProvisorio(notaFiscal);
                } else if (!notaFiscal.isIntegracao()) {
                    NotaFiscalTrasferenciaDao nftd = new NotaFiscalTrasferenciaDao(conexao);
                    nftd.vincularNotaSaidaTransf(notaFiscal);
                }
            }
        }
    }
    
    /**
     * Any int can be written as the status. If no row matches company, branch and control code,
     * the update affects zero rows and no error is raised.
     */
    public void updateStsProcessamentoCte(DanfeProvisorioEtapa dpe, int status) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try {
            Connection connection = conexao.getConexaoPrincipal();
                               
            StringBuilder sql = new StringBuilder();

            sql.append("UPDATE [DBO].[EST_NF_ENT_DANFE_CTE] ");
            sql.append("        SET  [STS_PROCESSAMENTO] = ? ");
            sql.append("      WHERE  ");
            sql.append("             [CD_EMP] = ? AND ");
            sql.append("             [CD_FILIAL] = ? AND ");
            sql.append("             [CD_CTR] = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, status);
            pstmt.setInt(2, dpe.getCdEmp());
            pstmt.setInt(3, dpe.getCdFilial());
            pstmt.setInt(4, dpe.getCdCtr());
            
            pstmt.executeUpdate();
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar se a nota é a vista ou aprazo", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }        
    }
        
    /**
     * Valida se os itens possuem CST para PIS e COFINS e se os mesmo possuem o valor de bases para os impostos
     * @param f
     * @throws RetornoException 
     */
    public void validaItemTributacaoPisCofins(NotaFiscal f) throws RetornoException {
        // Validation depends on an application parameter: it runs only when existeParamEquals(1,
        // "FLAG_NAO_VALIDAR_PIS_COFINS", "0") returns true; otherwise the method returns without
        // checking anything.
        CadastraParAplicacao cpa = new CadastraParAplicacao(super.conexao);
        
        boolean validarPisCofins = cpa.existeParamEquals(1, "FLAG_NAO_VALIDAR_PIS_COFINS", "0");
        if(validarPisCofins) {
            Collection<NotaFiscalItem> itens = f.getNotaFiscalItens();
            StringBuilder sb = new StringBuilder();
            
            // The header is a format template: the first %s receives the tax label, such as "CST
            // para PIS", and the next six receive supplier, movement, item, NCM, product list and
            // taxation, in that order.
            sb.append("Não foi possível realizar a captura dos dados de %s\n");
            
            sb.append("Fonecedor    : [%s]\n");
            sb.append("Movimentação : [%s]\n");
            sb.append("Produto      : [%s]\n");
            sb.append("NCM          : [%s]\n");
            sb.append("Lista        : [%s]\n");
            sb.append("Tributação   : [%s]\n");
            
            // Cada mensagem parte apenas do cabeçalho comum
            int tamanhoCabecalho = sb.length();
            
            // Items whose tributacao is null are skipped without an error. Each failed check
            // records its own error, so one item can produce up to four errors.
            for (NotaFiscalItem item : itens) {
                Tributacao tributacao = item.getTributacao();
                
                if(tributacao != null) {
                    if(tributacao.getParamImposto() != null) {
                        ParametroImposto paramImposto = tributacao.getParamImposto();
                        
                        if(paramImposto.getCstPis() == 0) {
                            // Cutting the builder back to the header drops the previous check's
                            // suffix. Without it, a CST COFINS message would still carry the PIS
                            // text and its extra %s.
                            sb.setLength(tamanhoCabecalho);
                            sb.append("CST PIS não encontrado");
                            
                            RegistryErro.setErrorForChave(
                                    f.getHashErro(),
                                    new Erro(
                                            ECatalogoError.PIS_CST_NAO_ENCONTRADO, 
                                            String.format(sb.toString(), "CST para PIS", f.getEmitente(), f.getMovimentoOperacao(), item, item.getNcm(), ETipoListaProduto.fromCode(item.getListaProd()), tributacao)));
                        }
                        
                        // Only strictly negative bases fail: a base of -0.01 compares as -1 and is
                        // flagged, while 0.00 compares as 0 and passes.
                        if(paramImposto.getVlrBasePis().compareTo(BigDecimal.ZERO) < 0) {
                            sb.setLength(tamanhoCabecalho);
                            sb.append("Valor de base PIS com valor negativo\n");
                            // This suffix adds an eighth %s, which is why the format call below
                            // passes the base value as an extra argument.
                            sb.append("Valor base   : [%s]");
                            
                            RegistryErro.setErrorForChave(
                                    f.getHashErro(),
                                    new Erro(
                                            ECatalogoError.PIS_VALOR_BASE_PIS, 
                                            String.format(sb.toString(), "CST para PIS", f.getEmitente(), f.getMovimentoOperacao(), item, item.getNcm(), ETipoListaProduto.fromCode(item.getListaProd()), tributacao, paramImposto.getVlrBasePis())));
                        }
                        
                        
                        if(paramImposto.getCstCofins()== 0) {
                            sb.setLength(tamanhoCabecalho);
                            sb.append("CST COFINS não encontrado");
                            
                            RegistryErro.setErrorForChave(
                                    f.getHashErro(),
                                    new Erro(
                                            ECatalogoError.COFINS_CST_NAO_ENCONTRADO, 
                                            String.format(sb.toString(), "CST para COFINS", f.getEmitente(), f.getMovimentoOperacao(), item, item.getNcm(), ETipoListaProduto.fromCode(item.getListaProd()), tributacao)));
                        }
                        
                        if(paramImposto.getVlrBaseCofins().compareTo(BigDecimal.ZERO) < 0) {
                            sb.setLength(tamanhoCabecalho);
                            sb.append("Valor de base COFINS com valor negativo\n");
                            sb.append("Valor base   : [%s]");
                            
                            RegistryErro.setErrorForChave(
                                    f.getHashErro(),
                                    new Erro(
                                            ECatalogoError.COFINS_VALOR_BASE_COFINS, 
                                            String.format(sb.toString(), "CST para COFINS", f.getEmitente(), f.getMovimentoOperacao(), item, item.getNcm(), ETipoListaProduto.fromCode(item.getListaProd()), tributacao, paramImposto.getVlrBaseCofins())));
                        }
                    } else {
                        // A missing tax parameter produces a single combined PIS/COFINS error
                        // instead of the four separate checks.
                        sb.setLength(tamanhoCabecalho);
                        sb.append("Parâmetros não encontrado");
                        
                        RegistryErro.setErrorForChave(
                                f.getHashErro(),
                                new Erro(
                                        ECatalogoError.PIS_COFINS_PARAM_NAO_ENCONTRADO, 
                                        String.format(sb.toString(), "CST para PIS e COFINS", f.getEmitente(), f.getMovimentoOperacao(), item, item.getNcm(), ETipoListaProduto.fromCode(item.getListaProd()), tributacao)));
                    }
                }
            }
        }
    }
    
    /**
     * Only NF-e notes are checked. A note that is not validated gets an error and returns false,
     * which makes processaDanfeCte skip the insert. Any other note returns true.
     */
    private boolean validaSEFAZ(NotaFiscal notaFiscal) throws RetornoException {
        
        if (notaFiscal.isNotaNFE()) {
            if (!notaFiscal.isNfeValidada()) {
                PagamentoCreditoNotaFiscal cnf = notaFiscal.getCreditoNotaFiscal();
                RegistryErro.setErrorForChave(
                        notaFiscal.getHashErro(),
                        new Erro(
                            ECatalogoError.NOTA_NFE_INVALIDA_SEFAZ_ORIGEM, 
                            String.format("Nota Fiscal [%s] para filial [%s] não foi validada na SEFAZ de origem", cnf.getNrNf(), notaFiscal.getCdFilial())));
                return false;
            }
        }
        
        return true;
    }
    
    private void validaNotaImpostoItemZerado(NotaFiscal nf) {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

        for (NotaFiscalItem item : itens) {
            // compareTo(...) < 1 flags both zero and negative values: 0.00 gives 0 and is flagged,
            // while 5.00 gives 1 and passes.
            if (item.getVlrIt().compareTo(BigDecimal.ZERO) < 1) {
                RegistryErro.setErrorForChave(
                        nf.getHashErro(),
                        new Erro(
                            ECatalogoError.PRODUTO_SEM_VALOR_DE_VENDA, 
                            String.format("Produto [%s] com valor zerado", item)));                
            }
        }
    }
    
    /**
     * Uses the same rule as the value check, written as <= 0: a quantity of 0 or below records one
     * error per item, and processing is not interrupted.
     */
    private void validaItemQtdeZerado(NotaFiscal nf) {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        for (NotaFiscalItem item : itens) {
            if (item.getQtIt().compareTo(BigDecimal.ZERO) <= 0) {
                RegistryErro.setErrorForChave(
                        nf.getHashErro(),
                        new Erro(
                            ECatalogoError.PRODUTO_QTDE_NAO_INFORMADA, 
                            String.format("Produto [%s] com quantidade zerado", item)));                
            }
        }
    }
}
