/*
 * Plain holder for the licence status of one branch, with current and previous status values,
 * messages, a date and a received JSON text; nothing here validates, parses or derives any field.
 */
package br.zenrotec.nfe.entidades.license;

import java.util.Date;

/**
 * Situação da licença de uma filial (PRC_REGUA).
 */
public class PrcRegua {

    private int cdEmp;
    private int cdFilial;
    private String cnpj;
    private int cdStatus;
    private String dsStatus;
    private String mensagem;
    private String mensagemErro;
    /**
     * The getter returns this same mutable Date object, so changing the returned value changes the
     * holder.
     */
    private Date dtUltStatus;
    /**
     * Unlike cdStatus, which defaults to 0, this is an Integer, so a previous status code can stay
     * null when none was set.
     */
    private Integer ultCdStatus;
    private String ultDsStatus;
    private String ultMensagem;
    /**
     * Kept as the raw text it was given; no JSON is parsed or checked in this class.
     */
    private String jsonRecebido;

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

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public int getCdStatus() {
        return cdStatus;
    }

    public void setCdStatus(int cdStatus) {
        this.cdStatus = cdStatus;
    }

    public String getDsStatus() {
        return dsStatus;
    }

    public void setDsStatus(String dsStatus) {
        this.dsStatus = dsStatus;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getMensagemErro() {
        return mensagemErro;
    }

    public void setMensagemErro(String mensagemErro) {
        this.mensagemErro = mensagemErro;
    }

    public Date getDtUltStatus() {
        return dtUltStatus;
    }

    public void setDtUltStatus(Date dtUltStatus) {
        this.dtUltStatus = dtUltStatus;
    }

    public Integer getUltCdStatus() {
        return ultCdStatus;
    }

    public void setUltCdStatus(Integer ultCdStatus) {
        this.ultCdStatus = ultCdStatus;
    }

    public String getUltDsStatus() {
        return ultDsStatus;
    }

    public void setUltDsStatus(String ultDsStatus) {
        this.ultDsStatus = ultDsStatus;
    }

    public String getUltMensagem() {
        return ultMensagem;
    }

    public void setUltMensagem(String ultMensagem) {
        this.ultMensagem = ultMensagem;
    }

    public String getJsonRecebido() {
        return jsonRecebido;
    }

    public void setJsonRecebido(String jsonRecebido) {
        this.jsonRecebido = jsonRecebido;
    }
}
