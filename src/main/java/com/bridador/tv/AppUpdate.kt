package com.bridador.tv

/**
 * Prefixed with the package name so the action cannot clash with other apps.
 */
private const val INSTALL_ACTION = "com.bridador.tv.action.INSTALL_STATUS"
