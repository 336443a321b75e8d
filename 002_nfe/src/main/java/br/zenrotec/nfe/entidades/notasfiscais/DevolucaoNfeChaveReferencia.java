/*
 * Identifies a reference document by a final cdEmp and cdFilial plus settable fields; equals and
 * hashCode both use the same six fields and leave cdNf out, so equal objects always share a hash.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Objects;

/**
 * Documento de referência de uma devolução: a chave da NF-e ou o cupom (ECF, caixa e modelo);
 * duas referências com os mesmos dados são iguais.
 */
public class DevolucaoNfeChaveReferencia {

    private final int cdEmp;
    private final int cdFilial;
    private String nrAutorizador;
    private int nrEcf;
    private int cdCx;
    private String modelo;
    private int cdNf;

    public DevolucaoNfeChaveReferencia(int cdEmp, int cdFilial) {
        this.cdEmp = cdEmp;
        this.cdFilial = cdFilial;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    @Override
    public boolean equals(Object outro) {
        // instanceof is also false for null, so equals(null) returns false without a separate
        // check.
        if (!(outro instanceof DevolucaoNfeChaveReferencia)) {
            return false;
        }
        DevolucaoNfeChaveReferencia r = (DevolucaoNfeChaveReferencia) outro;
        // cdNf is not compared: two references with cdEmp 1, cdFilial 2, nrEcf 3, cdCx 4 and equal
        // strings, one with cdNf 10 and one with cdNf 20, are equal.
        return cdEmp == r.cdEmp && cdFilial == r.cdFilial && nrEcf == r.nrEcf && cdCx == r.cdCx
                && Objects.equals(nrAutorizador, r.nrAutorizador) && Objects.equals(modelo, r.modelo);
    }

    @Override
    public int hashCode() {
        // Changing nrAutorizador, nrEcf, cdCx or modelo through a setter after storing the object
        // in a HashSet or as a HashMap key changes this hash, so the stored entry is no longer
        // found.
        return Objects.hash(cdEmp, cdFilial, nrAutorizador, nrEcf, cdCx, modelo);
    }

    public String getNrAutorizador() {
        return nrAutorizador;
    }

    public void setNrAutorizador(String nrAutorizador) {
        this.nrAutorizador = nrAutorizador;
    }

    public int getNrEcf() {
        return nrEcf;
    }

    public void setNrEcf(int nrEcf) {
        this.nrEcf = nrEcf;
    }

    public int getCdCx() {
        return cdCx;
    }

    public void setCdCx(int cdCx) {
        this.cdCx = cdCx;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }
}
