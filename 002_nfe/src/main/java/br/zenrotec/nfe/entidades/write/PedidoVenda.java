/*
 * Holds a sales order: company, branch, order, user, seller and payment-condition codes, issuer
 * and recipient, operation, carrier, a set of dates, observations, status and type, totals,
 * volumes, application data and its item collection. Because it implements INotaTributacao, the
 * order can be passed wherever that interface is expected. Every accessor only stores or returns a
 * field. getItens exposes the same collection reference as getPedidoItens, so both names refer to
 * one collection of PedidoVendaItem.
 */
package br.zenrotec.nfe.entidades.write;

import br.zenrotec.nfe.core.enums.ESituacaoPedido;
import br.zenrotec.nfe.core.enums.ETipoPedido;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

/**
 * Pedido de venda (pré-fatura) com os seus itens.
 */
public class PedidoVenda implements INotaTributacao {

    /**
     * Company, branch and order codes start at 0. PedidoVendaItem carries the same three codes,
     * and nothing here keeps an item's codes equal to the order's.
     */
    private int cdEmp;
    private int cdFilial;
    private int cdPed;
    /**
     * User, seller and payment-condition codes are plain ints with no lookup or check in this
     * class.
     */
    private int cdUsu;
    private int cdVend;
    private int cdCondPgto;
    /**
     * Issuer and recipient are separate Pessoa references, both null until set. Nothing prevents
     * assigning the same Pessoa to both.
     */
    private Pessoa emitente;
    private Pessoa destinatario;
    private MovimentoOperacao movimentoOperacao;
    /**
     * transportadora and nmTransp are independent fields. Setting one neither fills nor clears the
     * other.
     */
    private Transportadora transportadora;
    private String dsRota;
    /**
     * All Date fields start null and keep the caller's mutable Date by reference. Altering a
     * passed Date afterwards also changes the order.
     */
    private Date dtEmiPed;
    private Date dtFat;
    private Date dtValid;
    private Date dtCad;
    private Date dtUltAtu;
    private Date dtBx;
    /**
     * horaCad is its own Date, separate from dtCad. Nothing here merges them or checks that they
     * agree.
     */
    private Date horaCad;
    private Date dtGravacao;
    private String nmComprador;
    private String nmTransp;
    /**
     * frete is an int and vlrFrete a BigDecimal, and neither is derived from the other.
     */
    private int frete;
    private String obs;
    /**
     * obsNf1, obsNf2 and obsNf9 are three separate fields with no shared setter or list behind
     * them.
     */
    private String obsNf1;
    private String obsNf2;
    private String obsNf9;
    /**
     * Both enum fields start null. A switch on them, or a call on their members, needs a prior
     * set.
     */
    private ESituacaoPedido stsPed;
    private ETipoPedido tpPed;
    /**
     * These int settings default to 0 and have no range checks here.
     */
    private int tpBx;
    private int przEntrg;
    private int przVld;
    private int cob;
    /**
     * bloqFaturamento is an int, so any number may be stored, and this class attaches no meaning
     * to any value.
     */
    private int bloqFaturamento;
    /**
     * Both flags start false, and setting them has no side effect within this class.
     */
    private boolean flagValidTrib;
    private boolean flagRealizarFat;
    /**
     * Order totals start at BigDecimal.ZERO and are never recomputed from pedidoItens here. For
     * example, items worth 30 and 20 leave vlrTotProd at 0 until a caller sets 50.
     */
    private BigDecimal vlrTotPed = BigDecimal.ZERO;
    private BigDecimal vlrTotProd = BigDecimal.ZERO;
    private BigDecimal vlrDesc = BigDecimal.ZERO;
    private BigDecimal vlrFrete = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrIcmsRetido = BigDecimal.ZERO;
    private BigDecimal vlrOutrosIt = BigDecimal.ZERO;
    /**
     * Volume count and weights are BigDecimal, so they can hold fractions; they default to zero.
     */
    private BigDecimal qtVol = BigDecimal.ZERO;
    private BigDecimal pesoVol = BigDecimal.ZERO;
    private BigDecimal pesoLiqVol = BigDecimal.ZERO;
    /**
     * Application, version and server identifier are free strings, null until set, with no format
     * check.
     */
    private String aplicativo;
    private String versaoAplicativo;
    private String idServidor;
    /**
     * Starts null, and both getItens and getPedidoItens return this same reference.
     */
    private Collection<PedidoVendaItem> pedidoItens;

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

