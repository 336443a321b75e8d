/*
 * Groups a party's identity, address strings, boolean flags, int codes and BigDecimal tax values
 * in one mutable bean, built with its int codigo. Three enum fields from core.enums classify it
 * further. Transportadora keeps one of these as its carrier. Every field except codigo is filled
 * afterwards through its setter, and no value is validated or checked against another.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;

import java.math.BigDecimal;

/**
 * Pessoa de um documento: cliente, fornecedor ou filial, com os dados fiscais que a tributação usa.
 */
public class Pessoa {

    /**
     * The only constructor takes codigo, so every Pessoa has one from the start. setCodigo can
     * still change it later.
     */
    private int codigo;
    /**
     * The identity and address strings start null. The setters store them as given, with no
     * trimming, length or format check, so cnpj and cep keep whatever punctuation the caller
     * passed.
     */
    private String razaoSocial;
    private String cnpj;
    private String inscEstadual;
    private String endereco;
    private String bairro;
    private String cep;
    private String cidade;
    private String uf;
    private String email;
    /**
     * The booleans start false, so each flag is off until its setter is called with true.
     */
    private boolean validaNfe;
    private boolean icmsSubstPagoAnterior;
    private boolean flagEntradaNFSemVincPedido;
    private boolean ignoraImpostoNfEnt;
    /**
     * tpSubsTrib and precoBaseSubs are plain ints that start at 0, with no range check.
     */
    private int tpSubsTrib;
    private int precoBaseSubs;
    /**
     * These BigDecimal values start at BigDecimal.ZERO, so code can multiply or add them without a
     * null check. A setter given null removes that guarantee.
     */
    private BigDecimal percReduBasePmc = BigDecimal.ZERO;
    private BigDecimal percRed = BigDecimal.ZERO;
    private BigDecimal red = BigDecimal.ZERO;
    private BigDecimal percIpiBaseIcms = BigDecimal.ZERO;
    private BigDecimal baseIcmsDesc = BigDecimal.ZERO;
    private boolean microEmpresa;
    /**
     * Each flag is a separate field, and setting one never changes another. Combinations such as
     * microEmpresa and consumidorFinal both true are therefore accepted.
     */
    private boolean ignorarIpiBaseSubst;
    private boolean consumidorFinal;
    private BigDecimal baseIpiDesc = BigDecimal.ZERO;
    private boolean suframa;
    private boolean substNaoAbateDesconto;
    /**
     * Starts at ZERO. Compare it with compareTo, because equals also checks scale and
     * ZERO.equals(new BigDecimal("0.00")) is false.
     */
    private BigDecimal vlrTaxaBoleta = BigDecimal.ZERO;
    private boolean flagGeraPagarNfe;
    /**
     * The three enum fields start null, unlike the numeric ones. Code that switches on them or
     * calls a method on them needs them set first, or it throws a NullPointerException.
     */
    private ETipoPessoa tipoPessoa;
    private ERegimeTributarioFilial regimeTributario;
    private ETipoPrecoBaseIcmsSubstituicao tipoPrecoBaseIcmsSubs;
    /**
     * An int, not a boolean, so values other than 0 and 1 are stored as given.
     */
    private int flagTipoGeracaoCustoIcmsCredito;
    /**
     * Kept on the party itself. PagamentoDuplicata has its own cdCondPgto, and nothing here copies
     * one into the other.
     */
    private int cdCondPgto;
    /**
     * numero is a String, not an int, so a value such as "12A" fits. codigoCidade is a separate
     * int that nothing here derives from cidade or keeps in step with it.
     */
    private String numero;
    private String complemento;
    private int codigoCidade;
    /**
     * aliqIcms and percIcmsSimples start at ZERO, so an unset value reads as zero rather than
     * null. It cannot be told apart from a stored zero.
     */
    private BigDecimal aliqIcms = BigDecimal.ZERO;
    private BigDecimal percIcmsSimples = BigDecimal.ZERO;
    private boolean flagIgnorarGeraFinan;
    private boolean flagUtilizarTribGeraDar;

