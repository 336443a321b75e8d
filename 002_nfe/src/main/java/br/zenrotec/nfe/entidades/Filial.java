/*
 * Plain holder for one branch row: its identity, names, CNPJ and address text, sale discount
 * settings, and user name and password fields for external services. Getters and setters pass
 * values through unchanged, with no checks, and fields start at their Java defaults.
 */
package br.zenrotec.nfe.entidades;

/**
 * Filial da empresa (PRC_FILIAL).
 */
public class Filial {

    /**
     * The branch is known by cdEmp and cdFilial together, which is how ProdutoDao's lookups by
     * company and filial use them.
     */
    private int cdEmp;
    private int cdFilial;
    private String nomeFantasia;
    private String rzFilial;
    private String cnpj;
    private String endFililal;
    /**
     * Held as plain strings and handed out by the getters exactly as stored.
     */
    private String senhaUsuFarmaciaPopular;
    private String nmUsuFarmaciaPopular;
    /**
     * flagDescVlr, vlrVendDesc and percDescVenda are independent fields, and nothing in the class
     * ties the flag to either value.
     */
    private boolean flagDescVlr;
    /**
     * Money and percentages here are double, unlike the BigDecimal values of Item, so they carry
     * binary floating-point rounding (0.1 is not exact).
     */
    private double vlrVendDesc;
    private double percDescVenda;
    private String cnpjFarmaciaPopular;
    /**
     * An int rather than a boolean, so any stored number comes through unchanged.
     */
    private int blqDescPgtoPrazo;
    private String senhaUsuPharmaLink;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public void setNomeFantasia(String nomeFantasia) {
        this.nomeFantasia = nomeFantasia;
    }

    public String getRzFilial() {
        return rzFilial;
    }

    public void setRzFilial(String rzFilial) {
        this.rzFilial = rzFilial;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    /**
     * The spelling endFililal is what the getter and setter expose, so a property-based mapping
     * such as XmlParser also names it endFililal.
     */
    public String getEndFililal() {
        return endFililal;
    }

    public void setEndFililal(String endFililal) {
        this.endFililal = endFililal;
    }

    public String getSenhaUsuFarmaciaPopular() {
        return senhaUsuFarmaciaPopular;
    }

    public void setSenhaUsuFarmaciaPopular(String senhaUsuFarmaciaPopular) {
        this.senhaUsuFarmaciaPopular = senhaUsuFarmaciaPopular;
    }

    public String getNmUsuFarmaciaPopular() {
        return nmUsuFarmaciaPopular;
    }

    public void setNmUsuFarmaciaPopular(String nmUsuFarmaciaPopular) {
        this.nmUsuFarmaciaPopular = nmUsuFarmaciaPopular;
    }

    public boolean isFlagDescVlr() {
        return flagDescVlr;
    }

    public void setFlagDescVlr(boolean flagDescVlr) {
        this.flagDescVlr = flagDescVlr;
    }

    public double getVlrVendDesc() {
        return vlrVendDesc;
    }

    public void setVlrVendDesc(double vlrVendDesc) {
        this.vlrVendDesc = vlrVendDesc;
    }

    public double getPercDescVenda() {
        return percDescVenda;
    }

    public void setPercDescVenda(double percDescVenda) {
        this.percDescVenda = percDescVenda;
    }

    public String getCnpjFarmaciaPopular() {
        return cnpjFarmaciaPopular;
    }

    public void setCnpjFarmaciaPopular(String cnpjFarmaciaPopular) {
        this.cnpjFarmaciaPopular = cnpjFarmaciaPopular;
    }

    public int getBlqDescPgtoPrazo() {
        return blqDescPgtoPrazo;
    }

    public void setBlqDescPgtoPrazo(int blqDescPgtoPrazo) {
        this.blqDescPgtoPrazo = blqDescPgtoPrazo;
    }

    public String getSenhaUsuPharmaLink() {
        return senhaUsuPharmaLink;
    }

    public void setSenhaUsuPharmaLink(String senhaUsuPharmaLink) {
        this.senhaUsuPharmaLink = senhaUsuPharmaLink;
    }
}
