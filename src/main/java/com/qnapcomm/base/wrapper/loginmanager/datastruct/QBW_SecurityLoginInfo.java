package com.qnapcomm.base.wrapper.loginmanager.datastruct;

/**
 * State of a security-key sign-in (started by QBW_AuthenticationAPI.startSecurityLogin, ended by
 * cancelSecurityLogin or loginWithSecurityLogin). The NAS service of this app offers no such
 * sign-in, so its engine hands none out and nothing reads one.
 */
public class QBW_SecurityLoginInfo {
}