    /**
     * Only codigo is set here. Every other field keeps its default until its setter runs.
     */
    public Pessoa(int codigo) {
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        // Changing codigo after construction is allowed. Pessoa does not override equals or
        // hashCode, so object identity, not codigo, decides equality in sets and maps.
        this.codigo = codigo;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getInscEstadual() {
        return inscEstadual;
    }

    public void setInscEstadual(String inscEstadual) {
        this.inscEstadual = inscEstadual;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        // endereco, bairro, cidade and uf are independent, so setting one does not clear or check
        // the others.
        this.endereco = endereco;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isValidaNfe() {
        return validaNfe;
    }

    public void setValidaNfe(boolean validaNfe) {
        this.validaNfe = validaNfe;
    }

    public boolean isIcmsSubstPagoAnterior() {
        return icmsSubstPagoAnterior;
    }

    public void setIcmsSubstPagoAnterior(boolean icmsSubstPagoAnterior) {
        this.icmsSubstPagoAnterior = icmsSubstPagoAnterior;
    }

    public boolean isFlagEntradaNFSemVincPedido() {
        return flagEntradaNFSemVincPedido;
    }

    public void setFlagEntradaNFSemVincPedido(boolean flagEntradaNFSemVincPedido) {
        this.flagEntradaNFSemVincPedido = flagEntradaNFSemVincPedido;
    }

    public boolean isIgnoraImpostoNfEnt() {
        return ignoraImpostoNfEnt;
    }

    public void setIgnoraImpostoNfEnt(boolean ignoraImpostoNfEnt) {
        this.ignoraImpostoNfEnt = ignoraImpostoNfEnt;
    }

    public int getTpSubsTrib() {
        return tpSubsTrib;
    }

    public void setTpSubsTrib(int tpSubsTrib) {
        this.tpSubsTrib = tpSubsTrib;
    }

    public int getPrecoBaseSubs() {
        return precoBaseSubs;
    }

    public void setPrecoBaseSubs(int precoBaseSubs) {
        this.precoBaseSubs = precoBaseSubs;
    }

    public BigDecimal getPercReduBasePmc() {
        return percReduBasePmc;
    }

    public void setPercReduBasePmc(BigDecimal percReduBasePmc) {
        this.percReduBasePmc = percReduBasePmc;
    }

    public BigDecimal getPercRed() {
        return percRed;
    }

    public void setPercRed(BigDecimal percRed) {
        this.percRed = percRed;
    }

    public BigDecimal getRed() {
        return red;
    }

    public void setRed(BigDecimal red) {
        // red and percRed are separate fields, and setting one does not derive or update the
        // other.
        this.red = red;
    }

    public BigDecimal getPercIpiBaseIcms() {
        return percIpiBaseIcms;
    }

    public void setPercIpiBaseIcms(BigDecimal percIpiBaseIcms) {
        this.percIpiBaseIcms = percIpiBaseIcms;
    }

    public BigDecimal getBaseIcmsDesc() {
        return baseIcmsDesc;
    }

    public void setBaseIcmsDesc(BigDecimal baseIcmsDesc) {
        this.baseIcmsDesc = baseIcmsDesc;
    }

    public boolean isMicroEmpresa() {
        return microEmpresa;
    }

    public void setMicroEmpresa(boolean microEmpresa) {
        this.microEmpresa = microEmpresa;
    }

    public boolean isIgnorarIpiBaseSubst() {
        return ignorarIpiBaseSubst;
    }

    public void setIgnorarIpiBaseSubst(boolean ignorarIpiBaseSubst) {
        this.ignorarIpiBaseSubst = ignorarIpiBaseSubst;
    }

    public boolean isConsumidorFinal() {
        return consumidorFinal;
    }

    public void setConsumidorFinal(boolean consumidorFinal) {
        this.consumidorFinal = consumidorFinal;
    }

    public BigDecimal getBaseIpiDesc() {
        return baseIpiDesc;
    }

    public void setBaseIpiDesc(BigDecimal baseIpiDesc) {
        this.baseIpiDesc = baseIpiDesc;
    }

    public boolean isSuframa() {
        return suframa;
    }

    public void setSuframa(boolean suframa) {
        this.suframa = suframa;
    }

    public boolean isSubstNaoAbateDesconto() {
        return substNaoAbateDesconto;
    }

    public void setSubstNaoAbateDesconto(boolean substNaoAbateDesconto) {
        this.substNaoAbateDesconto = substNaoAbateDesconto;
    }

    public BigDecimal getVlrTaxaBoleta() {
        return vlrTaxaBoleta;
    }

    public void setVlrTaxaBoleta(BigDecimal vlrTaxaBoleta) {
        // Stored as given, and a negative value is not rejected.
        this.vlrTaxaBoleta = vlrTaxaBoleta;
    }

    public boolean isFlagGeraPagarNfe() {
        return flagGeraPagarNfe;
    }

    public void setFlagGeraPagarNfe(boolean flagGeraPagarNfe) {
        this.flagGeraPagarNfe = flagGeraPagarNfe;
    }

    public ETipoPessoa getTipoPessoa() {
        return tipoPessoa;
    }

    public void setTipoPessoa(ETipoPessoa tipoPessoa) {
        // Accepts null, which returns the field to its unset state.
        this.tipoPessoa = tipoPessoa;
    }

    public ERegimeTributarioFilial getRegimeTributario() {
        return regimeTributario;
    }

    public void setRegimeTributario(ERegimeTributarioFilial regimeTributario) {
        this.regimeTributario = regimeTributario;
    }

    public ETipoPrecoBaseIcmsSubstituicao getTipoPrecoBaseIcmsSubs() {
        return tipoPrecoBaseIcmsSubs;
    }

    public void setTipoPrecoBaseIcmsSubs(ETipoPrecoBaseIcmsSubstituicao tipoPrecoBaseIcmsSubs) {
        this.tipoPrecoBaseIcmsSubs = tipoPrecoBaseIcmsSubs;
    }

    public int getFlagTipoGeracaoCustoIcmsCredito() {
        return flagTipoGeracaoCustoIcmsCredito;
    }

    public void setFlagTipoGeracaoCustoIcmsCredito(int flagTipoGeracaoCustoIcmsCredito) {
        this.flagTipoGeracaoCustoIcmsCredito = flagTipoGeracaoCustoIcmsCredito;
    }

    public int getCdCondPgto() {
        return cdCondPgto;
    }

    public void setCdCondPgto(int cdCondPgto) {
        this.cdCondPgto = cdCondPgto;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public int getCodigoCidade() {
        return codigoCidade;
    }

    public void setCodigoCidade(int codigoCidade) {
        this.codigoCidade = codigoCidade;
    }

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public BigDecimal getPercIcmsSimples() {
        return percIcmsSimples;
    }

    public void setPercIcmsSimples(BigDecimal percIcmsSimples) {
        this.percIcmsSimples = percIcmsSimples;
    }

    public boolean isFlagIgnorarGeraFinan() {
        return flagIgnorarGeraFinan;
    }

    public void setFlagIgnorarGeraFinan(boolean flagIgnorarGeraFinan) {
        this.flagIgnorarGeraFinan = flagIgnorarGeraFinan;
    }

    public boolean isFlagUtilizarTribGeraDar() {
        return flagUtilizarTribGeraDar;
    }

    public void setFlagUtilizarTribGeraDar(boolean flagUtilizarTribGeraDar) {
        // Like the other setters, it stores the value directly and has no effect on any other
        // field.
        this.flagUtilizarTribGeraDar = flagUtilizarTribGeraDar;
    }
}
