/*
 * Turns a network failure into a short code for ad diagnostics. It walks up to eight links of the
 * cause chain, and the first rule that matches any link decides the code. The rules run from
 * specific to general, so a DNS failure anywhere in the chain outranks a TLS or timeout cause. The
 * code is "REQUEST_FAILED" when no rule matches.
 */
package com.bridador.tv

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException

object AdFailure {
    fun code(error: Throwable): String {
        // The limit of eight stops the walk on chains that are deep or that cycle through cause.
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        return when {
            chain.any { it is UnknownHostException } -> "DNS"
            chain.any { it is CertificateExpiredException } -> "TLS_CERT_EXPIRED"
            chain.any { it is CertificateNotYetValidException } -> "TLS_CERT_NOT_YET_VALID"
            chain.any { it is CertPathValidatorException } -> "TLS_CERT_PATH"
            chain.any { it is SSLPeerUnverifiedException } -> "TLS_PEER_UNVERIFIED"
            chain.any { it is SSLProtocolException } -> "TLS_PROTOCOL"
            // SSLPeerUnverifiedException and SSLProtocolException extend SSLException, so the
            // generic check must come after them.
            chain.any { it is SSLException } -> "TLS"
            chain.any { it is SocketTimeoutException || it is NetworkDeadlineException } -> "TIMEOUT"
            // This check matches message text, not a type, so it catches errors whose message
            // mentions cleartext traffic.
            chain.any { it.message?.contains("cleartext", ignoreCase = true) == true } -> "CLEARTEXT_BLOCKED"
            chain.any { it is ConnectException } -> "CONNECT"
            else -> "REQUEST_FAILED"
        }
    }

}
