package com.qnapcomm.base.wrapper.loginmanager;

/**
 * Runs a sign-in for a screen and reports it to a QBW_LoginStatusListener. The app signs in
 * through QBW_SessionManager directly; this type is only named by a field of the older Android
 * Auto service copy, which calls nothing on it, so it has no members.
 */
public class QBW_NASLoginHandler {
}
