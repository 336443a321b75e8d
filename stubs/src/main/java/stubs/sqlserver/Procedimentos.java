package stubs.sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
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
}
