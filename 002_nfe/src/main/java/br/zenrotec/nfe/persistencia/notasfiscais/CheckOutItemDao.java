/*
 * Reads check-in and check-out data from SQL tables and views through the inherited conexao,
 * turning each query's rows into CheckOutItem objects or, for a resupply order, a
 * PedidoRessuprimento that holds CheckOutItem lines. Each public method follows the same pattern:
 * build the SQL text, bind parameters from an entity or plain ints, run the query, hand the
 * ResultSet to a private mapper, and pass the cursors to fecharCursores in a finally block.
 * SQLException is wrapped in RetornoException with a message for that task, except in
 * isRessuprido. Several queries share one mapper, so their column aliases must match what that
 * mapper reads. Barcode lists are filled by extra queries for each item after the main query,
 * through UtilDao or getCdBarraProduto.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.PedidoRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;
import br.zenrotec.nfe.persistencia.utils.UtilDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Declares no fields of its own, so each call prepares its own statement on
 * conexao.getConexaoPrincipal() and keeps no result between calls.
 */
public class CheckOutItemDao extends ObjetoDAO {
    
    /**
     * Any RetornoException raised while the superclass is built propagates to the caller, so no
     * half-built DAO is returned.
     */
    public CheckOutItemDao (IConexao conexao) throws RetornoException{
        super(conexao);
    }
    
