/*
 * Holds one boleto of a PagamentoDuplicata: four strings and two dates, all null until set, each
 * with a plain getter and setter and no checks.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.util.Date;

/**
 * Boleto de um pagamento em duplicata.
 */
public class PagamentoDuplicataBoleto {

    /**
     * Kept apart from the owning PagamentoDuplicata's own adquirente. Nothing copies one into the
     * other.
     */
    private String adquirente;
    private String nossoNumero;
    private String numeroDocumento;
    private String codigoBarras;
    /**
     * Both Date objects are stored and returned by reference, so changing one through a getter
     * changes this boleto. No order between dtCad and dtVencto is enforced.
     */
    private Date dtCad;
    private Date dtVencto;

    public String getAdquirente() {
        return adquirente;
    }

    public void setAdquirente(String adquirente) {
        this.adquirente = adquirente;
    }

    public String getNossoNumero() {
        return nossoNumero;
    }

    public void setNossoNumero(String nossoNumero) {
        this.nossoNumero = nossoNumero;
    }

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtVencto() {
        return dtVencto;
    }

    public void setDtVencto(Date dtVencto) {
        this.dtVencto = dtVencto;
    }
}