    public int getCdPed() {
        return cdPed;
    }

    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public int getCdVend() {
        return cdVend;
    }

    public void setCdVend(int cdVend) {
        this.cdVend = cdVend;
    }

    public int getCdCondPgto() {
        return cdCondPgto;
    }

    public void setCdCondPgto(int cdCondPgto) {
        this.cdCondPgto = cdCondPgto;
    }

    public Pessoa getEmitente() {
        return emitente;
    }

    public void setEmitente(Pessoa emitente) {
        this.emitente = emitente;
    }

    public Pessoa getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(Pessoa destinatario) {
        this.destinatario = destinatario;
    }

    public MovimentoOperacao getMovimentoOperacao() {
        return movimentoOperacao;
    }

    public void setMovimentoOperacao(MovimentoOperacao movimentoOperacao) {
        this.movimentoOperacao = movimentoOperacao;
    }

    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Transportadora transportadora) {
        this.transportadora = transportadora;
    }

    public String getDsRota() {
        return dsRota;
    }

    public void setDsRota(String dsRota) {
        this.dsRota = dsRota;
    }

    public Date getDtEmiPed() {
        return dtEmiPed;
    }

    public void setDtEmiPed(Date dtEmiPed) {
        this.dtEmiPed = dtEmiPed;
    }

    public Date getDtFat() {
        return dtFat;
    }

    public void setDtFat(Date dtFat) {
        this.dtFat = dtFat;
    }

    public Date getDtValid() {
        return dtValid;
    }

    public void setDtValid(Date dtValid) {
        this.dtValid = dtValid;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtUltAtu() {
        return dtUltAtu;
    }

    public void setDtUltAtu(Date dtUltAtu) {
        this.dtUltAtu = dtUltAtu;
    }

    public Date getDtBx() {
        return dtBx;
    }

    public void setDtBx(Date dtBx) {
        this.dtBx = dtBx;
    }

    public Date getHoraCad() {
        return horaCad;
    }

    public void setHoraCad(Date horaCad) {
        this.horaCad = horaCad;
    }

    public Date getDtGravacao() {
        return dtGravacao;
    }

    public void setDtGravacao(Date dtGravacao) {
        this.dtGravacao = dtGravacao;
    }

    public String getNmComprador() {
        return nmComprador;
    }

    public void setNmComprador(String nmComprador) {
        this.nmComprador = nmComprador;
    }

    public String getNmTransp() {
        return nmTransp;
    }

    public void setNmTransp(String nmTransp) {
        this.nmTransp = nmTransp;
    }

    public int getFrete() {
        return frete;
    }

    public void setFrete(int frete) {
        this.frete = frete;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public String getObsNf1() {
        return obsNf1;
    }

    public void setObsNf1(String obsNf1) {
        this.obsNf1 = obsNf1;
    }

    public String getObsNf2() {
        return obsNf2;
    }

    public void setObsNf2(String obsNf2) {
        this.obsNf2 = obsNf2;
    }

    public String getObsNf9() {
        return obsNf9;
    }

    public void setObsNf9(String obsNf9) {
        this.obsNf9 = obsNf9;
    }

    public ESituacaoPedido getStsPed() {
        return stsPed;
    }

    public void setStsPed(ESituacaoPedido stsPed) {
        // Accepts null, which clears the status back to its initial state.
        this.stsPed = stsPed;
    }

    public ETipoPedido getTpPed() {
        return tpPed;
    }

    public void setTpPed(ETipoPedido tpPed) {
        this.tpPed = tpPed;
    }

    public int getTpBx() {
        return tpBx;
    }

    public void setTpBx(int tpBx) {
        this.tpBx = tpBx;
    }

    public int getPrzEntrg() {
        return przEntrg;
    }

    public void setPrzEntrg(int przEntrg) {
        this.przEntrg = przEntrg;
    }

    public int getPrzVld() {
        return przVld;
    }

    public void setPrzVld(int przVld) {
        this.przVld = przVld;
    }

    public int getCob() {
        return cob;
    }

    public void setCob(int cob) {
        this.cob = cob;
    }

    public int getBloqFaturamento() {
        return bloqFaturamento;
    }

    public void setBloqFaturamento(int bloqFaturamento) {
        this.bloqFaturamento = bloqFaturamento;
    }

    public boolean isFlagValidTrib() {
        return flagValidTrib;
    }

    public void setFlagValidTrib(boolean flagValidTrib) {
        this.flagValidTrib = flagValidTrib;
    }

    public boolean isFlagRealizarFat() {
        return flagRealizarFat;
    }

    public void setFlagRealizarFat(boolean flagRealizarFat) {
        this.flagRealizarFat = flagRealizarFat;
    }

    public BigDecimal getVlrTotPed() {
        return vlrTotPed;
    }

    public void setVlrTotPed(BigDecimal vlrTotPed) {
        // Accepts any value, including null or one that disagrees with the sum of the item totals.
        this.vlrTotPed = vlrTotPed;
    }

    public BigDecimal getVlrTotProd() {
        return vlrTotProd;
    }

    public void setVlrTotProd(BigDecimal vlrTotProd) {
        this.vlrTotProd = vlrTotProd;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public BigDecimal getVlrFrete() {
        return vlrFrete;
    }

    public void setVlrFrete(BigDecimal vlrFrete) {
        this.vlrFrete = vlrFrete;
    }

    public BigDecimal getVlrIcmsSubs() {
        return vlrIcmsSubs;
    }

    public void setVlrIcmsSubs(BigDecimal vlrIcmsSubs) {
        this.vlrIcmsSubs = vlrIcmsSubs;
    }

    public BigDecimal getVlrIcmsRetido() {
        return vlrIcmsRetido;
    }

    public void setVlrIcmsRetido(BigDecimal vlrIcmsRetido) {
        this.vlrIcmsRetido = vlrIcmsRetido;
    }

    public BigDecimal getVlrOutrosIt() {
        return vlrOutrosIt;
    }

    public void setVlrOutrosIt(BigDecimal vlrOutrosIt) {
        this.vlrOutrosIt = vlrOutrosIt;
    }

    public BigDecimal getQtVol() {
        return qtVol;
    }

    public void setQtVol(BigDecimal qtVol) {
        this.qtVol = qtVol;
    }

    public BigDecimal getPesoVol() {
        return pesoVol;
    }

    public void setPesoVol(BigDecimal pesoVol) {
        this.pesoVol = pesoVol;
    }

    public BigDecimal getPesoLiqVol() {
        return pesoLiqVol;
    }

    public void setPesoLiqVol(BigDecimal pesoLiqVol) {
        this.pesoLiqVol = pesoLiqVol;
    }

    public String getAplicativo() {
        return aplicativo;
    }

    public void setAplicativo(String aplicativo) {
        this.aplicativo = aplicativo;
    }

    public String getVersaoAplicativo() {
        return versaoAplicativo;
    }

    public void setVersaoAplicativo(String versaoAplicativo) {
        this.versaoAplicativo = versaoAplicativo;
    }

    public String getIdServidor() {
        return idServidor;
    }

    public void setIdServidor(String idServidor) {
        this.idServidor = idServidor;
    }

    public Collection<PedidoVendaItem> getPedidoItens() {
        return pedidoItens;
    }

    public void setPedidoItens(Collection<PedidoVendaItem> pedidoItens) {
        // Keeps the caller's collection itself, so items later added to it appear through both
        // getters without another set call.
        this.pedidoItens = pedidoItens;
    }

    /** Os itens do pedido: a mesma lista de getPedidoItens. */
    public Collection<PedidoVendaItem> getItens() {
        // Returns null while no collection has been set.
        return pedidoItens;
    }
}
