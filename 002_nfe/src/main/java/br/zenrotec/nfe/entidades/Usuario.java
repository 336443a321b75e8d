/*
 * Holds one user record as mutable fields with a getter and setter each and no logic between them.
 * Ints default to 0, status to false, and the Strings, Dates and the Logradouro reference to null
 * until set. The Dates and Logradouro are stored as the references passed in, so later changes to
 * those objects show through the getters.
 */
package br.zenrotec.nfe.entidades;

import java.util.Date;

/**
 * Usuário do sistema (GLB_USU / TELE_GLB_USU).
 */
public class Usuario {

    private int cdUsu;
    private int cdCargo;
    private String nmUsu;
    /**
     * Stored and returned exactly as passed to setSenha, with no transformation in this class.
     */
    private String senha;
    private int usuTele;
    /**
     * diasTrocarSenha and dtUltSenha are independent fields; nothing here derives one from the
     * other.
     */
    private int diasTrocarSenha;
    private int cdVendedor;
    private Date dtUltSenha;
    /**
     * A single boolean, false by default, so a new Usuario reports status false until
     * setStatus(true) is called.
     */
    private boolean status;
    private String tel;
    private String cel;
    /**
     * An int, so only whole numbers fit; a value such as 12.5 cannot be stored.
     */
    private int percDesc;
    private int selecao;
    private Date dtCad;
    private Date dtUltAlt;
    /**
     * Unlike cdUsu this is a String, so it holds whatever text the caller gives.
     */
    private String usuUltAlt;
    private Logradouro logradouro;

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public int getCdCargo() {
        return cdCargo;
    }

    public void setCdCargo(int cdCargo) {
        this.cdCargo = cdCargo;
    }

    public String getNmUsu() {
        return nmUsu;
    }

    public void setNmUsu(String nmUsu) {
        this.nmUsu = nmUsu;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public int getUsuTele() {
        return usuTele;
    }

    public void setUsuTele(int usuTele) {
        this.usuTele = usuTele;
    }

    public int getDiasTrocarSenha() {
        return diasTrocarSenha;
    }

    public void setDiasTrocarSenha(int diasTrocarSenha) {
        this.diasTrocarSenha = diasTrocarSenha;
    }

    public int getCdVendedor() {
        return cdVendedor;
    }

    public void setCdVendedor(int cdVendedor) {
        this.cdVendedor = cdVendedor;
    }

    public Date getDtUltSenha() {
        return dtUltSenha;
    }

    public void setDtUltSenha(Date dtUltSenha) {
        this.dtUltSenha = dtUltSenha;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getCel() {
        return cel;
    }

    public void setCel(String cel) {
        this.cel = cel;
    }

    public int getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(int percDesc) {
        this.percDesc = percDesc;
    }

    public int getSelecao() {
        return selecao;
    }

    public void setSelecao(int selecao) {
        this.selecao = selecao;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtUltAlt() {
        return dtUltAlt;
    }

    public void setDtUltAlt(Date dtUltAlt) {
        this.dtUltAlt = dtUltAlt;
    }

    public String getUsuUltAlt() {
        return usuUltAlt;
    }

    public void setUsuUltAlt(String usuUltAlt) {
        this.usuUltAlt = usuUltAlt;
    }

    public Logradouro getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(Logradouro logradouro) {
        this.logradouro = logradouro;
    }
}
