package com.bridador.tv

import kotlin.jvm.internal.FunctionReferenceImpl

// ارجاع به MainActivity.navigate.
internal class ArtistsNavigateReference(receiver: MainActivity) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "navigate", "navigate(Ljava/lang/String;)V", 0), Function1<String, Unit>
{
    /**
     * The cast holds because the constructor binds a MainActivity as receiver.
     */
    override fun invoke(p1: String) = (receiver as MainActivity).navigate(p1)
}
