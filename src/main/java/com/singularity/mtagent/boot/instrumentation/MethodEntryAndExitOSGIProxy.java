package com.singularity.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;

/**
 * The entry and exit class of the dynamic-service mode, in the com.singularity package that the
 * APM agent's boot delegation already covers.
 */
public class MethodEntryAndExitOSGIProxy extends MethodEntryAndExit {
}
