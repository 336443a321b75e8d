/*
 * Holds the transport data of a document: the carrier as a Pessoa, an int tpFrete, volume and
 * plate strings, and a BigDecimal quantity and two weights.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;

/**
 * Transporte do documento: a transportadora.
 */
public class Transportadora {

    /**
     * Null until set. The Pessoa is shared by reference, so edits through getTransportadora change
     * the same object that any other holder sees.
     */
    private Pessoa transportadora;
    private int tpFrete;
    private String espcieVol;
    private String mcVol;
    /**
     * qtVol and both weights start at BigDecimal.ZERO. Because qtVol is a BigDecimal, fractional
     * quantities such as 1.5 are accepted.
     */
    private BigDecimal qtVol = BigDecimal.ZERO;
    /**
     * placaVeic and placaUf are plain strings with no format check.
     */
    private String placaVeic;
    private String placaUf;
    /**
     * Nothing checks pesoLiq against pesoBrt. Each is stored as given, even a negative value.
     */
    private BigDecimal pesoBrt = BigDecimal.ZERO;
    private BigDecimal pesoLiq = BigDecimal.ZERO;

    public Pessoa getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Pessoa transportadora) {
        this.transportadora = transportadora;
    }

    public int getTpFrete() {
        return tpFrete;
    }

    public void setTpFrete(int tpFrete) {
        this.tpFrete = tpFrete;
    }

    public String getEspcieVol() {
        return espcieVol;
    }

    public void setEspcieVol(String espcieVol) {
        this.espcieVol = espcieVol;
    }

    public String getMcVol() {
        return mcVol;
    }

    public void setMcVol(String mcVol) {
        this.mcVol = mcVol;
    }

    public BigDecimal getQtVol() {
        return qtVol;
    }

    public void setQtVol(BigDecimal qtVol) {
        this.qtVol = qtVol;
    }

    public String getPlacaVeic() {
        return placaVeic;
    }

    public void setPlacaVeic(String placaVeic) {
        this.placaVeic = placaVeic;
    }

    public String getPlacaUf() {
        return placaUf;
    }

    public void setPlacaUf(String placaUf) {
        this.placaUf = placaUf;
    }

    public BigDecimal getPesoBrt() {
        return pesoBrt;
    }

    public void setPesoBrt(BigDecimal pesoBrt) {
        this.pesoBrt = pesoBrt;
    }

    public BigDecimal getPesoLiq() {
        return pesoLiq;
    }

    public void setPesoLiq(BigDecimal pesoLiq) {
        this.pesoLiq = pesoLiq;
    }
}
