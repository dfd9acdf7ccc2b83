// Stand-in for the MoBao payment SDK (com.mobo.moboplus): the order handed to the MoBao payment service.
package com.mobo.moboplus.params;

import java.io.Serializable;

public class DirectPayRequestParams implements Serializable {
    private static final long serialVersionUID = 1L;
    public String apiName;
    public String apiVersion;
    public String platformID;
    public String merchNo;
    public String tradeNo;
    public String tradeDate;
    public String amt;
    public String merchUrl;
    public String merchParam;
    public String tradeSummary;
    public String sigMessage;
}
