/*
 * Holds five int codes, cdFilialOrig, codigoLacre, numeroVolume, cdCtr and cdUsu, each 0 until its
 * setter runs; there is no constructor argument or validation, so 0 is also accepted as a set
 * value.
 */
package br.zenrotec.nfe.entidades;

/**
 * Volume (lacre) de uma transferência.
 */
public class Volume {

    private int cdFilialOrig;
    /**
     * codigoLacre and numeroVolume are ints, so leading zeros are not kept and values beyond the
     * int range cannot be stored.
     */
    private int codigoLacre;
    private int numeroVolume;
    private int cdCtr;
    private int cdUsu;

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

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }
}
