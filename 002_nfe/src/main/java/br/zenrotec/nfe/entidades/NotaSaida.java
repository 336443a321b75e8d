/*
 * Carries three int codes, cdPed, cdVend and cdConvPgto, each reading 0 until its setter runs; the
 * class has only the default constructor, so nothing here forces any of them to be set.
 */
package br.zenrotec.nfe.entidades;

/**
 * Dados de saída da nota fiscal.
 */
public class NotaSaida {

    private int cdPed;
    private int cdVend;
    private int cdConvPgto;

    public int getCdPed() {
        return cdPed;
    }

    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;
    }

    public int getCdVend() {
        return cdVend;
    }

    public void setCdVend(int cdVend) {
        this.cdVend = cdVend;
    }

    public int getCdConvPgto() {
        return cdConvPgto;
    }

    public void setCdConvPgto(int cdConvPgto) {
        this.cdConvPgto = cdConvPgto;
    }
}
