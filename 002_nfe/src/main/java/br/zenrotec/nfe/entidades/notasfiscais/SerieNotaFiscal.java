/*
 * Holds a note series with an int key and two strings. PendenciaEntrada refers to one of these for
 * each pending entry.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

/**
 * Série de nota fiscal (EST_NF_SERIE).
 */
public class SerieNotaFiscal {

    private int cdNfSerie;
    private String espc;
    /**
     * serie is a String, so a value such as "001" keeps its leading zeros.
     */
    private String serie;

    public int getCdNfSerie() {
        return cdNfSerie;
    }

    public void setCdNfSerie(int cdNfSerie) {
        this.cdNfSerie = cdNfSerie;
    }

    public String getEspc() {
        return espc;
    }

    public void setEspc(String espc) {
        this.espc = espc;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }
}
