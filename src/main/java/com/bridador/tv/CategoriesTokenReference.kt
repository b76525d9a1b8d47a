package com.bridador.tv

import kotlin.jvm.internal.FunctionReferenceImpl

// ارجاع به MainActivity.contentToken.
internal class CategoriesTokenReference(receiver: MainActivity) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "contentToken", "contentToken()Ljava/lang/String;", 0), Function0<String>
{
    /**
     * The token is fetched fresh on each invoke, never cached here.
     */
    override fun invoke() = (receiver as MainActivity).contentToken()
}
