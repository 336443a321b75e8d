package br.zenrotec.nfe.entidades;

/**
 * Volume (lacre) de uma transferência.
 */
public class Volume {

    private int cdFilialOrig;
    private int codigoLacre;
    private int numeroVolume;

    public int getCdFilialOrig() {
        return cdFilialOrig;
    }

    public void setCdFilialOrig(int cdFilialOrig) {
        this.cdFilialOrig = cdFilialOrig;
    }

    public int getCodigoLacre() {
        return codigoLacre;
    }

    public void setCodigoLacre(int codigoLacre) {
        this.codigoLacre = codigoLacre;
    }

    public int getNumeroVolume() {
        return numeroVolume;
    }

    public void setNumeroVolume(int numeroVolume) {
        this.numeroVolume = numeroVolume;
    }
}
