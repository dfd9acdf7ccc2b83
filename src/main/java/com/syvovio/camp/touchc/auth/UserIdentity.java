/*
 * Lists the identity strings that TokenManager compares against the stored and returned identity
 * to choose its request chain.
 */
package com.syvovio.camp.touchc.auth;

/**
 * 用户身份
 */

public interface UserIdentity {
    /**
     * sso
     */
    String CHSSO = "CH_SSO";
    /**
     * fca
     */
    String DCHFCLOUD = "DCHF_CLOUD";
    /**
     * 普通账号
     */
    String USER = "USER";
    String SPM = "SPM";
}
