package br.zenrotec.util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Utilitários comuns.
 */
public final class Utils {

    /** Datas como yyyyMMdd. */
    public static final ThreadLocal<SimpleDateFormat> df_YYYYMMDD = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMdd"));

    /** Datas como dd/MM/yyyy. */
    public static final ThreadLocal<SimpleDateFormat> formatoDataSimples = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy"));

    /** Valores com duas casas e separador de milhar. */
    public static final ThreadLocal<DecimalFormat> formatoNR = ThreadLocal.withInitial(() -> new DecimalFormat("#,##0.00"));

    /** Horas como HH:mm:ss. */
    public static final ThreadLocal<SimpleDateFormat> formatoHoraSimples = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));

    /** Se os documentos gravados também guardam o seu XML. */
    public static boolean saveXml = false;

    private Utils() {
    }

    /** O número com zeros à esquerda até o tamanho: (3, 60) dá "060". */
    public static String padLeft(int tamanho, int valor) {
        return String.format("%0" + tamanho + "d", valor);
    }

    /**
     * Nome em camel case de um nome separado: ("CD_CHAVE_X", "_") dá "cdChaveX".
     */
    public static String getCamelCase(String nome, String separador) {
        StringBuilder sb = new StringBuilder();
        for (String parte : nome.toLowerCase().split(java.util.regex.Pattern.quote(separador))) {
            if (parte.isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? parte : Character.toUpperCase(parte.charAt(0)) + parte.substring(1));
        }
        return sb.toString();
    }

    /**
     * O setter público do campo na classe: ("cdFilial", X.class, int.class) dá X.setCdFilial(int).
     */
    public static Method getSetMetodo(String campo, Class<?> classe, Class<?> tipo) throws NoSuchMethodException {
        return classe.getMethod("set" + Character.toUpperCase(campo.charAt(0)) + campo.substring(1), tipo);
    }

    /**
     * O texto convertido para o tipo: números, BigDecimal, booleano ("1", "S", "SIM" ou "true") ou
     * o próprio texto.
     */
    public static Object cast(Class<?> tipo, String valor) {
        String v = valor.trim();
        if (tipo == int.class || tipo == Integer.class) {
            return Integer.valueOf(v);
        }
        if (tipo == long.class || tipo == Long.class) {
            return Long.valueOf(v);
        }
        if (tipo == double.class || tipo == Double.class) {
            return Double.valueOf(v);
        }
        if (tipo == BigDecimal.class) {
            return new BigDecimal(v);
        }
        if (tipo == boolean.class || tipo == Boolean.class) {
            return v.equals("1") || v.equalsIgnoreCase("S") || v.equalsIgnoreCase("SIM") || v.equalsIgnoreCase("true");
        }
        return valor;
    }
}
