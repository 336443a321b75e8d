package br.zenrotec.nfe.entidades;

/**
 * Parâmetros da empresa: cada campo recebe a chave de PRC_EMP_CONFIG de mesmo nome (CD_CHAVE em camel case).
 */
public class ParEmpresa {

    private String ufMed;

    public String getUfMed() {
        return ufMed;
    }

    public void setUfMed(String ufMed) {
        this.ufMed = ufMed;
    }
}
