package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Tributação de um item (EST_TRIB).
 */
public class Tributacao {

    private int cdTrib;
    private String cdTribFc;
    private ParametroImposto paramImposto;
    private int cdProd;
    private int icms;
    private int subsTrib;
    private int icmsRd;
    private int subsTribAnt;
    private int isento;
    private boolean tribForn;
    private boolean flagCtrlIcmsStRet;

    public Tributacao() {
    }

    public Tributacao(int cdTrib) {
        this.cdTrib = cdTrib;
    }

    /** A tributação pelo código da situação tributária (CD_TRIB_FC), com três dígitos. */
    public Tributacao(String cdTribFc) {
        this.cdTribFc = cdTribFc;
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

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public int getIcms() {
        return icms;
    }

    public void setIcms(int icms) {
        this.icms = icms;
    }

    public int getSubsTrib() {
        return subsTrib;
    }

    public void setSubsTrib(int subsTrib) {
        this.subsTrib = subsTrib;
    }

    public int getIcmsRd() {
        return icmsRd;
    }

    public void setIcmsRd(int icmsRd) {
        this.icmsRd = icmsRd;
    }

    public int getSubsTribAnt() {
        return subsTribAnt;
    }

    public void setSubsTribAnt(int subsTribAnt) {
        this.subsTribAnt = subsTribAnt;
    }

    public int getIsento() {
        return isento;
    }

    public void setIsento(int isento) {
        this.isento = isento;
    }

    public boolean isTribForn() {
        return tribForn;
    }

    public void setTribForn(boolean tribForn) {
        this.tribForn = tribForn;
    }

    public boolean isFlagCtrlIcmsStRet() {
        return flagCtrlIcmsStRet;
    }

    public void setFlagCtrlIcmsStRet(boolean flagCtrlIcmsStRet) {
        this.flagCtrlIcmsStRet = flagCtrlIcmsStRet;
    }

    /**
     * Duas tributações são iguais quando têm a mesma situação tributária (CD_TRIB_FC), ou, quando
     * uma não a tem, o mesmo código: a do item da nota é procurada por um dos dois.
     */
    @Override
    public boolean equals(Object outro) {
        if (!(outro instanceof Tributacao)) {
            return false;
        }
        Tributacao t = (Tributacao) outro;
        return cdTribFc != null && t.cdTribFc != null ? cdTribFc.equals(t.cdTribFc) : cdTrib == t.cdTrib;
    }

    /** Constante: tributações iguais podem diferir num dos dois códigos. */
    @Override
    public int hashCode() {
        return 1;
    }
}
