package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Tributação de um item (EST_TRIB).
 */
public class Tributacao {

    private int cdTrib;
    private String cdTribFc;
    private ParametroImposto paramImposto;

    public Tributacao() {
    }

    public Tributacao(int cdTrib) {
        this.cdTrib = cdTrib;
    }

    public int getCdTrib() {
        return cdTrib;
    }

    public void setCdTrib(int cdTrib) {
        this.cdTrib = cdTrib;
    }

    public String getCdTribFc() {
        return cdTribFc;
    }

    public void setCdTribFc(String cdTribFc) {
        this.cdTribFc = cdTribFc;
    }

    public ParametroImposto getParamImposto() {
        return paramImposto;
    }

    public void setParamImposto(ParametroImposto paramImposto) {
        this.paramImposto = paramImposto;
    }
}
