package br.zenrotec.util;

/**
 * Validação de CPF (11 dígitos) e CNPJ (14 dígitos) pelos dígitos verificadores; a pontuação é
 * ignorada.
 */
public final class CNP {

    private CNP() {
    }

    public static boolean isValid(String cpfCnpj) {
        String numero = cpfCnpj == null ? "" : cpfCnpj.replaceAll("\\D", "");
        if ((numero.length() != 11 && numero.length() != 14) || numero.chars().distinct().count() == 1) {
            return false;
        }
        int tamanho = numero.length() - 2;
        return numero.endsWith("" + digito(numero, tamanho) + digito(numero, tamanho + 1));
    }

    /** O dígito verificador dos primeiros dígitos: pesos de 2 a 9 (CNPJ) ou crescentes (CPF) da direita. */
    private static int digito(String numero, int tamanho) {
        int soma = 0;
        for (int i = 0; i < tamanho; i++) {
            int peso = tamanho + 1 - i;
            if (numero.length() == 14) {
                peso = (tamanho - 1 - i) % 8 + 2;
            }
            soma += (numero.charAt(i) - '0') * peso;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
