/*
 * Stores a sales order header in EST_PED_VD and then hands its items to PedidoVendaItemDao, all
 * over the connection's main connection. add runs one SQL batch that picks the next order number
 * for the company and branch, inserts the header and selects that number back. It then copies the
 * number onto every item before the items and their lots are written. When Utils.saveXml is set,
 * setXml serializes the whole order, which now carries its number, and stores it on the same row.
 * JDBC failures come out as RetornoException.
 */
package br.zenrotec.nfe.persistencia.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.write.PedidoVenda;
import br.zenrotec.nfe.entidades.write.PedidoVendaItem;
import br.zenrotec.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PedidoVendaDao extends ObjetoDAO {

    public PedidoVendaDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Updates only the XML column of the row keyed by company, branch and order number, with the
     * emitter's code as branch just as in add. It must run after add has stored the row and set
     * cdPed. If no row matches, the UPDATE changes nothing and raises no error.
     */
    private void setXml(PedidoVenda pv) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE [EST_PED_VD] SET [XML_PEDIDO] = ? ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?;");

            pstmt = connection.prepareStatement(sql.toString());
            // The XML reflects the object's current state, so it holds the new cdPed and the
            // formatted obsNf1. The object still contains '{nrPed}' unreplaced, because that
            // substitution happens only in SQL.
            pstmt.setString(1, XmlParser.toXml(pv));
            pstmt.setInt(2, pv.getCdEmp());
            pstmt.setInt(3, pv.getEmitente().getCodigo());
            pstmt.setInt(4, pv.getCdPed());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao vincular xml do pedido", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Writes the header, then the items and lots, then optionally the XML, one step after another
     * on the main connection. Nothing here commits or rolls back, so whether a failed item insert
     * leaves the header behind depends on how the caller handles the transaction.
     */
    public void add(PedidoVenda pv) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Built with the same conexao, so the item and lot inserts go through the same main
        // connection as the header.
        PedidoVendaItemDao itemDao = new PedidoVendaItemDao(conexao);

        try {

            Connection connection = conexao.getConexaoPrincipal();
            // Read before any SQL runs. A null transport holder or transport person throws
            // NullPointerException, which the SQLException handler does not catch.
            Pessoa transportadora = pv.getTransportadora().getTransportadora();

            // The next order number per company and branch is computed in SQL and returned by the final SELECT
            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT; ");
            sql.append("DECLARE @CD_FILIAL INT; ");
            sql.append("DECLARE @CD_PED INT; ");
            // Parameters 1 and 2 fill these variables, so the INSERT's own placeholders start at
            // index 3 with CD_CLI, and each later parameter index is the column's position in the
            // list minus one.
            sql.append("SET @CD_EMP = ?; ");
            sql.append("SET @CD_FILIAL = ?; ");
            // Next number is the highest for this company and branch plus one: with 41 as the
            // highest it becomes 42, and with no rows MAX is NULL and it becomes 1. The range
            // stays locked until the transaction ends, so a concurrent order waits for this one.
            sql.append("SET @CD_PED = COALESCE((SELECT COALESCE(MAX(CD_PED), 0) + 1 FROM EST_PED_VD WITH (UPDLOCK, HOLDLOCK) WHERE CD_EMP = @CD_EMP AND CD_FILIAL = @CD_FILIAL) , 1) ");
            sql.append("INSERT INTO [dbo].[EST_PED_VD] ");
            sql.append("            ([CD_EMP] ");
            sql.append("             ,[CD_FILIAL] ");
            sql.append("             ,[CD_PED] ");
            sql.append("             ,[CD_CLI] ");
            sql.append("             ,[CD_VEND] ");
            sql.append("             ,[CD_NT_MOV] ");
            sql.append("             ,[DT_EMI_PED] ");
            sql.append("             ,[VLR_TOT_PED] ");
            sql.append("             ,[CD_COND_PGTO] ");
            sql.append("             ,[NM_COMPRADOR] ");
            sql.append("             ,[NM_TRANSP] ");
            sql.append("             ,[FRETE] ");
            sql.append("             ,[OBS] ");
            sql.append("             ,[CD_USU] ");
            sql.append("             ,[STS_PED] ");
            sql.append("             ,[DT_FAT] ");
            sql.append("             ,[VLR_TOT_PROD] ");
            sql.append("             ,[VLR_DESC] ");
            sql.append("             ,[DT_VALID] ");
            sql.append("             ,[DT_CAD] ");
            sql.append("             ,[TP_BX] ");
            sql.append("             ,[HORA_CAD] ");
            sql.append("             ,[TP_PED] ");
            sql.append("             ,[VLR_FRETE] ");
            sql.append("             ,[OBS_NF1] ");
            sql.append("             ,[OBS_NF2] ");
            sql.append("             ,[PRZ_ENTRG] ");
            sql.append("             ,[PRZ_VLD] ");
            sql.append("             ,[COB] ");
            sql.append("             ,[QT_VOL] ");
            sql.append("             ,[DT_GRAVACAO] ");
            sql.append("             ,[BLOQ_FATURAMENTO] ");
            sql.append("             ,[VLR_ICMS_SUBS] ");
            sql.append("             ,[VLR_ICMS_RETIDO] ");
            sql.append("             ,[VLR_OUTROS_IT] ");
            sql.append("             ,[FLAG_VALID_TRIB] ");
            sql.append("             ,[FLAG_REALIZAR_FAT] ");
            sql.append("             ,[CD_TRANSP] ");
            sql.append("             ,[CGC_CPF_TRANSP] ");
            sql.append("             ,[ENDE_TRANSP] ");
            sql.append("             ,[DS_CID_TRANSP] ");
            sql.append("             ,[UF_TRANSP] ");
            sql.append("             ,[INSC_EST_TRANSP] ");
            sql.append("             ,[OBS_NF9] ");
            sql.append("             ,[EMAIL_TRANSP] ");
            sql.append("             ,[PESO_VOL] ");
            sql.append("             ,[PESO_LIQ_VOL] ");
            sql.append("             ,[APLICATIVO] ");
            sql.append("             ,[VERSAO_APLICATIVO]) ");
            sql.append("VALUES      (@CD_EMP,@CD_FILIAL,@CD_PED,?,?,?,?,?,?,?,?,");
            // The REPLACE wraps the OBS_NF1 value, parameter 24. Every '{nrPed}' in it becomes the
            // new order number, so 'Ped {nrPed}' with number 42 is stored as 'Ped 42'.
            sql.append("             ?,?,?,?,?,?,?,?,?,?,?,?,?,REPLACE(?, '{nrPed}', @CD_PED),?,?,?,?,?,?,?,?,");
            sql.append("             ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); ");
            // Returns the chosen number as a one-row result, which is why the batch runs with
            // executeQuery rather than executeUpdate.
            sql.append(" SELECT @CD_PED AS CD_PED; ");

            // obsNf1 serves as a format template: the first placeholder receives dsRota and the
            // second the customer code, so a literal percent sign in it must be written as %%. The
            // formatted text replaces the template on pv, and '{nrPed}' passes through formatting
            // untouched so SQL can fill it.
            pv.setObsNf1(String.format(pv.getObsNf1(), pv.getDsRota(), pv.getDestinatario().getCodigo()));

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pv.getCdEmp());
            pstmt.setInt(2, pv.getEmitente().getCodigo());
            pstmt.setInt(3, pv.getDestinatario().getCodigo());
            pstmt.setInt(4, pv.getCdVend());
            pstmt.setInt(5, pv.getMovimentoOperacao().getCdMovOp());
            pstmt.setDate(6, super.toSqlDate(pv.getDtEmiPed()));
            pstmt.setBigDecimal(7, pv.getVlrTotPed());
            pstmt.setInt(8, pv.getCdCondPgto());
            pstmt.setString(9, pv.getNmComprador());
            pstmt.setString(10, transportadora.getRazaoSocial());
            pstmt.setInt(11, pv.getFrete());

            pstmt.setString(12, pv.getObs());
            pstmt.setInt(13, pv.getCdUsu());
            // Status and type are stored as enum ordinals, so reordering or inserting constants in
            // those enums changes what stored numbers mean.
            pstmt.setInt(14, pv.getStsPed().ordinal());
            pstmt.setDate(15, super.toSqlDate(pv.getDtFat()));
            pstmt.setBigDecimal(16, pv.getVlrTotProd());
            pstmt.setBigDecimal(17, pv.getVlrDesc());
            pstmt.setDate(18, super.toSqlDate(pv.getDtValid()));
            pstmt.setDate(19, super.toSqlDate(pv.getDtCad()));
            pstmt.setInt(20, pv.getTpBx());

            pstmt.setTimestamp(21, super.toTimestamp(pv.getHoraCad()));
            pstmt.setInt(22, pv.getTpPed().ordinal());
            pstmt.setBigDecimal(23, pv.getVlrFrete());
            pstmt.setString(24, pv.getObsNf1());
            pstmt.setString(25, pv.getObsNf2());
            pstmt.setInt(26, pv.getPrzEntrg());
            pstmt.setInt(27, pv.getPrzVld());
            pstmt.setInt(28, pv.getCob());
            pstmt.setBigDecimal(29, pv.getQtVol());

            // DT_GRAVACAO takes its time from the base class's getDateDBTIME, not from any order
            // field.
            pstmt.setTimestamp(30, super.toTimestamp(super.getDateDBTIME()));
            pstmt.setInt(31, pv.getBloqFaturamento());
            pstmt.setBigDecimal(32, pv.getVlrIcmsSubs());
            pstmt.setBigDecimal(33, pv.getVlrIcmsRetido());
            pstmt.setBigDecimal(34, pv.getVlrOutrosIt());
            // FLAG_VALID_TRIB is bound as a JDBC boolean, while FLAG_REALIZAR_FAT is bound as the
            // integer 1 or 0.
            pstmt.setBoolean(35, pv.isFlagValidTrib());
            pstmt.setInt(36, pv.isFlagRealizarFat() ? 1 : 0);
            pstmt.setInt(37, transportadora.getCodigo());
            pstmt.setString(38, transportadora.getCnpj());

            pstmt.setString(39, transportadora.getEndereco());
            pstmt.setString(40, transportadora.getCidade());
            pstmt.setString(41, transportadora.getUf());
            pstmt.setString(42, transportadora.getInscEstadual());
            pstmt.setString(43, pv.getObsNf9());
            pstmt.setString(44, transportadora.getEmail());
            pstmt.setBigDecimal(45, pv.getPesoVol());
            pstmt.setBigDecimal(46, pv.getPesoLiqVol());
            pstmt.setString(47, pv.getAplicativo());
            pstmt.setString(48, pv.getVersaoAplicativo());
            resultSet = pstmt.executeQuery();

            // If the batch yields no row, cdPed keeps whatever value pv already had, and the items
            // below receive that value.
            if (resultSet.next()) {
                pv.setCdPed(resultSet.getInt("CD_PED"));
            }

            // The header row is written before the items; each item row takes CD_PED from the item
            // itself, so the number read back above is set on every item first.
            for (PedidoVendaItem item : pv.getPedidoItens()) {
                item.setCdPed(pv.getCdPed());
            }
            itemDao.add(pv.getPedidoItens());

            // A global switch. When it is off, XML_PEDIDO keeps whatever the INSERT left, since
            // that column is not in its list.
            if (Utils.saveXml) {
                setXml(pv);
            }

        } catch (SQLException ex) {
            // Wraps any JDBC error from the header batch, the item insert being a separate
            // RetornoException path.
            throw new RetornoException("erro ao gravar pedido", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
