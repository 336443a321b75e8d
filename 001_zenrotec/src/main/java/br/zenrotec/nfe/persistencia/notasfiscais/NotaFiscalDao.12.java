package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.util.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Builds one DebitoCredito per row, in cursor order, for the invoice nf.
     * nf.getCreditoNotaFiscal() is dereferenced inside the loop, so with rows present it must not
     * be null. No rows gives an empty collection.
     */
    private Collection<DebitoCredito> setObjetoFaturas(ResultSet resultSet, NotaFiscal nf) throws SQLException {
        
        Collection<DebitoCredito> pcs = new ArrayList<>();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        while (resultSet.next()) {
            DebitoCredito credito = new DebitoCredito();
            // Parcel numbers start at 1 and follow row order. The third row becomes parcel 3.
            credito.setParc(pcs.size() + 1);
            // The same string becomes both the document number and the title number for the
            // parcel.
            String titulo = resultSet.getString("NR_TITULO") + "-" + Utils.padLeft(2, credito.getParc());
            // This is set on the shared credit object on every row, so after the loop it holds the
            // VLR_ORIGINAL of the last row.
            cnf.setVlrOriginalFatura(resultSet.getBigDecimal("VLR_ORIGINAL"));
            credito.setDtVencto(resultSet.getDate("DT_VENCTO"));
            credito.setVlrDp(resultSet.getBigDecimal("VLR_TITULO"));
            credito.setVlrNf(cnf.getVlrNf());
            credito.setVlrDesc(resultSet.getBigDecimal("VLR_DESC"));
            credito.setCdNf(cnf.getCdNf());
            credito.setNrDoc(titulo);
            credito.setNrTit(titulo);
            credito.setCdEmp(nf.getCdEmp());
            credito.setCdFilial(nf.getCdFilial());
            credito.setCodClienteOuFornecedor(nf.getEmitente().getCodigo());
            credito.setDtCad(super.getDateDB());
            // The registering user is always 1 here, whatever session is active.
            credito.setCdUsu(1);
            credito.setDtEmis(cnf.getDtEmiNf());
                        
            // Open balance is the title value minus the discount, e.g. 100.00 - 5.00 = 95.00. A
            // null VLR_DESC or VLR_TITULO makes this throw.
            credito.setSldDp(credito.getVlrDp().subtract(credito.getVlrDesc()));
            credito.setCob(EPagamentoFormaCobranca.fromCode(resultSet.getInt("COB")));
            pcs.add(credito);
        }
        return pcs;
    }

   /**
    * Inserts one temporary check-in row for the item in danfeProvisorioEtapa, with CD_EMP fixed to
    * 1. Success is reported only when no SQLException occurred.
    */
   public Resultado addCheckinTemp(DanfeProvisorioEtapa danfeProvisorioEtapa)throws RetornoException{
       PreparedStatement pstmt =null;
       ResultSet resultSet =null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
                
            sql.append(" INSERT INTO EST_NF_ENT_CHECKIN_ENTRADA_TEMP (CD_EMP, CD_FILIAL, CD_FORN, NR_NF "); 
            sql.append(" ,CD_PROD, DS_PROD, QT_PROD) "); 
            sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) "); 
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1);
            pstmt.setInt(2, danfeProvisorioEtapa.getCdFilial());
            pstmt.setInt(3, danfeProvisorioEtapa.getCdForn());
            pstmt.setInt(4, danfeProvisorioEtapa.getNrNf());
            pstmt.setInt(5, danfeProvisorioEtapa.getCheckOutItem().getCdProd());
            pstmt.setString(6, danfeProvisorioEtapa.getCheckOutItem().getDsProd());
            // The check-in quantity is stored as a double, so fractional quantities are kept.
            pstmt.setDouble(7, danfeProvisorioEtapa.getCheckOutItem().getCheckIn());
            pstmt.execute();
                    
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            
            return resultado;
         
        }catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar checkout temporario", ex);
        }finally {
            // resultSet is never opened here, so it is passed to fecharCursores as null.
            super.fecharCursores(resultSet, pstmt);
        }
   }        
   
   /**
    * Removes every temporary check-in row matching branch, invoice, product and supplier. CD_EMP
    * is not in the filter. Success is returned even when no row matched.
    */
   public Resultado DeleteCheckinTemp(DanfeProvisorioEtapa danfeProvisorioEtapa)throws RetornoException{
       PreparedStatement pstmt =null;
       ResultSet resultSet =null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
                
            sql.append(" DELETE FROM EST_NF_ENT_CHECKIN_ENTRADA_TEMP WHERE CD_FILIAL = ? AND NR_NF = ? AND CD_PROD = ? AND CD_FORN = ? "); 
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, danfeProvisorioEtapa.getCdFilial());
            pstmt.setInt(2, danfeProvisorioEtapa.getNrNf());
            pstmt.setInt(3, danfeProvisorioEtapa.getCheckOutItem().getCdProd());
            pstmt.setInt(4, danfeProvisorioEtapa.getCdForn());
            pstmt.execute();
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            
            return resultado;
         
        }catch (SQLException ex) {
            throw new RetornoException("Erro ao limpar checkout temporario", ex);
        }finally {
            super.fecharCursores(resultSet, pstmt);
        }
   }   
   
    /**
     * Loads the items of a transfer for entry check-in, with CD_EMP fixed to 1. tpDoc 0 reads from
     * the outgoing transfer views; any other value reads from the transfer tables. A SQLException
     * is wrapped in a RetornoException and the cursors are closed either way.
     */
    public List<CheckOutItem> getItensNotaFiscalTransf(PendenciaEntrada pe) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            Connection connection = conexao.getConexaoPrincipal();
            UtilDao utilDao = new UtilDao(this.conexao);
            List<CheckOutItem> itemCheckOut;
            StringBuilder sql = new StringBuilder();
            if (pe.getTpDoc() == 0){
                sql.append("SELECT V_EST_NF_SAI_TRANSF.CD_NF, ");
                sql.append("       V_EST_NF_SAI_TRANSF.CD_PROD, ");
                sql.append("       V_EST_NF_SAI_TRANSF.DS_PROD, ");
                sql.append("       SUM(V_EST_NF_SAI_TRANSF.QT_IT) ");
                sql.append("       AS QT_IT, ");
                sql.append("       ISNULL(CD_USU, 0) ");
                sql.append("       AS VALIDOU, ");
                sql.append("       (SELECT TOP 1 CD_BARRA ");
                sql.append("        FROM   EST_PROD_CD_BARRA ");
                sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = V_EST_NF_SAI_TRANSF.CD_EMP ");
                sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = V_EST_NF_SAI_TRANSF.CD_PROD) ");
                sql.append("       AS CD_BARRA, ");
                sql.append("       ISNULL((SELECT TOP (1) EST_PROD_TRANSF_PED_VD.CD_CTR ");
                sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
                sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
                sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = ");
                sql.append("                                 EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
                sql.append("                                     EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = ");
                sql.append("                                     EST_NF_SAI_PED_VD.CD_PED ");
                sql.append("               WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ");
                sql.append("                          EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_NF = ");
                sql.append("       EST_NF_SAI_PED_VD.CD_NF), 0) AS ");
                sql.append("       ORIG_RESSUP ");
                sql.append("FROM   V_EST_NF_SAI_TRANSF ");
                sql.append("       LEFT OUTER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
                sql.append("                    ON V_EST_NF_SAI_TRANSF.CD_EMP = ");
                sql.append("                       EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
                sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ");
                sql.append("                           EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
                sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_NF = ");
                sql.append("                           EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
                sql.append("WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = 1 ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_CLI = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.NF_NF = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_NF_SERIE = ? ");
                sql.append("GROUP  BY V_EST_NF_SAI_TRANSF.CD_EMP, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_NF, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_PROD, ");
                sql.append("          V_EST_NF_SAI_TRANSF.DS_PROD, ");
                sql.append("          CD_USU, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_FILIAL ");
                // UNION, not UNION ALL, so a row that is identical in both views comes back only
                // once. The ORDER BY after the second SELECT sorts the combined result.
                sql.append("UNION ");
                sql.append("SELECT V_EST_NF_SAI_TRANSF.CD_NF, ");
                sql.append("       V_EST_NF_SAI_TRANSF.CD_PROD, ");
                sql.append("       V_EST_NF_SAI_TRANSF.DS_PROD, ");
                sql.append("       SUM(V_EST_NF_SAI_TRANSF.QT_IT)                                              AS QT_IT, ");
                sql.append("       ISNULL(CD_USU, 0)                                                           AS VALIDOU, ");
                sql.append("       (SELECT TOP 1 CD_BARRA ");
                sql.append("        FROM   EST_PROD_CD_BARRA ");
                sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = V_EST_NF_SAI_TRANSF.CD_EMP ");
                sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = V_EST_NF_SAI_TRANSF.CD_PROD)        AS CD_BARRA, ");
                sql.append("       ISNULL((SELECT TOP (1) EST_PROD_TRANSF_PED_VD.CD_CTR ");
                sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
                sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
                sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
                sql.append("               WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_NF = EST_NF_SAI_PED_VD.CD_NF), 0) AS ORIG_RESSUP ");
                sql.append("FROM   V_EST_NF_SAI_TRANSF_PRC_FILIAL_RC_CLI AS V_EST_NF_SAI_TRANSF ");
                sql.append("       LEFT OUTER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
                sql.append("                    ON V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
                sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
                sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_NF = EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
                sql.append("WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = 1 ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_CLI = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.NF_NF = ? ");
                sql.append("       AND V_EST_NF_SAI_TRANSF.CD_NF_SERIE = ? ");
                sql.append("GROUP  BY V_EST_NF_SAI_TRANSF.CD_EMP, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_NF, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_PROD, ");
                sql.append("          V_EST_NF_SAI_TRANSF.DS_PROD, ");
                sql.append("          CD_USU, ");
                sql.append("          V_EST_NF_SAI_TRANSF.CD_FILIAL ");
                sql.append("ORDER  BY DS_PROD ");
                pstmt = connection.prepareStatement(sql.toString());
                // Both halves of the UNION use the same four placeholders, so the same values are
                // bound twice, at 1-4 and again at 5-8. Adding a filter to one half means adding
                // it to the other and shifting these indexes.
                pstmt.setInt(1, pe.getCdFilialOrg());
                pstmt.setInt(2, pe.getCdFilialLogada());
                pstmt.setInt(3, pe.getNrDoc());
                pstmt.setInt(4, pe.getSerieNotaFiscal().getCdNfSerie());
                pstmt.setInt(5, pe.getCdFilialOrg());
                pstmt.setInt(6, pe.getCdFilialLogada());
                pstmt.setInt(7, pe.getNrDoc());
                pstmt.setInt(8, pe.getSerieNotaFiscal().getCdNfSerie());
            }else{
                // CD_CTR is aliased as CD_NF so that setNotaFiscalTransf can read both branches
                // through the same column names.
                sql.append("SELECT EST_PROD_TRANSF_IT.CD_CTR                                           AS ");
                sql.append("       CD_NF, ");
                sql.append("       EST_PROD_TRANSF_IT.CD_PROD, ");
                sql.append("       EST_PROD.DS_PROD, ");
                sql.append("       EST_PROD_TRANSF_IT.QT_AT                                            AS ");
                sql.append("       QT_IT, ");
                // Here ORIG_RESSUP is the literal 'SIM'. In the tpDoc 0 branch it is a CD_CTR or
                // 0, which is why the mapper reads it as a string.
                sql.append("       'SIM'                                                               AS ");
                sql.append("       ORIG_RESSUP, ");
                sql.append("       (SELECT TOP 1 CD_BARRA ");
                sql.append("        FROM   EST_PROD_CD_BARRA ");
                sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
                sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = EST_PROD_TRANSF_IT.CD_PROD) AS ");
                sql.append("       CD_BARRA, ");
                sql.append("       ISNULL((SELECT TOP (1) EST_NF_SAI_CHECKIN_ENTRADA.CD_USU ");
                sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
                sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
                sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = ");
                sql.append("                                 EST_NF_SAI_PED_VD.CD_EMP ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
                sql.append("                                     EST_NF_SAI_PED_VD.CD_FILIAL ");
                sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = ");
                sql.append("                                     EST_NF_SAI_PED_VD.CD_PED ");
                sql.append("                      INNER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
                sql.append("                              ON EST_NF_SAI_PED_VD.CD_EMP = ");
                sql.append("                                 EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
                sql.append("                                 AND EST_NF_SAI_PED_VD.CD_FILIAL = ");
                sql.append("                                     EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
                sql.append("                                 AND EST_NF_SAI_PED_VD.CD_NF = ");
                sql.append("                                     EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
                sql.append("               WHERE  EST_PROD_TRANSF.CD_EMP = EST_PROD_TRANSF_PED_VD.CD_EMP ");
                sql.append("                      AND EST_PROD_TRANSF.CD_FILIAL = ");
                sql.append("                          EST_PROD_TRANSF_PED_VD.CD_FILIAL ");
                sql.append("                      AND EST_PROD_TRANSF.CD_CTR = ");
                sql.append("              EST_PROD_TRANSF_PED_VD.CD_CTR), 0) ");
                sql.append("                                      AS VALIDOU ");
                sql.append("FROM   EST_PROD_TRANSF ");
                sql.append("       INNER JOIN EST_PROD_TRANSF_IT ");
                sql.append("               ON EST_PROD_TRANSF.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
                sql.append("                  AND EST_PROD_TRANSF.CD_FILIAL = EST_PROD_TRANSF_IT.CD_FILIAL ");
                sql.append("                  AND EST_PROD_TRANSF.CD_CTR = EST_PROD_TRANSF_IT.CD_CTR ");
                sql.append("       INNER JOIN EST_PROD ");
                sql.append("               ON EST_PROD_TRANSF_IT.CD_EMP = EST_PROD.CD_EMP ");
                sql.append("                  AND EST_PROD_TRANSF_IT.CD_PROD = EST_PROD.CD_PROD ");
                sql.append("WHERE  EST_PROD_TRANSF.CD_EMP = 1 ");
                sql.append("       AND EST_PROD_TRANSF.CD_FILIAL = ? ");
                sql.append("       AND EST_PROD_TRANSF.CD_FIL_DEST = ? ");
                // Only items with a quantity still above zero are returned.
                sql.append("       AND EST_PROD_TRANSF_IT.QT_AT > 0 ");
                // For tpDoc 2, nrDoc is a WMS order number, and the CD_CTR is looked up from it.
                // Otherwise nrDoc is the CD_CTR itself. This changes the placeholder count from 3
                // to 4.
                if (pe.getTpDoc() == 2){
                    sql.append("AND EST_PROD_TRANSF.CD_CTR = (SELECT CD_CTR FROM EST_PROD_TRANSF_EST_WMS_SAI ");
                    sql.append("WHERE EST_PROD_TRANSF_EST_WMS_SAI.CD_EMP = 1 AND ");
                    sql.append("EST_PROD_TRANSF_EST_WMS_SAI.CD_FILIAL = ? AND EST_PROD_TRANSF_EST_WMS_SAI.CD_PED_WMS = ?) ");
                }else{
                    sql.append("       AND EST_PROD_TRANSF.CD_CTR = ? ");
                }
                sql.append("ORDER  BY DS_PROD ");
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, pe.getCdFilialOrg());
                pstmt.setInt(2, pe.getCdFilialLogada());
                // Must match the placeholders appended above: the WMS subquery adds the branch at
                // 3 and the order number at 4.
                if (pe.getTpDoc() == 2){
                    pstmt.setInt(3, pe.getCdFilialOrg());
                    pstmt.setInt(4, pe.getNrDoc());
                }else{
                    pstmt.setInt(3, pe.getNrDoc());
                }
            }
            resultSet = pstmt.executeQuery();
            itemCheckOut = setNotaFiscalTransf(resultSet);
            // Runs one extra getCodigoBarra query per item, so a transfer with 50 items costs 50
            // more round trips. This is in addition to the CD_BARRA column read by the mapper.
            for (CheckOutItem checkOutItem : itemCheckOut) {   
                checkOutItem.setProdutoCdBarra(utilDao.getCodigoBarra(checkOutItem.getCdProd()));
            }
            return itemCheckOut;
        }catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg, ex);
        }finally{
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * Maps each row to a CheckOutItem in result-set order. An empty result gives an empty list.
     */
    private List<CheckOutItem> setNotaFiscalTransf(ResultSet rs) throws SQLException {
        
        List<CheckOutItem> itens = new ArrayList<>();
        while (rs.next()) {
            CheckOutItem item = new CheckOutItem();
            item.setCdCtr(rs.getInt("CD_NF"));
            item.setCdProd(rs.getInt("CD_PROD"));
            // A product with no barcode row gets "" rather than null.
            item.setCdBarra((rs.getString("CD_BARRA") == null) ? "" : rs.getString("CD_BARRA"));
            item.setDsProd(rs.getString("DS_PROD"));
            item.setQtProd(rs.getInt("QT_IT"));
            // VALIDOU is 0 when no check-in user was found, because of the ISNULL(..., 0) in both
            // query branches.
            item.setValidou(rs.getInt("VALIDOU"));
            item.setOrigRessup(rs.getString("ORIG_RESSUP"));
            itens.add(item);
        }
        return itens;
    }
    
}
