package app.service;

import common.FeatureDescriptor;

/**
 * Holds the feature descriptors for the telemetry client. The values array lists every descriptor
 * this class defines.
 */
public final class TelemetryConstants {
    public static final FeatureDescriptor clientTelemetry = new FeatureDescriptor("CLIENT_TELEMETRY", 1L);
    public static final FeatureDescriptor[] clientTelemetryValues = new FeatureDescriptor[]{clientTelemetry};
}
