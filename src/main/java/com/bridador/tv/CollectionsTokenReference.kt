package com.bridador.tv

import kotlin.jvm.internal.FunctionReferenceImpl

// ارجاع به MainActivity.contentToken.
internal class CollectionsTokenReference(receiver: MainActivity) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "contentToken", "contentToken()Ljava/lang/String;", 0), Function0<String>
{
    /**
     * Reads the token on every call rather than once at construction.
     */
    override fun invoke() = (receiver as MainActivity).contentToken()
}
