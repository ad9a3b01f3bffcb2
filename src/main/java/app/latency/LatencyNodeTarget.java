/*
 * Value type naming one node to probe by its node tag, its inbound tag and the local proxy port
 * that reaches it. equals, hashCode and toString all use these three fields. Two targets with
 * equal tags and the same port are therefore interchangeable as set members or map keys.
 */
package app.latency;

import kotlin.jvm.internal.Intrinsics;

public final class LatencyNodeTarget {
    public final String inboundTag;
    public final String nodeTag;
    public final int proxyPort;

    public LatencyNodeTarget(int proxyPort, String nodeTag, String inboundTag) {
        // Null tags are rejected here, which is why hashCode can call hashCode on them directly.
        Intrinsics.checkNotNullParameter(nodeTag, "nodeTag");
        Intrinsics.checkNotNullParameter(inboundTag, "inboundTag");
        this.nodeTag = nodeTag;
        this.inboundTag = inboundTag;
        this.proxyPort = proxyPort;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatencyNodeTarget)) return false;

        LatencyNodeTarget that = (LatencyNodeTarget) other;
        if (!Intrinsics.areEqual(this.nodeTag, that.nodeTag)) return false;
        if (!Intrinsics.areEqual(this.inboundTag, that.inboundTag)) return false;
        return this.proxyPort == that.proxyPort;
    }

    @Override
    public final int hashCode() {
        // Mixes nodeTag, inboundTag and proxyPort in that order, multiplying by 31 at each step.
        int result = this.nodeTag.hashCode();
        result = result * 31 + this.inboundTag.hashCode();
        result = result * 31 + Integer.hashCode(this.proxyPort);
        return result;
    }

    @Override
    public final String toString() {
        return "LatencyNodeTarget(" +
                "nodeTag=" + this.nodeTag + ", " +
                "inboundTag=" + this.inboundTag + ", " +
                "proxyPort=" + this.proxyPort +
                ")";
    }
}
