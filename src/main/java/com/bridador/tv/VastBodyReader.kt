/*
 * Reads a VAST response body as text, recording its status code and character count in the report.
 */
package com.bridador.tv

import okhttp3.Response

internal class VastBodyReader(
    private val report: AdDiagnostics
) : Function1<Response, String> {

    override fun invoke(response: Response): String {
        report.record("HTTP_${response.code}")

        // Non-2xx codes throw IllegalStateException after being recorded.
        check(response.isSuccessful) {
            "vast ${response.code}"
        }

        return response.body?.string().orEmpty().also {
            report.record("RESPONSE_CHARS_${it.length}")
        }
    }
}
