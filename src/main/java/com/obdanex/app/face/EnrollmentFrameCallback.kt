/*
 * Bridges the face camera's per-frame callback to the enrollment handler. The camera sees an
 * ordinary one-argument function, while each frame is routed to the companion's onEnrollmentFrame
 * together with the counters, flags and best-frame slots for one pose of one enrollment run. It
 * holds only references and adds no state of its own.
 */
package com.obdanex.app.face

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Forwards each frame result, with all the captured enrollment state, to
 * onEnrollmentFrame. The Ref cells are shared, so writes made through them are seen by
 * every holder.
 */
internal class EnrollmentFrameCallback(
  private val captured: AtomicInteger,
  private val resolved: AtomicBoolean,
  private val failures: AtomicInteger,
  private val startedAt: Long?,
  private val traceHandle: FaceAttendancePlugin.EnrollmentTraceHandle,
  private val facing: FaceAttendancePlugin.FaceCameraFacing,
  private val embeddings: MutableList<String>,
  private val plugin: FaceAttendancePlugin,
  private val index: Int,
  private val pose: FaceAttendancePlugin.EnrollmentPoseTarget,
  private val latestEnrollmentFrame: Ref.ObjectRef<ByteArray?>,
  private val extracted: AtomicInteger,
  private val completed: AtomicBoolean,
  private val bestFrame: Ref.ObjectRef<ByteArray?>,
  private val bestResult: Ref.ObjectRef<FaceAttendancePlugin.SingleFrameResult?>,
  private val bestScore: Ref.ObjectRef<Float?>,
  private val onComplete: Function1<FaceAttendancePlugin.SingleFrameResult?, Unit?>,
  private val onTimeout: Ref.ObjectRef<Function0<Unit?>?>,
) : Function1<FaceAttendancePlugin.SingleFrameResult, Unit> {
  /**
   * Passes every captured value in constructor order, with the incoming frame last. The handler's
   * parameter list must keep that order, because several neighbouring parameters share a type and
   * a swap would still compile.
   */
  override fun invoke(frameResult: FaceAttendancePlugin.SingleFrameResult) {
    FaceAttendancePlugin.onEnrollmentFrame(
      captured,
      resolved,
      failures,
      startedAt,
      traceHandle,
      facing,
      embeddings,
      plugin,
      index,
      pose,
      latestEnrollmentFrame,
      extracted,
      completed,
      bestFrame,
      bestResult,
      bestScore,
      onComplete,
      onTimeout,
      frameResult,
    )
  }
}
