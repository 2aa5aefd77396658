// Stands in for Perfetto's generated proto class perfetto.protos.GpuCounterDescriptorOuterClass
// (only the GpuCounterDescriptor.GpuCounterGroup enum, with the numbers of the Perfetto proto).
package perfetto.protos

class GpuCounterDescriptorOuterClass private constructor() {
  class GpuCounterDescriptor private constructor() {
    enum class GpuCounterGroup(val number: Int) {
      UNCLASSIFIED(0),
      SYSTEM(1),
      VERTICES(2),
      FRAGMENTS(3),
      PRIMITIVES(4),
      MEMORY(5),
      COMPUTE(6),
      RAY_TRACING(7);

      companion object {
        /** The group with the proto number [value], or null when the proto has none. */
        @JvmStatic
        fun forNumber(value: Int): GpuCounterGroup? = entries.firstOrNull { it.number == value }
      }
    }
  }
}
