package stubs.sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Part of the SQL Server stand-in: the stored procedures and functions that the production
 * server holds and the code calls, written in Java and registered in H2 by procedures.sql. Each
 * does the plain work that its name and its callers imply on the schema's tables.
 */
public final class Procedimentos {

    private Procedimentos() {
    }

    /** P_EST_NF_SAI_CANCELAMENTO(cdEmp, cdFilial, cdNf): marks the exit note cancelled (STS_NF = 1). */
    public static void cancelarSaida(Connection conn, int cdEmp, int cdFilial, int cdNf) throws SQLException {
        cancelar(conn, "EST_NF_SAI", "saída", cdEmp, cdFilial, cdNf);
    }

    /** P_EST_NF_ENT_CANCELAMENTO(cdEmp, cdFilial, cdNf): marks the entry note cancelled (STS_NF = 1). */
    public static void cancelarEntrada(Connection conn, int cdEmp, int cdFilial, int cdNf) throws SQLException {
        cancelar(conn, "EST_NF_ENT", "entrada", cdEmp, cdFilial, cdNf);
    }

    private static void cancelar(Connection conn, String tabela, String tipo, int cdEmp, int cdFilial, int cdNf) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE " + tabela + " SET STS_NF = 1 WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?")) {
            ps.setInt(1, cdEmp);
            ps.setInt(2, cdFilial);
            ps.setInt(3, cdNf);
            if (ps.executeUpdate() == 0) {
                throw new SQLException(String.format("Não foi encontrada a nota fiscal de %s %d da filial %d (empresa %d)", tipo, cdNf, cdFilial, cdEmp),
                        "S0001", 50000);
            }
        }
    }

    /**
     * P_ATUALIZA_SALDO_CONVENIADO(cdCli): recomputes the client's convênio balance
     * (RC_CLI.VLR_SALDO_CONV) as the sum of its open installments (RC_VD_CONV not closed).
     */
    public static void atualizaSaldoConveniado(Connection conn, int cdCli) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE RC_CLI SET VLR_SALDO_CONV = (SELECT COALESCE(SUM(VLR_CONV), 0) FROM RC_VD_CONV "
                + "WHERE CD_CLI = ? AND COALESCE(ST_FECHVD_CONV, 0) = 0) WHERE CD_CLI = ?")) {
            ps.setInt(1, cdCli);
            ps.setInt(2, cdCli);
            ps.executeUpdate();
        }
    }

    /**
     * DBO.GETDATE_FUSO_HORARIO(cdFilial): the server's date and time for a branch. The schema
     * keeps no time zone per branch, so every branch has the server's.
     */
    public static Timestamp getdateFusoHorario(int cdFilial) {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * DBO.F_PAD_STRING(value, char, length, side): the value padded with the char up to the
     * length, on the left for side 0 and on the right otherwise; a longer value stays as it is.
     */
    public static String padString(String valor, String caractere, int tamanho, int lado) {
        if (valor == null || caractere == null || caractere.isEmpty()) {
            return valor;
        }
        StringBuilder preenchimento = new StringBuilder();
        while (valor.length() + preenchimento.length() < tamanho) {
            preenchimento.append(caractere);
        }
        return lado == 0 ? preenchimento + valor : valor + preenchimento;
    }

    /**
     * UFD_VALIDACAO_IMPOSTO_ETAPAS(cdCtr): one row per item of the provisional DANFE in tax
     * validation, ERRO_VALORES_XML_VERSUS_CADASTRO 'SIM' where the ICMS, ICMS-ST or IPI values of
     * the XML (the PROCESSAR view) differ from the ones computed from the registration
     * (EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_IMPOSTO), else 'NAO'.
     */
    public static ResultSet validacaoImpostoEtapas(Connection conn, Integer cdCtr) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT X.CD_CTR, X.CD_CTR_IT, X.CD_PROD, CASE WHEN ");
        String[] colunas = {"VLR_PROD_BASE_ICMS", "VLR_PROD_ICMS", "VLR_PROD_BASE_ST", "VLR_PROD_ICMS_ST", "VLR_PROD_IPI"};
        for (int i = 0; i < colunas.length; i++) {
            sql.append(i > 0 ? " OR " : "").append(String.format("ROUND(COALESCE(X.%1$s, 0), 2) <> ROUND(COALESCE(C.%1$s, 0), 2)", colunas[i]));
        }
        sql.append(" THEN 'SIM' ELSE 'NAO' END AS ERRO_VALORES_XML_VERSUS_CADASTRO ");
        sql.append("FROM V_EST_NF_ENT_DANFE_PROVISORIO_VALIDACAO_IMPOSTO_PROCESSAR X ");
        sql.append("INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS_VALIDACAO_IMPOSTO C ON C.CD_CTR = X.CD_CTR AND C.CD_CTR_IT = X.CD_CTR_IT ");
        sql.append("WHERE X.CD_CTR = ?");
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ps.setObject(1, cdCtr);
        return ps.executeQuery();
    }
}
