/*
 * Groups, for one cdEmp and cdFilial, a list of payment documents and a collection of
 * DebitoCredito faturas, with no logic linking the two.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Collection;
import java.util.List;

/**
 * Contas a pagar de uma nota de entrada: os documentos e as faturas.
 */
public class Pagamento {

    private int cdEmp;
    private int cdFilial;
    /**
     * Null until set. The setter and getter pass the caller's list reference through, so changes
     * to that list show here.
     */
    private List<DocumentoPagementoRecebimento> documentos;
    /**
     * Also null until set and held by reference.
     */
    private Collection<DebitoCredito> faturas;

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

    public List<DocumentoPagementoRecebimento> getDocumentos() {
        return documentos;
    }

    public void setDocumentos(List<DocumentoPagementoRecebimento> documentos) {
        this.documentos = documentos;
    }

    public Collection<DebitoCredito> getFaturas() {
        return faturas;
    }

    public void setFaturas(Collection<DebitoCredito> faturas) {
        this.faturas = faturas;
    }
}
