/*
 * Mutable holder for one company, with the single Filial being looked at and its ParEmpresa
 * parameters. It has plain getters and setters with no checks, so every field keeps its Java
 * default (0, false or null) until set.
 */
package br.zenrotec.nfe.entidades;

/**
 * Empresa (PRC_EMP) com a filial consultada e os seus parâmetros.
 */
public class Empresa {

    private int cdEmp;
    private String nmFant;
    private String rzEmp;
    private String ufEmpresa;
    /**
     * Holds one branch, the one consulted, not all of the company's branches; null until set.
     */
    private Filial filial;
    private boolean flagTransfOrc;
    /**
     * Kept as int, unlike the boolean flagTransfOrc, so the stored number reaches callers
     * unchanged.
     */
    private int flagNumrCartaoFidelidade;
    private int descontoVerbaEmPrecoDeOferta;
    /**
     * Null until a caller sets it; getParEmpresa does not load it.
     */
    private ParEmpresa parEmpresa;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public String getNmFant() {
        return nmFant;
    }

    public void setNmFant(String nmFant) {
        this.nmFant = nmFant;
    }

    public String getRzEmp() {
        return rzEmp;
    }

    public void setRzEmp(String rzEmp) {
        this.rzEmp = rzEmp;
    }

    /**
     * The UF is kept as a plain string, and nothing checks its form.
     */
    public String getUfEmpresa() {
        return ufEmpresa;
    }

    public void setUfEmpresa(String ufEmpresa) {
        this.ufEmpresa = ufEmpresa;
    }

    public Filial getFilial() {
        return filial;
    }

    public void setFilial(Filial filial) {
        this.filial = filial;
    }

    public boolean isFlagTransfOrc() {
        return flagTransfOrc;
    }

    public void setFlagTransfOrc(boolean flagTransfOrc) {
        this.flagTransfOrc = flagTransfOrc;
    }

    public int getFlagNumrCartaoFidelidade() {
        return flagNumrCartaoFidelidade;
    }

    public void setFlagNumrCartaoFidelidade(int flagNumrCartaoFidelidade) {
        this.flagNumrCartaoFidelidade = flagNumrCartaoFidelidade;
    }

    public int getDescontoVerbaEmPrecoDeOferta() {
        return descontoVerbaEmPrecoDeOferta;
    }

    public void setDescontoVerbaEmPrecoDeOferta(int descontoVerbaEmPrecoDeOferta) {
        this.descontoVerbaEmPrecoDeOferta = descontoVerbaEmPrecoDeOferta;
    }

    public ParEmpresa getParEmpresa() {
        return parEmpresa;
    }

    public void setParEmpresa(ParEmpresa parEmpresa) {
        this.parEmpresa = parEmpresa;
    }
}
