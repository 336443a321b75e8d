package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

// Database routines for simulated DARE items, tax-generation note lookup, and the
// transfer seal (lacre) check-in and volume persistence methods.
public class NotaFiscalDao extends ObjetoDAO {

  /**
   * Writes one simulated DARE item per NotaFiscalItem across every substitution-type group in one
   * batch. Items without a tax or a tributacao are skipped. An empty map reaches executeBatch with
   * nothing added.
   */
  public void addDareItemSimulado(int cdDar, NotaFiscal nf,
      Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub)
      throws RetornoException {
    PreparedStatement pstmt = null;
    int cdIt = 0;
    ResultSet rs = null;
    PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

    try {
      Connection connection = this.conexao.getConexaoPrincipal();
      StringBuilder sql = new StringBuilder();
      sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT_SIMULADO] ");
      sql.append("            ([CD_EMP], ");
      sql.append("             [CD_DAR], ");
      sql.append("             [CD_IT], ");
      sql.append("             [CD_FILIAL], ");
      sql.append("             [CD_NF], ");
      sql.append("             [CD_PROD], ");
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
      sql.append("             [TP_SUBS]) ");
      sql.append(
          "VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

      pstmt = connection.prepareStatement(sql.toString());

      for (Map.Entry<ETipoSubstituicao, Collection<NotaFiscalItem>> entrySet : mapSimulacaoSub
          .entrySet()) {
        Collection<NotaFiscalItem> itens = entrySet.getValue();

        for (NotaFiscalItem item : itens) {
          Imposto imposto = item.getImpostoItem();

          if (imposto != null && item.getTributacao() != null) {

            // Incremented only for rows that are added, so CD_IT runs from 1 with no gaps across
            // all groups. For example, three items where the second has no tax get CD_IT 1 and 2.
            cdIt++;

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, cdDar);
            pstmt.setInt(3, cdIt);
            pstmt.setInt(4, nf.getCdFilial());
            // CD_NF takes the provisional DANFE control code as a long.
            pstmt.setLong(5, nf.getCdCtrDanfeProvisorio());
            pstmt.setInt(6, item.getCdProd());
            pstmt.setBigDecimal(7, imposto.getVlrBaseIcms());
            // Substitution amounts and ICMS are rounded to two decimals. Base ICMS, rates and cost
            // are stored as given.
            pstmt.setBigDecimal(8, Round.round2(imposto.getVlrIcmsSubs()));
            pstmt.setBigDecimal(9, Round.round2(imposto.getVlrBaseIcmsSubs()));
            pstmt.setBigDecimal(10, Round.round2(imposto.getVlrIcms()));
            pstmt.setBigDecimal(11, imposto.getAliqIcms());
            pstmt.setBigDecimal(12, imposto.getPercIva());
            // VLR_ICMS_DIFERENCIAL is always 0 for simulated items.
            pstmt.setFloat(13, 0);
            pstmt.setInt(14, item.getTributacao().getCdTrib());
            pstmt.setInt(15, item.getCdNtOp());
            pstmt.setBigDecimal(16, imposto.getVlrCustoProd());
            pstmt.setBigDecimal(17,
                item.getTributacao().getParamImposto().getPercIcmsDestino());
            pstmt.setBigDecimal(18, imposto.getPercRed());
            pstmt.setBigDecimal(19, imposto.getPercRedSubs());
            pstmt.setBigDecimal(20, item.getVlrPmc());
            pstmt.setBigDecimal(21, item.getVlrBaseIcmsRet());
            pstmt.setBigDecimal(22, item.getVlrIcmsRet());
            // Stores the enum ordinal, so reordering ETipoSubstituicao constants changes what
            // existing rows mean. The value comes from the item, not from the map key it was
            // grouped under.
            pstmt.setInt(23, item.getTipoSubstituicao().ordinal());

            pstmt.addBatch();
          }
        }
      }

      // Any SQLException from the batch is rethrown with the credit note's number in the message.
      pstmt.executeBatch();
    } catch (SQLException ex) {
      String msg =
          "Erro ao adicionar iten(s) do DAR de simulação da nota fiscal " + cnf.getNrNf();
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(rs, pstmt);
    }
  }

  /**
   * Uses the default 90-day window.
   */
  public List<NotaCabecalho> getNotaGeracaoImposto() throws RetornoException {
    return getNotaGeracaoImposto(90);
  }

  public List<NotaCabecalho> getNotaGeracaoImposto(int dias) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    List<NotaCabecalho> ncs = new ArrayList<>();

    try {
      Connection connection = this.conexao.getConexaoPrincipal();
      // Non-positive windows fall back to the same 90 days as the no-argument overload. For
      // example, dias = 0 or -5 both query 90 days back.
      dias = dias < 1 ? 90 : dias;
      StringBuilder sql = new StringBuilder();
      // Each call returns at most 200 notes. With no ORDER BY, which 200 come back is not fixed
      // when more qualify.
      sql.append("SELECT TOP 200 DAR.CD_EMP, ");
      sql.append("               DAR.CD_FILIAL, ");
      sql.append("               DAR.CD_NF, ");
      sql.append(
          "               COALESCE(rspardARE.VALOR, 0) AS FLAG_TIPO_DADOS_DARE ");
      sql.append("FROM   EST_NF_ENT_DAR_PEND DAR ");
      sql.append("       LEFT JOIN EST_NF_ENT_DAR_ERROS_VALIDACAO ERRO ");
      sql.append("              ON DAR.CD_EMP = ERRO.CD_EMP ");
      sql.append("                 AND DAR.CD_FILIAL = ERRO.CD_FILIAL ");
      sql.append("                 AND DAR.CD_NF = ERRO.CD_NF ");
      // An outer join, so companies without the config key still return rows. COALESCE then
      // reports 0.
      sql.append("       LEFT OUTER JOIN (SELECT CD_EMP, ");
      sql.append("                               VALOR ");
      sql.append("                        FROM   PRC_EMP_CONFIG ");
      sql.append(
          "                        WHERE  CD_CHAVE = 'FLAG_TIPO_BASE_GERACAO_DARE') rspardARE ");
      sql.append(
          "                    ON DAR.CD_EMP = rspardARE.CD_EMP ");
      // The left join with ERRO.CD_NF IS NULL keeps only pending notes that have no
      // validation-error row.
      sql.append("WHERE  DAR.CD_EMP = 1 AND ERRO.CD_NF IS NULL ");

      // Getdate() - ? subtracts whole days. Style 112 turns the result into a yyyymmdd string, so
      // the cutoff is the start of that day. For example, dias = 90 keeps everything entered from
      // midnight 90 days ago onward.
      sql.append(
              "       AND DAR.DT_ENT >= CONVERT(CHAR(10), Getdate() - ?, 112) ");

      pstmt = connection.prepareStatement(sql.toString());
      int idx = 1;
      pstmt.setInt(idx++, dias);
      rs = pstmt.executeQuery();

      while (rs.next()) {
        NotaCabecalho nc = new NotaCabecalho();
        nc.setCdEmp(rs.getInt("CD_EMP"));
        nc.setCdFilial(rs.getInt("CD_FILIAL"));
        nc.setCdNf(rs.getInt("CD_NF"));
        nc.setFlagTipoDadosDare(rs.getInt("FLAG_TIPO_DADOS_DARE"));
        ncs.add(nc);
      }
    } catch (SQLException ex) {
      throw new RetornoException(
          "Erro ao consultar as notas para geração de imposto", ex);
    } finally {
      super.fecharCursores(rs, pstmt);
    }

    return ncs;
  }

  /**
   * Returns the quantity already staged for this product in the given volume and seal, or 0 when
   * no staging row exists. Only the first matching row is read.
   */
  public int getItensNotaFiscalTransfLacre(int cdFilial, int cdLacre, int nrVolume, int cdProd)
      throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;

    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT QTDE_ITEM ");
      sql.append(
          "FROM   EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP ");
      sql.append("WHERE  CD_EMP = 1 ");
      sql.append("       AND CD_FILIAL = ? ");
      sql.append("       AND CD_LACRE = ? ");
      sql.append("       AND NR_VOLUME = ? ");
      sql.append("       AND CD_PROD = ? ");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, cdFilial);
      pstmt.setInt(2, cdLacre);
      pstmt.setInt(3, nrVolume);
      pstmt.setInt(4, cdProd);

      resultSet = pstmt.executeQuery();

      if (!resultSet.next()) {
        return 0;
      }

      return resultSet.getInt("QTDE_ITEM");
    } catch (SQLException ex) {
      String msg = "Erro ao capturar quantidade de item da trasnferência";
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Maps check-out rows. CD_NF goes into cdCtr, and a null CD_BARRA becomes an empty string.
   */
  private List<CheckOutItem> setNotaFiscalTransfLacre(ResultSet rs) throws SQLException {
    List<CheckOutItem> itens = new ArrayList<>();

    while (rs.next()) {
      CheckOutItem item = new CheckOutItem();
      item.setCdCtr(rs.getInt("CD_NF"));
      item.setCdProd(rs.getInt("CD_PROD"));
      item.setCdBarra(rs.getString("CD_BARRA") == null ? "" : rs.getString("CD_BARRA"));
      item.setDsProd(rs.getString("DS_PROD"));
      item.setQtProd(rs.getInt("QT_IT"));
      item.setProdutoControlado(rs.getBoolean("FLAG_PRODUTO_CONTROLADO"));
      item.setOrigRessup(rs.getString("ORIG_RESSUP"));
      item.setCheckIn(rs.getInt("QT_IT_CHECKIN"));

      itens.add(item);
    }

    return itens;
  }

  /**
   * Removes the staging row for this product in the volume and seal. It matches on the same four
   * columns as the MERGE key in upsertCheckinItensVolumeTemp. It reports success even when no row
   * matched.
   */
  public Resultado DeleteCheckinItensVolumeTemp(Volume v, CheckOutItem chk)
      throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append(
          " DELETE FROM  EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = ? AND NR_VOLUME = ? AND CD_PROD = ? AND CD_LACRE = ?");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, v.getCdFilialOrig());
      pstmt.setInt(2, v.getNumeroVolume());
      pstmt.setInt(3, chk.getCdProd());
      pstmt.setInt(4, v.getCodigoLacre());
      pstmt.execute();

      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;

    } catch (SQLException ex) {
      throw new RetornoException("Erro ao limpar checkout temporario", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }


  /**
   * Inserts directly, unlike the upsert. Calling it twice for the same product, volume and seal
   * leaves two rows.
   */
  public Resultado addCheckinItensVolumeTemp(Volume v, CheckOutItem chk)
          throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    // nextCodItem returns 0 when its query fails, and the row is then inserted with CD_CTR 0.
    int cdCtr = nextCodItem();
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append(
              " INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) ");
      sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) ");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, cdCtr);
      pstmt.setInt(4, chk.getCdProd());
      // The check-in count is bound as a double, while getItensNotaFiscalTransfLacre reads
      // QTDE_ITEM back with getInt.
      pstmt.setDouble(5, chk.getCheckIn());
      pstmt.setInt(6, v.getNumeroVolume());
      pstmt.setInt(7, v.getCodigoLacre());
      pstmt.execute();
      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;
    } catch (SQLException ex) {
      throw new RetornoException("Erro ao adicionar checkout temporario", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Upserts the staging row keyed on filial, volume, product and seal. A matched row has QTDE_ITEM
   * replaced, not added to, and keeps its original CD_CTR. The freshly computed cdCtr is used only
   * on insert. For example, staging 3 and then 5 leaves 5.
   */
  public Resultado upsertCheckinItensVolumeTemp(Volume v, CheckOutItem chk) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    int cdCtr = nextCodItem();

    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("MERGE INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP AS TARGET ");
      sql.append("USING (SELECT ? AS CD_EMP, ? AS CD_FILIAL, ? AS CD_CTR, ? AS CD_PROD, ? AS QTDE_ITEM, ? AS NR_VOLUME, ? AS CD_LACRE) AS SOURCE ");
      sql.append("ON (TARGET.CD_FILIAL = SOURCE.CD_FILIAL AND ");
      sql.append("     TARGET.NR_VOLUME = SOURCE.NR_VOLUME AND ");
      sql.append("     TARGET.CD_PROD = SOURCE.CD_PROD AND ");
      sql.append("     TARGET.CD_LACRE = SOURCE.CD_LACRE) ");
      sql.append("WHEN MATCHED THEN ");
      sql.append("    UPDATE SET QTDE_ITEM = SOURCE.QTDE_ITEM ");
      sql.append("WHEN NOT MATCHED THEN ");
      sql.append("    INSERT (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) ");
      // SQL Server requires a MERGE statement to end with a semicolon.
      sql.append("    VALUES (SOURCE.CD_EMP, SOURCE.CD_FILIAL, SOURCE.CD_CTR, SOURCE.CD_PROD, SOURCE.QTDE_ITEM, SOURCE.NR_VOLUME, SOURCE.CD_LACRE);");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1); // CD_EMP
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, cdCtr);
      pstmt.setInt(4, chk.getCdProd());
      pstmt.setDouble(5, chk.getCheckIn());
      pstmt.setInt(6, v.getNumeroVolume());
      pstmt.setInt(7, v.getCodigoLacre());

      pstmt.executeUpdate();

      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;
    } catch (SQLException ex) {
      throw new RetornoException("Erro ao realizar upsert no checkin temporário", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * True when a check-in header already exists for this filial, control and seal. The volume
   * number is not part of the match.
   */
  public boolean ValidaNotaLacreTransf(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;

    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT CD_EMP FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
      sql.append("WHERE  CD_EMP = 1 AND    CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, v.getCdFilialOrig());
      pstmt.setInt(2, v.getCdCtr());
      pstmt.setInt(3, v.getCodigoLacre());

      resultSet = pstmt.executeQuery();

      if (!resultSet.next()) {
        return false;
      }

      return true;
    } catch (SQLException ex) {
      String msg = "Erro ao capturar nota fiscal";
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Records the volume as checked in. No existence check is made here. existeVolumeCheckin tests
   * the same filial, control and seal key.
   */
  public Resultado GravarVolumeCheckin(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
      sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CD_LACRE, NR_VOLUME) ");
      sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, v.getCdCtr());
      pstmt.setInt(4, v.getCdUsu());
      pstmt.setInt(5, v.getCodigoLacre());
      pstmt.setInt(6, v.getNumeroVolume());
      pstmt.execute();
      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;

    } catch (SQLException ex) {
      throw new RetornoException(
          "Erro ao gravar nota fiscal de transferência", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Same key as ValidaNotaLacreTransf, with CD_EMP bound as a parameter set to 1.
   */
  public boolean existeVolumeCheckin(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT * FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
      sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, v.getCdCtr());
      pstmt.setInt(4, v.getCodigoLacre());
      resultSet = pstmt.executeQuery();

      return resultSet.next();

    } catch (SQLException ex) {
      throw new RetornoException(
          "Erro ao gravar nota fiscal de transferência", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Same columns and values as GravarVolumeCheckin, written to the not-checked-in table.
   */
  public Resultado GravarVolumeNaoCheckin(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA ");
      sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CD_LACRE, NR_VOLUME) ");
      sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, v.getCdCtr());
      pstmt.setInt(4, v.getCdUsu());
      pstmt.setInt(5, v.getCodigoLacre());
      pstmt.setInt(6, v.getNumeroVolume());
      pstmt.execute();
      Resultado resultado = new Resultado();
      resultado.setSucesso(true);
      return resultado;

    } catch (SQLException ex) {
      throw new RetornoException(
              "Erro ao gravar nota fiscal de transferência", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  /**
   * Mirrors existeVolumeCheckin against the not-checked-in table.
   */
  public boolean existeVolumeNaoCheckin(Volume v) throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();

      StringBuilder sql = new StringBuilder();
      sql.append("SELECT * FROM EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA ");
      sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");

      pstmt = connection.prepareStatement(sql.toString());
      pstmt.setInt(1, 1);
      pstmt.setInt(2, v.getCdFilialOrig());
      pstmt.setInt(3, v.getCdCtr());
      pstmt.setInt(4, v.getCodigoLacre());
      resultSet = pstmt.executeQuery();

      return resultSet.next();

    } catch (SQLException ex) {
      throw new RetornoException(
              "Erro ao gravar nota fiscal de transferência", ex);
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

  // Next CD_CTR for the temporary check-in table; 0 when the query fails.
  public int nextCodItem() throws RetornoException {
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
      Connection connection = this.conexao.getConexaoPrincipal();
      StringBuffer sql = new StringBuffer();
      sql.append(
              " SELECT coalesce( Max(CD_CTR), 0) + 1 as ultcod FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP ");
      pstmt = connection.prepareStatement(sql.toString());
      resultSet = pstmt.executeQuery();
      // Takes the maximum over the whole table, unfiltered by company or filial, plus one.
      // COALESCE makes an empty table yield 1. For example, a maximum of 41 gives 42.
      int cod = resultSet.next() ? resultSet.getInt("ultcod") : 1;
      return cod;

    } catch (SQLException e) {
      return 0;
    } finally {
      super.fecharCursores(resultSet, pstmt);
    }
  }

}