    /**
     * Reads only cdProd from the argument and returns a new CheckOutItem with code and
     * description, not the argument itself; it returns null when no product has that code.
     */
    public CheckOutItem getProdutoByCdProd(CheckOutItem coi) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT A.DS_PROD, A.CD_PROD FROM EST_PROD A WHERE CD_PROD = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, coi.getCdProd());
            resultSet = pstmt.executeQuery();
            return setObjetoDadosPedido(resultSet);
        }catch (SQLException ex){
            throw new RetornoException("Erro ao consultar o produto", ex);
        }finally{
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * Delegates with the item's barcode, so the argument is left unchanged and a fresh object, or
     * null, comes back.
     */
    public CheckOutItem getProdutoByCdBarra(CheckOutItem coi) throws RetornoException{
        return getProdutoByCdBarra(coi.getCdBarra());
    }
    
    public CheckOutItem getProdutoByCdBarra(String ean) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT B.DS_PROD, B.CD_PROD FROM EST_PROD_CD_BARRA A ");
            sql.append(" INNER JOIN EST_PROD B ON A.CD_PROD = B.CD_PROD ");
            // The barcode is bound as text and cast to BIGINT on the server, so it must be
            // numeric; a non-numeric value makes the cast fail with a SQLException, which is
            // reported as RetornoException. The cast also drops any leading zeros before
            // F_PAD_STRING rebuilds the value compared with CD_BARRA.
            sql.append(" WHERE CD_BARRA = DBO.F_PAD_STRING(CAST(? AS BIGINT), '0', 13, 0) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, ean);
            resultSet = pstmt.executeQuery();
            return setObjetoDadosPedido(resultSet);
        }catch (SQLException ex){
            throw new RetornoException("Erro ao consultar o produto", ex);
        }finally{
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * Each row replaces the previous object, so with several matches the last row read wins, and
     * with no rows the method returns null. Example: if two barcode rows match products 5 and 8,
     * the item for whichever row arrives second is returned.
     */
    private CheckOutItem setObjetoDadosPedido (ResultSet rs) throws SQLException{
        CheckOutItem item = null;
        while(rs.next()){
            item = new CheckOutItem();
            item.setCdProd(rs.getInt("CD_PROD"));
            item.setDsProd(rs.getString("DS_PROD"));
        }
        return item;
    }
    
    /**
     * Reads temporary check-in quantities for one invoice, keyed by supplier, branch and invoice
     * number taken from dpe; an empty list comes back when nothing has been counted yet.
     */
    public List<CheckOutItem> getProdCheckTemp(DanfeProvisorioEtapa dpe)throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_PROD, QT_PROD FROM EST_NF_ENT_CHECKIN_ENTRADA_TEMP WHERE CD_FORN = ? and CD_FILIAL = ? and NR_NF = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, dpe.getCdForn());
            pstmt.setInt(2, dpe.getCdFilial());
            pstmt.setInt(3, dpe.getNrNf());           
            resultSet = pstmt.executeQuery();
            return setObjetoDadosXmlDanfe(resultSet);            
        }
        catch(SQLException ex){
            throw new RetornoException("Erro ao capturar dados do xml danfe provisório", ex);            
        }
        finally{
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    
    
    /**
     * Shared by getProdCheckTemp, getProdCheckTempTransf and getProdCheckLacreTemp, so each of
     * those queries must expose the quantity under the alias QT_PROD and the product under
     * CD_PROD. The quantity goes into checkIn, not qtProd, and description and expected quantity
     * stay unset.
     */
    private List<CheckOutItem> setObjetoDadosXmlDanfe (ResultSet rs) throws SQLException{
        List<CheckOutItem> items = new ArrayList<>();
        while(rs.next()){
            CheckOutItem item = new CheckOutItem();
            item.setCdProd(rs.getInt("CD_PROD"));
            item.setCheckIn(rs.getInt("QT_PROD"));
            items.add(item);
        }
        return items;
    }
    
    /**
     * Picks the source table by document type: tpDoc 0 reads the invoice check-in temp table keyed
     * by CD_NF, and any other value reads the transfer check-in temp table keyed by CD_CTR. Both
     * statements take the same two parameters in the same order, so the one binding below serves
     * either branch, with getCdCtr supplying the invoice or control number. Company is fixed at 1.
     */
    public List<CheckOutItem> getProdCheckTempTransf(PendenciaEntrada pe) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            if (pe.getTpDoc() == 0){            
                sql.append("SELECT QT_IT_CHECK AS QT_PROD, CD_PROD FROM  EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP WHERE CD_EMP = 1 AND CD_FILIAL  = ? AND CD_NF = ?");
            }else{
                sql.append(" SELECT QT_IT_CHECK AS QT_PROD, CD_PROD FROM EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP WHERE CD_EMP = 1 AND CD_FILIAL  = ? AND CD_CTR = ? ");                
            }
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pe.getCdFilialOrg());
            pstmt.setInt(2, pe.getCdCtr());           
            resultSet = pstmt.executeQuery();
            return setObjetoDadosXmlDanfe(resultSet);            
        }
        catch(SQLException ex){
            throw new RetornoException("Erro ao capturar itens do checkIn!", ex);            
        }
        finally{
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    public List<CheckOutItem> getItensNotaFiscalSaida(DanfeProvisorioEtapa dpe) throws RetornoException{
        // metodo utilizado para capturar as informações dos itens de pré-venda/prefatura para processo do checkOut
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            // The inner try turns SQLException into RetornoException while the outer finally still
            // passes the cursors to fecharCursores; a RetornoException thrown by UtilDao escapes
            // unchanged.
            try {
                UtilDao utilDao = new UtilDao(conexao);
                
                Connection connection = conexao.getConexaoPrincipal();
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT EST_PED_VD_IT.CD_PROD, ");
                sql.append("       EST_PROD.DS_PROD, ");
                sql.append("       EST_PED_VD_IT.QT_IT, ");
                sql.append("       EST_PROD_PRT.DS_PRT, ");
                sql.append("       EST_PROD_GVT.DS_GVT, ");
                sql.append("       EST_PED_VD.STS_PED, ");
                sql.append("       EST_PED_VD.DT_EMI_PED, ");
                // Orders without a transfer link get 0 for CD_CTR, and orders with no
                // EST_PED_VD_CONF row get 0 for PRE_CONF, so the mapper never reads SQL NULL for
                // these two columns.
                sql.append("       ISNULL(EST_PROD_TRANSF_PED_VD.CD_CTR, 0)                       AS CD_CTR, ");
                sql.append("       ISNULL(EST_PED_VD_CONF.CD_PED, 0)                              AS ");
                sql.append("       PRE_CONF, ");
                // TOP 1 without ORDER BY picks one arbitrary barcode for the cdBarra field; the
                // full barcode list is loaded separately for each item after the query.
                sql.append("       (SELECT TOP 1 CD_BARRA ");
                sql.append("        FROM   EST_PROD_CD_BARRA ");
                sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = EST_PED_VD_IT.CD_EMP ");
                sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = EST_PED_VD_IT.CD_PROD) AS ");
                sql.append("       CD_BARRA ");
                sql.append("FROM   EST_PED_VD_IT ");
                // Because these are inner joins, an order line whose product lacks a complement
                // row, or whose shelf or drawer has no match, is left out of the result.
                sql.append("       INNER JOIN EST_PROD ");
                sql.append("               ON EST_PED_VD_IT.CD_EMP = EST_PROD.CD_EMP ");
                sql.append("                  AND EST_PED_VD_IT.CD_PROD = EST_PROD.CD_PROD ");
                sql.append("       INNER JOIN EST_PROD_CPL ");
                sql.append("               ON EST_PED_VD_IT.CD_EMP = EST_PROD_CPL.CD_EMP ");
                sql.append("                  AND EST_PED_VD_IT.CD_FILIAL = EST_PROD_CPL.CD_FILIAL ");
                sql.append("                  AND EST_PED_VD_IT.CD_PROD = EST_PROD_CPL.CD_PROD ");
                sql.append("       INNER JOIN EST_PROD_PRT ");
                sql.append("               ON EST_PROD_CPL.CD_EMP = EST_PROD_PRT.CD_EMP ");
                sql.append("                  AND EST_PROD_CPL.PRAT = EST_PROD_PRT.CD_PRT ");
                sql.append("       INNER JOIN EST_PROD_GVT ");
                sql.append("               ON EST_PROD_CPL.CD_EMP = EST_PROD_GVT.CD_EMP ");
                sql.append("                  AND EST_PROD_CPL.GAV = EST_PROD_GVT.CD_GVT ");
                sql.append("       INNER JOIN EST_PED_VD ");
                sql.append("               ON EST_PED_VD_IT.CD_EMP = EST_PED_VD.CD_EMP ");
                sql.append("                  AND EST_PED_VD_IT.CD_FILIAL = EST_PED_VD.CD_FILIAL ");
                sql.append("                  AND EST_PED_VD_IT.CD_PED = EST_PED_VD.CD_PED ");
                sql.append("       LEFT OUTER JOIN EST_PROD_TRANSF_PED_VD ");
                sql.append("                    ON EST_PED_VD.CD_EMP = EST_PROD_TRANSF_PED_VD.CD_EMP ");
                sql.append("                       AND EST_PED_VD.CD_FILIAL = ");
                sql.append("                           EST_PROD_TRANSF_PED_VD.CD_FILIAL ");
                sql.append("                       AND EST_PED_VD.CD_PED = EST_PROD_TRANSF_PED_VD.CD_PED ");
                sql.append("       LEFT OUTER JOIN EST_PED_VD_CONF ");
                sql.append("                    ON EST_PED_VD.CD_EMP = EST_PED_VD_CONF.CD_EMP ");
                sql.append("                       AND EST_PED_VD.CD_FILIAL = EST_PED_VD_CONF.CD_FILIAL ");
                sql.append("                       AND EST_PED_VD.CD_PED = EST_PED_VD_CONF.CD_PED ");
                sql.append("WHERE  EST_PED_VD_IT.CD_EMP = ? ");
                sql.append("       AND EST_PED_VD_IT.CD_FILIAL = ? ");
                sql.append("       AND EST_PED_VD_IT.CD_PED = ? ");
                sql.append("ORDER  BY EST_PROD.DS_PROD ");
                
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, dpe.getCdEmp());
                pstmt.setInt(2, dpe.getCdFilial());
                // CD_PED is bound from dpe.getCdCtr(), so the caller must put the order number in
                // cdCtr.
                pstmt.setInt(3, dpe.getCdCtr());
                
                resultSet = pstmt.executeQuery();
                List<CheckOutItem> itens = setObjetoItensNotaFiscalSaida(resultSet);
                
                // Runs one extra UtilDao query per line after the main result set has been read;
                // an order of 30 lines runs 31 queries in all.
                for(CheckOutItem checkOutItem : itens){
                    checkOutItem.setProdutoCdBarra(utilDao.getCodigoBarra(checkOutItem.getCdProd()));
                }
                
                return itens;                
            } catch (SQLException ex) {
                throw new RetornoException("Erro ao capturar itens do checkOut!", ex);
            }     
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * Maps every selected column into a new item per row, in the order the SQL sorted them (by
     * product description); an order with no matching lines yields an empty list.
     */
    private List<CheckOutItem> setObjetoItensNotaFiscalSaida(ResultSet rs)throws SQLException{
        List<CheckOutItem> items = new ArrayList<>();
        while(rs.next()){
            CheckOutItem item = new CheckOutItem();
            item.setCdProd(rs.getInt("CD_PROD"));
            item.setDsProd(rs.getString("DS_PROD"));
            item.setQtProd(rs.getInt("QT_IT"));
            item.setDsPrt(rs.getString("DS_PRT"));
            item.setDsGvt(rs.getString("DS_GVT"));
            item.setStsPedido(rs.getInt("STS_PED"));
            item.setDtEmiPed(rs.getDate("DT_EMI_PED"));
            item.setCdBarra(rs.getString("CD_BARRA"));
            item.setPreConf(rs.getInt("PRE_CONF"));
            item.setCdCtr(rs.getInt("CD_CTR"));            
            items.add(item);
        }
        return items;
    }
    
    /**
     * Lists pre-invoices of one branch, with company fixed at 1, that are still open: not released
     * for invoicing, not blocked (a NULL block flag counts as unblocked), with order status 0, not
     * pre-confirmed, and ordered by order number.
     */
    public List<CheckOutItem> getPreFaturasPendentes(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_PED, ");
            sql.append("       DT_EMI_PED, ");
            sql.append("       CD_CLI, ");
            sql.append("       NM_DEST, ");
            sql.append("       DS_MOV_OP, ");
            sql.append("       NR_NF, ");
            sql.append("       VLR_TOT_PED, ");
            sql.append("       STS_NF, ");
            sql.append("       STS_PED, ");
            sql.append("       PRE_CONF, ");
            sql.append("       TP_PED, ");
            sql.append("       BX_EST, ");
            sql.append("       FLAG_VALID_TRIB ");
            sql.append("FROM   V_EST_PED_VD_FAT ");
            sql.append("WHERE  CD_EMP = 1 ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND FAT_LIBERADO = 0 ");
            sql.append("       AND ISNULL(BLOQ_FATURAMENTO, 0) = 0 ");
            sql.append("       AND STS_PED = 0 ");
            sql.append("       AND PRE_CONF = 0 ");
            // NOT EXISTS drops any order that already has a row in the transfer-request release
            // table, matched on company, branch and order.
            sql.append("       AND NOT EXISTS (SELECT CD_PED ");
            sql.append("                       FROM   EST_PROD_REQ_TRANSF_LIB_EST_PED_VD ");
            sql.append("                       WHERE  EST_PROD_REQ_TRANSF_LIB_EST_PED_VD.CD_EMP = ");
            sql.append("                              V_EST_PED_VD_FAT.CD_EMP ");
            sql.append("                              AND EST_PROD_REQ_TRANSF_LIB_EST_PED_VD.CD_FILIAL = ");
            sql.append("                                  V_EST_PED_VD_FAT.CD_FILIAL ");
            sql.append("                              AND EST_PROD_REQ_TRANSF_LIB_EST_PED_VD.CD_PED = ");
            sql.append("                                  V_EST_PED_VD_FAT.CD_PED) ");
            sql.append("ORDER  BY CD_PED ");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            
            resultSet = pstmt.executeQuery();
            return setObjetoPreFaturasPendentes(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar pré-faturas pendentes!", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    
     /**
      * Only order number, issue date, recipient, movement description and total value are mapped;
      * the order number is stored in cdCtr, so callers read it from there.
      */
     private List<CheckOutItem> setObjetoPreFaturasPendentes(ResultSet rs)throws SQLException{
        List<CheckOutItem> items = new ArrayList<>();
        while(rs.next()){
            CheckOutItem item = new CheckOutItem();
            item.setCdCtr(rs.getInt("CD_PED"));
            item.setDtEmiPed(rs.getDate("DT_EMI_PED"));
            item.setDestinatario(rs.getString("NM_DEST"));
            item.setTpMovimentacao(rs.getString("DS_MOV_OP"));
            item.setVlrTotPreFatura(rs.getDouble("VLR_TOT_PED"));
            items.add(item);
        }
        return items;
    }
    
    
      /**
       * Reads counted quantities for one volume of one seal, keyed by origin branch, seal code and
       * volume number with company fixed at 1; QTDE_ITEM is aliased to QT_PROD so the shared
       * mapper can read it.
       */
      public List<CheckOutItem> getProdCheckLacreTemp(Volume v) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT QTDE_ITEM AS QT_PROD, CD_PROD FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP WHERE  ");
            sql.append(" CD_EMP = 1 AND CD_FILIAL  = ? AND CD_LACRE = ? AND NR_VOLUME = ?  ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, v.getCdFilialOrig());
            pstmt.setInt(2, v.getCodigoLacre());
            pstmt.setInt(3, v.getNumeroVolume());
            
            resultSet = pstmt.executeQuery();
            return setObjetoDadosXmlDanfe(resultSet);            
        }
        catch(SQLException ex){
            throw new RetornoException("Erro ao capturar itens do checkIn!", ex);            
        }
        finally{
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
      /**
       * Builds check-in totals per product for one transfer control from origin branch and control
       * number, combining every seal that already has a check-in header.
       */
      public List<CheckOutItem> getProdutosChekInMinuta(PendenciaEntrada pe) throws RetornoException  {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_PROD_TRANSF_LACRE_IT.CD_EMP, ");
            sql.append("       EST_PROD_TRANSF_LACRE_IT.CD_FILIAL, ");
            sql.append("       EST_PROD_TRANSF_LACRE_IT.CD_CTR, ");
            sql.append("       EST_PROD_TRANSF_LACRE_IT.CD_PROD, ");
            // Each seal item is summed against the check-in item rows of the same seal and
            // product. ISNULL uses the expected QTDE_ITEM only when that product has no row for
            // the seal in EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA. Once it has one, the counted
            // quantity is used instead.
            sql.append("       Sum(Isnull(CHK_IT.QTDE_ITEM, EST_PROD_TRANSF_LACRE_IT.QTDE_ITEM)) AS QTDE_ITEM ");
            // Because CHK is inner-joined, seals without a check-in header row add nothing.
            // Example: product 10 expects 5 in seal A, counted as 4, and 3 in seal B, with no item
            // count yet; if both seals have header rows the total is 4 + 3 = 7.
            sql.append("FROM   EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA CHK ");
            sql.append("       INNER JOIN EST_PROD_TRANSF_LACRE_IT ");
            sql.append("               ON CHK.CD_EMP = EST_PROD_TRANSF_LACRE_IT.CD_EMP ");
            sql.append("                  AND CHK.CD_FILIAL = EST_PROD_TRANSF_LACRE_IT.CD_FILIAL ");
            sql.append("                  AND CHK.CD_CTR = EST_PROD_TRANSF_LACRE_IT.CD_CTR ");
            sql.append("                  AND CHK.CD_LACRE = EST_PROD_TRANSF_LACRE_IT.CD_LACRE ");
            sql.append("       LEFT JOIN EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA CHK_IT ");
            sql.append("              ON CHK.CD_EMP = CHK_IT.CD_EMP ");
            sql.append("                 AND CHK.CD_FILIAL = CHK_IT.CD_FILIAL ");
            sql.append("                 AND CHK.CD_CTR = CHK_IT.CD_CTR ");
            sql.append("                 AND CHK.CD_LACRE = CHK_IT.CD_LACRE ");
            sql.append("                 AND EST_PROD_TRANSF_LACRE_IT.CD_PROD = CHK_IT.CD_PROD ");
            sql.append("WHERE  EST_PROD_TRANSF_LACRE_IT.CD_EMP = 1 ");
            sql.append("       AND EST_PROD_TRANSF_LACRE_IT.CD_FILIAL = ? ");
            sql.append("       AND EST_PROD_TRANSF_LACRE_IT.CD_CTR = ? ");
            // Grouping by product merges all seals of the control into one row per product;
            // several CHK_IT rows for the same seal and product would each add to the sum.
            sql.append("GROUP  BY EST_PROD_TRANSF_LACRE_IT.CD_EMP, ");
            sql.append("          EST_PROD_TRANSF_LACRE_IT.CD_FILIAL, ");
            sql.append("          EST_PROD_TRANSF_LACRE_IT.CD_CTR, ");
            sql.append("          EST_PROD_TRANSF_LACRE_IT.CD_PROD ");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pe.getCdFilialOrg());
            pstmt.setInt(2, pe.getCdCtr());
            
            resultSet = pstmt.executeQuery();
            return setObjetoProdutosChekInMinuta(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar itens do checkIn!", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
     /**
      * The summed quantity goes into checkIn, while company, branch and control come back as
      * grouped.
      */
     private List<CheckOutItem> setObjetoProdutosChekInMinuta(ResultSet rs)throws SQLException{
        List<CheckOutItem> items = new ArrayList<>();
        while(rs.next()){
            CheckOutItem item = new CheckOutItem();
            item.setCdEmp(rs.getInt("CD_EMP"));
            item.setCdFilial(rs.getInt("CD_FILIAL"));
            item.setCdCtr(rs.getInt("CD_CTR"));
            item.setCdProd(rs.getInt("CD_PROD"));
            item.setCheckIn(rs.getInt("QTDE_ITEM"));     
            items.add(item);
        }
        return items;
    }
     
     /**
      * Loads a resupply order with its items, rejecting it when its status shows it cannot be
      * opened. The Integer arguments are unboxed by setInt, so none may be null, and cdPreEntrada
      * is matched against CD_CTR.
      */
     public PedidoRessuprimento getPedidoRessuprimento(Integer cdEmp, Integer cdFilial, Integer cdPreEntrada) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        
        try{
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();                        
            sql.append("SELECT DISTINCT EPT.CD_EMP, ");
            sql.append("       EPTI.CD_PROD, EP.DS_PROD, EPTI.QT_SOL, ");
            // Units per resupply fall back from the transfer item to the product and then to 0, so
            // qtItNf is never filled from SQL NULL.
            sql.append("       EPPG.ENDERECO, EPPG.DS_PRT, EPPG.DS_GVT, ISNULL(EPTI.QT_UNI_RESSUPRIMENTO,ISNULL(EP.QT_UNI_RESSUPRIMENTO,0)) AS QT_UNI_RESSUPRIMENTO, ");
            sql.append("       EPT.CD_FIL_DEST, EPT.DT_TRANSF, EPT.STS_TRANSF, PF.NM_FANT, ");
            sql.append("       (SELECT TOP 1 CD_BARRA ");
            sql.append("          FROM EST_PROD_CD_BARRA ");
            sql.append("         WHERE EST_PROD_CD_BARRA.CD_EMP = EPTI.CD_EMP AND ");
            sql.append("               EST_PROD_CD_BARRA.CD_PROD = EPTI.CD_PROD ");
            sql.append("       ) AS CD_BARRA, ");
            sql.append("       (SELECT TOP 1 EAN_CAIXA_FECHADA  ");
            sql.append("          FROM EST_PROD_CD_BARRA  ");
            sql.append("         WHERE EST_PROD_CD_BARRA.CD_EMP = EPTI.CD_EMP AND ");
            sql.append("               EST_PROD_CD_BARRA.CD_PROD = EPTI.CD_PROD ");
            sql.append("       ) AS EAN_CAIXA_FECHADA   ");
            sql.append("  FROM EST_PROD_TRANSF AS EPT INNER JOIN  ");
            sql.append("       PRC_FILIAL AS PF ON ");
            sql.append("          PF.CD_EMP = EPT.CD_EMP AND ");
            sql.append("          PF.CD_FILIAL = EPT.CD_FIL_DEST INNER JOIN  ");
            sql.append("       EST_PROD_TRANSF_IT AS EPTI ON ");
            sql.append("          EPT.CD_EMP = EPTI.CD_EMP AND ");
            sql.append("          EPT.CD_FILIAL = EPTI.CD_FILIAL AND ");
            sql.append("          EPT.CD_CTR = EPTI.CD_CTR INNER JOIN  ");
            sql.append("       EST_PROD_CPL AS EPC ON  ");
            sql.append("          EPTI.CD_EMP = EPC.CD_EMP AND  ");
            sql.append("          EPTI.CD_FILIAL = EPC.CD_FILIAL AND  ");
            sql.append("          EPTI.CD_PROD = EPC.CD_PROD AND ");
            // Putting QT_SOL > 0 in the inner join drops items with zero or negative requested
            // quantity.
            sql.append("          EPTI.QT_SOL > 0 INNER JOIN  ");
            sql.append("       EST_PROD AS EP ON  ");
            sql.append("          EPC.CD_EMP = EP.CD_EMP AND  ");
            sql.append("          EPC.CD_PROD = EP.CD_PROD INNER JOIN  ");
            sql.append("       V_EST_PROD_PRT_GVT AS EPPG ON  ");
            sql.append("          EPC.CD_EMP = EPPG.CD_EMP AND ");
            sql.append("          EPC.GAV = EPPG.CD_GVT AND ");
            sql.append("          EPC.PRAT = EPPG.CD_PRT LEFT JOIN ");
            // EPCB adds no selected column but can repeat an item once per barcode; DISTINCT
            // collapses those copies back to one row per item.
            sql.append("       EST_PROD_CD_BARRA AS EPCB ON ");
            sql.append("          EPTI.CD_EMP = EPCB.CD_EMP AND  ");
            sql.append("          EPTI.CD_PROD = EPCB.CD_PROD ");
            sql.append(" WHERE EPT.CD_EMP = ? AND ");
            sql.append("       EPT.CD_FILIAL = ? AND ");
            sql.append("       EPT.CD_CTR = ? ");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdPreEntrada);          
            resultSet = pstmt.executeQuery();
            return setPedidoRessuprimento(resultSet);            
        } catch(SQLException ex){
            throw new RetornoException("Erro ao capturar itens do checkOut!", ex);            
        } finally{
            super.fecharCursores(resultSet, pstmt);
        }
    }
     
    /**
     * Each row's STS_TRANSF is checked before mapping: statuses 1 to 6 abort with a message naming
     * the reason, while any other value, such as 0, is accepted. Header fields come from the first
     * row only, and every row adds one item. With no rows at all a not-found RetornoException is
     * thrown, so null is never returned.
     */
    private PedidoRessuprimento setPedidoRessuprimento(ResultSet resultSet) throws SQLException, RetornoException{
        PedidoRessuprimento ressuprimento = null;
        List produtos = new ArrayList<>();
        while(resultSet.next()){
            int stsResupri = resultSet.getInt("STS_TRANSF");
            switch (stsResupri) {
                case 1:
                    throw new RetornoException("Não é possível abrir ressuprimento. Causa: Prefatura já gerada");                   
                case 2:
                    throw new RetornoException("Não é possível abrir ressuprimento. Causa:Ressuprimento já foi faturado");      
                case 3:
                    throw new RetornoException("Não é possível abrir ressuprimento. Causa: Ressuprimento já Confirmado");                      
                case 4:
                    throw new RetornoException("Não é possível abrir ressuprimento. Causa: Resuprimento cancelado");
                case 5:
                    throw new RetornoException("Não é possível abrir ressuprimento. Causa: Check Out desse ressuprimento já foi iniciado");    
                case 6:
                    throw new RetornoException("Não é possível abrir ressuprimento. Causa: Saldo pendente");                    
            }
            if(ressuprimento == null){
                ressuprimento = new PedidoRessuprimento();
                ressuprimento.setCdFilDest(resultSet.getInt("CD_FIL_DEST"));
                ressuprimento.setStsTransf(resultSet.getInt("STS_TRANSF"));
                ressuprimento.setNmFant(resultSet.getString("NM_FANT"));
                // DT_TRANSF is read as a timestamp, so the time of day is kept in the
                // java.util.Date.
                ressuprimento.setDtTrasf(new Date(resultSet.getTimestamp("DT_TRANSF").getTime()));
            }
            produtos.add(setProdutoPedido(resultSet));
        }
        if(ressuprimento == null){
            throw new RetornoException("Não foi encontrado o pedido informado");
        }
        ressuprimento.setItens(produtos);
        return ressuprimento;
    }
    
    /**
     * Copies the item columns and loads every barcode of the product with a separate query while
     * the caller's result set is still open on the same connection; QT_UNI_RESSUPRIMENTO goes into
     * qtItNf.
     */
    private CheckOutItem setProdutoPedido(ResultSet resultSet) throws SQLException, RetornoException{
        CheckOutItem item = new CheckOutItem();
        item.setCdBarra(resultSet.getString("CD_BARRA"));
        item.setCdProd(resultSet.getInt("CD_PROD"));
        item.setDsGvt(resultSet.getString("DS_GVT"));
        item.setDsProd(resultSet.getString("DS_PROD"));
        item.setDsPrt(resultSet.getString("DS_PRT"));
        item.setQtProd(resultSet.getInt("QT_SOL"));
        item.setQtItNf(resultSet.getInt("QT_UNI_RESSUPRIMENTO"));
        item.setProdutoCdBarra(getCdBarraProduto(resultSet.getInt("CD_EMP"), resultSet.getInt("CD_PROD")));
        return item;
    }
    
    /**
     * Returns true when at least one phase-confirmation row exists for the company, branch and
     * control; only whether a row exists is checked, not its content.
     */
    public boolean isRessuprido(int cdEmp, int cdFilial, int cdCtr) throws SQLException, RetornoException {
        PreparedStatement pstmt = null; 
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT CD_CTR FROM EST_PROD_TRANSF_CONF_FASES ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdCtr);
            ResultSet resultSet = pstmt.executeQuery();
            return resultSet.next();          
        } catch (RetornoException ex) {
            throw new RetornoException(ex);
        } catch (SQLException ex) {
           throw new SQLException(ex);
        } finally {
            super.fecharCursores(null, pstmt);
        }
    }
    
    /**
     * Returns every barcode registered for the product, in the order the database returns them, as
     * a new list; an empty list means none. Despite the throws clause, a query failure surfaces as
     * RetornoException.
     */
    public Collection<ProdutoCdBarra> getCdBarraProduto(Integer cdEmp, Integer cdProd) throws SQLException, RetornoException {
        PreparedStatement pstmt = null; 
        ResultSet resultSet = null;
        Collection<ProdutoCdBarra> produtoCdBarra = new ArrayList<>();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("       SELECT CD_BARRA ");
            sql.append("          FROM EST_PROD_CD_BARRA ");
            sql.append("         WHERE EST_PROD_CD_BARRA.CD_EMP = ? AND ");
            sql.append("               EST_PROD_CD_BARRA.CD_PROD = ? ");                          
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdProd);          
            resultSet = pstmt.executeQuery();
            while(resultSet.next()){
                produtoCdBarra.add(new ProdutoCdBarra(resultSet.getString("CD_BARRA")));
            }
            return produtoCdBarra;     
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao capturar código de barra para o checkOut!", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
