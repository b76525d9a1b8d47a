/*
 * Records one VAST resolution step in the ad report as its index plus a status; a wrapper at index
 * 2 gives "VAST_2 WRAPPER".
 */
package com.bridador.tv

internal class VastStepRecorder(
    private val report: AdDiagnostics
) : Function2<Int, VastStep, Unit> {

    override fun invoke(index: Int, step: VastStep) {
        val status = when (step) {
            VastStep.Empty -> "EMPTY_OR_UNSUPPORTED"
            is VastStep.Wrapper -> "WRAPPER"
            is VastStep.Linear -> "MEDIA_FOUND"
        }

        report.record("VAST_$index $status")
    }
}
