/*
 * Plain holder for one automatic billing of a resupply: company, branch and resupply codes, two
 * flags, two counts, a route, a carrier and the sales orders gathered into it. Apart from add,
 * each member only stores or returns a field, with no checks or defaults beyond Java's zero, false
 * and null.
 */
package br.zenrotec.nfe.entidades.write;

import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;

import java.util.Collection;

/**
 * Faturamento automático de um ressuprimento: os pedidos de venda gerados para ele.
 */
public class Faturamento {

    private int cdEmp;
    private int cdFilial;
    private int cdRessuprimento;
    private boolean groupoEcon;
    private boolean ctrLoteFilial;
    private int qtdeItensNf;
    private int qtdeDiasVenctoPre;
    private String dsRota;
    private Transportadora transportadora;
    /**
     * Starts as null; setPedidos must be given a collection before add is called.
     */
    private Collection<PedidoVenda> pedidos;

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

    public int getCdRessuprimento() {
        return cdRessuprimento;
    }

    public void setCdRessuprimento(int cdRessuprimento) {
        this.cdRessuprimento = cdRessuprimento;
    }

    public boolean isGroupoEcon() {
        return groupoEcon;
    }

    public void setGroupoEcon(boolean groupoEcon) {
        this.groupoEcon = groupoEcon;
    }

    public boolean isCtrLoteFilial() {
        return ctrLoteFilial;
    }

    public void setCtrLoteFilial(boolean ctrLoteFilial) {
        this.ctrLoteFilial = ctrLoteFilial;
    }

    public int getQtdeItensNf() {
        return qtdeItensNf;
    }

    public void setQtdeItensNf(int qtdeItensNf) {
        this.qtdeItensNf = qtdeItensNf;
    }

    public int getQtdeDiasVenctoPre() {
        return qtdeDiasVenctoPre;
    }

    public void setQtdeDiasVenctoPre(int qtdeDiasVenctoPre) {
        this.qtdeDiasVenctoPre = qtdeDiasVenctoPre;
    }

    public String getDsRota() {
        return dsRota;
    }

    public void setDsRota(String dsRota) {
        this.dsRota = dsRota;
    }

    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Transportadora transportadora) {
        this.transportadora = transportadora;
    }

    public Collection<PedidoVenda> getPedidos() {
        return pedidos;
    }

    public void setPedidos(Collection<PedidoVenda> pedidos) {
        this.pedidos = pedidos;
    }

    /**
     * Appends to whatever collection setPedidos stored, so the caller's collection grows too; with
     * no collection set, pedidos is null and this throws NullPointerException.
     */
    public void add(PedidoVenda pedidoVenda) {
        pedidos.add(pedidoVenda);
    }
}
